package com.norsalin.edmotrack.RimaLists;

/**
 * One travel mode or trip purpose. ID goes into the records; ID 0 is the not-chosen item.
 */
public class RimaListItem {
    public int ID;
    public String strName;
    /**
     * Drawable shown as the notification's small icon while this mode is active.
     */
    public int intWhiteIcon;

    public RimaListItem(int theID, String theName, int theWhiteIcon) {
        ID = theID;
        strName = theName;
        intWhiteIcon = theWhiteIcon;
    }

    public RimaListItem(int theID, String theName) {
        this(theID, theName, 0);
    }
}
