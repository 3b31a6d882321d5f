package com.dortaria.diffusion.api.publisher;

import java.util.EventListener;

/**
 * Marker interface to represent all event listener interfaces.
 */
public interface ServerEventListener extends EventListener {

}
