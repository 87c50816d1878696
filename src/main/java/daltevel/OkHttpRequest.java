/*
 * Single-use HTTP request over OkHttp behind the HttpResponse interface: callers set headers, form
 * parameters, cookies and user agent, call execute once, then read status, redirect location,
 * body, cookies and headers. execute sends the request synchronously and stores the status, either
 * the redirect Location or the open response body, the merged cookies, and a flattened copy of the
 * response headers. Body, status-check, redirect and location getters throw IllegalStateException
 * before execute. The stored body stays open until close is called.
 */
package daltevel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpRequest implements HttpResponse {

	private URL url;
    private int methodType;
    private AccountDetails requestCookies;
    private AccountDetails responseCookies;

    private int statusCode;
    private boolean redirect;
    private String redirectLocation;

    private List<HttpHeader> postParams = new ArrayList<>();
    private List<HttpHeader> headers = new ArrayList<>();
    private List<HttpHeader> responseHeaders = new ArrayList<>();

    private String referer;
    private String userAgent = null;
    private boolean executed = false;
    private ResponseBody responseBody = null;
    /**
     * Caches the body text, since a ResponseBody can be read only once.
     */
    private String bodyText = null;

    private OkHttpClient httpClient;

    public OkHttpRequest(OkHttpClient httpClient, final String url, final int method) {
        this.httpClient = httpClient;

        try {
            // A malformed URL leaves url null.
            this.url = new URL(url);
        } catch (MalformedURLException ex) {
        }

        this.methodType = method;
    }

    @Override
    public void addPostParam(final String name, final String value) {
        postParams.add(new HttpHeader(name, value));
    }

    @Override
    public void addHeader(final String name, final String value) {
        headers.add(new HttpHeader(name, value));
    }

    @Override
    public void setRequestCookies(final AccountDetails cookies) {
        this.requestCookies = cookies;
    }

    @Override
    public AccountDetails getResponseCookies() {
        return responseCookies;
    }

    @Override
    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void execute() throws IOException {
        // A second execute on the same object throws; one object serves one request.
        if (executed)
            throw new IllegalStateException();

        Request.Builder builder = new Request.Builder().url(url);

        // builder.header replaces an earlier value with the same name, so User-Agent, Referer and
        // Cookie set after this loop win over entries of the headers list.
        for (HttpHeader header : headers)
            builder.header(header.name, header.value);

        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }

        if (referer != null)
            builder.header("Referer", referer);

        if (requestCookies != null) {
            builder.header("Cookie", requestCookies.toCookieString());
            Logger.log("Getting: " + url + " with cookies");
        } else
            Logger.log("Getting: " + url + " no cookie");

        // method 2 is POST
        if (postParams.size() > 0 && methodType == 2) {
            FormBody.Builder formBuilder = new FormBody.Builder();

            for (HttpHeader param : postParams)
                formBuilder.add(param.name, param.value);

            // Parameters are sent as an OkHttp form body, which URL-encodes names and values.
            builder = builder.post(formBuilder.build());
        }

        Request request = builder.build();

        // Runs on the calling thread; an IOException propagates before executed is set, so the
        // object can still be executed again.
        Response response = httpClient.newCall(request).execute();

        executed = true;

        statusCode = response.code();
        redirect = response.isRedirect();

        // A redirect keeps only the Location header and closes its body unread, so body getters
        // return null for redirects.
        if (redirect) {
            redirectLocation = response.header("Location");
            response.close();
        } else {
            // The body is kept open for the body getters and released by close.
            if (response.body() != null) {
                responseBody = response.body();
            }
        }

        List<String> cookies = response.headers("Set-cookie");

        // New Set-Cookie values are merged into the request cookies; with none, the response
        // cookies are the very object that was sent.
        if (cookies != null && cookies.size() > 0)
            this.responseCookies = AccountDetails.merge(requestCookies, AccountDetails.parse(cookies));
        else
            this.responseCookies = requestCookies;

        // Each header name becomes one entry whose value is the list text, so two Set-Cookie
        // values a=1 and b=2 become "[a=1, b=2]".
        for (Map.Entry<String, List<String>> header : response.headers().toMultimap().entrySet())
            responseHeaders.add(new HttpHeader(header.getKey(), Arrays.toString(header.getValue().toArray())));
    }

    @Override
    public String getBodyText() {
        if (!executed)
            throw new IllegalStateException("Not executed.");

        // Any failure while reading, including a missing body, gives null instead of an exception.
        String body = null;
        try {
            if (bodyText == null)
                bodyText = responseBody.string();

            body = bodyText;
        } catch (Exception e) {
        }

        return body;
    }

    @Override
    public InputStream getBodyStream() {
        if (!executed)
            throw new IllegalStateException("Not executed.");

        // Each call wraps the same underlying byte stream, so the body can be consumed only once
        // across calls.
        return responseBody != null ? new BufferedInputStream(responseBody.byteStream()) : null;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public boolean isStatusOk() {
        if (!executed)
            throw new IllegalStateException("Not executed.");

        // Only exactly 200 counts, so 201 or 204 give false.
        return statusCode == 200;
    }

    @Override
    public boolean isRedirect() {
        if (!executed)
            throw new IllegalStateException("Not executed.");

        // The response's own redirect check (300 to 303, 307, 308), which also stored the location.
        return redirect;
    }

    @Override
    public String getLocation() {
        if (!executed)
            throw new IllegalStateException("Not executed.");

        return redirectLocation;
    }

    @Override
    public void close() {
        // Redirect responses were already closed in execute, so only a kept body is closed here.
        if (responseBody != null) {
            try {
                responseBody.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String getMethod() {
        // method 1 is GET
        return methodType == 1 ? "GET" : "POST";
    }

    @Override
    public String getUrl() {
        return url.toString();
    }

    @Override
    public List<HttpHeader> getRequestHeaders() {
        // Builds a new list from the header list plus the added entries; a name repeated in the
        // headers list shows every value here, although execute sends only the last one.
        List<HttpHeader> clone = new ArrayList<>();
        clone.addAll(headers);

        if (userAgent != null)
            clone.add(new HttpHeader("User-Agent", userAgent));

        if (referer != null)
            clone.add(new HttpHeader("Referer", referer));

        if (requestCookies != null)
            clone.add(new HttpHeader("Cookie", requestCookies.toCookieString()));

        return clone;
    }

    @Override
    public String getPostBody() {
        // Null for any method other than 2; values are joined without encoding, so a=1 and b=x y
        // give "a=1&b=x y", which can differ from the encoded form actually sent.
        String ret = null;

        if (methodType == 2) {
            StringBuilder builder = new StringBuilder();

            final String delimiter = "&";
            String separator = "";
            for (HttpHeader h : postParams) {
                builder.append(separator);
                separator = delimiter;
                builder.append(h.name + "=" + h.value);
            }

            ret = builder.toString();
        }

        return ret;
    }

    @Override
    public List<HttpHeader> getResponseHeaders() {
        // Returns the stored list itself, not a copy, so changes by the caller show in later
        // calls.
        return responseHeaders;
    }
}
