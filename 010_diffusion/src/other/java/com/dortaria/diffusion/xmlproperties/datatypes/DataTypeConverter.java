/*
 * Declares the conversions from configuration text to typed values; the adapters in this package
 * call them on the instance returned by DataTypeConverterSingleton.get().
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import java.util.concurrent.TimeUnit;

public interface DataTypeConverter {

    boolean getBooleanValue(String value);

    String getStringValue(String value);

    int getIntValue(String value);

    long getLongValue(String value);

    double getDoubleValue(String value);

    int getPercentageValue(String value);

    TimeUnit getTimeUnitValue(String value);

}
