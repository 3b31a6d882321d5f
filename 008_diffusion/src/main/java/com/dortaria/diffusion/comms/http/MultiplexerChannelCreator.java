package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Class to encapsulate HTTP channel create requests. Holds a
 * NetworkChannel.
 *
 */
public class MultiplexerChannelCreator {
    private static final Logger LOG = I18nLogger.getLogger(MultiplexerChannelCreator.class);

    /**
     * All transitions are compare-and-set on the whole State object, which compares by reference,
     * so each transition builds a new State and a stale snapshot can never win.
     */
    private static final AtomicReferenceFieldUpdater<MultiplexerChannelCreator, State> STATE_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(MultiplexerChannelCreator.class, State.class, "state");

    /**
     * Pairs a state code with the channel. The channel is carried across transitions so a later
     * close, shutdown or fail can still reach it.
     */
    @Immutable
    private static final class State {
        private static final int CLOSED = 0;
        private static final int OPENING = 1;
        private static final int OPEN = 2;
        private static final int CLOSING = 3;
        private static final int FAILED = 4;
        private final int state;
        private final NetworkChannel channel;

        private State(int state) {
            this(state, null);
        }

        private State(int state, NetworkChannel channel) {
            this.state = state;
            this.channel = channel;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            switch (state) {
                case CLOSED:
                    sb.append("[CLOSED]: ").append(channel);
                    break;
                case OPENING:
                    sb.append("[OPENING]");
                    break;
                case OPEN:
                    sb.append("[OPEN]: ").append(channel);
                    break;
                case CLOSING:
                    sb.append("[CLOSING]: ").append(channel);
                    break;
                case FAILED:
                    sb.append("[FAILED]");
                    break;
                default:
                    sb.append("[UNKNOWN]");
            }

            return sb.toString();
        }
    }

    /**
     * A single shared CLOSED state with no channel is enough, because the updater compares by
     * identity and the instance is never mutated.
     */
    private static final State INITIAL_STATE = new State(State.CLOSED);

    private final ChannelCreationConfiguration configuration;
    private final MessageChannelMultiplexerClient executor;
    private volatile State state = INITIAL_STATE;

    /**
     * Construct an HTTP channel creator.
     * @param config the configuration for creation of the channel.
     * @param executor the executor to run the creation on.
     */
    MultiplexerChannelCreator(ChannelCreationConfiguration config,
        MessageChannelMultiplexerClient executor) {
        this.configuration = config;
        this.executor = executor;
    }

    /**
     * Construct an HTTP channel creator with an already established
     * connection.
     * @param config the configuration for creation of the channel.
     * @param executor the executor to run the creation on.
     * @param networkChannel the already open network channel.
     */
    MultiplexerChannelCreator(ChannelCreationConfiguration config,
        MessageChannelMultiplexerClient executor,
        NetworkChannel networkChannel) {
        this(config, executor);
        // Only checked when assertions are enabled; otherwise a closed channel is accepted as
        // OPEN.
        assert networkChannel.isOpen() : "NetworkChannel provided was closed";
        state = new State(State.OPEN, networkChannel);
    }

    /**
     * Attempt to connect the HTTP channel.
     * @return a CompletableFuture which is completed when the connection
     * completes
     */
    @MultiplexerOnly
    public CompletableFuture<NetworkChannel> connect() {
        final State current = state;
        // The OPENING state keeps the previous channel reference, so the channel is still
        // reachable while the new one is being created.
        final State openingState = new State(State.OPENING, current.channel);
        // Only CLOSED or CLOSING may start a connection, and only one caller can win the
        // compare-and-set. The losing callers, and callers in any other state, fall through to the
        // failed future below.
        if ((current.state == State.CLOSING || current.state == State.CLOSED)
            && STATE_UPDATER.compareAndSet(this, current, openingState)) {
            final CompletableFuture<NetworkChannel> channelCreation =
                new CompletableFuture<>();
            final NetworkChannelCreator registrar =
                new NetworkChannelCreator(
                    configuration.getNetworkChannelFactory(),
                    configuration.getServerDetails(),
                    configuration.getNetworkContext(),
                    channelCreation);

            //Create the channel outside the multiplexer thread
            executor.dispatchInNonMultiplexerThread(registrar);

            // whenComplete returns a new future. If the action throws after a successful creation,
            // the returned future completes exceptionally with that exception instead of the
            // channel.
            return channelCreation.whenComplete((nc, f) -> {
                if (nc != null) {
                    // This fails when fail() or another transition moved the state away from
                    // OPENING during creation. The new channel then belongs to no state and is
                    // closed here.
                    if (!STATE_UPDATER.compareAndSet(this,
                            openingState, new State(State.OPEN, nc))) {
                        nc.close();
                        throw new IllegalStateException(
                                "Could not transition from OPENING to OPEN");
                    }
                    // Reads are registered only after the state is OPEN, so handlers never see a
                    // half-opened creator.
                    configuration.getNetworkContext()
                        .getSelector()
                            .registerForInitialRead(
                            configuration.getExecutionPool(),
                                configuration
                                .getServerDetails().getInputBufferSize(),
                        configuration.getInitialHandler(), null);
                } else {
                    // This is a compare-and-set rather than a plain write, so a FAILED state
                    // already set by fail() is not overwritten.
                    STATE_UPDATER.compareAndSet(this, openingState,
                        new State(State.FAILED, openingState.channel));
                }
            });
        }
        // Reached when the state was OPENING, OPEN or FAILED, or when a concurrent connect won the
        // compare-and-set.
        return CompletableFutures
            .failedFuture(new IllegalStateException(
                "Aborting connection because channel is "
                    + "in unexpected state:: " + current));
    }

