/*
 * A lazily created singleton that gates logging by the static logLevel and sets up each activity's
 * window from the static screenOrientation and keepScreenOn fields. It also offers static helpers
 * for dates, numbers, network state and contacts. Activities call setWindowFeatures before
 * setContentView and applyActivitySettings after it, as Call.onCreate does. isOnline and the
 * contact helpers depend on a live context, so they answer false or fail softly while none is
 * available.
 */
package com.jalvolio.GUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.text.DateFormat;
import java.util.Date;

/**
 * Helpers shared by the screens: logging, window settings, dates, numbers, network state and
 * contacts.
 */
public final class AppUtil {
    private static final String TAG = "phone";
    /**
     * Created on the first getInstance call and never reset.
     */
    private static AppUtil instance = null;

    /** Messages above this level are not logged. */
    public static int logLevel = 5;
    /**
     * Applied to each activity through setActivityScreenOrientation. The default leaves the
     * orientation to the system.
     */
    public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public static boolean keepScreenOn = false;
    /**
     * Written by the Runnable that scheduleStatusBarHeight posts, so it stays 0 until the decor
     * view has run that task.
     */
    public int statusBarHeight = 0;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppUtil getInstance() {
        if (instance == null) instance = new AppUtil();
        return instance;
    }

    public void logMessage(int level, String text) {
        // Example: with logLevel 5, a level 4 event is logged and a level 6 one is dropped;
        // setting logLevel to 2 keeps only levels 2 and below.
        if (level <= logLevel) Log.i(TAG, text);
    }

    /**
     * Same as logMessage, with the arguments in the other order.
     */
    public void writeLog(String text, int level) {
        logMessage(level, text);
    }

    public void logException(int level, String where, Throwable e) {
        // Goes to the error log with the stack trace, prefixed with "ERROR, " and the caller's
        // place name.
        if (level <= logLevel) Log.e(TAG, "ERROR, " + where, e);
    }

    /** The screens carry no title bar: TabWidget's status line shows the state. */
    public void setWindowFeatures(Activity a) {
        // Must run before the activity's setContentView, because Android rejects window features
        // requested after the content is set.
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void scheduleStatusBarHeight(final Activity a) {
        // Posting to the decor view delays the measurement until the view is attached and laid
        // out; read earlier, the visible frame could still be empty.
        a.getWindow().getDecorView().post(new Runnable() {
            public void run() {
                Rect frame = new Rect();
                a.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                // The top edge of the visible frame is the height the status bar takes above the
                // window.
                statusBarHeight = frame.top;
            }
        });
    }

    public static void setActivityScreenOrientation(Activity a) {
        // Reads the static field on every call, so a changed setting takes effect on the next
        // activity that calls this.
        a.setRequestedOrientation(screenOrientation);
    }

    public void applyActivitySettings(Activity a) {
        setActivityScreenOrientation(a);
        // Only adds the flag, so an activity created while keepScreenOn was true keeps the flag
        // after the setting turns off.
        if (keepScreenOn) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static String timestampToDate(long ms) {
        // Formats milliseconds since the epoch as a short date and short time in the device's
        // default locale.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(ms));
    }

    /** With ask set, OK in a confirmation stops the phone; otherwise it stops at once. */
    public void onExitAlert(Activity a, boolean ask) {
        // One listener serves both paths: it is called directly for an immediate exit, or acts as
        // both buttons' handler, telling OK from Cancel by the button id.
        ExitAlertListener listener = new ExitAlertListener(a);
        if (!ask) {
            listener.exit();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setMessage(a.getResources().getString(R.string.exit_msg));
        builder.setPositiveButton(a.getResources().getString(R.string.btn_ok), listener);
        builder.setNegativeButton(a.getResources().getString(R.string.btn_cancel), listener);
        builder.create().show();
    }

    /** Below -12 when the device has no camera, so no video call is offered. */
    public int videoPriority(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? 0 : -13;
    }

    public static int getViewResId(String name) {
        try {
            // Looks up the generated R.id constant by field name through reflection. An unknown
            // name throws, which ends in the 0 return below.
            return R.id.class.getField(name).getInt(null);
        } catch (Throwable e) {
            getInstance().logException(3, "AppUtil getViewResId " + name, e);
        }
        // 0 is never a generated resource id, so callers can test for it.
        return 0;
    }

    public static long getTickCount() {
        return SipSettings.getTickCount();
    }

    /** Drops dashes and brackets; spaces, dots and "+" stay, so SIP addresses keep their domain. */
    public static String stripSpecialChar(String number) {
        if (number == null) return "";
        // Example: "(030) 123-45" becomes "030 12345". A null number returns "" instead of
        // throwing.
        return number.replaceAll("[\\-()]", "");
    }

    public static boolean isWifiConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null on a device without Wi-Fi, hence the null check.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        // Needs the running service as its context, so the device is reported offline when no
        // service exists.
        if (PhoneService.activeService == null) return false;
        ConnectivityManager cm = (ConnectivityManager) PhoneService.activeService.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean deleteContact(Context ctx, String id) {
        try {
            // Addresses the contact row by _ID under Contacts.CONTENT_URI and returns true only
            // when the provider reports at least one deleted row. A non-numeric id throws and
            // leads to the false return.
            return ctx.getContentResolver().delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)), null, null) > 0;
        } catch (Throwable e) {
            getInstance().logException(2, "AppUtil deleteContact", e);
        }
        return false;
    }
}
