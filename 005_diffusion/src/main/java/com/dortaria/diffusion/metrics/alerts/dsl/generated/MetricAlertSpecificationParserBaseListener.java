package com.dortaria.diffusion.metrics.alerts.dsl.generated;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link MetricAlertSpecificationParserListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class MetricAlertSpecificationParserBaseListener implements MetricAlertSpecificationParserListener {
  /** {@inheritDoc} */
  @Override
  public void enterAlert(MetricAlertSpecificationParser.AlertContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitAlert(MetricAlertSpecificationParser.AlertContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterMetricName(MetricAlertSpecificationParser.MetricNameContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitMetricName(MetricAlertSpecificationParser.MetricNameContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterServerName(MetricAlertSpecificationParser.ServerNameContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitServerName(MetricAlertSpecificationParser.ServerNameContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterQuotedPath(MetricAlertSpecificationParser.QuotedPathContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitQuotedPath(MetricAlertSpecificationParser.QuotedPathContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterPathString(MetricAlertSpecificationParser.PathStringContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitPathString(MetricAlertSpecificationParser.PathStringContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterPathSeparator(MetricAlertSpecificationParser.PathSeparatorContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitPathSeparator(MetricAlertSpecificationParser.PathSeparatorContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterPathSegment(MetricAlertSpecificationParser.PathSegmentContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitPathSegment(MetricAlertSpecificationParser.PathSegmentContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterPathElement(MetricAlertSpecificationParser.PathElementContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitPathElement(MetricAlertSpecificationParser.PathElementContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterPathLiteral(MetricAlertSpecificationParser.PathLiteralContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitPathLiteral(MetricAlertSpecificationParser.PathLiteralContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterQuotedJsonPointer(MetricAlertSpecificationParser.QuotedJsonPointerContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitQuotedJsonPointer(MetricAlertSpecificationParser.QuotedJsonPointerContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterJsonPointer(MetricAlertSpecificationParser.JsonPointerContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitJsonPointer(MetricAlertSpecificationParser.JsonPointerContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterWithProperties(MetricAlertSpecificationParser.WithPropertiesContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitWithProperties(MetricAlertSpecificationParser.WithPropertiesContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterWhereCondition(MetricAlertSpecificationParser.WhereConditionContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitWhereCondition(MetricAlertSpecificationParser.WhereConditionContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterDisableUntilCondition(MetricAlertSpecificationParser.DisableUntilConditionContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitDisableUntilCondition(MetricAlertSpecificationParser.DisableUntilConditionContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterCompoundCondition(MetricAlertSpecificationParser.CompoundConditionContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitCompoundCondition(MetricAlertSpecificationParser.CompoundConditionContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterOr(MetricAlertSpecificationParser.OrContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitOr(MetricAlertSpecificationParser.OrContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterCondition(MetricAlertSpecificationParser.ConditionContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitCondition(MetricAlertSpecificationParser.ConditionContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterNot(MetricAlertSpecificationParser.NotContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitNot(MetricAlertSpecificationParser.NotContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterMapOperand(MetricAlertSpecificationParser.MapOperandContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitMapOperand(MetricAlertSpecificationParser.MapOperandContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterStringOperand(MetricAlertSpecificationParser.StringOperandContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitStringOperand(MetricAlertSpecificationParser.StringOperandContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterNumberOperand(MetricAlertSpecificationParser.NumberOperandContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitNumberOperand(MetricAlertSpecificationParser.NumberOperandContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterMap(MetricAlertSpecificationParser.MapContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitMap(MetricAlertSpecificationParser.MapContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterMapEntry(MetricAlertSpecificationParser.MapEntryContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitMapEntry(MetricAlertSpecificationParser.MapEntryContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterMapKey(MetricAlertSpecificationParser.MapKeyContext ctx) {}
  /** {@inheritDoc} */
  @Override
  public void exitMapKey(MetricAlertSpecificationParser.MapKeyContext ctx) {}

  /** {@inheritDoc} */
  @Override
  public void enterEveryRule(ParserRuleContext ctx) { }
  /** {@inheritDoc} */
  @Override
  public void exitEveryRule(ParserRuleContext ctx) { }
  /** {@inheritDoc} */
  @Override
  public void visitTerminal(TerminalNode node) { }
  /** {@inheritDoc} */
  @Override
  public void visitErrorNode(ErrorNode node) { }
}
