/*
 * Runs as an AsyncTask: doInBackground queries the provider off the UI thread and writes the
 * results into ContactDetails' static arrays. onPostExecute, back on the UI thread, then calls
 * populateData on the screen held in activity. Each entry is a pair of number and type string, and
 * SIP entries carry an empty type. activity must be set before execute for the screen to be
 * filled. Because the results are static, a second task running at the same time would overwrite
 * the first one's arrays.
 */
package com.jalvolio.GUI;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the numbers of ContactDetails.contactId from the contacts provider in the background
 * into ContactDetails.phoneNumbers and sipNumbers, then lets the screen show them. In number mode
 * (fromClass set) the bare number, typed Other, is the only entry.
 */
public class LoadPresenceTask extends AsyncTask<ContactDetails, Void, Void> {
	/** Cleared by ContactDetails.onDestroy, so a late result touches no destroyed screen. */
	public ContactDetails activity = null;

	protected Void doInBackground(ContactDetails... params) {
		try {
			if (ContactDetails.fromClass != null && ContactDetails.fromClass.length() > 0) {
				// Phone.TYPE_OTHER is stored as its decimal string, the same form in which the
				// provider's TYPE column comes back below.
				ContactDetails.phoneNumbers = new String[][] { { ContactDetails.number, Integer.toString(Phone.TYPE_OTHER) } };
				ContactDetails.sipNumbers = null;
				return null;
			}
			// Only the first parameter is used, and only for its content resolver.
			ContentResolver cr = params[0].getContentResolver();
			String[] id = new String[] { ContactDetails.contactId };

			List<String[]> phones = new ArrayList<String[]>();
			Cursor c = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE },
					Phone.CONTACT_ID + " = ?", id, null);
			if (c != null) {
				while (c.moveToNext()) {
					phones.add(new String[] { c.getString(0), c.getString(1) });
				}
				c.close();
			}

			List<String[]> sips = new ArrayList<String[]>();
			// SIP addresses live in the generic Data table, so rows are picked by both the contact
			// id and the SIP address MIME type.
			c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { SipAddress.SIP_ADDRESS },
					ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
					new String[] { ContactDetails.contactId, SipAddress.CONTENT_ITEM_TYPE }, null);
			if (c != null) {
				while (c.moveToNext()) {
					sips.add(new String[] { c.getString(0), "" });
				}
				c.close();
			}

			// The arrays are assigned only after both queries succeed. If either query throws, the
			// previous arrays stay in place.
			ContactDetails.phoneNumbers = phones.toArray(new String[0][]);
			ContactDetails.sipNumbers = sips.toArray(new String[0][]);
		} catch (Throwable e) {
			AppUtil.getInstance().logException(2, "contactdetails LoadPresenceTask", e);
		}
		return null;
	}

	protected void onPostExecute(Void result) {
		try {
			// Null when the screen was destroyed in the meantime; the loaded arrays still stay in
			// the static fields.
			if (activity != null) {
				activity.populateData();
			}
		} catch (Throwable e) {
			AppUtil.getInstance().logException(2, "contactdetails LoadPresenceTask post", e);
		}
	}
}
