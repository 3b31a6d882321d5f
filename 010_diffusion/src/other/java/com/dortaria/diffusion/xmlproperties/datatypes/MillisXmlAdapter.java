/*
 * Reads a duration in milliseconds from XML via ConfigurationUtils.millisNumberConverter and
 * writes it back using the largest of d, h, m or s that divides it exactly.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MillisXmlAdapter extends XmlAdapter<String, Long> {
    
	private static final long SECOND=1000L;
	private static final long MINUTE=SECOND*60;
	private static final long HOUR=MINUTE*60;
	private static final long DAY=HOUR*24;
	
    @Override
    public Long unmarshal(String value) throws APIException {
        // Unlike the other adapters, this one applies trim to the converter's result rather than
        // to the raw text.
        return ConfigurationUtils.millisNumberConverter(DataTypeConverterSingleton.get().getStringValue(value).trim());
    }

    @Override
    public String marshal(Long value) {
        // Only the largest unit at or below the value is tried. So 7200000 gives "2h" and 86400000
        // gives "1d", but 90000, which is 1.5 minutes, is written as "90000" rather than "90s";
        // values under a second stay as plain numbers.
        if (value >= DAY) {
        	if ((value % DAY)==0) {
        		return (value / DAY)+"d";
        	}
        } else if (value >= HOUR) {
        	if ((value % HOUR)==0) {
        		return (value / HOUR)+"h";
        	}
        } else if  (value >= MINUTE){
            if ((value % MINUTE)==0) {
                return (value / MINUTE)+"m";
            }
        } else if (value >= SECOND) {
        	if ((value % SECOND)==0) {
        		return (value / SECOND)+"s";
        	}
        }
        return value.toString();
    }
}
