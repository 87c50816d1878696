package daltevel;

/**
 * The cookies that every request starts with before a session exists: none.
 */
public class DefaultCookies {
    public static AccountDetails get() {
        return new AccountDetails();
    }
}
