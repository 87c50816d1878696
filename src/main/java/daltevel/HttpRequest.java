package daltevel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * One HTTP exchange: the request is set up, sent once with execute(), and then read as the response.
 */
public interface HttpRequest {
    void addPostParam(String name, String value);

    void addHeader(String name, String value);

    void setRequestCookies(AccountDetails cookies);

    AccountDetails getResponseCookies();

    void setUserAgent(String userAgent);

    void execute() throws IOException, ServerErrorException;

    String getBodyText();

    InputStream getBodyStream();

    int getStatusCode();

    boolean isStatusOk();

    boolean isRedirect();

    String getLocation();

    void close();

    String getMethod();

    String getUrl();

    List<HttpHeader> getRequestHeaders();

    String getPostBody();

    List<HttpHeader> getResponseHeaders();
}
