/*
 * Passes the pressed row's position to CallLogList.showItemOptions. It returns true so the long
 * press counts as handled.
 */
package com.jalvolio.GUI;

import android.view.View;
import android.widget.AdapterView;

/**
 * A long press on a call log row opens that entry's options.
 */
public class CallLogItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final CallLogList activity;

    public CallLogItemLongClickListener(CallLogList a) {
        activity = a;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        activity.showItemOptions(position);
        return true;
    }
}
