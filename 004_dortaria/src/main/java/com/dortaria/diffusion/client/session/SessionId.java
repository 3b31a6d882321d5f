package com.dortaria.diffusion.client.session;

/**
 * The identity of a session, unique within a server.
 */
public interface SessionId {
}
