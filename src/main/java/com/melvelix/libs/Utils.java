package com.melvelix.libs;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Lower-case hex MD5 of the text's UTF-8 bytes. Every caller passes null as the second
	 * argument.
	 */
	public static String MD5Hash(String text, String unused) {
		try {
			// A null text throws NullPointerException. MD5 is required of every Java platform, so
			// the catch below is not expected to run.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masked to 0..255 so each byte gives exactly two digits, e.g. byte -1 gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String Date2String(String pattern, long millis) {
		// A new formatter each call, since SimpleDateFormat instances are not thread-safe. The
		// default locale and time zone apply.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public static String Date2StringNow(String pattern) {
		return Date2String(pattern, System.currentTimeMillis());
	}

	/**
	 * The pieces of text between separators, each converted to type (String as it is, other
	 * types through their static valueOf(String)). Empty pieces are left out unless keepEmpty.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> String2List(String text, String separator, Class<T> type, boolean keepEmpty) throws Exception {
		List<T> list = new ArrayList<T>();
		// Throws NoSuchMethodException when type has no public static valueOf(String). A piece
		// valueOf rejects fails through invoke.
		Method valueOf = type == String.class ? null : type.getMethod("valueOf", String.class);
		// quote makes separators like "|" or "." literal. Limit -1 keeps trailing empty pieces:
		// ",a,,b," gives "", "a", "", "b", "", so ["a","b"], or all five with keepEmpty.
		for (String piece : text.split(Pattern.quote(separator), -1)) {
			if (piece.length() == 0 && !keepEmpty) {
				continue;
			}
			list.add(valueOf == null ? (T) piece : (T) valueOf.invoke(null, piece));
		}
		return list;
	}
}
