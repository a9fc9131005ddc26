/*
 * Runs SIP signalling over a SipEndpoint. Public calls build request text and queue it, and
 * runMainLoop sends everything queued before each read and passes every received datagram to
 * handle. queue also wakes the selector, so a waiting receive returns at once. Only one call is
 * tracked, in the call fields, which call, hangup, handle and its helper onResponse share under
 * the object's lock. Requests with method 1 are refused with 486, and other requests get 200 OK;
 * presence bodies and the end of the current call are reported through notifyStatus.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.MediaPlayer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The engine: its main loop sends the queued output and reads the server's datagrams. Signalling
 * only; audio is the device's.
 */
public final class PhoneCore {
	SipEndpoint endpoint=null;
	SipSettings agent=null;
	/**
	 * Volatile because stop and queue change it from other threads while the loop reads it; once
	 * it is CLOSED, setState accepts no other value.
	 */
	volatile ChannelState state=ChannelState.READING;
	final ConcurrentLinkedQueue<String> out=new ConcurrentLinkedQueue<String>();
	/**
	 * Milliseconds of the last keep-alive. It starts at construction, so the first keep-alive goes
	 * out one interval later.
	 */
	long lastKeepAlive=SipSettings.now();
	MediaPlayer player=null;

	//the call (one at a time)
	String callId="";
	String callNumber="";
	String callTag="";
	String callToTag="";
	String callBranch="";
	int callCseq=1;
	boolean answered=false;

	PhoneCore(SipEndpoint ep)
	{
		endpoint=ep;
		agent=ep.settings;
	}

	/** Runs until stop(): sends queued output (WRITING), else waits for a datagram (READING). */
	public void runMainLoop()
	{
		agent.log(3,"EVENT,main loop started on "+Thread.currentThread().getName());
		while (state!=ChannelState.CLOSED)
		{
			try
			{
				// continue skips the read while the queue still holds text, so all queued output
				// is sent before the next receive.
				String text=out.poll();
				if (text!=null)
				{
					endpoint.send(text);
					continue;
				}
				setState(ChannelState.READING);
				// With the default 25000 ms interval, the first pass at least 25 s after the
				// previous keep-alive sends a bare CRLFCRLF datagram. Because receive waits at
				// most 200 ms, this check runs several times a second.
				if (endpoint.keepAlive.enabled && endpoint.keepAlive.interval>0 && SipSettings.now()-lastKeepAlive>=endpoint.keepAlive.interval)
				{
					lastKeepAlive=SipSettings.now();
					endpoint.send("\r\n\r\n");
				}
				text=endpoint.receive(200);
				if (text!=null) handle(text,endpoint.lastSourceIp);
			}catch(Throwable e){
				// A failing send or message is logged and the loop carries on; only CLOSED ends
				// it.
				agent.logError("main loop",e);
			}
		}
		endpoint.close();
		agent.log(3,"EVENT,main loop ended");
	}

	public void stop()
	{
		setState(ChannelState.CLOSED);
		try
		{
			// wakeup makes a blocked select return at once, so the loop sees CLOSED without
			// waiting out the 200 ms timeout.
			endpoint.selector.wakeup();
			if (player!=null) player.release();
			player=null;
		}catch(Throwable e){
			agent.logError("stop",e);
		}
	}

	synchronized void setState(ChannelState s)
	{
		// CLOSED is final: later queue calls still add text, but they cannot restart the loop.
		if (state!=ChannelState.CLOSED) state=s;
	}

	void queue(String text)
	{
		out.add(text);
		setState(ChannelState.WRITING);
		endpoint.selector.wakeup();
	}

