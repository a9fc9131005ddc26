/*
 * Clears PhoneService.callLogEntries in place, so every holder of that list sees it empty. It
 * writes the file only while the service runs, then has CallLogList rebuild its rows.
 */
package com.jalvolio.GUI;

import android.content.DialogInterface;

/**
 * OK in the clear confirmation: empties the call log, stores it and refreshes the list.
 */
public class ClearCallLogOkListener implements DialogInterface.OnClickListener {
    private final CallLogList activity;

    public ClearCallLogOkListener(CallLogList a) {
        activity = a;
    }

    public void onClick(DialogInterface dialog, int which) {
        PhoneService.callLogEntries.clear();
        if (PhoneService.activeService != null) PhoneService.activeService.saveCallLog();
        activity.refreshList();
    }
}
