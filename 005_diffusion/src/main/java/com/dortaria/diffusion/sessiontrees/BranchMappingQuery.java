package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.topics.Topic;

import java.util.Set;

/**
 * Queries of the branch mapping tables, which map paths of the session tree to topics of the
 * topic tree according to the properties of each session.
 */
public interface BranchMappingQuery {

    /**
     * The target topics of one session path.
     */
    @FunctionalInterface
    interface BranchMappingsForSessionPath {

        /**
         * @param session a session
         * @return the topic the session path maps to for the session, or null if there is none
         */
        Topic targetFor(ClientSession session);
    }

    /**
     * @param topicPath the path of a topic
     * @return the session paths that may map to the topic
     */
    Set<String> sessionPathsFor(String topicPath);

    /**
     * @param path a path
     * @return whether the path lies in a session tree branch and some topic it may map to exists
     */
    boolean isPotentialSessionPathWithTargetTopic(String path);

    /**
     * @param path a path
     * @return whether the path lies in a session tree branch
     */
    boolean belongsToSourceBranch(String path);

    /**
     * @param sessionPath a session path
     * @param session a session
     * @return the topic the session path maps to for the session, or null if there is none
     */
    Topic targetFor(String sessionPath, ClientSession session);

    /**
     * @param sessionPath a session path
     * @return the target topics of the session path, taken from the tables as they are now
     */
    BranchMappingsForSessionPath forSessionPath(String sessionPath);
}
