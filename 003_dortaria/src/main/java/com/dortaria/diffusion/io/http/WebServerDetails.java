package com.dortaria.diffusion.io.http;

/**
 * This declares no methods, so implementing it adds no obligations. It serves only as a type tag.
 */
public interface WebServerDetails
{
    // Marker interface
}
