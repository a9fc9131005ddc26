/*
 * Robolectric tests for the contact details screen. The screen shows either a stored contact's
 * phone and SIP rows, when opened with contact_id, id and name extras, or a single unsaved number,
 * when opened with fromclass CallLogList and a number. add() inserts Data rows into a stub
 * contacts provider. Helpers find views by their id name and read texts, visibility, icons and
 * prepared menu ids. setUp makes AsyncTasks run inline and resets the statics shared by
 * ContactDetails, SipSettings, BrandConfig and PhoneService, because they outlive each test. Tests
 * that need SIP call startEngine first, and serverGot then checks the requests the stub received.
 */
package com.jalvolio.GUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StubContactsProvider;
import stubs.StubSipServer;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {
    ContentResolver cr;
    StubSipServer server;
    ServiceController<PhoneService> service;

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so background contact loads finish before setup()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(StubContactsProvider.class, "com.android.contacts");
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The statics keep values between tests, so a previous contact or number list would
        // otherwise leak into the next screen.
        ContactDetails.contactId = ContactDetails.contactName = ContactDetails.number = ContactDetails.fromClass = "";
        ContactDetails.phoneNumbers = ContactDetails.sipNumbers = null;
        SipSettings.presenceMode = 0;
        SipSettings.chatSmsEnabled = false;
        BrandConfig.smsSetting = "";
        BrandConfig.chatMode = "0";
        PhoneService.presenceMap.clear();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }

    /**
     * One Data row per call. display_name is always "Ann", data1 holds the number or address, and
     * data2 holds the type code.
     */
    void add(String id, String mime, String data, int type) {
        ContentValues v = new ContentValues();
        v.put("contact_id", id);
        v.put("display_name", "Ann");
        v.put("mimetype", mime);
        v.put("data1", data);
        v.put("data2", type);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    ContactDetails open(String... extras) {
        Intent i = new Intent();
        // Extras come as key, value pairs. An odd count makes extras[k + 1] go out of bounds.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return Robolectric.buildActivity(ContactDetails.class, i).setup().get();
    }

    ContactDetails contact(String id) {
        return open("contact_id", id, "id", id, "name", "Ann");
    }

    ContactDetails numberMode(String number) {
        return open("fromclass", "CallLogList", "number", number);
    }

    static String text(android.app.Activity a, String id) {
        // The view id is looked up by its name, so loops can build names such as "type_" + n.
        return ((TextView) a.findViewById(AppUtil.getViewResId(id))).getText().toString();
    }

    static boolean shown(android.app.Activity a, String id) {
        return a.findViewById(AppUtil.getViewResId(id)).getVisibility() == View.VISIBLE;
    }

    /**
     * Only onPrepareOptionsMenu runs, on a fresh menu. The result lists item ids, each followed by
     * a comma, for example "0,1,2,3,".
     */
    static String menu(ContactDetails a) {
        Menu m = new RoboMenu(a);
        a.onPrepareOptionsMenu(m);
        String ids = "";
        for (int i = 0; i < m.size(); i++) ids += m.getItem(i).getItemId() + ",";
        return ids;
    }

    static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Up to 250 sleeps of 20 ms, about 5 s. It does not drain the main looper, so it suits
        // conditions changed by network threads.
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(c.getAsBoolean());
    }

    /** The stub SIP server on 127.0.0.1 and the service with its engine, presence on. */
    void startEngine() throws Exception {
        server = new StubSipServer(0, "100=open", -1);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverip", "127.0.0.1").putString("serverport", "" + server.getPort())
                .putString("presencemode", "1").commit();
        service = Robolectric.buildService(PhoneService.class).create();
    }

    boolean serverGot(String method) {
        // Matches a request line start, such as "SUBSCRIBE sip:".
        return server.received.toString().contains(method + " sip:");
    }

    @Test
    public void showsContactRowsAndQueriesPresence() throws Exception {
        startEngine();
        add("7", Phone.CONTENT_ITEM_TYPE, "100", Phone.TYPE_HOME);
        add("7", Phone.CONTENT_ITEM_TYPE, "200", Phone.TYPE_MOBILE);
        add("7", Phone.CONTENT_ITEM_TYPE, "300", Phone.TYPE_WORK);
        add("7", SipAddress.CONTENT_ITEM_TYPE, "alice", 0);
        // Contact 8's row must not appear on contact 7's screen.
        add("8", Phone.CONTENT_ITEM_TYPE, "999", Phone.TYPE_HOME);
        ContactDetails a = contact("7");
        assertEquals("Ann", text(a, "name"));
        String[] types = { "Home", "Mobile", "Work", "SIP" }, nums = { "100", "200", "300", "alice" };
        for (int n = 1; n <= 4; n++) {
            assertTrue(shown(a, "layout_call_" + n) && shown(a, "layout_message_" + n));
            assertEquals(types[n - 1], text(a, "type_" + n));
            assertEquals(nums[n - 1], text(a, "data_call_" + n));
            assertEquals(nums[n - 1], text(a, "data_message_" + n));
        }
        // Exactly four rows are filled, and the save row is hidden because the contact is already
        // stored.
        assertFalse(shown(a, "layout_call_5") || shown(a, "layout_message_5") || shown(a, "layout_save"));
        assertTrue(shown(a, "layout_edit") && shown(a, "layout_delete"));
        // Presence subscriptions go out for the contact's addresses, including the SIP address
        // "alice".
        waitFor(() -> serverGot("SUBSCRIBE") && server.received.toString().contains("alice"));
    }

    @Test
    public void typeLabels() {
        int[] t = { Phone.TYPE_FAX_HOME, Phone.TYPE_FAX_WORK, Phone.TYPE_PAGER, Phone.TYPE_OTHER, 99 };
        // Numbers 100 to 104 with four known fax, pager and other types plus an unknown code 99,
        // which must fall back to "Other".
        for (int k = 0; k < t.length; k++) add("7", Phone.CONTENT_ITEM_TYPE, "10" + k, t[k]);
        ContactDetails a = contact("7");
        String[] want = { "Fax home", "Fax work", "Pager", "Other", "Other" };
        for (int k = 0; k < want.length; k++) assertEquals(want[k], text(a, "type_" + (k + 1)));
    }

    @Test
    public void numberModeShowsSaveRowAndReportedPresence() throws Exception {
        startEngine();
        service.get().sipStack.engine.checkPresence("100");
        // The stub reports 100 as open, which the engine stores in presenceMap as "3".
        waitFor(() -> "3".equals(PhoneService.presenceMap.get("100")));
        ContactDetails a = numberMode("100");
        assertEquals("100", text(a, "name"));
        assertEquals("Other", text(a, "type_1"));
        assertEquals("100", text(a, "data_call_1"));
        // In number mode, the name is the number, the type is "Other", and only the save row is
        // offered.
        assertTrue(shown(a, "layout_save") && !shown(a, "layout_edit") && !shown(a, "layout_delete"));
        // State "3" shows the available icon on both the call and message rows.
        assertEquals(R.drawable.presence_available, icon(a, R.id.presence_call_1));
        assertEquals(R.drawable.presence_available, icon(a, R.id.presence_msg_1));
    }

    static int icon(ContactDetails a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void presenceIconPerState() {
        SipSettings.presenceMode = 1;
        // States 0, 1 and 2 map to offline, idle and away. A number missing from presenceMap gets
        // the spacer. Each state uses its own number (50 to 53) so entries do not overlap.
        String[] states = { "0", "1", "2", null };
        int[] icons = { R.drawable.presence_offline, R.drawable.presence_idle, R.drawable.presence_away, R.drawable.spacer };
        for (int k = 0; k < states.length; k++) {
            if (states[k] != null) PhoneService.presenceMap.put("5" + k, states[k]);
            assertEquals(icons[k], icon(numberMode("5" + k), R.id.presence_call_1));
        }
    }

    @Test
    public void messageRowOpensChatThatSendsOverSip() throws Exception {
        startEngine();
        add("7", Phone.CONTENT_ITEM_TYPE, "100", Phone.TYPE_MOBILE);
        ContactDetails a = contact("7");
        a.findViewById(R.id.layout_message_1).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Chat.class.getName(), i.getComponent().getClassName());
        assertEquals("chat", i.getStringExtra("action"));
        assertEquals("100", i.getStringExtra("tofrom"));
        // Opening the chat also finishes the details screen.
        assertTrue(a.isFinishing());
        Chat c = Robolectric.buildActivity(Chat.class, i).setup().get();
        assertEquals("Ann", text(c, "chat_name"));
        ((TextView) c.findViewById(R.id.chat_text)).setText("hello");
        c.findViewById(R.id.chat_send).performClick();
        waitFor(() -> serverGot("MESSAGE"));
        // The sent text is echoed with a trailing newline once the SIP MESSAGE has reached the
        // stub.
        assertEquals("hello\n", text(c, "chat_sent"));
    }

    @Test
    public void chatSendsSms() {
        Intent i = new Intent().putExtra("action", "sms").putExtra("tofrom", "100").putExtra("message", "hi");
        Chat c = Robolectric.buildActivity(Chat.class, i).setup().get();
        assertEquals("100", text(c, "chat_name"));
        c.findViewById(R.id.chat_send).performClick();
        // The sms action sends through SmsManager to tofrom, and the title shows the number.
        assertEquals("100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hi\n", text(c, "chat_sent"));
    }

    String chatAction(ContactDetails a, String num) {
        // Resetting lastChatTime keeps the tap debounce from swallowing back-to-back calls.
        a.lastChatTime = 0;
        a.startChat(num);
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getStringExtra("action");
    }

    @Test
    public void chatRulesPerChatMode() {
        ContactDetails a = numberMode("100");
        // Chat stays SIP for "100 200" whether chatSmsEnabled is on or off. With smsSetting "1"
        // and chat mode 1, "alice" goes by SMS. Modes 2 and 0 give chat for the inputs tried here.
        assertEquals("chat", chatAction(a, "100 200"));
        SipSettings.chatSmsEnabled = true;
        assertEquals("chat", chatAction(a, "100 200"));
        BrandConfig.smsSetting = "1";
        BrandConfig.chatMode = "1";
        assertEquals("sms", chatAction(a, "alice"));
        BrandConfig.chatMode = "2";
        assertEquals("chat", chatAction(a, "100 200"));
        BrandConfig.chatMode = "0";
        assertEquals("chat", chatAction(a, "alice"));
        assertEquals("chat", chatAction(a, "12345"));
        // A formatted number with "+", brackets and a dash starts nothing and shows a dialog
        // instead.
        assertNull(chatAction(a, "+36 (1) 234-567"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(R.id.btn_sms).performClick();
        assertFalse(d.isShowing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("sms", i.getStringExtra("action"));
        // Choosing SMS closes the dialog and sends to the number with brackets and the dash
        // removed but spaces kept.
        assertEquals("+36 1 234567", i.getStringExtra("tofrom"));
    }

    @Test
    public void tapsWithinDebounceAreIgnored() {
        ContactDetails a = numberMode("100");
        a.findViewById(R.id.layout_message_1).performClick();
        // The second tap falls within the debounce window, so only one activity starts.
        a.findViewById(R.id.layout_message_1).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void saveAndEditStartTheContactsEditor() {
        ContactDetails a = numberMode("100");
        a.findViewById(R.id.layout_save).performClick();
        // The save row goes through AddEditContact, which hands the number to the system insert
        // screen and finishes.
        AddEditContact e = Robolectric.buildActivity(AddEditContact.class, shadowOf(a).getNextStartedActivity()).setup().get();
        Intent i = shadowOf(e).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, i.getAction());
        assertEquals("100", i.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertTrue(e.isFinishing());

        add("7", Phone.CONTENT_ITEM_TYPE, "100", Phone.TYPE_MOBILE);
        a = contact("7");
        // For a stored contact, menu item 0 edits it through its contacts URI built from the id.
        shadowOf(a).clickMenuItem(0);
        e = Robolectric.buildActivity(AddEditContact.class, shadowOf(a).getNextStartedActivity()).setup().get();
        i = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, i.getAction());
        assertEquals("content://com.android.contacts/contacts/7", i.getDataString());
    }

    @Test
    public void deleteAsksThenDeletes() {
        add("7", Phone.CONTENT_ITEM_TYPE, "100", Phone.TYPE_MOBILE);
        ContactDetails a = contact("7");
        a.findViewById(R.id.layout_delete).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel only closes the dialog, and the screen stays open.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing() || a.isFinishing());
        a.findViewById(R.id.layout_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Contact deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // Confirming deletes every Data row of contact 7, shows the toast and closes the screen.
        assertEquals(0, cr.query(ContactsContract.Data.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void menuFollowsModeAndNumbers() {
        // Number mode offers item 10 instead of items 0 and 1.
        assertEquals("10,2,3,", menu(numberMode("100")));
        add("7", Phone.CONTENT_ITEM_TYPE, "100", Phone.TYPE_MOBILE);
        ContactDetails a = contact("7");
        assertEquals("0,1,2,3,", menu(a));
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Item 4, used for the video call in CallTest, only appears when the device has a camera.
        assertEquals("0,1,2,3,4,", menu(a));
    }

    @Test
    public void callAllOnlyForNumbersThatDifferOnceStripped() {
        add("7", Phone.CONTENT_ITEM_TYPE, "+36 (1) 234-5678", Phone.TYPE_HOME);
        add("7", Phone.CONTENT_ITEM_TYPE, "0036 1 2345678", Phone.TYPE_WORK);
        // The two numbers count as one once stripped, so the call-all item 5 is absent until a SIP
        // address adds a second distinct target.
        assertEquals("0,1,", menu(contact("7")));
        add("7", SipAddress.CONTENT_ITEM_TYPE, "alice", 0);
        assertEquals("0,1,5,", menu(contact("7")));
    }

    @Test
    public void missingExtrasLeaveScreenOpen() {
        // Started with no extras at all, the screen must neither finish nor lose its views.
        ContactDetails a = Robolectric.buildActivity(ContactDetails.class).setup().get();
        assertFalse(a.isFinishing());
        assertNotNull(a.findViewById(R.id.name));
    }
}
