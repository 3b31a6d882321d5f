/*
 * Reads byte sizes through Utils.byteNumberConverter after trimming and variable resolution, and
 * writes integers back in the largest unit that divides them exactly.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BytesXmlAdapter extends XmlAdapter<String, Integer> {
    // Units
    private static final int KILOBYTE = 1024;
    private static final int MEGABYTE = 1024 * KILOBYTE;
    private static final int GIGABYTE = 1024 * MEGABYTE;

    @Override
    public Integer unmarshal(String value) throws APIException {
        return Utils.byteNumberConverter(DataTypeConverter.INSTANCE.getStringValue(value.trim()));
    }

    @Override
    public String marshal(Integer value) {
        // Only exactly one gigabyte gets the G suffix; larger ints take the megabyte branch, so
        // 3145728 gives "3M", 2048 gives "2K" and 1536 stays "1536".
        if (value == GIGABYTE){
            return "1G";
        }
        else if(value >= MEGABYTE){
            // A value of at least a megabyte that is not a whole number of megabytes is not
            // retried in kilobytes, so 1049600 comes back as "1049600".
            if(value % MEGABYTE == 0){
                return value/MEGABYTE + "M";
            }
        }
        else if(value >= KILOBYTE){
            if(value % KILOBYTE == 0){
                return value/KILOBYTE + "K";
            }
        }
        return value.toString();
    }

}
