/*
 * Supplies the base TokenTranslator with a fixed table that turns the metric-alert grammar's token
 * names into the wording a reader sees. Each key is a token name. Each value is a keyword, a
 * literal symbol or a short noun phrase. The table is filled once in the static block and then
 * handed to the base class by the constructor.
 */
package com.dortaria.diffusion.metrics.alerts.parser;

import com.dortaria.diffusion.dsl.TokenTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * Token names for metric alerts.
 */
public class MetricAlertsTokenTranslator extends TokenTranslator {

  /**
   * Shared by every instance; it is filled only in the static initializer, which runs before any
   * constructor can pass it on.
   */
  private static final Map<String, String> MAPPINGS = new HashMap<>();

  static {
    MAPPINGS.put("SELECT", "select");
    MAPPINGS.put("INTO_TOPIC", "into topic");
    MAPPINGS.put("WHERE", "where");
    MAPPINGS.put("WITH_PROPERTIES", "with properties");
    MAPPINGS.put("FROM_SERVER", "from server");
    MAPPINGS.put("DISABLE_UNTIL", "disable until");
    MAPPINGS.put("AND", "and");
    MAPPINGS.put("OR", "or");
    // An operator token stands for several symbols, so its text lists each alternative the token
    // can match.
    MAPPINGS.put("COMPARISON_OPERATOR", "<, >, <=, or >=");
    MAPPINGS.put("EQUALITY_OPERATOR", "=, !=, or <>");
    MAPPINGS.put("BEGIN_MAP", "{");
    MAPPINGS.put("END_MAP", "}");
    MAPPINGS.put("COMMA", ",");
    MAPPINGS.put("COLON", ":");
    MAPPINGS.put("DOT", ".");
    MAPPINGS.put("LEFT_PAREN", "(");
    MAPPINGS.put("RIGHT_PAREN", ")");
    MAPPINGS.put("NOT", "not");
    MAPPINGS.put("NULL", "null");
    MAPPINGS.put("DIMENSIONS", "dimensions");
    // Tokens whose text varies are described by kind, such as "a number", rather than by a literal
    // spelling.
    MAPPINGS.put("NUMBER", "a number");
    MAPPINGS.put("IDENTIFIER", "an identifier");
    MAPPINGS.put("STRING_LITERAL", "a string");
    MAPPINGS.put("STR_ESCAPE_SEQUENCE", "string escape");
    MAPPINGS.put("WS", "whitespace");
    // Several path tokens share one symbol: both quote delimiters and END_PATH show as a single
    // quote, and both pointer openers show as "<".
    MAPPINGS.put("BEGIN_QUOTED_PATH", "'");
    MAPPINGS.put("END_PATH", "'");
    MAPPINGS.put("PATH_LITERAL", "path literal");
    MAPPINGS.put("ESCAPE_SEQUENCE", "escape sequence");
    MAPPINGS.put("BEGIN_POINTER", "<");
    MAPPINGS.put("PATH_SEPARATOR", "/");
    MAPPINGS.put("QUOTED_PATH_LITERAL", "quoted path literal");
    MAPPINGS.put("END_QUOTED_PATH", "'");
    MAPPINGS.put("QUOTED_ESCAPE_SEQUENCE", "quoted escape sequence");
    MAPPINGS.put("QUOTED_BEGIN_POINTER", "<");
    MAPPINGS.put("QUOTED_PATH_SEPARATOR", "/");
    MAPPINGS.put("JSON_POINTER", "JSON pointer");
    MAPPINGS.put("POINTER_ESCAPE_SEQUENCE", "pointer escape equence");
    MAPPINGS.put("END_POINTER", ">");
  }

  /**
   * Every instance passes the same static table, so all of them translate identically.
   */
  public MetricAlertsTokenTranslator() {
    super(MAPPINGS);
  }

}
