/*
 * Declares one test that decides whether a MessageImpl is selected.
 */
package com.dortaria.diffusion.message;

/**
 * Selects messages.
 *
 */
public interface MessageSelector {

    boolean selects(MessageImpl message);
}
