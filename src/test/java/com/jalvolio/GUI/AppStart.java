/*
 * Starts a stub SIP server, points the default preferences at the port it reports, and brings up
 * PhoneService, the start screen and the call log screen under Robolectric. After letting the main
 * looper run for 200 ms, it prints the status line and every visible non-empty text of the call
 * log. It then stops the service and the stub.
 */
package com.jalvolio.GUI;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.StubSipServer;

/**
 * Starts the app under Robolectric as Android would, against the stub SIP server on 127.0.0.1,
 * and prints what the first screen shows (README: mvn -q -B test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubSipServer server = new StubSipServer(0, "100=open", -1);
        server.start();
        // commit writes the preferences before the service and the screens are created, so they
        // all read this server address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverip", "127.0.0.1").putString("serverport", "" + server.getPort()).commit();
        PhoneService service = Robolectric.buildService(PhoneService.class).create().get();
        TabWidget tab = Robolectric.buildActivity(TabWidget.class).setup().get();
        // Robolectric does not create tab content: the call log tab is created as the tab host would.
        CallLogList list = Robolectric.buildActivity(CallLogList.class).setup().get();
        // Runs queued main-thread work for 200 ms, so replies from the stub can reach the screens
        // before anything is printed.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        System.out.println("Status line: " + ((TextView) tab.findViewById(R.id.status)).getText());
        System.out.println("Call log tab:");
        print(list.getWindow().getDecorView());
        service.onDestroy();
        server.stop();
    }

    static void print(View v) {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
