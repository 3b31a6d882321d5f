package com.dortaria.diffusion.client.session;

/**
 * A feature of a {@link Session}, obtained with {@link Session#feature(Class)}.
 */
public interface Feature {

    /**
     * @return the session that the feature belongs to
     */
    Session getSession();
}
