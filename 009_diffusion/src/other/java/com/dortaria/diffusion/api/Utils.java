package com.dortaria.diffusion.api;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.properties.DiffusionProperties;
import com.dortaria.diffusion.properties.PropertyHandlerImpl;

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
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Utility methods.
 */

public class Utils
{
    /** Milliseconds per day */
    private static final long MILLISECONDS_PER_DAY = 1000L * 60 * 60 * 24;

    /** Maximum file size in characters supported by readFileAsString */
    private static final int MAX_FILE_SIZE = 65536;

    /** Date format thread local */
    private static final ThreadLocal<DateFormat> theDateFormat =
        new ThreadLocal<DateFormat>()
        {
            // DateFormat and DecimalFormat instances are not thread-safe, so each thread gets its
            // own. initialValue runs once per thread, and a thread keeps the format it got on
            // first use.
            @Override
            protected DateFormat initialValue()
            {
                return DiffusionProperties.getDateFormat();
            }
        };

    /** Time format thread local */
    private static final ThreadLocal<DateFormat> theTimeFormat =
        new ThreadLocal<DateFormat>()
        {
            @Override
            protected DateFormat initialValue()
            {
                return DiffusionProperties.getTimeFormat();
            }
        };

    /** Date time format thread local */
    private static final ThreadLocal<DateFormat> theDateTimeFormat =
        new ThreadLocal<DateFormat>()
        {
            @Override
            protected DateFormat initialValue()
            {
                return DiffusionProperties.getDateTimeFormat();
            }
        };

    /** Time stamp format thread local */
    private static final ThreadLocal<DateFormat> theTimeStampFormat =
        new ThreadLocal<DateFormat>()
        {
            @Override
            protected DateFormat initialValue()
            {
                return DiffusionProperties.getTimeStampFormat();
            }
        };

    /** Number format thread local */
    private static final ThreadLocal<DecimalFormat> theNumberFormat =
        new ThreadLocal<DecimalFormat>()
        {
            @Override
            protected DecimalFormat initialValue()
            {
                return new DecimalFormat();
            }
        };

    /**
     * Private constructor prevents instantiations of this
     * (entirely static) class.
     */
    private Utils()
    {
    }

    /**
     * Gets an input stream to read the contents of the specified resource.
     *
     * @param resourceName name of the resource to read
     * @return an input stream to read the specified resource
     * @throws APIException if the specified resource is not found
     */
    public static InputStream getResourceAsStream(
        String resourceName)
        throws APIException
    {
        InputStream stream = null;

        // The DiffusionVM class loader takes priority when set, and the system class loader is
        // used otherwise. Names are class-loader paths, with no leading slash.
        if (DiffusionVM.getClassLoader() != null)
        {
            stream =
                DiffusionVM.getClassLoader().getResourceAsStream(resourceName);
        }
        else
        {
            stream =
                ClassLoader.getSystemResourceAsStream(resourceName);
        }

        // A null stream means the resource was not found. The caller owns the returned stream and
        // must close it.
        if (stream == null)
        {
            throw new APIException("Resource " + resourceName + " not found");
        }

        return stream;
    }

    /**
     * Returns the properties in the specified resource file resourceName.
     *
     * @param resourceName name of properties file to load
     * @return the properties in the specified resource file resourceName.
     * @throws APIException if the resource can't be read or inputStream did
     * not refer to a properties file
     */
    public static PropertyHandler loadProperties(String resourceName) throws APIException
    {
        // The stream is opened outside the try, so a missing resource throws its own "not found"
        // exception unwrapped. The finally block can then rely on the stream being non-null.
        InputStream stream = getResourceAsStream(resourceName);

        try
        {
            Properties properties = new Properties();
            properties.load(stream);
            
            return new PropertyHandlerImpl(properties);
        }
        catch(Throwable ex)
        {
            throw new APIException("Unable to load properties from " + resourceName, ex);
        }
        finally
        {
            // Ensure input stream closed
            try
            {
                // A close failure is ignored so that it cannot replace the loaded result or the
                // load exception.
                stream.close();
            }
            catch(Throwable ex)
            {
                // Ignore
            }
        }
    }

