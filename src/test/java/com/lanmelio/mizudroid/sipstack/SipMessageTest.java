/*
 * Feeds hand-built SIP messages to SipMessage.parse and checks both the fields it fills on the
 * message and what it leaves on the shared SipSettings: public address, ring timeout, voicemail
 * counts, stored preferences and Replaces tags. setUp opens a SipEndpoint on the Robolectric
 * application for the parser. tearDown closes that connection and resets the static
 * trackReceivedAddress so it cannot carry into the next test.
 */
package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SipMessageTest {
	final List<String> status=new ArrayList<>();
	SipSettings s;
	SipMessage m;

	@Before public void setUp() throws Throwable {
		s=new SipSettings(RuntimeEnvironment.getApplication()) { @Override public void notifyStatus(String t) { status.add(t); } };
		s.serverIp="127.0.0.1";
		m=new SipMessage(new SipEndpoint(s));
	}

	@After public void tearDown() { s.connection.close(); SipSettings.trackReceivedAddress=0; }

	static String msg(String start,String headers,String body) {
		return start+"\r\nVia: SIP/2.0/UDP 10.0.0.5:5070;received=1.2.3.4;rport=5071;branch=z9hG4bK1\r\n"
			+"From: \"Bob\" <sip:200@example.com>;tag=f1\r\nTo: <sip:100@example.com>\r\nCall-ID: c1@h\r\n"
			+headers+"Content-Length: "+body.length()+"\r\n\r\n"+body;
	}

	@Test public void inviteWithAudioVideoAndCrypto() {
		s.srtpMode=1;
		// With both set, the SAVP offer with a crypto line is expected to move srtpMode from 1 to
		// 2 and to make the Via's received value the receivedAddress.
		SipSettings.trackReceivedAddress=1;
		String sdp="v=0\r\no=- 1 1 IN IP4 10.0.0.5\r\ns=phone\r\nc=IN IP4 10.0.0.5\r\nt=0 0\r\n"
			+"m=audio 4000 RTP/SAVP 0 8 101\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:KEY\r\na=sendrecv\r\n"
			+"m=video 4002 RTP/AVP 96\r\na=recvonly\r\n";
		assertTrue(m.parse(msg("INVITE sip:100@127.0.0.1 SIP/2.0",
			"CSeq: 1 INVITE\r\nRecord-Route: <sip:p1;lr>\r\nRecord-Route: <sip:p2;lr>\r\n",sdp),"10.0.0.5"));
		assertEquals(1,m.method);
		assertEquals("c1@h",m.callId);
		assertEquals(4000,m.audioPort);
		assertEquals(4002,m.videoPort);
		assertEquals(2,m.codecCount);
		assertEquals("10.0.0.5",m.connectionAddress);
		assertEquals("Record-Route: <sip:p1;lr>\r\nRecord-Route: <sip:p2;lr>",m.recordRoute);
		// The route set is the Record-Route list reversed, so p1, p2 becomes Route p2 then Route
		// p1.
		assertEquals("Route: <sip:p2;lr>\r\nRoute: <sip:p1;lr>",m.routeHeader);
		assertTrue(m.recvOnlyAudio);
		assertFalse(m.inactiveRemote);
		assertEquals("inline:KEY",m.srtpKey);
		assertTrue(m.srtpParams.contains("crypto-suite='AES_CM_128_HMAC_SHA1_80'"));
		assertEquals(2,s.srtpMode);
		assertEquals("1.2.3.4",s.receivedAddress);
	}

	@Test public void provisionalAndFinalResponses() {
		assertTrue(m.parse(msg("SIP/2.0 180 Ringing","CSeq: 1 INVITE\r\nX-Ring-Timeout: 30\r\n",""),""));
		assertEquals(180,m.method);
		assertEquals("Ringing",m.statusText);
		assertEquals("CSeq: 1 INVITE",m.cseqHeader);
		assertEquals(30000,s.ringTimeout);
		s.serverMarker1="pbx";
		s.publicAddressMode=2;
		SipMessage ok=new SipMessage(s.connection);
		assertTrue(ok.parse(msg("SIP/2.0 200 OK","CSeq: 1 INVITE\r\nServer: MyPBX 2.0\r\nContact: <sip:100@10.0.0.9:5062>;expires=60\r\n",""),""));
		assertEquals(200,ok.method);
		assertEquals("sip:100@10.0.0.9:5062",ok.contactUri);
		assertEquals(60,ok.contactExpires);
		assertTrue(s.knownServer);
		assertEquals("1.2.3.4",s.publicIp);
		assertEquals(5071,s.publicPort);
	}

	@Test public void notifyWithMessagesWaiting() {
		s.mwiMode=1;
		assertTrue(m.parse(msg("NOTIFY sip:100@127.0.0.1 SIP/2.0","CSeq: 2 NOTIFY\r\nEvent: message-summary\r\n",
			"Messages-Waiting: yes\r\nMessage-Account: sip:*97@example.com\r\nVoice-Message: 2/8 (0/2)\r\n"),""));
		// The count is the first number of Voice-Message, 2 of 2/8; the status line drops sip:
		// from the account and ends with the raw Voice-Message text.
		assertEquals(2,s.voicemailCount);
		assertEquals(1,s.voicemailState);
		assertEquals("[MWI,yes,*97@example.com,2,2/8 (0/2)]",status.toString());
	}

	@Test public void xmparamSetsAndKeepsSettings() {
		// Pairs are split on ';' and values URL-decoded, so %2A98 becomes *98; the #x and unknown
		// nosuch entries must not stop parse from succeeding.
		assertTrue(m.parse(msg("OPTIONS sip:100@127.0.0.1 SIP/2.0","CSeq: 3 OPTIONS\r\nX-MParam: ringTimeout=45000;#x=1;voicemailAccount=%2A98;nosuch=1\r\n",""),""));
		assertEquals(45000,s.ringTimeout);
		assertEquals("*98",s.voicemailAccount);
		assertTrue(new SipMessage(s.connection).parse(msg("OPTIONS sip:100@127.0.0.1 SIP/2.0","CSeq: 4 OPTIONS\r\nX-MParamP: serverLevel=40\r\n",""),""));
		assertEquals(40,s.serverLevel);
		// Values from X-MParamP are expected to persist, so a new SipSettings on the same
		// application already reads 40.
		assertEquals(40,new SipSettings(RuntimeEnvironment.getApplication()).serverLevel);
	}

	@Test public void dynamicProxyConfigReplacesTheStoredList() {
		assertTrue(m.parse(msg("OPTIONS sip:100@127.0.0.1 SIP/2.0","CSeq: 6 OPTIONS\r\nM-JCFG: p1---p2---p3\r\n",""),""));
		assertTrue(new SipMessage(s.connection).parse(msg("OPTIONS sip:100@127.0.0.1 SIP/2.0","CSeq: 7 OPTIONS\r\nM-JCFG: q1\r\n",""),""));
		SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The second list, with one entry, replaces the first whole: dyn1 becomes q1 and dyn2 is
		// emptied rather than left as p2.
		assertEquals("q1",p.getString("encv2_jproxy_dyn1",null));
		assertEquals("",p.getString("encv2_jproxy_dyn2",null));
	}

	@Test public void referWithReplaces() {
		// Replaces is URL-encoded, %40 being @, %3B ; and %3D =, which gives call-id abc@h, to-tag
		// t1 and from-tag f1; referTo keeps only the user 200.
		assertTrue(m.parse(msg("REFER sip:100@127.0.0.1 SIP/2.0",
			"CSeq: 5 REFER\r\nRefer-To: <sip:200@x?Replaces=abc%40h%3Bto-tag%3Dt1%3Bfrom-tag%3Df1>\r\n",""),""));
		assertEquals("200",m.referTo);
		assertEquals("abc@h",s.replacesCallId);
		assertEquals("t1",s.replacesToTag);
		assertEquals("f1",s.replacesFromTag);
	}

	@Test public void uriHelpers() {
		String uri="\"Bob Smith\" <sip:200@example.com:5070;transport=udp>";
		assertEquals("200",m.usernameFromUri(uri));
		assertEquals("200@example.com:5070",m.userPartFromUri(uri));
		assertEquals("Bob Smith",m.displayNameFromUri(uri));
		assertEquals("",m.displayNameFromUri("<sip:200@h>"));
		assertEquals("example.com",m.domainFromUri(uri));
		assertEquals("example.com:5070",m.domainAndPortFromUri(uri));
		assertEquals("example.com",m.hostFromUri(uri));
		assertEquals(5070,m.portFromUri(uri));
		// A URI without a port gives 5060, and viaAddressFromMessage likewise appends :5060 to a
		// Via host that has none.
		assertEquals(5060,m.portFromUri("<sip:1@h>"));
		assertEquals("10.0.0.5:5060",m.viaAddressFromMessage("Via: SIP/2.0/UDP 10.0.0.5;branch=x"));
	}
}
