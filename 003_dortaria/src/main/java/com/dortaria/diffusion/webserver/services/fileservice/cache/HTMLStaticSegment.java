package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.http.HTTPRequestImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class HTMLStaticSegment extends HTMLSegment {
    private final CharSequence theCharSequence;

    // cache the char sequence length so that we can re-use this in the populateBuffer method
    private final int theSegmentLength;

    HTMLStaticSegment(CharSequence charSequence) {
        theCharSequence = charSequence;
        theSegmentLength = charSequence.length();
    }

    @Override
    void populateBuffer(ByteArrayOutputStream baos, HTTPRequestImpl request) {
        // load up the chars into the buffer we are given, in UTF-8 as the publisher and topic
        // segments write and the minifier reads
        byte[] segmentBytes = theCharSequence.subSequence(0, theSegmentLength).toString().getBytes(StandardCharsets.UTF_8);
        baos.write(segmentBytes, 0, segmentBytes.length);
    }

    @Override
    boolean hasChanged() {
        return false;
    }

    @Override
    public String toString() {
        return "HTMLStaticSegment : " + theCharSequence;
    }
}
