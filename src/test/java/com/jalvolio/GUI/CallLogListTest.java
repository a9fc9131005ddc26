/*
 * Robolectric tests for the call log screen. Each test writes a tab-separated calllog.txt into the
 * app's files directory, then starts PhoneService, the TabWidget host and CallLogList in that
 * order. It then idles the main looper so the deferred load runs before it checks rows, icons,
 * taps, dialogs and the back key. A stub SIP server and a stub contacts provider are set up per
 * test and torn down in stop(). Tests share the static PhoneService.callLogEntries and the stored
 * file, which storedLog() reads back to prove that changes were written.
 */
package com.jalvolio.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StubContactsProvider;
import stubs.StubSipServer;

@RunWith(RobolectricTestRunner.class)
public class CallLogListTest {
    /**
     * Fields are name, number, millisecond timestamp, type code, duration and recording path. The
     * tests map type 0 to the outgoing icon, 1 to incoming and 2 to missed. Only Ann has a path,
     * so only row 0 gets the record button. Cid's empty trailing fields must still load, since all
     * three rows are expected.
     */
    static final String LOG = "Ann\t100\t1700000000000\t0\t1:05\t/rec/ann.wav\n"
            + "Bob\t200\t1700000100000\t1\t0:00\t\n"
            + "Cid\t300\t1700000200000\t2\t\t\n";

    StubSipServer server;
    PhoneService service;
    TabWidget tab;
    CallLogList list;
    /**
     * Kept so a test can pause and resume the very activity instance it inspects.
     */
    ActivityController<CallLogList> listController;

    @Before
    public void start() throws Exception {
        server = new StubSipServer(0, "100=open", -1);
        server.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is stored before build() creates the
        // service.
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("serverip", "127.0.0.1").putString("serverport", "" + server.getPort()).commit();
        // Contact queries under the com.android.contacts authority are answered by the stub.
        Robolectric.setupContentProvider(StubContactsProvider.class, "com.android.contacts");
    }

