package com.dortaria.diffusion.api.message;

/**
 * Interface used to define and access a ping message from the client to the server
 */
public interface ClientPingMessage extends PingMessage 
{
}
