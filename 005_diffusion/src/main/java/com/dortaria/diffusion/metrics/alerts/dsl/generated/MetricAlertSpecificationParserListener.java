package com.dortaria.diffusion.metrics.alerts.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link MetricAlertSpecificationParser}.
 */
public interface MetricAlertSpecificationParserListener extends ParseTreeListener {

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#alert}.
   *
   * @param ctx the parse tree
   */
  void enterAlert(MetricAlertSpecificationParser.AlertContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#alert}.
   *
   * @param ctx the parse tree
   */
  void exitAlert(MetricAlertSpecificationParser.AlertContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#metricName}.
   *
   * @param ctx the parse tree
   */
  void enterMetricName(MetricAlertSpecificationParser.MetricNameContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#metricName}.
   *
   * @param ctx the parse tree
   */
  void exitMetricName(MetricAlertSpecificationParser.MetricNameContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#serverName}.
   *
   * @param ctx the parse tree
   */
  void enterServerName(MetricAlertSpecificationParser.ServerNameContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#serverName}.
   *
   * @param ctx the parse tree
   */
  void exitServerName(MetricAlertSpecificationParser.ServerNameContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#quotedPath}.
   *
   * @param ctx the parse tree
   */
  void enterQuotedPath(MetricAlertSpecificationParser.QuotedPathContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#quotedPath}.
   *
   * @param ctx the parse tree
   */
  void exitQuotedPath(MetricAlertSpecificationParser.QuotedPathContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#pathString}.
   *
   * @param ctx the parse tree
   */
  void enterPathString(MetricAlertSpecificationParser.PathStringContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#pathString}.
   *
   * @param ctx the parse tree
   */
  void exitPathString(MetricAlertSpecificationParser.PathStringContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#pathSeparator}.
   *
   * @param ctx the parse tree
   */
  void enterPathSeparator(MetricAlertSpecificationParser.PathSeparatorContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#pathSeparator}.
   *
   * @param ctx the parse tree
   */
  void exitPathSeparator(MetricAlertSpecificationParser.PathSeparatorContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#pathSegment}.
   *
   * @param ctx the parse tree
   */
  void enterPathSegment(MetricAlertSpecificationParser.PathSegmentContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#pathSegment}.
   *
   * @param ctx the parse tree
   */
  void exitPathSegment(MetricAlertSpecificationParser.PathSegmentContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#pathElement}.
   *
   * @param ctx the parse tree
   */
  void enterPathElement(MetricAlertSpecificationParser.PathElementContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#pathElement}.
   *
   * @param ctx the parse tree
   */
  void exitPathElement(MetricAlertSpecificationParser.PathElementContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#pathLiteral}.
   *
   * @param ctx the parse tree
   */
  void enterPathLiteral(MetricAlertSpecificationParser.PathLiteralContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#pathLiteral}.
   *
   * @param ctx the parse tree
   */
  void exitPathLiteral(MetricAlertSpecificationParser.PathLiteralContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#quotedJsonPointer}.
   *
   * @param ctx the parse tree
   */
  void enterQuotedJsonPointer(MetricAlertSpecificationParser.QuotedJsonPointerContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#quotedJsonPointer}.
   *
   * @param ctx the parse tree
   */
  void exitQuotedJsonPointer(MetricAlertSpecificationParser.QuotedJsonPointerContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#jsonPointer}.
   *
   * @param ctx the parse tree
   */
  void enterJsonPointer(MetricAlertSpecificationParser.JsonPointerContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#jsonPointer}.
   *
   * @param ctx the parse tree
   */
  void exitJsonPointer(MetricAlertSpecificationParser.JsonPointerContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#withProperties}.
   *
   * @param ctx the parse tree
   */
  void enterWithProperties(MetricAlertSpecificationParser.WithPropertiesContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#withProperties}.
   *
   * @param ctx the parse tree
   */
  void exitWithProperties(MetricAlertSpecificationParser.WithPropertiesContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#whereCondition}.
   *
   * @param ctx the parse tree
   */
  void enterWhereCondition(MetricAlertSpecificationParser.WhereConditionContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#whereCondition}.
   *
   * @param ctx the parse tree
   */
  void exitWhereCondition(MetricAlertSpecificationParser.WhereConditionContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#disableUntilCondition}.
   *
   * @param ctx the parse tree
   */
  void enterDisableUntilCondition(MetricAlertSpecificationParser.DisableUntilConditionContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#disableUntilCondition}.
   *
   * @param ctx the parse tree
   */
  void exitDisableUntilCondition(MetricAlertSpecificationParser.DisableUntilConditionContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#compoundCondition}.
   *
   * @param ctx the parse tree
   */
  void enterCompoundCondition(MetricAlertSpecificationParser.CompoundConditionContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#compoundCondition}.
   *
   * @param ctx the parse tree
   */
  void exitCompoundCondition(MetricAlertSpecificationParser.CompoundConditionContext ctx);

  /**
   * Enter a parse tree produced by the {@code or}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void enterOr(MetricAlertSpecificationParser.OrContext ctx);
  /**
   * Exit a parse tree produced by the {@code or}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void exitOr(MetricAlertSpecificationParser.OrContext ctx);

  /**
   * Enter a parse tree produced by the {@code condition}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void enterCondition(MetricAlertSpecificationParser.ConditionContext ctx);
  /**
   * Exit a parse tree produced by the {@code condition}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void exitCondition(MetricAlertSpecificationParser.ConditionContext ctx);

  /**
   * Enter a parse tree produced by the {@code not}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void enterNot(MetricAlertSpecificationParser.NotContext ctx);
  /**
   * Exit a parse tree produced by the {@code not}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void exitNot(MetricAlertSpecificationParser.NotContext ctx);

  /**
   * Enter a parse tree produced by the {@code mapOperand}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void enterMapOperand(MetricAlertSpecificationParser.MapOperandContext ctx);
  /**
   * Exit a parse tree produced by the {@code mapOperand}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void exitMapOperand(MetricAlertSpecificationParser.MapOperandContext ctx);

  /**
   * Enter a parse tree produced by the {@code stringOperand}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void enterStringOperand(MetricAlertSpecificationParser.StringOperandContext ctx);
  /**
   * Exit a parse tree produced by the {@code stringOperand}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void exitStringOperand(MetricAlertSpecificationParser.StringOperandContext ctx);

  /**
   * Enter a parse tree produced by the {@code numberOperand}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void enterNumberOperand(MetricAlertSpecificationParser.NumberOperandContext ctx);
  /**
   * Exit a parse tree produced by the {@code numberOperand}
   * labeled alternative.
   *
   * @param ctx the parse tree
   */
  void exitNumberOperand(MetricAlertSpecificationParser.NumberOperandContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#map}.
   *
   * @param ctx the parse tree
   */
  void enterMap(MetricAlertSpecificationParser.MapContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#map}.
   *
   * @param ctx the parse tree
   */
  void exitMap(MetricAlertSpecificationParser.MapContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#mapEntry}.
   *
   * @param ctx the parse tree
   */
  void enterMapEntry(MetricAlertSpecificationParser.MapEntryContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#mapEntry}.
   *
   * @param ctx the parse tree
   */
  void exitMapEntry(MetricAlertSpecificationParser.MapEntryContext ctx);

  /**
   * Enter a parse tree produced by {@link MetricAlertSpecificationParser#mapKey}.
   *
   * @param ctx the parse tree
   */
  void enterMapKey(MetricAlertSpecificationParser.MapKeyContext ctx);
  /**
   * Exit a parse tree produced by {@link MetricAlertSpecificationParser#mapKey}.
   *
   * @param ctx the parse tree
   */
  void exitMapKey(MetricAlertSpecificationParser.MapKeyContext ctx);
}
