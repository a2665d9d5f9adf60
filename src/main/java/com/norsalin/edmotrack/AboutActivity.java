/*
 * Fills the about screen. onCreate inflates the layout, then makeHyperLink wires the project image
 * and the privacy and FAQ text views to web pages through RimaCommonFunctions, and the version and
 * description text views are filled in. The options menu inflates its own resource, but the
 * settings item is consumed without any action.
 */
package com.norsalin.edmotrack;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norsalin.edmotrack.RimaCommon.RimaCommonFunctions;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Links are attached right after setContentView, because findViewById returns these views
        // only once the layout has been inflated.
        makeHyperLink();

        TextView txtVersion = (TextView) findViewById(R.id.txtVesion);
        // The label joins the version name and version code; for example, name 1.2 and code 5 give
        // "Ver:1.2 (5)".
        txtVersion.setText("Ver:" + RimaCommonFunctions.getVersionName(this) + " (" + String.valueOf(RimaCommonFunctions.getVersionCode(this)) + ")");

        TextView txtPrpjectDesc = (TextView) findViewById(R.id.txtPrpjectDesc);

        String strDesc = "EdmoTrack is a smartphone application that records location and time information for users who volunteer" +
                " to participate in the 2015 Edmonton and Region Household Travel Survey. GPS data is gathered via the" +
                " smartphone application and transmitted to a server where the information is stored securely.";

        txtPrpjectDesc.setText(strDesc);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true marks the settings item as handled, so selecting it does nothing here.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void makeHyperLink() {
        View imgProject = findViewById(R.id.imageViewProject);
        RimaCommonFunctions.makeImageHyperLink(this, imgProject, getString(R.string.url_project));

        TextView txtPrivacy = (TextView) findViewById(R.id.txtPrivacy);
        // The privacy view is given an explicit link text, while the FAQ view passes null for it;
        // both pass true as the last argument.
        RimaCommonFunctions.makeTextViewHyperLink(txtPrivacy, "http://www.survey-app.example/ar/content/privacy/?os=and", "Privacy Policy", true);

        TextView txtFAQ = (TextView) findViewById(R.id.txtFAQ);
        RimaCommonFunctions.makeTextViewHyperLink(txtFAQ, "http://www.survey-app.example/ar/content/about/?os=and", null, true);
    }


}
