package com.dortaria.diffusion.metrics.alerts.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link MetricAlertSpecificationParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface MetricAlertSpecificationParserVisitor<T> extends ParseTreeVisitor<T> {
  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#alert}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAlert(MetricAlertSpecificationParser.AlertContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#metricName}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMetricName(MetricAlertSpecificationParser.MetricNameContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#serverName}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitServerName(MetricAlertSpecificationParser.ServerNameContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#quotedPath}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitQuotedPath(MetricAlertSpecificationParser.QuotedPathContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#pathString}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPathString(MetricAlertSpecificationParser.PathStringContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#pathSeparator}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPathSeparator(MetricAlertSpecificationParser.PathSeparatorContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#pathSegment}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPathSegment(MetricAlertSpecificationParser.PathSegmentContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#pathElement}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPathElement(MetricAlertSpecificationParser.PathElementContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#pathLiteral}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPathLiteral(MetricAlertSpecificationParser.PathLiteralContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#quotedJsonPointer}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitQuotedJsonPointer(MetricAlertSpecificationParser.QuotedJsonPointerContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#jsonPointer}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitJsonPointer(MetricAlertSpecificationParser.JsonPointerContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#withProperties}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitWithProperties(MetricAlertSpecificationParser.WithPropertiesContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#whereCondition}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitWhereCondition(MetricAlertSpecificationParser.WhereConditionContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#disableUntilCondition}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDisableUntilCondition(MetricAlertSpecificationParser.DisableUntilConditionContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#compoundCondition}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitCompoundCondition(MetricAlertSpecificationParser.CompoundConditionContext ctx);

  /**
   * Visit a parse tree produced by the {@code or}
   * labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitOr(MetricAlertSpecificationParser.OrContext ctx);

  /**
   * Visit a parse tree produced by the {@code condition}
   * labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitCondition(MetricAlertSpecificationParser.ConditionContext ctx);

  /**
   * Visit a parse tree produced by the {@code not}
   * labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNot(MetricAlertSpecificationParser.NotContext ctx);

  /**
   * Visit a parse tree produced by the {@code mapOperand}
   * labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMapOperand(MetricAlertSpecificationParser.MapOperandContext ctx);

  /**
   * Visit a parse tree produced by the {@code stringOperand}
   * labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitStringOperand(MetricAlertSpecificationParser.StringOperandContext ctx);

  /**
   * Visit a parse tree produced by the {@code numberOperand}
   * labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNumberOperand(MetricAlertSpecificationParser.NumberOperandContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#map}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMap(MetricAlertSpecificationParser.MapContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#mapEntry}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMapEntry(MetricAlertSpecificationParser.MapEntryContext ctx);

  /**
   * Visit a parse tree produced by {@link MetricAlertSpecificationParser#mapKey}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMapKey(MetricAlertSpecificationParser.MapKeyContext ctx);
}
