/*
 * Reads name, number, date and type from the launching intent's extras and shows them. The date
 * arrives as a string of milliseconds. A missing or malformed extra is logged, and the views after
 * the failing one stay unset.
 */
package com.jalvolio.GUI;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows one call log entry: name, number, date and the kind of call.
 */
public class CallLogDetails extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.call_log_details);
            Bundle extras = getIntent().getExtras();
            ((TextView) findViewById(R.id.name)).setText(extras.getString("name"));
            ((TextView) findViewById(R.id.number)).setText(extras.getString("number"));
            ((TextView) findViewById(R.id.date)).setText(AppUtil.timestampToDate(Long.parseLong(extras.getString("date").trim())));
            String type = extras.getString("type");
            // Type "0" is outgoing, "1" is incoming, and any other value, null included, is
            // missed.
            int text = "0".equals(type) ? R.string.call_type_outgoing : "1".equals(type) ? R.string.call_type_incoming : R.string.call_type_missed;
            ((TextView) findViewById(R.id.type)).setText(text);
        } catch (Throwable ex) {
            AppUtil.getInstance().logException(2, "calllogdetails onCreate", ex);
        }
    }
}
