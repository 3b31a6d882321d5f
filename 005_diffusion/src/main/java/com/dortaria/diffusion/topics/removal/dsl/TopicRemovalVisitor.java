package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyBaseVisitor;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.BracesContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.CriterionAndCriterionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.CriterionAndUnionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.ForAfterContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.IntersectAndCriterionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.IntersectOrIntersectContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.IntersectionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.NoSessionHasContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.NoUpdatesContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.OptionalForAfterContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.RemoveSelectorContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.SingleCriterionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.StatementContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.SubscriptionsLessThanContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.ThisSessionClosesContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.TimeAfterContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.UnionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.UnionOrIntersectContext;
import com.dortaria.diffusion.utils.PropertyUtils;

import net.jcip.annotations.NotThreadSafe;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * A visitor for creating a working policy using an implementation of
 * {@link TopicRemovalPolicyFactory}.
 *
 * @param <P> the expected type for class implementing
 * {@link TopicRemovalPolicyFactory.Policy}
 * @param <C> the expected type for class implementing
 * {@link TopicRemovalPolicyFactory.PolicyCondition}
 */
@NotThreadSafe
final class TopicRemovalVisitor<
    P extends TopicRemovalPolicyFactory.Policy,
    C extends TopicRemovalPolicyFactory.PolicyCondition> extends TopicRemovalPolicyBaseVisitor<C> {

    /**
     * The factory for creating the policy and all of its constituent
     * elements.
     */
    private final TopicRemovalPolicyFactory<P, C> theFactory;

    /**
     * For accumulating semantic errors.
     */
    private final ParserErrors theErrors;

    /**
     * Updated with the selector of the topic(s) to be removed on each
     * visit to a {@link #visitStatement(StatementContext)}.
     */
    private String theRemoveSelector = null;

    /**
     * 'time after' can appear only once.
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
     * @param factory the {@link TopicRemovalPolicyFactory} in charge of
     * policy and condition creation
     * @param errors a container for any errors that occur
     */
    TopicRemovalVisitor(TopicRemovalPolicyFactory<P, C> factory, ParserErrors errors) {
        theFactory = factory;
        theErrors = errors;
    }

    @Override
    public C visitStatement(
        StatementContext ctx) {
        // The selector is unquoted and unescaped before storing, unlike TopicRemovalPreVisitor,
        // which keeps the text as written.
        final RemoveSelectorContext removeSelector = ctx.removeSelector();
        if (removeSelector != null) {
            // The remove selector
            theRemoveSelector = PropertyUtils.unquoteAndUnescape(
                removeSelector.getText());
        }
        // The condition is visited after the selector is stored; getRemoveSelector is read only
        // after the visit anyway.
        return visit(ctx.condition());
    }

    /**
     * Returns the remove selector, if one has been discovered.
     * <P>
     * @return the remove selector
     */
    String getRemoveSelector() {
        // Returns null when the statement has no remove clause, which
        // TopicRemovalPolicyFactory.policy accepts.
        return theRemoveSelector;
    }

    @Override
    public C visitIntersectOrIntersect(IntersectOrIntersectContext ctx) {
        return orCondition(ctx,
            visit(ctx.intersection(0)),
            visit(ctx.intersection(1)));
    }

    @Override
    public C visitUnionOrIntersect(UnionOrIntersectContext ctx) {
        return orCondition(ctx,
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
    private C orCondition(UnionContext ctx, C left, C right) {
        // A null operand means an error was already recorded below. Returning null keeps the
        // factory from ever receiving a null operand.
        if (left == null || right == null) {
            return null;
        }
        else {
            try {
                return theFactory.or(left, right);
            }
            catch (TopicRemovalPolicyFactoryException tex) {
                // A factory rejection is recorded against this OR node; null then propagates up to
                // the statement.
                reportException(ctx, tex);
                return null;
            }
        }
    }

    @Override
    public C visitCriterionAndCriterion(
        CriterionAndCriterionContext ctx) {
        return andCondition(ctx,
            visit(ctx.criterion(0)),
            visit(ctx.criterion(1)));
    }

    @Override
    public C visitCriterionAndUnion(
        CriterionAndUnionContext ctx) {
        return andCondition(ctx,
            visit(ctx.criterion()),
            visit(ctx.union()));
    }

    @Override
    public C visitIntersectAndCriterion(
        IntersectAndCriterionContext ctx) {
        return andCondition(ctx,
            visit(ctx.intersection()),
            visit(ctx.criterion()));
    }

    /**
     * Construct an AND condition.
     * <P>
     * @param left the operand on the left of the AND
     * @param right the operand on the right of the AND
     * @return the new condition
     */
    private C andCondition(IntersectionContext ctx, C left, C right) {
        if (left == null || right == null) {
            return null;
        }
        else {
            try {
                return theFactory.and(left, right);
            }
            catch (TopicRemovalPolicyFactoryException tex) {
                // A factory rejection is recorded against this AND node; null then propagates up
                // to the statement.
                reportException(ctx, tex);
                return null;
            }
        }
    }

    @Override
    public C visitSingleCriterion(SingleCriterionContext ctx) {
        return visit(ctx.criterion());
    }

    @Override
    public C visitBraces(BracesContext ctx) {
        // Braces only group; they add no condition of their own.
        return visit(ctx.union());
    }

    @Override
    public C visitTimeAfter(TimeAfterContext ctx) {
        // The flags are set before the factory is called (here and in the two criteria below). So
        // a criterion that fails still counts, and a repeat gets the duplicate error rather than a
        // second factory error.
        if (this.hasTimeAfter) {
            duplicateCriterion(ctx, "time after");
            return null;
        }
        else {
            try {
                // A time is either a NUMBER or a quoted STRING, so a null NUMBER node means the
                // string form.
                final TerminalNode numberNode = ctx.time().NUMBER();
                hasTimeAfter = true;
                if (numberNode == null) {
                    return theFactory.timeAfter(
                        PropertyUtils.unquoteAndUnescape(ctx.time().STRING().getText()));
                }
                else {
                    // A number beyond long range throws NumberFormatException, which is reported
                    // against this criterion.
                    return theFactory.timeAfter(Long.parseLong(numberNode.getText()));
                }
            }
            catch (NumberFormatException | TopicRemovalPolicyFactoryException ex) {
                reportException(ctx, ex);
                return null;
            }
        }
    }

    @Override
    public C visitSubscriptionsLessThan(SubscriptionsLessThanContext ctx) {
        if (this.hasSubscriptionsLessThan) {
            duplicateCriterion(ctx, "subscriptions less than");
            return null;
        }
        else {
            final ForAfterContext forAfter = ctx.forAfter();

            try {
                hasSubscriptionsLessThan = true;

                // A threshold beyond int range throws NumberFormatException and is reported, as is
                // a bad period.
                return theFactory.subscriptionsLessThan(
                    Integer.parseInt(ctx.subscriptions().getText()),
                    ctx.K_LOCAL() != null,
                    parsePeriod(forAfter.forPeriod()),
                    parsePeriod(forAfter.afterPeriod()));
            }
            catch (NumberFormatException | TopicRemovalPolicyFactoryException ex) {
                reportException(ctx, ex);
                return null;
            }
        }
    }

    @Override
    public C visitNoUpdates(NoUpdatesContext ctx) {
        if (this.hasNoUpdates) {
            duplicateCriterion(ctx, "no updates");
            return null;
        }
        else {
            final ForAfterContext forAfter = ctx.forAfter();
            try {
                hasNoUpdates = true;

                // A missing after period arrives as 0, from parsePeriod.
                return theFactory.noUpdates(
                    parsePeriod(forAfter.forPeriod()),
                    parsePeriod(forAfter.afterPeriod()));
            }
            catch (NumberFormatException | TopicRemovalPolicyFactoryException ex) {
                reportException(ctx, ex);
                return null;
            }
        }
    }

    @Override
    public C visitNoSessionHas(NoSessionHasContext ctx) {

        final OptionalForAfterContext forAfter = ctx.optionalForAfter();

        try {
            // The session criteria are unquoted before being passed on. Absent for or after
            // periods arrive as 0.
            return theFactory.noSessionHas(
                PropertyUtils.unquoteAndUnescape(ctx.sessionCriteria().getText()),
                ctx.K_LOCAL() != null,
                parsePeriod(forAfter.forPeriod()),
                parsePeriod(forAfter.afterPeriod()));
        }
        catch (NumberFormatException | TopicRemovalPolicyFactoryException ex) {
            reportException(ctx, ex);
            return null;
        }
    }

    @Override
    public C visitThisSessionCloses(ThisSessionClosesContext ctx) {
        // Only TopicRemovalPreVisitor rewrites this clause; here it is always an error.
        theErrors.add(ctx, "'this session closes' clause not permitted");
        return null;
    }

    /**
     * Adds a duplicate criterion error.
     *
     * @param ctx the {@link TopicRemovalPolicyParser.CriterionContext} where the error occurred
     * @param criterionName the name of the duplicate criterion
     */
    private void duplicateCriterion(final TopicRemovalPolicyParser.CriterionContext ctx, final String criterionName) {
        theErrors.add(ctx, "Duplicate '" + criterionName + "' criteria");
    }

    private void reportException(ParserRuleContext ctx, Exception ex) {
        // The exception's message becomes the error text, recorded at ctx's position.
        theErrors.add(ctx, ex.getMessage());
    }

    /**
     * Parse a period expression in to seconds.
     * <P>
     * @param ctx the {@link ParserRuleContext}
     * @return the integer value
     * @throws NumberFormatException if the expression cannot be parsed
     */
    private static int parsePeriod(ParserRuleContext ctx)
        throws NumberFormatException {

        // An absent period gives 0 seconds. For a for period, the factory treats 0 as a condition
        // that is immediately true.
        if (ctx != null) {
            final String period = ctx.getText();
            // The last character is the unit and the rest is the number. For example, "20m" gives
            // 20 * 60 = 1200, and "2d" gives 172800.
            final int unitIndex = period.length() - 1;
            final String unit = period.substring(unitIndex);
            // A prefix that is not numeric throws NumberFormatException.
            long value = Integer.parseInt(period.substring(0,unitIndex));

            if ("m".equals(unit)) {
                value *= 60;
            }
            else if ("h".equals(unit)) {
                value *= 3600;
            }
            else if ("d".equals(unit)) {
                // Any other unit, such as "s", leaves the value as seconds: "5s" gives 5.
                value *= 86400;
            }

            if (value > Integer.MAX_VALUE) {
                throw new NumberFormatException("Period too long: " + period);
            }
            return (int) value;
        }
        else {
            return 0;
        }
    }
}
