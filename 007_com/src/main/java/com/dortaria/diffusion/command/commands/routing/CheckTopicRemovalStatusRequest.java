package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * A check topic removal status request.
 *
 */
@Immutable
public final class CheckTopicRemovalStatusRequest {

    private final String thePath;
    private final boolean thisChecksSubscriptions;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param checksSubscriptions true if the request checks for subscriptions,
     * false if it checks for descendants
     */
    public CheckTopicRemovalStatusRequest(
            String path,
            boolean checksSubscriptions) {
        thePath = path;
        thisChecksSubscriptions = checksSubscriptions;
    }

    /**
     * Provides the topic path on this request.
     *
     * @return the topic path
     */
    public String getPath() {
        return thePath;
    }

    /**
     * Determines whether the request checks for subscriptions or whether it
     * checks for descendants.
     *
     * @return true if the former, false if the latter
     */
    public boolean checksSubscriptions() {
        return thisChecksSubscriptions;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The path is dereferenced here and in equals, so a request built with a null path throws
        // NullPointerException when hashed or compared.
        result = prime * result + thePath.hashCode();
        result = prime * result + Boolean.hashCode(thisChecksSubscriptions);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a request equals only another request with the same path and
        // the same check mode.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CheckTopicRemovalStatusRequest other = (CheckTopicRemovalStatusRequest) obj;
        // Compares the same two fields that hashCode mixes, so equal requests always hash alike.
        return thePath.equals(other.thePath)
                && thisChecksSubscriptions == other.thisChecksSubscriptions;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " : " + thePath + ", " + thisChecksSubscriptions;
    }
}
