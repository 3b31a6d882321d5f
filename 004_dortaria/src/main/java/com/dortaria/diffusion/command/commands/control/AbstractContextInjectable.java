package com.dortaria.diffusion.command.commands.control;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.ThreadSafe;

/**
 * Abstract implementation of {@link ContextInjectable}.
 *
 */
@ThreadSafe
public abstract class AbstractContextInjectable implements ContextInjectable {

    /**
     * Volatile so a context set on one thread is seen by readers on another. Stays null until a
     * context is given to the constructor or to setContext.
     */
    private volatile ConversationId context;

    /**
     * Constructor. Deliberately not public. Sets the underlying conversation
     * ID.
     *
     * @param context
     */
    protected AbstractContextInjectable(ConversationId context) {
        this.context = context;
    }

    /**
     * @see com.dortaria.diffusion.command.commands.control.ContextInjectable#setContext(com.dortaria.diffusion.conversation.ConversationId)
     */
    @Override
    public final void setContext(ConversationId context) {
        // A context can be set only once. A second call fails, and so does a call after the
        // constructor was given a non-null context.
        if (this.context != null) {
            throw new IllegalStateException("Context is already set");
        }

        this.context = context;
    }

    /**
     * @see com.dortaria.diffusion.command.commands.control.ContextInjectable#getContext()
     */
    @Override
    public final ConversationId getContext() {
        // Never returns null. Code that may run before the context is injected should use
        // getContextUnchecked instead.
        if (this.context == null) {
            throw new IllegalStateException("Context has not been set");
        }

        return this.context;
    }

    /**
     * Allows subclasses to get the context without checking if it has been set.
     * @return The context as given. Could be {@code null}.
     */
    protected final ConversationId getContextUnchecked() {
        return this.context;
    }

    @Override
    public int hashCode() {
        return this.context == null ? 0 : this.context.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equality here rests only on the context, and two instances that both lack one are equal.
        if (!(o instanceof AbstractContextInjectable)) {
            return false;
        }

        AbstractContextInjectable other = (AbstractContextInjectable) o;
        // Unchecked read, since the other instance may not have its context yet.
        ConversationId otherContext = other.getContextUnchecked();

        if (this.context == null) {
            return otherContext == null;
        }

        return this.context.equals(otherContext);
    }


}
