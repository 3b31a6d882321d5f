package com.dortaria.diffusion.client.content.update;

import com.dortaria.diffusion.client.content.Content;

/**
 * A factory that creates {@link Update} objects from {@link Content}.
 */
@Deprecated
public interface ContentUpdateFactory extends UpdateFactory
{
	/**
	 * Each method returns an Update built from the given content.
	 */
	Update update(Content present);
	Update replace(Content value);
	Update apply(Content value);
}
