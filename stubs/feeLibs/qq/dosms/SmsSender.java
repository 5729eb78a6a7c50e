/*
 * Stands in for the SMS billing SDK (feeLibs), which is not available.
 * Only the members the game's store (com.obvilio.game.StoreScreen) uses.
 */
package feeLibs.qq.dosms;

import feeLibs.common.SmsListener;

/**
 * Sends billing SMS. No message leaves the phone: every send is reported
 * to the listener as failed, so nothing is ever paid for.
 */
public final class SmsSender {

    /**
     * Only a test sets this, to see what the game does with a paid answer.
     * The game itself never touches it.
     */
    public static boolean paid = false;

    private SmsSender() {
    }

    /**
     * Reports the outcome of sending {@code text} to {@code number}
     * to {@code listener}, at once.
     */
    public static void send(String number, String text, SmsListener listener) {
        if (listener == null) {
            return;
        }
        if (paid) {
            listener.onSmsResult(0, "");
        } else {
            listener.showSmsMessage(0, null);
        }
    }
}
