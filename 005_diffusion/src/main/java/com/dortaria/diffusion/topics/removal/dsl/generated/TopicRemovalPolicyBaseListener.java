/*
 * Supplies a listener for topic removal policy parse trees in which every callback of
 * TopicRemovalPolicyListener has an empty body, so a subclass overrides only the callbacks it
 * needs. When ANTLR's ParseTreeWalker walks a tree, each rule node gets enterEveryRule, then its
 * own enter method, then its children in order, then its own exit method, then exitEveryRule. The
 * class holds no state, and anything carried between callbacks belongs to the subclass.
 */
package com.dortaria.diffusion.topics.removal.dsl.generated;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link TopicRemovalPolicyListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
@SuppressWarnings("all")
public class TopicRemovalPolicyBaseListener implements TopicRemovalPolicyListener {
	/**
	 * An enter override sees the node before any of its children. The matching exit sees it after
	 * all of them, so that is where results left by child callbacks can be combined.
	 */
	@Override public void enterStatement(TopicRemovalPolicyParser.StatementContext ctx) { }
	@Override public void exitStatement(TopicRemovalPolicyParser.StatementContext ctx) { }
	@Override public void enterCondition(TopicRemovalPolicyParser.ConditionContext ctx) { }
	@Override public void exitCondition(TopicRemovalPolicyParser.ConditionContext ctx) { }
	@Override public void enterIntersect(TopicRemovalPolicyParser.IntersectContext ctx) { }
	@Override public void exitIntersect(TopicRemovalPolicyParser.IntersectContext ctx) { }
	/**
	 * A node built from a labeled alternative fires only its label's pair. Code that needs every
	 * alternative must override each label, since a missed one falls through these empty bodies
	 * unnoticed.
	 */
	@Override public void enterIntersectOrIntersect(TopicRemovalPolicyParser.IntersectOrIntersectContext ctx) { }
	@Override public void exitIntersectOrIntersect(TopicRemovalPolicyParser.IntersectOrIntersectContext ctx) { }
	@Override public void enterUnionOrIntersect(TopicRemovalPolicyParser.UnionOrIntersectContext ctx) { }
	@Override public void exitUnionOrIntersect(TopicRemovalPolicyParser.UnionOrIntersectContext ctx) { }
	@Override public void enterCriterionAndCriterion(TopicRemovalPolicyParser.CriterionAndCriterionContext ctx) { }
	@Override public void exitCriterionAndCriterion(TopicRemovalPolicyParser.CriterionAndCriterionContext ctx) { }
	@Override public void enterCriterionAndUnion(TopicRemovalPolicyParser.CriterionAndUnionContext ctx) { }
	@Override public void exitCriterionAndUnion(TopicRemovalPolicyParser.CriterionAndUnionContext ctx) { }
	@Override public void enterIntersectAndCriterion(TopicRemovalPolicyParser.IntersectAndCriterionContext ctx) { }
	@Override public void exitIntersectAndCriterion(TopicRemovalPolicyParser.IntersectAndCriterionContext ctx) { }
	@Override public void enterSingleCriterion(TopicRemovalPolicyParser.SingleCriterionContext ctx) { }
	@Override public void exitSingleCriterion(TopicRemovalPolicyParser.SingleCriterionContext ctx) { }
	@Override public void enterBraces(TopicRemovalPolicyParser.BracesContext ctx) { }
	@Override public void exitBraces(TopicRemovalPolicyParser.BracesContext ctx) { }
	/**
	 * Each criterion label from timeAfter to thisSessionCloses has its own context type, so the
	 * method that fires tells a subclass which criterion matched without inspecting the node.
	 */
	@Override public void enterTimeAfter(TopicRemovalPolicyParser.TimeAfterContext ctx) { }
	@Override public void exitTimeAfter(TopicRemovalPolicyParser.TimeAfterContext ctx) { }
	@Override public void enterSubscriptionsLessThan(TopicRemovalPolicyParser.SubscriptionsLessThanContext ctx) { }
	@Override public void exitSubscriptionsLessThan(TopicRemovalPolicyParser.SubscriptionsLessThanContext ctx) { }
	@Override public void enterNoUpdates(TopicRemovalPolicyParser.NoUpdatesContext ctx) { }
	@Override public void exitNoUpdates(TopicRemovalPolicyParser.NoUpdatesContext ctx) { }
	@Override public void enterNoSessionHas(TopicRemovalPolicyParser.NoSessionHasContext ctx) { }
	@Override public void exitNoSessionHas(TopicRemovalPolicyParser.NoSessionHasContext ctx) { }
	@Override public void enterThisSessionCloses(TopicRemovalPolicyParser.ThisSessionClosesContext ctx) { }
	@Override public void exitThisSessionCloses(TopicRemovalPolicyParser.ThisSessionClosesContext ctx) { }
	/**
	 * Rules from forAfter onward have no labels, so their pairs fire for every node of the rule,
	 * whichever alternative matched.
	 */
	@Override public void enterForAfter(TopicRemovalPolicyParser.ForAfterContext ctx) { }
	@Override public void exitForAfter(TopicRemovalPolicyParser.ForAfterContext ctx) { }
	@Override public void enterOptionalForAfter(TopicRemovalPolicyParser.OptionalForAfterContext ctx) { }
	@Override public void exitOptionalForAfter(TopicRemovalPolicyParser.OptionalForAfterContext ctx) { }
	@Override public void enterTime(TopicRemovalPolicyParser.TimeContext ctx) { }
	@Override public void exitTime(TopicRemovalPolicyParser.TimeContext ctx) { }
	@Override public void enterForPeriod(TopicRemovalPolicyParser.ForPeriodContext ctx) { }
	@Override public void exitForPeriod(TopicRemovalPolicyParser.ForPeriodContext ctx) { }
	@Override public void enterAfterPeriod(TopicRemovalPolicyParser.AfterPeriodContext ctx) { }
	@Override public void exitAfterPeriod(TopicRemovalPolicyParser.AfterPeriodContext ctx) { }
	@Override public void enterSubscriptions(TopicRemovalPolicyParser.SubscriptionsContext ctx) { }
	@Override public void exitSubscriptions(TopicRemovalPolicyParser.SubscriptionsContext ctx) { }
	@Override public void enterSessionCriteria(TopicRemovalPolicyParser.SessionCriteriaContext ctx) { }
	@Override public void exitSessionCriteria(TopicRemovalPolicyParser.SessionCriteriaContext ctx) { }
	@Override public void enterRemoveSelector(TopicRemovalPolicyParser.RemoveSelectorContext ctx) { }
	@Override public void exitRemoveSelector(TopicRemovalPolicyParser.RemoveSelectorContext ctx) { }

	/**
	 * These take the base ParserRuleContext and fire for all rule nodes; a depth counter raised
	 * here and lowered in exitEveryRule is back to 0 after a complete walk.
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) { }
	@Override public void exitEveryRule(ParserRuleContext ctx) { }
	/**
	 * visitTerminal receives each token leaf, and visitErrorNode receives each node the parser
	 * made while recovering from a syntax error, so overriding visitErrorNode is how a listener
	 * learns the input had errors.
	 */
	@Override public void visitTerminal(TerminalNode node) { }
	@Override public void visitErrorNode(ErrorNode node) { }
}
