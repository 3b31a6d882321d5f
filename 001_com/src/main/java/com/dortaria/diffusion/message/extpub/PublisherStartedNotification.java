package com.dortaria.diffusion.message.extpub;

/**
 * Notification informing the EP that it is OK to start publishing.
 */
public final class PublisherStartedNotification extends ExternalPublisherControlMessage {

    /**
     * Construct a control message.
     */
    public PublisherStartedNotification() {

        // Type code 77 matches the branch in MessageToExternalPublisherUnpacker. This notification
        // carries no headers.
        super((byte) 77);
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.message.extpub.ExternalPublisherControlMessage#isPublisherStarted()
     */
    @Override
    public boolean isPublisherStarted() {

        return true;
    }
}
