/*
 * Restores the call log's selected record icon to the btn_callrec image when run, and does nothing
 * if no icon is selected.
 */
package com.jalvolio.GUI;

/**
 * Puts the pressed record icon back to its normal image.
 */
public class RecordIconResetTask implements Runnable {
    private final CallLogList activity;

    public RecordIconResetTask(CallLogList a) {
        activity = a;
    }

    public void run() {
        if (activity.selectedRecordIcon != null) activity.selectedRecordIcon.setImageResource(R.drawable.btn_callrec);
    }
}
