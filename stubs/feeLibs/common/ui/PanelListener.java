/*
 * Stands in for the SMS billing SDK (feeLibs), which is not available.
 * Only the members the game's store (com.obvilio.game.StoreScreen) uses.
 */
package feeLibs.common.ui;

/**
 * What an {@link IntroPanel} asks of the game.
 */
public interface PanelListener {

    /** The player chose to download the game shown. */
    void openQqGameUrl();

    /** The player left the panel. */
    void exitGame();

    /** Same key codes as {@link DialogListener#mapKeyToCode()}. */
    int mapKeyToCode();
}