    /**
     * Returns a file to read the contents of the specified file.
     *
     * @param fileName name of the file to read
     * @return a file to read the specified file
     * @throws APIException if the specified resource can't be located
     */
    public static File getFile(String fileName)
        throws APIException
    {
        // Only the system class loader is searched here, unlike getResourceAsStream, so resources
        // visible only to the DiffusionVM loader are not found.
        URL url = ClassLoader.getSystemResource(fileName);

        if (url == null)
        {
            throw new APIException("File not found " + fileName);
        }

        try
        {
            // File(URI) accepts only "file:" URIs, so a resource packed inside a jar fails here
            // and is reported as an APIException.
            return new File(url.toURI());
        }
        catch (Exception ex)
        {
            throw new APIException("Failed to assign file " + url);
        }
    }

    /*****************************
     *
     * Resource readers
     *
     ***************************** */

    /**
     * Creates a LineNumberReader for the specified resourceName using the
     * default charset.
     *
     * @param resourceName name of resource to open LineNumberReader on
     * @return the LineNumberReader for the specified resourceName using the
     * default charset.
     */
    public static LineNumberReader createResourceReader(
        String resourceName)
        throws APIException
    {
        return createResourceReader(resourceName, SystemProperties.getDefaultCharset());        
    }

    /**
     * Creates a LineNumberReader for the specified resourceName using
     * the specified charset.
     *
     * @param resourceName name of resource to open LineNumberReader
     * @param charset charset to use for decoding
     * @return the LineNumberReader for the specified resourceName.
     */
    public static LineNumberReader createResourceReader(
        String resourceName,
        String charset)
        throws APIException
    {
        // The returned reader wraps this stream, so closing the reader closes the resource. An
        // unknown charset name is reported as an APIException.
        InputStream inputStream = getResourceAsStream(resourceName);

        try
        {
            LineNumberReader reader =
                new LineNumberReader(new InputStreamReader(inputStream, charset));

            return reader;
        }
        catch(Exception ex)
        {
            try
            {
                inputStream.close();
            }
            catch(Exception e)
            {
                // Ignore
            }
            throw new APIException("Unable to create reader for resource " + resourceName, ex);
        }
    }

    /**
     * Creates a LineNumberReader for the specified file using the
     * default charset.
     *
     * @param file file to open LineNumberReader on
     * @return the LineNumberReader for the specified file.
     * @throws APIException if the file can't be read or the reader can't be
     *         created
     */
    public static LineNumberReader createFileReader(
        File file)
        throws APIException
    {
        return createFileReader(file, SystemProperties.getDefaultCharset());
    }

