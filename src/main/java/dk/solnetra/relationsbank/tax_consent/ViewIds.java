/*
 * Holds the resource ids TaxConsentPlugin looks up in its overlay: cancel item, WebView container
 * and toolbar.
 */
package dk.solnetra.relationsbank.tax_consent;

public abstract class ViewIds {
  public static int cancelMenuItemId = R.id.cancel_menu_item;
  public static int webViewContainerId = R.id.web_view_container;
  public static int toolbarId = R.id.toolbar;
}
