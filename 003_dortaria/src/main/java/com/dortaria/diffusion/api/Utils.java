package com.dortaria.diffusion.api;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.properties.PropertyHandlerImpl;
import com.dortaria.diffusion.security.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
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
 * A class for usefull functions
 * 
 */
public final class Utils {
    /**
     * Private constructor
     */
    private Utils() {
    }

    /**
     * CharsetDecoder is not thread-safe, so each thread gets its own. The charset is read from the
     * configuration the first time a thread asks, and that thread keeps it afterwards.
     */
    private static final ThreadLocal<CharsetDecoder> DECODERS = new ThreadLocal<CharsetDecoder>() {
        @Override
        protected CharsetDecoder initialValue() {
            final CharsetDecoder decoder =
                    Charset.forName(ConfigManager.getConfig().getCharset())
                            .newDecoder();
            // Only malformed input is replaced; unmappable characters are still reported as
            // errors.
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            return decoder;
        }
    };

    /**
     * DateFormat is not thread-safe, so each thread builds its own from the configured formatting
     * the first time it formats.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = 
            new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            return ConfigManager.getConfig().getFormatting().newDateFormat();
        }
    };

    private static final ThreadLocal<DateFormat> TIME_FORMAT = 
            new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            return ConfigManager.getConfig().getFormatting().newTimeFormat();
        }
    };

    private static final ThreadLocal<DateFormat> DATE_TIME_FORMAT =
            new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            return ConfigManager.getConfig().getFormatting().newDateTimeFormat();
        }
    };

    private static final ThreadLocal<DateFormat> TIMESTAMP_FORMAT =
            new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            return ConfigManager.getConfig().getFormatting().newTimestampFormat();
        }
    };

    /**
     * DecimalFormat is not thread-safe either, so it is kept per thread.
     */
    private static final ThreadLocal<DecimalFormat> NUMBER_FORMAT =
            new ThreadLocal<DecimalFormat>() {
        protected DecimalFormat initialValue() {
            return new DecimalFormat();
        }
    };

    /**
     * Helper for obtaining resources
     * @param resourceName
     *            A file name
     * @return InputStream
     * @throws APIException
     */
    public static InputStream getResourceAsStream(final String resourceName)
            throws APIException {
        // Falls back to the loader of DiffusionVM itself when the running instance has no loader
        // set.
        ClassLoader classLoader = DiffusionVM.INSTANCE.getClassLoader();
        if (classLoader == null) {
            classLoader = DiffusionVM.class.getClassLoader();
        }
        // The caller owns the returned stream and must close it.
        InputStream stream = classLoader.getResourceAsStream(resourceName);
        // Fall back to the name with a leading slash.
        if (stream == null) {
            stream = classLoader.getResourceAsStream("/" + resourceName);
        }
        if (stream == null) {
            throw new APIException("Resource " + resourceName + " not found");
        }
        return stream;
    }

    /**
     * Load a properties from a resource (despite its odd name).
     * 
     * @param resourceName
     *            resource name
     * @return PropertyHandler
     * @throws APIException
     *             if unable to load properties
     */
    public static PropertyHandler loadProperties(final String resourceName)
            throws APIException {

        final InputStream stream = getResourceAsStream(resourceName);

        try {
            final Properties props = new Properties();
            // Any failure, including errors, is wrapped in APIException; the stream is closed in
            // every case.
            props.load(stream);
            return new PropertyHandlerImpl(props);

        } catch (final Throwable ex) {
            throw new APIException("Unable to load properties from "
                    + resourceName, ex);

        } finally {
            IOUtils.close(stream);
        }
    }

