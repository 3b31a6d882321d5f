/*
 * Records, per topic id, the set of sessions currently vetoing that topic's removal; a topic
 * counts as vetoed while at least one session bit is set, and entries are dropped once that set
 * empties.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.carrotsearch.hppc.IntObjectMap;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Tracks state of Vetoed topics.
 */

@NotThreadSafe
@MultiplexerOnly
final class RemoteTopicRemovalVetoCache {
    /**
     * Empty bit sets are never kept, which lets isVetoed test only for presence.
     */
    private final IntObjectMap<BitSet> theVetoes = HPPCFactory.createIntObjectMap();

    void setTopicState(final int topicId, final int session, final boolean satisfied) {
        if (satisfied) {
            final BitSet sessions = theVetoes.get(topicId);
            if (sessions != null) {
                sessions.clear(session);
                if (sessions.isEmpty()) {
                    theVetoes.remove(topicId);
                }
            }
        }
        else {
            BitSet sessions = theVetoes.get(topicId);
            if (sessions == null) {
                sessions = new BitSet();
                theVetoes.put(topicId, sessions);
            }
            sessions.set(session);
        }
    }

    boolean isVetoed(final int topicId) {
        return theVetoes.get(topicId) != null;
    }

    void topicRemoved(final int topicId) {
        theVetoes.remove(topicId);
    }

    void sessionsClosed(final BitSet sessions) {
        // Clears the closed sessions from each topic and removes topics left empty; a topic vetoed
        // by sessions 2 and 5 stays vetoed by 5 after session 2 closes.
        theVetoes.removeAll((topicId, sm) -> {
            sm.andNot(sessions);
            return sm.isEmpty();
        });
    }
}
