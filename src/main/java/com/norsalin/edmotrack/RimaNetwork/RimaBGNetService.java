package com.norsalin.edmotrack.RimaNetwork;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norsalin.edmotrack.RimaSetting.RimaUserManager;
import com.norsalin.edmotrack.RimaSingleton;

/**
 * Uploads the stored rows for the stored user, then ends itself; the upload goes on in the
 * sender's own task.
 */
public class RimaBGNetService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RimaUserManager theManager = new RimaUserManager();
        RimaUserManager.UserInfo objUserInfo = theManager.new PrefManager().LoadPrefrences();

        RimaSingleton.getInstance().getSenderHelper().syncData(getApplicationContext(), objUserInfo);

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
