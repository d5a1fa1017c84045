package resources;

import dk.solnetra.drb.plain.R;

/**
 * Overlay layout inflated by GenericWebView and PensionsInfoWebViewSso, holding toolbar and WebView
 * container.
 */
public abstract class ViewIds {
  public static int webviewLayout = R.layout.webview_layout;
}
