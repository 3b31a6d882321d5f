package com.dortaria.diffusion.http;

/**
 * HTTP cookies utility methods.
 */
public final class HTTPCookies {

    /** Cookie name for session cookie. */
    public static final String SESSION_COOKIE_NAME = "session";

    private static final String SET_COOKIE = "Set-Cookie";

    private HTTPCookies() {
    }

    /**
     * Examine the headers provided and return the session cookie if it exists.
     * <p>
     * It makes no checks on the headers provided; it will only operate on the "Set-Cookie" header and all attributes
     * except the value of the session cookie will be ignored and have no effect.
     *
     * @param headers the HTTP headers to examine
     * @return the value of the cookie named "session", if it exists
     */
    public static String findSessionCookie(HTTPHeaders headers) {
        // A one-element array lets the lambda store a result. Only the first valid session cookie
        // is kept.
        final String[] result = new String[1];
        headers.forEach(SET_COOKIE, value -> {
            if (result[0] != null) {
                // There is already a session cookie, so return immediately.
                return;
            }

            int semicolon = value.indexOf(';');
            int equals = value.indexOf('=');
            // An '=' after the first ';' means the first pair has none; for example "a; b=c" is
            // skipped.
            if (equals < 0 || semicolon >= 0 && equals > semicolon) {
                // The first cookie pair does not contain an equals sign (in violation of the spec), so skip the
                // entire header.
                return;
            }
            // The value stops at the first ';', so attributes are dropped: "session=abc; Path=/"
            // gives "abc".
            int end = semicolon < 0 ? value.length() : semicolon;
            if (SESSION_COOKIE_NAME.equals(value.substring(0, equals).trim())) {
                String cookieValue = value.substring(equals + 1, end).trim();
                // An empty or invalid value leaves the result null, so later Set-Cookie headers
                // are still tried.
                if (!cookieValue.isEmpty() && isCookieValue(cookieValue)) {
                    result[0] = cookieValue;
                }
            }
        });
        return result[0];
    }

    private static boolean isCookieValue(String value) {
        for (int i = 0; i < value.length(); ++i) {
            if (!isCookieOctet(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * These ranges leave out controls, space, '"', ',', ';', '\\' and DEL. Such a value is
     * rejected, not truncated.
     */
    private static boolean isCookieOctet(char c) {
        return c == '!'
            || c >= '#' && c <= '+'
            || c >= '-' && c <= ':'
            || c >= '<' && c <= '['
            || c >= ']' && c <= '~';
    }
}
