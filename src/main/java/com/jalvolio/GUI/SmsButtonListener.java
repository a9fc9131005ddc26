/*
 * Behaves exactly like ChatButtonListener, except that the inherited action field is set to "sms"
 * after the superclass constructor has run.
 */
package com.jalvolio.GUI;

import android.app.AlertDialog;

/** The SMS button of the chat-or-SMS dialog: opens Chat with action "sms". */
public class SmsButtonListener extends ChatButtonListener {
	public SmsButtonListener(ContactDetails a, String num, AlertDialog dialog) {
		super(a, num, dialog);
		action = "sms";
	}
}
