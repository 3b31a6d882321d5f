/*
 * Holds an immutable ordering policy for paged string topics made of a duplicates policy, a sort
 * order and optional rules. The constructor fills in defaults for null arguments and rejects
 * collation rules that a RuleBasedCollator cannot parse. After that, the getters, equals, hashCode
 * and toString read the three stored fields without further checks. The ordering kind is not
 * stored; it is always reported as DECLARED.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.PagedStringTopicDetails.Attributes.PagedStringOrderingPolicy;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Duplicates;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Order;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Ordering;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Rules;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Rules.CollationRules;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Rules.RuleType;

import java.text.ParseException;
import java.text.RuleBasedCollator;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the paged string ordering policy.
 *
 */
@Immutable
public final class PagedStringOrderingPolicyImpl implements PagedStringOrderingPolicy {

    /**
     * Never null after construction, because each null constructor argument is replaced by a
     * default. This is what lets hashCode and equals dereference all three fields without null
     * checks.
     */
    private final Duplicates theDuplicatesPolicy;

    private final Order theOrder;

    private final Rules theRules;

    /**
     * Constructor.
     *
     * @param duplicatesPolicy        May be {@code null}
     * @param order                   May be {@code null}
     * @param rules                   May be {@code null}
     * @throws IllegalArgumentException If the collation rules are invalid
     */
    public PagedStringOrderingPolicyImpl(
        Duplicates duplicatesPolicy,
        Order order,
        Rules rules) throws IllegalArgumentException {

        if (duplicatesPolicy == null) {
            theDuplicatesPolicy = Duplicates.NOT_ALLOWED;
        }
        else {
            theDuplicatesPolicy = duplicatesPolicy;
        }
        if (order == null) {
            theOrder = Order.ASCENDING;
        }
        else {
            theOrder = order;
        }
        if (rules == null) {
            theRules = Rules.NO_RULES;
        }
        else {
            theRules = rules;
            if (theRules.getRuleType() == RuleType.COLLATION) {
                try {
                    // The cast is sound because the rule type was just checked as COLLATION. The
                    // collator is built only so its parser checks the rule string, and it is then
                    // discarded. A ParseException is rethrown as IllegalArgumentException, so a
                    // policy with unparsable rules is never created.
                    new RuleBasedCollator(((CollationRules) theRules).getRules());
                }
                catch (ParseException ex) {
                    throw new IllegalArgumentException("Invalid rules " + rules, ex);
                }
            }
        }
    }

    @Override
    public Ordering getOrdering() {
        // Fixed rather than stored, so it plays no part in equals or hashCode.
        return Ordering.DECLARED;
    }

    @Override
    public Duplicates getDuplicatesPolicy() {
        return theDuplicatesPolicy;
    }

    @Override
    public Order getOrder() {
        return theOrder;
    }

    @Override
    public Rules getRules() {
        return theRules;
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        // Folds the fields in the same order equals compares them, so equal policies give equal
        // hashes. Int overflow during the multiplications simply wraps around.
        result = prime * result + theDuplicatesPolicy.hashCode();
        result = prime * result + theOrder.hashCode();
        result = prime * result + theRules.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an object of any other class implementing the same
        // interface is never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PagedStringOrderingPolicyImpl other = (PagedStringOrderingPolicyImpl) obj;
        return theDuplicatesPolicy.equals(other.theDuplicatesPolicy) &&
            theOrder.equals(other.theOrder) &&
            theRules.equals(other.theRules);
    }

    @Override
    public String toString() {
        StringBuilder sb =
            new StringBuilder()
                .append("Ordering=")
                .append(Ordering.DECLARED)
                .append(", Duplicates=")
                .append(theDuplicatesPolicy)
                .append(", Order=")
                .append(theOrder);
        // Compares by reference with the NO_RULES constant. The default rules, whether passed in
        // or substituted for null, are therefore left out of the text.
        if (theRules != Rules.NO_RULES) {
            sb.append(", Rules=")
                .append(theRules);
        }

        return sb.toString();
    }
}
