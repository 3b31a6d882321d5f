package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicPathSelector;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerSelectorSet;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * When this server's client is linked to another server, this class provides functions
 * to access the {@link MissingTopicNotifier}s for {@link FanOutClient}s that are linked to
 * other servers.
 */
@ThreadSafe
final class FanOutMissingTopicNotifiersImpl
    implements FanOutMissingTopicNotifiers {

    private static final List<MissingTopicNotifier> NO_NOTIFIERS = Collections.emptyList();

    private final Collection<FanOutClient> theClients;

    /**
     * Constructor
     *
     * @param clients The clients from which to gather notifiers
     */
    FanOutMissingTopicNotifiersImpl(Collection<FanOutClient> clients) {
        theClients = clients;
    }

    @Override
    public List<MissingTopicNotifier> missingTopicNotifiersFor(
        SessionId origin,
        InternalTopicSelector selector,
        List<? extends Topic> selectedTopics) {

        // With no clients a shared immutable empty list is returned. Callers must not modify the
        // result.
        if (theClients.isEmpty()) {
            return NO_NOTIFIERS;
        }

        // At most one notifier is added per client.
        List<MissingTopicNotifier> notifiers = new ArrayList<>(theClients.size());
        for (FanOutClient client : theClients) {
            if (selectClient(client, selector, selectedTopics)) {
                MissingTopicNotifier missingTopicNotifier = client.getMissingTopicNotifier(
                    origin,
                    selector);
                // A null result means the client has no notifier for this origin and selector.
                if (missingTopicNotifier != null) {
                    notifiers.add(missingTopicNotifier);
                }
            }
        }

        return notifiers;
    }

    @Override
    public boolean hasRegisteredMissingTopicNotifiers(SessionId origin, InternalTopicSelector selector) {
        // Unlike missingTopicNotifiersFor, this does not filter by link selector. Any client with
        // a notifier counts.
        if (theClients.isEmpty()) {
            return false;
        }

        for (FanOutClient client : theClients) {
            if (client.getMissingTopicNotifier(
                origin,
                selector) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determines whether a client is linked to a selector that probably intersects the input
     * and selects none of the selected topics.
     * <p>
     * We don't want to add repeated missing topic notifiers for an existing topic, or
     * when there is already an existing missing topic notifier.
     *
     * @param client The client for which we should check the links
     * @param selector The topic selector for the missing topic notifier request
     * @param topics The topics to see if we want to add missing topic notifiers for.
     * @return True if any link in the client probably intersects the selector and selects
     *         none of the topics.
     */
    private static boolean selectClient(
        FanOutClient client,
        InternalTopicSelector selector,
        List<? extends Topic> topics) {

        // One qualifying link is enough. An empty selected-topics list qualifies any link that
        // probably intersects.
        for (FanOutLink link : client.getLinks()) {
            InternalTopicSelector linkSelector = link.getSelector();
            if (probablyIntersects(selector, linkSelector)
                && selectsNoneOf(linkSelector, topics)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Topic selectors can be nested arbitrarily deep, so checking thoroughly whether two
     * selectors overlap would require enumerating a potentially very large number of paths.
     * This is a heuristic check instead.
     *
     * @param s1 One topic selector to check
     * @param s2 The other topic selector to check
     * @return True if the selectors could overlap.
     */
    static boolean probablyIntersects(InternalTopicSelector s1, InternalTopicSelector s2) {
        // This can return true for selectors that share no topic. A true result only leads to
        // asking the client for a notifier.
        return probablySuperSelector(s1, s2) || probablySuperSelector(s2, s1) || s1.equals(s2);
    }

    /**
     * Returns true if
     * <ul>
     * <li>either <code>s1</code> or <code>s2</code> are sets, and <code>s1</code> looks a
     * superset of <code>s2</code></li>
     * <li>or, if neither are sets,  <code>s1</code> is a superset of <code>s2</code></li>
     * </ul>
     *
     * @param s1 Selector
     * @param s2 Potential childSelector
     * @return True if is superset
     */
    private static boolean probablySuperSelector(InternalTopicSelector s1, InternalTopicSelector s2) {
        // Sets are expanded first so each simple component is compared. A set s2 needs only one
        // component covered by s1.
        if (s1 instanceof ServerSelectorSet) {
            return probablySetIsSuperSelector((ServerSelectorSet) s1, s2);
        }
        if (s2 instanceof ServerSelectorSet) {
            return s2.someComponentSelectorMatches(s3 -> probablySuperSelectorSimple(s1, s3));
        }
        return probablySuperSelectorSimple(s1, s2);
    }

    /**
     * For simple selector types (prefix or simple regex) to see if if is any chance of
     * and scenario where the input selectors *might* be able to select the same topics.
     * <p>
     * Checks if one is a parent of the other, or if one is based on regex.
     *
     * @param s1 One selector to compare.
     * @param s2 Another selector to compare.
     * @return True if one would be a superselector of the other.
     */
    private static boolean probablySuperSelectorSimple(InternalTopicSelector s1, InternalTopicSelector s2) {
        // A path selector names one exact path. If s2 is one, s1 need only select that path.
        // Otherwise only the path prefixes are compared.
        if (s1 instanceof TopicPathSelector) {
            return s1.isSuperSelector(s2);
        }
        if (s2 instanceof TopicPathSelector) {
            return s1.selects(s2.getPathPrefix());
        }
        return ServerTopicPathUtilities.isParentOf(s1.getPathPrefix(), s2.getPathPrefix());
    }

    /**
     * The set covers s2 if any of its components covers s2, or if s2 is itself a set with one
     * component it covers. Nested sets are handled by recursion.
     */
    private static boolean probablySetIsSuperSelector(ServerSelectorSet s1, InternalTopicSelector s2) {
        return (s2 instanceof ServerSelectorSet && s2.someComponentSelectorMatches(
                s3 -> probablySetIsSuperSelector(s1, s3)))
            || s1.someComponentSelectorMatches(component -> probablySuperSelectorSimple(component, s2));
    }

    /**
     * Discover whether none of the topics in a list are selected by a selector.
     *
     * @param selector The selector to check.
     * @param topics The list of topics to check.
     * @return True if the selector doesn't select any topic in the list.
     */
    private static boolean selectsNoneOf(
        InternalTopicSelector selector,
        List<? extends Topic> topics) {

        // An empty list returns true.
        for (Topic topic : topics) {
            if (selector.selects(topic.getPath())) {
                return false;
            }
        }
        return true;
    }
}
