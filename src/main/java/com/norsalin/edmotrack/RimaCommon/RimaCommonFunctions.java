/*
 * Stateless static helpers for clock values, service and network status, package version,
 * clickable links and notifications. Each one takes the context it needs from its caller.
 */
package com.norsalin.edmotrack.RimaCommon;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.norsalin.edmotrack.LoginActivity;

import java.util.TimeZone;

/**
 * Static helpers shared by the activities, the services and the senders.
 */
public class RimaCommonFunctions {

    /**
     * Seconds since the epoch.
     */
    public static long GetUnixTime() {
        // Integer division truncates, so 1500000000999 ms gives 1500000000.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The device's offset from UTC now, in minutes (daylight saving included).
     */
    public static int GetTimeOffset() {
        // getOffset returns milliseconds: at UTC-7 it gives -25200000, which divides by 60000 to
        // -420.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; both the class name and the package
        // must match, so a same-named class from another package does not count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())
                    && context.getPackageName().equals(service.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A connected mobile network, or a Wi-Fi network that is not yet connected, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isInternetConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is why both
        // callers test for null first.
        return manager.getActiveNetworkInfo();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields an empty name instead of an exception; getVersionCode does
            // the same with 0.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A click on the view opens the URL.
     */
    public static void makeImageHyperLink(final Context context, View view, final String url) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is parsed when the view is clicked, not when the listener is set.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /**
     * Shows a link to the URL titled with strText, or with the URL itself when strText is null;
     * with isClickable a tap on it opens the URL.
     */
    public static void makeTextViewHyperLink(TextView textView, String url, String strText, boolean isClickable) {
        String strTitle = strText != null ? strText : url;
        // Html.fromHtml turns the anchor into a link span, but only LinkMovementMethod makes that
        // span react to taps, so without isClickable the text is only styled.
        textView.setText(Html.fromHtml("<a href=\"" + url + "\">" + strTitle + "</a>"));
        if (isClickable)
            textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Posts a notification under the given id whose tap opens the login screen.
     */
    public static void createNotificationNew(Context context, String strMessage, int intIcon, int intID) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(intIcon)
                .setContentTitle("EdmoTrack")
                .setContentText(strMessage)
                .setAutoCancel(true);

        Intent loginIntent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK together with it
        // replaces the existing task with the login screen.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // refresh its intent.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, loginIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same intID replaces the earlier notification, and setAutoCancel
        // removes it once tapped.
        notifyMgr.notify(intID, builder.build());
    }
}
