package com.dortaria.diffusion.sources.registration;

/**
 * A topic source request.
 *
 *
 * @param <T> context type
 */
public class AbstractTopicSourceRequest<T> {

    private final T context;

    /**
     * Constructor.
     *
     * @param context the context for the request
     */
    public AbstractTopicSourceRequest(T context) {
        this.context = context;
    }

    /**
     * Get the context for the message.
     * @return the context
     */
    public T getContext() {
        return context;
    }

    /**
     * Both helpers dereference the context, so they throw NullPointerException when it is null,
     * even though the constructor accepts null.
     */
    protected int contextHashcode() {
        return context.hashCode();
    }

    protected boolean equalsContext(T other) {
        return context.equals(other);
    }

}
