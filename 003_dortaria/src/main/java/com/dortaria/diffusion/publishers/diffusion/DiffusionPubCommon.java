package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.api.APIException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Common utilities for the DiffusionPublisher node.
 */
public abstract class DiffusionPubCommon {

	/**
	 * Pre-calculated URL-encoded form of the dot character.
	 */
	public static final String URL_ENCODED_DOT = URLEncode('.');

	/**
	 * Domain under which we create MBeans
	 */
	public static final String MBEAN_DOMAIN = "com.dortaria.diffusion";

	/**
	 * % -encode any character of reservedChars which occurs in s. This
	 * encoding method is used to, for example, hex encode '/', which is a
	 * reserved character in Diffusion.
	 * 
	 * @param s
	 *            the string to encode
	 * @param reservedChars
	 *            the reserved characters to be encoded
	 * @return the encoded String
	 */
	public static String urlEncode(String s, String reservedChars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); ++i) {

			final char currentChar = s.charAt(i);
			if (reservedChars.indexOf(currentChar) != -1) {
				// % encode this character
				sb.append(URLEncode(currentChar));
			} else {
				sb.append(currentChar);
			}
		}

		return sb.toString();
	}

	/**
	 * Encode a single character c to &#039;%XY&#039; (where XY is uppercase
	 * hexadecimal for val(c)).
	 * 
	 * @param c
	 *            char to be UC %-encoded
	 * @return the new string
	 */
	private static String URLEncode(char c) {
		return String.format("%c%02X", '%', (int) c);
	}

	/**
	 * Join all strings of array s with separator sep.
	 * 
	 * @param sep
	 *            the separator to join the array with
	 * @param s
	 *            the array of strings
	 * @return the new String
	 */
	public static String join(String sep, Object[] s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length; ++i) {
			sb.append(i > 0 ? sep : "").append(s[i]);
		}

		return sb.toString();
	}

	/**
	 * Copy the input stream to the output stream.
	 * 
	 * @param is
	 *            The input stream to read from
	 * @param os
	 *            The output stream to write to
	 * @throws IOException
	 *             if a read or write error occurs
	 */
	public static void spool(InputStream is, OutputStream os)
			throws IOException {
		if (is == null) {
			throw new IOException("is == null");
		}
		if (os == null) {
			throw new IOException("os == null");
		}

		int n;
		byte[] buff = new byte[1024];

		while (-1 != (n = is.read(buff))) {
			os.write(buff, 0, n);
		}
	}

	/**
	 * URL encode a string.
	 * 
	 * @param value
	 *            The string to be encoded
	 * @return The encoded string
	 * @throws APIException
	 *             If a supporting character encoding is not available
	 */
	public static String urlEncode(String value) throws APIException {
		try {
			return URLEncoder.encode(value, "UTF-8").replace(".", URL_ENCODED_DOT);

		} catch (UnsupportedEncodingException ex) {
			throw new APIException("Cannot URL encode string ", ex);

		}
	}

	/**
	 * Decode a URL encoded string.
	 * 
	 * @param value
	 *            The string to be decoded
	 * @return The decoded string
	 * @throws APIException
	 *             If a supporting character encoding is not available
	 */
	public static String urlDecode(String value) throws APIException {
		try {
			return URLDecoder.decode(value, "UTF-8");

		} catch (UnsupportedEncodingException ex) {
			throw new APIException("Cannot URL decode string ", ex);

		}
	}

	/**
	 * Return the basename of the topic, i.e. "name" for "topic/sub-topic/name",
	 * which is basically the node name for the node (it's sufficiently
	 * different from the Topic API node name so that it's worth distinguishing
	 * between the two).
	 * 
	 * @param topicName
	 *            the topicName for which to find the basename
	 * @return the basename of the top topic
	 */
	public static String topicBaseName(String topicName) {
		int i = topicName.lastIndexOf('/');
		if (i == -1) {
			return topicName;
		}
		return topicName.substring(i + 1);
	}

	/**
	 * Return the parent topic name of the topic, i.e. "topic/sub-topic" for
	 * "topic/sub-topic/name"
	 * 
	 * @param topicName
	 *            the name for which to find the parent
	 * @return the parent topic of the given topic
	 */
	public static String topicParentName(String topicName) {
		int i = topicName.lastIndexOf('/');
		if (i == -1) {
			return topicName;
		}
		return topicName.substring(0, i);
	}

	/**
	 * Replace Diffusion internal delimiter characters in a message with
	 * printable markers.
	 * 
	 * @param message
	 *            The edit message
	 * @return The message with control characters encoded
	 */
	public static CharSequence encodeDiffusionCharacters(CharSequence message) {

		StringBuffer sb = new StringBuffer(message.length());

		for (int i = 0; i < message.length(); i++) {

			char c = message.charAt(i);

			switch (c) {
			case '\u0000':
				sb.append("<MD>");
				break;
			case '\u0001':
				sb.append("<RD>");
				break;
			case '\u0002':
				sb.append("<FD>");
				break;
			default:
				sb.append(c);
			}
		}
		return sb;
	}

	/**
	 * Check two objects for equality
	 * 
	 * @param o1
	 *            the first object, may be null
	 * @param o2
	 *            the second object, may be null
	 * @return true if the objects are equal
	 */
	public static boolean equals(Object o1, Object o2) {
		return (o1 == null) ? null == o2 : o1.equals(o2);
	}

}
