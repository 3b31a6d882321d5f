/*
 * Records each error, with token names already made readable by MappedErrorListener, into a shared
 * ParserErrors instead of throwing.
 */
package com.dortaria.diffusion.dsl;

final class MappedErrorCollector extends MappedErrorListener {

    private final ParserErrors theErrors;

    MappedErrorCollector(TokenTranslator translator, ParserErrors errors) {
        super(translator);
        theErrors = errors;
    }

    @Override
    protected void handleError(int line, int charPosition, String message) {
        // ParserErrors drops the message once its limit is full.
        theErrors.add(line, charPosition, message);
    }
}
