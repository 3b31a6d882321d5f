package com.dortaria.diffusion.message.extpub;

/**
 * Notification informing the EP that it must stop publishing.
 */
public final class PublisherStoppedNotification extends ExternalPublisherControlMessage {

    /**
     * Construct a control message.
     */
    public PublisherStoppedNotification() {

        // Type code 78 matches the branch in MessageToExternalPublisherUnpacker. This notification
        // carries no headers.
        super((byte) 78);
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.message.extpub.ExternalPublisherControlMessage#isPublisherStopped()
     */
    @Override
    public boolean isPublisherStopped() {

        return true;
    }
}
