/*
 * SipMessage turns one received SIP message into header and SDP fields. parse makes a lowercased
 * copy of the text for case-insensitive searching. It then copies each recognised header by
 * slicing the original text from the end of the header name to the next carriage return. Along the
 * way it also writes shared state on the SipSettings object taken from the session: server
 * detection flags, voicemail counts, public address, route and replaces data. parse does not clear
 * fields itself, so reset decides whether values from an earlier message carry over. The URI
 * helpers return a fallback and log through the agent rather than throwing.
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.URLDecoder;

public final class SipMessage {
	/**
	 * Raw text exactly as passed to parse, before trimming and unfolding of continuation lines.
	 */
	public String message="";
	/**
	 * Lowercase copy of message, used for the whole-message server marker search.
	 */
	public String lowerMessage="";
	public String callId="";
	public String routeHeader="";
	public String recordRoute="";
	public String from="";
	public String server="";
	public String finalUa="";
	public String cddt="";
	/**
	 * Stays -1 until an X-XCMsgId header is seen.
	 */
	public int msgId=-1;
	/**
	 * -1 when no Expires header was seen; an unparsable value leaves the previous number, because
	 * it is passed to toInt as the fallback.
	 */
	public int expires=-1;
	/**
	 * Value of an expires parameter inside the Contact header, kept apart from the Expires header.
	 */
	public int contactExpires=-1;
	public String to="";
	public String contact="";
	/**
	 * Same text as contact once the angle brackets are removed.
	 */
	public String contactUri="";
	public String startLine="";
	/**
	 * Reason phrase of a response; once set, parse only replaces it when it is empty or the
	 * recorded status was 401 or 407.
	 */
	public String statusText="";
	/**
	 * Status code stored together with statusText, so that a later challenge response can be told
	 * apart.
	 */
	int responseMethod=-1;
	public String cseq="";
	public String cseqHeader="";
	/**
	 * All Via lines of the last parse, each with its header name and a trailing CRLF, capped at
	 * ten.
	 */
	public String via="";
	/**
	 * First Via line only, in the same form as the entries in via.
	 */
	public String firstVia="";
	/**
	 * viaAddress and viaPort are written only by extractViaAddress and hold a literal IP that is
	 * not one of our own addresses.
	 */
	public String viaAddress="";
	public int viaPort=-1;
	public String authenticateHeader="";
	public String referTo="";
	public String referredBy="";
	public String require="";
	public String supported="";
	public String event="";
	public String replaces="";
	public String authUri="";
	public String rseq="";
	public String body="";
	public String lowerBody="";
	public String content="";
	/**
	 * Payload list taken from the m=audio line, padded with spaces at both ends, for example " AVP
	 * 0 8 101 ", so that callers can search for " 8 ".
	 */
	public String audioMedia="";
	public String videoMedia="";
	public String connectionAddress="";
	public String originAddress="";
	/**
	 * Multi-line text built from the a=crypto line; parse compares it with the new text to decide
	 * srtpChanged.
	 */
	public String srtpParams="";
	public boolean srtpChanged=false;
	public String srtpKey="";
	public int srtpTag=0;
	public int audioPort=0;
	public int videoPort=0;
	/**
	 * Port of an m=image, m=application, m=fax or m=data line.
	 */
	public int mediaPort=0;
	/**
	 * Code picked from the start line: a small fixed code for a known request, 25 for an unknown
	 * request, or the status code itself for a response.
	 */
	public int method=-1;
	/**
	 * Number of audio payload types counted by parse, leaving out 98 to 103.
	 */
	public int codecCount=0;
	/**
	 * The direction flags below are derived from SDP attributes that appear before or after the
	 * m=video line.
	 */
	public boolean inactiveRemote=false;
	public boolean recvOnlyRemote=false;
	public boolean audioRecvOnly=false;
	public boolean sendOnlyAudio=false;
	public boolean recvOnlyAudio=false;
	

	/**
	 * Settings shared with the rest of the stack; parse reads its configuration from it and writes
	 * detection results back to it.
	 */
	SipSettings agent=null;
	SipEndpoint session=null;

	/**
	 * ses must not be null, because settings is read from it at once; later changes to
	 * session.settings are not seen here. The ports start at 0 here, while reset sets them to -1.
	 */
	public SipMessage(SipEndpoint ses)
	{
		session=ses;
		agent=session.settings;
		
		audioPort=0;
		videoPort=0;
		mediaPort=0;
		method=-1;
	}
	
	private void extractViaAddress(String viaAddr) 
	{
		try
		{
			if (viaAddr==null || viaAddr.length()<4) return;
			// 12 is the length of a transport marker with its trailing space, for example
			// "SIP/2.0/UDP "; the HTTP and TCPS markers are 13 long. When no marker matches, the
			// whole string is parsed.
			int p=viaAddr.indexOf("SIP/2.0/UDP ");
			if (p<0)
			{
				p=viaAddr.indexOf("SIP/2.0/TCP ");
				if (p<0) p=viaAddr.indexOf("SIP/2.0/TLS ");
			}
			String addr=viaAddr;
			if (p>=0) {
				addr=addr.substring(p+12);
			} else {
				p=viaAddr.indexOf("SIP/2.0/HTTP ");
				if (p<0) p=viaAddr.indexOf("SIP/2.0/TCPS ");
				if (p>=0) addr=addr.substring(p+13);
			}
			
			// Drops parameters such as branch, received and rport.
			if (addr.indexOf(";")>=0) addr=addr.substring(0,addr.indexOf(";"));
			addr=addr.trim();
			if (addr.length()<3) return;
			
			int port=-1;
			
			// The test is >0 rather than >=0, so a leading colon is not read as a port separator.
			if (addr.indexOf(":")>0)
			{
				port=SipSettings.toInt(addr.substring(addr.indexOf(":")+1).trim(),-1);
				addr=addr.substring(0,addr.indexOf(":")).trim();
			}
			
			addr=agent.normalizeAddress(addr,7);
			
			// Only a literal IP address is stored; a hostname ends the method.
			if (addr.length()<=0 || !agent.isIpAddress(addr)) return;
			
			if (agent.isOwnAddress(addr)) return;
			if (port==viaPort && addr.equals(viaAddress)) return;
			
			// When the port was absent or unparsable, the default SIP port 5060 is used.
			if (port<=0) port=5060;
			viaAddress=addr;
			viaPort=port;
			agent.log(5,"EVENT, via route set to "+addr+":"+SipSettings.toStr(port));

		}catch(Throwable e){
			agent.logError("ExtractViaAddress",e);
		}
	}
	
	public final String usernameFromUri(String uri)
	{
		try
		{
			String username="";
			
			if (uri==null || uri.length()<=0) return "";
			
			//remove display-name
			int p=uri.indexOf("<");
			if (p>=0) uri=uri.substring(p+1);
		
			if (uri.indexOf(">")>=0) uri=uri.substring(0,uri.indexOf(">"));
			if (uri.indexOf("@")>=0) uri=uri.substring(0,uri.indexOf("@"));  

			if (uri.indexOf("sip:")>=0) uri=uri.substring(uri.indexOf("sip:")+4);
			username=uri;

			//remove transport-param  .....and other stuff
			if (username.indexOf(";")>=0) username=username.substring(0,username.indexOf(";"));

			//remove headers
			if (username.indexOf("?")>=0) username=username.substring(0,username.indexOf("?"));

			return username;
		}catch(Throwable e){
			agent.logError("UsernameFromURI",e);
		}
		return uri;
	}

	/**
	 * Clears the per-message fields so that the next parse does not inherit values from this
	 * message. authenticateHeader and codecCount are not reset here. statusText is cleared, so the
	 * next response can record a new reason phrase.
	 */
	public final void reset() {
		try
		{
			message="";
			lowerMessage="";
			callId="";
			routeHeader="";
			recordRoute="";
			from="";
			server="";
			finalUa="";
			cddt="";
			msgId=-1;
			srtpParams="";
			srtpKey="";
			srtpTag=0;
			expires=-1;
			contactExpires=-1;
			to="";
			referTo="";
			referredBy="";
			require="";
			supported="";
			event="";
			replaces="";
			authUri="";
			rseq="";
			cseq="";
			cseqHeader="";
			via="";
			firstVia="";
			viaAddress="";
			viaPort=-1;
			audioMedia="";
			videoMedia="";
			contact="";
			contactUri="";
			startLine="";
			statusText="";
			responseMethod=-1;
			connectionAddress="";
			originAddress="";
			body="";
			lowerBody="";
			content="";
			// Ports become -1 here, while the constructor starts them at 0.
			audioPort=-1;
			videoPort=-1;
			mediaPort=-1;
			method=-1;
			inactiveRemote=false;
			recvOnlyRemote=false;
			audioRecvOnly=false;
			sendOnlyAudio=false;
			recvOnlyAudio=false;
			srtpChanged=false;
			
		}catch(Throwable e){
			agent.logError("clear message",e);
		}
		
	}

	/**
	 * Fills the fields from one message; srcip is the sender address and is used only for public
	 * address detection. It returns false when the trimmed text is under 17 characters or when any
	 * step throws, for example a malformed status code. Any header that is absent keeps the
	 * field's previous value unless reset was called first.
	 */
	public final boolean parse(String msg,String srcip)
	{
		try
		{
			int p=0;
			content="";
			message=msg;
			lowerMessage=msg.toLowerCase();
			method=-1;

			// Trimming and then appending CRLF makes the last header end in '\r', so every
			// indexOf("\r", ...) below finds an end of line.
			msg=msg.trim();
			msg+="\r\n";

			if (msg.length()<17) return false;
			// Unfolds continuation lines (CRLF followed by a space or tab) so that a header spread
			// over several lines is read as one value.
			msg=msg.replaceAll("\r\n ", " ");
			msg=msg.replaceAll("\r\n\t", " ");

			String msgLower=msg.toLowerCase();

			// For a response such as "SIP/2.0 200 OK", characters 7 to 11 are " 200", which trims
			// to 200. That becomes method, so a response code can never collide with a request
			// code, which are all below 26.
			if (msgLower.indexOf("sip/")==0) method=Integer.parseInt(msgLower.substring(7,11).trim()); else
			if (msgLower.indexOf("invite ")==0) method=1; else
			if (msgLower.indexOf("register ")==0) method=0; else
			if (msgLower.indexOf("options ")==0) method=2; else
			if (msgLower.indexOf("ping ")==0) method=3; else
			if (msgLower.indexOf("bye ")==0) method=4; else
			if (msgLower.indexOf("cancel ")==0) method=5; else
			if (msgLower.indexOf("message ")==0) method=20; else
			if (msgLower.indexOf("notify ")==0) method=13; else
			if (msgLower.indexOf("subscribe ")==0) method=11; else
			if (msgLower.indexOf("prack ")==0) method=7; else
			if (msgLower.indexOf("refer ")==0) method=9; else
			if (msgLower.indexOf("publish ")==0) method=16; else
			if (msgLower.indexOf("info ")==0) method=17; else
			if (msgLower.indexOf("update ")==0) method=18; else 
			if (msgLower.indexOf("do ")==0) method=19; else 
			if (msgLower.indexOf("ack ")==0) method=6; else
			if (msgLower.indexOf("licdpwn ")==0) method=23; else
				method=25;	//unknown SIP method

			// The first '\r' always exists, because of the CRLF appended above.
			startLine=msg.substring(0,msgLower.indexOf("\r")).trim();
			// Example: "SIP/2.0 180 Ringing" is 19 characters long and starts with "SIP/"; offset
			// 12 skips "SIP/2.0 180 ", which leaves "Ringing".
			if (startLine.length()>18 && startLine.indexOf("SIP/")==0)
			{
				if (statusText.length()<=0 || responseMethod==401 || responseMethod==407) {
					statusText=startLine.substring(12).trim();
					responseMethod=method;
				}
			}

			// idx marks where the SDP body starts. The single-letter compact headers are only
			// accepted before it, so that SDP lines are not mistaken for them. When there is no
			// "v=0" line (indexOf gives -1), 2000 is used as the limit.
			int idx=msgLower.indexOf("\nv=0\r",10);
			if (idx<10) idx=2000;

			// The full header name is tried first, then X-Call-ID, then the compact "i:" form.
			p=msgLower.indexOf("\ncall-id:");
			if (p>0) callId=msg.substring(p+9,msgLower.indexOf("\r",p+9)).trim(); else
			{
				p=msgLower.indexOf("\nxcall-id:");
				if (p>0) callId=msg.substring(p+10,msgLower.indexOf("\r",p+10)).trim(); else
				{
					p=msgLower.indexOf("\ni:");  //compact form
					if (p>0 && p<idx) callId=msg.substring(p+3,msgLower.indexOf("\r",p+3)).trim();
				}
			}

			p=msgLower.indexOf("\nfrom:");
			if (p>0) from=msg.substring(p+6,msgLower.indexOf("\r",p+6)).trim(); else
			{
				p=msgLower.indexOf("\nf:");  //compact form
				if (p>0 && p<idx) from=msg.substring(p+3,msgLower.indexOf("\r",p+3)).trim();
			}
			
			// knownServer never goes back to false here. Markers are checked in From, then
			// optionally in the whole message, and further down in Server (three markers) and
			// User-Agent (markers 1 and 2 only).
			if (!agent.knownServer)
			{
				if (agent.serverMarker1.length()>0 && from.toLowerCase().indexOf(agent.serverMarker1.toLowerCase())>=0) 
					agent.knownServer=true;
				else if (agent.serverMarker2.length()>0 && from.toLowerCase().indexOf(agent.serverMarker2.toLowerCase())>=0) 
					agent.knownServer=true;
				else if (agent.serverMarker3.length()>0 && from.toLowerCase().indexOf(agent.serverMarker3.toLowerCase()) >=0) 
					agent.knownServer=true;
			
				if (!agent.knownServer && agent.searchWholeMessage)
				{
					if (agent.serverMarker1.length()>0 && lowerMessage.indexOf(agent.serverMarker1.toLowerCase())>=0) 
						agent.knownServer=true;
					else if (agent.serverMarker2.length()>0 && lowerMessage.indexOf(agent.serverMarker2.toLowerCase())>=0) 
						agent.knownServer=true;
					else if (agent.serverMarker3.length()>0 && lowerMessage.indexOf(agent.serverMarker3.toLowerCase()) >=0) 
						agent.knownServer=true;
				}
			}
			

			p=msgLower.indexOf("\nx-cddt:");
			if (p>0) cddt=msg.substring(p+8,msgLower.indexOf("\r",p+8)).trim();

			p=msgLower.indexOf("\nx-xcmsgid:");
			if (p>0) msgId=SipSettings.parseNumber(msg.substring(p+11,msgLower.indexOf("\r",p+11)).trim());

			// A FinalUA value that contains our own user agent string is ignored, so our own
			// echoed agent is never recorded as the far end. When the vendor flag is checked here,
			// server still holds the value from an earlier parse, because the Server header is
			// read further down.
			p=msgLower.indexOf("\nfinalua:");
			if (p>0) {
				String ua=msg.substring(p+9,msgLower.indexOf("\r",p+9)).trim();
				if (ua.indexOf(agent.getUserAgent())<0) {
					finalUa=ua;
					if (!agent.vendorServer && (finalUa.toLowerCase().indexOf("acmephone")>=0 || finalUa.toLowerCase().indexOf("acmesrv")>=0 || finalUa.toLowerCase().indexOf("acmeser")>=0 || server.toLowerCase().indexOf("acmecorpsip")>=0 || finalUa.toLowerCase().indexOf("acmecorpse")>=0 || finalUa.toLowerCase().indexOf("acmecorpsr")>=0)) agent.vendorServer=true;
				}
			}

			// When both FinalUA and M-FinalUA are present, this one runs second and wins.
			p=msgLower.indexOf("\nm-finalua:");
			if (p>0) {
				String ua=msg.substring(p+11,msgLower.indexOf("\r",p+11)).trim();
				if (ua.indexOf(agent.getUserAgent())<0) {
					finalUa=ua;
					if (!agent.vendorServer && (finalUa.toLowerCase().indexOf("acmephone")>=0 || finalUa.toLowerCase().indexOf("acmesrv")>=0 || finalUa.toLowerCase().indexOf("acmeser")>=0 || server.toLowerCase().indexOf("acmecorpsip")>=0 || finalUa.toLowerCase().indexOf("acmecorpse")>=0 || finalUa.toLowerCase().indexOf("acmecorpsr")>=0)) agent.vendorServer=true;
				}
			}

			p=msgLower.indexOf("\nserver:");
			if (p>0) {
				server=msg.substring(p+8,msgLower.indexOf("\r",p+8)).trim();
				if (!agent.vendorServer && (server.toLowerCase().indexOf("acmephone")>=0 || server.toLowerCase().indexOf("acmesrv")>=0 || server.toLowerCase().indexOf("acmeser")>=0 || server.toLowerCase().indexOf("acmecorpsip")>=0 || server.toLowerCase().indexOf("acmecorpse")>=0 || server.toLowerCase().indexOf("acmecorpsr")>=0)) agent.vendorServer=true;
				if (!agent.knownServer)
				{
					if (agent.serverMarker1.length()>0 && server.toLowerCase().indexOf(agent.serverMarker1.toLowerCase())>=0) 
						agent.knownServer=true;
					else if (agent.serverMarker2.length()>0 && server.toLowerCase().indexOf(agent.serverMarker2.toLowerCase())>=0) 
						agent.knownServer=true;
					else if (agent.serverMarker3.length()>0 && server.toLowerCase().indexOf(agent.serverMarker3.toLowerCase())>=0) 
						agent.knownServer=true;
				}
			}

			p=msgLower.indexOf("\nuser-agent:");
			if (p>0) {
				String ua=msg.substring(p+12,msgLower.indexOf("\r",p+12)).trim();
				// User-Agent fills server only when no Server header was found.
				if (server.length()<=0) server=ua;
				
				if (!agent.knownServer)
				{
					if (agent.serverMarker1.length()>0 && ua.toLowerCase().indexOf(agent.serverMarker1.toLowerCase())>=0) 
						agent.knownServer=true;
					else if (agent.serverMarker2.length()>0 && ua.toLowerCase().indexOf(agent.serverMarker2.toLowerCase())>=0) 
						agent.knownServer=true;
				}
			}
			
			p=msgLower.indexOf("\nexpires:");
			if (p>0) expires=SipSettings.toInt(msg.substring(p+9,msgLower.indexOf("\r",p+9)).trim(),expires);

			p=msgLower.indexOf("\ncontact:");
			// Example: "<sip:a@h>;expires=3600" gives "=3600" after "expires", then "3600", then
			// contactExpires 3600. The test p>0 means an "expires" at position 0 is ignored.
			if (p>0) {
				contact=msg.substring(p+9,msgLower.indexOf("\r",p+9)).trim();
				//the contact header may carry an "expires" parameter
				p=contact.indexOf("expires");
				if (p>0) {
					String ex=contact.substring(p+7);
					p=ex.indexOf("=");
					if (p>=0) {
						ex=ex.substring(p+1);
						p=ex.indexOf(";");
						if (p>0) ex=ex.substring(0,p).trim();
						contactExpires=SipSettings.toInt(ex,contactExpires);
					}
				}
					
				// Without angle brackets the contact keeps its parameters.
				p=contact.indexOf("<");
				if (p>=0) contact=contact.substring(p+1).trim();
				p=contact.indexOf(">");
				if (p>0) contact=contact.substring(0,p).trim();
				contactUri=contact;
			} else {
				// The compact "m:" form is only used before the SDP body, and it does not parse an
				// expires parameter.
				p=msgLower.indexOf("\nm:");  //compact form
				if (p>0 && p<idx) {
					contact=msg.substring(p+3,msgLower.indexOf("\r",p+3)).trim();
					p=contact.indexOf("<");
					if (p>=0) contact=contact.substring(p+1).trim();
					p=contact.indexOf(">");
					if (p>0) contact=contact.substring(0,p).trim();
					contactUri=contact;
				}
			}

			// When both challenge headers are present, WWW-Authenticate wins because it is read
			// second; neither parse nor reset clears authenticateHeader.
			p=msgLower.indexOf("\nproxy-authenticate:");
			if (p>0) authenticateHeader=msg.substring(p+20,msgLower.indexOf("\r",p+10)).trim();

			p=msgLower.indexOf("\nwww-authenticate:");
			if (p>0) authenticateHeader=msg.substring(p+18,msgLower.indexOf("\r",p+10)).trim();

			p=msgLower.indexOf("\nto:");
			if (p>0) to=msg.substring(p+4,msgLower.indexOf("\r",p+4)).trim(); else
			{
				p=msgLower.indexOf("\nt:");
				if (p>0 && p<idx) to=msg.substring(p+3,msgLower.indexOf("\r",p+3)).trim();
			}

			p=msgLower.indexOf("\nrequire:");
			if (p>0) require=msg.substring(p+9,msgLower.indexOf("\r",p+9)).trim();

			p=msgLower.indexOf("\nsupported:");
			if (p>0) supported=msg.substring(p+11,msgLower.indexOf("\r",p+11)).trim();

			p=msgLower.indexOf("\nevent:");
			if (p>0) event=msg.substring(p+7,msgLower.indexOf("\r",p+7)).trim();

			p=msgLower.indexOf("\nx-recording:");
			if (p>0) agent.recordingStatus=msg.substring(p+13,msgLower.indexOf("\r",p+13)).trim();

			p=msgLower.indexOf("\nx-ring-timeout:");
			if (p>0) {
				int n=SipSettings.toInt(msg.substring(p+16,msgLower.indexOf("\r",p+16)).trim(),-1);
				// Accepted only from 4 to 239 seconds and stored in milliseconds, so 30 becomes
				// 30000.
				if (n>3 && n<240) agent.ringTimeout=n*1000;
			}

			//parameters sent by the server
			p=msgLower.indexOf("\nx-mparam"); 
			if (p>0) {
				int persist=0;
				String params;
				// The search for "\nx-mparam" also matches X-MParamP, which is why the value
				// offset is 11 instead of 10 in that case.
				if (msgLower.indexOf("\nx-mparamp:")>0)
				{
					persist=1;
					params=msg.substring(p+11,msg.indexOf("\r",p+10)).trim();
				} else {
					persist=0;
					params=msg.substring(p+10,msg.indexOf("\r",p+10)).trim();
				}
				// The trailing ';' gives the last pair a delimiter, so tokenBefore can cut it like
				// the others.
				params+=";";

				// The loop cap of 1000 bounds the work on a malformed list. Pairs shorter than 3
				// characters, pairs with an empty side, and names starting with '#', '/' or '-'
				// are skipped.
				for (int i=0;i<1000 && params.length()>=3;i++)
				{
					String param=agent.tokenBefore(params,";",false);
					params=agent.tokenAfter(params,";",false);
					if (param.length()<3) continue;

					String left="";
					String right="";
					if (param.indexOf("=")>0)
					{
						left=agent.tokenBefore(param,"=",false).trim();
						right=agent.tokenAfter(param,"=",false).trim();
					} else if (param.indexOf(":")>0)
					{
						left=agent.tokenBefore(param,":",false).trim();
						right=agent.tokenAfter(param,":",false).trim();
					}
					
					if (left.length()<=0) continue;
					if (right.length()<=0) continue;
					if (left.charAt(0)=='#') continue;
					if (left.charAt(0)=='/') continue;
					if (left.charAt(0)=='-') continue;
					
					// Surrounding double quotes are removed from both sides, but only the value
					// goes through decodeValue.
					if (right.length()>1 && right.charAt(0)=='\"' && right.charAt(right.length()-1)=='\"') right=right.substring(1,right.length()-1).trim();
					if (left.length()>1 && left.charAt(0)=='\"' && left.charAt(left.length()-1)=='\"') left=left.substring(1,left.length()-1).trim();
					right=agent.decodeValue(right);

					if (persist!=0) 
					{
						agent.persistParameter(left,right);
						agent.applyParameter(left,right,true);
					} else {
						agent.applyParameter(left,right,false);
					}

				}
			}

			//jproxy dynamic conf
			p=msgLower.indexOf("\nm-jcfg:"); 
			if (p>0) {
				String conf=msg.substring(p+8,msgLower.indexOf("\r",p+8)).trim();
				int k=0;
				boolean first=true;
				for (int i=0;i<8 && conf.length()>0;i++)
				{
					String entry=agent.tokenBefore(conf, "---",true).trim();
					conf=agent.tokenAfter(conf, "---",false).trim();
					if (entry.length()>0)
					{
						// All eight slots are emptied before the first entry is stored, so a
						// shorter list leaves no stale entries. Example: "a---b" gives dyn1=a,
						// dyn2=b and dyn3 to dyn8 empty.
						if (first) {
							first=false;
							for (int j=1;j<=8;j++)  agent.saveSetting("encv2_jproxy_dyn"+SipSettings.toStr(j),"");
						}
						k++;
						agent.saveSetting("encv2_jproxy_dyn"+SipSettings.toStr(k),entry);
						agent.log(6,"EVENT,jproxy dyn set to "+entry+" ("+SipSettings.toStr(k)+")");
					}
				}
			}

			// Only the call-id part is kept; the tag parameters after the first ';' are dropped.
			p=msgLower.indexOf("\nreplaces:");
			if (p>0) 
			{  
				replaces=msg.substring(p+10,msgLower.indexOf("\r",p+10)).trim();
				int z=replaces.indexOf(";");
				if (z>=0) replaces=replaces.substring(0,z).trim();
			}

            p=msgLower.indexOf("\nrseq:");
			if (p>0) 
			{  
				rseq=msg.substring(p+6,msgLower.indexOf("\r",p+6)).trim();
				int z=rseq.indexOf(" ");
				if (z>=0) rseq=rseq.substring(0,z).trim();
			}

			// referTo holds only the user part of the target.
			p=msgLower.indexOf("\nrefer-to:");
			if (p>0) {
				String refer=msg.substring(p+10,msgLower.indexOf("\r",p+3));
				referTo=usernameFromUri(refer).trim();

				// An embedded Replaces in the Refer-To URI is URL-decoded and split into call-id,
				// to-tag and from-tag on the agent. Example:
				// "?Replaces=abc%40h%3Bto-tag%3D1%3Bfrom-tag%3D2" decodes to
				// "abc@h;to-tag=1;from-tag=2", which gives call-id "abc@h", to-tag 1 and from-tag
				// 2.
				if (agent.handleReplaces!=0)
				{
					int pos=refer.toLowerCase().indexOf("replaces=");
					if (pos<=0) pos=refer.toLowerCase().indexOf("replaces:");
					if (pos>0) 
					{
						String tmp=URLDecoder.decode(refer,"UTF-8");
						// 9 is the length of both "replaces=" and "replaces:", so the same offset
						// works for whichever form was found.
						pos=Math.max(tmp.toLowerCase().indexOf("replaces="),tmp.toLowerCase().indexOf("replaces:"));
						agent.replacesCallId=tmp.substring(pos+9).trim();

						int z=agent.replacesCallId.indexOf(";");
						if (z>=0) agent.replacesCallId=agent.replacesCallId.substring(0,z).trim();

						z=agent.replacesCallId.indexOf(">");
						if (z>=0) agent.replacesCallId=agent.replacesCallId.substring(0,z).trim();
						
						// replacesTime is stamped only when a call-id was extracted.
						if (agent.replacesCallId.length()>0) agent.replacesTime=SipSettings.now();

						pos=tmp.toLowerCase().indexOf("to-tag=");
						if (pos>=0) 
						{
							agent.replacesToTag=tmp.substring(pos+7).trim();
						}

						// When a tag is absent, the agent's earlier tag value is only trimmed
						// again, not cleared.
						z=agent.replacesToTag.indexOf(";");
						if (z>=0) agent.replacesToTag=agent.replacesToTag.substring(0,z).trim();

						z=agent.replacesToTag.indexOf(">");
						if (z>=0) agent.replacesToTag=agent.replacesToTag.substring(0,z).trim();
						
						pos=tmp.toLowerCase().indexOf("from-tag=");
						if (pos>=0) 
						{
							agent.replacesFromTag=tmp.substring(pos+9).trim();
						}
						
						z=agent.replacesFromTag.indexOf(";");
						if (z>=0) agent.replacesFromTag=agent.replacesFromTag.substring(0,z).trim();

						z=agent.replacesFromTag.indexOf(">");
						if (z>=0) agent.replacesFromTag=agent.replacesFromTag.substring(0,z).trim();
						
						agent.log(5,"EVENT, replaces callid: "+agent.replacesCallId+" from: "+agent.replacesFromTag+" to: "+agent.replacesToTag);

					}
				}
			}

			p=msgLower.indexOf("\nreferred-by:");
			if (p>0) {
				String refer=msg.substring(p+13,msgLower.indexOf("\r",p+13));
				referredBy=refer.trim();
			}

			// cseqHeader keeps the whole line with its name, for example "CSeq: 5 INVITE", while
			// cseq keeps only "5".
			int q=0;
			p=msgLower.indexOf("\ncseq:");
			if (p>0) 
			{
				cseqHeader=msg.substring(p+1,msgLower.indexOf("\r",p+1)).trim();
				cseq=msg.substring(p+6,msgLower.indexOf("\r",p+6)).trim();
				q=cseq.indexOf(" ");
				if (q>0) cseq=cseq.substring(0,q);
				cseq=cseq.trim();
			}
			
			// Rating headers are only handled when serverLevel is above 30.
			if (agent.serverLevel>30)
			{
				p=msgLower.indexOf("\nrating:");
				if (p>0)
				{
					// The value starts at p+1, so it includes the header name, for example
					// "Rating: ...".
					String value=msg.substring(p+1,msgLower.indexOf("\r",p+2)).trim();
					// A rating is shown and notified again only when it differs or when 120000 ms
					// (two minutes) have passed; otherwise it is just logged at level 4.
					if (value.length()>0 && (!value.equalsIgnoreCase(agent.lastRating) || SipSettings.now()-agent.lastRatingTime>120000L)) {
						// 98761 is used as the toInt fallback; a different result means the value
						// read as a number and gets the prefix.
						if (SipSettings.toInt(value,98761)!=98761) agent.ratingText="Rating: "+value; else agent.ratingText=value;
						agent.lastRating=value;
						agent.lastRatingTime=SipSettings.now();
						agent.log(1,"EVENT,"+agent.ratingText);
						if (agent.notifyEnabled>0) agent.notifyStatus("RATING,"+value);
					} else
						agent.log(4,"EVENT,"+value);
				}
			}

			if (agent.serverLevel>30)
			{
				p=msgLower.indexOf("\ncredit:");
				if (p<=0) p=msgLower.indexOf("\ncredit-amount:");
				if (p<=0) p=msgLower.indexOf("\nportabilling:");
				if (p>0)
				{
					String value=msg.substring(p+1,msgLower.indexOf("\r",p+2)).trim();
					// Of the three accepted header names, only the "portabilling:" prefix is
					// stripped from the value; the others keep their header name, as with rating.
					// A repeated value is shown again after 180000 ms (three minutes).
					if (value.toLowerCase().indexOf("portabilling:")>=0) value=value.substring(value.toLowerCase().indexOf("portabilling:")+13,value.length());
					value=value.trim();
					if (value.length()>0 && (!value.equalsIgnoreCase(agent.lastCredit) || SipSettings.now()-agent.lastCreditTime>180000L)) {
						if (SipSettings.toInt(value,98761)!=98761) agent.creditText="Credit: "+value; else agent.creditText=value;
						agent.lastCredit=value;
						agent.lastCreditTime=SipSettings.now();
						agent.log(1,"EVENT,"+agent.creditText);
						if (agent.notifyEnabled>0) agent.notifyStatus("CREDIT,"+value);
					} else
						agent.log(4,"EVENT,"+value);
				}
			}
			
			// Up to ten Record-Route headers are read. recordRoute keeps them in received order,
			// while routeHeader prepends each one, so it ends in reverse order. Example, A then B
			// with compactRoutes: recordRoute "<A>,<B>" and routeHeader "<B>,<A>". Both are
			// cleared only when at least one header exists.
			p=0;
			int k=0;
			for (int i=0;i<10;i++)
			{
				k=msgLower.indexOf("\nrecord-route:",p);
				if (k<=0) break;
				p=k+2;
				
				String addr=msg.substring(k+14,msgLower.indexOf("\r",k+2)).trim();
				int z=addr.indexOf("<");
				if (z>=0) addr=addr.substring(z+1).trim();
				z=addr.indexOf(">");
				if (z>0) addr=addr.substring(0,z).trim();
				
				if (i==0) { recordRoute=""; routeHeader=""; }
				if (addr.length()>1)
				{
					if (recordRoute.length()<=0)
					{
						if (agent.compactRoutes>0)
							recordRoute="<"+addr+">";
						else
							recordRoute="Record-Route: <"+addr+">";
					} else
					{
						if (agent.compactRoutes>0)
							recordRoute+=",<"+addr+">";
						else
							recordRoute+="\r\n"+"Record-Route: <"+addr+">";
					}
				}
				if (addr.length()>1)
				{
					if (routeHeader.length()<=0)
					{
						if (agent.compactRoutes>0)
							routeHeader="<"+addr+">";
						else
							routeHeader="Route: <"+addr+">";
					} else
					{
						if (agent.compactRoutes>0)
							routeHeader="<"+addr+">,"+routeHeader;
						else
							routeHeader="Route: <"+addr+">\r\n"+routeHeader;
					}
				}
			}

			p=msgLower.indexOf("\nc=in ip4");
			if (p>0) {
				recvOnlyRemote=false;
				audioRecvOnly=false;
				inactiveRemote=false;
				sendOnlyAudio=false;
				recvOnlyAudio=false;
				connectionAddress=msg.substring(p+9,msgLower.indexOf("\r",p+9)).trim();
			}
			
			p=msgLower.indexOf("\nreplaces:");
			if (p>0) 
			{
				replaces=msg.substring(p+10,msgLower.indexOf("\r",p+10)).trim();
				int z=replaces.indexOf(";");
				if (z>=0) replaces=replaces.substring(0,z).trim();
			}
			
			// agent.authUri is updated only when the value contains a ';'; the local authUri is
			// set either way.
			p=msgLower.indexOf("\nsy.authuri:");
			if (p>0) 
			{
				authUri=msg.substring(p+12,msgLower.indexOf("\r",p+12)).trim();
				int z=authUri.indexOf(";");
				if (z>=0) 
				{
					authUri=authUri.substring(0,z).trim();
					agent.authUri=authUri;
				}
			}

			//voicemail
			if (agent.mwiMode>0)
			{
				String account="";
				int mwiFound=0;
				String vmaccount="";
				String vmall="";
				String fmsg="";
				String fmaccount="";
				
				String smsg="";
				p=msgLower.lastIndexOf("\nmessages-waiting:");
				if (p>=0)
				{
					// Seeing Messages-Waiting puts mwiMode back to 1.
					agent.mwiMode=1;
					smsg=msg.substring(p+18,msgLower.indexOf("\r",p+18)).trim();
					k=smsg.indexOf("(");
					if (k>=0) smsg=smsg.substring(0,k).trim();
					k=smsg.indexOf(";");
					if (k>=0) smsg=smsg.substring(0,k).trim();
					smsg=smsg.toLowerCase().trim();
					mwiFound=1;
				}
				p=msgLower.lastIndexOf("\nmessage-account:");
				if (p>=0)
				{
					account=msg.substring(p+17,msgLower.indexOf("\r",p+17)).trim();
					k=account.indexOf("(");
					if (k>=0) account=account.substring(0,k).trim();
					k=account.indexOf(";");
					if (k>=0) account=account.substring(0,k).trim();
					if (account.indexOf("sip:")==0) account=account.substring(4).trim();
				}

				p=msgLower.lastIndexOf("\nvoice-message:");
				if (p>=0)
				{
					mwiFound=1;
					vmall=msg.substring(p+15,msgLower.indexOf("\r",p+15)).trim();
					k=vmall.indexOf("(");
					if (k>=0) vmaccount=vmall.substring(0,k).trim(); else vmaccount=vmall;
					k=vmaccount.indexOf(";");
					if (k>=0) vmaccount=vmaccount.substring(0,k).trim();
					k=vmaccount.indexOf("/");
					if (k>=0) vmaccount=vmaccount.substring(0,k).trim();
				}
				p=msgLower.lastIndexOf("\nfax-message:");
				if (p>=0)
				{
					mwiFound=1;
					fmsg=msg.substring(p+12,msgLower.indexOf("\r",p+12)).trim();
					k=fmsg.indexOf("(");
					if (k>=0) fmaccount=fmsg.substring(0,k).trim(); else fmaccount=fmsg;
					k=fmaccount.indexOf(";");
					if (k>=0) fmaccount=fmaccount.substring(0,k).trim();
					k=fmaccount.indexOf("/");
					if (k>=0) fmaccount=fmaccount.substring(0,k).trim();
				}
			
				if (mwiFound!=0)
				{
					boolean cleared=false;
					int fax=SipSettings.parseNumber(fmaccount);
					agent.voicemailCount=SipSettings.parseNumber(vmaccount);
					// With no count, "yes" and no fax count give -1, which means new messages of
					// unknown number; any other answer gives 0 and marks the state as cleared.
					if (agent.voicemailCount<=0)
					{
						if (fax<=0 && (smsg.equalsIgnoreCase("yes") || smsg.equalsIgnoreCase("true"))) 
						{
							agent.voicemailCount=-1;
						} else
						if (smsg.equalsIgnoreCase("no") || smsg.equalsIgnoreCase("false")) 
						{
							agent.voicemailCount=0;
							cleared=true;
						} else {
							agent.voicemailCount=0;
							cleared=true;
						}
					}

					// The first account that is seen is kept; later ones never replace it.
					if (agent.voicemailAccount.length()<=0 && account.length()>0) agent.voicemailAccount=account;  
					
					// Counts of -2 or less, or 99999 and above, are treated as 0. The "no more
					// voicemail" event fires only on the change from state 1 to cleared, and then
					// moves to state 2.
					if (agent.voicemailCount==0 || (agent.voicemailCount<-1 || agent.voicemailCount>=99999))
					{
						agent.voicemailCount=0;
						if (cleared && agent.voicemailState==1)
						{
							agent.voicemailState=2;
							agent.log(1,"EVENT,No more voicemail message");
							agent.notifyStatus("MWI,no,0");
						}
						
					} else {
						// -1 reports messages without a number, while a positive count is included
						// in the notification together with the raw header text.
						if (agent.voicemailCount==-1)
						{
							agent.log(1,"EVENT,You have new messages");
							if (agent.notifyEnabled>0) agent.notifyStatus("MWI,yes,"+agent.voicemailAccount);
						} else {
							if (agent.voicemailCount==1) agent.log(1,"EVENT,You have a new message"); else agent.log(1,"EVENT,You have "+SipSettings.toStr(agent.voicemailCount)+" new messages");
							if (agent.notifyEnabled>0) agent.notifyStatus("MWI,yes,"+agent.voicemailAccount+","+SipSettings.toStr(agent.voicemailCount)+","+vmall);

						}
						agent.voicemailState=1;
					}
				}
			}
			//~voicemail

			if (agent.useLastConnection>0)
			{
				p=msgLower.lastIndexOf("\nc=in ip4");
				recvOnlyRemote=false;
				inactiveRemote=false;
				recvOnlyAudio=false;
				sendOnlyAudio=false;
				if (p>0) {
					connectionAddress=msg.substring(p+9,msgLower.indexOf("\r",p+9)).trim();
				}
			}

			p=msgLower.indexOf("\no=");
			if (p>0) {
				String o=msg.substring(p+3,msgLower.indexOf("\r",p+3)).trim();
				p=o.indexOf(" IN IP4 ");  
				if (p>0) {
					originAddress=agent.tokenAfter(o," IN IP4 ",false).trim();
				}
			}

			// videoPos is kept so that the direction attributes below can be split into those
			// before and those after the video m-line.
			int videoPos=0;
			p=msgLower.indexOf("\nm=video");
			if (p>0) 
			{
				videoPos=p;
				String vmedia=msg.substring(p+8,msgLower.indexOf("\r",p+8)).trim();
				if (vmedia.length()>0)
				{
					p=vmedia.indexOf("RTP/AVP");
					if (p<0) p=vmedia.indexOf("RTP/SAVP");
					if (p>0) videoMedia=" "+vmedia.substring(p+4)+" ";
					String port=vmedia;
					p=port.indexOf(" ");
					if (p>0) port=port.substring(0,p).trim();
					// A port that does not parse leaves videoPort unchanged.
					try{
						videoPort=Integer.valueOf(port);
					}catch(Throwable e){}

					// screenShare is searched in the whole message, but it is only updated when a
					// non-empty m=video line exists.
					if (msgLower.indexOf("i=screenshare")>0)
					{
						agent.screenShare=true;
					} else {
						agent.screenShare=false;
					}
					
				}
			}

			// Takes the first of image, application, fax and data in that order. The if chain
			// below repeats the same order, so the offset it picks (8, 14, 6, 7, the length of
			// each marker) matches p. Example: "m=image 40000 udptl t38" gives mediaPort 40000.
			p=msgLower.indexOf("\nm=image");
			if (p<=0) p=msgLower.indexOf("\nm=application");
			if (p<=0) p=msgLower.indexOf("\nm=fax");
			if (p<=0) p=msgLower.indexOf("\nm=data");
			if (p>0) {
				String vmedia="";
				if (msgLower.indexOf("\nm=image")>0)
				{
					vmedia=msg.substring(p+8,msgLower.indexOf("\r",p+8)).trim();
				} else if (msgLower.indexOf("\nm=application")>0)
				{
					vmedia=msg.substring(p+14,msgLower.indexOf("\r",p+14)).trim();
				} else if (msgLower.indexOf("\nm=fax")>0)
				{
					vmedia=msg.substring(p+6,msgLower.indexOf("\r",p+6)).trim();
				} else if (msgLower.indexOf("\nm=data")>0)
				{
					vmedia=msg.substring(p+7,msgLower.indexOf("\r",p+7)).trim();
				} else {
					vmedia=msg.substring(p+8,msgLower.indexOf("\r",p+8)).trim();
				}
					
				if (vmedia.length()>0)
				{
					String port=vmedia;
					p=port.indexOf(" ");
					if (p>0) port=port.substring(0,p).trim();
					try{
						mediaPort=Integer.valueOf(port);
					}catch(Throwable e){}
				}
			}
			
			// Example: "m=audio 4000 RTP/AVP 0 8 101" gives amedia "4000 RTP/AVP 0 8 101",
			// audioMedia " AVP 0 8 101 " and audioPort 4000.
			p=msgLower.indexOf("\nm=audio");
			if (p>0) {
				String amedia=msg.substring(p+8,msgLower.indexOf("\r",p+8)).trim();
				p=amedia.indexOf("RTP/AVP");
				if (p<0) p=amedia.indexOf("RTP/SAVP");
				if (p>0) 
				{
					audioMedia=" "+amedia.substring(p+4)+" ";

					// A line that begins "0 RTP" means a media port of 0, which is logged and
					// flagged through audioRecvOnly.
					if (amedia.indexOf("0 RTP")==0)
					{
						agent.log(5,"EVENT,audio is recvonly");
						audioRecvOnly=true;
					} else {
						audioRecvOnly=false;
					}
				}
				if (amedia.length()>0)
				{
					// The count walks audioMedia, not amedia. In the example above, "AVP" does not
					// parse, 0 and 8 count and 101 is left out, so codecCount is 2.
					codecCount=0;
					String token="";
					for (int j=0;j<audioMedia.length();j++)
					{
						if (audioMedia.charAt(j)==' ')
						{
							token=token.trim();
							if (token.length()>0)
							{
								int n=SipSettings.toInt(token,-1);
								
								//payload types 98..103 are not counted
								if (n>=0 && n<999 && (n<=97 || n>103)) codecCount++;
							}
							token="";
						} else
							token+=audioMedia.charAt(j);
					}

					String port=amedia;
					p=port.indexOf(" ");
					if (p>0) port=port.substring(0,p).trim();
					try{
						audioPort=Integer.valueOf(port);
					}catch(Throwable e){}
				}
			}

			// The SDP session name is the last fallback for finalUa, and through it for server.
			p=msgLower.indexOf("\ns=");
			if (p>0) {
				if (finalUa.length()<=0) finalUa=msg.substring(p+3,msgLower.indexOf("\r",p+3)).trim();
				if (server.length()<=0) server=finalUa;
			}

			// Reads the first a=crypto line when SRTP is enabled. The tokens are taken in order as
			// tag, suite, key and session parameters. A first token that is not a number and is
			// longer than 8 characters is taken as the suite, which shifts the rest along.
			if (agent.srtpMode>0) 
			{
				p=msgLower.indexOf("\na=crypto:");
				if (p>0) 
				{
					String cryptoLine=msg.substring(p+10,msgLower.indexOf("\r",p+10)).trim();

					String tmp=agent.firstWord(cryptoLine," ").trim();
					int tagInt=SipSettings.toInt(tmp,-1);
					String cryptoSuite="";
					if (tagInt<0)
					{
						if (tmp.length()>8) cryptoSuite=tmp;
					} else
					{
						srtpTag=SipSettings.toInt(tmp,srtpTag);
					}

					tmp=agent.afterFirstWord(cryptoLine," ").trim();
					String keyParams=agent.tokenBefore(tmp," ",true).trim();
					if (cryptoSuite.length()>0) 
					{
						if (keyParams.length()>0) srtpKey=keyParams;
						keyParams=cryptoSuite;
					}

					tmp=agent.afterFirstWord(tmp," ").trim();
					String sessionParams=agent.tokenBefore(tmp," ",true).trim();
					if (srtpKey.length()<=0) 
					{
						srtpKey=sessionParams;
						sessionParams="";
					}

					tmp=agent.afterFirstWord(tmp," ").trim();
					String fecOrderStr=agent.tokenBefore(tmp," ",true).trim();

					if (sessionParams.length()>0) fecOrderStr=sessionParams;

					// The key always ends up with the "inline:" prefix.
					if (srtpKey.indexOf("inline:")!=0) srtpKey="inline:"+srtpKey;

					String srtpParamsNew="required='1' \ncrypto-suite='"+keyParams+"' \nkey-params='"+srtpKey+"' \nsession-params='"+fecOrderStr+"' \ntag='"+SipSettings.toStr(srtpTag)+"' \n";

					// srtpChanged is set only when the rebuilt text differs, so a repeated offer
					// with the same key leaves it as it was.
					if (srtpParams.length()<=0 || !srtpParams.equals(srtpParamsNew))
					{
						srtpParams=srtpParamsNew;
						srtpChanged=true;
					}

					// An INVITE (method 1) carrying crypto moves srtpMode from 1 to 2.
					if (agent.srtpMode==1 && method==1) 
					{
						agent.srtpMode=2;
					}
					if (agent.srtpMode==2) agent.log(5,"EVENT,srtp params: "+srtpParams);
				}
			}

			if (!inactiveRemote && msgLower.indexOf("in ip4 0.0.0.0")>0) {
				inactiveRemote=true;
			}

			// Only the first occurrence of each attribute is looked at. Attributes before the
			// video m-line, or anywhere when there is no video, drive inactiveRemote and
			// recvOnlyRemote: sendonly sets inactiveRemote, recvonly sets recvOnlyRemote, inactive
			// sets both, and sendrecv clears both.
			if (!inactiveRemote)
			{
				p=msgLower.indexOf("a=sendonly");
				if (p>0 && (videoPos<=0 || p<videoPos)) inactiveRemote=true;
			}
			if (!recvOnlyRemote)
			{
				p=msgLower.indexOf("a=recvonly");
				if (p>0 && (videoPos<=0 || p<videoPos)) recvOnlyRemote=true;
			}
			if (!inactiveRemote || !recvOnlyRemote)
			{
				p=msgLower.indexOf("a=inactive");
				if (p>0 && (videoPos<=0 || p<videoPos)) {
					inactiveRemote=true;
					recvOnlyRemote=true;
				}
			}
			if (inactiveRemote || recvOnlyRemote)
			{
				p=msgLower.indexOf("a=sendrecv");
				if (p>0 && (videoPos<=0 || p<videoPos)) {
					inactiveRemote=false;
					recvOnlyRemote=false;
				}
			}

			// The same four rules, applied to attributes found after the video m-line, drive
			// sendOnlyAudio and recvOnlyAudio.
			if (!sendOnlyAudio)
			{
				p=msgLower.indexOf("a=sendonly");
				if (p>0 && videoPos>0 && p>videoPos) sendOnlyAudio=true;
			}
			if (!recvOnlyAudio)
			{
				p=msgLower.indexOf("a=recvonly");
				if (p>0 && videoPos>0 && p>videoPos) recvOnlyAudio=true;
			}
			if (!sendOnlyAudio || !recvOnlyAudio)
			{
				p=msgLower.indexOf("a=inactive");  
				if (p>0&& videoPos>0 && p>videoPos) {
					sendOnlyAudio=true;
					recvOnlyAudio=true;
				}
			}
			if (sendOnlyAudio || recvOnlyAudio)
			{
				p=msgLower.indexOf("a=sendrecv");  
				if (p>0 && videoPos>0 && p>videoPos) {
					sendOnlyAudio=false;
					recvOnlyAudio=false;
				}
			}

			// Up to ten Via headers are collected; the compact "v:" form only counts before the
			// SDP limit idx.
			p=0;
			k=0;
			for (int i=0;i<10;i++)
			{
				k=msgLower.indexOf("\nvia:",p);
				if (k<=0)
				{
					k=msgLower.indexOf("\nv:",p);     //compact form
					if (k>idx) k=0;
				}
				if (k<=0) break;
				
				p=k+2;
				String addr=msg.substring(k+1,msgLower.indexOf("\r",k+3)).trim()+"\r\n";

				// The via route is taken only while via is still empty, that is, from the first
				// Via of a fresh or reset message. It is taken only for requests (codes below 26),
				// and never for ACK (6), PRACK (7) or CANCEL (5).
				if (agent.viaRouting>0 && via.length()<=0 && method>=0 && method<26)
				{
					if (method!=6 && method!=7 && method!=5) extractViaAddress(addr);
				}

				if (i==0) { via=""; firstVia=addr; }
				via+=addr;

				if (SipSettings.trackReceivedAddress>0)
				{
					int recvPos=via.indexOf("received=");
					if (recvPos>0) 
					{
						int end=via.indexOf(";",recvPos+5);
						if (end>0) 
						{
							String recv=via.substring(recvPos+9,end).trim();
							String recvAddr=agent.normalizeAddress(recv,9);
							if (recvAddr.length()>5 && recvAddr.length()<18 && recvAddr.indexOf(".")>0 && agent.isIpAddress(recvAddr))
							{
								agent.receivedAddress=recvAddr;
							}
						}
					}
				}

				// Public address detection looks only at the first Via and runs for modes 1 to 5.
				// Unless the mode is above 2, it also needs a private local IP. Mode 1 also needs
				// a registration and ignores messages from other private hosts.
				if (i==0 && agent.publicAddressMode>0 && agent.publicAddressMode<6)
				{
					boolean check=true;
					if (agent.publicAddressMode>2 || agent.isPrivateAddress(agent.getLocalIp())) 
					{
						if (agent.publicAddressMode==1)
						{
							if (agent.registered<=0) check=false;
							if (srcip.length()>0 && agent.isPrivateAddress(srcip) && !agent.sameHost(srcip,agent.getLocalIp())) 
							{
								check=false;	
							}
						}

						if (check)
						{
							int recvPos=via.indexOf("received=");
							if (recvPos>0) 
							{
								int end=via.indexOf(";",recvPos+5);
								if (end>0) {
									String recv=via.substring(recvPos+9,end).trim();
									String recvAddr=agent.normalizeAddress(recv,9);
									if (recvAddr.length()>5 && recvAddr.length()<18 && recvAddr.indexOf(".")>0 && agent.isIpAddress(recvAddr))
									{
										agent.setViaReceived(recvAddr);
										int rportPos=via.indexOf("rport=");
										if (rportPos>0) {
											int rportEnd=via.indexOf(";",rportPos+3);
											if (rportEnd>0)
											{
												recv=via.substring(rportPos+6,rportEnd);
												int port=SipSettings.toInt(recv,0);
												// The rport value is accepted when it is between 1
												// and 66999 and differs from the stored public
												// address, and the mode is 2 or the port equals the
												// session's local port.
												if (port>0 && port<67000 && (!agent.publicIp.equals(recvAddr) || agent.publicPort!=port) && (agent.publicAddressMode==2 || port==session.getLocalPort()))
												{
													boolean detect=false; 
													// In mode 1, a change away from an already-known or
													// initial public address disables detection: the
													// mode becomes 9, the public address is cleared and
													// keep-alive is stopped.
													if (agent.publicAddressMode==1 && ((agent.publicPort>0 && agent.publicPort!=port) || (agent.publicIp.length()>1 && !agent.publicIp.equals(recvAddr)) || (agent.initialPublicPort>0 && agent.initialPublicPort!=port) || (agent.initialPublicIp.length()>1 && !agent.initialPublicIp.equals(recvAddr)))) 
													{
														detect=true; 
													}

													if (detect)
													{
														agent.log(3,"EVENT,disable public address because changed from "+agent.getLocalIp()+":"+SipSettings.toStr(session.getLocalPort())+" ("+agent.initialPublicIp+":"+SipSettings.toStr(agent.initialPublicPort)+") to "+recvAddr+":"+SipSettings.toStr(port));
														agent.publicAddressMode=9;
														agent.publicIp="";
														agent.publicPort=0;
														agent.publicAddressInfo="";
														agent.previousPublicAddress=agent.currentPublicAddress;
														agent.currentPublicAddress="";
														if (agent!=null && agent.connection!=null && agent.connection.keepAlive!=null)
														{
															agent.connection.keepAlive.interval=0;
															agent.connection.keepAlive.enabled=false;
														}
													} else {
														agent.log(3,"EVENT,public address changed from "+agent.getLocalIp()+":"+SipSettings.toStr(session.getLocalPort())+" to "+recvAddr+":"+SipSettings.toStr(port));
														agent.publicIp=recvAddr;
														agent.publicPort=port;
													}
												}
											} else {
												// Without a usable rport, only mode 2 updates the
												// public IP.
												if (agent.publicAddressMode==2 && !agent.publicIp.equals(recvAddr)) 
												{
													agent.log(3,"EVENT,public ip changed2 from "+agent.getLocalIp()+" to "+recvAddr);
													agent.publicIp=recvAddr;
												}
											}
										} else {
											if (agent.publicAddressMode==2 && !agent.publicIp.equalsIgnoreCase(recvAddr)) 
											{
												agent.log(3,"EVENT,public ip changed2 from "+agent.getLocalIp()+" to "+recvAddr);
												agent.publicIp=recvAddr;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// The body is everything after the first blank line and is copied to both body and
			// content; with no blank line, both keep their previous text.
			p=msgLower.indexOf("\r\n\r\n");
			if (p>5) 
			{
				body=msg.substring(p+4).trim();
				lowerBody=body.toLowerCase();
				content=body;
			}
	        
			return true;
		}catch(Throwable e){
			agent.logError("parse message",e);
			return false;
		}
	}

	public final String userPartFromUri(String uri)
	{
		try
		{
			String username="";
			
			if (uri==null || uri.length()<=0) return "";
			
			//remove display-name
			int p=uri.indexOf("<");
			if (p>=0) uri=uri.substring(p+1);
		
			if (uri.indexOf(">")>=0) uri=uri.substring(0,uri.indexOf(">"));

			if (uri.indexOf("sip:")>=0) uri=uri.substring(uri.indexOf("sip:")+4);
			username=uri;

			//remove transport-param  .....and other stuff
			if (username.indexOf(";")>=0) username=username.substring(0,username.indexOf(";"));

			//remove headers
			if (username.indexOf("?")>=0) username=username.substring(0,username.indexOf("?"));

			return username;
		}catch(Throwable e){
			agent.logError("UsernameFromURI",e);
		}
		return uri;
	}

	/**
	 * Returns the text between the first two double quotes before '<', for example "Front Desk"
	 * from "\"Front Desk\" <sip:100@h>". An unquoted name, or a URI without '<', gives "".
	 */
	public final String displayNameFromUri(String uri)
	{
		try
		{
			String username="";
			
			if (uri==null || uri.length()<=0) return "";
			
			//take the quoted display-name
			int p=uri.indexOf("<");
			if (p>=0) 
			{
				username=uri.substring(0,p);
				
				p=username.indexOf("\"");
				if (p>=0) 
				{
					username=username.substring(p+1);
		
					p=username.indexOf("\"");
					if (p>=0) username=username.substring(0,p); else return "";
				} else return "";
			} else return "";

			p=username.indexOf("sip:");
			if (p>=0) username=username.substring(p+4);

			return username.trim();
		}catch(Throwable e){
			agent.logError("DisplayNameFromURI",e);
		}
		return "";
	}

	/**
	 * Returns "host:port" for the first transport marker found in the text, with port 5060 by
	 * default. Example: "Via: SIP/2.0/UDP host.example:5080;branch=z" gives "host.example:5080".
	 * Unlike extractViaAddress, a hostname is accepted as long as it contains a dot.
	 */
	final String viaAddressFromMessage(String message)
	{
		try
		{
			if (message==null) return "";
			if (message.length()<4) return "";

			// These markers are matched without a trailing space at 11 characters (12 for HTTP and
			// TCPS); any leftover space is removed by the trim below.
			int p=message.indexOf("SIP/2.0/UDP");
			if (p<0) 
			{
				p=message.indexOf("SIP/2.0/TCP ");
				if (p<0) p=message.indexOf("SIP/2.0/TLS ");
			}
			String addr=message;
			if (p>=0) {
				addr=addr.substring(p+11);
			} else {
				p=message.indexOf("SIP/2.0/HTTP");
				if (p<0) p=message.indexOf("SIP/2.0/TCPS");
				if (p>=0) {
					addr=addr.substring(p+12);
				} else
				{
					p=message.indexOf("SIP/2.0/TCP");
					if (p<0) p=message.indexOf("SIP/2.0/TLS");
					if (p>=0) addr=addr.substring(p+11);
				}
			}
			
			if (addr.indexOf(";")>=0) addr=addr.substring(0,addr.indexOf(";"));
			addr=addr.trim();
			if (addr.length()<3) return "";
			
			int port=-1;
			
			if (addr.indexOf(":")>0)
			{
				port=SipSettings.toInt(addr.substring(addr.indexOf(":")+1).trim(),-1);
				addr=addr.substring(0,addr.indexOf(":")).trim();
			}
			
			if (addr.length()>3 && addr.indexOf(".")>0) 
			{
				if (port<=0) port=5060;
				return addr+":"+SipSettings.toStr(port);
			}
		}catch(Throwable e){
			agent.logError("GetViaAddress",e);
		}
		return "";
	}

	public final String domainAndPortFromUri(String uri)
	{
		try
		{
			if (uri==null || uri.length()<=0) return "";
			
			if (uri.indexOf("<")>=0) uri=uri.substring(uri.indexOf("<")+1);
			if (uri.indexOf(">")>=0) uri=uri.substring(0,uri.indexOf(">"));

			if (uri.indexOf("sip:")>=0) uri=uri.substring(uri.indexOf("sip:")+4);
			
			if (uri.indexOf("@")>=0) uri=uri.substring(uri.indexOf("@")+1);
			
			//remove transport-param  .....and other stuff
			if (uri.indexOf(";")>=0) uri=uri.substring(0,uri.indexOf(";"));
			
			
			return uri.trim();
		}catch(Throwable e){
			agent.logError("DomainAndPortFromURI",e);
		}
		return "";
	}

	/**
	 * Same steps as domainAndPortFromUri, then cuts at the first ':', so the same example gives
	 * "pbx.example".
	 */
	public final String domainFromUri(String uri)
	{
		try
		{
			if (uri==null || uri.length()<=0) return "";
			
			if (uri.indexOf("<")>=0) uri=uri.substring(uri.indexOf("<")+1);
			if (uri.indexOf(">")>=0) uri=uri.substring(0,uri.indexOf(">"));

			if (uri.indexOf("sip:")>=0) uri=uri.substring(uri.indexOf("sip:")+4);
			
			if (uri.indexOf("@")>=0) uri=uri.substring(uri.indexOf("@")+1);
			
			//remove transport-param  .....and other stuff
			if (uri.indexOf(";")>=0) uri=uri.substring(0,uri.indexOf(";"));
			
			//remove port
			if (uri.indexOf(":")>=0) uri=uri.substring(0,uri.indexOf(":"));
			
			
			return uri.trim();
		}catch(Throwable e){
			agent.logError("DomainFromURI",e);
		}
		return "";
	}

	/**
	 * The domain from domainFromUri, passed through normalizeAddress.
	 */
	public final String hostFromUri(String uri)
	{
		String host=domainFromUri(uri);
		host=agent.normalizeAddress(host, 8);
		return host;
	}

	public final int portFromUri(String uri)
	{
		try
		{
			if (uri==null || uri.length()<=0) return 5060;
			
			if (uri.indexOf("<")>=0) uri=uri.substring(uri.indexOf("<")+1);
			if (uri.indexOf(">")>=0) uri=uri.substring(0,uri.indexOf(">"));

			if (uri.indexOf("sip:")>=0) uri=uri.substring(uri.indexOf("sip:")+4);
			
			if (uri.indexOf("@")>=0) uri=uri.substring(uri.indexOf("@")+1);
			
			//remove transport-param  .....and other stuff
			if (uri.indexOf(";")>=0) uri=uri.substring(0,uri.indexOf(";"));
			
			//keep the port
			if (uri.indexOf(":")>=0) uri=uri.substring(uri.indexOf(":")+1);

			return SipSettings.toInt(uri.trim(),5060);
		}catch(Throwable e){
			agent.logError("UsernameFromURI",e);
		}
		return 5060;
	}



}
