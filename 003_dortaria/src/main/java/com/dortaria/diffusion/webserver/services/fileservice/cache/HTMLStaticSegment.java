package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.http.HTTPRequestImpl;

import java.io.ByteArrayOutputStream;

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
        // load up the chars into the buffer we are given
        for (int i=0 ; i < theSegmentLength; i++) {
            baos.write((int)theCharSequence.charAt(i));
        }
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
