/*
 * Tracks a topic's registration state and decides how it changes as operation types act on it.
 * Each constant overrides three transition checks: nextOnAddExists gives the state when a topic
 * that already exists is added again, nextOnUpdate gives the state after an update, and
 * canBeRemovedBy says whether an operation may delete the topic. New topics get their first state
 * from initialTopicState. The FILE, FILE_BLOCKED, REFERENCE and UNPUBLISHED_REFERENCE states reuse
 * that same logic when they are re-added. Transitions that don't apply return null, and rejected
 * combinations throw IllegalStateException. States convert to and from single bytes through the
 * shared CONVERTER.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Condensed topic state encompassing states known to or relevant to file,
 * cluster or application modules.
 */
public enum TopicState {

    /**
     * Topic is active and contains data as per file journal, but has not been
     * re-synchronised with cluster.
     */
    FILE {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // Re-adding a file-recovered topic chooses its state as if the topic were new. For
            // example, a REPLICA add of a replicated topic gives REPLICA. The same add of a
            // non-replicated topic throws, and TOPIC_VIEW gives null.
            return toInitialTopicState(operationType, topicType, isReplicated);
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) throws
                IllegalStateException {
            // File-recovery replays leave the topic in FILE, while the first application update
            // promotes it to APPLICATION; any other updater is rejected.
            if (operationType == OperationType.FILE_RECOVERY) {
                return this;
            }
            else if (operationType == OperationType.APPLICATION) {
                return APPLICATION;
            }
            else {
                throw new IllegalStateException(
                        "Invalid update of " + this + " topic by " + operationType);
            }
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            // Any operation may remove a topic whose only source is the file journal.
            return true;
        }