    /**
     * Return a file class for the file name entered
     * 
     * @param fileName
     * @return File object
     * @throws APIException
     */
    public static File getFile(final String fileName) throws APIException {
        // A path that exists on disk wins; only otherwise is the name looked up on the system
        // class path.
        final File file = new File(fileName);
        if (file.exists()) {
            return file;
        }
        final URL url = ClassLoader.getSystemResource(fileName);
        if (url == null) {
            throw new APIException("File not found " + fileName);
        }
        try {
            // Converting to a File only works for resources with a file: URL, not for those inside
            // an archive.
            return new File(url.toURI());
        } catch (final Exception ex) {
            throw new APIException("Failed to assign file " + url);
        }
    }
    
    /**
     * Creates a LineNumberReader on the named resource.
     * 
     * @param resourceName
     * @return LineNumberReader
     * @throws APIException
     * 
     */
    public static LineNumberReader createResourceReader(
            final String resourceName) throws APIException {
        return createResourceReader(resourceName, 
                ConfigManager.getConfig().getCharset());
    }
    
    /**
     * Creates a LineNumberReader on the named resource with encoding
     * 
     * @param resourceName
     * @return LineNumberReader
     * @throws APIException
     * 
     */
    public static LineNumberReader createResourceReader(
            final String resourceName,
            String encoding) throws APIException {

        final InputStream inputStream = getResourceAsStream(resourceName);

        LineNumberReader reader = null;
        // The flag tells the finally block whether the reader is being handed to the caller, who
        // then owns and must close it.
        boolean success = false;
        try {
            reader = new LineNumberReader(new InputStreamReader(
                    inputStream, encoding));
            success = true;
            return reader;

        } catch (final Exception ex) {
            throw new APIException("Unable to create reader for resource "
                    + resourceName, ex);

        } finally {
            if (!success) {
                IOUtils.close(inputStream);
            }
        }
    }

    /**
     * @param file
     *			the file to read
     * @return LineNumberReader for file
     * @throws APIException
     */
    public static LineNumberReader createFileReader(final File file)
            throws APIException {
        return createFileReader(file, 
                ConfigManager.getConfig().getCharset());
    }

    /**
     * @param file
     *			the file to read
     * @return LineNumberReader for file
     * @throws APIException
     */
    public static LineNumberReader createFileReader(final File file, String encoding)
            throws APIException {
        FileInputStream stream = null;
        try {
            // The stream opened here belongs to the returned reader; closing the reader closes the
            // file.
            stream = new FileInputStream(file);
            return createFileReader(stream, encoding);
        } catch (final Exception ex) {
            IOUtils.close(stream);
            throw new APIException("Unable to create reader for file " + file, ex);
        }
    }

    /**
     * returns a LineNumber FileReader attached to a fileInputStream
     * @param fileInputStream
     * @return FileReader
     * @throws APIException
     */
    public static LineNumberReader createFileReader(
            final FileInputStream fileInputStream)
            throws APIException {
        return createFileReader(fileInputStream, 
                ConfigManager.getConfig().getCharset());
    }

    /**
     * returns a LineNumber FileReader attached to a fileInputStream with encoding
     * @param fileInputStream
     * @return FileReader
     * @throws APIException
     */
    public static LineNumberReader createFileReader(
            final FileInputStream fileInputStream, String encoding)
            throws APIException {
        // The caller keeps ownership of the stream, which closing the returned reader will also
        // close.
        try {
            final LineNumberReader reader =
                    new LineNumberReader(new InputStreamReader(fileInputStream, 
                            encoding));
            return reader;
        } catch (final Exception ex) {
            throw new APIException("Unable to create reader for file input stream "
                    + fileInputStream, ex);
        }
    }

    /**
     * A method which reads a file and returns the result as a string.
     * @param file A file
     * @return The entire string in the file
     * @throws APIException if file is null or cannot be read
     */
    public static String readFileAsString(final File file) throws APIException {
        return readFileAsString(file,
                ConfigManager.getConfig().getCharset());
    }
    
