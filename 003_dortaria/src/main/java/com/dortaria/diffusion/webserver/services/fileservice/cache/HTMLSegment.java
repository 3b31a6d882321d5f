/*
 * Base for the pieces of a parsed page, each writing its bytes in order into one shared stream.
 */
package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.http.HTTPRequestImpl;

import java.io.ByteArrayOutputStream;

/**
 * Component of HTML file.
 *
 */
public abstract class HTMLSegment {
    abstract void populateBuffer(ByteArrayOutputStream baos, HTTPRequestImpl request);
    abstract boolean hasChanged();
}
