package resources;

import dk.solnetra.drb.plain.R;

/**
 * Menu inflated into the overlay toolbar. It contains the close item.
 */
public abstract class MenuIds {
  public static int webviewMenu = R.menu.webview_menu;
  public static int toolbarMenu = R.menu.webview_menu;
}
