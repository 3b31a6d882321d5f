/*
 * Common ANTLR error-listener base that every listener in this package extends.
 */
package com.dortaria.diffusion.dsl;

import org.antlr.v4.runtime.BaseErrorListener;

abstract class AbstractErrorListener extends BaseErrorListener {
}
