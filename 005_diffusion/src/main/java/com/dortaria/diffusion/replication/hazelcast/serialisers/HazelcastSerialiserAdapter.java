package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.hazelcast.nio.serialization.ByteArraySerializer;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * Class for adapting the Diffusion serialisable mechanism with Hazelcast data
 * streams.
 * <p>
 * For the sake of recycling the memory being used for serialisation operations,
 * this class makes use of {@link FastThreadLocal}.
 *
 * @param <T> the type of objects that the serialiser should operate on.
 */
@Immutable
public final class HazelcastSerialiserAdapter<T> implements ByteArraySerializer<T> {

    /**
     * One output stream per thread is reused across calls, avoiding a fresh buffer for each write;
     * it is shared by every adapter.
     */
    private static final FastThreadLocal<IBytesOutputStreamImpl> THREAD_LOCAL =
            FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);

    private final Serialiser<T> serialiser;
    private final int typeId;

    /**
     * Obtain and reset the {@link IBytesOutputStreamImpl} to use for the
     * calling thread at present time.
     *
     * @return {@link IBytesOutputStreamImpl} configured as appropriate for the
     * calling thread.
     */
    private static IBytesOutputStreamImpl outputStreamforThread() {
        final IBytesOutputStreamImpl result = THREAD_LOCAL.get();
        // Without the reset the stream would still hold the bytes of this thread's previous write.
        result.reset();
        return result;
    }

    /**
     * Constructor.
     *
     * @param typeId type id to report for serialised instances.
     * @param serialiser The serialiser implementation which this instance will delegate to
     */
    public HazelcastSerialiserAdapter(
            final int typeId,
            final Serialiser<T> serialiser) {
        this.serialiser = serialiser;
        this.typeId = typeId;
    }

    @Override
    public void destroy() {
        // Nothing to do
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public byte[] write(
            final T object) throws IOException {
        final IBytesOutputStreamImpl out = outputStreamforThread();
        // Because the stream is shared per thread, this serialiser must not itself call an
        // adapter's write, which would reset the stream mid-write.
        serialiser.write(out, object);
        return out.toByteArray();
    }

    @Override
    public T read(
            byte[] buffer)
                    throws IOException {
        // Reading needs no pooled state; a new stream wraps the given array.
        final InputStream in = new ByteArrayInputStream(buffer);
        return serialiser.read(in);
    }

    @Override
    public String toString() {
        return getClass().getName() + " for " + serialiser;
    }

}
