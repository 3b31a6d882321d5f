package com.dortaria.diffusion.api;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.properties.InternalProperties;
import com.dortaria.diffusion.properties.PropertyHandlerImpl;
import com.dortaria.diffusion.security.Base64;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * General Utilities for the Diffusion API
 *
 */
public final class Utils
{
	private Utils()
	{
	}

	/**
	 * Replaced by bootstrap. Every later getResourceAsStream call uses whichever loader was set
	 * last.
	 */
	private static ClassLoader classLoader = Utils.class.getClassLoader();

	// Sets the class loader used to look up resources.
	public static void bootstrap(ClassLoader aMainClassLoader)
	{
		classLoader = aMainClassLoader;
	}

	public static final String UTF8 = "UTF-8";

	public static InputStream getResourceAsStream(String aResource) throws APIException
	{
		InputStream result = classLoader.getResourceAsStream(aResource);
		// Retries with a leading slash when the plain name is not found. If both lookups fail the
		// method throws, so callers never receive null.
		if (result == null)
			result = classLoader.getResourceAsStream("/" + aResource);

		if (result == null)
			throw new APIException("Resource " + aResource + " not found");

		return result;
	}

	public static PropertyHandler loadProperties(String aPropertyPath) throws APIException
	{
		// The stream is closed in the finally block whether loading succeeds or fails. Any load
		// error, including a malformed escape, becomes APIException.
		InputStream is = getResourceAsStream(aPropertyPath);
		try
		{
			Properties props = new Properties();
			props.load(is);
			return new PropertyHandlerImpl(props);
		}
		catch (Exception ex)
		{
			throw new APIException("Unable to load properties from " + aPropertyPath, ex);
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
	}

	public static File getFile(String aPath) throws APIException
	{
		File result = new File(aPath);
		if (result.exists())
			return result;

		// The file system is checked first, relative to the working directory. This fallback uses
		// the system class loader, not the one set by bootstrap.
		URL url = ClassLoader.getSystemResource(aPath);
		if (url == null)
		{
			throw new APIException("File not found " + aPath);
		}
		try
		{
			// new File(URI) only accepts file: URIs, so a resource inside a jar fails here and is
			// reported as APIException.
			return new File(url.toURI());
		}
		catch (Exception ex)
		{
			throw new APIException("Failed to assign file " + url);
		}
	}

	/**
	 * Create a reader for a resource located by the class loader, using the configured charset.
	 *
	 * @param aResource resource name
	 * @return LineNumberReader
	 * @throws APIException if error
	 */
	public static LineNumberReader createResourceReader(String aResource) throws APIException
	{
		// The charset comes from the global configuration, so ConfigManager must be configured
		// before this is called. The same holds for every overload without a charset argument.
		return createResourceReader(aResource, ConfigManager.getConfig().getCharset());
	}

	/**
	 * Create a reader for a resource located by the class loader.
	 *
	 * @param aResource resource name
	 * @param aCharset charset to use
	 * @return LineNumberReader
	 * @throws APIException if error
	 */
	public static LineNumberReader createResourceReader(String aResource, String aCharset) throws APIException
	{
		InputStream inputStream = getResourceAsStream(aResource);
		LineNumberReader originalSource = null;
		try
		{
			// An unknown charset name fails here and is wrapped as APIException. The caller owns
			// the returned reader and must close it.
			originalSource = new LineNumberReader(new InputStreamReader(inputStream, aCharset));
			return originalSource;
		}
		catch(Exception e)
		{
			IOUtils.closeQuietly(inputStream);
			throw new APIException("Unable to create reader for resource " + aResource, e);
		}
	}

	/**
	 * Create a reader for the specified file
	 *
	 * @param aFile input file
	 * @return LineNumberReader
	 */
	public static LineNumberReader createFileReader(File aFile) throws APIException
	{
		return createFileReader(aFile, ConfigManager.getConfig().getCharset());
	}

	/**
	 * Create a reader for the specified file. The reader uses the given charset.
	 *
	 * @param aFile input file
	 * @param aCharset charset
	 * @return LineNumberReader
	 */
	public static LineNumberReader createFileReader(File aFile, String aCharset) throws APIException
	{
		FileInputStream fileInputStream = null;
		try
		{
			// The returned reader owns the stream opened here, so closing the reader closes the
			// file.
			fileInputStream = new FileInputStream(aFile);
			return createFileReader(fileInputStream, aCharset);
		}
		catch(Exception e)
		{
			IOUtils.closeQuietly(fileInputStream);
			throw new APIException("Unable to create reader for file " + aFile, e);
		}
	}

	/**
	 * Create a reader for the specified FileInputStream
	 *
	 * @param aFileInputStream file input stream to create the reader
	 * @return LineNumberReader
	 */
	public static LineNumberReader createFileReader(FileInputStream aFileInputStream) throws APIException
	{
		return createFileReader(aFileInputStream, ConfigManager.getConfig().getCharset());
	}

	/**
	 * Create a reader for the specified FileInputStream
	 *
	 * @param aFileInputStream file input stream to create the reader
	 * @param aCharset charset to use
	 * @return LineNumberReader
	 */
	public static LineNumberReader createFileReader(FileInputStream aFileInputStream,
	    String aCharset) throws APIException
	{
		try
		{
			// Closing the returned reader also closes the supplied stream.
			LineNumberReader originalSource = new LineNumberReader(new InputStreamReader(
			    aFileInputStream, aCharset));

			return originalSource;
		}
		catch(Exception e)
		{
			throw new APIException("Unable to create reader for file input stream "
			    + aFileInputStream, e);
		}
	}

	/**
	 * Read the specified file as string
	 *
	 * @param aFile file to read
	 * @return string result
	 * @throws APIException on error
	 */
	public static String readFileAsString(File aFile) throws APIException
	{
		return readFileAsString(aFile, ConfigManager.getConfig().getCharset());
	}

	/**
	 * Read the specified file as string
	 *
	 * @param aFile file to read
	 * @param aCharset charset
	 * @return string result
	 * @throws APIException on error
	 */
	public static String readFileAsString(File aFile, String aCharset) throws APIException
	{

		// Checked up front so a null file gets a clear message instead of a wrapped
		// NullPointerException from opening the stream.
		if (aFile == null)
			throw new APIException("Null file parameter");

		LineNumberReader is = createFileReader(aFile, aCharset);

		try
		{
			char[] bytes = new char[(int) aFile.length()];

			int x;
			int offset = 0;
			while (offset < bytes.length && (x = is.read(bytes, offset, bytes.length - offset)) != -1)
			{
				offset += x;
			}

			is.close();
			String retString = new String(bytes, 0, offset);
			return retString;
		}
		catch(Exception e)
		{
			IOUtils.closeQuietly(is);
			throw new APIException("Unable to read file " + aFile, e);
		}
	}

	/**
	 * Create a buffered writer for the specified file using the configured charset.
	 * <br>
	 * @param aFile to receive data
	 * @return BufferedWriter
	 */
	public static BufferedWriter createFileWriter(File aFile) throws APIException
	{
		return createFileWriter(aFile, ConfigManager.getConfig().getCharset());
	}

	/**
	 * Create a buffered writer for the specified file.
	 * <br>
	 * @param aFile to receive data
	 * @param aCharset charset to use
	 * @return BufferedWriter
	 */
	public static BufferedWriter createFileWriter(File aFile, String aCharset) throws APIException
	{
		try
		{
			Charset.forName(aCharset);
			// Opening a FileOutputStream truncates an existing file rather than appending to it.
			return createFileWriter(new FileOutputStream(aFile), aCharset);
		}
		catch(Exception e)
		{
			throw new APIException("Unable to create reader for file " + aFile, e);
		}
	}

	/**
	 * Create a buffered writer for the specified stream using the configured charset.
	 * <br>
	 * @param aFileOutputStream to receive data
	 * @return BufferedWriter
	 */
	public static BufferedWriter createFileWriter(FileOutputStream aFileOutputStream) throws APIException
	{
		try
		{
			BufferedWriter bufferedWriter =
			    new BufferedWriter(new OutputStreamWriter(aFileOutputStream, ConfigManager.getConfig().getCharset()));
			return bufferedWriter;
		}
		catch(Exception e)
		{
			throw new APIException("Unable to create writer for file output stream", e);
		}
	}

	/**
	 * Create a buffered writer for the specified stream.
	 * <br>
	 * @param aFileOutputStream to receive data
	 * @param aCharset charset to use
	 * @return BufferedWriter
	 */
	public static BufferedWriter createFileWriter(FileOutputStream aFileOutputStream, String aCharset) throws APIException
	{
		try
		{
			BufferedWriter bufferedWriter =
			    new BufferedWriter(new OutputStreamWriter(aFileOutputStream, aCharset));
			return bufferedWriter;
		}
		catch(Exception e)
		{
			throw new APIException("Unable to create writer for file output stream", e);
		}
	}

	/**
	 * Convert an InputStream to a String using the configured character set.
	 * @param aInputStream the input stream to convert.
	 * @return the input stream content.
	 * @throws APIException if the operation can not be performed.
	 */
	public static String convertInputStreamToString(InputStream aInputStream) throws APIException
	{
		return convertInputStreamToString(aInputStream, ConfigManager.getConfig().getCharset());
	}

	/**
	 * Convert an InputStream to a String using a specific character set.
	 * @param aInputStream the input stream to convert.
	 * @param aCharSetName the name of the character set to be used.
	 * @return the input stream content.
	 * @throws APIException if the operation can not be performed.
	 */
	public static String convertInputStreamToString(InputStream aInputStream, String aCharSetName) throws APIException
	{
		try
		{
			// Reads the entire stream into memory before decoding.
			return new String(IOUtils.toByteArray(aInputStream), aCharSetName);
		}
		catch (Exception ioe)
		{
			throw new APIException("convertInputStreamToString error : ", ioe);
		}
	}

	/**
	 * Get the protocolVersion used by the client
	 *
	 * @deprecated
	 * @return byte value representing the protocol version
	 */
	@Deprecated
	public static int getProtocolVersion()
	{
		// Fixed value that does not depend on any connection.
		return ProtocolVersion.PROTOCOL_5_VERSION.asByte();
	}

	/**
	 * One decoder per thread, because a CharsetDecoder holds state between calls. The charset is
	 * read from configuration on each thread's first use. Only malformed input is set to REPLACE,
	 * so unmappable input still throws when decoded.
	 */
	private static final ThreadLocal<CharsetDecoder> DECODERS = new ThreadLocal<CharsetDecoder>()
	{
		@Override
		protected CharsetDecoder initialValue()
		{
			CharsetDecoder result =
			    Charset.forName(ConfigManager.getConfig().getCharset()).newDecoder();
			result.onMalformedInput(CodingErrorAction.REPLACE);
			return result;
		}
	};

	/**
	 * Format a date as a String
	 */
	private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>()
	{
		// DateFormat keeps mutable state, so each thread builds its own instance from the
		// configuration on first use. A thread that already has an instance keeps it after the
		// configuration changes. The same applies to the other format holders below.
		@Override
		protected DateFormat initialValue()
		{
			return ConfigManager.getConfig().getFormatting().newDateFormat();
		}
	};

	/**
	 * Format a time as a String
	 */
	private static final ThreadLocal<DateFormat> TIME_FORMAT = new ThreadLocal<DateFormat>()
	{
		@Override
		protected DateFormat initialValue()
		{
			return ConfigManager.getConfig().getFormatting().newTimeFormat();
		}
	};

	/**
	 * Format a date time as a String
	 */
	private static final ThreadLocal<DateFormat> DATE_TIME_FORMAT = new ThreadLocal<DateFormat>()
	{
		@Override
		protected DateFormat initialValue()
		{
			return ConfigManager.getConfig().getFormatting().newDateTimeFormat();
		}
	};

	/**
	 * Format a timestamp as a String
	 */
	private static final ThreadLocal<DateFormat> TIMESTAMP_FORMAT = new ThreadLocal<DateFormat>()
	{
		@Override
		protected DateFormat initialValue()
		{
			return ConfigManager.getConfig().getFormatting().newTimestampFormat();
		}
	};

	/**
	 * Format a number as a String
	 */
	private static final ThreadLocal<DecimalFormat> NUMBER_FORMAT = new ThreadLocal<DecimalFormat>()
	{
		@Override
		protected DecimalFormat initialValue()
		{
			// DecimalFormat also keeps mutable state. This one uses the default locale's number
			// pattern.
			return new DecimalFormat();
		}
	};

	/**
	 * constant 24*60*60*1000 representing the number of milliseconds in one day
	 */
	private static final long MILLISECONDS_PER_DAY = 24l * 60l * 60l * 1000l;

	/**
	 * Format a date as a String
	 *
	 * @param aDate Date to format as string representation.
	 * @return date as a string
	 */
	public static String formatDate(Date aDate)
	{
		// Null formats as an empty string instead of throwing. The other Date-based formatters
		// behave the same way.
		if(aDate == null)
			return "";
		return DATE_FORMAT.get().format(aDate);
	}

	/**
	 * Format a date as a String
	 *
	 * @param aDate Date to format as string representation.
	 * @return date as a string
	 */
	public static String formatDate(long aDate)
	{
		// The long is milliseconds since the epoch, as with Date.
		return formatDate(new Date(aDate));
	}

	/**
	 * Format a time as a string
	 *
	 * @param aDate date to get time from
	 * @return time as a string
	 */
	public static String formatTime(Date aDate)
	{
		if(aDate == null)
			return "";
		return TIME_FORMAT.get().format(aDate);
	}

	/**
	 * Format a time as a string
	 *
	 * @param aDate date to get time from
	 * @return time as a string
	 */
	public static String formatTime(long aDate)
	{
		return formatTime(new Date(aDate));
	}

	/**
	 * Format a date time as a string
	 *
	 * @param aDate date to get time from
	 * @return date time as a string
	 */
	public static String formatDateTime(Date aDate)
	{
		if(aDate == null)
			return "";
		return DATE_TIME_FORMAT.get().format(aDate);
	}

	/**
	 * Format a date time as a string
	 *
	 * @param aDate date to get time from
	 * @return date time as a string
	 */
	public static String formatDateTime(long aDate)
	{
		return formatDateTime(new Date(aDate));
	}

	/**
	 * Format a timestamp time as a string
	 *
	 * @param aDate date to get time from
	 * @return timestamp as a string
	 */
	public static String formatTimeStamp(Date aDate)
	{
		if(aDate == null)
			return "";
		return TIMESTAMP_FORMAT.get().format(aDate);
	}

	/**
	 * Format a timestamp as a string
	 *
	 * @param aDate date to get time from
	 * @return timestamp as a string
	 */
	public static String formatTimeStamp(long aDate)
	{
		return formatTimeStamp(new Date(aDate));
	}

	/**
	 * convert the elapsed time supplied in millis to a string representation e.g. days, hours, minutes, seconds.
	 *
	 * @param aElapsedMillis time in millis to convert
	 * @return string listing days, hours, minutes and seconds
	 */
	public static String formatElapsedTime(long aElapsedMillis)
	{
		// if the time is <=0 just return 0 value
		if(aElapsedMillis <= 0)
			return "0 seconds";

		// Example: 90061000 ms gives 1 day, leaving 3661 s, which gives 1 hour, 1 minute and 1
		// second. The parts are joined as "1 day  1 hour  1 minute  1 second ". Positive values
		// under one second give an empty string, because sub-second remainders are dropped.
		StringBuilder result = new StringBuilder(50);
		long diff = aElapsedMillis;
		// Calculate the number of days in the time difference and subtract
		// this amount from the original difference so that it is not included
		// in future time difference calculations
		int days = (int) Math.floor(diff / (double) MILLISECONDS_PER_DAY);
		if(days > 0)
		{
			// This product is computed in long because MILLISECONDS_PER_DAY is long.
			diff = diff - days * MILLISECONDS_PER_DAY;
			if(days == 1)
				result.append(days).append(" day ");
			if(days > 1)
				result.append(days).append(" days ");
		}
		// convert the remaining difference time into seconds
		long timeInSecs = diff / 1000;
		// Calculate the number of hours in the remaining time difference,
		// subtract this amount from the existing time difference so that it is
		// not included in further time difference calculations.
		long hours = timeInSecs / 3600;
		if(hours > 0)
			if(hours == 1)
				result.append(" 1 hour ");
			else
				result.append(hours).append(" hours ");
		timeInSecs = timeInSecs - hours * 3600;
		// Calculate the number of minutes in the remaining time difference,
		// subtract this from the remaining difference for further time
		// difference calculations.
		long minutes = timeInSecs / 60;
		if(minutes > 0)
			if(minutes == 1)
				result.append(" 1 minute ");
			else
				result.append(minutes).append(" minutes ");
		timeInSecs = timeInSecs - minutes * 60;
		if(timeInSecs > 0)
			if(timeInSecs == 1)
				result.append(" 1 second ");
			else
				result.append(timeInSecs).append(" seconds ");
		return result.toString();
	}

	/**
	 * Format a number as a String
	 *
	 * @param aNumber to format as string representation.
	 * @return formatted number
	 */
	public static String formatNumber(Number aNumber)
	{
		if(aNumber == null)
			return "";
		return NUMBER_FORMAT.get().format(aNumber);
	}

	/**
	 * convert the supplied buffer into a hex dump string
	 *
	 * @param aBuffer input buffer
	 * @param anOffset offset into the buffer
	 * @param aLength amount of data to convert
	 * @return String display of hex data
	 */
	public static String bytesToHex(byte[] aBuffer, int anOffset, int aLength)
	{
		StringBuilder s = new StringBuilder(3 * aLength);

		// anOffset + aLength must stay within the array, or ArrayIndexOutOfBoundsException is
		// thrown.
		for(int i = 0; i < aLength; i++)
		{
			int d = aBuffer[anOffset + i];

			// Bytes are signed, so adding 256 maps -128..-1 to 128..255. For example, -1 becomes
			// ff.
			if(d < 0)
			{
				d = d + 256;
			}

			// Pads single-digit values, so 10 becomes 0a. Every byte then takes exactly three
			// characters including the trailing space, which matches the builder's initial
			// capacity.
			if(d < 16)
			{
				s.append('0');
				s.append(Integer.toHexString(d));
			}
			else
			{
				s.append(Integer.toHexString(d));
			}

			s.append(' ');
		}

		return s.toString();
	}

	/**
	 * convert the buffer into a display hex string
	 *
	 * @param aBuffer buffer to convert
	 * @return returns the byte buffer as an hex dump string
	 */
	public static String bytesToHex(byte[] aBuffer)
	{
		return bytesToHex(aBuffer, 0, aBuffer.length);
	}

	/**
	 * Returns the ByteBuffer contents as a hex dump string (for logging etc).
	 *
	 * @param aBuffer the buffer to convert to hex.
	 * @return hex dump string
	 */
	public static String byteBufferToHex(ByteBuffer aBuffer)
	{
		if (aBuffer == null) return "null";

		return byteBufferToHex(aBuffer, aBuffer.limit());
	}

	/**
	 * Returns the ByteBuffer contents as a hex dump string (for logging etc).
	 *
	 * @param aBuffer the buffer to convert to hex.
	 * @param aLogLength maximum number of bytes to dump
	 * @return hex dump string
	 */
	public static String byteBufferToHex(ByteBuffer aBuffer, int aLogLength)
	{
		if (aBuffer == null) return "null";

		// Create a new read only buffer to prevent position changes from this method and convert.
		ByteBuffer readBuffer = aBuffer.asReadOnlyBuffer();
		// The position of this read-only view is reset to 0, so the dump covers index 0 up to the
		// limit regardless of the caller's position. The caller's position and limit are left
		// unchanged.
		readBuffer.position(0);

        byte[] currentBuffer;
        int dataLen = readBuffer.remaining();

 		// At most aLogLength bytes are dumped. A negative aLogLength makes the array allocation
 		// throw.
 		if (dataLen > aLogLength)
		{
			currentBuffer = new byte[aLogLength];
		}
		else
		{
			currentBuffer = new byte[dataLen];
		}
		readBuffer.get(currentBuffer);

		return bytesToHex(currentBuffer, 0, currentBuffer.length);
	}

	/**
	 * Returns the ByteBuffer contents as a string (for logging etc), decoded with the configured character set.
	 *
	 * @param theBytesBuffer the buffer to convert.
	 * @return decoded data, or null if the data cannot be decoded
	 */
	public static String byteBufferToAscii(ByteBuffer theBytesBuffer)
	{
		// Unlike byteBufferToHex, a null buffer throws NullPointerException here.
		return byteBufferToAscii(theBytesBuffer, theBytesBuffer.limit());
	}

	/**
	 * Returns the ByteBuffer contents as a string (for logging etc), decoded with the configured character set.
	 *
	 * @param theBytesBuffer the buffer to convert.
	 * @param limit max amount of bytes to parse
	 * @return decoded data, or null if the data cannot be decoded
	 */
	public static String byteBufferToAscii(ByteBuffer theBytesBuffer, int limit)
	{
		ByteBuffer bytesBuffer = theBytesBuffer.asReadOnlyBuffer();
		// The limit is absolute, counted from index 0. Decoding starts at the buffer's current
		// position and stops at the lower of its limit and the given count.
		if (theBytesBuffer.limit() > limit)
			bytesBuffer.limit(limit);

        CharsetDecoder decoder = getDefaultCharsetDecoder();
        CharBuffer cbuf;
		try
		{
			// decode(ByteBuffer) resets the thread-local decoder before use, so no state carries
			// between calls. Malformed bytes are replaced, so null comes back only for unmappable
			// input.
			cbuf = decoder.decode(bytesBuffer);
			return cbuf.toString();
		}
		catch (CharacterCodingException e)
		{
			return null;
		}
	}

	/**
	 * Return the decoder for the configured charset
	 *
	 * @return the thread local decoder for the configured charset
	 */
	public static CharsetDecoder getDefaultCharsetDecoder()
	{
		return DECODERS.get();
	}

	/**
	 * an utility method to generate millisecond time value from short notation. The format has to be [digit][character], where a character can be: d:
	 * day,h: hour, m: minute, s: second The return value of below values: 7d --> 7*24[HR]*60[MIN]*60[SEC]*1000[ms] 4h -->
	 * 4*60[MIN]*60[SEC]*1000[ms] 3m --> 3*60[SEC]*1000[ms] 12s --> 12*1000[ms] 12 --> 12
	 *
	 * @param aValue string time value
	 * @return value in milliseconds
	 * @throws APIException on error
	 */
	public static long millisNumberConverter(String aValue) throws APIException
	{
		// An empty string makes charAt throw StringIndexOutOfBoundsException rather than
		// APIException.
		long result = 0;
		// get the last character to check for format
		char relateKey = aValue.charAt(aValue.length() - 1);

		// A trailing letter selects the unit. Without one the whole value is taken as
		// milliseconds. For example, "3m" gives 3 * 60000 = 180000 and "12" gives 12.
		if(Character.isLetter(relateKey))
		{
			long tempResult = 0;
			try
			{
				tempResult = Long.parseLong(aValue.substring(0, aValue.length() - 1));
			}
			catch(NumberFormatException ex)
			{
				throw new APIException("Invalid time "+aValue);
			}

			// Units are case-insensitive, so "2H" equals "2h". Any other letter, such as "w", is
			// rejected.
			switch(Character.toLowerCase(relateKey))
			{
				case 's':
					result = tempResult * 1000L;
					break;
				case 'm':
					result = tempResult * 1000L * 60L;
					break;
				case 'h':
					result = tempResult * 1000L * 60L * 60L;
					break;
				case 'd':
					result = tempResult * 1000L * 60L * 60L * 24l;
					break;
				default:
					throw new APIException("Invalid time "+aValue);
			}
		}
		else
		{
			try
			{
				result = Long.parseLong(aValue);
			}
			catch(NumberFormatException ex)
			{
				throw new APIException("Invalid time "+aValue);
			}
		}
		return result;
	}

	/**
	 * an utility method to generate bytes value from short notation. The format has to be [digit][character], where a character can be: k: k bytes,m:
	 * m bytes, g: g bytes The return value of below values: 7k --> 7*1024 7m --> 7*1024*1024 7g --> 7*1024*1024*1024 12000 --> 12000
	 *
	 * @param aValue the string value
	 * @return numeric value in bytes
	 * @throws APIException on error
	 */
	public static int byteNumberConverter(String aValue) throws APIException
	{
		// An empty string makes charAt throw StringIndexOutOfBoundsException rather than
		// APIException.
		int result = 0;
		// get the last character to check for format
		char relateKey = aValue.charAt(aValue.length() - 1);

		// A trailing letter selects a binary multiple, in either case. For example, "7k" gives 7 *
		// 1024 = 7168 and "2m" gives 2097152. Without a letter the whole value is parsed as a
		// plain int.
		if(Character.isLetter(relateKey))
		{
			int tempResult = 0;
			try
			{
				tempResult = Integer.parseInt(aValue.substring(0, aValue.length() - 1));
			}
			catch(NumberFormatException ex)
			{
				throw new APIException("Invalid number "+aValue);
			}

			switch(Character.toLowerCase(relateKey))
			{
				case 'k':
					result = toIntBytes((long) tempResult * 1024, aValue);
					break;
				case 'm':
					result = toIntBytes((long) tempResult * 1024 * 1024, aValue);
					break;
				case 'g':
					long gResult = (long) tempResult * 1024L * 1024L * 1024L;
					// Unlike k and m, zero and negative counts are rejected too. 1g gives 1073741824
					// and passes, 2g and above exceed the int range and are rejected, and 0g gives 0
					// and is also rejected because the test is <= 0.
					if(gResult<=0 || gResult>Integer.MAX_VALUE)
					{
						throw new APIException("Invalid number too large "+aValue);
					}
					result = (int) gResult;
					break;
				default:
					throw new APIException("Invalid number "+aValue);
			}
		}
		else
		{
			try
			{
				result = Integer.parseInt(aValue);
			}
			catch(NumberFormatException ex)
			{
				throw new APIException("Invalid number "+aValue);
			}
		}
		return result;
	}

	/**
	 * Narrows a byte count to int, rejecting values outside the int range.
	 */
	private static int toIntBytes(long aBytes, String aValue) throws APIException
	{
		if(aBytes<Integer.MIN_VALUE || aBytes>Integer.MAX_VALUE)
		{
			throw new APIException("Invalid number too large "+aValue);
		}
		return (int) aBytes;
	}

	/**
	 * transform the String into Base64 form (String)
	 *
	 * @param aToEncode the source string
	 * @return encoded
	 */
	public static String base64Encode(String aToEncode)
	{
		// Always uses UTF-8, independent of the configured charset. base64Decode reads UTF-8 back,
		// so the two round-trip.
		return Base64.encode(CharsetUtils.stringToBytesUTF8(aToEncode));
	}

	/**
	 * substitute back the base 64 string to it's original value before base64 conversion
	 *
	 * @param aToDecode the base64 string
	 * @return decoded (orignal)
	 */
	public static String base64Decode(String aToDecode)
	{
		byte[] result = Base64.decode(aToDecode);

		return CharsetUtils.bytesUTF8ToString(result);

	}

	/**
	 * Join a list of CharSequences together with a delimeter in between each one.
	 *
	 * @param aList A list of CharSequences to join together.
	 * @param aDelimiter A String to place in between the CharSequences.
	 * @return A String, consisting of all the CharSequences joined by the delimiter.
	 */
	public static String join(List<? extends CharSequence> aList, String aDelimiter)
	{
		int capacity = 0;
		int delimLength = 0;
		if(aDelimiter!=null)
			delimLength = aDelimiter.length();

		Iterator<? extends CharSequence> iter = aList.iterator();
		// The initial capacity is sized from the first element only. The StringBuilder grows as
		// needed.
		if (iter.hasNext()){
			capacity += iter.next().length() + delimLength;
		}

		StringBuilder sb = new StringBuilder(capacity);
		iter = aList.iterator();
		if (iter.hasNext())
		{
			sb.append(iter.next());
			while (iter.hasNext())
			{
				// A null delimiter acts like an empty one, so elements are joined directly. Unlike
				// the String[] overload, null elements are not skipped.
				if(delimLength>0)
					sb.append(aDelimiter);
				sb.append(iter.next());
			}
		}
		return sb.toString();
	}

	/**
	 * Join an array of Strings together with a delimeter in between each one. Null elements are skipped.
	 *
	 * @param aStrings An array of Strings to join together.
	 * @param aDelimiter A String to place in between the Strings.
	 * @return A String, consisting of all the Strings joined by the delimiter.
	 */
	public static String join(String[] aStrings, String aDelimiter)
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String string : aStrings)
		{
			// The delimiter goes before every element except the first, even when that element is
			// null. For example, {"a", null, "b"} with "," gives "a,,b".
			if (first)
				first = false;
			else if(aDelimiter!=null)
				sb.append(aDelimiter);

			if(string!=null)
				sb.append(string);
		}
		return sb.toString();
	}

	/**
	 * An utility function to add postfix to the string so as to adjust the padded string size to a value X. For
	 * an example Poor mans table.
	 *
	 * @param aValue the value to be padded
	 * @param aPaddedStringSize the total string size of the padded String
	 * @return padded string
	 */
	public static String padString(String aValue, int aPaddedStringSize)
	{
		// Left-justifies and pads with spaces, so padString("ab", 5) gives "ab   ". Longer values
		// are returned whole.
		return String.format("%1$-" + aPaddedStringSize + "s", aValue);
	}

	/**
	 * Get the render string for product and version.
	 *
	 * @return the product version
	 */
	public static String getProductVersion()
	{
		return InternalProperties.getReleaseString();
	}

	/**
	 * get the configured maximum message size
	 *
	 * @return max message size
	 * @deprecated
	 */
	@Deprecated
	public static int getMaximumMessageSize()
	{
		return ConfigManager.getConfig().getMaximumMessageSize();
	}
}
