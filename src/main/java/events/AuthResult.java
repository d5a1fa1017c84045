package events;

/**
 * Told when the wallet's data changes.
 */
public interface AuthResult {
    void onChanged();
}