    /** Starts the app as Android would: the service, TabWidget, and the call log as its tab. */
    void build(String log) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Written before any component starts, so whatever reads calllog.txt during startup or the
        // deferred load sees this content. An empty string leaves an empty file, not a missing
        // one.
        Files.write(new File(ctx.getFilesDir(), "calllog.txt").toPath(), log.getBytes("UTF-8"));
        service = Robolectric.buildService(PhoneService.class).create().get();
        tab = Robolectric.buildActivity(TabWidget.class).setup().get();
        listController = Robolectric.buildActivity(CallLogList.class).setup();
        list = listController.get();
    }

    /**
     * Unlike build(), this lets main-looper work due within 200 ms run.
     * showsStoredCallsWithIconsAndRecordButton shows that this is when the list fills and the
     * status changes from the loading text to the server address.
     */
    void open(String log) throws Exception {
        build(log);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @After
    public void stop() {
        // service stays null if setup failed before build(), so the guard keeps teardown from
        // throwing.
        if (service != null) service.onDestroy();
        server.stop();
    }

    /**
     * Reads from the same files directory build() wrote to, so deletions and clears can be checked
     * on disk.
     */
    String storedLog() throws Exception {
        return new String(Files.readAllBytes(new File(service.getFilesDir(), "calllog.txt").toPath()), "UTF-8");
    }

    /**
     * A ListView only creates child rows during a layout pass, so the list is measured and laid
     * out at an exact 480x800 before taking child i. Positions beyond the visible rows give null.
     */
    View row(int i) {
        ListView lv = list.getListView();
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv.getChildAt(i);
    }

    /**
     * Returns the resource id the row's drawable was created from, which is only known when the
     * code set the image by resource id.
     */
    int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsStoredCallsWithIconsAndRecordButton() throws Exception {
        // build() without idling, so the status can be caught while the load is still pending.
        build(LOG);
        TextView status = (TextView) tab.findViewById(R.id.status);
        assertEquals(list.getString(R.string.loading_callhistory), status.getText().toString());

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("127.0.0.1:" + server.getPort(), status.getText().toString());
        assertEquals(3, list.getListView().getAdapter().getCount());
        assertEquals(R.drawable.icon_call_outgoing, image(row(0), R.id.call_type));
        assertEquals(R.drawable.icon_call_incoming, image(row(1), R.id.call_type));
        assertEquals(R.drawable.icon_call_missed, image(row(2), R.id.call_type));
        assertEquals(R.drawable.btn_callrec, image(row(0), R.id.callrec));
        assertEquals(R.drawable.spacer, image(row(1), R.id.callrec));
        assertEquals(R.drawable.spacer, image(row(2), R.id.callrec));
        assertEquals("Ann", ((TextView) row(0).findViewById(R.id.name)).getText().toString());
        // The duration field is shown with a "Duration: " prefix, so "1:05" reads "Duration:
        // 1:05".
        assertEquals("Duration: 1:05", ((TextView) row(0).findViewById(R.id.duration)).getText().toString());
        // Expected text comes from AppUtil.timestampToDate, so the check follows whatever date
        // format that method produces.
        assertEquals(AppUtil.timestampToDate(1700000000000L), ((TextView) row(0).findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void emptyLogShowsNoCallLogText() throws Exception {
        open("");
        assertEquals(list.getString(R.string.no_call_log), ((TextView) list.findViewById(R.id.call_log_empty)).getText().toString());
        assertEquals(0, list.getListView().getAdapter().getCount());
    }

    @Test
    public void badDateEndsTheListAtThatRow() throws Exception {
        // "yesterday" is not a number. Loading keeps Ann, stops at Bad and never reaches Cid, so
        // the count is 1.
        open("Ann\t100\t1700000000000\t0\t1:05\t\nBad\t101\tyesterday\t1\t0:10\t\nCid\t300\t1700000200000\t2\t\t\n");
        assertEquals(1, list.getListView().getAdapter().getCount());
    }

    @Test
    public void recordButtonPlaysRecordingAndIconReturns() throws Exception {
        open(LOG);
        // Registers a 1000 ms clip with zero preparation delay for the path, so the shadow player
        // can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/rec/ann.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        // Captures the shadow of whichever player the code under test creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        ImageView rec = (ImageView) row(0).findViewById(R.id.callrec);
        // Calls the click handler directly with the row's image, as a layout onClick would.
        list.RecClickHandle(rec);
        assertEquals(R.drawable.btn_callrec_pressed, shadowOf(rec.getDrawable()).getCreatedFromResId());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(DataSource.toDataSource("/rec/ann.wav"), played[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());
        // The player is still STARTED after 100 ms of a 1000 ms clip, yet the icon is back. So the
        // icon's return does not wait for playback to end.
        assertEquals(R.drawable.btn_callrec, shadowOf(rec.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseEmptiesTheRowsWithoutDestroyingAndResumeLoadsThemAgain() throws Exception {
        open(LOG);
        List<String> events = new ArrayList<>();
        // Activity-level callbacks are registered through a dynamic proxy that records every
        // callback method name, so the test can prove the pause never destroyed the activity.
        list.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (p, m, a) -> { events.add(m.getName()); return null; }));
        listController.pause();
        // Pausing empties the adapter, and resuming refills it only after the looper runs the
        // reload.
        assertEquals(0, list.getListView().getAdapter().getCount());
        assertFalse(events.contains("onActivityDestroyed"));
        listController.resume();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(3, list.getListView().getAdapter().getCount());
    }

    @Test
    public void tapOpensDetailsOfThatEntry() throws Exception {
        open(LOG);
        ListView lv = list.getListView();
        // Position 1 is Bob, so the details screen must show his number 200, his timestamp and the
        // incoming type (code 1).
        shadowOf(lv).performItemClick(1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(CallLogDetails.class.getName(), intent.getComponent().getClassName());
        CallLogDetails details = Robolectric.buildActivity(CallLogDetails.class, intent).setup().get();
        assertEquals("Bob", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("200", ((TextView) details.findViewById(R.id.number)).getText().toString());
        assertEquals(AppUtil.timestampToDate(1700000100000L), ((TextView) details.findViewById(R.id.date)).getText().toString());
        assertEquals(details.getString(R.string.call_type_incoming), ((TextView) details.findViewById(R.id.type)).getText().toString());
    }

    @Test
    public void longPressOptionsOpenNumberAndDeleteEntry() throws Exception {
        open(LOG);
        // Invokes the long-click listener directly for row 1, which opens the options dialog.
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), row(1), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.calllog_save_to_ct), dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ContactDetails.class.getName(), intent.getComponent().getClassName());
        // fromclass "CallLogList" tells ContactDetails to show a single unsaved number rather than
        // a stored contact.
        assertEquals("CallLogList", intent.getStringExtra("fromclass"));
        assertEquals("200", intent.getStringExtra("number"));

        // The options are reopened directly. Item 1 deletes Bob, so Cid shifts up to index 1 in
        // both the adapter and the shared callLogEntries, and the file is rewritten without him.
        list.showItemOptions(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("300", ((List) PhoneService.callLogEntries.get(1)).get(1));
        assertFalse(storedLog().contains("Bob"));
    }

    @Test
    public void clearFromTabMenuAsksThenEmptiesOnlyOnOk() throws Exception {
        open(LOG);
        // Menu item 0 of the tab host asks before clearing the whole log.
        shadowOf(tab).clickMenuItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button handlers are posted to the main looper, so the looper is idled before
        // checking.
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getListView().getAdapter().getCount());
        assertTrue(storedLog().contains("Bob"));

        shadowOf(tab).clickMenuItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getListView().getAdapter().getCount());
        // OK empties the list and leaves an empty file rather than deleting it.
        assertEquals("", storedLog());
    }

    @Test
    public void backKeyAsksThenStopsServiceAndCloses() throws Exception {
        open(LOG);
        // The key goes to the list activity, but the confirmation, the service stop and the finish
        // all happen through the TabWidget host.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(tab.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PhoneService.class.getName(), shadowOf(tab).getNextStoppedService().getComponent().getClassName());
        assertTrue(tab.isFinishing());
    }
}
