package com.dortaria.diffusion.metrics.alerts.dsl.generated;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link MetricAlertSpecificationParserVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public class MetricAlertSpecificationParserBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements MetricAlertSpecificationParserVisitor<T> {
  /** {@inheritDoc} */
  @Override
  public T visitAlert(MetricAlertSpecificationParser.AlertContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitMetricName(MetricAlertSpecificationParser.MetricNameContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitServerName(MetricAlertSpecificationParser.ServerNameContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitQuotedPath(MetricAlertSpecificationParser.QuotedPathContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitPathString(MetricAlertSpecificationParser.PathStringContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitPathSeparator(MetricAlertSpecificationParser.PathSeparatorContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitPathSegment(MetricAlertSpecificationParser.PathSegmentContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitPathElement(MetricAlertSpecificationParser.PathElementContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitPathLiteral(MetricAlertSpecificationParser.PathLiteralContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitQuotedJsonPointer(MetricAlertSpecificationParser.QuotedJsonPointerContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitJsonPointer(MetricAlertSpecificationParser.JsonPointerContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitWithProperties(MetricAlertSpecificationParser.WithPropertiesContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitWhereCondition(MetricAlertSpecificationParser.WhereConditionContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitDisableUntilCondition(MetricAlertSpecificationParser.DisableUntilConditionContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitCompoundCondition(MetricAlertSpecificationParser.CompoundConditionContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitOr(MetricAlertSpecificationParser.OrContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitCondition(MetricAlertSpecificationParser.ConditionContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitNot(MetricAlertSpecificationParser.NotContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitMapOperand(MetricAlertSpecificationParser.MapOperandContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitStringOperand(MetricAlertSpecificationParser.StringOperandContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitNumberOperand(MetricAlertSpecificationParser.NumberOperandContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitMap(MetricAlertSpecificationParser.MapContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitMapEntry(MetricAlertSpecificationParser.MapEntryContext ctx) { return visitChildren(ctx); }

  /** {@inheritDoc} */
  @Override public T visitMapKey(MetricAlertSpecificationParser.MapKeyContext ctx) { return visitChildren(ctx); }
}