    /**
     * Creates a LineNumberReader for the specified file using the specified
     * charset.
     *
     * @param file file to open LineNumberReader on
     * @param charset the charset to use
     * @return the LineNumberReader for the specified file.
     * @throws APIException if the file can't be read or the reader can't be
     *         created
     */
    public static LineNumberReader createFileReader(
        File file,
        String charset)
        throws APIException
    {
        FileInputStream fileInputStream = null;
        try
        {
            // A missing or unreadable file, or a directory, fails in FileInputStream and is
            // wrapped in an APIException.
            fileInputStream = new FileInputStream(file);
            return createFileReader(fileInputStream, charset);
        }
        catch(Exception ex)
        {
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch(Exception e)
                {
                    // Ignore
                }
            }
            throw new APIException("Unable to create reader for file " + file, ex);
        }
    }

    /**
     * Creates a LineNumberReader for the specified file input stream using the
     * default charset.
     *
     * @param fileInputStream file input stream to open LineNumberReader on
     * @return the LineNumberReader for the specified file input stream.
     * @throws APIException if the file's input stream can't be read
     * or the reader can't be created
     */
    public static LineNumberReader createFileReader(
        FileInputStream fileInputStream)
        throws APIException
    {
        return createFileReader(fileInputStream, SystemProperties.getDefaultCharset());        
    }

    /**
     * Creates a LineNumberReader for the specified file input stream using the
     * specified charset.
     *
     * @param fileInputStream file input stream to open LineNumberReader on
     * @param charset the charset to use
     * @return the LineNumberReader for the specified file input stream.
     * @throws APIException if the file's input stream can't be read
     * or the reader can't be created
     */
    public static LineNumberReader createFileReader(
        FileInputStream fileInputStream,
        String charset)
        throws APIException
    {
        try
        {
            LineNumberReader reader =
                new LineNumberReader(new InputStreamReader(fileInputStream, charset));

            return reader;
        }
        catch(Exception ex)
        {
            throw new APIException("Unable to create reader for file input stream "
                                 + fileInputStream, ex);
        }
    }

    /**
     * Reads the specified file as a String using the default charset.
     *
     * @param file file to be read
     * @return the String read from the specified file.
     * @throws APIException if the specified file can't be read
     */
    public static String readFileAsString(File file)
        throws APIException
    {
        return readFileAsString(file, SystemProperties.getDefaultCharset());
    }

    /**
     * Reads the specified file as a String.
     *
     * @param file file to be read
     * @param charset charset to use for decoding characters
     * @return the String read from the specified file.
     * @throws APIException if the specified file can't be read
     */
    public static String readFileAsString(File file, String charset)
        throws APIException
    {
        // A null file is rejected before any stream is opened.
        if (file == null)
        {
            throw new APIException("Null file parameter");
        }

        LineNumberReader reader = createFileReader(file, charset);
        try
        {
            char[] data = new char[MAX_FILE_SIZE];
            int x;
            int index = 0;
            // Read into the array, so line endings are kept as they are in the file.
            while ((x = index == MAX_FILE_SIZE
                ? reader.read()
                : reader.read(data, index, MAX_FILE_SIZE - index)) != -1)
            {
                if (index == MAX_FILE_SIZE)
                {
                    // This exception is caught below and rewrapped as "Unable to read file".
                    throw new APIException("File too large");
                }
                index += x;
            }
            reader.close();

            // Return the string
            String retString = new String(data, 0, index);
            return retString;
        }
        catch (Exception e)
        {
            try
            {
                reader.close();
            }
            catch(Exception ex)
            {
                // Ignore
            }
            throw new APIException("Unable to read file " + file, e);
        }
    }

    /*****************************
     *
     * File writers
     *
     ***************************** */

    /**
     * Creates a BufferedWriter for the specified file using the default charset.
     *
     * @param file file to open BufferedWriter on
     * @return BufferedWriter for the specified file.
     * @throws APIException if the specified file can't be opened
     */
    public static BufferedWriter createFileWriter(
        File file)
        throws APIException
    {
        return createFileWriter(file, SystemProperties.getDefaultCharset());       
    }

    /**
     * Creates a BufferedWriter for the specified file using the specified
     * charset.
     *
     * @param file file to open BufferedWriter on
     * @param charset charset code for writing the file
     * @return BufferedWriter for the specified file.
     * @throws APIException if the specified file can't be opened
     */
    public static BufferedWriter createFileWriter(
        File file, String charset)
        throws APIException
    {
        try
        {
            Charset.forName(charset);
            // FileOutputStream creates the file, or truncates an existing one, before any writing
            // takes place.
            return createFileWriter(new FileOutputStream(file), charset);
        }
        catch(Exception ex)
        {
            throw new APIException("Unable to create reader for file " + file, ex);
        }
    }

    /**
     * Creates a BufferedWriter for the specified file output stream using the
     * default charset.
     *
     * @param fileOutputStream file output stream to open BufferedWriter on
     * @return the BufferedWriter for the specified file.
     * @throws APIException if the file's output stream can't be written to
     * or the writer can't be created
     */
    public static BufferedWriter createFileWriter(
        FileOutputStream fileOutputStream)
        throws APIException
    {
        try
        {
            // The charset comes from SystemProperties, not from the JVM default. The caller must
            // flush or close the writer, because the BufferedWriter holds data until then.
            BufferedWriter writer =
                new BufferedWriter(new OutputStreamWriter(fileOutputStream, SystemProperties.getDefaultCharset()));

            return writer;
        }
        catch(Exception ex)
        {
            throw new APIException("Unable to create writer for file output stream", ex);
        }
    }

    /**
     * Creates a BufferedWriter for the specified file output stream using the
     * specified charset.
     *
     * @param fileOutputStream file output stream to open BufferedWriter on
     * @param charset charset code for writing the file
     * @return the BufferedWriter for the specified file.
     * @throws APIException if the file's output stream can't be written to
     * or the writer can't be created
     */
    public static BufferedWriter createFileWriter(
        FileOutputStream fileOutputStream, String charset)
        throws APIException
    {
        try
        {
            BufferedWriter writer =
                new BufferedWriter(new OutputStreamWriter(fileOutputStream, charset));

            return writer;
        }
        catch(Exception ex)
        {
            throw new APIException("Unable to create writer for file output stream", ex);
        }
    }

    /*****************************
     *
     * Date time formatters
     *
     ***************************** */

    /**
     * Formats a date.
     *
     * @param date Date to format (may be null, in which case returns an
     * empty string)
     * @return the formatted date
     * @see DiffusionProperties#getDateFormat()
     */
    public static String formatDate(Date date)
    {
        // A null date gives an empty string rather than an exception.
        if (date == null)
        {
            return "";
        }
        return theDateFormat.get().format(date);
    }

    /**
     * Formats a date provided as a timestamp.
     *
     * @param millis the timestamp (milliseconds since the epoch) to be formatted
     * @return the formatted date
     * @see DiffusionProperties#getDateFormat()
     */
    public static String formatDate(long millis)
    {
        // The millis are read as milliseconds since the epoch. A Date is always created here, so
        // the result is never the empty string.
        return formatDate(new Date(millis));
    }

    /**
     * Formats a time.
     *
     * @param date Date to format (may be null, in which case returns an
     * empty string)
     * @return the formatted time
     * @see DiffusionProperties#getTimeFormat()
     */
    public static String formatTime(Date date)
    {
        if (date == null)
        {
            return "";
        }

        return theTimeFormat.get().format(date);
    }

    /**
     * Formats a time provided as a timestamp.
     *
     * @param millis the timestamp (milliseconds since the epoch) to be formatted
     * @return the formatted time
     * @see DiffusionProperties#getTimeFormat()
     */
    public static String formatTime(long millis)
    {
        return formatTime(new Date(millis));
    }

    /**
     * Formats a date and time.
     *
     * @param date Date to format (may be null, in which case returns an
     * empty string)
     * @return the formatted date and time
     * @see DiffusionProperties#getDateTimeFormat()
     */
    public static String formatDateTime(Date date)
    {
        if (date == null)
        {
            return "";
        }
        return theDateTimeFormat.get().format(date);
    }

    /**
     * Formats a date and time provided as a timestamp.
     *
     * @param millis the timestamp (milliseconds since the epoch) to be formatted
     * @return the formatted date and time
     * @see DiffusionProperties#getDateTimeFormat()
     */
    public static String formatDateTime(long millis)
    {
        return formatDateTime(new Date(millis));
    }

    /**
     * Formats a time stamp.
     *
     * @param date Date to format (may be null, in which case returns an
     * empty string)
     * @return the formatted time stamp
     * @see DiffusionProperties#getTimeStampFormat()
     */
    public static String formatTimeStamp(Date date)
    {
        if (date == null)
        {
            return "";
        }
        return theTimeStampFormat.get().format(date);
    }

    /**
     * Formats a time stamp provided as a timestamp (milliseconds since the epoch).
     *
     * @param millis the timestamp (milliseconds since the epoch) to be formatted
     * @return the formatted time stamp
     * @see DiffusionProperties#getTimeStampFormat()
     */
    public static String formatTimeStamp(long millis)
    {
        return formatTimeStamp(new Date(millis));
    }

    /**
     * Formats an elapsed time (in milliseconds) into a string describing a duration.
     *
     * @param millis the elapsed time in milliseconds
     * @return a String describing the elapsed time
     */
    public static String formatElapsedTime(long millis)
    {
        // Zero or negative durations are reported as "0 seconds".
        if ( millis <= 0 )
        {
            return "0 seconds";
        }
        StringBuilder builder = new StringBuilder();

        long diff = millis;

        // Days
        int days = (int)Math.floor(diff / MILLISECONDS_PER_DAY);
        if (days > 0)
        {
            // days is an int but MILLISECONDS_PER_DAY is a long, so the product is computed as a
            // long and cannot overflow.
            diff -= days * MILLISECONDS_PER_DAY;
            if (days == 1)
            {
                builder.append(days + " day ");
            }
            if (days > 1)
            {
                builder.append(days + " days ");
            }
        }

        // Hours
        long timeInSecs = diff / 1000;
        long hours = timeInSecs / 3600;
        if (hours > 0)
        {
            if (hours== 1)
            {
                builder.append(" 1 hour ");
            }
            else
            {
                builder.append(hours + " hours ");
            }
        }

        // Minutes
        timeInSecs -= hours * 3600;
        long minutes = timeInSecs / 60;
        if (minutes > 0)
        {
            if (minutes == 1)
            {
                builder.append(" 1 minute ");
            }
            else
            {
                builder.append(minutes + " minutes ");
            }
        }

        // Seconds
        timeInSecs -= minutes * 60;
        if (timeInSecs > 0)
        {
            if (timeInSecs == 1)
            {
                builder.append(" 1 second ");
            }
            else
            {
                builder.append(timeInSecs + " seconds ");
            }
        }

        return builder.toString();
    }

    /**
     * Formats a number as defined by the local DecimalFormat.
     *
     * @param number Number to be formatted
     * @return the formatted number
     */
    public static String formatNumber(Number number)
    {
        // A null number gives an empty string.
        if (number == null)
        {
            return "";
        }
        return theNumberFormat.get().format(number);
    }

    /**
     * Converts the provided byte array to a string containing
     * hex values representing the bytes in the array.
     * The string consists of <code>length</code> hex values, each
     * followed by a space character.
     *
     * @param byteArray The byte array to be converted
     * @param offset the offset in the byte array to start
     * @param length the number of bytes to be converted
     * @return hex string representation of the byte array.
     */
    public static String bytesToHex(
        byte byteArray[], int offset, int length)
    {
        // Each byte takes three characters: two hex digits and a space. Example: {0x0A, (byte)
        // 0xFF} gives "0a ff ", in lower case with a trailing space.
        StringBuilder buffer = new StringBuilder(3 * length);

        // offset + length must lie within the array, or an ArrayIndexOutOfBoundsException is
        // thrown. A length of 0 gives "".
        for (int i = 0; i < length; i++)
        {
            // Converts the byte to int and ensures the result is positive
            int d = byteArray[offset + i];

            if (d < 0)
            {
                d = d + 256;
            }

            // Convert the value to hex and pad with a leading zero if less than 16
            if (d < 16)
            {
                buffer.append("0");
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
     * Converts the contents of the provided byte buffer to a string containing
     * hex values representing the bytes in the buffer.
     * The string consists of hex values, separated
     * by space characters.  The bytes from the start of the buffer up to its
     * limit are converted.
     *
     * @param buffer The byte buffer containing the data to convert
     * @return hex string representation of the contents of the buffer.
     */
    public static String byteBufferToHex(
        ByteBuffer buffer)
    {
        // The limit is used as the byte count because conversion starts at index 0, whatever the
        // current position is.
        return byteBufferToHex(buffer, buffer.limit());
    }

    /**
     * Converts the contents of the provided byte buffer to a string containing
     * hex values representing the bytes in the buffer.
     * The string consists of hex values, separated
     * by space characters.
     *
     * @param buffer The byte buffer containing the data to convert
     * @param maxlen The maximum number of bytes to be converted
     * @return hex string representation of the contents of the buffer.
     */
    public static String byteBufferToHex(
        ByteBuffer buffer, int maxlen)
    {
        // The read-only view shares the content but has its own position, so the caller's position
        // and limit are left unchanged.
        ByteBuffer buf = buffer.asReadOnlyBuffer();    // Avoid disturbing the content of the buffer

        // The view is rewound to 0, so bytes before the caller's position are included and
        // remaining() equals the limit.
        buf.position(0);
        byte hexBuf[];
        int dataLen = buf.remaining();
        // At most min(limit, maxlen) bytes are converted. A negative maxlen fails when the array
        // is created.
        if (dataLen > maxlen)
        {
            hexBuf = new byte[maxlen];
        }
        else
        {
            hexBuf = new byte[dataLen];
        }
        buf.get(hexBuf);

        return bytesToHex(hexBuf, 0, hexBuf.length);
    }

    /**
     * Converts the contents of the provided byte buffer to a string using the
     * default charset.
     * <p>
     * This method returns a null if the specified buffer can't be converted to a string.
     *
     * @param buffer The byte buffer containing the data to convert
     * @return the decoded contents of the buffer, or null if they can't be decoded.
     */
    public static String byteBufferToAscii(
        ByteBuffer buffer)
    {
        // Unlike byteBufferToHex, decoding runs from the current position to the limit. The JVM
        // default charset is used, not the SystemProperties one.
        ByteBuffer buf = buffer.asReadOnlyBuffer();    // Avoid disturbing the content of the buffer
        Charset charset = Charset.defaultCharset();
        // A new decoder reports malformed or unmappable input as a CharacterCodingException, which
        // is returned as null.
        CharsetDecoder decoder = charset.newDecoder();
        try
        {
            CharBuffer charBuffer = decoder.decode(buf);
            return charBuffer.toString();
        }
        catch (CharacterCodingException e)
        {
            // Return null
            return null;
        }
    }

}
