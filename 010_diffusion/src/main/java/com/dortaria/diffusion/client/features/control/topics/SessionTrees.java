package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that provides methods for managing session trees.
 * <P>
 * To retrieve an instance of this feature:
 * </P>
 * <PRE>
 * <CODE>
 * Session session = Diffusion.connect(...);
 * SessionTrees sessionTrees = session.feature(SessionTrees.class);
 * </CODE>
 * </PRE>
 * <P>
 * <b>Instances of this interface are safe for use by multiple concurrent
 * threads and will be non-blocking if there is capacity in the client output
 * buffer.</b>
 * </P>
 */
public interface SessionTrees extends Feature {

    /**
     * Updates the branch mapping table corresponding to a single session tree
     * branch.
     * <P>
     * Messages published to the specified session tree branch topic will be
     * duplicated to every base topic path derived from the session filters in
     * the branch mapping table. For example, a base topic path should begin
     * <CODE>topicTreeBranch/sessionName/</CODE>, where <CODE>sessionName</CODE>
     * matches the session filter. The base topic path should only be considered
     * a prefix, since the client subscribed to the base topic path may then
     * add additional sessions with the same <CODE>sessionName</CODE>. Note
     * that subscriptions to topics under the base path are treated differently
     * to ordinary topic subscriptions in that subscriptions can be set up
     * even before topics below the base topic path exist. These subscriptions
     * are also different to ordinary topic subscriptions because unsubscriptions
     * will prevent the establishment of further subscriptions for topics below
     * the base topic path.
     * </P>
     * <P>
     * If this method successfully replaces an existing branch mapping table,
     * which includes recording a duplicate copy of the table on a secondary
     * server if configured, then all locally active entries in the session
     * tree branch, matching entries in the new branch mapping table, will be
     * retained in the new mapping table, and all other entries subscribed to
     * clients will be removed.
     * </P>
     * <P>
     * The client must have one of the following sets of permissions to call
     * this method:
     * </P>
     * <UL>
     *   <LI>{@link GlobalPermission#MODIFY_SESSION} and {@link PathPermission#UPDATE_TOPIC UPDATE_TOPIC}</LI>
     *   <LI>{@link GlobalPermission#CHANGE_TOPIC_PROPERTY CHANGE_TOPIC_PROPERTY} on path <CODE>__feature/session_trees/&lt;encoded_session_tree_branch&gt;</CODE></LI>
     * </UL>
     * <P>
     * To create a branch mapping table use a
     * {@link BranchMappingTable.Builder BranchMappingTable.Builder}.
     * </P>
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>The client does not have sufficient permissions to put the session
     *     tree branch mapping table.</DD>
     *   <DT>{@link InvalidBranchMappingException InvalidBranchMappingException}</DT>
     *   <DD>The branch mapping table was not valid; for example, the topic
     *     tree branch was invalid.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param branchMappingTable  the branch mapping table
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    CompletableFuture<?> putBranchMappingTable(BranchMappingTable branchMappingTable);

    /**
     * Retrieves a list of the session tree branches that have branch mapping
     * tables.
     * <P>
     * The client will have to have one of the following subsets of permissions
     * to receive sensible results (with respect to the CAN RECEIVE property):
     * </P>
     * <UL>
     *   <LI>{@link GlobalPermission#MODIFY_SESSION MODIFY_SESSION} and {@link PathPermission#READ_TOPIC READ_TOPIC}</LI>
     *   <LI>{@link GlobalPermission#SELECT_TOPIC SELECT_TOPIC} on paths <CODE>__feature/session_trees/&lt;encoded_session_tree_branch&gt;</CODE></LI>
     *   <LI>{@link GlobalPermission#CHANGE_TOPIC_PROPERTY CHANGE_TOPIC_PROPERTY} on paths <CODE>__feature/session_trees/&lt;encoded_session_tree_branch&gt;</CODE></LI>
     * </UL>
     * <P>
     * The result will be completed strings containing names of branches with
     * existing mapping tables.
     * </P>
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @return list of session tree branches with branch
     *         mapping tables.
     */
    CompletableFuture<List<String>> listSessionTreeBranchesWithMappings();

