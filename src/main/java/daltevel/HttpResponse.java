package daltevel;

/**
 * The same exchange as HttpRequest, under the name that HttpRequestFactory and YoigoClient use.
 */
public interface HttpResponse extends HttpRequest {
}
