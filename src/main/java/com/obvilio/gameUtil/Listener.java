package com.obvilio.gameUtil;

/**
 * Callback with two outcomes: a choice carrying an int, or a dismissal.
 */
public interface Listener {
    void onChoice(int i);

    void onDismiss();
}