    /**
    * Retrieves the current branch mapping table corresponding to a single
    * session tree branch.
    * <P>
    * Fetch the table with permissions:
    * </P>
    * <UL>
    * <LI>{@link GlobalPermission#MODIFY_SESSION MODIFY_SESSION} and
    * {@link PathPermission#READ_TOPIC READ_TOPIC}</LI>
    * <LI>{@link GlobalPermission#SELECT_TOPIC SELECT_TOPIC} on path
    * <CODE>__feature/session_trees/&lt;encoded_session_tree_branch&gt;</CODE>
    * </LI>
    * <LI>{@link GlobalPermission#CHANGE_TOPIC_PROPERTY CHANGE_TOPIC_PROPERTY}
    * on path
    * <CODE>__feature/session_trees/&lt;encoded_session_tree_branch&gt;</CODE>
    * </LI>
    * </UL>
    * <P>
    * The result will be completed with the branch mapping table of the
    * session tree branch.
    * </P>
    * <P>
    * The result will be completed with an error type, as follows.
    * </P>
    * <DL>
    * <DT>{@link AccessDeniedException AccessDeniedException}</DT>
    * <DD>The client does not have sufficient permissions to get the session
    * tree branch mapping table.</DD>
    * <DT>{@link InvalidBranchMappingException InvalidBranchMappingException}
    * </DT>
    * <DD>The topic tree branch does not exist, and so the branch mapping table
    * cannot be retrieved</DD>
    * <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
    * <DD>The result completed with an unexpected error.</DD>
    * <DT>{@link VersionMismatchException VersionMismatchException}</DT>
    * <DD>If the client is not yet connected to a server.</DD>
    * </DL>
    *
    * @param sessionTreeBranch
    *            the session tree branch identifier
    * @return a {@code CompletableFuture} that is completed with the branch
    *         mappings table
    */
    CompletableFuture<BranchMappingTable> getBranchMappingTable(String sessionTreeBranch);

    /**
     * Branch mapping is used to specify a single key/value session filter
     * pair in a mapping table.
     */
    interface BranchMapping {

        /**
         * Returns the session filter that is used as a key in a branch mapping
         * table.
         *
         * @return session filter
         */
        String getSessionFilter();

        /**
         * Returns the topic tree branch base path that is used as a value by
         * session filter in a branch mapping table.
         * <P>
         * It is the starting point for duplicating messages from the root
         * session topic tree so that the originating mappings of base paths and
         * session filters can be determined.
         * </P>
         *
         * @return topic tree branch base path
         */
        String getTopicTreeBranch();

    }

    /**
     * Branch mapping table used to specify session filters and associated
     * topic tree branch base paths clients use to duplicate topics from
     * the root session tree.
     */
    interface BranchMappingTable {

        /**
         * Returns the session tree branch that topics will be subscribed to
         * by matching sessions.
         *
         * @return session tree branch
         */
        String getSessionTreeBranch();

        /**
         * Returns list of branch mappings, each containing one session filter
         * and one matching mapping of a topic tree branch base path.
         *
         * @return list of branch mappings
         */
        List<BranchMapping> getBranchMappings();

        /**
         * Builder used to create a branch mapping table.
         */
        interface Builder {

            /**
             * Resets a builder to its initial state.
             *
             * @return builder
             */
            Builder reset();

            /**
             * Adds one session filter/topic tree branch base path pair.
             *
             * @param sessionFilter  session filter
             * @param topicTreeBranch  topic tree branch base path
             * @return builder
             */
            Builder addBranchMapping(String sessionFilter, String topicTreeBranch);

            /**
             * Creates a {@link BranchMappingTable} object based on the
             * parameters set in the builder.
             *
             * @param sessionTreeBranch  selects the single session tree branch
             *     to which the mapping table applies
             * @return created branch mapping table
             */
            BranchMappingTable create(String sessionTreeBranch);

        }

    }

    /**
     * Session exception for errors putting or removing a session tree branch
     * mapping table.
     */
    class InvalidBranchMappingException extends SessionException {

        /**
         * Fixed serial version, so a serialized instance can still be read after compatible
         * changes to this class. Changing the value makes data written with the old value fail to
         * deserialize with an InvalidClassException.
         */
        private static final long serialVersionUID = -8177607860793468364L;

        /**
         * Create a new {@link SessionTrees.InvalidBranchMappingException} with
         * exception details.
         *
         * @param message  the exception details
         */
        public InvalidBranchMappingException(String message) {
            // Only the message is passed on and no cause is recorded, so any underlying reason has
            // to be described in the message text. The javadoc above names this as the error type
            // when a branch mapping table, or its topic tree branch, is not valid for
            // putBranchMappingTable or getBranchMappingTable. Because it extends SessionException,
            // handlers that catch SessionException also catch it.
            super(message);
        }

    }

}
