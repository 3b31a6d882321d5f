/*
 * Loads and saves client validation policy data as line-based text files, one file for connection
 * validation and one per named subscription policy. The file for each policy is looked up once
 * through the properties classes and cached, including a null result, so later calls reuse the
 * same answer. Reading trims each line, skips lines that do not start with the key prefix, and
 * turns "/key=value" lines into parameters and bare "/key" lines into headers for the value lines
 * that follow. Writing opens the file for append, takes an exclusive file lock, truncates, then
 * rewrites the whole policy in the same format.
 */
package com.dortaria.diffusion.clients.validation;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.DiffusionProperties;
import com.dortaria.diffusion.properties.PublishersProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.LineNumberReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;

final class ClientValidationPolicyFilePersistenceService {

    /**
     * Both caches map a name to its resolved file; a null value records that no file is
     * configured, so containsKey rather than get decides whether a lookup is still needed.
     */
    private HashMap<String, File> theConnectionPolicyFiles = new HashMap<String, File>();
    private HashMap<String, File> theSubscriptionPolicyFiles = new HashMap<String, File>();

    ClientValidationPolicyFilePersistenceService() {
    }

    // Connection Policy
    ClientValidationPolicyData loadConnectionPolicy() throws DiffusionException {
        ClientValidationPolicyData data = null;
        File file = getConnectionPolicyFile();
        if (file != null) {
            if (file.exists()) {
                data = loadFromFile(file, false);
                Logs.getLogger().info("Client Connection Validation Policy loaded from file '" + file.getAbsolutePath() + "'");
            }
            else {
                Logs.getLogger().warning("Client Connection Validation Policy file '" + file + "' does not exist");
            }
        }
        return data;
    }

    /**
     * Saving requires a configured file, but the file itself need not exist yet because opening it
     * for append creates it.
     */
    void saveConnectionPolicy(String name, ClientValidationPolicyData data) throws DiffusionException {
        File file = getConnectionPolicyFile();
        if (file == null) {
            throw new DiffusionException("Client Connection Validation Policy file not found");
        }
        saveToFile(data, file);
    }

    private File getConnectionPolicyFile() {
        // Every connection policy shares this one cache key, so the first lookup fixes the file
        // for the lifetime of this instance.
        String name = "connection"; // use the same name for all systems
        File file = null;

        // get file from cache, if available
        if (theConnectionPolicyFiles.containsKey(name)) {
            file = theConnectionPolicyFiles.get(name);
        } else {
            // retrieve file from stored system properties via DiffusionProperties
            file = DiffusionProperties.getClientConnectionValidationPolicy();
            // add the file to the cache, even if it is null
            theConnectionPolicyFiles.put(name, file);
        }

        return file;
    }
    
    // Subscription Policy
    ClientValidationPolicyData loadSubscriptionPolicy(String name) throws DiffusionException {
        ClientValidationPolicyData data = null;
        File file = getSubscriptionPolicyFile(name);
        if (file != null) {
            if (file.exists()) {
                data = loadFromFile(file, true);
                Logs.getLogger().info("Client Subscription Validation Policy for '" + name + "' loaded from file '" + file.getAbsolutePath() + "'");
            }
            else {
                Logs.getLogger().warning("Client Subscription Validation Policy file '" + file + "' specified for '" + name + "' does not exist");
            }
        }
        return data;
    }

    void saveSubscriptionPolicy(String name, ClientValidationPolicyData data) throws DiffusionException {
        File file = getSubscriptionPolicyFile(name);
        if (file == null) {
            throw new DiffusionException("Client Subscription Validation Policy '" + name + "' file not found");
        }
        saveToFile(data, file);
    }

    /**
     * Each subscription policy name is looked up separately and cached under that name, so a file
     * property set later is not seen for a name already cached.
     */
    private File getSubscriptionPolicyFile(String name) {
        File file = null;

        // get file from cache, if available
        if (theSubscriptionPolicyFiles.containsKey(name)) {
            file = theSubscriptionPolicyFiles.get(name);
        } else {
            // retrieve file from stored properties via PublishersProperties
            file = PublishersProperties.getClientSubscriptionValidationPolicy(name);
            // add the file to the cache, even if it is null
            theSubscriptionPolicyFiles.put(name, file);
        }

        return file;
    }

