/*
 * Opens an in-app WebView inside a toolbar layout laid over the bridge's web view, and closes it
 * when navigation reaches a target URL, returning chosen query parameters to JavaScript.
 * openWebView checks the mandatory options through a bit-flag set and only then calls openUrl.
 * openUrl inflates the layout and, on the UI thread, builds the WebView, attaches the custom
 * client and registers a back-press handler. For each navigation the client decides whether to
 * hand the URL to another app, finish the session, or let the WebView load it. The layout and
 * back-press callback fields are shared between openUrl and the client's teardown.
 */
package dk.solnetra.drb.webview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import dk.solnetra.drb.plain.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

@CapacitorPlugin()
public class GenericWebView extends Plugin {
	public static final String INP_OPEN_URL = "openUrl";
	public static final String INP_TARGET_URL = "targetBaseUrl";
	public static final String INP_TITLE = "title";
	public static final String INP_PARAM_NAMES = "parameterNames";
	public static final String INP_TERMINATE_VALUES = "terminateValues";
	public static final String INP_BASE_URL = "baseUrl";
	public static final String INP_OPEN_NON_BASE_URLS_IN_NEW_VIEW = "openNonBaseUrlInNewView";
	public static final String INP_OPEN_URLS_IN_NEW_VIEW = "openUrlsInNewView";

	/**
	 * Each missing option sets its own bit, while FLAG_OK is bit 0 and doSanityCheck always sets
	 * it, so a result equal to FLAG_OK means nothing is missing.
	 */
	public static final int FLAG_OK = 1;
	public static final int FLAG_URL_MISSING = 1 << 1;
	public static final int FLAG_REDIRECT_URL_MISSING = 1 << 2;
	public static final int FLAG_PARAMETER_NAMES_MISSING = 1 << 3;
	public static final int FLAG_TITLE_MISSING = 1 << 4;

	private Toolbar toolbar;
	private FrameLayout webviewContainer;
	private View layout;
	private OnBackPressedCallback onBackPressedCallback;

	/**
	 * Returns an empty list when the array is null or cannot be converted, so callers can stream
	 * the result without null checks.
	 */
	private List<String> JSArrayToStringList(JSArray array){
		List<String> list = new ArrayList<>();
		if (array != null) {
			try {
				list = array.toList();
			} catch (JSONException e) {
				// Fall through and have list empty.
			}
		}
		return list;
	}

