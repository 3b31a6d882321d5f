/*
 * Renders a publisher tag by asking the named publisher for text whenever the page buffer is
 * built; a null result writes nothing.
 */
package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.logs.I18nUtils;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLPublisherSegment extends HTMLSegment {
    private static final Logger LOG = LoggerFactory.getLogger(HTMLPublisherSegment.class);

    // the publisher that is doing the processing
    private final Publisher thePublisher;

    // the matching tag identifier
    private final String theTag;

    HTMLPublisherSegment(Publisher publisher, String tag) {
        thePublisher = publisher;
        theTag = tag;
    }

    @Override
    void populateBuffer(ByteArrayOutputStream baos, HTTPRequestImpl request) {
        try {
            // Runs on every build, since creating this segment marks the owning entry dynamic, so
            // the text may depend on the request; any Throwable is logged with the tag and
            // publisher name, and the page is still served.
            String result = thePublisher.processHTMLTag(theTag, request);

            if (result != null) {
                // try to write the result into the output stream
                byte[] resultBytes = result.getBytes("UTF-8");
                baos.write(resultBytes, 0, resultBytes.length);
            }
        } catch (Throwable t) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("WEBSERVER_CANNOT_PROCESS_TAG"),
                    theTag, thePublisher.getPublisherName());
            }
        }
    }

    @Override
    boolean hasChanged() {
        return false;
    }
}
