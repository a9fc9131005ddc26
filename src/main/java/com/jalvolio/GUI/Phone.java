/*
 * Phone.instance is the one object the screens use, and PhoneService.onCreate creates it after
 * loading BrandConfig. startCallback reads BrandConfig to choose between a server request and a
 * dialer call. The server path runs on a fresh background thread so the network wait never blocks
 * the caller, and its outcome is only logged. Both paths catch and log every failure, so the
 * caller gets no sign of success or failure.
 */
package com.jalvolio.GUI;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Callback: the phone asks to be called back instead of placing the call itself.
 */
public class Phone {

    /** Set by PhoneService.onCreate. */
    public static Phone instance = null;

    /**
     * With BrandConfig.callbackServer set, an HTTP GET to it carries the number and the user's
     * own name; else the dialer calls BrandConfig.callbackNumber and, after a pause (the comma),
     * the number.
     */
    public void startCallback(String number, Context ctx) {
        try {
            AppUtil.getInstance().logMessage(4, "EVENT, phone startCallback " + number);
            if (BrandConfig.callbackServer != null && BrandConfig.callbackServer.length() > 0) {
                // The same username preference that PhoneService passes to the SIP settings.
                String user = PreferenceManager.getDefaultSharedPreferences(ctx).getString("username", "");
                // Appends with "&" when the server value already contains "?". Example: the number
                // "+1 555" is encoded as "%2B1+555".
                final String url = BrandConfig.callbackServer + (BrandConfig.callbackServer.indexOf('?') < 0 ? "?" : "&")
                        + "number=" + URLEncoder.encode(number, "UTF-8") + "&user=" + URLEncoder.encode(user, "UTF-8");
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // openConnection does no I/O by itself; getResponseCode sends the GET
                            // and waits for the reply.
                            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                            AppUtil.getInstance().logMessage(4, "EVENT, phone callback server answered " + connection.getResponseCode());
                            // The response body is never read; only the status code is logged.
                            connection.disconnect();
                        } catch (Throwable e) {
                            AppUtil.getInstance().logException(2, "phone callback request", e);
                        }
                    }
                }).start();
            } else {
                // Without the call permission granted the dialer opens with the number filled in.
                String action = ctx.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                        ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
                // Example: callbackNumber "100" and number "555" give tel "100,555", which dials
                // 100 and sends 555 after the pause.
                Intent intent = new Intent(action, Uri.fromParts("tel", BrandConfig.callbackNumber + "," + number, null));
                // Needed because ctx may be the service or another non-activity context, which
                // cannot start an activity without a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        } catch (Throwable e) {
            AppUtil.getInstance().logException(2, "phone startCallback", e);
        }
    }
}