	private WebViewClient buildCustomClient(final PluginCall call) {
		return new WebViewClient() {

			// Builds the result object from the URL query, where each name in the parameterNames
			// option becomes a key holding that query parameter's value; if the array can't be
			// read, the object stays empty.
			private JSObject collectQueryParams(Uri url) {
				var ret = new JSObject();
				List<String> queryParams = new ArrayList<>();
				try {
					queryParams = call.getArray(INP_PARAM_NAMES).toList();
				} catch (JSONException e) {
					Log.e("drb", "Could not read one or more parameters from call. Message: " + e.getMessage());
				}

				for (String param : queryParams) {
					ret.put(param, url.getQueryParameter(param));
				}
				return ret;
			}

			// True when any named query parameter equals any terminate value; e.g. names [status],
			// values [ok, cancel] and a URL ending ?status=cancel give true. A JSON read error is
			// logged and counts as no match.
			private boolean hasTerminateValue(PluginCall call, Uri url) {
				try {
					List<String> parameterNames = call.getArray(INP_PARAM_NAMES).toList();
					List<String> terminateValues = call.getArray(INP_TERMINATE_VALUES).toList();
					for (var p : parameterNames) {
						for (var v : terminateValues) {
							if (v.equals(url.getQueryParameter(p))) {
								return true;
							}
						}
					}
				} catch (JSONException e) {
					Log.e("drb", "Could not read one or more parameters from call. Message: " + e.getMessage());
				}
				return false;
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
				// Both history updates and URL-loading decisions fire the appActivity document
				// event on the main bridge.
				fireAppActiveEvent();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				fireAppActiveEvent();

				var url = request.getUrl().toString();

				// Launch apps from intent:// links, or load the fallback URL when no app can handle them
				// and it is a web (http or https) URL.
				if (url.startsWith("intent://")) {
					try {
						var context = getContext();
						var intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						// Adding the browsable category and clearing component and selector makes
						// the parsed intent resolve only by its action and data, not to a
						// component named inside the link.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						view.stopLoading();

						PackageManager packageManager = context.getPackageManager();
						// When no activity resolves, the browser_fallback_url extra is loaded only
						// if it is an http or https URL. True is returned either way, so the
						// WebView never loads the intent URL.
						ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
						if (info != null) {
							context.startActivity(intent);
						} else {
							String fallbackUrl = intent.getStringExtra("browser_fallback_url");
							if (URLUtil.isNetworkUrl(fallbackUrl)) {
								view.loadUrl(fallbackUrl);
							}
						}

						return true;
					} catch (URISyntaxException e) {
						// Not an intent uri
					}
				}

				// Terminate when the target URL is reached.
				var shouldTerminate = url.startsWith(call.getString(INP_TARGET_URL));
				// If the call has the "terminateValues" option, the
				// redirect should only terminate the WebView when the value for one of the given params
				// matches one of the terminateValues.
				shouldTerminate = shouldTerminate
						&& (!call.hasOption(INP_TERMINATE_VALUES) ||
							hasTerminateValue(call, request.getUrl()));

				// Listeners get the genericWebViewDone event and the back callback is removed
				// before the view is detached and destroyed. The call is then resolved with the
				// same query-parameter object that was sent in the event.
				if (shouldTerminate) {
					JSObject ret = collectQueryParams(request.getUrl());
					notifyListeners("genericWebViewDone", ret, true);
					onBackPressedCallback.remove();
					view.setVisibility(View.INVISIBLE);
					getBridge().getWebView().removeView(layout);
					view.removeAllViews();
					view.destroy();
					call.resolve(ret);
					return true;
				}

				// Call phone apps when starting with tel.
				if (url.startsWith("tel:")) {
					var intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					getActivity().startActivity(intent);
					return true;
				}

				// Open mail applications when seeing mailto:
				if (url.startsWith("mailto:")) {
					var intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					getActivity().startActivity(intent);
					return true;
				}

				// Open PDF documents in an external app.
				if (url.contains(".pdf")) {
					var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getActivity().startActivity(intent);
					return true;
				}

				// Open all URLs starting with one of a list of url-prefixes in an external app.
				if (call.hasOption(INP_OPEN_URLS_IN_NEW_VIEW)) {
					try {
						List<String> openInNewViewUrls = call.getArray(INP_OPEN_URLS_IN_NEW_VIEW).toList();
						for(var urlToOpenInNewView: openInNewViewUrls) {
							if (url.startsWith(urlToOpenInNewView)) {
								var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								getActivity().startActivity(intent);
								return true;
							}
						}
					} catch (JSONException e) {
						Log.e("drb", "Could not read parameter " + INP_OPEN_URLS_IN_NEW_VIEW + " from call. Message: " + e.getMessage());
					}
				}

				// Open non-baseUrls in an external app.
				if (call.hasOption(INP_OPEN_NON_BASE_URLS_IN_NEW_VIEW)) {
					// Defaults to false when the value isn't read as a boolean. With true, any URL
					// not starting with baseUrl is handed to another app.
					var openInNewViewValue = call.getBoolean(INP_OPEN_NON_BASE_URLS_IN_NEW_VIEW, false);
					var baseUrl = call.getString(INP_BASE_URL);
					if (openInNewViewValue.booleanValue() && !url.startsWith(baseUrl)) {
						var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						getActivity().startActivity(intent);
						return true;
					}
				}
				return false;
			}
		};
	}

	private WebView buildWebView() {
		// Built on the application context, with the cache cleared on each creation. JavaScript
		// and DOM storage are enabled, cross-origin access from file URLs is disabled, and cookies
		// including third-party ones are accepted.
		WebView webView = new WebView(getContext().getApplicationContext());

		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		return webView;
	}

	/**
	 * Performs a sanity check of the call parameters, this should help to catch bugs caused by
	 * incorrect naming conventions early.
	 *
	 * @param call plugin call containing the input parameters.
	 * @return bitwise encoded set of flags indicating missing parameters.
	 */
	private int doSanityCheck(final PluginCall call) {
		// Example: with only title missing the result is 1 | 16 = 17, and getMissingParams(17)
		// returns "[ [title] ]"; with all four present the result stays 1.
		int checksum = FLAG_OK;
		checksum |= call.hasOption(INP_OPEN_URL) ? FLAG_OK : FLAG_URL_MISSING;
		checksum |= call.hasOption(INP_TARGET_URL) ? FLAG_OK : FLAG_REDIRECT_URL_MISSING;
		checksum |= call.hasOption(INP_PARAM_NAMES) ? FLAG_OK : FLAG_PARAMETER_NAMES_MISSING;
		checksum |= call.hasOption(INP_TITLE) ? FLAG_OK : FLAG_TITLE_MISSING;
		return checksum;
	}

	private void fireAppActiveEvent() {
		bridge.triggerDocumentJSEvent("appActivity");
	}

	/**
	 * Lists each missing option name in brackets inside an outer pair, in the order of the flag
	 * checks.
	 */
	private String getMissingParams(final int checksum) {
		StringBuilder sb = new StringBuilder().append("[ ");
		if (hasFlag(checksum, FLAG_URL_MISSING)) {
			sb.append("[").append(INP_OPEN_URL).append("]");
		}
		if (hasFlag(checksum, FLAG_REDIRECT_URL_MISSING)) {
			sb.append("[").append(INP_TARGET_URL).append("]");
		}
		if (hasFlag(checksum, FLAG_PARAMETER_NAMES_MISSING)) {
			sb.append("[").append(INP_PARAM_NAMES).append("]");
		}
		if (hasFlag(checksum, FLAG_TITLE_MISSING)) {
			sb.append("[").append(INP_TITLE).append("]");
		}
		return sb.append(" ]").toString();
	}