    /**
     * A method which reads a file and returns the result as a string.
     * @param file A file
     * @param encoding File encoding
     * @return The entire string in the file
     * @throws APIException if file is null or cannot be read
     */
    public static String readFileAsString(final File file, String encoding) 
            throws APIException {
        
        // Checked here so a null file gives an APIException instead of failing inside the reader.
        if(file==null) {
            // file is null.
            throw new APIException("Null file parameter");
        }

        // file is not null. go ahead and read the file.
        final LineNumberReader reader = createFileReader(file, encoding);
        
        try {
            // Sized from the byte length of the file, which holds at least as many bytes as a
            // single-byte or UTF-8 decoding produces characters.
            final char [] retCharArray = new char [(int)file.length()];

            int index = 0;
            int x; 
            while (index < retCharArray.length
                    && (x = reader.read(retCharArray, index, retCharArray.length - index)) != -1) {
                index += x;
            }
            reader.close();

            // Only the characters actually read are kept, since multi-byte characters leave the
            // array partly unused.
            final String retString = new String(retCharArray, 0, index);
            return retString;
        } catch (final Exception ex) {
            IOUtils.close(reader);
            throw new APIException("Unable to read file " + file, ex);
        }
    }

    /**
     * Create a buffered writer for the specified file
     * @param file The file to write to
     * @return A buffered writer
     * @throws APIException if the file cannot be opened
     */
    public static BufferedWriter createFileWriter(final File file)
            throws APIException {
        return createFileWriter(file, 
                ConfigManager.getConfig().getCharset());
    }

    /**
     * Create a buffered writer for the specified file with encoding
     * @param file The file to write to
     * @return A buffered writer
     * @throws APIException if the file cannot be opened
     */
    public static BufferedWriter createFileWriter(final File file,
            String encoding) throws APIException {
        try {
            Charset.forName(encoding);
            // Opening a FileOutputStream this way truncates an existing file.
            return createFileWriter(new FileOutputStream(file), encoding);
        } catch (final Exception ex) {
            throw new APIException("Unable to create reader for file " + file, ex);
        }
    }

    /**
     * Create a buffered writer for the specified file output stream
     * @param fileOutputStream The file output stream to write to
     * @return A buffered writer
     * @throws APIException if the writer cannot be created
     */
    public static BufferedWriter createFileWriter(
            final FileOutputStream fileOutputStream)
            throws APIException {
        try {
            // Always uses the configured charset.
            final BufferedWriter writer =
                    new BufferedWriter(new OutputStreamWriter(fileOutputStream,
                            ConfigManager.getConfig().getCharset()));
            return writer;
        } catch (final Exception ex) {
            throw new APIException("Unable to create writer for file output stream", ex);
        }
    }

    /**
     * Create a buffered writer for the specified file output stream
     * @param fileOutputStream The file output stream to write to
     * @return A buffered writer
     * @throws APIException if the writer cannot be created
     */
    public static BufferedWriter createFileWriter(
            final FileOutputStream fileOutputStream, String encoding)
            throws APIException {
        try {
            final BufferedWriter writer =
                    new BufferedWriter(new OutputStreamWriter(fileOutputStream, encoding));
            return writer;
        } catch (final Exception ex) {
            throw new APIException("Unable to create writer for file output stream", ex);
        }
    }

    /**
     * Read all the data from an input stream into a string.
     * 
     * @param is
     *            The input stream
     * @return the contents of the stream as a string
     * @throws APIException
     */
    public static String convertInputStreamToString(final InputStream is)
            throws APIException {
        return convertInputStreamToString(is,
                ConfigManager.getConfig().getCharset());
    }

    /** Holder for string stream data */
    private static class StreamToStringHolder {
        public StreamToStringHolder() {
        }

        /**
         * The builder keeps whatever capacity it grows to, so one large stream leaves that much
         * memory held by the thread.
         */
        StringBuilder out = new StringBuilder(4096);
        final char[] buffer = new char[16534];
    }
    
