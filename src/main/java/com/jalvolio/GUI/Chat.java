/*
 * onCreate binds the views, registers the activity as the Send button's listener, and keeps action
 * and number from the extras for later sends. onClick sends the field's text. Only after the send
 * call returns without an exception does it append the text to the sent list and empty the field.
 * An empty field sends nothing.
 */
package com.jalvolio.GUI;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The chat screen: shows who (extra tofromname, else tofrom), a text field filled with extra
 * message, and Send. Action "sms" sends through SmsManager, any other action through the SIP
 * engine's chat. Each text that went out is listed above the field.
 */
public class Chat extends Activity implements View.OnClickListener {
	String action = "";
	String number = "";
	TextView sentView = null;
	EditText textView = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.chat);
			sentView = (TextView) findViewById(R.id.chat_sent);
			textView = (EditText) findViewById(R.id.chat_text);
			findViewById(R.id.chat_send).setOnClickListener(this);

			Bundle bundle = getIntent().getExtras();
			action = bundle.getString("action");
			number = bundle.getString("tofrom");
			String name = bundle.getString("tofromname");
			if (name == null || name.length() <= 0) {
				name = number;
			}
			((TextView) findViewById(R.id.chat_name)).setText(name);
			// Lets a caller open the screen with a draft ready to send.
			textView.setText(bundle.getString("message"));
		} catch (Throwable e) {
			AppUtil.getInstance().logException(2, "chat create", e);
		}
	}

	/** The Send button. */
	public void onClick(View v) {
		try {
			String text = textView.getText().toString();
			if (text.length() <= 0) {
				return;
			}
			if ("sms".equals(action)) {
				// Passes null for the service centre and for both status intents, so the default
				// centre is used and sent or delivery results are not reported back.
				SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
			} else if (PhoneService.activeService != null && PhoneService.activeService.sipStack != null
					&& PhoneService.activeService.sipStack.engine != null) {
				// Any other action, "chat" included, takes this path, which needs the service, its
				// stack and its engine all present.
				PhoneService.activeService.sipStack.engine.sendChat(number, text);
			} else {
				AppUtil.getInstance().logMessage(3, "ERROR, chat no SIP engine to send to " + number);
				// Returns before the append, so text that no sender took stays in the field.
				return;
			}
			AppUtil.getInstance().logMessage(4, "EVENT, chat sent " + action + " to " + number);
			sentView.append(text + "\n");
			textView.setText("");
		} catch (Throwable e) {
			AppUtil.getInstance().logException(2, "chat send", e);
		}
	}
}
