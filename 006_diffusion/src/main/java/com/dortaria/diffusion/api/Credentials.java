package com.dortaria.diffusion.api;

/**
 * Encapsulation of client credentials for authentication.
 *
 */
public final class Credentials {

    // Constructors

    /**
     * Constructs an empty credential object.
     */
    public Credentials() {
    }

    /**
     * Constructs a Credential object.
     *
     * @param inUsername The username for the Credentials object.
     * @param inPassword The associated password for the username.
     */
    public Credentials(String inUsername, String inPassword) {
        // No checks are made here. Either value may be null, and toString prints a null as NULL.
        theUsername = inUsername;
        thePassword = inPassword;
    }

    // Utility Methods

    /**
     * Add an attachment to the credentials object. This can be any object the user wishes to associate with
     * these credentials. The attachment can be removed by passing <code>null</code>.
     *
     * @param attachment
     *            An object to be attached. <code>null</code> is acceptable and means to remove the attachment.
     * @return The previous attached object, or <code>null</code> if none was set.
     */
    public Object attach(Object attachment) {
        Object oldAttachment;

        // Swap and return the old value so the caller can restore it. Passing null clears the
        // attachment.
        oldAttachment = theAttachment;
        theAttachment = attachment;

        return oldAttachment;
    }

    /**
     * Return the attached object.
     *
     * @return The attached object. <code>null</code> if no object is attached.
     */
    public Object attachment() {
        return theAttachment;
    }

    // Accessors

    /**
     * Access the username for the Credentials object.
     *
     * @return The credentials username.
     */
    public String getUsername() {
        return theUsername;
    }

    /**
     * Access the password for the Credentials object.
     *
     * @return The credentials password. Can be <code>null</code>.
     */
    public String getPassword() {
        return thePassword;
    }

    /**
     * Set the username for the credentials.
     *
     * @param inUsername The username of the credentials.
     */
    public void setUsername(String inUsername) {
        theUsername = inUsername;
    }

    /**
     * Set the password for the credentials.
     *
     * @param inPassword The password of the credentials.
     */
    public void setPassword(String inPassword) {
        thePassword = inPassword;
    }

    // Object Methods

    @Override
    public String toString() {
        // 64 is only an initial capacity; the builder grows for longer values.
        StringBuilder builder = new StringBuilder(64);

        builder.append("username=[");
        // Null prints as NULL, so an unset field can be told apart from an empty string, which
        // prints as [].
        if (theUsername == null) {
            builder.append("NULL");
        }
        else {
            builder.append(theUsername);
        }
        builder.append("] password=[");
        if (thePassword == null) {
            builder.append("NULL");
        }
        else {
            builder.append("****");
        }
        builder.append(']');

        // The attachment is appended only when one is set, using its own toString.
        if (theAttachment != null) {
            builder.append(" Attachment=[" + theAttachment.toString() + "]");
        }

        return builder.toString();
    }

    // Data Fields

    private String theUsername = null;

    private String thePassword = null;

    /**
     * An optional object the user can attach to the credentials.
     */
    private Object theAttachment = null;

} // Credentials
