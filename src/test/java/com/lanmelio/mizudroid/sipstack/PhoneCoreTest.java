/*
 * Runs the phone's SIP stack against a StubSipServer on a loopback UDP port, both through
 * PhoneService as the app creates it and through a SipEndpoint whose engine is driven by a
 * WebPhoneThread. Every status line passed to SipSettings.notifyStatus lands in status, and
 * waitFor polls that list because the stack answers on its own threads. setUp gives each test a
 * fresh server and settings, and tearDown closes the server. The last test checks address, number
 * and sample helpers with no network.
 */
package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.preference.PreferenceManager;
import com.jalvolio.GUI.PhoneService;
import stubs.StubSipServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneCoreTest {
	/**
	 * Synchronized because the stack's threads add to it while the test thread reads it in
	 * waitFor.
	 */
	final List<String> status=Collections.synchronizedList(new ArrayList<>());
	StubSipServer server;
	SipSettings s;

	@Before public void setUp() throws Exception {
		// Port 0 lets the system pick a free UDP port, which getPort reads back; -1 starts no HTTP
		// server; user 300 is busy, so an INVITE to it gets 486.
		server=new StubSipServer(0,"100=open,200=closed,300=busy",-1);
		server.ringMs=300;
		server.start();
		s=new SipSettings(null) { @Override public void notifyStatus(String t) { status.add(t); } };
		s.serverIp="127.0.0.1";
		s.serverPort=server.getPort();
		s.username="500";
	}

	@After public void tearDown() { server.stop(); }

	void waitFor(String text) throws InterruptedException {
		// Polls at most 250 times at 20 ms, about 5 seconds, then fails with the whole list in the
		// message.
		for (int i=0;i<250 && !status.contains(text);i++) Thread.sleep(20);
		assertTrue(status+" lacks "+text,status.contains(text));
	}

	/** Through PhoneService as the app starts it: presence lands in presenceMap, the loop ends with the service. */
	@Test public void presenceOnWebphonemainUntilServiceStops() throws Throwable {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("serverip","127.0.0.1")
				.putString("serverport",""+server.getPort()).putString("presencemode","1").commit();
		java.util.Set<Thread> before=Thread.getAllStackTraces().keySet();
		PhoneService service=Robolectric.buildService(PhoneService.class).create().get();
		service.sipStack.engine.checkPresence("100, 200");
		for (int i=0;i<250 && PhoneService.presenceMap.size()<2;i++) Thread.sleep(20);
		assertEquals("3",PhoneService.presenceMap.get("100"));
		assertEquals("0",PhoneService.presenceMap.get("200"));
		assertEquals(2,server.received.stream().filter(l -> l.startsWith("SUBSCRIBE sip:")).count());
		Thread t=Thread.getAllStackTraces().keySet().stream().filter(x -> x.getName().equals("webphonemain") && !before.contains(x)).findFirst().get();
		// onDestroy must end the new webphonemain loop within the 3 second join and leave the
		// engine CLOSED.
		service.onDestroy();
		t.join(3000);
		assertFalse(t.isAlive());
		assertEquals(ChannelState.CLOSED,service.sipStack.engine.state);
	}

	@Test public void callBusyCancelAndBye() throws Throwable {
		SipEndpoint ep=new SipEndpoint(s);
		WebPhoneThread t=new WebPhoneThread(ep.engine);
		t.start();
		ep.engine.call("300",false);
		waitFor("CALL,486,Busy Here");
		// A 5 second ring keeps the call unanswered when hangup comes, so hangup cancels it and
		// the server answers 487.
		server.ringMs=5000;
		ep.engine.call("100",true);
		waitFor("CALL,180,Ringing");
		ep.engine.hangup();
		waitFor("CALL,487,Request Terminated");
		server.ringMs=0;
		ep.engine.call("100",false);
		waitFor("CALL,200,OK");
		assertTrue(s.isInCall());
		ep.engine.hangup();
		for (int i=0;i<100 && server.received.stream().noneMatch(l -> l.startsWith("BYE "));i++) Thread.sleep(20);
		assertEquals(3,server.received.stream().filter(l -> l.startsWith("ACK ")).count()); //486, 487, 200
		assertTrue(server.received.stream().anyMatch(l -> l.startsWith("BYE ")));
		ep.engine.stop();
		t.join(3000);
	}

	@Test(expected=SipStackException.class) public void endpointThrowsWhenChannelCannotOpen() throws Throwable {
		// 99999 is above 65535, the highest UDP port, so the channel cannot open and the
		// constructor is expected to throw.
		s.serverPort=99999;
		new SipEndpoint(s);
	}

	@Test public void addressAndTextRules() {
		assertEquals("10.0.0.1",s.normalizeAddress(" [10.0.0.1]:5060 ",0));
		assertEquals("pbx.example.com",s.normalizeAddress("pbx.example.com:5060",0));
		assertEquals("",s.normalizeAddress("no address",0));
		assertFalse(s.isIpAddress("1.2.3.256"));
		// The ranges are checked at their edges: 172.31 lies inside 172.16/12 and 172.32 just
		// outside it, and loopback 127 counts as private.
		assertTrue(s.isPrivateAddress("10.1.2.3") && s.isPrivateAddress("172.31.0.1") && s.isPrivateAddress("192.168.1.1") && s.isPrivateAddress("127.0.0.1"));
		assertFalse(s.isPrivateAddress("172.32.0.1") || s.isPrivateAddress("8.8.8.8") || s.isPrivateAddress("pbx.example.com"));
		// The first run of digits is taken, so "vm 42/7" gives 42, and text with no digits gives
		// 0.
		assertEquals(42,SipSettings.parseNumber("vm 42/7"));
		assertEquals(0,SipSettings.parseNumber("none"));
		assertEquals("a b",s.tokenBefore("a b","---",true));
		assertEquals("",s.tokenAfter("a b","---",false));
		byte[] b=new byte[3];
		// -2 is 0xFFFE; writing it at offset 1 leaves 0xFE in b[1], so the low byte comes first.
		PcmSamples.writeShort((short)-2,b,1);
		assertEquals(-2,PcmSamples.readShort(b,1));
		assertEquals((byte)0xFE,b[1]);
	}
}
