/*
 * Holds no state. onClick cancels whatever dialog it is given and leaves
 * PhoneService.callLogEntries untouched.
 */
package com.jalvolio.GUI;

import android.content.DialogInterface;

/**
 * Cancel in the clear confirmation: closes the dialog and keeps the log.
 */
public class ClearCallLogCancelListener implements DialogInterface.OnClickListener {
    public ClearCallLogCancelListener(CallLogList a) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
