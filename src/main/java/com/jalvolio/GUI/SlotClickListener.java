/*
 * Turns a tap on one of ContactDetails' numbered rows into a call or a message. Each listener
 * holds the activity, a slot number and a call-or-message flag. On a click it builds a view id
 * name from the slot and flag, looks up that TextView through AppUtil.getViewResId, and passes the
 * row's text to handleCallback or startChat. The forty small subclasses below only fix the slot
 * and the flag, so each row gets its own listener class with no arguments beyond the activity. Any
 * failure during the lookup or the dispatch is logged at level 2 and swallowed.
 */
package com.jalvolio.GUI;

import android.view.View;
import android.widget.TextView;

/**
 * Tap on a number row of ContactDetails: reads the number shown in slot N and calls it
 * (data_call_N -> handleCallback) or messages it (data_message_N -> startChat).
 */
public class SlotClickListener implements View.OnClickListener {
	ContactDetails activity;
	/**
	 * The row number appended to the view id name; the subclasses use 1 to 20.
	 */
	int slot;
	/**
	 * True to call the row's number, false to message it.
	 */
	boolean call;

	/**
	 * Package-private, so only code in this package, such as the fixed subclasses below, creates
	 * these listeners.
	 */
	SlotClickListener(ContactDetails a, int slot, boolean call) {
		activity = a;
		this.slot = slot;
		this.call = call;
	}

	public void onClick(View v) {
		try {
			// Slot 7 with call set gives "data_call_7", and with call clear gives
			// "data_message_7". The name has to match a view id in the ContactDetails layout for
			// the row to be found.
			String name = (call ? "data_call_" : "data_message_") + Integer.toString(slot);
			// findViewById returns null when the id is not in the current layout, and the
			// NullPointerException that follows on the next line is caught below.
			TextView data = (TextView) activity.findViewById(AppUtil.getViewResId(name));
			// The displayed text is passed on exactly as shown, without trimming or checks, so an
			// empty row hands on an empty string.
			String text = data.getText().toString();
			if (call) {
				activity.handleCallback(text);
			} else {
				activity.startChat(text);
			}
		} catch (Throwable e) {
			// Catching Throwable keeps a missing row or a failing handler from crashing the click
			// handler; the tap then leaves only a log entry.
			AppUtil.getInstance().logException(2, "contactdetails SlotClick", e);
		}
	}
}

/**
 * Slots 1 to 20 for calling; each constructor fixes call to true.
 */
class CallSlot1ClickListener extends SlotClickListener { CallSlot1ClickListener(ContactDetails a) { super(a, 1, true); } }
class CallSlot2ClickListener extends SlotClickListener { CallSlot2ClickListener(ContactDetails a) { super(a, 2, true); } }
class CallSlot3ClickListener extends SlotClickListener { CallSlot3ClickListener(ContactDetails a) { super(a, 3, true); } }
class CallSlot4ClickListener extends SlotClickListener { CallSlot4ClickListener(ContactDetails a) { super(a, 4, true); } }
class CallSlot5ClickListener extends SlotClickListener { CallSlot5ClickListener(ContactDetails a) { super(a, 5, true); } }
class CallSlot6ClickListener extends SlotClickListener { CallSlot6ClickListener(ContactDetails a) { super(a, 6, true); } }
class CallSlot7ClickListener extends SlotClickListener { CallSlot7ClickListener(ContactDetails a) { super(a, 7, true); } }
class CallSlot8ClickListener extends SlotClickListener { CallSlot8ClickListener(ContactDetails a) { super(a, 8, true); } }
class CallSlot9ClickListener extends SlotClickListener { CallSlot9ClickListener(ContactDetails a) { super(a, 9, true); } }
class CallSlot10ClickListener extends SlotClickListener { CallSlot10ClickListener(ContactDetails a) { super(a, 10, true); } }
class CallSlot11ClickListener extends SlotClickListener { CallSlot11ClickListener(ContactDetails a) { super(a, 11, true); } }
class CallSlot12ClickListener extends SlotClickListener { CallSlot12ClickListener(ContactDetails a) { super(a, 12, true); } }
class CallSlot13ClickListener extends SlotClickListener { CallSlot13ClickListener(ContactDetails a) { super(a, 13, true); } }
class CallSlot14ClickListener extends SlotClickListener { CallSlot14ClickListener(ContactDetails a) { super(a, 14, true); } }
class CallSlot15ClickListener extends SlotClickListener { CallSlot15ClickListener(ContactDetails a) { super(a, 15, true); } }
class CallSlot16ClickListener extends SlotClickListener { CallSlot16ClickListener(ContactDetails a) { super(a, 16, true); } }
class CallSlot17ClickListener extends SlotClickListener { CallSlot17ClickListener(ContactDetails a) { super(a, 17, true); } }
class CallSlot18ClickListener extends SlotClickListener { CallSlot18ClickListener(ContactDetails a) { super(a, 18, true); } }
class CallSlot19ClickListener extends SlotClickListener { CallSlot19ClickListener(ContactDetails a) { super(a, 19, true); } }
class CallSlot20ClickListener extends SlotClickListener { CallSlot20ClickListener(ContactDetails a) { super(a, 20, true); } }

