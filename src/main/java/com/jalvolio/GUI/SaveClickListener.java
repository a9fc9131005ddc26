/*
 * Hands each click to ContactDetails.saveContact, with no checks of its own.
 */
package com.jalvolio.GUI;

import android.view.View;

/** The Save row of ContactDetails. */
public class SaveClickListener implements View.OnClickListener {
	ContactDetails activity;

	public SaveClickListener(ContactDetails a) {
		activity = a;
	}

	public void onClick(View v) {
		activity.saveContact();
	}
}
