/*
 * Wraps the service locator of a registered control client so that every command sent to it is
 * tied to one conversation and bounded in time. Each reference obtained here stamps the
 * conversation ID onto the request, forwards it through the wrapped reference, and schedules a
 * timeout of TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT milliseconds that cancels the send unless
 * a response or failure arrives first.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

/**
 * Used to send commands to remote control agents.
 */
public final class ControlServiceLocator implements ServiceLocator {

    private final ServiceLocator serviceLocator;
    private final ConversationId conversationID;
    private final TimeoutSupervisor supervisor;

    /**
     * Constructor.
     *
     * @param supervisor used to schedule timeouts on sent messages
     * @param serviceLocator the service locator to communicate with the remote client
     * @param conversationID the conversation to communicate with the remote client on
     */
    public ControlServiceLocator(
        TimeoutSupervisor supervisor,
        ServiceLocator serviceLocator,
        ConversationId conversationID) {

        this.supervisor = supervisor;
        this.serviceLocator = serviceLocator;
        this.conversationID = conversationID;
    }

    @Override
    public <C, R> ServiceReference<C, R> obtainService(
        ServiceDefinition<C, R> definition) {

        // A new wrapper is made on each call; the wrapped reference comes from the underlying
        // locator unchanged.
        return new ContextualServiceReference<>(
            serviceLocator.obtainService(definition));
    }
    
    /**
     * All outgoing client commands must have context, which represents their
     * conversation ID.
     * 
     */
    private class ContextualServiceReference<C, R> implements ServiceReference<C, R> {

        private final ServiceReference<C, R> internalRef;

        ContextualServiceReference(ServiceReference<C, R> internalRef) {
            this.internalRef = internalRef;
        }

        @Override
        public Cancellable sendCommand(C request, ReferenceCallback<R> callback) {
            ((ContextInjectable) request).setContext(conversationID);

            // The callback may run before scheduleTimeout returns, even inside
            // internalRef.sendCommand, so the holder starts as Cancellable.NONE and the flag
            // records completion for the check made after scheduling.
            AtomicReference<Cancellable> scheduled = new AtomicReference<>(Cancellable.NONE);
            AtomicBoolean completed = new AtomicBoolean();
            Cancellable sent = internalRef.sendCommand(request, new ReferenceCallback<R>() {

                @Override
                public void onResponse(R response) {
                    completed.set(true);
                    // If the response came before the timeout was stored, this cancels NONE, which
                    // the completed check after scheduling makes up for.
                    scheduled.get().cancel();
                    callback.onResponse(response);
                }

                @Override
                public void onFailure(Throwable reason) {
                    completed.set(true);
                    scheduled.get().cancel();
                    callback.onFailure(reason);
                }

            });
            
            // The timeout argument n is ignored; expiry simply cancels the send that was just
            // started.
            Cancellable timeout = supervisor.scheduleTimeout(
                n -> sent.cancel(),
                TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                TimeUnit.MILLISECONDS);
            scheduled.set(timeout);
            // The callback sets completed then reads scheduled, while this code sets scheduled
            // then reads completed, so whichever runs second sees the other's write and the
            // timeout is cancelled in both orders.
            if (completed.get()) {
                timeout.cancel();
            }
            return sent;
        }

        @Override
        public CompletableFuture<R> sendCommand(C request, UnaryOperator<Throwable> exceptionTranslation) {
            ((ContextInjectable) request).setContext(conversationID);

            CompletableFuture<R> result = internalRef.sendCommand(request, exceptionTranslation);
            Cancellable scheduledTimeout = supervisor.scheduleTimeout(
                n -> result.cancel(true),
                TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                TimeUnit.MILLISECONDS);
            // Runs on any completion, including the cancellation caused by the timeout itself; if
            // the future has already completed, it runs at once and the timeout is dropped
            // straight away.
            result.whenComplete((r, t) -> scheduledTimeout.cancel());
            return result;
        }

        @Override
        public String toString() {
            return "ContextualServiceReference " + conversationID + " (" + internalRef + ")";
        }
    }
    
    @Override
    public String toString() {
        return "ServiceLocator<" + conversationID + ", " + serviceLocator + ">";
    }
}
