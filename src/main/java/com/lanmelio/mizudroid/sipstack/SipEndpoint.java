/*
 * Owns the UDP link to the SIP server. The constructor opens a non-blocking DatagramChannel
 * connected to the server, registers it with a selector, records the local address and then
 * creates the PhoneCore bound to it. send writes one datagram, receive waits on the selector and
 * reads one, and close releases both. If opening fails, whatever was opened is closed,
 * SipStackException is thrown, and no engine is created.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;

/**
 * The UDP endpoint towards the SIP server: one DatagramChannel connected to serverIp:serverPort.
 */
public final class SipEndpoint {
	public SipSettings settings=null;
	public PhoneCore engine=null;
	public KeepAlive keepAlive=new KeepAlive();

	/** Keep-alives towards the server: sent every interval ms while enabled. */
	public static final class KeepAlive {
		public long interval=25000;
		public boolean enabled=true;
	}

	DatagramChannel channel=null;
	Selector selector=null;
	String localIp="";
	int localPort=0;
	String lastSourceIp="";
	/**
	 * 65535 bytes covers the largest UDP payload; a longer datagram would be cut to the buffer
	 * size.
	 */
	final ByteBuffer inBuffer=ByteBuffer.allocate(65535);

	public SipEndpoint(SipSettings s) throws SipStackException
	{
		settings=s;
		try
		{
			InetSocketAddress server=new InetSocketAddress(s.serverIp,s.serverPort);
			// An unresolvable host is reported here as an IOException, before any channel is
			// opened.
			if (server.isUnresolved()) throw new IOException("unresolved address");
			channel=DatagramChannel.open();
			// Connecting fixes the peer, so write needs no address and the channel only receives
			// from the server. It also binds a local port, which is read below.
			channel.connect(server);
			channel.configureBlocking(false);
			selector=Selector.open();
			channel.register(selector,SelectionKey.OP_READ);
			InetSocketAddress local=(InetSocketAddress)channel.getLocalAddress();
			localIp=local.getAddress().getHostAddress();
			localPort=local.getPort();
		}catch(Throwable e){
			close();
			throw new SipStackException("cannot open the channel to "+s.serverIp+":"+SipSettings.toStr(s.serverPort)+": "+e);
		}
		// The settings point to this endpoint only after the channel is open.
		s.connection=this;
		engine=new PhoneCore(this);
		s.log(3,"EVENT,endpoint "+localIp+":"+SipSettings.toStr(localPort)+" towards "+s.serverIp+":"+SipSettings.toStr(s.serverPort));
	}

	public int getLocalPort()
	{
		return localPort;
	}

	void send(String text) throws IOException
	{
		settings.log(5,"EVENT,send:\r\n"+text);
		channel.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** Waits up to timeout ms for a datagram; its text, or null. The sender's address goes to lastSourceIp. */
	String receive(long timeout) throws IOException
	{
		selector.select(timeout);
		// Keys are cleared on every call, and the read is tried even after a timeout.
		selector.selectedKeys().clear();
		inBuffer.clear();
		SocketAddress from=channel.receive(inBuffer);
		// A null sender means no datagram was waiting.
		if (from==null) return null;
		lastSourceIp=((InetSocketAddress)from).getAddress().getHostAddress();
		inBuffer.flip();
		// flip sets the limit to the datagram length, so only the bytes received are decoded.
		String text=new String(inBuffer.array(),0,inBuffer.limit(),StandardCharsets.UTF_8);
		settings.log(5,"EVENT,received from "+lastSourceIp+":\r\n"+text);
		return text;
	}

	void close()
	{
		try
		{
			if (selector!=null) selector.close();
			if (channel!=null) channel.close();
		}catch(Throwable e){
			settings.logError("close endpoint",e);
		}
	}
}
