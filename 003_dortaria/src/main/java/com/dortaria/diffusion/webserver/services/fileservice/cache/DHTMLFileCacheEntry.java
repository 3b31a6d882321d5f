package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.single.SingleValueTopicData;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.webserver.services.fileservice.Mimes;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link CacheEntry} that processes the content for DHTML output.  Namely,
 * embedded, special comment tags inlined in the document.
 */
public class DHTMLFileCacheEntry extends CacheEntry {
    private static final Logger LOG = LoggerFactory.getLogger(DHTMLFileCacheEntry.class);

    public static final Pattern TAG_PATTERN = Pattern.compile("<!(?:--@DiffusionTag(?:[^-]*|-[^-]+)*--\\s*)>");
    /**
     * Attribute values are read lazily up to the next quote and cannot contain ">".
     */
    private static final Pattern FILE_PATTERN = Pattern.compile("file=\"([^>]+?)\"");
    private static final Pattern PUBLISHER_PATTERN = Pattern.compile("publisher=\"([^>]+?)\"");
    private static final Pattern TAGID_PATTERN = Pattern.compile("tagid=\"([^>]+?)\"");
    private static final Pattern NAME_PATTERN = Pattern.compile("name=\"([^>]+?)\"");
    private static final Pattern TYPE_PATTERN = Pattern.compile("type=\"([^>]+?)\"");
    private static final String PUBLISHER = "publisher";
    private static final String TOPICDATA = "topicdata";
    private static final String INCLUDE = "include";

    // cache the final response
    private ByteBuffer theResponseBuffer = null;

    // set when a publisher tag is present, so the response is rebuilt on every request
    private boolean isDynamic = false;

    // record of DHTML segments within the file
    private Vector<HTMLSegment> theSegments;

    /**
     * Constructor.
     *
     * @param file           - The file associated with this entry
     * @param mimeType       - The mime type of the file
     * @param contents       - The contents to parse for include/inline data
     * @param compress       - Whether the contents may be compressed
     * @param virtualHost    - The owning virtual host
     *
     * @throws IOException if the entry could not be created
     */
    public DHTMLFileCacheEntry(File file, String mimeType, CharSequence contents, boolean compress, VirtualHost virtualHost) throws IOException {
        // The superclass must be built first because parsing calls getFile() for log messages and
        // to resolve include paths.
        super(file, mimeType, compress, virtualHost);
        parse(contents);
    }

