package com.dortaria.diffusion.topics.views;

/**
 * A transformation is a kind of {@link Directive}.
 *
 */
abstract class Transformation extends Directive{
}
