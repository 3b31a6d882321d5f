package com.dortaria.diffusion.client.internal.streams;

/**
 * The request streams of a session, at most one a path.
 */
public interface RequestStreamRegistry {

    /**
     * Set the request stream of a path, replacing any other.
     *
     * @param path the path
     * @param parameters the stream and its types
     * @return the parameters of the stream replaced, or null
     */
    RequestStreamParameters<?, ?> set(String path, RequestStreamParameters<?, ?> parameters);

    /**
     * Remove the request stream of a path.
     *
     * @param path the path
     * @return the parameters of the stream removed, or null if there was none
     */
    RequestStreamParameters<?, ?> remove(String path);

    /**
     * Get the stream to pass a request sent to a path to.
     *
     * @param path the path
     * @return the parameters of the stream, or null if none is set on the path
     */
    <T, R> RequestStreamParameters<T, R> getStreamToNotify(String path);
}
