package com.norsalin.edmotrack.RimaLists;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The trip purposes, the activities at the From and To ends of a trip; both containers hold the
 * same items in the same order.
 */
public class RimaActivities {

    public RimaListItem[] RimaActivityContainer = {
            new RimaListItem(0, "Choose an activity"),
            new RimaListItem(1, "Home"),
            new RimaListItem(2, "Work"),
            new RimaListItem(3, "Work-related business"),
            new RimaListItem(4, "School"),
            new RimaListItem(5, "Pick up or drop off someone"),
            new RimaListItem(6, "Shopping"),
            new RimaListItem(7, "Personal business"),
            new RimaListItem(8, "Eat a meal out"),
            new RimaListItem(9, "Recreation or social"),
            new RimaListItem(10, "Other")
    };

    public ArrayList<RimaListItem> RimaActivityArrayListContainer = new ArrayList<>(Arrays.asList(RimaActivityContainer));
}
