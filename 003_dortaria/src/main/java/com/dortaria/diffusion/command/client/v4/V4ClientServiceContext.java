package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.v4.services.V4ServiceContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Service context, which provides the session and recipient of the
 * underlying V4 connection for every source.
 *
 */
@ThreadSafe
class V4ClientServiceContext implements V4ServiceContext<InternalSession> {

    /**
     * Both fields are final and set once, so the same session and recipient can be read from any
     * thread.
     */
    private final InternalSession session;
    private final ServiceAdapter.Recipient recipient;

    public V4ClientServiceContext(
            InternalSession session,
            ServiceAdapter.Recipient recipient) {
        this.session = session;
        this.recipient = recipient;
    }

    /**
     * Get the recipient appropriate for information for this source.
     *
     * @param source The source.
     * @return The recipient.
     */
    @Override
    public ServiceAdapter.Recipient getRecipient(MessageSource source) {
        // The source is ignored; every source gets the single recipient this context was built
        // with.
        return recipient;
    }

    /**
     * Get the session appropriate for information for this source.
     *
     * @param source The source.
     * @return The session.
     */
    @Override
    public InternalSession getSession(MessageSource source) {
        // The source is ignored here too; every source maps to the one session given at
        // construction.
        return session;
    }

}
