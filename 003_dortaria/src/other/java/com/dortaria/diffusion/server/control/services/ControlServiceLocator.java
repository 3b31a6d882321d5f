package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.concurrent.TimeUnit;

/**
 * A control handler service locator.
 * 
 * This service locator is associated with a specific control handler registration, and hence a specific physical or
 * logical "peer" session.
 * 
 * The services obtained from this locator, all operate using the same conversationID.
 * 
 */
public final class ControlServiceLocator implements ServiceLocator {

    /**
     * Timeout for sending commands to clients from the server control form is fixed 30 seconds.
     */
    private static final long TIMEOUT = 30000;

    private final ServiceLocator serviceLocator;
    private final ConversationId conversationID;
    private final TimeoutSupervisor supervisor;

    /**
     * Create a control handler service locator.
     * 
     * @param timeoutSupervisor timeout supervisor for control handler command transactions
     * @param serviceLocator the service locator being decorated
     * @param conversationID the ID of the original registration request
     */
    public ControlServiceLocator(TimeoutSupervisor timeoutSupervisor, ServiceLocator serviceLocator,
        ConversationId conversationID) {

        this.supervisor = timeoutSupervisor;
        this.serviceLocator = serviceLocator;
        this.conversationID = conversationID;
    }

    @Override
    public <C, R> ServiceReference<C, R>
        obtainService(ServiceDefinition<C, R> definition) {
        // Each obtained reference is wrapped, so every command sent through this locator is tagged
        // with the conversation ID and timed.
        return new ContextualServiceReference<>(serviceLocator.obtainService(definition));
    }

    /**
     * A control handler service reference.
     * 
     * This injects the original registration request's conversation ID into all outgoing message, to ensure the correct
     * target of the command is specified. Time outs are limited to the constant of {@link #TIMEOUT} ms.
     * 
     * @param <C> the command type
     * @param <R> the response type
     */
    private class ContextualServiceReference<C, R> implements ServiceReference<C, R> {

        /**
         * An inner class rather than a static one, because it reads the conversation ID and
         * supervisor of the enclosing locator.
         */
        private final ServiceReference<C, R> internalRef;

        /**
         * Create reference.
         * 
         * @param internalRef the service reference being decorated for the control handler target context
         */
        public ContextualServiceReference(ServiceReference<C, R> internalRef) {
            this.internalRef = internalRef;
        }

        /**
         * Every request must implement ContextInjectable, otherwise the cast throws
         * ClassCastException before anything is sent. The request is changed in place. The context
         * is set before sending, and the timeout is scheduled afterwards on the returned
         * Cancellable so that a command still pending after 30000 ms can be cancelled.
         */
        @Override
        public Cancellable sendCommand(C request, ReferenceCallback<R> callback) {
            // 1) Inject the conversation ID for the target of the service
            ((ContextInjectable) request).setContext(conversationID);
            // 2) Send the command using the internal service reference
            Cancellable cancellable = internalRef.sendCommand(request, callback);
            // 3) Define the timeout.
            supervisor.scheduleTimeout(now -> cancellable.cancel(), TIMEOUT, TimeUnit.MILLISECONDS);

            return cancellable;
        }

        @Override
        public String toString() {
            // Shows the conversation ID so that log lines can be tied to one registration.
            return "ContextualServiceReference " + conversationID + " (" + internalRef + ")";
        }
    }

    @Override
    public String toString() {
        return "ServiceLocator<" + conversationID + ", " + serviceLocator + ">";
    }
}
