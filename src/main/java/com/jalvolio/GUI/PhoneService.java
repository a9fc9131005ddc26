/*
 * onCreate publishes the service in activeService, loads the call log from a tab-separated file
 * and copies the brand and SIP switches from the shared preferences. It then starts the SIP stack,
 * with a WebPhoneThread around its engine. Screens read and change the static callLogEntries list
 * directly and call saveCallLog to persist it; addCallLogEntry does both. Engine reports reach
 * notifyStatus. Presence goes straight into presenceMap, and everything else is posted to the main
 * looper as a StatusTask, which routes CALL lines to Call.current and the rest to TabWidget.
 */
package com.jalvolio.GUI;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanmelio.mizudroid.sipstack.SipEndpoint;
import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.WebPhoneThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the call log and the SIP stack while the app runs. The engine's main loop runs on its own
 * thread and reports to the screens through notifyStatus.
 */
public class PhoneService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy. It is null whenever the service is not running,
     * which the screens test before using it.
     */
    public static PhoneService activeService = null;

    /** One List of six strings per call: name, number, date ms, type, duration, recording path. */
    public static final ArrayList callLogEntries = new ArrayList();
    /** Presence state "0" to "3" per number, as the server reports it. */
    public static final Map<String, String> presenceMap = new ConcurrentHashMap<String, String>();

    public static boolean callLogActive = false;
    public static boolean refreshCallLogOnOpen = true;
    public static boolean MyForeground = false;
    public static long lastUserInteractionTime = 0;
    public static long lastOutgoingCallTime = 0;

    public SipEndpoint sipStack = null;

    @Override
    public void onCreate() {
        super.onCreate();
        activeService = this;
        // Runs before the preferences are read, so the log is loaded even if the SIP setup below
        // fails.
        refreshCallLog();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            BrandConfig.callMode = prefs.getString("callmode", "0");
            BrandConfig.chatMode = prefs.getString("chatmode", "0");
            BrandConfig.smsSetting = prefs.getString("smssetting", "");
            BrandConfig.callbackNumber = prefs.getString("callbacknumber", "");
            BrandConfig.callbackServer = prefs.getString("callbackserver", "");
            SipSettings.presenceMode = SipSettings.toInt(prefs.getString("presencemode", "0"), 0);
            SipSettings.chatSmsEnabled = prefs.getBoolean("chatsmsenabled", false);

            SipSettings settings = new ServiceSettings(this);
            settings.serverIp = prefs.getString("serverip", "");
            // Preferences store the port as text; 5060 is passed as toInt's fallback.
            settings.serverPort = SipSettings.toInt(prefs.getString("serverport", "5060"), 5060);
            settings.username = prefs.getString("username", "");
            // The settings object is complete before the endpoint receives it.
            sipStack = new SipEndpoint(settings);
            // The engine loop runs on this thread, and onDestroy ends it through engine.stop.
            new WebPhoneThread(sipStack.engine).start();
        } catch (Throwable e) {
            // Logged at level 1, so the error shows even with a low logLevel. sipStack may stay
            // null, and its users check for that.
            AppUtil.getInstance().logException(1, "PhoneService start", e);
        }
        // Sits outside the try, so callbacks work even when the SIP stack did not start.
        Phone.instance = new Phone();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both checks are needed because onCreate may have failed before or during the stack's
        // creation.
        if (sipStack != null && sipStack.engine != null) sipStack.engine.stop();
        activeService = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started service, not a bound one: binding clients get no interface.
        return null;
    }

    private File callLogFile() {
        // Lives in private app storage, with one entry per line.
        return new File(getFilesDir(), "calllog.txt");
    }

    /** Reloads the stored log into the same callLogEntries list. */
    public void refreshCallLog() {
        // Clears the final shared list in place instead of replacing it. With no file, the log
        // stays empty.
        callLogEntries.clear();
        File file = callLogFile();
        if (!file.exists()) return;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() <= 0) continue;
                // The -1 limit keeps trailing empty fields, and shorter lines are padded with ""
                // to six fields, so readers can always index up to 5.
                List<String> entry = new ArrayList<String>(Arrays.asList(line.split("\t", -1)));
                while (entry.size() < 6) entry.add("");
                callLogEntries.add(entry);
            }
        } catch (Throwable e) {
            AppUtil.getInstance().logException(2, "PhoneService refreshCallLog", e);
        }
    }

    public void saveCallLog() {
        // Rewrites the whole file from the list on every call, newest entry first.
        try (FileWriter out = new FileWriter(callLogFile())) {
            for (Object entry : callLogEntries) {
                // Joins the fields with tabs, the format refreshCallLog splits on.
                out.write(String.join("\t", (List<String>) entry) + "\n");
            }
        } catch (Throwable e) {
            AppUtil.getInstance().logException(2, "PhoneService saveCallLog", e);
        }
    }

    /** Adds a call as the newest entry and stores the log. */
    public void addCallLogEntry(String name, String number, long date, String type, String duration, String rec) {
        // Inserting at index 0 keeps the list newest first. The date is stored as decimal
        // milliseconds, which CallLogDetails parses back.
        callLogEntries.add(0, new ArrayList<String>(Arrays.asList(name, number, Long.toString(date), type, duration, rec)));
        saveCallLog();
    }

    /** The engine's reports: presence into presenceMap, the rest to the screens on the UI thread. */
    static final class ServiceSettings extends SipSettings {
        ServiceSettings(Context ctx) {
            super(ctx);
        }

        @Override
        public void notifyStatus(String text) {
            log(4, "EVENT, status " + text);
            // Splits into at most three fields, so the text after the second comma keeps its own
            // commas. Example: "CALL,486,Busy, try later" gives CALL, 486 and "Busy, try later".
            String[] f = text.split(",", 3);
            // A PRESENCE line needs both a number and a state; one with fewer fields falls through
            // to the status line.
            if (f[0].equals("PRESENCE") && f.length == 3) presenceMap.put(f[1], f[2]);
            else new Handler(Looper.getMainLooper()).post(new StatusTask(f, text));
        }
    }

    /**
     * Runs on the main looper, so it may call into the Call and TabWidget views directly.
     */
    static final class StatusTask implements Runnable {
        final String[] fields;
        final String text;

        StatusTask(String[] f, String t) {
            fields = f;
            text = t;
        }

        public void run() {
            if (fields[0].equals("CALL")) {
                // With no open call screen, the CALL line is dropped instead of shown as a status.
                // A missing text field is passed as "".
                if (Call.current != null) Call.current.onCallStatus(SipSettings.toInt(fields[1], 0), fields.length > 2 ? fields[2] : "");
            } else if (TabWidget.instance != null) TabWidget.instance.showStatus(text, "STATUS");
        }
    }
}
