/*
 * Throws an IllegalArgumentException for each error it receives, after MappedErrorListener has
 * replaced symbolic token names with their display text.
 */
package com.dortaria.diffusion.dsl;

final class ExceptionMappedErrorListener extends MappedErrorListener {

    ExceptionMappedErrorListener(TokenTranslator translator) {
        super(translator);
    }

    @Override
    protected void handleError(int line, int charPosition, String message) {
        throw new IllegalArgumentException(message + " at " + line + ":" + charPosition);
    }
}
