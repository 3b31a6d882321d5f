package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.server.security.authorisation.model.PermissionIndexes.GlobalPermissionIndex;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionIndexes.PathPermissionIndex;

import net.jcip.annotations.Immutable;

/**
 * Holder of the permission indexes that {@link PermissionIndexes} listeners
 * are given.
 */
public final class PermissionIndexesImpl {

    private PermissionIndexesImpl() {
    }

    /**
     * The global and path permission indexes built from one security model.
     */
    @Immutable
    public static final class Indexes {
        private final GlobalPermissionIndex theGlobalPermissionIndex;
        private final PathPermissionIndex thePathPermissionIndex;

        /**
         * Constructor.
         *
         * @param globalPermissionIndex the global permission index
         * @param pathPermissionIndex the path permission index
         */
        public Indexes(
            GlobalPermissionIndex globalPermissionIndex,
            PathPermissionIndex pathPermissionIndex) {
            theGlobalPermissionIndex = globalPermissionIndex;
            thePathPermissionIndex = pathPermissionIndex;
        }

        /**
         * @return the global permission index
         */
        public GlobalPermissionIndex getGlobalPermissionIndex() {
            return theGlobalPermissionIndex;
        }

        /**
         * @return the path permission index
         */
        public PathPermissionIndex getPathPermissionIndex() {
            return thePathPermissionIndex;
        }
    }
}
