package com.dortaria.diffusion.api;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.properties.InternalProperties;
import com.dortaria.diffusion.properties.PropertyHandlerImpl;
import com.dortaria.diffusion.security.Base64;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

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
 * General utilities class for the Diffusion API.
 */
public final class Utils
{
  /**
   * The assumed character set when reading and writing UTF-8 byte
   * arrays.
   */
  public static final String UTF8 = "UTF-8";

  /**
   * Hide constructor.
   */
  private Utils()
  {
  }

  /**
   * Gets the protocol version.
   * 
   * @return protocol version
   */
  public static int getProtocolVersion()
  {
    return 4;
  }

  /**
   * Gets a resource as an {@link InputStream}.
   *
   * @param resourceName
   *          the name of the resource.
   * @return the stream for reading.
   * @throws APIException If the resource cannot be found.
   */
  public static InputStream getResourceAsStream(String resourceName) throws APIException
  {
    // The loader from DiffusionVM.INSTANCE takes precedence; the class's own loader is used only
    // when that one is null.
    ClassLoader classLoader = DiffusionVM.INSTANCE.getClassLoader();

    if (classLoader == null)
    {
      classLoader = DiffusionVM.class.getClassLoader();
    }

    InputStream stream = classLoader.getResourceAsStream(resourceName);

    if (stream == null)
    {
      // This second lookup uses a leading "/" for names that are not found without it.
      stream = classLoader.getResourceAsStream("/" + resourceName);
    }

    if (stream == null)
    {
      throw new APIException("Resource " + resourceName + " not found");
    }

    // The caller owns the returned stream and must close it.
    return stream;
  }

  /**
   * Loads properties from a resource.
   *
   * @param resourceName
   *          the name of the resource.
   * @return the loaded properties.
   * @throws APIException If the resource cannot be found or read.
   */
  public static PropertyHandler loadProperties(String resourceName) throws APIException
  {
    InputStream stream = getResourceAsStream(resourceName);

    try
    {
      Properties properties = new Properties();

      // Any failure during loading, including unchecked errors, is wrapped as an APIException, and
      // the stream is closed on every path.
      properties.load(stream);

      return new PropertyHandlerImpl(properties);
    }
    catch (Throwable ex)
    {
      throw new APIException("Unable to load properties from " + resourceName, ex);
    }
    finally
    {
      IOUtils.closeQuietly(stream);
    }
  }

  /**
   * Get a File from name. This method will return a local file if one exists
   * otherwise it will query the system class loader to see if a resource
   * is available which can provide a file.
   *
   * @param fileName
   *          the name of the file to find.
   * @return the file.
   * @throws APIException
   */
  public static File getFile(String fileName) throws APIException
  {
    File file = new File(fileName);

    // A path on the local file system takes precedence over any class path resource of the same
    // name.
    if (file.exists())
    {
      return file;
    }

    final URL url = ClassLoader.getSystemResource(fileName);

    if (url == null)
    {
      throw new APIException("File not found " + fileName);
    }

    try
    {
      // File(URI) accepts only "file:" URLs, so a resource inside a jar cannot be returned as a
      // File and ends in an APIException.
      return new File(url.toURI());
    }
    catch (Exception ex)
    {
      throw new APIException("Failed to assign file " + url);
    }
  }

  /**
   * Factory method for resource reader.
   *
   * @param resourceName
   *          the resource name.
   * @return the reader.
   * @throws APIException
   */
  public static LineNumberReader createResourceReader(String resourceName) throws APIException
  {
    return createResourceReader(resourceName, ConfigManager.getConfig().getCharset());
  }

  /**
   * Factory method for resource reader.
   * 
   * @param resourceName
   * @param charset
   * @return the reader.
   * @throws APIException
   */
  public static LineNumberReader createResourceReader(String resourceName, String charset)
    throws APIException
  {
    InputStream inputStream = getResourceAsStream(resourceName);

    LineNumberReader reader = null;

    try
    {
      // An unsupported charset name fails here and is wrapped as an APIException; the caller owns
      // the reader, and closing it also closes the resource stream.
      reader = new LineNumberReader(new InputStreamReader(inputStream, charset));
      return reader;
    }
    catch (Exception ex)
    {
      IOUtils.closeQuietly(inputStream);

      throw new APIException("Unable to create reader for resource " +
                             resourceName,
                             ex);
    }
  }

