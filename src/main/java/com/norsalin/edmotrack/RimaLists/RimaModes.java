/*
 * Holds the survey's travel modes, each paired with the white icon that stands for it while that
 * mode is active.
 */
package com.norsalin.edmotrack.RimaLists;

import com.norsalin.edmotrack.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The travel modes of the survey; both containers hold the same items in the same order.
 */
public class RimaModes {

    /**
     * Each ID equals the item's array position, so a spinner position picks the item with that ID;
     * position 5 is Bus with the bus icon. Some icons are shared, such as the car for driver and
     * passenger.
     */
    public RimaListItem[] RimaModeContainer = {
            new RimaListItem(0, "Choose a mode", R.drawable.ic_directions_white_24dp),
            new RimaListItem(1, "Walk", R.drawable.ic_directions_walk_white_24dp),
            new RimaListItem(2, "Bicycle", R.drawable.ic_directions_bike_white_24dp),
            new RimaListItem(3, "Auto driver", R.drawable.ic_directions_car_white_24dp),
            new RimaListItem(4, "Auto passenger", R.drawable.ic_directions_car_white_24dp),
            new RimaListItem(5, "Bus", R.drawable.ic_directions_bus_white_24dp),
            new RimaListItem(6, "LRT", R.drawable.ic_directions_railway_white_24dp),
            new RimaListItem(7, "School bus", R.drawable.ic_directions_bus_white_24dp),
            new RimaListItem(8, "Taxi", R.drawable.ic_local_taxi_white_24dp),
            new RimaListItem(9, "Other", R.drawable.ic_directions_white_24dp)
    };

    /**
     * The list holds the same item objects as the array, but adding or removing list entries
     * leaves the array unchanged.
     */
    public ArrayList<RimaListItem> RimaModeArrayListContainer = new ArrayList<>(Arrays.asList(RimaModeContainer));
}
