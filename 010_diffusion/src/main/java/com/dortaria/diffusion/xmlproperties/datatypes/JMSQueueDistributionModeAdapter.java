/*
 * Checks that an XML text value names a queue distribution mode and keeps it as a plain string.
 * The private enum serves only as the list of accepted names and is never returned.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JMSQueueDistributionModeAdapter extends XmlAdapter<String, String> {

    private enum JMSModes {
        RANDOM, SMALLEST_QUEUE
    }

    @Override
    public String unmarshal(String s) throws PropertyException {
        String mode = DataTypeConverterSingleton.get().getStringValue(s.trim());
        // valueOf matches names exactly, so "RANDOM" and "SMALLEST_QUEUE" pass, but "random" or
        // "smallest-queue" fail with PropertyException.
        try {
            JMSModes.valueOf(mode);
        } catch (IllegalArgumentException e) {
            throw new PropertyException("Invalid JMS QueueDistribution mode");
        }
        return mode;
    }

    @Override
    public String marshal(String s) {
        return s.toString();
    }
}
