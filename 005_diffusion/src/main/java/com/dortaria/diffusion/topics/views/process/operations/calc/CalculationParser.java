package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.dsl.ParserException;

/**
 * Parses the calculations of topic view process 'set' operations.
 */
public interface CalculationParser {

    /**
     * Parses a calculation.
     *
     * @param inputString the calculation
     * @return the tokens of the calculation in the order they are evaluated: each operator
     *         follows its two operands
     * @throws ParserException if the calculation is not valid
     * @throws IllegalArgumentException if an operand is not a valid JSON pointer
     */
    RuntimeToken[] parseCalculation(String inputString) throws ParserException;
}
