package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Parses a collection of DSL commands and invokes command processor to process them.
 *
 */
public interface DSLParser<T extends CommandProcessor> {

    /**
     * Read the commands and give them to the processor.
     * @return Any errors.
     * @throws IOException Reading the input failed.
     */
    List<ErrorReport> readCommands(Reader in, T processor) throws IOException;
}
