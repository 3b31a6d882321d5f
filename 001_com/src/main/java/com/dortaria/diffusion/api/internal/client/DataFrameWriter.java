/*
 * Declares an empty type with no fields, methods or behaviour.
 */
package com.dortaria.diffusion.api.internal.client;

public class DataFrameWriter {
}
