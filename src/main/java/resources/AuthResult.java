package resources;

import dk.solnetra.drb.plain.R;

/**
 * Resource ids of the overlay's toolbar, WebView container and close item.
 */
public abstract class AuthResult {
  public static int toolbar = R.id.toolbar;
  public static int webviewContainer = R.id.webview_container;
  public static int closeItem = R.id.close_item;
}