    /** Thread local string stream data */
    static ThreadLocal<StreamToStringHolder> streamToStringHolder = 
        new ThreadLocal<StreamToStringHolder>() {
        @Override
        protected StreamToStringHolder initialValue() {
            return new StreamToStringHolder();
        }
    };

    /**
     * Read all the data from an input stream into a string.
     * 
     * @param is
     *            The input stream
     * @return the contents of the stream as a string
     * @throws APIException
     */
    public static String convertInputStreamToString(final InputStream is,
            String charSet)
                    throws APIException {

        // The holder is reused by every call on this thread, so the builder must be emptied first
        // or the previous result would be prepended.
        StreamToStringHolder h = streamToStringHolder.get();
        h.out.setLength(0);
        try {
            final Reader in = new InputStreamReader(is, charSet);
            
            int read;
            // A read of zero characters is not end of stream; only -1 stops the loop.
            do {
                read = in.read(h.buffer, 0, h.buffer.length);
                if (read > 0) {
                    h.out.append(h.buffer, 0, read);
                }
            } while (read >= 0);

        } catch (final Exception ex) {
            throw new APIException("convertInputStreamToString error : ", ex);
        }
        // toString copies the builder, so reusing the holder on the next call cannot change a
        // string already returned. The stream is left open; the caller owns it.
        return h.out.toString();
    }

    /**
     * Provide a string representation of a java.util.Date
     * 
     * @param date
     *            the date
     * @return the string
     */
    public static String formatDate(final Date date) {
        // A null date gives an empty string rather than an exception.
        if (date == null) {
            return "";
        }
        return DATE_FORMAT.get().format(date);
    }

    /**
     * Provide a string representation of a time in milliseconds
     * 
     * @param millis
     *            the date
     * @return the string
     */
    public static String formatDate(final long millis) {
        return formatDate(new Date(millis));
    }

    /**
     * Provide a string representation of a java.util.Date time only
     * 
     * @param date
     *            the time
     * @return the string
     */
    public static String formatTime(final Date date) {
        if (date == null) {
            return "";
        }
        return TIME_FORMAT.get().format(date);
    }

    /**
     * Provide a string representation of a time in milliseconds, time only
     * 
     * @param millis
     *            the time
     * @return the string
     */
    public static String formatTime(final long millis) {
        return formatTime(new Date(millis));
    }

    /**
     * Provide a string representation of a java.util.Date with time
     * 
     * @param date
     *            the time
     * @return the string
     */
    public static String formatDateTime(final Date date) {
        if (date == null) {
            return "";
        }
        return DATE_TIME_FORMAT.get().format(date);
    }

    /**
     * Provide a string representation of a time in milliseconds with time
     * 
     * @param millis
     *            the time
     * @return the string
     */
    public static String formatDateTime(final long millis) {
        return formatDateTime(new Date(millis));
    }

    /**
     * Provide a string representation of a java.util.Date for timestamps
     * notation
     * 
     * @param date
     *            the time
     * @return the string
     */
    public static String formatTimeStamp(final Date date) {
        if (date == null) {
            return "";
        }
        return TIMESTAMP_FORMAT.get().format(date);
    }

    /**
     * Provide a string representation of a time in milliseconds for
     * timestamps notation
     * 
     * @param millis
     *            the time
     * @return the string
     */
    public static String formatTimeStamp(final long millis) {
        return formatTimeStamp(new Date(millis));
    }

