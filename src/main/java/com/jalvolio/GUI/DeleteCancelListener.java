/*
 * Holds no state. onClick cancels the confirmation dialog, and any exception from that is logged
 * instead of passed up.
 */
package com.jalvolio.GUI;

import android.content.DialogInterface;

/** Cancel of the delete confirmation: only closes the dialog. */
public class DeleteCancelListener implements DialogInterface.OnClickListener {
	public DeleteCancelListener(ContactDetails a) {
	}

	public void onClick(DialogInterface dialog, int id) {
		try {
			dialog.cancel();
		} catch (Throwable e) {
			AppUtil.getInstance().logException(3, "contactdetails DeleteCancel", e);
		}
	}
}
