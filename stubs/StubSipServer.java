/*
 * Answers each UDP request at once from the fixed table, with no registration, authentication or
 * transaction state. A user missing from the table counts as closed, and each SUBSCRIBE gets one
 * NOTIFY and never a later one. The To tag comes from the Call-ID's hash, so it stays the same for
 * every response of one call.
 */
package stubs;

/*
 * STAND-IN for the SIP server the phone talks to (registrar/proxy/presence server), plus the HTTP
 * callback server. Not part of the app. It listens on 127.0.0.1 only and parses what it receives:
 *   SUBSCRIBE -> 200, then a NOTIFY (Event: presence, PIDF body with the user's state from the table:
 *                closed/idle/away/open; "busy" counts as open)
 *   INVITE    -> 100, 180, and after ringMs 200 with SDP (486 for a user marked busy)
 *   ACK       -> taken;  BYE, MESSAGE -> 200;  CANCEL -> 200 and 487 on the ringing INVITE
 *   HTTP GET  -> 200; its query is recorded and printed
 * Each request line it takes is printed and kept in `received`.
 * Run: java stubs/StubSipServer.java <udpPort> <table like "100=open,200=closed,300=busy"> [httpPort]
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StubSipServer {
	public final List<String> received=Collections.synchronizedList(new ArrayList<String>());
	public final List<String> callbacks=Collections.synchronizedList(new ArrayList<String>());
	public long ringMs=1500;

	final Map<String,String> table=new HashMap<String,String>();
	final Map<String,String> ringing=Collections.synchronizedMap(new HashMap<String,String>()); //call-id -> INVITE
	final ScheduledExecutorService timer=Executors.newSingleThreadScheduledExecutor();
	final int udpPort;
	final int httpPortWanted;
	DatagramSocket socket;
	HttpServer http;
	int seq=1;

	/** httpPort -1: no HTTP server; 0: any free port. */
	public StubSipServer(int udpPort,String presenceTable,int httpPort)
	{
		this.udpPort=udpPort;
		httpPortWanted=httpPort;
		for (String entry : presenceTable.split(","))
		{
			String[] kv=entry.split("=");
			if (kv.length==2) table.put(kv[0].trim(),kv[1].trim().toLowerCase());
		}
	}

	public static void main(String[] args) throws Exception
	{
		StubSipServer s=new StubSipServer(Integer.parseInt(args[0]),args.length>1?args[1]:"",args.length>2?Integer.parseInt(args[2]):-1);
		s.start();
		System.out.println("stub SIP server on 127.0.0.1:"+s.getPort()+(s.http!=null?", HTTP callback on 127.0.0.1:"+s.getHttpPort():""));
	}

	public void start() throws IOException
	{
		socket=new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(),udpPort));
		Thread t=new Thread(this::loop,"stub-sip");
		t.start();
		if (httpPortWanted<0) return;
		http=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),httpPortWanted),0);
		http.createContext("/",ex -> {
			String q=String.valueOf(ex.getRequestURI().getRawQuery());
			callbacks.add(q);
			System.out.println("HTTP GET "+ex.getRequestURI().getPath()+"?"+q);
			byte[] b="OK\n".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200,b.length);
			try (OutputStream os=ex.getResponseBody()) { os.write(b); }
		});
		http.start();
	}

	public void stop()
	{
		socket.close();
		timer.shutdownNow();
		if (http!=null) http.stop(0);
	}

	public int getPort() { return socket.getLocalPort(); }

	public int getHttpPort() { return http==null?-1:http.getAddress().getPort(); }

	void loop()
	{
		byte[] buf=new byte[65535];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket p=new DatagramPacket(buf,buf.length);
				socket.receive(p);
				handle(new String(p.getData(),0,p.getLength(),StandardCharsets.UTF_8),p.getSocketAddress());
			}catch(Throwable e){
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	/** First value of a header (full or compact name), "" if missing. */
	static String header(String msg,String name,String compact)
	{
		for (String line : msg.split("\r\n"))
		{
			if (line.isEmpty()) break;
			int c=line.indexOf(':');
			if (c<=0) continue;
			String n=line.substring(0,c).trim();
			if (n.equalsIgnoreCase(name) || n.equalsIgnoreCase(compact)) return line.substring(c+1).trim();
		}
		return "";
	}

	static String userOf(String uri)
	{
		int s=uri.indexOf("sip:");
		String u=s>=0?uri.substring(s+4):uri;
		int e=0;
		while (e<u.length() && "@;>: ".indexOf(u.charAt(e))<0) e++;
		return u.substring(0,e);
	}

	void handle(String msg,SocketAddress from) throws IOException
	{
		if (msg.trim().isEmpty()) return; //keep-alive
		String line=msg.substring(0,msg.indexOf("\r\n")>0?msg.indexOf("\r\n"):msg.length());
		if (line.startsWith("SIP/2.0")) return; //a response to our NOTIFY
		received.add(line);
		System.out.println(line);
		String method=line.split(" ")[0];
		String user=userOf(line.split(" ").length>1?line.split(" ")[1]:"");
		String callId=header(msg,"Call-ID","i");
		String tag="stub"+Integer.toHexString(callId.hashCode());
		if (method.equals("SUBSCRIBE"))
		{
			send(response(msg,200,"OK",tag,""),from);
			send(notify(msg,user,tag),from);
		} else if (method.equals("INVITE"))
		{
			send(response(msg,100,"Trying","",""),from);
			if ("busy".equals(table.get(user))) { send(response(msg,486,"Busy Here",tag,""),from); return; }
			send(response(msg,180,"Ringing",tag,""),from);
			ringing.put(callId,msg);
			timer.schedule(() -> {
				if (ringing.remove(callId)==null) return;
				String sdp="v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=stub\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";
				// This 200 goes out once and is never resent, while RFC 3261 has the answering
				// side resend it until the ACK comes; an ACK is only recorded.
				try { send(response(msg,200,"OK",tag,sdp),from); } catch(IOException e) { e.printStackTrace(); }
			},ringMs,TimeUnit.MILLISECONDS);
		} else if (method.equals("ACK"))
		{
			return;
		} else if (method.equals("CANCEL"))
		{
			send(response(msg,200,"OK",tag,""),from);
			String invite=ringing.remove(callId);
			if (invite!=null) send(response(invite,487,"Request Terminated",tag,""),from);
		} else if (method.equals("BYE") || method.equals("MESSAGE"))
		{
			send(response(msg,200,"OK",tag,""),from);
		} else
		{
			// REGISTER and OPTIONS land here with 405, while a real registrar answers REGISTER
			// with 200 or an authentication challenge.
			send(response(msg,405,"Method Not Allowed",tag,""),from);
		}
	}

	/** A response built from the request's Via lines, From, To (with our tag), Call-ID and CSeq. */
	String response(String req,int code,String reason,String tag,String sdp)
	{
		StringBuilder b=new StringBuilder("SIP/2.0 "+code+" "+reason+"\r\n");
		for (String line : req.split("\r\n"))
		{
			if (line.isEmpty()) break;
			if (line.toLowerCase().startsWith("via:") || line.toLowerCase().startsWith("v:")) b.append(line).append("\r\n");
		}
		String to=header(req,"To","t");
		if (tag.length()>0 && to.toLowerCase().indexOf("tag=")<0) to+=";tag="+tag;
		b.append("From: ").append(header(req,"From","f")).append("\r\nTo: ").append(to)
			.append("\r\nCall-ID: ").append(header(req,"Call-ID","i")).append("\r\nCSeq: ").append(header(req,"CSeq",""))
			.append("\r\nServer: stub-sip-server\r\n");
		if (code==200 && header(req,"CSeq","").toUpperCase().endsWith("INVITE")) b.append("Contact: <sip:"+userOf(header(req,"To","t"))+"@127.0.0.1:"+getPort()+">\r\n");
		if (sdp.length()>0) b.append("Content-Type: application/sdp\r\n");
		b.append("Content-Length: ").append(sdp.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(sdp);
		return b.toString();
	}

	String notify(String sub,String user,String tag)
	{
		String state=table.containsKey(user)?table.get(user):"closed";
		String basic=state.equals("closed")?"closed":"open";
		String body="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:"+user+"@127.0.0.1\">"
				+"<tuple id=\"t1\"><status><basic>"+basic+"</basic></status><note>"+state+"</note></tuple></presence>\r\n";
		String target=header(sub,"Contact","m").replaceAll("[<>]","");
		String expires=header(sub,"Expires","");
		String subState="0".equals(expires)?"terminated;reason=timeout":"active;expires="+(expires.isEmpty()?"3600":expires);
		return "NOTIFY "+target+" SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:"+getPort()+";branch=z9hG4bKstub"+(seq++)+"\r\nMax-Forwards: 70\r\n"
				+"From: "+header(sub,"To","t")+";tag="+tag+"\r\nTo: "+header(sub,"From","f")+"\r\nCall-ID: "+header(sub,"Call-ID","i")+"\r\nCSeq: 1 NOTIFY\r\n"
				+"Event: presence\r\nSubscription-State: "+subState+"\r\nContact: <sip:"+user+"@127.0.0.1:"+getPort()+">\r\n"
				+"Content-Type: application/pidf+xml\r\nContent-Length: "+body.getBytes(StandardCharsets.UTF_8).length+"\r\n\r\n"+body;
	}

	void send(String text,SocketAddress to) throws IOException
	{
		byte[] b=text.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(b,b.length,to));
	}
}