  /**
   * Factory method for file readers.
   *
   * @param file
   *          the file.
   * @return a
   *         {@link LineNumberReader LineNumberReader}.
   * @throws APIException
   */
  public static LineNumberReader createFileReader(File file) throws APIException
  {
    return createFileReader(file, ConfigManager.getConfig().getCharset());
  }

  /**
   * Factory method for file readers. 
   *
   * @param file
   *          the file.
   * @param charSet
   * @return a
   *         {@link LineNumberReader LineNumberReader}.
   * @throws APIException
   */
  public static LineNumberReader createFileReader(File file, String charSet) throws APIException
  {
    FileInputStream fileInputStream = null;
    try
    {
      // A missing or unreadable file fails in the FileInputStream constructor, and that failure is
      // wrapped as an APIException.
      fileInputStream = new FileInputStream(file);
      return createFileReader(fileInputStream, charSet);
    }
    catch (Exception ex)
    {
      IOUtils.closeQuietly(fileInputStream);
      throw new APIException("Unable to create reader for file " + file, ex);
    }
  }

  /**
   * Factory method for file readers.
   *
   * @param fileInputStream
   *          the file stream to use.
   * @return a
   *         {@link LineNumberReader LineNumberReader}.
   * @throws APIException
   */
  public static LineNumberReader createFileReader(FileInputStream fileInputStream) throws APIException
  {
    return createFileReader(fileInputStream, ConfigManager.getConfig().getCharset());
  }

  /**
   * Factory method for file readers. 
   *
   * @param fileInputStream
   *          the file stream to use.
   * @param charSet
   * @return a
   *         {@link LineNumberReader LineNumberReader}.
   * @throws APIException
   */
  public static LineNumberReader createFileReader(FileInputStream fileInputStream, String charSet) throws APIException
  {
    try
    {
      LineNumberReader reader = new LineNumberReader(new InputStreamReader(fileInputStream, charSet));
      return reader;
    }
    catch (Exception ex)
    {
      throw new APIException("Unable to create reader for file input stream " + fileInputStream, ex);
    }
  }

  /**
   * This read the supplied file into a String
   *
   * @param file
   * @return
   */
  public static String readFileAsString(File file) throws APIException
  {
    return readFileAsString(file, ConfigManager.getConfig().getCharset());
  }

  /**
   * This read the supplied file into a String
   *
   * @param file
   * @param charSet
   * @return
   * @throws APIException
   */
  public static String readFileAsString(File file, String charSet) throws APIException
  {
    if (file == null)
    {
      throw new APIException("Null file parameter");
    }

    LineNumberReader reader = Utils.createFileReader(file, charSet);

    try
    {
      // The buffer is sized from the file's length in bytes, read before any characters are
      // decoded.
      char[] data = new char[(int)file.length()];

      int index = 0;
      int x;
      while (index < data.length && (x = reader.read(data, index, data.length - index)) != -1)
      {
        index += x;
      }
      reader.close();
      String retString = new String(data, 0, index);
      return retString;
    }
    catch (Exception ex)
    {
      IOUtils.closeQuietly(reader);
      throw new APIException("Unable to read file " + file, ex);
    }
  }

  /**
   * Factory method for file writers.
   *
   * @param file
   *          the file.
   * @return a
   *         {@link java.io.BufferedWriter BufferedWriter}
   * @throws APIException
   */
  public static BufferedWriter createFileWriter(File file) throws APIException
  {
    return createFileWriter(file, ConfigManager.getConfig().getCharset());
  }

  /**
   * Factory method for file writers.
   *
   * @param file
   *          the file.
   * @param charset
   * @return a
   *         {@link java.io.BufferedWriter BufferedWriter}
   * @throws APIException
   */
  public static BufferedWriter createFileWriter(File file, String charset) throws APIException
  {
    try
    {
      Charset.forName(charset);
      // Opening a FileOutputStream truncates any existing content of the file.
      return createFileWriter(new FileOutputStream(file),
                              charset);
    }
    catch (Exception ex)
    {
      throw new APIException("Unable to create reader for file " + file, ex);
    }
  }

