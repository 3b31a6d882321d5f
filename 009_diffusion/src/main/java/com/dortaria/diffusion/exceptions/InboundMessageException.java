package com.dortaria.diffusion.exceptions;

/**
 * A class that handles exceptions triggered when processing
 * inbound messages.
 *
 * The ungrouped exception constructor should be used to avoid
 * grouping of similar exceptions. The other constructor
 * should be used to allow exception grouping.
 *
 */
public class InboundMessageException extends DiffusionException {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_MESSAGE = "Inbound message processing exception";

	/**
	 * Create a new {@link InboundMessageException} using the specified
	 * message.
	 *
	 * Use this constructor to generate unique messages to prevent any
	 * implicit grouping.
	 *
	 * @param message Recorded message
	 */
	public InboundMessageException(final String message){
		// The caller's text becomes the message, so distinct texts keep these exceptions apart.
		super(message);
	}

	/**
	 * Create a new {@link InboundMessageException} by wrapping the
	 * specified cause.
	 *
	 * This constructor uses a common message allowing an implicit
	 * grouping of similar exceptions created using this constructor.
	 *
	 * @param cause Exception cause
	 */
	public InboundMessageException(final Throwable cause){
		// All exceptions built here share DEFAULT_MESSAGE, so only the cause tells them apart.
		super(DEFAULT_MESSAGE, cause);
	}
}