    /**
     * 86,400,000 milliseconds.
     */
    private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Provide a string representation of an elapsed time
     * 
     * @param millis
     *            the time in milliseconds
     * @return the string
     */
    public static String formatElapsedTime(final long millis) {
        // Zero and negative durations both give the same fixed text.
        if (millis <= 0) {
            return "0 seconds";
        }

        final StringBuilder builder = new StringBuilder(50);

        long diff = millis;
        // For 90061000 ms this gives 1 day, leaving 3661000 ms, which the steps below turn into 1
        // hour, 1 minute and 1 second; the parts are joined with their own surrounding spaces.
        final int days = (int) Math.floor(diff / MILLISECONDS_PER_DAY);
        if (days > 0) {
            diff -= (days * MILLISECONDS_PER_DAY);
            if (days == 1) {
                builder.append(days + " day ");
            }
            if (days > 1) {
                builder.append(days + " days ");
            }
        }

        // Milliseconds below a whole second are dropped by this division.
        long timeInSecs = diff / 1000;
        final long hours = timeInSecs / (3600);
        if (hours > 0) {
            if (hours == 1) {
                builder.append(" 1 hour ");
            } else {
                builder.append(hours + " hours ");
            }
        }
        timeInSecs -= (hours * 3600);

        final long minutes = timeInSecs / (60);
        if (minutes > 0) {
            if (minutes == 1) {
                builder.append(" 1 minute ");
            } else {
                builder.append(minutes + " minutes ");
            }
        }
        timeInSecs -= (minutes * 60);

        if (timeInSecs > 0) {
            if (timeInSecs == 1) {
                builder.append(" 1 second ");
            } else {
                builder.append(timeInSecs + " seconds ");
            }
        }
        return builder.toString();
    }

    /**
     * Provide a string representation of a java.lang.Number
     * 
     * @param number
     * @return the string
     */
    public static String formatNumber(final Number number) {
        // A null number gives an empty string rather than an exception.
        if (number == null) {
            return "";
        }
        return NUMBER_FORMAT.get().format(number);
    }

    /**
     * Utility function to return the string hex dump of the specified bytes
     * 
     * @param byteArray
     * @param offset
     * @param length
     * @return bytes as a string.
     */
    public static String bytesToHex(final byte[] byteArray, int offset, int length) {
        final StringBuilder buffer = new StringBuilder(3 * length);
        for (int i = 0; i < length; i++) {
            // Bytes are signed, so negatives are shifted into 0..255: -1 becomes 255 and is
            // printed as ff.
            int d = byteArray[offset + i];
            if (d < 0) {
                d = 256 + d;
            }
            // Single hex digits get a leading zero, so 10 prints as 0a and every byte takes two
            // characters plus a trailing space, which is why the builder starts at three times the
            // length.
            if (d < 16) {
                buffer.append("0");
                buffer.append(Integer.toHexString(d));
            } else {
                buffer.append(Integer.toHexString(d));
            }
            buffer.append(' ');
        }

        return buffer.toString();
    }

    /**
     * Utility function to return the string hex dump of the specified bytes
     * 
     * @param byteArray
     * @return bytes as a string.
     */
    public static String bytesToHex(final byte[] byteArray) {
        // The array must not be null.
        return bytesToHex(byteArray, 0, byteArray.length);
    }

    /**
     * Return the hex dump of the specified byte buffer. The buffer's position
     * and limit are not modified.
     * 
     * @param buffer
     *            The buffer to dump
     */
    public static String byteBufferToHex(final ByteBuffer buffer) {
        if (buffer == null) {
            return "null";
        }
        return byteBufferToHex(buffer, buffer.limit());
    }

    /**
     * Return the hex dump of the specified byte buffer, limited to the maximum
     * byte count. The buffer's position and limit are not modified.
     * <p>
     * This method is useful in trace statements where the buffer size could be
     * large and we want to restrict the maximum memory used.
     * 
     * @param buffer
     *            The buffer to dump
     */
    
    public static String byteBufferToHex(final ByteBuffer buffer,
            final int maxBytes) {
        if (buffer == null) {
            return "null";
        }
        
        // The read-only view has its own position and limit, so the caller's buffer is never
        // moved; resetting it to zero dumps from the start of the buffer up to its limit, whatever
        // the caller's current position.
        final ByteBuffer buf = buffer.asReadOnlyBuffer();
        buf.position(0);
        
        final byte[] hexBuf;
        final int dataLen = buf.remaining();
        // Caps the copy at maxBytes, so a buffer with a limit of 10000 and maxBytes of 64 yields
        // 64 bytes, or 192 characters of hex.
        if (dataLen > maxBytes) {
            hexBuf = new byte[maxBytes];
        } else {
            hexBuf = new byte[dataLen];
        }
        buf.get(hexBuf);

        return bytesToHex(hexBuf, 0, hexBuf.length);
    }

