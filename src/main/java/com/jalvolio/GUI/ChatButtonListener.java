/*
 * Sets ContactDetails.chatAction from its action field before calling startChatActivity, so that
 * the next screen opens as a chat. The dialog is dismissed first, and a failure is logged under
 * the action's name.
 */
package com.jalvolio.GUI;

import android.app.AlertDialog;
import android.view.View;

/** The Chat button of the chat-or-SMS dialog: opens Chat with action "chat". */
public class ChatButtonListener implements View.OnClickListener {
	ContactDetails activity;
	String num;
	AlertDialog dialog;
	String action = "chat";

	public ChatButtonListener(ContactDetails a, String num, AlertDialog dialog) {
		activity = a;
		this.num = num;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		try {
			activity.chatAction = action;
			dialog.dismiss();
			activity.startChatActivity(num);
		} catch (Throwable e) {
			AppUtil.getInstance().logException(2, "contactdetails " + action + " button", e);
		}
	}
}
