package com.evledor.mobile.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils
{
	private final static String TAG = "StringUtils";

	public static class Charsets
	{
		/**
		 * DEFAULT, UTF8 and USASCII are compile-time constant strings, so using them here before
		 * their declaration is valid.
		 */
		public static final Charset LATIN1_CHARSET   = Charset.forName(DEFAULT);
		public static final Charset UTF8_CHARSET     = Charset.forName(UTF8);
		public static final Charset US_ASCII_CHARSET = Charset.forName(USASCII);
	}

	public final static int BEFORE = -1;
	public final static int EQUAL = 0;
	public final static int AFTER = 1;

	public final static int INVALID = -100;

	/**
	 * Holds 36 characters; randomAlphanumeric draws with nextInt(36), so that bound must change
	 * with this string.
	 */
	static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private static final int NOT_FOUND_INDEX = -1;

	private static final Random RANDOM = new Random();

	private static final String DEFAULT = "ISO-8859-1";
	private static final String UTF8    = "UTF-8";
	private static final String USASCII = "US-ASCII";

	/** Orders strings naturally, with null placed before any non-null string. */
	public static final Comparator<String> NULLS_FIRST_COMPARATOR = new Comparator<String>()
	{
		@Override
		public int compare(final String lhs, final String rhs)
		{
			// This also covers both values being null, so at most one of the checks below can see
			// a null.
			if (Objects.equals(lhs, rhs))
			{
				return EQUAL;
			}

			if (lhs == null)
			{
				return BEFORE;
			}

			if (rhs == null)
			{
				return AFTER;
			}

			return lhs.compareTo(rhs);
		}
	};

	/**
	 * Returns new shallow copy of list of Strings.
	 */
	public static ArrayList<String> copyList(final ArrayList<String> fromList)
	{
	    // fromList must be non-null. The copy shares the String objects with the source list.
	    final ArrayList<String> toList = new ArrayList<String>(fromList.size());
	    toList.addAll(fromList);
	    return toList;
	}

 /**
  * Returns list of non-null, non-empty strings from given array of strings; logs a warning
  * when some items were skipped.
  */
	public static ArrayList<String> toNonEmptyList(final String[] inArray)
	{
		int count = 0;
		final ArrayList<String> newList = new ArrayList<String>();

		if (inArray == null)
		{
			CLogger.infoWithTag(TAG, "toArrayList_String -- called with null array!");
			return newList;
		}

		final int origCount = inArray.length;
	
		for (final String item : inArray)
		{
			// Null and empty items are both dropped. Any drop logs one warning with the expected
			// and actual counts.
			if ((item != null) && (item.length() > 0))
			{
				count++;
				newList.add(item);
			}
		}

		if (origCount != count)
		{
			final String emsg = ("toArrayList_String -- WARNING: Didn't convert all items to strings. Expected " +
								 origCount + "; got " + count);
			CLogger.logAtPriority(TAG, Log.WARN, emsg); // 5: warning priority
		}

		return newList;
	} // end toNonEmptyList(String[])

	/** Convert bytes to Base64 encoded String, with or without logging. */
	public static String toBase64(final byte[] bytes)
	{
		// The same flag turns on both the input dump and the result dump.
		final boolean logging = AppUtils.isDisabled();
		return toBase64WithLogging(bytes, logging, logging);
	}

	/**
	 * Convert bytes to Base64 encoded String, with or without logging of:
	 * a) the incoming byte array ('plainText'), b) the resulting string data.
	 */
	public static String toBase64WithLogging(final byte[] bytes, final boolean logText, final boolean logBase64)
	{
		String results = null;

		if (bytes != null)
		{
			try
			{
				// An empty array gives null, the same as a null array, not an empty string.
				if (bytes.length > 0)
				{
					if (logText)
					{
						try {
							final String lmsg = ("toBase64 -- plain text:\n" + StringUtils.hexDump(bytes));
							CLogger.infoWithTag(TAG, lmsg);
						}
                        catch (final Exception ignored) {} // logging problems are ignored
					}

					// NO_WRAP keeps the encoded text on one line.
					results = Base64.encodeToString(bytes, Base64.NO_WRAP);

					if (logBase64)
					{
						try {
							// This dumps the Base64 text's own bytes, in the platform default
							// charset, as hex.
							final String lmsg = ("toBase64 -- plain text:\n" + StringUtils.hexDump(results.getBytes()));
							CLogger.infoWithTag(TAG, lmsg);
						}
                        catch (final Exception ignored) {} // logging problems are ignored
					}
				}
			}
			catch (Exception ex)
			{
				CLogger.errorWithThrowable(TAG, "problem in toBase64", ex);
			}
		}

		return results;
	} // end toBase64WithLogging(byte[], boolean, boolean)

	/**
	 * Return copy of input string with underscores turned into spaces, first
	 * letter uppercased and remaining letters lowercased.
	 */
	public static String capitalizeWord(final String str)
	{
	    if (TextUtils.isEmpty(str))
		{
	    	return "";
		}

		final String cleanStr = str.replace("_", " ");

	    // The check above makes charAt(0) valid. For example, "NORTH_WEST" becomes "North west".
	    return Character.toUpperCase(cleanStr.charAt(0)) + cleanStr.substring(1).toLowerCase(Locale.US);
	}

	/**
	 * Return copy of input string in (capitalized) title format: first
	 * letter of each word uppercased, remaining letters lowercased.
	 */
	public static String toTitleCase(final String str)
	{
		if (str == null)
		{
			return "";
		}
		
		final String cleanStr = str.replace("_", " ");
		// Splitting on a single space turns runs of spaces into empty tokens, which become "" and
		// leave doubled spaces. For example, "wind_speed" becomes "Wind Speed".
		final String[] tokens = cleanStr.split(" ");

	    final StringBuilder sb = new  StringBuilder();
	    for (final String token :  tokens)
		{
	        sb.append(" ").append(capitalizeWord(token));
	    }

	    return new StringBuilder(sb.toString().trim()).toString();
	}

	/**
	 * Return true if given array contains given item (string).
	 */
    public static boolean arrayContains(final String[] strArr, final String str)
	{
        if(strArr == null) return false;
        if(str == null) return false;

        return java.util.Arrays.asList(strArr).contains(str);
    }

    public static int indexOfString(final String[] strArr, final String str)
	{
        if (str == null)
		{
            return NOT_FOUND_INDEX;
        }

        int length = strArr == null ? 0 : strArr.length;

        for (int i = 0; i < length; i++)
		{
            // Array elements must be non-null: a null element before a match throws
            // NullPointerException.
            if (strArr[i].equals(str))
			{
                return i;
            }
        }

        return NOT_FOUND_INDEX;
    }

	public static int indexOfPrefix(final ArrayList<String> strList, final String prefix)
	{
		int index = NOT_FOUND_INDEX;

		if ((strList != null) && (prefix != null))
		{
			final int itemCount = strList.size();

			for (int i = 0; i < itemCount; i ++)
			{
				final String item = strList.get(i);
				// Returns the first match only. List items must be non-null.
				if (item.startsWith(prefix))
				{
					index = i;
					break;
				}
			}
		}

		return index;
	}

 /**
  * Return the comma separated items of a string in the form "[a, b, c]".
  */
	public static ArrayList<String> parseBracketedList(final String inputStr)
	{
		final ArrayList<String> results = new ArrayList<String>();
		final int strLen = (inputStr == null ? 0 : inputStr.length());

		// Input shorter than three characters, including "[]", gives an empty list.
		if (strLen <= 2)
		{
			return results;
		}


		if (! inputStr.startsWith("[") || ! inputStr.endsWith("]"))
		{
			return results;
		}

		final String listStr = inputStr.substring(1, inputStr.length()-1);
		// The regex consumes one optional space after each comma, and split drops trailing empty
		// items: "[a, b,,]" gives ["a", "b"]. Arrays.asList is fixed-size, so it is copied into a
		// mutable list.
		final List<String> fileList = Arrays.asList(listStr.split(",[ ]?"));

		results.addAll(fileList);

		return results;
	} // end parseBracketedList(String)

	public static String toHexString(final byte[] bytes)
	{
		// bytes must be non-null. Each byte becomes two uppercase hex digits, high nibble first:
		// {0x0A, -1} gives "0AFF".
		final char[] chars = new char[bytes.length * 2];

		for (int i = 0; i < bytes.length; i++)
		{
			// Masking removes sign extension, so a negative byte such as -1 becomes 255 instead of
			// a negative index.
			final int value = bytes[i] & 0xFF;
			chars[i * 2] = HEX_DIGITS[value >>> 4];
			chars[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
		}

		return new String(chars);
	}

	/** Return a new array holding the elements of the given String arrays in order; null arrays are skipped. */
	public static String[] concatArrays(final String[] ...listOfArrays)
	{
		// The first pass sizes the result, the second copies into it. Null items inside an array
		// are copied as null.
		int newSize = 0;
		for (final String[] array : listOfArrays)
		{
			if (array != null)
			{
				newSize += array.length;
			}
		}

		final String[] listResults = new String[newSize];
		int finger = 0;
		for (final String[] array : listOfArrays)
		{
			if (array != null)
			{
				for (final String item : array)
				{
					listResults[finger] = item;
					finger ++;
				}
			}
		}

		return listResults;
	} // end concatArrays(String[][])

	public static String removeExtraDots(String numText)
	{
		// numText must be non-null. For example, "1.2.3" becomes "1.23", and text without a period
		// is returned unchanged.
		int firstPeriodIndex = numText.indexOf(".");

		if (NOT_FOUND_INDEX < firstPeriodIndex)
		{
			// skip past 1st occurrence of period

			firstPeriodIndex ++;
			final String firstStr  = numText.substring(0, firstPeriodIndex);
			final String secondStr = numText.substring(firstPeriodIndex);

			// remove all remaining occurrences of period, then
			// add 1st occurrence back

			numText   = firstStr + secondStr.replaceAll("\\.", "");
		}

		return numText;
	}


	/**
	 * Return String encoded to UTF-8 bytes then decoded as Latin-1 (ISO-8859-1), if possible.
	 */
	public static String convertToUtf8(final String inputStr)
	{
		String results = null;

		if (inputStr == null)
		{
			CLogger.error(TAG, "convertToUTF8 -- Bad Arg; input string was null!");
		}
		else
		{
			try {
				// The result is UTF-8 bytes read back as Latin-1, so "é" comes back as "Ã©". Null
				// input returns null.
				final byte[] bytes = inputStr.getBytes(Charsets.UTF8_CHARSET);
				results = new String(bytes, Charsets.LATIN1_CHARSET);
			}
			catch (Exception ex) {
				CLogger.warnWithThrowable(TAG, "convertToUTF8 -- problem converting string", ex);
			}
		}

		return results;
	}

 /**
  * Return count of occurrences of given character in given String.
  */
	public static int countChar(final String str, final char ch)
	{
		int results = 0;
		// str must be non-null.
		final char[] chars = str.toCharArray();

		for (final char c : chars)
		{
			if (c == ch)
			{
				results ++;
			}
		}

		return results;
	}

 /**
  * Return same string, or one containing a single decimal point.
  */
	public static String toSingleDecimalPoint(final String inputStr)
	{
		String results = inputStr;

		if (inputStr == null)
		{
			results = null;
		}
		else
		{
			// Trailing empty parts are dropped by split. So "1.2." gives two parts and is returned
			// unchanged, while "1..2" gives "1.2" and ".5.5" gives ".55".
			final String[] strPtList = inputStr.split("\\.");
			final int tmpCount = strPtList.length;

			if (tmpCount > 2)
			{
				StringBuilder sb = new StringBuilder(strPtList[0] + ".");
				for (int i = 1; i < tmpCount; i++)
				{
					sb.append(strPtList[i]);
				}

				results = sb.toString();
			}
		}

		return results;
	} // end toSingleDecimalPoint(String)

	/**
	 * Return input bytes as hex inside angle brackets: lowercase groups of 4 bytes
	 * with line breaks between rows of groups, then any leftover bytes in uppercase.
	 */
	public static String hexDump(final byte[] bytes)
	{
		String results;

		try {
			final String hexStr = toHexString(bytes);
			final int totalBytes = bytes.length;
			// Example: 10 bytes give 2 four-byte groups and 2 leftover bytes.
			final int byteCount = (totalBytes / 4);
			final int leftOverBytes = (totalBytes % 4);
			final StringBuilder sb = new StringBuilder(totalBytes << 1);

			int spaceCount = 0;
			for (int i = 0; i < byteCount; i++)
			{
				spaceCount ++;

				// The counter restarts at 0, not 1. So the first row holds 6 groups and later rows
				// hold 7, each newline following the previous group's space.
				if (spaceCount > 6)
				{
					sb.append("\n");
					spaceCount = 0;
				}

				// Group i spans hex characters 8i to 8i+8, two per byte.
				final String tmpStr = hexStr.substring((i * 8), (i+1) * 8);
				final String b1Str = tmpStr.substring(0, 2);
				final String b2Str = tmpStr.substring(2, 4);
				final String b3Str = tmpStr.substring(4, 6);
				final String b4Str = tmpStr.substring(6, 8);

				final int b1Value = Integer.parseInt(b1Str, 16);
				final int b2Value = Integer.parseInt(b2Str, 16);
				final int b3Value = Integer.parseInt(b3Str, 16);
				final int b4Value = Integer.parseInt(b4Str, 16);

				try {
					String tmp = String.format(Locale.US, "%02X%02X%02X%02X",
					                           b1Value, b2Value, b3Value, b4Value);
					tmp = tmp.toLowerCase(Locale.US);

					sb.append(tmp);

					// Adds a space between groups but none after the last one.
					if ((byteCount - i) > 1)
					{
						sb.append(" ");
					}
				}
				catch (Exception ex)
				{
					CLogger.errorWithThrowable(TAG, "problem in displayBytesLikeiOS #1", ex);
				}

			} // end 'for bytes * 4'

			// Leftover bytes are set off by a space and printed uppercase: {0xDE, 0xAD, 0xBE,
			// 0xEF, 0x01} gives "<deadbeef 01>".
			if (leftOverBytes != 0)
			{
				sb.append(" ");
			}

			for (int i = 0; i < leftOverBytes; i++)
			{
				try {
					final String tmpStr = hexStr.substring((byteCount * 8) + (i * 2),
					                                       (byteCount * 8) + (i * 2) + 2);

					try {
						final int tmpInt = Integer.parseInt(tmpStr, 16);
						final String tmp = String.format("%02X", tmpInt);
						sb.append(tmp);
					}
					catch (Exception ex) {
						CLogger.errorWithThrowable(TAG, "problem in displayBytesLikeiOS #2", ex);
					}
				}
				catch (Exception ex)
				{
					CLogger.errorWithThrowable(TAG, "problem in displayBytesLikeiOS #2", ex);
				}

			} // end 'for remaining bytes'

			final String tmpStr = sb.toString();
			// An empty array gives "<>". A null array fails in toHexString and returns the failure
			// text instead.
			results = String.format("<%s>", tmpStr);
		}
		catch (Exception ex)
		{
			CLogger.errorWithThrowable(TAG, "problem in displayBytesLikeiOS #3", ex);
			results = "Failed to generate output";
		}

		return results;
	} // end hexDump(byte[])

	public static String getHost(final String urlStr, final boolean pullScheme)
	{
		if (urlStr == null)
		{
			return "";
		}

		int schemeStartIndex = urlStr.indexOf("://");

		if (schemeStartIndex < 0)
		{
			// Without "://" the host is taken to start at index 0.
			schemeStartIndex = 0;
		}
		else
		{
			final String SCHEME_DELIM = "://";
			final int SCHEME_DELIM_len = SCHEME_DELIM.length();
			schemeStartIndex += SCHEME_DELIM_len;
		}

		// The host ends at the first '/' after the scheme, or at the end of the string.
		int pathStartIndex = urlStr.indexOf('/', schemeStartIndex);

		if (pathStartIndex < 0)
		{
			pathStartIndex = urlStr.length();
		}

		final int firstCharIndex = (pullScheme ? 0 : schemeStartIndex);
		final String hostAndPort = urlStr.substring(firstCharIndex, pathStartIndex);

		// the scheme is only still part of 'hostAndPort' when it was kept
		int portIndex = hostAndPort.indexOf(":", (pullScheme ? schemeStartIndex : 0));

		if (portIndex >= 0)
		{
			return hostAndPort.substring(0, portIndex);
		}

		return hostAndPort;
	}

	/** Return exception stack trace as string. */
	public static String getStackTraceString(final Throwable throwable)
	{
		String results;

		try {
			final StringWriter sw = new StringWriter();
			// A null throwable lands in the catch and returns the placeholder text.
			throwable.printStackTrace(new PrintWriter(sw));
			results = sw.toString();
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "problem in getStackTrace: ", ex); // 5: warning priority
			results = "-stack-trace-";
		}

		return results;
	}

	/**
	 * Return resource ID identified in '/res/values/strings.xml' by given
	 * String 'tag' resource name; or zero if ID not found.
	 */
	private static int getStringResourceId(final String resourceNameStr, final Context context)
	{
		// Resources.getIdentifier also returns 0 when no resource has that name.
		int results = 0; // zero when no such resource is found

		try
		{
			final String pkgNameStr = context.getPackageName();
			results = context.getResources().getIdentifier(resourceNameStr, "string", pkgNameStr);
		}
		catch (Exception ex)
		{
			final String emsg = "getStringResIdByName -- problem finding 'string'";
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, emsg, ex); // 6: error priority
			results = 0;
		}
		
		return results;
	}

	/** Return the string value identified in strings.xml with given 'tag' resource name string. */
	public static String getStringResourceByName(final String resourceStr, final Context context)
	{
		String results = null;

		try {
			final String packageNameStr = context.getPackageName();
			final Resources resourcesRef = context.getResources();
			final int resourceId = getStringResourceId(resourceStr, context);

			// 0 means not found. Null is then returned after logging at error priority.
			if (resourceId != 0)
			{
				results = resourcesRef.getString(resourceId);
			}
			else
			{
				final String emsg = "didn't find a 'string' for name: " + resourceStr;
				CLogger.logAtPriority(TAG, Log.ERROR, emsg); // 6: error priority
			}
		}
		catch (Exception ex)
		{
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getStringResourceByName -- problem translating", ex);
		}

		return results;
	}

	/**
	 * Return the string trimmed, without the characters that are not printable ASCII. Null gives
	 * an empty string.
	 */
	public static String cleanText(final String inputStr)
	{
		if (inputStr == null)
		{
			return "";
		}
		final StringBuilder sb = new StringBuilder(inputStr.length());
		for (final char c : inputStr.toCharArray())
		{
			if (isPrintableAscii(c))
			{
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Return the string with each character beyond ASCII written as a JSON escape (backslash, 'u'
	 * and four hex digits), so JSON text stays ASCII. Null gives null.
	 */
	public static String escapeNonAscii(final String inputStr)
	{
		if (inputStr == null)
		{
			return null;
		}
		final StringBuilder sb = new StringBuilder(inputStr.length());
		for (final char c : inputStr.toCharArray())
		{
			if (c < 0x80)
			{
				sb.append(c);
			}
			else
			{
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	public static boolean isPrintableAscii(final char inputChar)
	{
		// Accepts space (0x20) through '~' (0x7E). Control characters and DEL (0x7F) are rejected.
		return (inputChar >= 0x20 && inputChar < 0x7f);
	}

 /**
  * Return true if given input string consists of only printable ASCII characters.
  */
	public static boolean isPrintableAsciiString(final String inputStr)
	{
		// An empty string returns true, because first() returns DONE at once. Null returns false.
		boolean isPrintableStr = false;

		if (inputStr == null)
		{
			isPrintableStr = false;
		}
		else
		{
			CharacterIterator charIter = new StringCharacterIterator(inputStr);

			isPrintableStr = true;
			char currChar = charIter.first();
			while (currChar != CharacterIterator.DONE)
			{
				if (! StringUtils.isPrintableAscii(currChar))
				{
					isPrintableStr = false;
					break;
				}

				currChar = charIter.next();
			}
		}

		return isPrintableStr;
	} // end isPrintableAsciiString(String)

	/** Return the non-null items of the given list joined with the given delimiter. */
	public static String joinList(final CharSequence delimiterStr, final ArrayList<String> strList)
	{
		final int listSize = (strList == null ? 0 : strList.size());

		if (listSize == 0)
		{
			return "";
		}

		int addCount = 0;
		final StringBuilder sb = new StringBuilder();

		// Null items are skipped with no delimiter: ["a", null, "b"] joined with "," gives "a,b".
		for (final String strValue : strList)
		{
			if (strValue == null)
			{
				continue;
			}

			if (addCount > 0)
			{
				sb.append(delimiterStr); // write delimiter before next item in list using StringBuilder
			}

			sb.append(strValue); // write list item using StringBuilder
			addCount++;
		}

		return sb.toString();
	} // end joinList(String, ArrayList<String>)

	private static final String NBSP = "\u00A0";

	/** Return given string with a non-breaking space appended, unless it already ends with one. */
	public static String ensureTrailingNbsp(final String inputStr)
	{
		// Null or empty input returns a lone non-breaking space.
		String results = NBSP;

		if (inputStr != null && inputStr.length() > 0)
		{
			int strlen = inputStr.length();
			final String currChar = Character.toString(inputStr.charAt(strlen-1));

			if (! currChar.equals(NBSP))
			{
				strlen ++;
				StringBuilder sb = new StringBuilder(strlen);
				sb.append(inputStr);
				sb.append(NBSP);
				results = sb.subSequence(0, sb.length()).toString();
			}
		}

		return results;
	}

	public static String randomAlphanumeric(final int count)
	{
		final StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++)
		{
			sb.append(AB.charAt(RANDOM.nextInt(36)));
		}
		return sb.toString();
	}

	/** Return string read from given input stream, decoded as UTF-8. */
	public static String readStreamToString(final InputStream inputStream) throws IOException
	{
		final char[] buffer = new char[4096];
		final StringBuilder out = new StringBuilder();

		// The stream is not closed here; the caller keeps ownership of it.
		final Reader in = new InputStreamReader(inputStream, Charsets.UTF8_CHARSET);

		for (;;)
		{
			final int rsz = in.read(buffer, 0, buffer.length);

			if (rsz > 0)
			{
				out.append(buffer, 0, rsz);
			}
			else if (rsz < 0)
			{
				// Only end of stream (-1) stops the loop.
				break;
			}
		}

		return out.toString();
	} // end readStreamToString(InputStream)

	/** Return input string as simplest possible representation of numeric value it contains or represents. */
	public static String toSimplestNumberString(final String valueStr)
	{
		// Examples: "3.50" gives "3.5", "4.0" gives "4", "1e3" gives "1000", and "1.2.3" gives
		// "1.23". Past the long range, longValue saturates, so "1e20" gives "1.0E20".
		String results = null;
		final String inputStr = toSingleDecimalPoint(valueStr);

		if (! isNumeric(inputStr))
		{
			return null;
		}

		try {
			final double currDouble = (double) Double.parseDouble(inputStr);
			final Double currDoubleObj = Double.valueOf(inputStr);
			final long currLong = currDoubleObj.longValue();

			if (currLong != currDouble)
			{
				results = String.valueOf(currDouble);
			}
			else
			{
				results = String.valueOf(currLong); // drop decimal and zeroes
			}
		}
		catch (Exception ex)
		{
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in simplestNumberString", ex); // 6: error priority
		}

		return results;
	}

	/** Return the items of the given array joined with the given delimiter. */
	public static String joinArray(final String[] strArray, final String delimiterStr)
	{
		final StringBuilder sbStr = new StringBuilder();
		// strArray must be non-null. Null items are appended as the text "null".
		final int arrayLen = strArray.length;

		for (int i = 0; i < arrayLen; i++)
		{
			if (i > 0)
			{
				sbStr.append(delimiterStr);
			}

			sbStr.append(strArray[i]);
		}

		return sbStr.toString();
	} // end joinArray(String[], String)

	/** Return true if input string matches case-insensitive Boolean 'true' or 'false'. */
	public static boolean isBooleanString(final String valueStr)
	{
		// Null returns false.
		return ("true".equalsIgnoreCase(valueStr) || "false".equalsIgnoreCase(valueStr));
	}

	/**
	 * Return true if given string represents a decimal value, optionally signed
	 * and with an exponent.
	 */
	public static boolean isNumeric(final String inputStr)
	{
		boolean isNumeric = false;

		if (inputStr == null)
		{
			return false;
		}

		// Matches ".5", "-3" and "1e10", but not "5.", "1,000" or an empty string. At least one
		// digit must follow any decimal point.
		final String realNumExp  = "[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?";
		final CharSequence numSeq = inputStr;
		final Pattern realNumPat = Pattern.compile(realNumExp);
		final Matcher matcher = realNumPat.matcher(numSeq);
		isNumeric = matcher.matches();

		return isNumeric;
	}
}
