/*
 * Checks that CalculationParserImpl turns an infix expression into a postfix array of operands and
 * operators, and reports exactly one error for an expression ending in an operator.
 */
package com.dortaria.diffusion.topics.views.process.operations.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.dsl.ParserException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CalculationParserImplTest {

    @Test
    void parsesACalculationIntoPostfixAndRejectsAMissingOperand() throws Exception {
        CalculationParser parser = new CalculationParserImpl();

        // Trace: the bracket makes "/b 3 *" come out as a unit, subtract then applies to /a and
        // that product, and "1 +" follows the difference, so - and + keep their left-to-right
        // order.
        assertEquals(
            List.of(
                new CalculationImpl.Operand(JSONPointer.parse("/a")),
                new CalculationImpl.Operand(JSONPointer.parse("/b")),
                new CalculationImpl.Operand(3L),
                Operator.MULTIPLY,
                Operator.SUBTRACT,
                new CalculationImpl.Operand(1L),
                Operator.ADD),
            Arrays.asList(parser.parseCalculation("/a - (/b * 3) + 1")));

        ParserException e = assertThrows(ParserException.class, () -> parser.parseCalculation("/a +"));
        assertEquals(1, e.getErrors().size(), e.getErrors().toString());
    }
}
