package com.dortaria.diffusion.reports;

/**
 * a record in a report of the provided fields.
 *
 * @param <F> the enumeration type that defines the fields in the report
 */
public interface Record<F extends Enum<F>> {

    /**
     * Each overload stores a value for one field of the current record.
     */
    void set(F field, String value);


    void set(F field, int value);


    void set(F field, boolean value);


    void set(F field, Object value);
}
