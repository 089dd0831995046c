package com.jalrafen.audiobible.messaging.adm;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The checksum ADM sends with a message in "adm_message_md5": the extras sorted by key, written as
 * key:value pairs joined by commas, hashed with MD5 (UTF-8) and Base64-encoded.
 */
public class MD5ChecksumCalculator
{
	public String calculateChecksum(final Map<String, String> data)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet())
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(entry.getKey()).append(':').append(entry.getValue());
		}
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
