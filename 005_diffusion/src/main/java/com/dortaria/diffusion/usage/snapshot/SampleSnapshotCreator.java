package com.dortaria.diffusion.usage.snapshot;

/**
 * Interface to support the provision of a {@link SampleSnapshot}.<p>
 *
 * Instances must be thread safe.<p>
 */
public interface SampleSnapshotCreator {

    /**
     * Creates the first {@link SampleSnapshot} expected to be created by the collection service or is otherwise
     * generated at start-up.<p>
     *
     * @return a {@link SampleSnapshot} instance
     */
    SampleSnapshot createStartupSampleSnapshot();

    /**
     * Creates a regular sample snapshot following a successful call to
     * {@link #createStartupSampleSnapshot}.<p>
     *
     * @return a {@link SampleSnapshot} instance
     */
    SampleSnapshot createPeriodicSampleSnapshot();

    /**
     * Creates a shutdown sample snapshot representing the culmination
     * of the usage of the collection service or is otherwise generated
     * at shutdown of the server.<p>
     *
     * @return a {@link SampleSnapshot} instance
     */
    SampleSnapshot createShutdownSampleSnapshot();
}
