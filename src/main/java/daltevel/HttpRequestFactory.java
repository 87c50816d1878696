/*
 * Builds HttpResponse objects over connections opened by the application singleton and presets the
 * default cookies; the two factories differ only in the integer passed to OkHttpRequest.
 */
package daltevel;

import net.valsaro.miandroigo.MiAndroigoApplication;

public class HttpRequestFactory {
	public static HttpResponse createGetRequest(String url)
	{
		HttpResponse r = new OkHttpRequest(MiAndroigoApplication.getInstance().openConnection(url),url,1);
		r.setRequestCookies(DefaultCookies.get());
		return r;
	}
	
	public static HttpResponse createPostRequest(String url)
	{
		HttpResponse r = new OkHttpRequest(MiAndroigoApplication.getInstance().openConnection(url),url,2);
		r.setRequestCookies(DefaultCookies.get());
		return r;
	}
}
