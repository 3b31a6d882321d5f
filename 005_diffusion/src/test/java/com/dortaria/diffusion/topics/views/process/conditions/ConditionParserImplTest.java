/*
 * Checks ConditionParserImpl on one valid and one incomplete condition. A conjunction parses into
 * an AndCondition of a numeric comparison and a string equality, matched by value equality. "/a >"
 * fails with a ParserException carrying exactly one error.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.topics.views.process.conditions.Condition.Operator;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ConditionParserImplTest {

    @Test
    void parsesAConditionAndRejectsAMissingValue() throws Exception {
        ConditionParser parser = new ConditionParserImpl();

        assertEquals(
            new AndCondition(
                new NumberCondition(JSONPointer.parse("/price"), Operator.GREATER_THAN, new BigDecimal("10")),
                new StringCondition(JSONPointer.parse("/currency"), Operator.EQUALS, "GBP")),
            parser.parseCondition("/price > 10 and /currency = \"GBP\""));

        ParserException e = assertThrows(ParserException.class, () -> parser.parseCondition("/a >"));
        // The error list is the failure message, so a wrong count shows which errors were
        // reported.
        assertEquals(1, e.getErrors().size(), e.getErrors().toString());
    }
}