	synchronized void handle(String text,String sourceIp)
	{
		SipMessage m=new SipMessage(endpoint);
		// Text that does not parse is dropped without a reply.
		if (!m.parse(text,sourceIp)) return;
		// A parsed response carries its status code in method, so values of 100 and above are
		// responses.
		if (m.method>=100)
		{
			onResponse(m);
			return;
		}
		if (m.method==6) return; //ACK
		if (m.method==1)
		{
			queue(response(m,486,"Busy Here")); //no incoming calls
			return;
		}
		queue(response(m,200,"OK"));
		// Method 13 is acknowledged with the 200 above, and only its presence state is reported.
		if (m.method==13 && m.event.toLowerCase().indexOf("presence")>=0)
		{
			String b=m.lowerBody;
			// The first word found in the order closed, idle, away, open wins, giving 0 to 3. A
			// body containing both "away" and "open" reports 2, and a body with none of the four
			// reports nothing.
			int st=b.indexOf("closed")>=0?0:b.indexOf("idle")>=0?1:b.indexOf("away")>=0?2:b.indexOf("open")>=0?3:-1;
			if (st>=0) agent.notifyStatus("PRESENCE,"+m.usernameFromUri(m.from)+","+SipSettings.toStr(st));
		}
		// Method 4 on the current call's Call-ID ends that call.
		if (m.method==4 && callId.length()>0 && m.callId.equals(callId))
		{
			callId="";
			answered=false;
			agent.notifyStatus("CALL,0,BYE");
		}
	}

	void onResponse(SipMessage m)
	{
		// Only responses to the current call's INVITE count; replies to presence or chat requests
		// are ignored here.
		if (callId.length()<=0 || !m.callId.equals(callId) || m.cseqHeader.toUpperCase().indexOf("INVITE")<0) return;
		int code=m.method;
		// "SIP/2.0 NNN " is 12 characters, so "SIP/2.0 180 Ringing" is reported as
		// "CALL,180,Ringing".
		agent.notifyStatus("CALL,"+SipSettings.toStr(code)+","+(m.startLine.length()>12?m.startLine.substring(12).trim():""));
		// Provisional responses are only reported and need no ACK.
		if (code<200) return;
		// The remote tag is the To value after "tag=" up to the next ";", or "" when the To has no
		// tag.
		callToTag=agent.tokenBefore(agent.tokenAfter(m.to,"tag=",false),";",true).trim();
		if (code<300)
		{
			// An ACK to a 2xx is a new transaction and gets a fresh branch. For 3xx and above, the
			// ACK reuses the INVITE's branch and the call is dropped.
			answered=true;
			queue(request("ACK",callNumber,callId,callTag,callToTag,callCseq,branch(),"",""));
		} else {
			queue(request("ACK",callNumber,callId,callTag,callToTag,callCseq,callBranch,"",""));
			callId="";
			answered=false;
		}
	}

	/** A response to the parsed request, from its Via, From, To, Call-ID and CSeq. */
	String response(SipMessage m,int code,String reason)
	{
		String to=m.to;
		// A fresh random tag is appended only when the request's To has none.
		if (to.toLowerCase().indexOf("tag=")<0) to+=";tag="+random();
		// CSeq keeps the request's number and takes the method from the first word of its request
		// line.
		return "SIP/2.0 "+SipSettings.toStr(code)+" "+reason+"\r\n"+m.via+"From: "+m.from+"\r\nTo: "+to+"\r\nCall-ID: "+m.callId+"\r\nCSeq: "+m.cseq+" "+agent.firstWord(m.startLine," ")
				+"\r\nUser-Agent: "+agent.getUserAgent()+"\r\nContent-Length: 0\r\n\r\n";
	}

