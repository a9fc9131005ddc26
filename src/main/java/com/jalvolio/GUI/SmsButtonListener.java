package com.jalvolio.GUI;

import android.app.AlertDialog;
import android.view.View;

/** The SMS button of the chat-or-SMS dialog: opens Chat with action "sms". */
public class SmsButtonListener implements View.OnClickListener {
	ContactDetails activity;
	String num;
	AlertDialog dialog;

	public SmsButtonListener(ContactDetails a, String num, AlertDialog dialog) {
		activity = a;
		this.num = num;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		try {
			activity.chatAction = "sms";
			dialog.dismiss();
			activity.startChatActivity(num);
		} catch (Throwable e) {
			AppUtil.getInstance().logException(2, "contactdetails SMSButton", e);
		}
	}
}
