package com.dortaria.diffusion.datatype.records;

/**
 * A delta type for {@link Records}.
 *
 */
public interface RecordsDelta {
}
