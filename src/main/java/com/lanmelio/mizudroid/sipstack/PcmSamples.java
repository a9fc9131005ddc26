/*
 * Reads and writes one signed 16-bit sample at a byte offset, low byte first; off+1 must lie
 * inside the array.
 */
package com.lanmelio.mizudroid.sipstack;

/**
 * 16-bit little-endian PCM samples in a byte array.
 */
public final class PcmSamples {
	public static short readShort(byte[] b,int off)
	{
		return (short)((b[off]&0xff)|(b[off+1]<<8));
	}

	public static void writeShort(short value,byte[] b,int off)
	{
		b[off]=(byte)value;
		b[off+1]=(byte)(value>>8);
	}
}
