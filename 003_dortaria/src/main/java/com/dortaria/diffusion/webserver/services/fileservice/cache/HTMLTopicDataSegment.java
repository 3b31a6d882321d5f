package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.data.single.SingleValueTopicData;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.logs.I18nUtils;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLTopicDataSegment extends HTMLSegment {
    private static final Logger LOG = LoggerFactory.getLogger(HTMLTopicDataSegment.class);

    // reference to the single topic
    private final SingleValueTopicData theData;

    // topic name for message formatting
    private final String theTopicName;

    /**
     * HTMLTopicDataSegment constructor.
     *
     * @param topicData - The single value topic data to render
     * @param topicName - The name of the topic
     */
    HTMLTopicDataSegment(SingleValueTopicData topicData, String topicName) {
        theData = topicData;
        theTopicName = topicName;
    }

    @Override
    void populateBuffer(ByteArrayOutputStream baos, HTTPRequestImpl request) {
        // The value is read at render time. A null value throws, which is logged, and nothing is
        // written.
        try {
            // try to write the result into the output stream
            byte[] resultBytes = theData.getValue().toString().getBytes("UTF-8");
            baos.write(resultBytes, 0, resultBytes.length);
        } catch (Throwable t) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("WEBSERVER_CACHE_HTMLTOPICDATASEGMENT_FAILURE"),
                    theTopicName, t);
            }
        }
    }

    @Override
    boolean hasChanged() {
        return false;
    }
}
