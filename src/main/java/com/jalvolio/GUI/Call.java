/*
 * onCreate registers the instance in the static current field, reads the target from the intent
 * and starts the first attempt through placeCall. Statuses then arrive through onCallStatus,
 * called by PhoneService's StatusTask on the UI thread. Each status either records the answer
 * time, retries with the next listed number, or ends the screen. end runs once per screen, guarded
 * by ended, whether it is reached from a status, the end button or a failed placeCall. onDestroy
 * clears current only if it still points at this instance, so a newer call screen stays
 * registered.
 */
package com.jalvolio.GUI;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.util.Locale;

/**
 * The call screen: places an outgoing call through the engine, lists each status the server
 * answers, hands a failed number on to the next of morenumbers, and writes the call log entry
 * when the call ends.
 */
public class Call extends Activity {

    /** The open call screen; PhoneService hands it each "CALL,code,text" status. */
    public static Call current = null;

    String name = "";
    String number = "";
    /** The numbers still to try, comma-separated. */
    String moreNumbers = "";
    boolean video = false;
    /**
     * Reset at each attempt, so a retried call's log entry carries the start time of the last
     * attempt.
     */
    long startTime = 0;
    /**
     * Stays 0 until a 200 status arrives. end counts the duration from here, so an unanswered call
     * is logged as 0:00.
     */
    long answerTime = 0;
    /**
     * Set once by end. After that, statuses are ignored and end does nothing.
     */
    boolean ended = false;

    TextView numberView = null;
    TextView statusView = null;

    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Registered first so that PhoneService can route CALL statuses here as soon as the
            // call is placed.
            current = this;

            AppUtil.getInstance().setWindowFeatures(this);
            setContentView(R.layout.call);
            AppUtil.getInstance().applyActivitySettings(this);
            AppUtil.getInstance().writeLog("EVENT, call created", 5);

            Bundle bundle = getIntent().getExtras();
            number = bundle.getString("number");
            // May be null when the caller passes no list; onCallStatus checks for that.
            moreNumbers = bundle.getString("morenumbers");
            name = bundle.getString("name");
            video = "true".equals(bundle.getString("isvideocall"));
            // Without a name from the caller, the contacts provider is asked. An unknown number
            // gives "", and the number is shown in its place below.
            if (name == null || name.length() == 0) name = findContactName(number, false);

            ((TextView) findViewById(R.id.call_name)).setText(name.length() > 0 ? name : number);
            numberView = (TextView) findViewById(R.id.call_number);
            statusView = (TextView) findViewById(R.id.call_status);

            placeCall();
        } catch (Throwable e) {
            AppUtil.getInstance().logException(2, "call create", e);
        }
    }

    protected void onDestroy() {
        try {
            super.onDestroy();
            AppUtil.getInstance().writeLog("EVENT, call destroyed", 5);
        } catch (Throwable e) {
            AppUtil.getInstance().logException(3, "call onDestroy", e);
        }
        // Sits outside the try so it runs even if super.onDestroy throws. The identity check keeps
        // a newer Call registered.
        if (current == this) current = null;
    }

    void placeCall() {
        try {
            numberView.setText(number);
            statusView.append(getString(R.string.call_calling) + " " + number + "\n");
            // Uses the same clock that end uses for the duration.
            startTime = SipSettings.now();
            answerTime = 0;
            // Needs the service, its stack and its engine. Any null or engine error lands in the
            // catch, which logs it and ends the screen.
            PhoneService.activeService.sipStack.engine.call(number, video);
        } catch (Throwable e) {
            AppUtil.getInstance().logException(2, "call placeCall", e);
            end();
        }
    }

    /** Code 200: answered; 300 and up: this number failed; 0: the far end hung up. */
    public void onCallStatus(int code, String text) {
        try {
            // Statuses that arrive after end are dropped.
            if (ended) return;
            // Every status is listed. Codes from 1 to 299 other than 200 change nothing else.
            statusView.append((code == 200 ? getString(R.string.call_connected) : text) + "\n");
            if (code == 200) {
                // A repeated 200 keeps the first answer time.
                if (answerTime == 0) answerTime = SipSettings.now();
            } else if (code == 0) {
                end();
            } else if (code >= 300) {
                if (moreNumbers != null && moreNumbers.length() > 0) {
                    int comma = moreNumbers.indexOf(',');
                    // Example: morenumbers "555-01,555-02" dials "55501" next and keeps "555-02"
                    // for a later failure. Only numbers taken from the list are stripped; the
                    // first number is dialled as it was passed.
                    number = AppUtil.stripSpecialChar(comma < 0 ? moreNumbers : moreNumbers.substring(0, comma));
                    moreNumbers = comma < 0 ? "" : moreNumbers.substring(comma + 1);
                    placeCall();
                } else {
                    end();
                }
            }
        } catch (Throwable e) {
            AppUtil.getInstance().logException(2, "call onCallStatus", e);
        }
    }

    public void onEndClick(View v) {
        try {
            AppUtil.getInstance().logMessage(5, "EVENT, call end onclick");
            // Skipped once the call has ended; end then still runs and returns at once.
            if (!ended) PhoneService.activeService.sipStack.engine.hangup();
        } catch (Throwable e) {
            AppUtil.getInstance().logException(2, "call hangup", e);
        }
        end();
    }

    /** Adds the outgoing entry (its duration counted from the answer) and closes the screen. */
    void end() {
        if (ended) return;
        ended = true;
        try {
            // Example: answered at 1000 ms and ended at 126000 ms gives 125 s, written as "2:05".
            long secs = answerTime > 0 ? (SipSettings.now() - answerTime) / 1000 : 0;
            String duration = String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
            // Type "0" is the value CallLogDetails shows as outgoing.
            PhoneService.activeService.addCallLogEntry(name, number, startTime, "0", duration, "");
        } catch (Throwable e) {
            AppUtil.getInstance().logException(2, "call end", e);
        }
        // Runs even if the log entry could not be written.
        finish();
    }

    /** The contact's display name for the number, else "" (or the number with numberIfUnknown). */
    public static String findContactName(String number, boolean numberIfUnknown) {
        String name = null;
        try {
            // Any live context will do for a provider query: the service first, then the tab
            // screen, then the call screen. With none alive the query throws, the error is logged,
            // and the unknown-number result is returned.
            Context ctx = PhoneService.activeService;
            if (ctx == null) ctx = TabWidget.instance;
            if (ctx == null) ctx = current;
            // Uri.encode keeps characters such as "#" or "/" from changing the lookup path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = ctx.getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                // The first matching row wins.
                if (cursor.moveToFirst()) name = cursor.getString(0);
                cursor.close();
            }
        } catch (Throwable e) {
            AppUtil.getInstance().logException(3, "call findContactName", e);
        }
        if (name == null || name.length() == 0) name = numberIfUnknown ? number : "";
        return name;
    }
}
