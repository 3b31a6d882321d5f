/*
 * Checks that the session filter parser turns filter text into a query built from the attributes
 * it is given, and that it rejects a filter missing its value with a ParserException.
 */
package com.dortaria.diffusion.clients.properties.parser;

import static com.googlecode.cqengine.query.QueryFactory.and;
import static com.googlecode.cqengine.query.QueryFactory.equal;
import static com.googlecode.cqengine.query.QueryFactory.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.clients.properties.MultiValuePropertyAttribute;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.SingleValuePropertyAttribute;
import com.dortaria.diffusion.dsl.ParserException;
import com.googlecode.cqengine.query.Query;

import org.junit.jupiter.api.Test;

class CQSessionPropertiesQueryParserImplTest {

    @Test
    void parsesAFilterIntoAQueryAndRejectsAnIncompleteOne() throws Exception {
        // Plain property names get a single-value attribute from the constructor reference, and
        // "$Roles" gets the one multi-value attribute.
        CQSessionPropertiesQueryParser parser = new CQSessionPropertiesQueryParserImpl(
            SingleValuePropertyAttribute::new, new MultiValuePropertyAttribute("$Roles"));

        Query<SessionProperties> query =
            parser.parseQuery("Department eq \"Accounts\" and not (Country ne 'UK')");

        // "ne" parses as not(equal), so "not (Country ne 'UK')" gives a double negation; the
        // expected query keeps that nesting, showing the parser does not simplify it.
        assertEquals(
            and(equal(new SingleValuePropertyAttribute("Department"), "Accounts"),
                not(not(equal(new SingleValuePropertyAttribute("Country"), "UK")))),
            query);

        ParserException e =
            assertThrows(ParserException.class, () -> parser.parseQuery("$Principal is"));
        // "$Principal is" lacks its value and must give exactly one error; the error list is
        // passed as the failure message.
        assertEquals(1, e.getErrors().size(), e.getErrors().toString());
    }
}