    /**
     * Synchronized with saveToFile on this instance, so a read never overlaps a save made through
     * the same service. Each key line either sets a parameter and advances one line, or hands the
     * reader to loadValuesFromFile, which consumes value lines and returns the next key line so
     * the loop can handle it without reading it again.
     */
    private synchronized ClientValidationPolicyData loadFromFile(File file, boolean susbcriptionPolicy) throws DiffusionException {
        ClientValidationPolicyData data = new ClientValidationPolicyData(susbcriptionPolicy);
        LineNumberReader reader = Utils.createFileReader(file);

        try {
            String line = reader.readLine();
            while (line != null) {
                // Trimming here means a key line may be indented, and lines that are blank after
                // trimming are skipped.
                line = line.trim();
                if (line.length() > 0) {
                    // Lines not starting with the prefix, such as the '#' header comments written
                    // by saveToLockedStream, are ignored.
                    if (line.charAt(0) == KeyLine.PREFIX) {
                        KeyLine keyLine = new KeyLine(line);
                        if (keyLine.isParameter()) {
                            data.setParameter(keyLine.getKey(), keyLine.getValue());
                            line = reader.readLine();
                        }
                        else {
                            // returns the next key line, or null at end of file
                            line = loadValuesFromFile(keyLine.getKey(), reader, data);
                        }
                    }
                    else {
                        line = reader.readLine();
                    }
                }
                else {
                    line = reader.readLine();
                }
            }
            return data;
        }
        catch (Throwable ex) {
            // Also wraps DiffusionExceptions thrown by KeyLine for malformed key lines, so those
            // reach the caller with this message and the original as the cause.
            throw new DiffusionException("Unable to read client validation policy file", ex);
        }
        finally {
            try {
                reader.close();
            }
            catch (Throwable ex) {
                // ignore
            }
        }
    }

    /**
     * Collects value lines under one value key until the next line whose first character is the
     * prefix, or end of file. For example, "/abc" followed by "x", "x" and "y" gives the set {x,
     * y}, because the LinkedHashSet drops the duplicate and keeps first-seen order.
     */
    private String loadValuesFromFile(String key, LineNumberReader reader, ClientValidationPolicyData data) throws DiffusionException {
        LinkedHashSet<String> values = new LinkedHashSet<String>();
        String line = null;

        try {
            line = reader.readLine();
            while (line != null) {
                // Zero-length lines are skipped; the prefix test is on the untrimmed line, so only
                // a line that starts in column one ends the list.
                if (line.length() > 0) {
                    if (line.charAt(0) == KeyLine.PREFIX) {
                        break;
                    }
                    else {
                        values.add(line.trim());
                    }
                }
                line = reader.readLine();
            }
        }
        catch (Throwable ex) {
            throw new DiffusionException("Unable to read values for " + key, ex);
        }

        // A key with no values is not passed to the data at all, so an empty section in the file
        // leaves that key as the data already had it.
        if (!values.isEmpty()) {
            data.addValues(key, values);
        }

        // the next key line, or null at end of file
        return line;
    }

