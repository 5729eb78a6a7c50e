/*
 * Holds at most one running ScriptQueue in a single shared instance. startScript installs a queue
 * only when none is active, tickScript runs it and handleEvent hands it an event. stopScript or
 * clearScript drop it so another can start.
 */
package com.obvilio.game;

import com.obvilio.script.ScriptBase;
import com.obvilio.script.ScriptReader;

/**
 * Singleton holding the one script queue that is currently running.
 */
public class ScriptManager {

    private static ScriptManager instance;

    private ScriptQueue currentScript;

    private ScriptManager() {
    }

    public static final ScriptManager getScriptManager() {
        // The instance is created on the first call, and later calls return that same object.
        if (instance == null) {
            instance = new ScriptManager();
        }
        return instance;
    }

    public final boolean startScript(ScriptReader[] scripts, ScriptBase owner) {
        // An active queue is never replaced; false tells the caller the new scripts were ignored.
        if (currentScript == null) {
            currentScript = new ScriptQueue(scripts, owner);
            return true;
        }
        return false;
    }

    public final void stopScript() {
        currentScript = null;
    }

    public final void clearScript() {
        currentScript = null;
    }

    public final void handleEvent(ScriptBase event) {
        if (currentScript != null) {
            currentScript.setBridge(event);
        }
    }

    public final boolean isScriptRunning() {
        return currentScript != null;
    }

    public final void tickScript() {
        if (currentScript != null) {
            currentScript.run();
        }
    }

    public final void sendInput(int input) {
        // Callers must check isScriptRunning first, because a null queue here throws
        // NullPointerException.
        currentScript.jumpTo(input);
    }

    public ScriptQueue getScript() {
        return currentScript;
    }
}
