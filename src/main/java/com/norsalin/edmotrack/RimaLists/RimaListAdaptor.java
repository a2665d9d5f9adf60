/*
 * Adapts a fixed item array for a spinner. getView and getDropDownView both build their row
 * through getRow, which reuses convertView or inflates the row layout. It then sets the item's
 * name with the constructor's drawable on the left.
 */
package com.norsalin.edmotrack.RimaLists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter whose rows, closed and dropped down, show the item's name beside one drawable.
 */
public class RimaListAdaptor extends ArrayAdapter<RimaListItem> {

    private int intRowLayout;
    private int intDrawable;

    public RimaListAdaptor(Context context, int rowLayout, RimaListItem[] items, int drawable) {
        super(context, rowLayout, items);
        intRowLayout = rowLayout;
        intDrawable = drawable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View convertView, ViewGroup parent) {
        // The row layout's root must itself be a TextView, because the view is cast without a
        // wrapper.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(intRowLayout, parent, false));
        row.setText(getItem(position).strName);
        // The drawable is set on every bind, not only on inflation, so recycled rows show it too.
        row.setCompoundDrawablesWithIntrinsicBounds(intDrawable, 0, 0, 0);
        return row;
    }
}