	/**
	 * Checks if a specific flag is present in the provided integer.
	 *
	 * @param value integer containing set of flags.
	 * @param flag  flag that must be checked.
	 * @return true if the flag is present.
	 */
	private boolean hasFlag(final int value, final int flag) {
		return (value & flag) == flag;
	}

	/**
	 * Main method for opening and configuring the WebView.
	 *
	 * @param call call containing the necessary parameters.
	 */
	private void openUrl(final PluginCall call) {
		logParameters(call);
		final ViewGroup container = getBridge().getWebView();
		final var activity = getActivity();

		// Inflated without a parent so it can be attached to the bridge's web view later, inside
		// the UI-thread block.
		layout = activity.getLayoutInflater().inflate(R.layout.webview_layout, null);
		toolbar = layout.findViewById(R.id.toolbar);
		webviewContainer = layout.findViewById(R.id.webview_container);

		toolbar.setTitle(call.getString(INP_TITLE));
		// Closing from the toolbar removes the layout, destroys the WebView held as the
		// container's first child and resolves the call with no data. Unlike reaching the target
		// URL, it sends no event.
		toolbar.setOnMenuItemClickListener(menuItem -> {
			if (menuItem.getItemId() == R.id.close_item) {
				container.removeView(layout);
				final WebView webView = (WebView) webviewContainer.getChildAt(0);
				webView.removeAllViews();
				webView.destroy();
				call.resolve();
				onBackPressedCallback.remove();
				return true;
			}
			return false;
		});

		activity.getMenuInflater().inflate(R.menu.webview_menu, toolbar.getMenu());

		// WebView creation and view attachment run on the UI thread. onBackPressedCallback is
		// assigned here, and the client's teardown and the toolbar handler later remove it.
		activity.runOnUiThread(() -> {
			final WebView contentView = buildWebView();
			contentView.setWebViewClient(buildCustomClient(call));
			contentView.loadUrl(call.getString(INP_OPEN_URL));
			webviewContainer.addView(contentView);
			container.addView(layout);

			onBackPressedCallback = new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					// Back first walks the WebView's own history. Only when none is left does it
					// close the view and resolve the call without data.
					if (!contentView.canGoBack()) {
						container.removeView(layout);
						contentView.removeAllViews();
						contentView.destroy();
						call.resolve();
						remove();
					} else {
						contentView.goBack();
					}
				}
			};

			// Bound to the activity's lifecycle and enabled from creation, so back presses reach
			// this handler while the view is open.
			activity.getOnBackPressedDispatcher().addCallback(getActivity(), onBackPressedCallback);
		});
	}

	private void logParameters(final PluginCall call) {
		String openUrl = call.getString(INP_OPEN_URL);
		String redirectUrl = call.getString(INP_TARGET_URL);
		String title = call.getString(INP_TITLE);
		JSArray parameters = call.getArray(INP_PARAM_NAMES);
		JSArray terminateOnParamValue = call.getArray(INP_TERMINATE_VALUES);
		String baseUrl = call.getString(INP_BASE_URL);
		Boolean openNonBaseUrlInNewView = call.getBoolean(INP_OPEN_NON_BASE_URLS_IN_NEW_VIEW, false);
		JSArray openUrlsInNewView = call.getArray(INP_OPEN_URLS_IN_NEW_VIEW);

		var parameterList = JSArrayToStringList(parameters);
		var terminateOnParamValueList = JSArrayToStringList(terminateOnParamValue);

		String.format("Got parameters: openUrl=%s.redirectUrl=%s.title=%s.parameters=%s.terminateOnParamValue=%s.baseUrl=%s.openNonBaseUrlInNewView=%s.openUrlsInNewView=%b",
				openUrl,
				redirectUrl,
				title,
				parameterList.stream().map(String::valueOf).collect(Collectors.joining(",")),
				terminateOnParamValueList.stream().map(String::valueOf).collect(Collectors.joining(",")),
				baseUrl,
				openNonBaseUrlInNewView,
				openUrlsInNewView
		);
	}

	@PluginMethod
	public void openWebView(final PluginCall call) {
		// Opens the view only when every mandatory option is present; otherwise it rejects with
		// the names of the missing options.
		final int flags = doSanityCheck(call);
		if (flags == FLAG_OK) {
			openUrl(call);
		} else {
			call.reject(
					"Missing one or more mandatory call parameters: " + getMissingParams(flags));
		}
	}
}
