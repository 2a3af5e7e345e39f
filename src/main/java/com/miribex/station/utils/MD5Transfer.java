/*
 * Two entry points, one for a string and one for a file, both feed a MessageDigest and share toHex
 * for the text form.
 */
package com.miribex.station.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex strings of 32 characters.
 */
public class MD5Transfer
{
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	/**
	 * MD5 of the string's UTF-8 bytes, e.g. "" gives d41d8cd98f00b204e9800998ecf8427e.
	 */
	public static String MD5(String str)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return toHex(digest.digest(str.getBytes("UTF-8")));
		}
		catch (NoSuchAlgorithmException e)
		{
			// MD5 and UTF-8 are required on every Java platform, so these catches only turn
			// checked exceptions into unchecked ones; a null str throws NullPointerException.
			throw new IllegalStateException(e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * MD5 of the file's bytes; null when the file does not exist or cannot be read.
	 */
	public static String fileMD5(String path)
	{
		File file = new File(path);
		if (!file.isFile())
		{
			return null;
		}
		InputStream in = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// Reading in 8 KB chunks keeps large files out of memory; a read error part way
			// returns null rather than a digest of part of the file.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1)
			{
				digest.update(buffer, 0, len);
			}
			return toHex(digest.digest());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			// Each byte gives two digits, high nibble first; the mask undoes sign extension, so
			// byte -1 (0xff) gives "ff" and 0x0a gives "0a".
			sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}
}
