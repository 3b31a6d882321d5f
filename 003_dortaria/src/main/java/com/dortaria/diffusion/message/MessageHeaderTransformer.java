package com.dortaria.diffusion.message;

/**
 * Marks an object that maps special message headers while a message is
 * unpacked, such as a topic alias map. Messages that understand a transformer
 * cast it to the type they need.
 */
public interface MessageHeaderTransformer {
}
