/*
 * Immutable result of adding a topic: a status, plus a fail reason that is set only when the
 * status is FAIL. The three non-failing statuses use shared constants built through the private
 * constructor. Failures are created per reason through the public constructor. equals, hashCode
 * and toString consult the fail reason only for FAIL.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddTopicResponse {

    /**
     * Result status.
     */
    public enum Status {
        /** OK */
        OK,
        /** OK :CACHED */
        OK_CACHED,
        /** FAIL */
        FAIL, CACHE_FAILURE;
    }

    /** The topic was created successfully */
    public static final AddTopicResponse OK = new AddTopicResponse(Status.OK);

    public static final AddTopicResponse OK_CACHED = new AddTopicResponse(Status.OK_CACHED);

    /**
     * The constant is named RECACHE but carries status CACHE_FAILURE; the response serialiser maps
     * that status back to this constant when reading.
     */
    public static final AddTopicResponse RECACHE = new AddTopicResponse(Status.CACHE_FAILURE);

    private final Status theStatus;
    private final TopicAddFailReason theFailReason;

    /**
     * Within this class the private constructor is used only by the three constants above, and it
     * always leaves the fail reason null.
     */
    private AddTopicResponse(Status status) {
        theStatus = status;
        theFailReason = null;
    }

    /**
     * Every response built here has status FAIL, whatever reason is passed.
     */
    public AddTopicResponse(TopicAddFailReason failReason) {
        theStatus = Status.FAIL;
        theFailReason = failReason;
    }

    /**
     * @return the status
     */
    public Status getStatus() {
        return theStatus;
    }

    /**
     * @return the failReason
     */
    public TopicAddFailReason getFailReason() {
        return theFailReason;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        final AddTopicResponse other = (AddTopicResponse) obj;
        // TopicAddFailReason is an enum, so == compares reasons; two separately built FAIL
        // responses with the same reason are equal.
        if (theStatus == Status.FAIL) {
            return other.theStatus == Status.FAIL && theFailReason == other.theFailReason;
        } else {
            // Non-FAIL responses are equal when their statuses match, so a response equals the
            // shared constant of the same status.
            return theStatus == other.theStatus;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 17;
        hash += 31 * theStatus.hashCode();
        if (theStatus == Status.FAIL) {
            hash += 31 * theFailReason.hashCode();
        }
        return hash;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Add Topic Response : ");
        sb.append(theStatus);
        // Only a failure shows its reason, after an equals sign; for example, status FAIL is
        // followed by "=" and the reason.
        if (theStatus == Status.FAIL) {
            sb.append('=').append(theFailReason);
        }
        return sb.toString();
    }
}
