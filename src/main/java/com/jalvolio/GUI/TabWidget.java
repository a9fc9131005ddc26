/*
 * Builds the start screen. On creation it loads the server address from the default preferences,
 * shows it in the status line, adds the call log as the only tab and starts PhoneService. It
 * publishes itself in the static instance field so other code can reach showStatus, and clears
 * that field on destroy. The options menu has a single item, which clears the call log through
 * CallLogList.activeInstance when such an instance exists.
 */
package com.jalvolio.GUI;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The start screen: a status line above the tabs, of which the call log is the one tab. It starts
 * PhoneService.
 */
public class TabWidget extends TabActivity {

    /**
     * Set in onCreate and reset in onDestroy, so it is null whenever no start screen exists and
     * callers must check it.
     */
    public static TabWidget instance = null;
    /**
     * Refreshed from the "serverip" and "serverport" preferences on every onCreate; the port falls
     * back to "5060" when it is unset.
     */
    public static String serverIp = "";
    public static String serverPort = "5060";

    private final int menuClearCallLog = 0;

    TextView statusView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            instance = this;
            AppUtil.getInstance().setWindowFeatures(this);
            setContentView(R.layout.tab_widget);
            statusView = (TextView) findViewById(R.id.status);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            serverIp = prefs.getString("serverip", "");
            serverPort = prefs.getString("serverport", "5060");
            showStatus(serverIp + ":" + serverPort, "EVENT");

            TabHost host = getTabHost();
            host.addTab(host.newTabSpec("calllog").setIndicator(getResources().getString(R.string.call_log_tab))
                    .setContent(new Intent(this, CallLogList.class)));

            startService(new Intent(this, PhoneService.class));
        } catch (Throwable e) {
            // A failure during setup is logged at level 1 and swallowed, so the screen can come up
            // partly built, with statusView still null.
            AppUtil.getInstance().logException(1, "tabwidget onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    public void showStatus(String text, String type) {
        AppUtil.getInstance().logMessage(5, type + ", status: " + text);
        // statusView is null until onCreate has found it, so earlier calls only log.
        if (statusView != null) statusView.setText(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, menuClearCallLog, 0, R.string.call_log_clear).setIcon(R.drawable.icon_delete);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == menuClearCallLog) {
            if (CallLogList.activeInstance != null) CallLogList.activeInstance.clearCallLog();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
