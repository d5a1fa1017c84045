/*
 * Holds the layout resource id that TaxConsentPlugin inflates as its overlay.
 */
package dk.solnetra.relationsbank.tax_consent;

public abstract class LayoutIds {
  public static int layoutId = R.layout.activity_tax_consent;
}
