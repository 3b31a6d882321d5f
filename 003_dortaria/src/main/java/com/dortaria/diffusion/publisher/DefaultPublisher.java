/*
 * Concrete Publisher that adds nothing and inherits every behaviour unchanged.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.publisher.Publisher;

public class DefaultPublisher extends Publisher
{
}
