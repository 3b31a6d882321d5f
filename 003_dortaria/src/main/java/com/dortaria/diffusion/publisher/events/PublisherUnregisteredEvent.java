package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.PublisherListener;

import java.util.EventListener;

/**
 * An event to indicate that the publisher is being unregistered and cannot
 * make further calls to the api.
 * <p>
 * Part of the Publisher Lifecycle along with:
 * <ul>
 * <li>{@link PublisherLoadedEvent}</li>
 * <li>{@link PublisherStartedEvent}</li>
 * <li>{@link PublisherStoppedEvent}</li>
 * </ul>
 *
 * @see PublisherListener#publisherUnregistered(Publisher)
 */
public final class PublisherUnregisteredEvent extends PublisherEvent {

	private static final long serialVersionUID = 1L;

	private static String METHOD = "publisherUnloaded";

	/**
	 * Constructor
	 * @param source publisher
	 */
	public PublisherUnregisteredEvent(BasePublisher source) {
		super(source);
	}

	@Override
	public String getEventMethodName() {
		return METHOD;
	}

	@Override
	protected int maskValue() {
		return 8388608;
	}

	@Override
	public boolean isSynchronous() {
		return false;
	}

	@Override
	public void execute(EventListener listener) {
		((PublisherListener)listener).publisherUnregistered(getPublisher());
	}

}
