/*
 * Drives VoiceActivityDetector.processBuffer with square-wave 16-bit PCM frames and checks when it
 * reports talk, how auto gain scales the samples it hands back, and what it does with unusable
 * lengths.
 */
package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceActivityDetectorTest {
	/** frames of 80 samples, a square tone of the given amplitude */
	static byte[] tone(int frames,int amplitude) {
		byte[] b=new byte[frames*160];
		// The sign flips every sample, since i steps by 2 and i%4 alternates between 0 and 2, so
		// amplitude 8000 gives 8000, -8000, 8000 and so on.
		for (int i=0;i<b.length;i+=2) PcmSamples.writeShort((short)(i%4==0?amplitude:-amplitude),b,i);
		return b;
	}

	@Test public void loudToneTurnsToTalkAndSilenceTakesLonger() {
		SipSettings s=new SipSettings(null);
		VoiceActivityDetector v=new VoiceActivityDetector(true,s,2,"out","");
		assertFalse(v.processBuffer(tone(3,0),480));
		assertTrue(v.processBuffer(tone(1,8000),160)); //silenceFrames: 1 frame
		assertTrue(v.processBuffer(tone(1,8000),160)); //agrees: the pending count restarts
		assertTrue(v.processBuffer(tone(39,0),39*160)); //talkFrames: 40 frames
		assertFalse(v.processBuffer(tone(1,0),160));
		assertTrue(v.processBuffer(tone(2,8000),320));
		assertEquals(8000,s.outLevelMax);
	}

	@Test public void autoGainRaisesAQuieterCallTowardsTheFirstWindowsLevel() {
		SipSettings s=new SipSettings(null);
		s.callCount=1;
		VoiceActivityDetector v=new VoiceActivityDetector(true,s,3,"out","");
		v.processBuffer(tone(10,1000),1600);
		// Moving the start 4000 back makes the next call treat the window as over without
		// sleeping.
		v.gainWindowStart-=4000; //the first gain window closes: its average is the reference
		v.processBuffer(tone(1,1000),160);
		v.processBuffer(tone(10,500),1600);
		v.gainWindowStart-=4000; //the second window is half as loud: gain goes up 20%
		byte[] b=tone(1,500);
		assertTrue(v.processBuffer(b,160));
		// A gain of 1.2 on 500 gives 600 in the returned buffer.
		assertEquals(600,PcmSamples.readShort(b,0));
	}

	@Test public void unusableLengthIsTalk() {
		VoiceActivityDetector v=new VoiceActivityDetector(false,new SipSettings(null),2,"in","");
		assertTrue(v.processBuffer(new byte[200],100));
		assertTrue(v.isTalking());
		// A length of 0 counts as silence, while a detector built with 0 as its third argument
		// reports talk whatever the buffer holds.
		assertFalse(v.processBuffer(new byte[160],0));
		assertTrue(new VoiceActivityDetector(false,new SipSettings(null),0,"off","").processBuffer(new byte[160],160));
	}
}