        @Override
        public boolean requiresFileMappingRecord() {
            // Because requiresClusterMappingRecord defaults to this value, FILE also reports that
            // it needs a cluster mapping record.
            return true;
        }
    },
    /**
     * Topic is active but topic data is still blocked from being delivered
     * to clients because the topic has not been re-synchronised with the cluster.
     */
    FILE_BLOCKED {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            return toInitialTopicState(operationType, topicType, isReplicated);
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) throws IllegalStateException {
            if (operationType == OperationType.FILE_RECOVERY) {
                return this;
            }
            else if (operationType == OperationType.APPLICATION) {
                // Unlike FILE, an application update of a blocked topic does not promote it; it
                // returns null and the topic keeps no new state.
                return null;
            }
            else {
                throw new IllegalStateException(
                        "Invalid update of " + this + " topic by " + operationType);
            }
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return true;
        }

        @Override
        public boolean requiresFileMappingRecord() {
            return true;
        }
    },
    /**
     * Topic with data in the journal, but was unknown to the cluster when replicas
     * were registered. In other words, the topic 'died'
     * in the cluster before we knew about it.
     */
    STALE {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // A stale topic comes back only through a cluster-side add, and it takes that
            // operation's state. Unlike toInitialTopicState, this path does not check
            // isReplicated. Application and file-recovery adds return null.
            switch (operationType) {
                case CLUSTER_RECOVERY:
                    return TopicState.CLUSTER;
                case REPLICA:
                    return TopicState.REPLICA;
                case FANOUT:
                    return TopicState.FANOUT;
                default:
                    return null;
            }
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) throws IllegalStateException {
            // Only application and file-recovery updates are tolerated, and both yield null. For
            // example, a REPLICA update of a STALE topic throws.
            if (operationType != OperationType.APPLICATION && operationType != OperationType.FILE_RECOVERY) {
                throw new IllegalStateException(
                        "Invalid update of " + this + " topic by " + operationType);
            }
            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            // Only cluster-side operations may remove this state; an APPLICATION removal returns
            // false.
            return operationType == OperationType.REPLICA ||
                    operationType == OperationType.CLUSTER_RECOVERY ||
                    operationType == OperationType.FANOUT;
        }

    },
    /**
     * Topic registered with the journal from a recently registered replication session.
     * The first update will result in the replica topic version being applied to the journal.
     */
    REPLICA {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // A second replica registration keeps REPLICA, and a fanout registration hands the
            // topic over to FANOUT.
            if (operationType == OperationType.REPLICA) {
                return this;
            }
            else if (operationType == OperationType.FANOUT) {
                return FANOUT;
            }
            else {
                return null;
            }
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) throws IllegalStateException {
            // The first replica update moves the topic to REPLICA_UPDATED, and later replica
            // updates keep it there. Application and file-recovery updates return null, and all
            // others throw.
            if (operationType == OperationType.REPLICA) {
                return REPLICA_UPDATED;
            }
            else if (operationType != OperationType.APPLICATION && operationType != OperationType.FILE_RECOVERY) {
                throw new IllegalStateException(
                        "Invalid update of " + this + " topic by " + operationType);
            }
            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return operationType == OperationType.REPLICA ||
                    operationType == OperationType.CLUSTER_RECOVERY ||
                    operationType == OperationType.FANOUT;
        }

    },
    /**
     * Similar to the REPLICA state, but the journal has already been updated
     * with updates from the replication session.
     */
    REPLICA_UPDATED {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // Unlike REPLICA, a repeat REPLICA add here returns null; only FANOUT can take the
            // topic over.
            if (operationType == OperationType.FANOUT) {
                return FANOUT;
            }
            else {
                return null;
            }
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) throws IllegalStateException {
            if (operationType == OperationType.REPLICA) {
                return this;
            }
            else if (operationType != OperationType.APPLICATION && operationType != OperationType.FILE_RECOVERY) {
                throw new IllegalStateException(
                        "Invalid update of " + this + " topic by " + operationType);
            }
            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            // Removal rules match REPLICA and STALE, so the application cannot delete a topic
            // still owned by replication.
            return operationType == OperationType.REPLICA ||
                    operationType == OperationType.CLUSTER_RECOVERY ||
                    operationType == OperationType.FANOUT;
        }

    },
    /**
     * A normal active topic.
     */
    APPLICATION {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // An application re-add keeps the state, and a fanout add takes the topic over; every
            // other operation returns null.
            if (operationType == OperationType.APPLICATION) {
                return this;
            }
            else if (operationType == OperationType.FANOUT) {
                return TopicState.FANOUT;
            }
            else {
                return null;
            }
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) throws IllegalStateException {
            // Application updates keep the state, while FANOUT and TOPIC_VIEW updates throw.
            // Replica, cluster-recovery and file-recovery updates return null without error.
            if (operationType == OperationType.APPLICATION) {
                return this;
            }
            else if (operationType == OperationType.FANOUT || operationType == OperationType.TOPIC_VIEW) {
                throw new IllegalStateException(
                        "Invalid update of " + this + " topic by " + operationType);
            }
            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            // Removal is allowed for the owning application, for cluster recovery and for fanout,
            // but not for replication.
            return operationType == OperationType.APPLICATION ||
                    operationType == OperationType.CLUSTER_RECOVERY ||
                    operationType == OperationType.FANOUT;
        }

    },
    /**
     * Topic registered with the journal with a cluster id.
     */
    CLUSTER {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // When the application re-adds a topic known from the cluster, the topic becomes an
            // ordinary APPLICATION topic.
            if (operationType == OperationType.APPLICATION) {
                return APPLICATION;
            }
            else if (operationType == OperationType.FANOUT) {
                return TopicState.FANOUT;
            }
            else {
                return null;
            }
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) throws IllegalStateException {
            // Cluster-recovery updates keep CLUSTER, and an application update promotes the topic
            // to APPLICATION. FANOUT and TOPIC_VIEW updates throw, and all other updates give
            // null.
            if (operationType == OperationType.CLUSTER_RECOVERY) {
                //noinspection UnnecessaryLocalVariable
                TopicState result = this;
                return result;
            }
            else if (operationType == OperationType.APPLICATION) {
                return APPLICATION;
            }
            else if (operationType == OperationType.FANOUT || operationType == OperationType.TOPIC_VIEW) {
                throw new IllegalStateException(
                        "Invalid update of " + this + " topic by " + operationType);
            }
            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return operationType == OperationType.APPLICATION ||
                    operationType == OperationType.CLUSTER_RECOVERY ||
                    operationType == OperationType.FANOUT;
        }

        @Override
        public boolean requiresClusterMappingRecord() {
            return true;
        }
    },
    /**
     * A topic or view which has been registered by the TopicView module.
     */
    FANOUT {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // A fanout topic accepts a re-add only from FANOUT itself; every other operation gets
            // null.
            return operationType == OperationType.FANOUT ? this : null;
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) throws IllegalStateException {
            // TOPIC_VIEW is checked first and rejected. FANOUT updates keep the state, and all
            // other operations fall through to null.
            if (operationType == OperationType.TOPIC_VIEW) {
                throw new IllegalStateException(
                        "Invalid update of " + this + " topic by " + operationType);
            }
            else if (operationType == OperationType.FANOUT) {
                //noinspection UnnecessaryLocalVariable
                TopicState result = this;
                return result;
            }
            else {
                return null;
            }
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            // Only the fanout side may delete a FANOUT topic, so application or cluster removals
            // return false.
            return operationType == OperationType.FANOUT;
        }
    },
    /**
     * A reference which has been registered but not yet resolved.
     */
    REFERENCE  {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // Adding a real topic over an unresolved reference picks its state the same way a
            // brand-new topic would.
            return toInitialTopicState(operationType, topicType, isReplicated);
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) throws IllegalStateException {
            // No update changes a reference, and none is rejected: every operation type returns
            // null.
            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return true;
        }

        @Override
        public boolean isReference() {
            // REFERENCE reports true here but false from isUnpublishedReference.
            return true;
        }
    },
    /**
     * An unpublished reference which has been registered in a normal state
     */
    UNPUBLISHED_REFERENCE {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // Like REFERENCE, a re-add replaces the reference with the state a new topic of this
            // operation would get.
            return toInitialTopicState(operationType, topicType, isReplicated);
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) {
            // Updates never move an unpublished reference and never throw.
            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return true;
        }

        @Override
        public boolean isReference() {
            // UNPUBLISHED_REFERENCE reports true both here and from isUnpublishedReference.
            return true;
        }
    },
    /**
     * A remote topic registered in the topic store. Any update leaves it in
     * this state and it can be removed by any operation.
     */
    REMOTE {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // Re-adding a remote topic never yields a state, whatever the operation.
            return null;
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) {
            // Every update, including one of an unlisted type, keeps the topic REMOTE.
            return this;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return true;
        }
    };

    /**
     * The converter for byte input / output.
     */
    private final static EnumConverter<TopicState> CONVERTER =
        new EnumConverter.Builder<>(TopicState.class)
            .bimap((byte)1, FILE)
            .map((byte)2, FILE)
            .bimap((byte)3, FILE_BLOCKED)
            .map((byte)4, FILE_BLOCKED)
            .bimap((byte)5, STALE)
            .bimap((byte)6, REPLICA)
            .bimap((byte)7, APPLICATION)
            .map((byte)8, APPLICATION)
            .bimap((byte)9, CLUSTER)
            .bimap((byte)10, FANOUT)
            .map((byte)11, STALE)
            .bimap((byte)14, REPLICA_UPDATED)
            .bimap((byte)16, REFERENCE)
            .map((byte)17, REFERENCE)
            .bimap((byte)18, UNPUBLISHED_REFERENCE)
            .map((byte)19, UNPUBLISHED_REFERENCE)
            .bimap((byte)20, REMOTE)
            .map((byte)21, STALE)
            .build();

    public final byte toByte() {
        // Encoding goes through the shared CONVERTER table rather than ordinal(), so reordering
        // the constants does not change the byte.
        return CONVERTER.toByte(this);
    }

    public static TopicState fromByte(byte byteValue) {
        // Decoding uses the same CONVERTER table, so its behaviour for any byte value is whatever
        // that table defines.
        return CONVERTER.fromByte(byteValue);
    }

    /**
     * Returns the state after an existing topic is registered again by operationType; topicType
     * and isReplicated matter only to states that delegate to toInitialTopicState.
     */
    public abstract TopicState nextOnAddExists(OperationType operationType, TopicType topicType, boolean isReplicated);

    /**
     * Returns the new state after an update, or null. Callers must handle IllegalStateException
     * for combinations a state forbids.
     */
    public abstract TopicState nextOnUpdate(OperationType operationType) throws IllegalStateException;

    public abstract boolean canBeRemovedBy(OperationType operationType);

    /**
     * Only REFERENCE and UNPUBLISHED_REFERENCE override this to true.
     */
    public boolean isReference() {
        return false;
    }

    public boolean requiresFileMappingRecord() {
        // Only FILE and FILE_BLOCKED override this to true.
        return false;
    }

    public boolean requiresClusterMappingRecord() {
        // Follows the file flag unless a state overrides it. That makes it true for FILE,
        // FILE_BLOCKED and CLUSTER, and false for the rest.
        return requiresFileMappingRecord();
    }

    public boolean isUnpublishedReference() {
        // This is narrower than isReference: REFERENCE is a reference but not an unpublished one.
        return this == UNPUBLISHED_REFERENCE;
    }

    /**
     * Maps an operation to a starting state and returns null for operations with no starting
     * state. It is shared by initialTopicState and by re-adds in the FILE, FILE_BLOCKED, REFERENCE
     * and UNPUBLISHED_REFERENCE states.
     */
    private static TopicState toInitialTopicState(OperationType operationType, TopicType topicType, boolean isReplicated) {
        switch (operationType) {
            case CLUSTER_RECOVERY:
                // Cluster recovery and replica registration apply only to replicated topics; the
                // same operations on a non-replicated topic throw instead of returning a state.
                if (!isReplicated) {
                    throw new IllegalStateException("CLUSTER_RECOVERY operation for non-replicated topic");
                }
                return CLUSTER;
            case REPLICA:
                if (!isReplicated) {
                    throw new IllegalStateException("REPLICA operation for non-replicated topic");
                }
                return REPLICA;
            // FANOUT and APPLICATION ignore both topicType and isReplicated.
            case FANOUT:
                return FANOUT;
            case APPLICATION:
                return APPLICATION;
            case FILE_RECOVERY: {
                // replicated and time series topics recover blocked
                if (isReplicated || topicType == TopicType.TIME_SERIES) {
                    return FILE_BLOCKED;
                }
                return FILE;
            }
            default:
                // TOPIC_VIEW, and any operation type without a case above, lands here.
                return null;
        }
    }

    public static TopicState initialTopicState(
            OperationType operationType,
            TopicType topicType,
            boolean isReplicated) {
        // The public entry point turns the null result into an exception, so it never returns
        // null. For example, TOPIC_VIEW throws "Invalid operation type TOPIC_VIEW".
        TopicState result = toInitialTopicState(operationType, topicType, isReplicated);
        if (result == null) {
            throw new IllegalStateException("Invalid operation type " + operationType);
        }
        return result;
    }
}