    /**
     * Utility function to return the string ASCII dump of the specified buffer.
     * The buffer's position and limit are not modified.
     * 
     * @param buffer
     * @return buffer as a string.
     */
    
    public static String byteBufferToAscii(final ByteBuffer buffer) {
        // The buffer must not be null; unlike byteBufferToHex it is not checked here.
        return byteBufferToAscii(buffer, buffer.limit());
    }

    /**
     * Utility function to return the string ASCII dump of the specified buffer,
     * limited to the maximum byte count. The buffer's position and limit are
     * not modified.
     * <p>
     * This method is useful in trace statements where the buffer size could be
     * large and we want to restrict the maximum memory used.
     * 
     * @param buffer
     * @param limit
     *            Maximum bytes to dump
     * @return buffer as a string.
     */    
    public static String byteBufferToAscii(final ByteBuffer buffer,
            final int limit) {
        
        // The copy keeps the caller's position, so decoding runs from the current position to the
        // limit, and limit is an absolute index rather than a byte count.
        final ByteBuffer buf = buffer.asReadOnlyBuffer();
        if (buffer.limit() > limit) {
            buf.limit(limit);
        }

        // The decoder is shared by every call on this thread; decode() resets it before use, so no
        // state carries over between calls.
        final CharsetDecoder decoder = getDefaultCharsetDecoder();

        try {
            final CharBuffer charBuffer = decoder.decode(buf);
            return charBuffer.toString();

        } catch (final CharacterCodingException e) {
            // Malformed input is replaced by the decoder, but unmappable input still raises an
            // error, which is reported to the caller as null rather than as an exception.
            return null;
        }
    }

    /**
     * Return the default Charset decoder. The decoder returned is Thread local.
     */
    public static CharsetDecoder getDefaultCharsetDecoder() {
        return DECODERS.get();
    }

