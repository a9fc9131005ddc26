/*
 * Robolectric tests for placing calls. They check how a tap on a contact's number chooses between
 * a direct Call screen, a callback dial, a chooser dialog or nothing, based on
 * BrandConfig.callMode and the network state. They also check how the Call screen carries a SIP
 * dialogue against a stub server on 127.0.0.1. setUp stores the stub's port and the user name in
 * default preferences before PhoneService is created, and clears ContactDetails' static number
 * arrays that other tests may leave set. SIP traffic runs on other threads, so waitFor polls while
 * draining the main looper, and received() searches the raw text the stub recorded.
 */
package com.jalvolio.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubContactsProvider;
import stubs.StubSipServer;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubSipServer sip;
    private ServiceController<PhoneService> service;

    @Before
    public void setUp() throws Exception {
        // The second argument lists per-target states read by the stub.
        // callAllHandsBusyNumbersOnUntilNoneLeft relies on 300 and 301 being listed as busy.
        sip = new StubSipServer(0, "100=open,300=busy,301=busy,bruno=busy", 0);
        // Short enough for calls to be answered within waitFor, yet long enough for a Ringing
        // status to appear before Connected. endBeforeTheAnswerCancels raises it so the end tap
        // lands while still ringing.
        sip.ringMs = 300;
        sip.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverip", "127.0.0.1")
                .putString("serverport", "" + sip.getPort()).putString("username", "alice").commit();
        service = Robolectric.buildService(PhoneService.class).create();
        ContactDetails.phoneNumbers = null;
        ContactDetails.sipNumbers = null;
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server stops, so teardown does not leave the engine
        // talking to a closed port.
        service.destroy();
        sip.stop();
    }

    /**
     * online sets the active network to a connected mobile network, or to none. wifi sets the
     * Wi-Fi entry to connected or disconnected. So (false, true) means mobile data only.
     */
    private void network(boolean wifi, boolean online) {
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true) : null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
    }

    private ContactDetails details(String fromClass) {
        Intent i = new Intent(app, ContactDetails.class).putExtra("contact_id", "7").putExtra("id", "7")
                .putExtra("name", "Bob").putExtra("fromclass", fromClass).putExtra("number", "100");
        // Only create() runs, not start or resume. tap() fills the screen itself with
        // populateData().
        return Robolectric.buildActivity(ContactDetails.class, i).create().get();
    }

    /** Taps the number row of a fresh details screen; says where the tap led. */
    private String tap(String mode, boolean wifi, boolean online) {
        BrandConfig.callMode = mode;
        network(wifi, online);
        // Clears earlier dialogs so a chooser left by a previous row is not counted again.
        ShadowAlertDialog.reset();
        ContactDetails cd = details("CallLogList");
        cd.populateData();
        cd.findViewById(R.id.layout_call_1).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity consumes the intent it returns, so each tap is judged only by its
        // own result. With no activity, a shown dialog means "chooser" and nothing at all means
        // "none".
        if (next == null) return ShadowAlertDialog.getLatestAlertDialog() != null ? "chooser" : "none";
        if (next.getComponent() != null) return next.getComponent().getClassName().equals(Call.class.getName()) ? "call" : "?";
        // An intent without a component is the callback dial. Its data must read the callback
        // number, a comma and the dialled number, for example "5555,100" for callbackNumber 5555
        // and number 100.
        return next.getData().getSchemeSpecificPart().equals("5555,100") ? "callback" : "?";
    }

    private Call callScreen(Intent intent) {
        return Robolectric.buildActivity(Call.class, intent).setup().get();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s, each draining the main looper so status updates
        // posted from SIP threads reach the views.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean received(String text) {
        // String.valueOf lets the stub's recorded traffic be searched as text whatever its type.
        return String.valueOf(sip.received).contains(text);
    }

    @Test
    public void tapFollowsCallMode() {
        BrandConfig.callbackNumber = "5555";
        // Each row is mode, wifi, online, expected. Mode 1 calls on Wi-Fi, dials the callback when
        // offline and asks on mobile data. Mode 2 starts nothing when online. Mode 4 always uses
        // the callback, even on Wi-Fi. An unknown mode such as "x" calls directly.
        String[] rows = {"0,1,1,call", "1,1,0,call", "1,0,0,callback", "1,0,1,chooser", "2,0,0,callback",
                "2,0,1,none", "3,1,1,call", "3,0,1,callback", "4,1,1,callback", "x,0,0,call"};
        for (String row : rows) {
            String[] f = row.split(",");
            assertEquals(row, f[3], tap(f[0], f[1].equals("1"), f[2].equals("1")));
        }
        BrandConfig.callbackNumber = "";
        // With no callback number, even mode 4 falls back to a direct call.
        assertEquals("without a callback configured", "call", tap("4", false, false));
    }

    @Test
    public void secondTapWithinASecondIsIgnored() {
        BrandConfig.callbackNumber = "5555";
        BrandConfig.callMode = "4";
        ContactDetails cd = details("CallLogList");
        cd.handleCallback("100");
        cd.handleCallback("100");
        // The first handleCallback starts an activity. The second, within a second of it, starts
        // none.
        assertTrue(shadowOf(app).getNextStartedActivity() != null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void chooserCallsOrAsksTheCallbackServer() throws Exception {
        BrandConfig.callbackServer = "http://127.0.0.1:" + sip.getHttpPort() + "/callback";
        assertEquals("chooser", tap("1", false, true));
        // Chooser item 0 calls directly, while item 1 asks the HTTP callback endpoint on the stub
        // with the dialled number and the user name from setUp.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Call.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertEquals("chooser", tap("1", false, true));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> String.valueOf(sip.callbacks).contains("number=100&user=alice"));
    }

    @Test
    public void answeredCallShowsStatusesAndEndLogsIt() throws Exception {
        // Menu item 2 starts a call to the contact's number 100.
        shadowOf(details("CallLogList")).clickMenuItem(2);
        Call call = callScreen(shadowOf(app).getNextStartedActivity());
        TextView status = call.findViewById(R.id.call_status);
        waitFor(() -> status.getText().toString().contains("Connected"));
        String shown = status.getText().toString();
        // Statuses accumulate in one text: Ringing must appear, not at the very start, and before
        // Connected.
        assertTrue(shown, shown.indexOf("Ringing") > 0 && shown.indexOf("Ringing") < shown.indexOf("Connected"));

        call.findViewById(R.id.btn_end).performClick();
        waitFor(() -> received("BYE sip:100@"));
        List<?> entry = (List<?>) PhoneService.callLogEntries.get(0);
        // The first log entry holds name, number and type code 0 (outgoing), and its duration has
        // the minutes:seconds form.
        assertEquals("Bob|100|0", entry.get(0) + "|" + entry.get(1) + "|" + entry.get(3));
        assertTrue(entry.get(4).toString().matches("\\d+:\\d\\d"));
        assertTrue(call.isFinishing());
    }

    @Test
    public void callAllHandsBusyNumbersOnUntilNoneLeft() throws Exception {
        // Two numbers of type 2. Menu item 5 calls them in turn, and since both are busy, the
        // screen finishes after the last one and the log records 301.
        ContactDetails.phoneNumbers = new String[][] {{"300", "2"}, {"301", "2"}};
        shadowOf(details("")).clickMenuItem(5);
        Call call = callScreen(shadowOf(app).getNextStartedActivity());
        waitFor(call::isFinishing);
        assertTrue(received("INVITE sip:300@") && received("INVITE sip:301@"));
        assertEquals("301", ((List<?>) PhoneService.callLogEntries.get(0)).get(1));
    }

    @Test
    public void sipAddressKeepsItsDomainAndNumbersLoseTheirSpaces() throws Exception {
        // The SIP address is sent with its own domain, while "+41 (44) 555-01 23" loses spaces,
        // brackets and dashes to become +41445550123 at the server's address.
        details("").startCallActivity("bruno@sip.example.net", "+41 (44) 555-01 23", false);
        Call call = callScreen(shadowOf(app).getNextStartedActivity());
        waitFor(() -> ((TextView) call.findViewById(R.id.call_status)).getText().toString().contains("Connected"));
        assertTrue(received("INVITE sip:bruno@sip.example.net SIP/2.0") && received("INVITE sip:+41445550123@127.0.0.1:"));
    }

    @Test
    public void videoCallOffersVideo() throws Exception {
        // Raised so the stack logs each sent message under the sipstack tag, which the assertion
        // below searches for a video media line.
        PhoneService.activeService.sipStack.settings.logLevel = 5;
        shadowOf(details("CallLogList")).clickMenuItem(4);
        callScreen(shadowOf(app).getNextStartedActivity());
        waitFor(() -> received("INVITE sip:100@"));
        assertTrue(ShadowLog.getLogsForTag("sipstack").stream().anyMatch(l -> l.msg.startsWith("EVENT,send:\r\nINVITE") && l.msg.contains("\r\nm=video ")));
    }

    @Test
    public void endBeforeTheAnswerCancels() throws Exception {
        sip.ringMs = 5000;
        shadowOf(details("CallLogList")).clickMenuItem(2);
        Call call = callScreen(shadowOf(app).getNextStartedActivity());
        waitFor(() -> ((TextView) call.findViewById(R.id.call_status)).getText().toString().contains("Ringing"));
        call.findViewById(R.id.btn_end).performClick();
        waitFor(() -> received("CANCEL sip:100@"));
        // Ending before the answer sends CANCEL and logs a duration of 0:00.
        assertEquals("0:00", ((List<?>) PhoneService.callLogEntries.get(0)).get(4));
    }

    @Test
    public void findContactNameLooksUpTheContacts() {
        Robolectric.setupContentProvider(StubContactsProvider.class, "com.android.contacts");
        // With no matching contact, the second argument chooses between an empty name and the
        // number itself.
        assertEquals("", Call.findContactName("100", false));
        assertEquals("100", Call.findContactName("100", true));
        ContentValues row = new ContentValues();
        row.put("contact_id", "7");
        row.put("display_name", "Bob");
        row.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        row.put("data1", "100");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        assertEquals("Bob", Call.findContactName("100", true));
    }
}
