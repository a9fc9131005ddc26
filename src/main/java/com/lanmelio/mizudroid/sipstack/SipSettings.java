/*
 * Holds the agent's configuration and running state as public fields, plus parsing helpers for
 * numbers, addresses and tokens that the parser, the endpoint and the engine share. The
 * constructor replays every "mparam_" preference through applyParameter, which finds a public
 * field by name through reflection and converts the text to that field's type. persistParameter
 * stores values under the same prefix so they are applied again on the next start. Logging goes to
 * Android's Log under the tag "sipstack", filtered by logLevel, and notifyStatus only logs unless
 * a subclass overrides it.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Map;

/**
 * The agent's settings and state, shared by the endpoint, the engine and the parser.
 * PhoneService subclasses it to route notifyStatus to the app.
 */
public class SipSettings {
	public static int presenceMode=0;
	public static boolean chatSmsEnabled=false;
	public static int trackReceivedAddress=0;

	public String serverIp="";
	public int serverPort=5060;
	public String username="";
	/**
	 * Messages with a level at or below this value are logged; at 3, levels 1 to 3 pass, so the
	 * level 5 datagram dumps are off.
	 */
	public int logLevel=3;
	public SipEndpoint connection=null;

	//server recognition
	public boolean knownServer=false;
	public boolean vendorServer=false;
	public boolean searchWholeMessage=false;
	public String serverMarker1="";
	public String serverMarker2="";
	public String serverMarker3="";
	public int serverLevel=0;

	//call handling
	public String recordingStatus="";
	public int ringTimeout=60000;
	public int handleReplaces=1;
	public String replacesCallId="";
	public String replacesToTag="";
	public String replacesFromTag="";
	public long replacesTime=0;
	public int compactRoutes=0;
	public int useLastConnection=0;
	public int srtpMode=0;
	public boolean screenShare=false;
	public String authUri="";
	public int callCount=0;

	//notifications: rating, credit, voicemail
	public int notifyEnabled=1;
	public String lastRating="";
	public long lastRatingTime=0;
	public String ratingText="";
	public String lastCredit="";
	public long lastCreditTime=0;
	public String creditText="";
	public int mwiMode=0;
	public int voicemailCount=0;
	public int voicemailState=0;
	public String voicemailAccount="";

	//addresses
	public int viaRouting=0;
	public int registered=0;
	public String receivedAddress="";
	public int publicAddressMode=0;
	public String publicIp="";
	public int publicPort=0;
	public String initialPublicIp="";
	public int initialPublicPort=0;
	public String publicAddressInfo="";
	public String previousPublicAddress="";
	public String currentPublicAddress="";

	//audio levels measured by the voice activity detector
	public long outLevelSum=0;
	public int outLevelCount=0;
	public int outLevelMax=0;
	public boolean outLevelSet=false;
	public long inLevelSum=0;
	public int inLevelCount=0;
	public int inLevelMax=0;
	public boolean inLevelSet=false;

	SharedPreferences prefs=null;

	public SipSettings(Context ctx)
	{
		try
		{
			// Without a context there are no preferences: no saved parameters are applied, and
			// saveSetting does nothing.
			if (ctx==null) return;
			prefs=PreferenceManager.getDefaultSharedPreferences(ctx);
			//parameters the server asked to keep (X-MParamP)
			for (Map.Entry<String,?> e : prefs.getAll().entrySet())
			{
				// A stored "mparam_logLevel" of "5" sets logLevel to 5, because substring(7)
				// strips the prefix.
				if (e.getKey().startsWith("mparam_")) applyParameter(e.getKey().substring(7),String.valueOf(e.getValue()),true);
			}
		}catch(Throwable e){
			logError("SipSettings",e);
		}
	}

	public static long now()
	{
		return System.currentTimeMillis();
	}

	public static long getTickCount()
	{
		return now();
	}

	public static int toInt(String text,int def)
	{
		try
		{
			// Null, blank text and non-numbers all give def, because any Throwable is caught.
			return Integer.parseInt(text.trim());
		}catch(Throwable e){
			return def;
		}
	}

	public static String toStr(int value)
	{
		return Integer.toString(value);
	}

	public static String intToStr(int value)
	{
		return Integer.toString(value);
	}

	public static String floatToStr(float value)
	{
		return Float.toString(value);
	}

	/** The first whole number in the text, 0 if none. */
	public static int parseNumber(String text)
	{
		if (text==null) return 0;
		int p=0;
		while (p<text.length() && !Character.isDigit(text.charAt(p))) p++;
		int e=p;
		while (e<text.length() && Character.isDigit(text.charAt(e))) e++;
		// "Expires: 3600;x" gives 3600. Text without a digit gives an empty substring and so 0,
		// and a digit run too long for an int also gives 0.
		return toInt(text.substring(p,e),0);
	}

	public String tokenBefore(String text,String sep,boolean whole)
	{
		int p=text.indexOf(sep);
		// tokenBefore("a;b", ";") gives "a". Without the separator, it gives the whole text when
		// whole is set, and "" otherwise.
		if (p<0) return whole?text:"";
		return text.substring(0,p);
	}

