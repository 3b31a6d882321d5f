package com.dortaria.diffusion.api.internal.conflation;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.conflation.MessageMerger;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guards calls to a delegate merger, logging any failures.
 */
public final class MessageMergerBulkhead implements MessageMerger {
    
    private static final Logger LOG = LoggerFactory.getLogger(MessageMergerBulkhead.class);
    private final MessageMerger delegate;

    /**
     * Constructor.
     * @param delegate the delegate merger to call.
     */
    public MessageMergerBulkhead(MessageMerger delegate) {
        // Not checked for null. A null delegate fails at merge time, is logged as an error and is
        // rethrown.
        this.delegate = delegate;
    }
    
    @Override
    public TopicMessage merge(TopicMessage currentMessage, TopicMessage newMessage) throws APIException {
        try {
            return delegate.merge(currentMessage, newMessage);
            
        } catch (APIException e) {
            // logged as a warning and treated as no merge result
            if (LOG.isWarnEnabled()) {
                // The delegate's toString names the failing merger in the log.
                LOG.warn(I18nUtils.getText("QUEUES_CONFLATION_ERROR_IN_MERGER"), delegate, e);
            }
            return null; 

        } catch (Throwable e) {
            // any other failure is logged and propagated
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("QUEUES_CONFLATION_ERROR_IN_MERGER"), delegate, e);
            }
            // Only unchecked exceptions and errors reach here, since APIException is caught above,
            // so the rethrow needs no throws clause beyond APIException.
            throw e;
        }
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

}