    /**
     * Determine if we have a connection pending.
     * @return true if we do, false otherwise
     */
    public boolean isConnectionPending() {
        return state.state == State.OPENING;
    }

    /**
     * Determine if we have an established connection.
     * @return true if we do, false otherwise
     */
    public boolean isConnected() {
        return state.state == State.OPEN;
    }

    /**
     * Determine if the channel can be used for outbound messages on an
     * established HTTP connection.
     * @return <code>true</code> if able be sent outbound messages
     */
    public boolean isConnectedOutbound() {
        // The state is read once, so the state code and the channel checked come from the same
        // snapshot.
        final State current = state;
        return current.state == State.OPEN
                && !current.channel.isOutputShutdown();
    }

    /**
     * Determine if the last connection attempt failed.
     * @return true if the last connection attempt failed, false otherwise.
     */
    public boolean isFailed() {
        return state.state == State.FAILED;
    }

    /**
     * Marks an open connection as closing. The {@link #completeClose()}
     * method must be called once the closing sequence is complete.
     *
     */
    public void close() {
        LOG.debug("close(): {}", this);

        // Busy-waits until the connection attempt leaves OPENING. That transition is made only by
        // the completion of the creation task.
        State current;
        do {
            current = state;
        } while (current.state == State.OPENING);
        // A lost compare-and-set is not retried, so a concurrent transition turns this into a
        // no-op.
        if (current.state == State.OPEN) {
            STATE_UPDATER.compareAndSet(this,
                current, new State(State.CLOSING, current.channel));
        }
    }

    /**
     * Mark the closing sequence as complete, so another connection can be
     * opened.
     *
     */
    public void completeClose() {
        LOG.debug("completeClose(): {}", this);

        State current = state;
        // Only CLOSING moves to CLOSED. The channel is kept so getChannelToClose can still return
        // it.
        if (current.state == State.CLOSING) {
            STATE_UPDATER.compareAndSet(this, current,
                new State(State.CLOSED, current.channel));
        }
    }

    /**
     * Shuts down the channel.
     */
    public final void shutdown() {
        State current = state;
        // Loops until a compare-and-set from OPEN or CLOSING to CLOSED succeeds, or until the
        // state is FAILED or CLOSED, in which case nothing is closed here.
        while (current.state != State.FAILED && current.state != State.CLOSED) {
            if (((current.state == State.OPEN)
                || (current.state == State.CLOSING))
                && STATE_UPDATER.compareAndSet(this,
                    current, new State(State.CLOSED, current.channel))) {
                // Only the thread that wins the compare-and-set closes the channel, so it is
                // closed once on this path.
                current.channel.close();
                return;
            }
            current = state;
        }
    }

    /**
     * Fail the channel.
     */
    public final void fail() {
        // Moves to FAILED from any state, retrying until its own compare-and-set succeeds.
        State previous;
        do {
            previous = state;
        } while (!STATE_UPDATER.compareAndSet(this,
            previous, new State(State.FAILED, previous.channel)));

        // An OPENING state that kept the previous channel also closes that channel here.
        if (previous.channel != null) {
            //Only closing the channel here, null and OPENING will close at the
            //end of the opening task, we need to keep a ref to the channel
            //until not OPENING.
            previous.channel.close();
        }
    }

    /**
     * Return the NetworkChannel for an established connection.
     * @return the channel.
     * @throws IllegalStateException If the channel is in an invalid state
     */
    public NetworkChannel getChannel() {
        final State current = state;
        // Throws only for OPENING with no channel. Other states may still return null, for example
        // the initial CLOSED state or FAILED after a first failed attempt.
        if (current.state == State.OPENING && current.channel == null) {
            throw new IllegalStateException(
                "Channel should not be null but state is "
                + current + " for " + current.channel + " " + this);
        }
        return current.channel;
    }

    /**
     * Returns the channel for a connection that is closing or closed.
     *
     * @return the channel, or null in any other state.
     */
    public NetworkChannel getChannelToClose() {
        final State current = state;
        // CLOSED keeps its channel, so the channel can still be fetched for closing after
        // completeClose().
        if (current.state == State.CLOSING
                || current.state == State.CLOSED) {
            return current.channel;
        }
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + state;
    }
}
