package com.dortaria.diffusion.client.content.update;

/**
 * Marker interface for factories that create {@link Update} objects.
 *
 */
@Deprecated
public interface UpdateFactory
{

}