    /**
     * Parse the contents for includes and other special tags.
     *
     * @param contents - The contents to parse
     */
    void parse(CharSequence contents) {
        theSegments = new Vector<HTMLSegment>();
        // Start of the text not yet copied into a static segment.
        int copyIndex = 0;

        Matcher tagMatcher = TAG_PATTERN.matcher(contents);

        while (tagMatcher.find()) {
            String matchedTag = tagMatcher.group();
            HTMLSegment segment = null;

            // Look for a type="xxxx" in the matched tag.
            Matcher m = TYPE_PATTERN.matcher(matchedTag);
            String type = null;

            // Only the first type="..." in the tag is used. Matching the type value ignores case.
            if (m.find()) {
                // Get the type.
                type = m.group(1);

                // Parse specific tag types.
                if (type.equalsIgnoreCase(PUBLISHER)) {
                    segment = parsePublisherSegment(tagMatcher.group());
                } else if (type.equalsIgnoreCase(INCLUDE)) {
                    segment = parseIncludeSegment(matchedTag);
                } else if (type.equalsIgnoreCase(TOPICDATA)) {
                    segment = parseTopicDataSegment(matchedTag);
                } else {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(
                            I18nUtils.getText("WEBSERVER_CACHE_UNKNOWN_TYPE_ATTRIBUTE_FOR_DIFFUSIONTAG"),
                            type, getFile().getName());
                    }

                    // Don't recognize that type so skip this tag.
                    // Since we don't add to the segments the tag will be copied as
                    // part of the following static segment.
                    continue;
                }
            } else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("WEBSERVER_CACHE_MISSING_ATTRIBUTE_FROM_DIFFUSIONTAG"),
                        "type", matchedTag, getFile().getName());
                }

                // Nothing we can do so skip it
                continue;
            }

            // if we have created a segment ..
            if (segment != null) {
                // make a static segment of what we have seen so far
                HTMLStaticSegment staticSeg = new HTMLStaticSegment(contents.subSequence(copyIndex, tagMatcher.start()));
                theSegments.add(staticSeg);

                // and add the current dynamic segment
                theSegments.add(segment);
                // Text after the tag begins the next static segment.
                copyIndex = tagMatcher.end();
            }
        }

        // Trailing text after the last handled tag. Nothing is added when the contents end with a
        // tag.
        if (copyIndex < contents.length()) {
            theSegments.add(new HTMLStaticSegment(contents.subSequence(copyIndex, contents.length())));
        }
    }

    /**
     * Parse and return a {@link HTMLTopicDataSegment}.
     * @param diffusionTag - The diffusion tag we are processing
     *
     * @return null if error otherwise a {@link HTMLTopicDataSegment}
     */
    private HTMLTopicDataSegment parseTopicDataSegment(String diffusionTag) {
        String topicName = "";

        // Get the topic value.
        Matcher m = NAME_PATTERN.matcher(diffusionTag);
        if (m.find()) {
            topicName = m.group(1);
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("WEBSERVER_CACHE_MISSING_ATTRIBUTE_FROM_DIFFUSIONTAG"),
                    "name", diffusionTag, getFile().getName());
            }
            return null;
        }

        Topic topic = Publishers.getTopicTree().getTopic(topicName);
        if (topic != null) {
            // Get the topic data
            TopicData topicData = topic.getData();
            if (topicData != null) {
                if (topicData.getType().equals(TopicDataType.SINGLE_VALUE)) {
                    return new HTMLTopicDataSegment((SingleValueTopicData)topicData, topicName);
                } else {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(
                            I18nUtils.getText("WEBSERVER_CACHE_TOPIC_DOES_NOT_HAVE_SINGLE_VALUE_TOPIC_DATA"),
                            topicName,
                            topicData.getType(),
                            getFile().getName());
                    }

                    return null;
                }
            } else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("WEBSERVER_CACHE_TOPIC_DOES_NOT_HAVE_TOPIC_DATA"),
                        topicName, getFile().getName());
                }
                return null;
            }
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("WEBSERVER_CACHE_UNKNOWN_TOPIC_FOR_DIFFUSIONTAG"),
                    topicName, getFile().getName());
            }
            return null;
        }
    }

    /**
     * Parse a publisher segment from the diffusion tag
     *
     * @param diffusionTag - The diffusion tag we are processing
     *
     * @return the segment, or null if there was an error
     */
    private HTMLPublisherSegment parsePublisherSegment(String diffusionTag) {
        String publisherName = "";
        String tagID = "";

        Matcher m = PUBLISHER_PATTERN.matcher(diffusionTag);
        if (m.find()) {
            // Get the publisher name
            publisherName = m.group(1);

            m = TAGID_PATTERN.matcher(diffusionTag);
            if (m.find()) {
                tagID = m.group(1);

                Publisher publisher = Publishers.getPublisherByName(publisherName);
                if (publisher == null) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(
                            I18nUtils.getText("WEBSERVER_CACHE_UNKNOWN_PUBLISHER_IN_DIFFUSIONTAG"),
                            publisherName, getFile().getName());
                    }

                    return null;
                }

                // set the dynamic flag
                isDynamic = true;

                return new HTMLPublisherSegment(publisher, tagID);
            } else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("WEBSERVER_CACHE_MISSING_ATTRIBUTE_FROM_DIFFUSIONTAG"),
                        "tagid", diffusionTag, getFile().getName());
                }

                return null;
            }
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("WEBSERVER_CACHE_MISSING_ATTRIBUTE_FROM_DIFFUSIONTAG"),
                    "publisher", diffusionTag, getFile().getName());
            }

            return null;
        }
    }

    /**
     * Parse and return a {@link HTMLIncludeSegment}
     *
     * @param diffusionTag - The diffusion tag we are processing
     *
     * @return null if there was a problem recognising the include file, otherwise a {@link HTMLIncludeSegment}
     */
    private HTMLIncludeSegment parseIncludeSegment(String diffusionTag) {
        File thisFile = null;

        Matcher m = FILE_PATTERN.matcher(diffusionTag);
        if (m.find()) {
            thisFile = new File(getFile().getParent(), m.group(1));
            if (!thisFile.canRead()) {
                thisFile = null;
            }
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("WEBSERVER_CACHE_UNABLE_TO_FIND_FILE_ATTRIBUTE_IN_DIFFUSIONTAG"),
                    getFile().getName());
            }

            return null;
        }

        // the include file could not be read
        if (thisFile == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("WEBSERVER_CACHE_UNABLE_TO_READ_FILE_FOR_DIFFUSIONTAG"),
                    diffusionTag, getFile().getName());
            }
            return null;
        }

        try {
            // The nested entry is built with compress set to false. Its segments are copied into
            // this page and are never sent on their own.
            HTMLIncludeSegment result = new HTMLIncludeSegment(thisFile, Mimes.INSTANCE.getMimeType(thisFile), loadFile(thisFile), getVirtualHost());
            return result;
        }
        catch(IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("WEBSERVER_CACHE_UNABLE_TO_LOAD_INCLUDEFILE"),
                    thisFile, getFile().getName(), e.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Exception stacktrace follows ..", e);
                }
            }

            return null;
        }
    }

    /**
     * Load and decode the contents of a file
     *
     * @param file - The file to load and read
     *
     * @throws IOException if there is any problems reading the file
     *
     * @return the decoded contents of the file
     */
    private CharSequence loadFile(File file) throws IOException {
        // Sized from the file length at this moment.
        ByteBuffer data = ByteBuffer.allocate((int)file.length());
        readFile(data, file);
        // Flip so the decoder reads from 0 up to the bytes just read.
        data.flip();

        return Utils.getDefaultCharsetDecoder().decode(data);
    }

    @Override
    public void processRequest(HTTPRequestImpl request) throws IOException, Exception {
        // Dynamic entries skip the superclass handling and rebuild for every request.
        if (isDynamic) {
            flushResponse(request);
        } else {
            super.processRequest(request);
        }
    }

    @Override
    public void flushResponse(HTTPRequestImpl request) throws IOException, Exception {
        // The cached response buffer is shared between requests, so it is rebuilt and sent under
        // the entry mutex.
        synchronized (getMutex()) {
            // If there is no response buffer or we are dynamic we rebuild the response
            if (isDynamic || theResponseBuffer == null) {
                buildResponseBuffer(request);
            }

            // now flush the response
            theResponseBuffer.rewind();
            request.writeResponse(theResponseBuffer);
        }
    }

    /**
     * Method that makes the response buffer ready for flushing
     *
     * @throws IOException if there is any problems reading the file
     * @throws Exception if there was a problem during processing an HTML tag
     * @param request The request we are processing
     *
     */
    private void buildResponseBuffer(HTTPRequestImpl request) throws IOException, Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        getSegmentData(baos, request);
        ByteBuffer dataBuf = null;

        // Publisher and topic segments write UTF-8, so the output is decoded as UTF-8 before
        // minifying.
        if (isMinified() && Mimes.isMimeTypeMinifyable(getMimeType())) {
            dataBuf = VirtualHost.minify(baos.toString("UTF-8"), getFile().toString());
        } else {
            // wrap the output to a bytebuffer
            dataBuf = ByteBuffer.allocate(baos.size());
            dataBuf.put(baos.toByteArray());
            dataBuf.flip();
        }

        // get ready to generate the response buffer
        HTTPResponse response = new HTTPResponse();
        response.setMimeType(getMimeType());

        // only static files have lastModified headers
        if (!isDynamic) {
            response.setLastModifiedDate(getFile().lastModified());
        }

        // see if we need to enable compressing the response
        if (dataBuf.limit() > getCompressionThreshold() && getKey().isGzipCompress()) {
            response.setCompressionEnabled(true);
        }

        // now set the response body with the populated buffer and generate response buffer
        response.setBody(dataBuf);
        theResponseBuffer = response.generateResponseBuffer();
    }

    /**
     * Method that writes the segment data into an output stream
     *
     * @param baos  The output stream to eventually put the segment data
     * @param request The request we are processing
     *
     */
    void getSegmentData(ByteArrayOutputStream baos, HTTPRequestImpl request) {
        // loop through each of the segments and populate the output stream
        for (HTMLSegment seg : theSegments) {
            seg.populateBuffer(baos, request);
        }
    }

    @Override
    public boolean hasChanged() {
        // Included files count as changes too, through HTMLIncludeSegment.hasChanged.
        return super.hasChanged() || hasChildrenChanged();
    }

    /**
     * Method that checks whether DHTML segments have changed
     *
     * @return true if a segment says it has changed such as underlying file is newer
     */
    private boolean hasChildrenChanged() {
        for(HTMLSegment seg : theSegments) {
            if (seg.hasChanged()) {
                return true;
            }
        }

        return false;
    }
}
