/*
 * Forwards the click to editContact on the ContactDetails it was built with.
 */
package com.jalvolio.GUI;

import android.view.View;

/** The Edit row of ContactDetails. */
public class EditClickListener implements View.OnClickListener {
	ContactDetails activity;

	public EditClickListener(ContactDetails a) {
		activity = a;
	}

	public void onClick(View v) {
		activity.editContact();
	}
}
