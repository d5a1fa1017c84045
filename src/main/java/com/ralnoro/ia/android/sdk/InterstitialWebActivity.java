/*
 * Shows a URL in a full-window browser: a button bar with back, forward, refresh and close plus a
 * thin progress bar, above a WebView that takes the rest of the height. The InterstitialWebBrowser
 * registered through LaggingActivity.start arrives in onLaunch, which builds the views and then
 * calls browser.onOpen so the browser can finish this activity later. The browser's URL is loaded
 * on the first onStart of each instance. The options menu repeats the four buttons. Page callbacks
 * from PageClient drive the progress bar and the forward button's state through updateNavigation.
 * onDestroy tears down the WebView and calls browser.onClose unless the instance is being
 * recreated.
 */
package com.ralnoro.ia.android.sdk;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class InterstitialWebActivity extends LaggingActivity {
    // The web view to which the embedded browser will navigate
    WebView webView;

    // Menu items for button bar. Created programmatically.
    private MenuItem backItem;

    /**
     * Only this item's enabled state is ever changed, by updateNavigation; it stays null until the
     * options menu has been built.
     */
    private MenuItem forwardItem;

    private MenuItem refreshItem;

    private MenuItem closeItem;

    // Paths of the bundled icon resources, loaded through the class loader.
    private final String iconBasePath = "com/ralnoro/ia/android/sdk/res/icons/";

    /**
     * These paths are looked up with the class loader rather than Android resources, so a missing
     * icon only leaves its button or menu item without an image.
     */
    private final String forwardIconPath = iconBasePath + "ic_menu_forward.png";

    private final String backIconPath = iconBasePath + "ic_menu_back.png";

    private final String refreshIconPath = iconBasePath + "ic_menu_refresh.png";

    private final String closeIconPath = iconBasePath + "btn_close_normal.png";

    // The following are some widgets of the main screen
    private ImageView backButton;

    /**
     * The only button whose look follows the history: updateNavigation dims it or hides it when
     * there is no forward page.
     */
    private ImageView forwardButton;

    private ImageView refreshButton;

    private ImageView closeButton;

    /**
     * Set up in onLaunch as a horizontal bar; the page callbacks show it, reset it and hide it,
     * and the chrome client fills it with the load progress from 0 to 100.
     */
    private ProgressBar progressBar;

    // The browser object that launched this activity.
    InterstitialWebBrowser browser = null;

    // True if needs a navigation.
    boolean needsLoad = true;

    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The page is done, so the bar is hidden and the forward state is refreshed, since
            // navigation may have changed the history.
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            updateNavigation();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Resetting to 0 keeps the previous page's final progress from showing while the new
            // one begins.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * This overload takes a request and an error object. It also fires for failed
         * sub-resources; only a failed page raises the dialog.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // Progress is hidden and navigation refreshed for every error, including failed
            // sub-resources of a page that otherwise loads.
            progressBar.setVisibility(View.INVISIBLE);
            updateNavigation();
            if (request.isForMainFrame()) showLoadError(
                error.getErrorCode(),
                error.getDescription().toString(),
                request.getUrl().toString()
            );
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load the URL itself; returning true means the
            // WebView does not load it.
            Uri navigationUri = request.getUrl();
            String scheme = navigationUri.getScheme();
            // Let the web view handle http and https urls.
            if (scheme.equals("http") || scheme.equals("https")) return false;

            // Try to open anything else with the appropriate system application (tel: links, for example).
            try {
                // If no application handles the URI, startActivity throws; the exception is
                // ignored and the link simply does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, navigationUri);
                InterstitialWebActivity.this.startActivity(intent);
            } catch (Exception error) {
            }
            return true;
        }
    }

    ;

    /**
     * Update the forward button and menu item to reflect whether the web view can go forward.
     */
    private void updateNavigation() {
        // The menu item only exists once the options menu has been created
        if (forwardItem != null) forwardItem.setEnabled(webView.canGoForward());
        // In honeycomb, use the "alpha channel" as a hint instead of binary disable.
        if (Honeycomb.running()) {
            // A dimmed forward button stays clickable, but goForward checks canGoForward, so a tap
            // then does nothing.
            Honeycomb.setViewAlpha(forwardButton, (webView.canGoForward() ? 1 : 0.6f));
        } else {
            // Fallback for pre-Honeycomb: hide the button instead.
            // NOTE: ONLY the forward button is optional in this way.
            forwardButton.setVisibility((webView.canGoForward() ? View.VISIBLE : View.INVISIBLE));
        }
    }

    private void goBack() {
        // With no history left, back leaves the browser, as with the system back key.
        if (webView.canGoBack()) webView.goBack();
        else finish();
    }

    private void goForward() {
        if (webView.canGoForward()) webView.goForward();
    }

    private Drawable loadIcon(String resourcePath) {
        ClassLoader classLoader = getClassLoader();
        // try-with-resources closes the stream on every path; a null stream means the resource is
        // not on the class path, and the method then returns null.
        try (InputStream inputStream = classLoader.getResourceAsStream(resourcePath)) {
            if (inputStream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                return new BitmapDrawable(getResources(), bitmap);
            }
        } catch (IOException e) {
            // Only closing failed; there is no icon to return.
        }
        return null;
    }

    // Reload the web view
    private void reload() {
        webView.reload();
    }

    /**
     * Show an alert when a page fails to load.
     */
    private void showLoadError(int code, String description, String url) {
        // The dialog shows only the description as its message; it cannot be cancelled, so the OK
        // button, which has no listener, is the way to dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cannot load web page");
        builder.setMessage(description);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    void onLaunch(Bundle savedInstanceState, Object retained) {
        // LaggingActivity passes the object registered with start, which
        // InterstitialWebBrowser.show sets to the browser itself.
        this.browser = (InterstitialWebBrowser) retained;

        // Hide the action bar.
        Honeycomb.showActionBar(this, false);
        backButton = new ImageView(this);
        // A generated ID is needed because the forward button is placed RIGHT_OF this button and
        // the progress bar BELOW it; the forward button needs one for the refresh button, while
        // refresh and close are not referenced and get none.
        backButton.setId(View.generateViewId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Margins here are raw pixels, not dips, so the gap between buttons shrinks on denser
        // screens.
        params.setMargins(10, 0, 10, 0);
        backButton.setLayoutParams(params);
        backButton.setImageDrawable(loadIcon(backIconPath));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        forwardButton = new ImageView(this);
        forwardButton.setId(View.generateViewId());
        RelativeLayout.LayoutParams forwardParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        forwardParams.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
        forwardParams.setMargins(10, 0, 10, 0);
        forwardButton.setLayoutParams(forwardParams);
        forwardButton.setImageDrawable(loadIcon(forwardIconPath));
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goForward();
            }
        });

        refreshButton = new ImageView(this);
        RelativeLayout.LayoutParams refreshParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        refreshParams.addRule(RelativeLayout.RIGHT_OF, forwardButton.getId());
        refreshParams.setMargins(10, 0, 10, 0);
        refreshButton.setLayoutParams(refreshParams);
        refreshButton.setImageDrawable(loadIcon(refreshIconPath));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
            }
        });

        closeButton = new ImageView(this);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(closeParams);
        closeButton.setImageDrawable(loadIcon(closeIconPath));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 8 px tall, with a top margin of -4 that pulls it up so it overlaps the bottom edge of
        // the button row.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            8);
        progressParams.addRule(RelativeLayout.BELOW, backButton.getId());
        progressParams.setMargins(0, -4, 0, 0);
        progressBar.setLayoutParams(progressParams);

        RelativeLayout buttonBar = new RelativeLayout(this);
        RelativeLayout.LayoutParams buttonBarLayout = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        buttonBar.setLayoutParams(buttonBarLayout);
        buttonBar.addView(backButton);
        buttonBar.addView(forwardButton);
        buttonBar.addView(refreshButton);
        buttonBar.addView(closeButton);
        buttonBar.addView(progressBar);

        // JavaScript is enabled and may open windows; the wide viewport, overview mode on
        // Honeycomb and built-in zoom let desktop-width pages fit and be zoomed.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        Honeycomb.setLoadWithOverviewMode(webView);
        // Height 0 with weight 1 makes the WebView fill whatever the vertical LinearLayout leaves
        // below the button bar.
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });

        // Nothing is loaded yet, so this sets the forward button to its dimmed or hidden state
        // before the layout first appears.
        updateNavigation();

        LinearLayout mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);
        mainView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mainView.addView(buttonBar);
        mainView.addView(webView);
        // browser.onOpen must follow the layout so the browser only holds an activity that is
        // fully built; from then on browser.close can finish it.
        setContentView(mainView, mainView.getLayoutParams());

        // Activity is open, this is the first time the browser is aware of the new activity.
        browser.onOpen(this);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each call to this method adds four new items and replaces the stored references, and the
        // identity checks in onMenuItemSelected use the latest ones.
        backItem = menu.add("Back");
        backItem.setIcon(loadIcon(backIconPath));
        forwardItem = menu.add("Forward");
        forwardItem.setIcon(loadIcon(forwardIconPath));
        refreshItem = menu.add("Refresh");
        refreshItem.setIcon(loadIcon(refreshIconPath));
        closeItem = menu.add("Close");
        closeItem.setIcon(loadIcon(closeIconPath));
        updateNavigation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // browser is null only when LaggingActivity.onCreate found no registered data and finished
        // without calling onLaunch, and then webView was never created.
        if (browser != null) {
            // Stop the browser and sever the client connection to avoid any lingering callbacks.
            webView.stopLoading();
            // Removing the client stops PageClient callbacks from touching the progress bar and
            // forward button after they are gone.
            webView.setWebViewClient(null);
            webView.destroy();
            // softDestroy is set in onSaveInstanceState during a configuration change; the browser
            // then keeps its state for the recreated instance and its delegate is not told of a
            // close.
            if (!softDestroy) browser.onClose();
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Items are matched by identity against the ones stored in onCreateOptionsMenu, because
        // they are added without IDs.
        if (item == backItem) {
            goBack();
            return true;
        }
        if (item == forwardItem) {
            goForward();
            return true;
        }
        if (item == refreshItem) {
            reload();
            return true;
        }
        if (item == closeItem) {
            finish();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item also finishes the activity, but the event still goes on to the superclass.
        if(item.getItemId()== android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Load the url the first time the activity starts.
        if (needsLoad) {
            // The flag is cleared before loading so a restart of this instance does not reload; a
            // recreated instance starts with it set and loads the browser's URL again.
            needsLoad = false;
            webView.loadUrl(browser.getUrl());
        }
    }

}
