/*
 * Calls deleteContact on its ContactDetails whatever button id it receives, so it belongs on the
 * OK button only.
 */
package com.jalvolio.GUI;

import android.content.DialogInterface;

/** OK of the delete confirmation: deletes the contact. */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {
	ContactDetails activity;

	public DeleteConfirmListener(ContactDetails a) {
		activity = a;
	}

	public void onClick(DialogInterface dialog, int id) {
		activity.deleteContact();
	}
}
