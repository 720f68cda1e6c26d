/*
 * Encodes by rotating each byte left by three bits and then XORing it with KEY. Decoding undoes
 * the XOR and then rotates right by three, so the two are exact inverses and the output length
 * always equals the input length.
 */
package com.valrevo.dj.utils;

/**
 * The encoding of the wallpaper index data on the server and in the local cache: each byte is
 * turned on its own, so any chunk of a file can be encoded or decoded apart from the rest.
 */
public class XMEnDecrypt {
	private static final int KEY = 0x5A;

	public static byte[] XMEncryptString(byte[] bsIn) {
		byte[] bsOut = new byte[bsIn.length];
		for (int i = 0; i < bsIn.length; i++) {
			// Masking to 0-255 keeps the sign bit out of the rotation; 0x81 rotates to 0x0C before
			// the XOR.
			int b = bsIn[i] & 0xFF;
			bsOut[i] = (byte) (((b << 3) | (b >>> 5)) ^ KEY);
		}
		return bsOut;
	}

	public static byte[] XMDecryptString(byte[] bsIn) {
		byte[] bsOut = new byte[bsIn.length];
		for (int i = 0; i < bsIn.length; i++) {
			int b = (bsIn[i] ^ KEY) & 0xFF;
			bsOut[i] = (byte) ((b >>> 3) | (b << 5));
		}
		return bsOut;
	}
}
