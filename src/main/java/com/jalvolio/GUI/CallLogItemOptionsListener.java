/*
 * Built for each dialog with the item labels, the row's number and its index in
 * PhoneService.callLogEntries. Removal goes by that index, so the list must not have changed
 * between opening the dialog and the pick.
 */
package com.jalvolio.GUI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * A call log entry's options: the first item opens the number in ContactDetails, the delete item
 * removes the entry from the stored log.
 */
public class CallLogItemOptionsListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final CharSequence[] items;
    private final CallLogList activity;
    private final String number;
    private final int index;

    public CallLogItemOptionsListener(Context ctx, CharSequence[] items, CallLogList a, String number, int index) {
        context = ctx;
        this.items = items;
        activity = a;
        this.number = number;
        this.index = index;
    }

    public void onClick(DialogInterface dialog, int which) {
        try {
            if (which == 0) {
                Intent intent = new Intent(context, ContactDetails.class);
                // Records where ContactDetails was opened from; the number travels as its own
                // extra.
                intent.putExtra("fromclass", "CallLogList");
                intent.putExtra("number", number);
                context.startActivity(intent);
            } else if (items[which].equals(context.getResources().getString(R.string.calllog_delete).trim())) {
                // Reached when the picked label equals the trimmed delete string, so delete is
                // found by label wherever it sits. The file is rewritten only while the service
                // runs; otherwise the deletion exists only in memory until the next reload.
                PhoneService.callLogEntries.remove(index);
                if (PhoneService.activeService != null) PhoneService.activeService.saveCallLog();
                activity.refreshList();
            }
        } catch (Throwable ex) {
            AppUtil.getInstance().logException(2, "calloglist item options", ex);
        }
    }
}
