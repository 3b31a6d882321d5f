/*
 * Reads a byte size from XML via ConfigurationUtils.byteNumberConverter and writes it back in the
 * largest unit that divides it exactly.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BytesXmlAdapter extends XmlAdapter<String, Integer> {
    
	private static final int KILOBYTE=1024;
	private static final int MEGABYTE=KILOBYTE*KILOBYTE;
	/**
	 * 1024 cubed is 1073741824, which still fits in an int, but twice that would overflow, so one
	 * gigabyte is the only G value an Integer can hold.
	 */
	private static final int GIGABYTE=MEGABYTE*KILOBYTE;
	

    @Override
    public Integer unmarshal(String value) throws APIException {
        return ConfigurationUtils.byteNumberConverter(DataTypeConverterSingleton.get().getStringValue(value.trim()));
    }

    @Override
    public String marshal(Integer value) {
        // Without this check, one gigabyte would reach the megabyte branch and come out as
        // "1024M".
        if (value == GIGABYTE) {
            return "1G";
        }
        // Values of a megabyte or more never fall back to K. For example, 1049600 is 1025K, but
        // since it is not whole megabytes it is written as "1049600"; 3145728 gives "3M" and 2048
        // gives "2K".
        if (value >= MEGABYTE) {
        	if ((value % MEGABYTE)==0) {
        		return (value / MEGABYTE)+"M";
        	}
        } else if (value >= KILOBYTE) {
        	if ((value % KILOBYTE)==0) {
        		return (value / KILOBYTE)+"K";
        	}
        }
        return value.toString();
    }
}
