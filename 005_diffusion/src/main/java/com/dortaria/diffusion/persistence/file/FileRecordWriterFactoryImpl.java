package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferSerialiser;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.Executor;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link FileRecordWriterFactory}.
 * All writers share the same DirectByteBufferPool and use the same Executor to execute the code that persists
 * write operations.
 */
@Immutable
final class FileRecordWriterFactoryImpl implements FileRecordWriterFactory {

    /**
     * Chosen once at class load from the write mode property.
     */
    static Set<StandardOpenOption> DEFAULT_OPEN_OPTIONS;
    private static final Set<StandardOpenOption> ASYNC_OPEN_OPTIONS;

    static {
        // Read once, so changing the property later has no effect. Matching ignores case. Any
        // value other than "rw" or "rws", including the default "rwd", selects DSYNC.
        final String writeMode = ConfigurationUtils.getSystemProperty("diffusion.persistence_write_mode", "rwd");
        if ("rw".equalsIgnoreCase(writeMode)) {
            /*
             * Write normally. File writes will be buffered by the filesystem and do not guarantee writes have been
             * flushed to underlying storage.
             */
            DEFAULT_OPEN_OPTIONS =
                ImmutableEnumSet.of(
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
        } else if ("rws".equalsIgnoreCase(writeMode)) {
            /*
             * File writes will be synchronous i.e. writes will be flushed to underlying storage before the write
             * operation returns. This includes both data and metadata such that a successful read will always
             * return the latest updated object. Since both data and metadata are flushed this write mode may also
             * be significantly slower.
             */
            DEFAULT_OPEN_OPTIONS =
                ImmutableEnumSet.of(
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.SYNC);
        } else {
            /*
             * File writes will be synchronous similar to rws but only flush the data (not metadata). The operation
             * will block until the flush completes.
             */
            DEFAULT_OPEN_OPTIONS =
                ImmutableEnumSet.of(
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.DSYNC);
        }

        /*
         * Asynchronous writes are opened without SYNC or DSYNC, so the write mode does not apply to them.
         */
        ASYNC_OPEN_OPTIONS =
            ImmutableEnumSet.of(
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE);
    }

    private final String theServerName;
    private final DirectByteBufferPool theBufferPool;
    private final FileRecordByteBufferSerialiser theSerialiser;
    private final Executor executor;

    /**
     * Constructor.
     *
     * @param serverName The name of the local server
     * @param bufferPool The ByteBuffer pool used by writers
     * @param serialiser The FileRecordByteBufferSerialiser
     * @param executor The Executor that executes writes asynchronously in the background
     */
    FileRecordWriterFactoryImpl(
            String serverName,
            DirectByteBufferPool bufferPool,
            FileRecordByteBufferSerialiser serialiser,
            Executor executor) {
        // Every writer from this factory shares this pool and executor.
        theServerName = serverName;
        theBufferPool = bufferPool;
        theSerialiser = serialiser;
        this.executor = executor;
    }

    /**
     * Every option set includes CREATE_NEW, so opening fails if the file already exists.
     */
    @Override
    public FileRecordWriter createFileWriter(Path filePath) throws IOException {
        return createWriter(filePath, DEFAULT_OPEN_OPTIONS);
    }

    /**
     * Async writers ignore the configured write mode and never flush synchronously, whatever the
     * property says.
     */
    @Override
    public FileRecordWriter createAsyncFileWriter(Path filePath) throws IOException {
        return createWriter(filePath, ASYNC_OPEN_OPTIONS);
    }

    private FileRecordWriter createWriter(Path filePath, Set<StandardOpenOption> openOptions) throws IOException {
        return new FileRecordWriterImpl(
            filePath,
            theServerName,
            theBufferPool,
            theSerialiser,
            openOptions,
            executor);
    }
}
