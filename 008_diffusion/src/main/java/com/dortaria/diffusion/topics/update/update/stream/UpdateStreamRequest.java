/*
 * Pairs a stream identifier with the update bytes to apply through that stream. equals and
 * hashCode combine both fields, each through its own equals and hashCode. For journalling, the
 * request reports only its stream identifier's context, so the update bytes are never recorded.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.journal.Journable;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Sets the value of a topic.
 */
@Immutable
public final class UpdateStreamRequest implements Journable {
    private final UpdateStreamId streamId;
    private final IBytes update;

    /**
     * Both references are stored as given, and equals and hashCode call methods on each.
     */
    public UpdateStreamRequest(UpdateStreamId streamId, IBytes update) {
        this.streamId = streamId;
        this.update = update;
    }

    public UpdateStreamId getStreamId() {
        return streamId;
    }

    public IBytes getUpdate() {
        return update;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UpdateStreamRequest that = (UpdateStreamRequest)o;
        // Requests match only when they target equal stream ids and carry equal update bytes as
        // judged by IBytes.equals.
        return streamId.equals(that.streamId) && update.equals(that.update);
    }

    @Override
    public int hashCode() {
        // Example: the stream id hash times 31 plus the update hash. Two requests on the same
        // stream with different bytes will usually, though not always, hash apart.
        int result = streamId.hashCode();
        result = 31 * result + update.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "StreamSetTopicRequest[streamId=" + streamId + ", update=" + update + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Returns the stream id's own map directly. A clustered id therefore contributes partition
        // and generation entries, and a non-clustered id contributes only topic and instance.
        return streamId.getJournableContext();
    }
}
