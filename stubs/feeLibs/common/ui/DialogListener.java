/*
 * Stands in for the SMS billing SDK (feeLibs), which is not available.
 * Only the members the game's store (com.obvilio.game.StoreScreen) uses.
 */
package feeLibs.common.ui;

/**
 * What a {@link FeeDialog} asks of the game.
 */
public interface DialogListener {

    /** The player accepted the offer: send the billing SMS. */
    void sendPurchaseSms();

    /** The player acknowledged the result page; {@code ok} tells whether it was paid. */
    void onDialogChoice(boolean ok);

    /** The player left the dialog without buying. */
    void closeDialog();

    /**
     * The key held now: 0 confirm, 1 back, 2 up, 3 down, 4 left, 5 right,
     * anything else for no key.
     */
    int mapKeyToCode();
}
