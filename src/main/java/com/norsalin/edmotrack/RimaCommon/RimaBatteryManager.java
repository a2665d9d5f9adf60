/*
 * Reports the battery charge as a percentage, read from the sticky battery-changed broadcast
 * through the context given at construction.
 */
package com.norsalin.edmotrack.RimaCommon;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class RimaBatteryManager {

    private Context mContext;

    public RimaBatteryManager(Context theContext) {
        mContext = theContext;
    }

    /**
     * The battery level in percent from the sticky battery broadcast, or -1 while there is none.
     */
    public int getBatteryLevel() {
        Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null)
            return -1;
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0)
            return -1;
        // Dividing by the reported scale handles scales other than 100: level 45 of scale 50 gives
        // 4500 / 50 = 90, and integer division truncates any fraction.
        return level * 100 / scale;
    }
}