    /**
     * The file is opened for appending and truncated only once locked, so a failed lock leaves it
     * whole. The method's lock serialises saves within this instance, and the file lock covers
     * other processes. The release and close failures in finally are ignored so they do not
     * replace the write error.
     */
    private synchronized void saveToFile(ClientValidationPolicyData data, File file) throws DiffusionException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file, true);
        }
        catch (Throwable ex) {
            throw new DiffusionException("Unable to open file " + file + " for output", ex);
        }

        FileLock lock = null;
        try {
            // The lock is taken before any write; if lockFile throws, the finally block still
            // closes the stream.
            lock = lockFile(fileOutputStream.getChannel());
            saveToLockedStream(data, fileOutputStream);
        }
        finally {
            try {
                if (lock != null) {
                    lock.release();
                }
            } catch (Throwable ex) {
                // ignore
            }
            try {
                fileOutputStream.close();
            } catch (Throwable ex) {
                // ignore
            }
        }
    }

    /**
     * Truncating through the channel after the lock is held discards the old contents only once
     * this writer owns the file. The output is a '#' header, for subscription policies a topics
     * hint, the type and automatic parameters, the topics parameter when present, and then every
     * value key with its values.
     */
    private void saveToLockedStream(ClientValidationPolicyData data, FileOutputStream fileOutputStream) throws DiffusionException {
        BufferedWriter writer = Utils.createFileWriter(fileOutputStream);

        try {
            fileOutputStream.getChannel().truncate(0);
            StringBuilder header = new StringBuilder();
            header.append("#");
            if (data.isSubscriptionPolicy()) {
                header.append("Client Subscription Validation Policy");
            }
            else {
                header.append("Client Connection Validation Policy");
            }
            header.append(" - Written on ");
            // The write time uses Date.toString, so its format follows the default locale and time
            // zone.
            header.append(new Date());
            writer.write(header.toString());
            writer.newLine();

            if (data.isSubscriptionPolicy()) {
                writer.write("#(use /topics=x,y,z to restrict to specific topics or regex patterns)");
                writer.newLine();
            }

            new KeyLine("type", data.getType().propertyValue()).write(writer);
            // Writes "true" or "false", which the loader reads back as a parameter line.
            new KeyLine("automatic", new Boolean(data.isAutomatic()).toString()).write(writer);

            if (data.isSubscriptionPolicy()) {
                TopicSet topics = data.getTopics();
                // The topics parameter is omitted when there are no topics, since KeyLine rejects
                // an empty parameter value on reading.
                if (topics != null && !topics.isEmpty()) {
                    new KeyLine("topics", topics.toString()).write(writer);
                }
            }

            // write the values lists
            for (String key : ClientValidationPolicyData.VALUE_KEYS) {
                // A null value makes this a value key header, written for every key in VALUE_KEYS
                // even when it has no values, so each section appears in every saved file.
                new KeyLine(key, null).write(writer);
                LinkedHashSet<String> values = data.getValues(key);
                if (values != null && !values.isEmpty()) {
                    for (String value : values) {
                        writer.write(value);
                        writer.newLine();
                    }
                }
            }
        }
        catch (Throwable ex) {
            throw new DiffusionException("Unable to save Client Validation Policy", ex);
        }
        finally {
            try {
                // Closing the writer also closes the underlying stream, so saveToFile's later
                // close of the same stream has nothing left to do.
                writer.close();
            }
            catch (Throwable ex) {
                // ignore
            }
        }
    }

    /**
     * One key line in either direction: parsed from a file line by the single-argument
     * constructor, or built from a key and value for writing.
     */
    class KeyLine {

        static final char PREFIX = '/';

        private String theKey;
        private String theValue;
        private boolean thisIsParameter = false;

        KeyLine(String line) throws DiffusionException {
            int len = line.length();
            // Three characters is the shortest line with the prefix plus a key, such as "/ab" or
            // "/a=b"; shorter lines are rejected.
            if (len < 3) {
                throw new DiffusionException("Invalid key line - " + line);
            }
            else {
                // Only the first '=' splits key from value, so "/topics=a=b" gives key "topics"
                // and value "a=b".
                int eqIndex = line.indexOf('=');
                if (eqIndex == -1) {
                    // no '=' - value key
                    theKey = line.substring(1).trim();
                    theValue = null;
                    try {
                        ClientValidationPolicyData.validateValueKey(theKey);
                    }
                    catch (Throwable ex) {
                        throw new DiffusionException("Invalid value key " + theKey);
                    }
                }
                else {
                    // found '=' - parameter key
                    thisIsParameter = true;
                    theKey = line.substring(1, eqIndex).trim();
                    theValue = line.substring(eqIndex + 1).trim();
                    // The value is trimmed before this check, so "/type=  " fails here as having
                    // no value.
                    if (theValue.length() == 0) {
                        throw new DiffusionException("No parameter value - " + line);
                    }
                    try {
                        ClientValidationPolicyData.validateParameterKey(theKey);
                    }
                    catch (Throwable ex) {
                        throw new DiffusionException("Invalid parameter key " + theKey);
                    }
                }
            }
        }

        /**
         * Builds a line for writing without the key validation the parsing constructor applies.
         */
        KeyLine(String key, String value) {
            theKey = key;
            theValue = value;
            if (value != null) {
                // if the value is null, this is a value key otherwise it is a parameter key
                thisIsParameter = true;
            }
        }

        boolean isParameter() {
            return thisIsParameter;
        }

        String getKey() {
            return theKey;
        }

        String getValue() {
            return theValue;
        }

        /**
         * Produces "/key=value" for parameters and "/key" for value keys, the two forms the
         * parsing constructor accepts.
         */
        void write(BufferedWriter writer) throws Exception {
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(theKey);
            if (thisIsParameter) {
                sb.append('=');
                sb.append(theValue);
            }
            writer.write(sb.toString());
            writer.newLine();
        }
    }

    /**
     * Tries for an exclusive lock up to 20 times with a 100 ms pause after each miss, so the
     * timeout is reached after roughly two seconds of contention.
     */
    private FileLock lockFile(FileChannel channel) throws DiffusionException {
        for (int i = 0; i < 20; i++) {
            try {
                // tryLock returns null when another process holds the lock; any exception it
                // throws ends the attempts at once instead of retrying.
                FileLock lock = channel.tryLock();
                if (lock != null) {
                    return lock;
                }
                else {
                    try {
                        // An interrupt during the pause is swallowed and the loop carries on with
                        // the next attempt.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException iex) {
                        // ignore
                    }
                }
            }
            catch (Throwable ex) {
                throw new DiffusionException("Unable to acquire file lock", ex);
            }
        }
        throw new DiffusionException("Timed out attempting to acquire file lock");
    }

}
