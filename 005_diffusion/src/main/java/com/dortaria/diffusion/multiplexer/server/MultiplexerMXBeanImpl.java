package com.dortaria.diffusion.multiplexer.server;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a {@link MultiplexerMXBean}.
 *
 */
@ThreadSafe
final class MultiplexerMXBeanImpl implements MultiplexerMXBean {

    private final ServerMultiplexerImpl mxer;
    private final long latencyWarningTime;
    private final MultiplexerDiagnostics diagnosticReporter;

    /**
     * Creates a multiplexer MX bean.
     * @param mxer the multiplexer to be accessed by the mxbean
     * @param latencyWarningTime the amount of time after which a latency warning will be triggered
     * @param reporter the multiplexer diagnostic interpreter
     */
    MultiplexerMXBeanImpl(ServerMultiplexerImpl mxer, long latencyWarningTime, MultiplexerDiagnostics reporter) {
        this.mxer = mxer;
        this.latencyWarningTime = latencyWarningTime;
        this.diagnosticReporter = reporter;
    }

    @Override
    public String getName() {
        // The bean's name is whatever the multiplexer's toString returns.
        return mxer.toString();
    }

    @Override
    public int getNumberOfClients() {
        return mxer.getNumberOfClients();
    }

    @Override
    public long getLatencyWarningTime() {
        return latencyWarningTime;
    }

    @Override
    public int getPendingEvents() {
        return mxer.getEventQueueSize();
    }

    @Override
    public String diagnosticReport() {
        // The report is built inside mxer.evaluate, which supplies the state. The cast requires
        // that state to be a ServerMultiplexerStateImpl, or it throws ClassCastException.
        return mxer.evaluate(s -> diagnosticReporter.createReport((ServerMultiplexerStateImpl) s));
    }

    @Override
    public void startEventDiagnosticRecording(long milliseconds) {
        // The duration is in milliseconds from now. Calling this during a recording only moves its
        // end.
        mxer.startEventRecording(milliseconds);
    }

    @Override
    public void stopEventDiagnosticRecording() {
        mxer.endEventRecording();
    }
}