/**
 * The same twenty slots for messaging, each with call fixed to false.
 */
class MessageSlot1ClickListener extends SlotClickListener { MessageSlot1ClickListener(ContactDetails a) { super(a, 1, false); } }
class MessageSlot2ClickListener extends SlotClickListener { MessageSlot2ClickListener(ContactDetails a) { super(a, 2, false); } }
class MessageSlot3ClickListener extends SlotClickListener { MessageSlot3ClickListener(ContactDetails a) { super(a, 3, false); } }
class MessageSlot4ClickListener extends SlotClickListener { MessageSlot4ClickListener(ContactDetails a) { super(a, 4, false); } }
class MessageSlot5ClickListener extends SlotClickListener { MessageSlot5ClickListener(ContactDetails a) { super(a, 5, false); } }
class MessageSlot6ClickListener extends SlotClickListener { MessageSlot6ClickListener(ContactDetails a) { super(a, 6, false); } }
class MessageSlot7ClickListener extends SlotClickListener { MessageSlot7ClickListener(ContactDetails a) { super(a, 7, false); } }
class MessageSlot8ClickListener extends SlotClickListener { MessageSlot8ClickListener(ContactDetails a) { super(a, 8, false); } }
class MessageSlot9ClickListener extends SlotClickListener { MessageSlot9ClickListener(ContactDetails a) { super(a, 9, false); } }
class MessageSlot10ClickListener extends SlotClickListener { MessageSlot10ClickListener(ContactDetails a) { super(a, 10, false); } }
class MessageSlot11ClickListener extends SlotClickListener { MessageSlot11ClickListener(ContactDetails a) { super(a, 11, false); } }
class MessageSlot12ClickListener extends SlotClickListener { MessageSlot12ClickListener(ContactDetails a) { super(a, 12, false); } }
class MessageSlot13ClickListener extends SlotClickListener { MessageSlot13ClickListener(ContactDetails a) { super(a, 13, false); } }
class MessageSlot14ClickListener extends SlotClickListener { MessageSlot14ClickListener(ContactDetails a) { super(a, 14, false); } }
class MessageSlot15ClickListener extends SlotClickListener { MessageSlot15ClickListener(ContactDetails a) { super(a, 15, false); } }
class MessageSlot16ClickListener extends SlotClickListener { MessageSlot16ClickListener(ContactDetails a) { super(a, 16, false); } }
class MessageSlot17ClickListener extends SlotClickListener { MessageSlot17ClickListener(ContactDetails a) { super(a, 17, false); } }
class MessageSlot18ClickListener extends SlotClickListener { MessageSlot18ClickListener(ContactDetails a) { super(a, 18, false); } }
class MessageSlot19ClickListener extends SlotClickListener { MessageSlot19ClickListener(ContactDetails a) { super(a, 19, false); } }
class MessageSlot20ClickListener extends SlotClickListener { MessageSlot20ClickListener(ContactDetails a) { super(a, 20, false); } }
