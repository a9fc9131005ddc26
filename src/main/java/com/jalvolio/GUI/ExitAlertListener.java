/*
 * Serves as the handler for both buttons and is also called directly by AppUtil.onExitAlert, so
 * exit must work without a dialog. Only the positive button exits; any other button id cancels the
 * dialog.
 */
package com.jalvolio.GUI;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * The exit confirmation's buttons: OK stops PhoneService and closes the activity, Cancel closes
 * the dialog.
 */
public class ExitAlertListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public ExitAlertListener(Activity a) {
        activity = a;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) exit(); else dialog.cancel();
    }

    void exit() {
        AppUtil.getInstance().logMessage(3, "EVENT, exit");
        // Stopping the service runs PhoneService.onDestroy, which stops the SIP engine.
        activity.stopService(new Intent(activity, PhoneService.class));
        activity.finish();
    }
}
