/*
 * Forwards the click to deleteContactAlert on the ContactDetails it was built with.
 */
package com.jalvolio.GUI;

import android.view.View;

/** The Delete row of ContactDetails. */
public class DeleteClickListener implements View.OnClickListener {
	ContactDetails activity;

	public DeleteClickListener(ContactDetails a) {
		activity = a;
	}

	public void onClick(View v) {
		activity.deleteContactAlert();
	}
}
