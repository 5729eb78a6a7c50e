/*
 * Stands in for the SMS billing SDK (feeLibs), which is not available.
 * Only the members the game's store (com.obvilio.game.StoreScreen) uses.
 */
package feeLibs.common;

/**
 * Receives the outcome of a billing SMS.
 */
public interface SmsListener {

    /** The SMS was sent and paid; {@code message} may be empty. */
    void onSmsResult(int code, String message);

    /** The SMS could not be sent (no payment); {@code message} may be null. */
    void showSmsMessage(int index, String message);
}
