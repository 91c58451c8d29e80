/*
 * Checks a license key against the device id. The key text is parsed into two 32-bit words and run
 * through XTEA decryption with the class key. The resulting 64-bit value, as upper-case hex, must
 * equal the device id with colons removed and upper-cased.
 */
package com.ixverex.sales;

import android.content.Context;

import java.util.Locale;

public class KeyVerifier
{
	// Placeholder XTEA key
	private static final int[] key = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

	/**
	 * XTEA decryption of one 64-bit block held as two ints, running 32 rounds backwards from the
	 * final sum; v is overwritten in place.
	 */
	private static void decipherBlock(int[] v, int[] key)
	{
		int DELTA = 0x9e3779b9;
		int n = 32;
		int sum = DELTA * n;
		int y = v[0];
		int z = v[1];
		for(int i = 0 ; i < n ; i++)
		{
			z -= (y << 4 ^ y >> 5) + y ^ sum + key[sum >> 11 & 3];
			sum -= DELTA;
			y -= (z << 4 ^ z >> 5) + z ^ sum + key[sum & 3];
		}
		v[0] = y;
		v[1] = z;
	}

	private static String decryptKey(String str, int[] key)
	{
		int v[] = new int[2];
		// Expects 17 characters: 8 hex digits, one separator character that is never checked, then
		// 8 more. Parsing as long lets values above 0x7FFFFFFF parse before the cast to int.
		if(str.length() != 17) return null;
		try
		{
			long num = Long.parseLong(str.substring(0, 8), 16);
			v[0] = (int)num;
			num = Long.parseLong(str.substring(9), 16);
			v[1] = (int)num;
		}
		catch(NumberFormatException e)
		{
			return null;
		}
		decipherBlock(v, key);
		// The mask keeps the low word from sign-extending over the high word.
		long u = v[1] & 0xFFFFFFFFL;
		long mask = (long)v[0] << 32;
		long value = mask | u;
		return Long.toHexString(value).toUpperCase(Locale.ENGLISH);
	}

	public static boolean isValidKey(Context context, String key_text)
	{
		String plain_key = decryptKey(key_text, key);
		if(plain_key == null) return false;
		int key_length = plain_key.length();
		String expected_id = AppUtils.getDeviceId(context).replace(":", "").toUpperCase(Locale.ENGLISH);
		int id_length = expected_id.length();
		// toHexString drops leading zeros, so they are put back until the result is as long as the
		// id; e.g. a 10-digit result against a 12-character id gets two zeros in front.
		if(key_length < id_length)
			plain_key = "000000000000000".substring(key_length, id_length) + plain_key;
		return plain_key.equals(expected_id);
	}
}
