package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * An exception type that contains an antlr context representing the location of the error.
 *
 */
final class ErrorReportException extends CheckedDiffusionException {

  /**
   * The parser context is kept so the error can be reported with its line and column.
   */
  private final ParserRuleContext context;
  private final String message;

  /**
   * Constructor.
   *
   * @param context The context (containing the violation line/column details)
   * @param message The message
   */
  ErrorReportException(ParserRuleContext context, String message) {
    super(message);
    this.context = context;
    // The message is stored as well as passed to the superclass, and is returned by message().
    this.message = message;
  }

  public ParserRuleContext context() {
    return context;
  }

  public String message() {
    return message;
  }
}
