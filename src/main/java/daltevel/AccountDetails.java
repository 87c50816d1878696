package daltevel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookies sent to and received from the backend, by name. The session is the JSESSIONID cookie.
 */
public class AccountDetails {
    private static final String SESSION_COOKIE = "JSESSIONID";

    private final Map<String, String> cookies = new LinkedHashMap<>();

    /**
     * A set holding only the session cookie; a null session gives an empty set.
     */
    public static AccountDetails fromSessionId(String sessionId) {
        AccountDetails details = new AccountDetails();
        if (sessionId != null) {
            details.cookies.put(SESSION_COOKIE, sessionId);
        }
        return details;
    }

    /**
     * Reads Set-Cookie header values, keeping each name=value and dropping the attributes after it.
     */
    public static AccountDetails parse(List<String> setCookies) {
        AccountDetails details = new AccountDetails();
        for (String header : setCookies) {
            String pair = header.split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq > 0) {
                details.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return details;
    }

    /**
     * A new set with the cookies of base, replaced or extended by those of added; base may be null.
     */
    public static AccountDetails merge(AccountDetails base, AccountDetails added) {
        AccountDetails details = new AccountDetails();
        if (base != null) {
            details.cookies.putAll(base.cookies);
        }
        details.cookies.putAll(added.cookies);
        return details;
    }

    /**
     * The value of a Cookie request header, e.g. "JSESSIONID=abc; lang=es".
     */
    public String toCookieString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        return builder.toString();
    }

    public String getSessionId() {
        return cookies.get(SESSION_COOKIE);
    }
}