	String request(String method,String number,String cid,String fromTag,String toTag,int cseq,String branch,String headers,String body)
	{
		String local=endpoint.localIp+":"+SipSettings.toStr(endpoint.getLocalPort());
		// Whitespace is removed, and a number without "@" gets the configured server appended:
		// "555 12" becomes sip:55512@server:port. A number containing "@" is used as the whole
		// address.
		String uri="sip:"+number.replaceAll("\\s","")+(number.indexOf('@')>=0?"":"@"+agent.serverIp+":"+SipSettings.toStr(agent.serverPort));
		// Content-Length counts UTF-8 bytes rather than characters, so a two-byte character in a
		// chat text adds 2.
		return method+" "+uri+" SIP/2.0\r\nVia: SIP/2.0/UDP "+local+";branch="+branch+";rport\r\nMax-Forwards: 70\r\n"
				+"From: <sip:"+agent.username+"@"+agent.serverIp+">;tag="+fromTag+"\r\nTo: <"+uri+">"+(toTag.length()>0?";tag="+toTag:"")
				+"\r\nCall-ID: "+cid+"\r\nCSeq: "+SipSettings.toStr(cseq)+" "+method+"\r\nContact: <sip:"+agent.username+"@"+local+">\r\nUser-Agent: "+agent.getUserAgent()+"\r\n"
				+headers+"Content-Length: "+SipSettings.toStr(body.getBytes(StandardCharsets.UTF_8).length)+"\r\n\r\n"+body;
	}

	static String random()
	{
		// The mask keeps 40 bits, so the result has at most 10 hex digits.
		return Long.toHexString(ThreadLocalRandom.current().nextLong() & 0xffffffffffL);
	}

	static String branch()
	{
		// RFC 3261 requires a branch to start with the cookie z9hG4bK.
		return "z9hG4bK"+random();
	}

	String newCallId()
	{
		return random()+"@"+endpoint.localIp;
	}

	/** One SUBSCRIBE (Event: presence, a one-time fetch) for each number. */
	public synchronized void checkPresence(String numbers)
	{
		for (String n : numbers.split(","))
		{
			n=n.trim();
			// Expires: 0 asks for the current state without keeping a subscription. Each number
			// gets its own Call-ID and tag, and empty entries, as in "a,,b", are skipped.
			if (n.length()>0) queue(request("SUBSCRIBE",n,newCallId(),random(),"",1,branch(),"Event: presence\r\nAccept: application/pidf+xml\r\nExpires: 0\r\n",""));
		}
	}

	public void playRecording(String path)
	{
		try
		{
			// Any earlier player is released first, so only one recording holds the media
			// resources.
			if (player!=null) player.release();
			player=new MediaPlayer();
			player.setDataSource(path);
			// prepareAsync returns at once, and playback starts only when preparation finishes.
			player.setOnPreparedListener(mp -> mp.start());
			player.prepareAsync();
		}catch(Throwable e){
			agent.logError("playRecording",e);
		}
	}

	public synchronized void call(String number,boolean video)
	{
		callId=newCallId();
		callNumber=number;
		callTag=random();
		callToTag="";
		callBranch=branch();
		callCseq=1;
		answered=false;
		String ip=endpoint.localIp;
		// Audio is offered on the signalling port + 2 (5062 for a local port of 5060), and video
		// on + 4.
		int port=endpoint.getLocalPort()+2;
		String sdp="v=0\r\no=- "+random()+" 1 IN IP4 "+ip+"\r\ns=-\r\nc=IN IP4 "+ip+"\r\nt=0 0\r\n"
				+"m=audio "+SipSettings.toStr(port)+" RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n";
		if (video) sdp+="m=video "+SipSettings.toStr(port+2)+" RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=sendrecv\r\n";
		queue(request("INVITE",number,callId,callTag,"",callCseq,callBranch,"Content-Type: application/sdp\r\n",sdp));
	}

	/** CANCEL before the answer (the call ends on the 487), BYE after. */
	public synchronized void hangup()
	{
		// Without a current call there is nothing to end.
		if (callId.length()<=0) return;
		if (answered)
		{
			// BYE is a new request in the dialog, so the CSeq is increased.
			queue(request("BYE",callNumber,callId,callTag,callToTag,++callCseq,branch(),"",""));
			callId="";
			answered=false;
		} else {
			// CANCEL must reuse the INVITE's CSeq and branch. The call stays current until the 487
			// reaches onResponse, which then clears it.
			queue(request("CANCEL",callNumber,callId,callTag,"",callCseq,callBranch,"",""));
		}
	}

	public synchronized void sendChat(String number,String text)
	{
		queue(request("MESSAGE",number,newCallId(),random(),"",1,branch(),"Content-Type: text/plain\r\n",text));
	}
}