  /**
   * Factory method for file writers.
   *
   * @param fileOutputStream
   *          the stream to use.
   * @return a
   *         {@link java.io.BufferedWriter BufferedWriter}
   * @throws APIException
   */
  public static BufferedWriter createFileWriter(FileOutputStream fileOutputStream) throws APIException
  {
    try
    {
      // This overload always uses the configured charset.
      final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream,
                                                                              ConfigManager.getConfig()
                                                                                           .getCharset()));

      return writer;
    }
    catch (Exception ex)
    {
      throw new APIException("Unable to create writer for file output stream",
                             ex);
    }
  }

  /**
   * Factory method for file writers.
   *
   * @param fileOutputStream
   *          the stream to use.
   * @param charset
   * @return a
   *         {@link java.io.BufferedWriter BufferedWriter}
   * @throws APIException
   */
  public static BufferedWriter createFileWriter(FileOutputStream fileOutputStream, String charset) throws APIException
  {
    try
    {
      final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, charset));

      return writer;
    }
    catch (Exception ex)
    {
      throw new APIException("Unable to create writer for file output stream", ex);
    }
  }

  /**
   * Converts an input stream to a string.
   *
   * @param is
   *          the input stream.
   * @return a string respresenting the stream.
   * @throws APIException
   *           if there is an error converting the stream.
   */
  public static String convertInputStreamToString(InputStream is) throws APIException
  {
    return convertInputStreamToString(is, ConfigManager.getConfig().getCharset());
  }

  /**
   * Converts an input stream to a string.
   *
   * @param is
   *          the input stream.
   * @param charSet 
   * @return a string respresenting the stream.
   * @throws APIException
   *           if there is an error converting the stream.
   */
  public static String convertInputStreamToString(InputStream is, String charSet) throws APIException
  {
    try
    {
      // The whole stream is read into memory before decoding with the given charset.
      return new String(IOUtils.toByteArray(is), charSet);
    }
    catch (Exception ex)
    {
      throw new APIException("convertInputStreamToString error : ", ex);
    }
  }

  /**
   * Thread local date format for the current configuration.
   */
  private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>()
  {
    // DateFormat is not thread-safe, so each thread builds its own; the configured format is read
    // once per thread, on first use.
    @Override
    protected DateFormat initialValue()
    {
      return ConfigManager.getConfig().getFormatting().newDateFormat();
    }
  };

  /**
   * Formats a {@link Date}.
   *
   * @param date
   *          the date.
   * @return the date as a string.
   */
  public static String formatDate(Date date)
  {
    if (date == null)
    {
      return "";
    }
    else
    {
      return DATE_FORMAT.get().format(date);
    }
  }

  /**
   * Formats a {@link Date}.
   *
   * @param millis
   *          the time in milli-seconds since the epoch.
   * @return the date as a string.
   */
  public static String formatDate(long millis)
  {
    return formatDate(new Date(millis));
  }

  /**
   * Thread local time format for the current configuration.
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
   * Formats a {@link Date}.
   *
   * @param date
   *          the date.
   * @return the time as a string.
   */
  public static String formatTime(Date date)
  {
    if (date == null)
    {
      return "";
    }
    else
    {
      return TIME_FORMAT.get().format(date);
    }
  }

  /**
   * Formats a {@link Date}.
   *
   * @param millis
   *          the time in milli-seconds since the epoch.
   * @return the time as a string.
   */
  public static String formatTime(long millis)
  {
    return formatTime(new Date(millis));
  }

  /**
   * Thread local date-time format for the current configuration.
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
   * Formats a {@link Date}.
   *
   * @param date
   *          the date.
   * @return the date-time as a string.
   */
  public static String formatDateTime(Date date)
  {
    if (date == null)
    {
      return "";
    }
    else
    {
      return DATE_TIME_FORMAT.get().format(date);
    }
  }

  /**
   * Formats a {@link Date}.
   *
   * @param millis
   *          the time in milli-seconds since the epoch.
   * @return the date-time as a string.
   */
  public static String formatDateTime(long millis)
  {
    return formatDateTime(new Date(millis));
  }

  /**
   * Thread local timestamp format for the current configuration.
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
   * Formats a {@link Date}.
   *
   * @param date
   *          the date.
   * @return the timestamp as a string.
   */
  public static String formatTimeStamp(Date date)
  {
    if (date == null)
    {
      return "";
    }
    else
    {
      return TIMESTAMP_FORMAT.get().format(date);
    }
  }

  /**
   * Formats a {@link Date}.
   *
   * @param millis
   *          the time in milli-seconds since the epoch.
   * @return the timestamp as a string.
   */
  public static String formatTimeStamp(long millis)
  {
    return formatTimeStamp(new Date(millis));
  }

  /**
   * The Number of milliseconds in one day
   */
  private static final long MILLISECONDS_PER_DAY = (24 * 60 * 60) * 1000;

  /**
   * Formats an elapsed period. This is typically used to convert the result of
   * {@link System#currentTimeMillis()} to be subtracted from a previous result.
   * For example:
   *
   * <pre>
   * final long start = System.currentTimeMillis();
   *
   * doWork();
   *
   * final long elapsed = System.currentTimeMillis() - start;
   *
   * System.out.println("doWork completed in " +
   *     Utils.formatElapsedTime(elapsed));
   * </pre>
   *
   * @param millis
   *          the elapsed time in milli-seconds.
   * @return a user friendly representation of the distance between two times.
   */
  public static String formatElapsedTime(long millis)
  {
    // Zero and negative durations both give "0 seconds".
    if (millis <= 0)
    {
      return "0 seconds";
    }
    else
    {
      StringBuilder builder = new StringBuilder(50);

      long diff = millis;

      // For positive input the floored quotient equals integer division; the result is stored as
      // an int day count.
      int days = (int)Math.floor(diff / (double)MILLISECONDS_PER_DAY);

      if (days > 0)
      {
        // MILLISECONDS_PER_DAY is a long, so this product is computed in long arithmetic.
        diff -= (days * MILLISECONDS_PER_DAY);

        if (days == 1)
        {
          builder.append(days).append(" day ");
        }

        if (days > 1)
        {
          builder.append(days).append(" days ");
        }
      }

      // Sub-second remainders are dropped, so an input from 1 to 999 ms appends nothing and
      // returns an empty string.
      long timeInSecs = diff / 1000;

      long hours = timeInSecs / 3600;

      if (hours > 0)
      {
        if (hours == 1)
        {
          builder.append(" 1 hour ");
        }
        else
        {
          builder.append(hours).append(" hours ");
        }
      }

      timeInSecs -= (hours * 3600);

      long minutes = timeInSecs / 60;

      if (minutes > 0)
      {
        if (minutes == 1)
        {
          builder.append(" 1 minute ");
        }
        else
        {
          builder.append(minutes).append(" minutes ");
        }
      }

      timeInSecs -= (minutes * 60);

      if (timeInSecs > 0)
      {
        if (timeInSecs == 1)
        {
          builder.append(" 1 second ");
        }
        else
        {
          builder.append(timeInSecs).append(" seconds ");
        }
      }
      // Parts are joined with their own surrounding spaces, so 90,061,000 ms gives "1 day  1 hour
      // 1 minute  1 second " with doubled inner spaces and a trailing space.
      return builder.toString();
    }
  }

  /**
   * Thread local number format for the current configuration.
   */
  private static final ThreadLocal<DecimalFormat> NUMBER_FORMAT = new ThreadLocal<DecimalFormat>()
  {
    // DecimalFormat is not thread-safe, so each thread keeps its own instance, built with the
    // default locale's pattern.
    @Override
    protected DecimalFormat initialValue()
    {
      return new DecimalFormat();
    }
  };

  /**
   * Formats a number.
   *
   * @param number
   *          the number to format.
   * @return the number as a string.
   */
  public static String formatNumber(Number number)
  {
    if (number == null)
    {
      return "";
    }
    else
    {
      return NUMBER_FORMAT.get().format(number);
    }
  }

  /**
   * Writes bytes onto a HexString.
   *
   * @param byteArray
   *          The Array to be parsed.
   * @param offset
   *          The offset to start parsing from
   * @param length
   *          The Length to be parsed.
   * @return A String Containing the Hex output of the Array
   */
  public static String bytesToHex(byte[] byteArray, int offset, int length)
  {
    // Each byte yields two hex digits plus a trailing space, hence three characters per byte;
    // {0x0A, -1} gives "0a ff ".
    final StringBuilder buffer = new StringBuilder(3 * length);

    for (int i = 0; i < length; i++)
    {
      // Java bytes are signed; adding 256 maps -128..-1 onto 128..255, so -1 prints as "ff".
      int d = byteArray[offset + i];

      if (d < 0)
      {
        d += 256;
      }

      // Values below 16 would give one hex digit; the leading zero keeps every byte two characters
      // wide, so 10 prints as "0a".
      if (d < 16)
      {
        buffer.append('0');
        // The toHexString is recreating a string each time and should be done
        // more efficiently.
        buffer.append(Integer.toHexString(d));
      }
      else
      {
        buffer.append(Integer.toHexString(d));
      }
      buffer.append(' ');
    }
    return buffer.toString();
  }

  /**
   * Writes bytes onto a HexString.
   *
   * @param byteArray
   *          The Array to be parsed.
   * @return A String Containing the Hex output of the Array
   */
  public static String bytesToHex(byte[] byteArray)
  {
    return bytesToHex(byteArray, 0, byteArray.length);
  }

  /**
   * Takes the data from the buffer to the buffer's limit and returns a hex
   * string representation of the bytes.
   *
   * @param buffer
   *          The ByteBuffer to return a hexString from.
   * @return A hex string, or "null" if the buffer is null.
   */
  public static String byteBufferToHex(ByteBuffer buffer)
  {
    if (buffer == null)
    {
      return "null";
    }
    else
    {
      return byteBufferToHex(buffer, buffer.limit());
    }
  }

  /**
   * Takes the data from the buffer up to maxBytes to the buffer's limit and returns a hex
   * string representation of the bytes.
   *
   * @param buffer
   *          The ByteBuffer to return a hexString from.
   * @param maxBytes
   *          Max number of bytes to return a hex string for.
   * @return A hex string, or "null" if the buffer is null.
   */
  public static String byteBufferToHex(ByteBuffer buffer, int maxBytes)
  {
    if (buffer == null)
    {
      return "null";
    }
    // A read-only view has its own position and limit, so the caller's buffer state is left
    // untouched.
    final ByteBuffer buf = buffer.asReadOnlyBuffer();

    // Output always starts at index 0 and runs to the limit, whatever the caller's current
    // position is.
    buf.position(0);

    int dataLen = buf.remaining();

    byte [] hexBuf;

    // The byte count is the smaller of the limit and maxBytes; a negative maxBytes fails on the
    // array allocation.
    if (dataLen > maxBytes)
    {
      hexBuf = new byte[maxBytes];
    }
    else
    {
      hexBuf = new byte[dataLen];
    }

    buf.get(hexBuf);

    return Utils.bytesToHex(hexBuf, 0, hexBuf.length);
  }

  /**
   * Takes the data from the buffer to the buffer's limit and returns a ASCII
   * string representation of them.
   *
   * @param buffer
   *          The ByteBuffer to return a hexString from.
   * @return A String representation or null.
   */
  public static String byteBufferToAscii(ByteBuffer buffer)
  {
    return byteBufferToAscii(buffer, buffer.limit());
  }

  /**
   * Takes the data from the buffer up to maxBytes to the buffer's limit and returns a ASCII
   * string representation of them.
   *
   * @param buffer
   *          The ByteBuffer to return a hexString from.
   * @param maxBytes
   *          The max number of bytes to return the String for.
   * @return A String representation or null.
   */
  public static String byteBufferToAscii(ByteBuffer buffer, int maxBytes)
  {
    // Unlike byteBufferToHex there is no null check, and the view is not rewound, so decoding
    // starts at the buffer's current position.
    final ByteBuffer buf = buffer.asReadOnlyBuffer();

    // maxBytes is applied as an absolute limit, so with a position of 4 and maxBytes 10 only bytes
    // 4 to 9 are decoded.
    if (buffer.limit() > maxBytes)
    {
      buf.limit(maxBytes);
    }

    // Decoding uses the configured charset decoder, not a fixed ASCII one.
    final CharsetDecoder decoder = getDefaultCharsetDecoder();

    try
    {
      final CharBuffer charBuffer = decoder.decode(buf);

      return charBuffer.toString();
    }
    catch (CharacterCodingException e)
    {
      // Malformed input is replaced rather than reported, so null comes only from other coding
      // errors, such as unmappable characters.
      return null;
    }
  }

  /**
   * CharsetDecoder holds state and is not thread-safe, so each thread gets its own;
   * decode(ByteBuffer) resets it before each use.
   */
  private static final ThreadLocal<CharsetDecoder> DECODERS = new ThreadLocal<CharsetDecoder>()
  {
    @Override
    protected CharsetDecoder initialValue()
    {
      final CharsetDecoder decoder = Charset.forName(ConfigManager.getConfig().getCharset()).newDecoder();

      // Malformed byte sequences become the replacement character instead of raising an exception.
      decoder.onMalformedInput(CodingErrorAction.REPLACE);

      return decoder;
    }
  };

  /**
   * Gets the default charset decoder for the current thread.
   *
   * @return the thread local charset decoder for the default charset.
   */
  public static CharsetDecoder getDefaultCharsetDecoder()
  {
    return DECODERS.get();
  }

  /**
   * Take a String and return the number of milli seconds, where a non digit
   * is the last character of the Time can be one of the following:
   * D - days, with 24 hours
   * H - hours 60mins
   * M - mins 60 seconds
   * S - seconds.
   * All of the input is Case insensitive.
   *
   * e.g. input "8d" numMillis returned will be 691200000
   *
   * @param time
   * @return Numeric value of millis
   * @throws APIException 
   */
  public static long millisNumberConverter(String time) throws APIException
  {
    long result = 0;

    // The input must be non-empty and non-null, because the last character is read before any
    // parsing.
    final char lastChar = time.charAt(time.length() - 1);

    // A trailing letter selects the unit; anything else is taken as a plain millisecond count, so
    // "500" gives 500 while "8d" gives 8 * 86,400,000 = 691,200,000.
    if (Character.isLetter(lastChar))
    {
      long num;

      try
      {
        num = Long.parseLong(time.substring(0, time.length() - 1));
      }
      catch (NumberFormatException ex)
      {
        throw new APIException("Invalid time " + time);
      }

      // Suffixes are matched case-insensitively, so "5M" and "5m" both mean 300,000 ms.
      final char suffix = Character.toLowerCase(lastChar);

      switch (suffix)
      {
      case 's':
        result = num * 1000;
        break;

      case 'm':
        result = num * 1000 * 60;
        break;

      case 'h':
        result = num * 1000 * 60 * 60;
        break;

      case 'd':
        result = num * 24 * 1000 * 60 * 60;
        break;

      default:
        throw new APIException("Invalid time " + time);
      }
    }
    else
    {
      try
      {
        result = Long.parseLong(time);
      }
      catch (NumberFormatException ex)
      {
        throw new APIException("Invalid time " + time);
      }
    }

    return result;
  }

  /**
   * String of Number and suffix (m = megabytes, g = gigabytes, k = kilobytes
   * e.g. 1m = 1024*1024.
   * Alone number - returned a integer value.
   *
   * @param number
   * @return Numeric value
   */
  public static int byteNumberConverter(String number) throws APIException
  {
    int result = 0;

    // The input must be non-empty and non-null; an empty string fails in charAt before any
    // APIException can be raised.
    final char lastChar = number.charAt(number.length() - 1);

    if (Character.isLetter(lastChar))
    {
      int num;

      try
      {
        // A signed count is accepted here, so "-2k" parses to -2 before the suffix is applied.
        num = Integer.parseInt(number.substring(0, number.length() - 1));
      }
      catch (NumberFormatException ex)
      {
        throw new APIException("Invalid number " + number);
      }

      final char suffix = Character.toLowerCase(lastChar);

      switch (suffix)
      {
      case 'k':
        result = toIntBytes((long)num * 1024, number);
        break;

      case 'm':
        result = toIntBytes((long)num * 1024 * 1024, number);
        break;

      case 'g':
        // Computed as long so that overflow of the int result is detected
        final long bytes = (long)num * 1024 * 1024 * 1024;

        // Unlike the other cases, zero and negative counts are rejected here as well as values
        // above Integer.MAX_VALUE, so "1g" gives 1073741824 while "2g" (2147483648) throws.
        if (bytes <= 0 || bytes > Integer.MAX_VALUE)
        {
          throw new APIException("Invalid number too large " + number);
        }
        result = (int)bytes;
        break;

      default:
        throw new APIException("Invalid number " + number);
      }
    }
    else
    {
      try
      {
        result = Integer.parseInt(number);
      }
      catch (NumberFormatException ex)
      {
        throw new APIException("Invalid number " + number);
      }
    }

    return result;
  }

  /**
   * Narrows a byte count to int, rejecting values outside the int range.
   */
  private static int toIntBytes(long bytes, String number) throws APIException
  {
    if (bytes < Integer.MIN_VALUE || bytes > Integer.MAX_VALUE)
    {
      throw new APIException("Invalid number too large " + number);
    }
    return (int)bytes;
  }

  /**
   * Method to base 64 encode a string.  The returned string will be 4/3 bigger than the input.  If the input
   * is not an even multiple of 3 then the result will be padded with '='
   *
   * @param toEncode String to encode.
   * @return base 64 encoded String.
   */
  public static String base64Encode(String toEncode)
  {
    // Base64 encoding always goes through UTF-8 bytes, independent of the configured charset.
    return Base64.encode(UTF8Utils.stringToBytesUTF8(toEncode));
  }

  /**
   * Method to base 64 decode a string.
   *
   * @param toDecode String to decode.
   * @return base 64 decoded String
   */
  public static String base64Decode(String toDecode)
  {
    // Decoded bytes are always read as UTF-8, matching base64Encode.
    return UTF8Utils.bytesUTF8ToString(Base64.decode(toDecode));
  }

  /**
   * Take a list of strings and join them togethers
   *
   * @param list of string to join.
   * @param delimiter
   * @return String joined.
   */
  public static String join(List<? extends CharSequence> list, String delimiter)
  {
    int capacity = 0;
    int delimLength = 0;
    if (delimiter != null)
    {
      delimLength = delimiter.length();
    }

    // The capacity hint counts only the first element and one delimiter; the builder grows as
    // needed. The first element must be non-null because its length is read.
    Iterator<? extends CharSequence> iter = list.iterator();
    if (iter.hasNext())
    {
      capacity += iter.next().length() + delimLength;
    }

    final StringBuilder sb = new StringBuilder(capacity);
    iter = list.iterator();
    if (iter.hasNext())
    {
      sb.append(iter.next());
      while (iter.hasNext())
      {
        // A null or empty delimiter joins the elements with no separator; an empty list gives "".
        if (delimLength > 0)
        {
          sb.append(delimiter);
        }
        sb.append(iter.next());
      }
    }
    return sb.toString();
  }

  /**
   * Take a list of strings and join them togethers
   *
   * @param strings   list of string to join.
   * @param delimiter
   * @return String joined.
   */
  public static String join(String[] strings, String delimiter)
  {
    final StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String string : strings)
    {
      if (first)
      {
        first = false;
      }
      else if (delimiter != null)
      {
        sb.append(delimiter);
      }
      // A null element adds no text, but its delimiter is still written, so {"a", null, "b"} with
      // "," gives "a,,b".
      if (string != null)
      {
        sb.append(string);
      }
    }
    return sb.toString();
  }

  /**
   * Pad the supplied string with spaces up to the length.  Useful for aligning columns etc.
   *
   * @param string
   * @param length
   * @return Padded string
   */
  public static String padString(String string, int length)
  {
    // The "-" flag left-justifies, so ("ab", 5) gives "ab   "; longer strings are returned without
    // truncation.
    return String.format("%1$-" + length + "s", string);
  }

  /**
   * Get the product release string.
   * @return release version
   */
  public static String getProductVersion()
  {
    return InternalProperties.getReleaseString();
  }

  /**
   * Get the maximum message size that can be sent using diffusion API
   *
   * @return messageSize
   */
  public static int getMaximumMessageSize()
  {
    return DiffusionVM.INSTANCE.getMaximumMessageSize();
  }
}
