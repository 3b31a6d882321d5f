package com.dortaria.diffusion.usage.persistence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A persisted record to the header of usage reporting files.
 *
 */
@Immutable
public final class UsageHeader {

    /**
     * The constructor and the getters both use these names, so the same snake_case keys are read
     * and written. Without the getter annotations, Jackson would write the bean names instead,
     * such as instanceId.
     */
    private static final String INSTANCE_ID_NAME = "instance_id";
    private static final String START_TIME_NAME = "start_time";
    private static final String FILE_NUMBER_NAME = "file_number";

    private final int theVersion;
    private final String theFilename;
    private final String theInstanceId;
    private final long theInstanceStartTime;
    private final int theFileNumber;

    /**
     * Constructor.
     *
     * @param version the file version
     * @param filename the file filename
     * @param instanceId the server instance id
     * @param instanceStartTime the server instance start time
     * @param fileNumber the file number
     */
    @JsonCreator
    public UsageHeader(
            @JsonProperty("version") int version,
            @JsonProperty("filename") String filename,
            @JsonProperty(INSTANCE_ID_NAME) String instanceId,
            @JsonProperty(START_TIME_NAME) long instanceStartTime,
            @JsonProperty(FILE_NUMBER_NAME) int fileNumber) {
        theVersion = version;
        theFilename = filename;
        theInstanceId = instanceId;
        theInstanceStartTime = instanceStartTime;
        theFileNumber = fileNumber;
    }

    /**
     * @return the file version
     */
    public int getVersion() {
        return theVersion;
    }

    /**
     * @return the file name
     */
    public String getFilename() {
        return theFilename;
    }

    /**
     * @return the server instance id
     */
    @JsonProperty(INSTANCE_ID_NAME)
    public String getInstanceId() {
        return theInstanceId;
    }

    /**
     * @return the server instance start time
     */
    @JsonProperty(START_TIME_NAME)
    public long getInstanceStartTime() {
        return theInstanceStartTime;
    }

    /**
     * @return the file number
     */
    @JsonProperty(FILE_NUMBER_NAME)
    public int getFileNumber() {
        return theFileNumber;
    }

    @Override
    public int hashCode() {
        // Covers the same five fields as equals, so headers that are equal hash alike.
        return Objects.hash(theVersion, theFilename, theInstanceId, theInstanceStartTime, theFileNumber);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof UsageHeader)) {
            return false;
        }

        final UsageHeader other = (UsageHeader) obj;

        // Filename and instance id are compared with equals, so both are expected to be non-null.
        // The constructor does not check them.
        return theVersion == other.theVersion
                && theFilename.equals(other.theFilename)
                && theInstanceId.equals(other.theInstanceId)
                && theInstanceStartTime == other.theInstanceStartTime
                && theFileNumber == other.theFileNumber;
    }
}
