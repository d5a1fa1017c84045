package dk.solnetra.relationsbank.xpays;

/**
 * Told when the wallet's data changes.
 */
public interface DataChangedCallback {
    void onChanged();
}
