package dk.solnetra.relationsbank.xpays;

/**
 * The event XpaysPlugin sends when the wallet's data changes, and the key of its payload.
 */
public abstract class XpaysEvents {
    public static String DATA_CHANGED = "onDataChanged";
    public static String EVENT_KEY = "event";
}
