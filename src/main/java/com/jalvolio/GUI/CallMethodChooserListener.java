/*
 * Item 0 starts ContactDetails' own call screen for the number, with no name and no video. Item 1
 * hands the number to Phone.startCallback with ContactDetails as the context. It does nothing
 * while the service has not yet created Phone.instance.
 */
package com.jalvolio.GUI;

import android.content.DialogInterface;

/**
 * The call-method chooser of ContactDetails.handleCallback: item 0 calls, item 1 asks for a
 * callback.
 */
public class CallMethodChooserListener implements DialogInterface.OnClickListener {
    private final ContactDetails activity;
    private final String number;

    public CallMethodChooserListener(ContactDetails a, String number) {
        this.activity = a;
        this.number = number;
    }

    public void onClick(DialogInterface dialog, int item) {
        try {
            if (item == 0) {
                activity.startCallActivity(number, "", false);
            } else if (item == 1 && Phone.instance != null) {
                Phone.instance.startCallback(number, activity);
            }
        } catch (Throwable e) {
            AppUtil.getInstance().logException(2, "callmethodchooser onClick", e);
        }
    }
}
