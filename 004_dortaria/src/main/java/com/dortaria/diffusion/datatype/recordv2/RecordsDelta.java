package com.dortaria.diffusion.datatype.recordv2;

/**
 * A delta type for {@link Records}.
 *
 */
public interface RecordsDelta {
}
