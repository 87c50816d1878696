/*
 * Holds the app-wide objects: the application instance, set in onCreate, plus lazily built
 * preferences, account repository, download tracker, widget theme and one shared HTTP client. Each
 * getter is synchronized on the application, so concurrent first callers still get one object.
 * from(context) reaches the same instance through any context. getInstance returns null until
 * onCreate has run.
 */
package net.valsaro.miandroigo;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import daltevel.AccountRepository;
import daltevel.AppPreferences;
import daltevel.DatabaseHelper;
import daltevel.DownloadTracker;
import daltevel.WidgetColorTheme;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class MiAndroigoApplication extends Application {

	/** The hosts the app talks to; the miandroigo.server setting sends their requests elsewhere. */
	private static final List<String> SERVICE_HOSTS = Arrays.asList("m.yoigo.com", "api.vendor.example");

	private static MiAndroigoApplication instance;

	private AppPreferences appPreferences;
	private AccountRepository accountRepository;
	private DownloadTracker downloadTracker;
	private WidgetColorTheme widgetColorTheme;
	private OkHttpClient httpClient;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MiAndroigoApplication getInstance() {
		return instance;
	}

	public static MiAndroigoApplication from(Context context) {
		return (MiAndroigoApplication) context.getApplicationContext();
	}

	public synchronized AppPreferences getAppPreferences() {
		if (appPreferences == null)
			appPreferences = new AppPreferences(this);
		return appPreferences;
	}

	public synchronized AccountRepository getAccountRepository() {
		if (accountRepository == null)
			accountRepository = new AccountRepository(this, new DatabaseHelper(this));
		return accountRepository;
	}

	public synchronized DownloadTracker getDownloadTracker() {
		if (downloadTracker == null)
			downloadTracker = new DownloadTracker();
		return downloadTracker;
	}

	public synchronized WidgetColorTheme getWidgetColorTheme() {
		if (widgetColorTheme == null)
			widgetColorTheme = new WidgetColorTheme(this);
		return widgetColorTheme;
	}

	/**
	 * The HTTP client for a request to url. Redirects are handed back to the caller. With the
	 * system property miandroigo.server set (e.g. http://127.0.0.1:8080), requests for the service
	 * hosts go to that address, path and query kept.
	 */
	public synchronized OkHttpClient openConnection(String url) {
		// Built once. url is not read, so every request shares this client and its settings.
		if (httpClient == null) {
			// Redirects are not followed, including switches between http and https, so callers
			// get the 3xx response and its Location.
			OkHttpClient.Builder builder = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false);
			// The property is read only when the client is first built. Setting it afterwards
			// changes nothing.
			final String server = System.getProperty("miandroigo.server");
			if (server != null && server.length() > 0) {
				// HttpUrl.get throws on a malformed value, so a bad setting fails the first
				// openConnection call.
				final HttpUrl target = HttpUrl.get(server);
				builder.addInterceptor(chain -> {
					HttpUrl original = chain.request().url();
					// Requests for any other host pass through untouched.
					if (!SERVICE_HOSTS.contains(original.host()))
						return chain.proceed(chain.request());
					HttpUrl moved = original.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
					return chain.proceed(chain.request().newBuilder().url(moved).build());
				});
			}
			httpClient = builder.build();
		}
		return httpClient;
	}
}
