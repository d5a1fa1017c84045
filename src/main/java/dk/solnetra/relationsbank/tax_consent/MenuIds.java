/*
 * Holds the menu resource id inflated into TaxConsentPlugin's overlay toolbar.
 */
package dk.solnetra.relationsbank.tax_consent;

 public abstract class MenuIds {
  public static int menuId = R.menu.tax_consent_menu;
}
