/*
 * Contract for the billing back end: log an account in, obtain a token, resolve URLs by label,
 * authenticate with credentials and captcha, and fetch an account snapshot.
 */
package daltevel;

public interface BillingApi {
    Boolean login(Account account) throws UnauthorizedException, ServerErrorException;

    String getToken();

    String resolveUrl(String label);

    String authenticate(String user, String password, String token, String captcha) throws UnauthorizedException, ServerErrorException;

    AccountSnapshot fetchData(Account accountId) throws HttpVersionException, ResponseException;
}
