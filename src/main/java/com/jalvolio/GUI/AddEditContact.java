/*
 * Reads the launching intent's extras, turns them into one contacts-provider intent, starts it and
 * finishes itself straight away. An unknown or missing action starts nothing. Any failure, such as
 * absent extras or a non-numeric id, is logged, and the activity still closes.
 */
package com.jalvolio.GUI;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Hands on to the system contacts editor: extra action "add" inserts a new contact with the
 * phone number numbertoadd, "edit" opens the contact with _ID id. It has no screen of its own.
 */
public class AddEditContact extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle bundle = getIntent().getExtras();
			String action = bundle.getString("action");
			Intent intent = null;
			if ("add".equals(action)) {
				intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, bundle.getString("numbertoadd"));
			} else if ("edit".equals(action)) {
				// Long.parseLong throws on a non-numeric id. The catch below logs it, and no
				// editor opens.
				intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, Long.parseLong(bundle.getString("id"))));
			}
			if (intent != null) {
				AppUtil.getInstance().logMessage(4, "EVENT, addeditcontact " + action);
				startActivity(intent);
			}
		} catch (Throwable e) {
			AppUtil.getInstance().logException(2, "addeditcontact create", e);
		}
		// Sits outside the try, so the activity closes whether or not the hand-off worked.
		finish();
	}
}
