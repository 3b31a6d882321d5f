/*
 * Rewrites a parsed topic removal policy back into policy text, returning each tree node as a
 * string built from its children. Or and and nodes join their operands' text, braces are written
 * back, and most criteria are copied from their source tokens, while a this session closes clause
 * becomes a no local session has clause naming the stored session ID. The once-only flags for time
 * after, subscriptions less than and no updates live on the instance, so a visitor serves a single
 * parse. A repeat of one of those criteria records an error in the shared ParserErrors and yields
 * null, which the or, and and brace steps pass upward.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyBaseVisitor;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.AfterPeriodContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.ForAfterContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.ForPeriodContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.NoSessionHasContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.NoUpdatesContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.OptionalForAfterContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.RemoveSelectorContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.SubscriptionsLessThanContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.ThisSessionClosesContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.TimeAfterContext;

import net.jcip.annotations.NotThreadSafe;

/**
 * A visitor for generating a normalised topic removal policy DSL.
 *
 */
@NotThreadSafe
/* package */ final class TopicRemovalPreVisitor
    extends TopicRemovalPolicyBaseVisitor<String> {

    /**
     * The session ID to substitute for 'this session closes' as $SessionId.
     */
    private final String theSessionId;

    /**
     * For accumulating semantic errors.
     */
    private final ParserErrors theErrors;

    /**
     * 'time after' can appear only once
     */
    private boolean hasTimeAfter;

    /**
     * 'subscriptions less than' can appear only once
     */
    private boolean hasSubscriptionsLessThan;

    /**
     * 'no updates' can appear only once
     */
    private boolean hasNoUpdates;

    /**
     * Constructor.
     * <P>
     * @param sessionId the ID of the session for 'this session closes' evaluation
     * @param errors a container for any errors that occur
     */
    /* package */ TopicRemovalPreVisitor(String sessionId, ParserErrors errors) {
        theSessionId = sessionId;
        theErrors = errors;
    }

    /**
     * getText keeps the selector's quotes and escapes as written, so the rewritten statement still
     * carries it as quoted text after the remove keyword.
     */
    @Override
    public String visitStatement(TopicRemovalPolicyParser.StatementContext ctx) {

        final String s1 = visit(ctx.condition());
        final RemoveSelectorContext removeSelector = ctx.removeSelector();

        if (removeSelector != null) {
            return  s1 + " remove " + removeSelector.getText();
        }
        else {
            return s1;
        }
    }

    /**
     * Java evaluates the arguments left to right, so criteria are met in textual order and the
     * later of two duplicates is the one reported.
     */
    @Override
    public String visitIntersectOrIntersect(TopicRemovalPolicyParser.IntersectOrIntersectContext ctx) {
        return orCondition(
            visit(ctx.intersection(0)),
            visit(ctx.intersection(1)));
    }

    @Override
    public String visitUnionOrIntersect(TopicRemovalPolicyParser.UnionOrIntersectContext ctx) {
        return orCondition(
            visit(ctx.union()),
            visit(ctx.intersection()));
    }

    /**
     * Construct an OR condition.
     * <P>
     * @param left the operand on the left of the OR
     * @param right the operand on the right of the OR
     * @return the new condition
     */
    private static String orCondition(String left, String right) {
        // A null operand means an error was already recorded further down; returning null stops
        // that branch from turning into partial text.
        if (left == null || right == null) {
            return null;
        }
        else {
            // For example, operands time after 100 and no updates for 5m give time after 100 or no
            // updates for 5m.
            return new StringBuilder().append(left).append(" or ").append(right).toString();
        }
    }

    @Override
    public String visitCriterionAndCriterion(TopicRemovalPolicyParser.CriterionAndCriterionContext ctx) {
        return andCondition(
            visit(ctx.criterion(0)),
            visit(ctx.criterion(1)));
    }

    @Override
    public String visitIntersectAndCriterion(TopicRemovalPolicyParser.IntersectAndCriterionContext ctx) {
        return andCondition(
            visit(ctx.intersection()),
            visit(ctx.criterion()));
    }

    @Override
    public String visitCriterionAndUnion(TopicRemovalPolicyParser.CriterionAndUnionContext ctx) {
        return andCondition(
            visit(ctx.criterion()),
            visit(ctx.union()));
    }

    /**
     * Construct an AND condition.
     * <P>
     * @param left the operand on the left of the AND
     * @param right the operand on the right of the AND
     * @return the new condition
     */
    private static String andCondition(String left, String right) {
        // Same null rule as the or case, so one failed criterion empties every enclosing
        // combination.
        if (left == null || right == null) {
            return null;
        }
        else {
            return new StringBuilder().append(left).append(" and ").append(right).toString();
        }
    }

    @Override
    public String visitSingleCriterion(TopicRemovalPolicyParser.SingleCriterionContext ctx) {
        return visit(ctx.criterion());
    }

    /**
     * Parentheses must be written back so grouping survives: (A or B) and C would otherwise come
     * out as A or B and C, which can group differently.
     */
    @Override
    public String visitBraces(TopicRemovalPolicyParser.BracesContext ctx) {
        final String union = visit(ctx.union());
        if (union == null) {
            return null;
        }
        return new StringBuilder().append('(').append(union).append(')').toString();
    }

    @Override
    public String visitTimeAfter(TimeAfterContext ctx) {
        // The flag is per instance, so a second time after anywhere in the tree, even in another
        // or branch, is rejected.
        if (this.hasTimeAfter) {
            duplicateCriterion(ctx, "time after");
            return null;
        }
        else {
            hasTimeAfter = true;

            // The time is copied as written, number or quoted string alike, with no parsing at
            // this stage.
            final String timeExpression = ctx.time().getText();
            return new StringBuilder("time after ").append(timeExpression).toString();
        }
    }

    @Override
    public String visitSubscriptionsLessThan(SubscriptionsLessThanContext ctx) {
        if (this.hasSubscriptionsLessThan) {
            duplicateCriterion(ctx, "subscriptions less than");
            return null;
        }
        else {
            hasSubscriptionsLessThan = true;

            final ForAfterContext faCtx = ctx.forAfter();
            // The local keyword is present only when its token node exists, and it picks the
            // prefix.
            final boolean local = ctx.K_LOCAL() != null;
            // Periods stay in their unit form; subscriptions < 3 for 10s becomes subscriptions < 3
            // for 10s, not a count of seconds.
            final StringBuilder result = new StringBuilder(
                local ? "local subscriptions < " : "subscriptions < ")
                .append(ctx.subscriptions().getText())
                .append(" for ").append(faCtx.forPeriod().getText());

            // The for period is read without a null check here, while the after period is optional
            // and added only when present.
            final AfterPeriodContext apCtx = faCtx.afterPeriod();

            if (apCtx != null) {
                result
                    .append(" after ").append(faCtx.afterPeriod().getText());
            }

            return result.toString();
        }
    }

    @Override
    public String visitNoUpdates(NoUpdatesContext ctx) {
        if (this.hasNoUpdates) {
            duplicateCriterion(ctx, "no updates");
            return null;
        }
        else {
            hasNoUpdates = true;

            // As with subscriptions, for is expected to be present and after is optional; no
            // updates for 5m after 1h is copied unchanged.
            final ForAfterContext faCtx = ctx.forAfter();
            final StringBuilder result = new StringBuilder()
                .append("no updates for ")
                .append(faCtx.forPeriod().getText());

            final AfterPeriodContext apCtx = faCtx.afterPeriod();

            if (apCtx != null) {
                result
                    .append(" after ").append(faCtx.afterPeriod().getText());
            }

            return result.toString();
        }
    }

    @Override
    public String visitNoSessionHas(NoSessionHasContext ctx) {

        // No flag guards this criterion, so it may appear any number of times, and both periods
        // are optional.
        final OptionalForAfterContext faCtx = ctx.optionalForAfter();

        final boolean local = ctx.K_LOCAL() != null;
        // For example, local with criteria text 'x' and no periods gives no local session has 'x'.
        final StringBuilder result = new StringBuilder(
            local ? "no local session has " : "no session has ")
            .append(ctx.sessionCriteria().getText());

        // Each of for and after is checked on its own, so either may appear without the other.
        final ForPeriodContext fpCtx = faCtx.forPeriod();

        if (fpCtx != null) {
            result.append(" for ").append(fpCtx.getText());
        }

        final AfterPeriodContext apCtx = faCtx.afterPeriod();

        if (apCtx != null) {
            result.append(" after ").append(faCtx.afterPeriod().getText());
        }

        return result.toString();
    }

    @Override
    public String visitThisSessionCloses(ThisSessionClosesContext ctx) {
        // With session ID abc this yields no local session has '$SessionId is "abc"'; it sets no
        // flag, so it can repeat.
        return new StringBuilder(
            "no local session has '$SessionId is \"").append(theSessionId).append("\"'")
            .toString();
    }

    /**
     * Adds a duplicate criterion error.
     *
     * @param ctx the {@link TopicRemovalPolicyParser.CriterionContext} where the error occurred
     * @param criterionName the name of the duplicate criterion
     */
    private void duplicateCriterion(final TopicRemovalPolicyParser.CriterionContext ctx, final String criterionName) {
        // The error is tied to the criterion's context, so the report points at the second
        // occurrence.
        theErrors.add(ctx, "Duplicate '" + criterionName + "' criteria");
    }
}
