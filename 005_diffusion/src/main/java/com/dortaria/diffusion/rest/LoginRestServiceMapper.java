package com.dortaria.diffusion.rest;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A mapper from paths to services, used by the {@link LoginRestServiceHandler}.
 * In general, these are the non-command services like login, and logout.
 *
 */
@Immutable
public final class LoginRestServiceMapper {

    private LoginRestServiceMapper() {
    }

    /**
     * The common prefix for all paths.
     */
    public static final String COMMON_PREFIX = "/rest";

    /**
     * The login path.
     */
    public static final String LOGIN_PATH = COMMON_PREFIX + "/login";

    /**
     * The logout path.
     */
    public static final String LOGOUT_PATH = COMMON_PREFIX + "/logout";

    /**
     * Only initialize writes to this map. Until it has run, every lookup returns null. Calling it
     * again replaces both entries.
     */
    private static final Map<String, RestService> PATH_TO_SERVICE_MAP = new HashMap<>(2);

    /**
     * Set up the mapping.
     *
     * @param loginService LoginService
     * @param logoutService LogoutService
     */
    public static void initialize(LoginService loginService, LogoutService logoutService) {
        PATH_TO_SERVICE_MAP.put(LOGIN_PATH, loginService);
        PATH_TO_SERVICE_MAP.put(LOGOUT_PATH, logoutService);
    }

    /**
     * Matching is by exact string. A trailing slash or a different case gives null.
     */
    public static RestService getRestService(String path) {
        return PATH_TO_SERVICE_MAP.get(path);
    }

    /**
     * This is 2 after initialize and 0 before it.
     */
    static int getPathToServiceMappingSize() {
        return PATH_TO_SERVICE_MAP.size();
    }
}
