/*
 * Converts duration text to milliseconds through Utils.millisNumberConverter, and writes
 * millisecond counts back using the largest unit that divides them exactly: d, h, m or s.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MillisXmlAdapter extends XmlAdapter<String, Long> {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60L * SECOND;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;

    @Override
    public Long unmarshal(String value) throws APIException {
        // Unlike the other adapters, the raw text is resolved first and trimmed afterwards, so
        // surrounding spaces are still present when resolution runs.
        return Utils.millisNumberConverter(DataTypeConverter.INSTANCE.getStringValue(value).trim());
    }

    @Override
    public String marshal(Long value) {
        // Only the largest unit not above the value is tried: 7200000 gives "2h", but 90000 is
        // over a minute and not a whole number of minutes, so it returns "90000" without trying
        // seconds.
        if (value >= DAY) {
            if (value % DAY == 0) {
                return value / DAY + "d";
            }
        } else if (value >= HOUR) {
            if (value % HOUR == 0) {
                return value / HOUR + "h";
            }
        }
        else if (value >= MINUTE) {
            if (value % MINUTE == 0) {
                return value / MINUTE + "m";
            }
        }
        else if (value >= SECOND) {
            if (value % SECOND == 0) {
                return value / SECOND + "s";
            }
        }
        return value.toString();
    }

}