	public String tokenAfter(String text,String sep,boolean whole)
	{
		int p=text.indexOf(sep);
		// tokenAfter("a;b", ";") gives "b", with the same rule when the separator is missing.
		if (p<0) return whole?text:"";
		return text.substring(p+sep.length());
	}

	public String firstWord(String text,String sep)
	{
		return tokenBefore(text,sep,true);
	}

	public String afterFirstWord(String text,String sep)
	{
		return tokenAfter(text,sep,false);
	}

	/** The host or IPv4 address without brackets or port, "" if it is not an address; caller only names the caller in the log. */
	public String normalizeAddress(String addr,int caller)
	{
		try
		{
			String a=addr==null?"":addr.replaceAll("[\\[\\]<>]","").trim();
			if (a.indexOf(":")>0 && a.indexOf(":")==a.lastIndexOf(":")) a=a.substring(0,a.indexOf(":")).trim();
			// Only letters, digits, dots and hyphens pass.
			if (a.matches("[A-Za-z0-9.-]+")) return a;
			log(5,"WARNING,not an address ("+toStr(caller)+"): "+addr);
		}catch(Throwable e){
			logError("normalizeAddress",e);
		}
		return "";
	}

	public boolean isIpAddress(String addr)
	{
		// The pattern requires four dot-separated groups of 1 to 3 digits.
		if (addr==null || !addr.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
		for (String part : addr.split("\\.")) if (toInt(part,256)>255) return false;
		return true;
	}

	public boolean isPrivateAddress(String addr)
	{
		if (!isIpAddress(addr)) return false;
		String[] b=addr.split("\\.");
		int a0=toInt(b[0],0), a1=toInt(b[1],0);
		// Only these four ranges count: 10/8, 127/8, 172.16 to 172.31, and 192.168.
		return a0==10 || a0==127 || (a0==172 && a1>=16 && a1<=31) || (a0==192 && a1==168);
	}

	public boolean isOwnAddress(String addr)
	{
		// An empty addr is never treated as own, even while localIp or publicIp is still empty.
		return addr.length()>0 && (addr.equals(getLocalIp()) || addr.equals(publicIp));
	}

	public boolean sameHost(String a,String b)
	{
		String x=normalizeAddress(a,10);
		// Two unusable addresses both normalize to "" and are therefore not the same host; the
		// comparison ignores case.
		return x.length()>0 && x.equalsIgnoreCase(normalizeAddress(b,10));
	}

	public String getLocalIp()
	{
		return connection==null?"":connection.localIp;
	}

	public void setViaReceived(String addr)
	{
		receivedAddress=addr;
	}

	public String getUserAgent()
	{
		return "JalvolioPhone/1.0";
	}

	public String decodeValue(String value)
	{
		try
		{
			// Text that does not decode is returned unchanged.
			return URLDecoder.decode(value,"UTF-8");
		}catch(Throwable e){
			return value;
		}
	}

	/** Sets the public field of that name, if there is one. */
	public void applyParameter(String name,String value,boolean persisted)
	{
		try
		{
			// getField finds only public fields, including the static ones above. An unknown name
			// is logged as a warning.
			Field f=SipSettings.class.getField(name);
			Class<?> t=f.getType();
			// An int keeps its current value when the text is not a number, and a bad long throws
			// and is logged as an error. A boolean is true only for "1" or "true", and fields of
			// other types are left unchanged without a log entry.
			if (t==int.class) f.setInt(this,toInt(value,f.getInt(this)));
			else if (t==long.class) f.setLong(this,Long.parseLong(value.trim()));
			else if (t==boolean.class) f.setBoolean(this,value.equals("1") || value.equalsIgnoreCase("true"));
			else if (t==String.class) f.set(this,value);
			else return;
			log(4,"EVENT,parameter "+name+" set to "+value+(persisted?" (saved)":""));
		}catch(NoSuchFieldException e){
			log(4,"WARNING,unknown parameter "+name);
		}catch(Throwable e){
			logError("applyParameter",e);
		}
	}

	public void persistParameter(String name,String value)
	{
		saveSetting("mparam_"+name,value);
	}

	public void saveSetting(String name,String value)
	{
		try
		{
			// apply writes the preference in the background without reporting failure.
			if (prefs!=null) prefs.edit().putString(name,value).apply();
		}catch(Throwable e){
			logError("saveSetting",e);
		}
	}

	public boolean isInCall()
	{
		// True only after the current call has been answered; a ringing call does not count.
		return connection!=null && connection.engine!=null && connection.engine.answered;
	}

	public void log(int level,String text)
	{
		if (level<=logLevel) Log.i("sipstack",text);
	}

	public void logError(String where,Throwable e)
	{
		Log.e("sipstack","ERROR,"+where,e);
	}

	/** Reports to the app, comma-separated ("PRESENCE,user,state", "CALL,code,text", "MWI,..."). */
	public void notifyStatus(String text)
	{
		log(2,"STATUS,"+text);
	}
}