    /**
     * Convert a time string with a suffix to milliseconds
     * 
     * @param time
     * @return time
     * @throws APIException
     */
    public static long millisNumberConverter(final String time)
            throws APIException {
        long result = 0;
        // The string must not be empty; charAt then throws StringIndexOutOfBoundsException rather
        // than APIException.
        final char lastChar = time.charAt(time.length() - 1);
        if (Character.isLetter(lastChar)) {
            long num;
            try {
                num =
                        Long.parseLong(time
                                .substring(0, time.length() - 1));
            } catch (final NumberFormatException ex) {
                throw new APIException("Invalid time " + time);
            }
            // The suffix is case-insensitive: 90s gives 90000, 2H gives 7200000 and 1d gives
            // 86400000. A number without a suffix is already milliseconds.
            switch (Character.toLowerCase(lastChar)) {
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
        } else {
            try {
                result = Long.parseLong(time);
            } catch (final NumberFormatException ex) {
                throw new APIException("Invalid time " + time);
            }
        }
        return result;
    }

    /**
     * Returns a number value in bytes (m, k or g)
     * 
     * @param number
     * @return result in byte
     * @throws APIException
     */
    public static int byteNumberConverter(final String number)
            throws APIException {
        int result = 0;
        // The string must not be empty; charAt then throws StringIndexOutOfBoundsException rather
        // than APIException.
        final char lastChar = number.charAt(number.length() - 1);
        if (Character.isLetter(lastChar)) {
            int num;
            try {
                num =
                        Integer.parseInt(number.substring(0, number.length() -
                                1));
            } catch (final NumberFormatException ex) {
                throw new APIException("Invalid number " + number);
            }
            switch (Character.toLowerCase(lastChar)) {
                // For example 64k gives 65536 and 2m gives 2097152; a number with no suffix is
                // taken as bytes.
                case 'm':
                    result = toIntBytes((long) num * 1024 * 1024, number);
                    break;
                case 'k':
                    result = toIntBytes((long) num * 1024, number);
                    break;
                case 'g':
                    // Widened to long before multiplying so the overflow can be detected: 1g gives
                    // 1073741824, while 2g gives 2147483648 and is rejected, as are 0g and
                    // negative values.
                    final long bytes = (long) num * 1024 * 1024 * 1024;
                    if (bytes <= 0 || bytes > Integer.MAX_VALUE) {
                        throw new APIException("Invalid number too large " +
                                number);
                    }
                    result = (int) bytes;
                    break;
                default:
                    throw new APIException("Invalid number " + number);
            }
        } else {
            try {
                result = Integer.parseInt(number);
            } catch (final NumberFormatException ex) {
                throw new APIException("Invalid number " + number);
            }
        }
        return result;
    }

    /**
     * Narrows a byte count to int, rejecting values outside the int range.
     */
    private static int toIntBytes(final long bytes, final String number)
            throws APIException {
        if (bytes > Integer.MAX_VALUE || bytes < Integer.MIN_VALUE) {
            throw new APIException("Invalid number too large " + number);
        }
        return (int) bytes;
    }

    /**
     * Encodes string using base 64.
     * @param toEncode String to encode
     * @return Encoded String
     */
    public static String base64Encode(final String toEncode) {
        // getBytes and new String use the platform default charset, so both ends must share it for
        // non-ASCII text to round-trip.
        return Base64.encode(toEncode.getBytes());
    }

    /**
     * Decodes string using base 64.
     * @param toDecode String to decode
     * @return Decoded String
     */
    public static String base64Decode(final String toDecode) {
        return new String(Base64.decode(toDecode));
    }
    
    /**
     * Joins a list of Strings using a delimiter string.
     * e.g. join(["a", "b", "c"], ", ") --> "a, b, c"
     * @param list
     * @param delimiter
     * @return string
     */
    public static String join(List<? extends CharSequence> list,
            String delimiter) {
        int capacity = 0;
        int delimLength = 0;
        
        // A null or empty delimiter joins the elements with nothing between them, and an empty
        // list gives an empty string.
        if (delimiter != null) {
            delimLength = delimiter.length();
        }

        // Capacity is only a starting size taken from the first element; the builder grows as
        // needed.
        Iterator<? extends CharSequence> iter = list.iterator();
        if (iter.hasNext()) {
            capacity += iter.next().length() + delimLength;
        }

        StringBuilder sb = new StringBuilder(capacity);
        iter = list.iterator();
        if (iter.hasNext()) {
            sb.append(iter.next());
            while (iter.hasNext()) {
                if (delimLength > 0) {
                    sb.append(delimiter);
                }
                sb.append(iter.next());
            }
        }
        return sb.toString();
    }

    /**
     * Joins an array of Strings using a delimiter string.
     * e.g. join(["a", "b", "c"], ", ") --> "a, b, c"
     * @param string
     * @param delimiter
     * @return string
     */
    public static String join(String string[], String delimiter) {        
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Null elements add nothing, but the delimiter before them is still written: {"a", null,
        // "b"} with "," gives "a,,b".
        for(String str : string) {
            if (first) {
                first = false;
            }
            else if (delimiter!=null) {
                sb.append(delimiter);
            }
            if (str!=null) {
                sb.append(str);
            }
        }
        return sb.toString();
    }
    
    /**
     * Pad string to at least length
     * @param string
     * @param length
     * @return padded
     */
    public static String padString(String string, int length) {
        // Pads on the right with spaces: ("ab", 5) gives "ab   "; longer strings are not cut, and
        // a null string is printed as null.
        return String.format("%1$-" + length+"s", string); 
    }
}
