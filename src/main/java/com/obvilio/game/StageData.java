/*
 * Describes one stage entry parsed by readStage: id, scroll deltas, variant, either condition data
 * or four offsets, trigger mode, six optional extra bytes and a list of ConditionSet scripts. The
 * sign of variant decides which layout follows. Non-negative variants carry five status bytes and
 * up to three conditions. Negative ones carry four offsets that are shifted by the scroll deltas
 * as they are read. getActiveScript picks the ConditionSet to run lazily and repeats the choice
 * only after markPending.
 */
package com.obvilio.game;

import com.obvilio.script.ScriptReader;
import com.obvilio.util.DataReader;
import java.io.InputStream;

public class StageData {
    private boolean paused;
    private int stageId;
    private int scrollDx;
    private int scrollDy;
    private int variant;
    private boolean[] conditionFlags;
    private byte[] conditionValues;
    private byte[] statusBytes;
    private short[] offsetArray;
    private int triggerMode;
    private byte[] extraBytes;
    private ConditionSet[] scripts;
    private ConditionSet bestScript;
    private int scriptCount;
    private boolean pendingRefresh;

    public final boolean isPaused() {
        return paused;
    }

    public final void resume() {
        paused = false;
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Each enabled condition i compares the first saved value with conditionValues[i] using
     * operator i: 0 means greater, 1 equal, 2 less. A saved value of 5 with condition 0 set to 3
     * and condition 2 set to 8 passes. If no condition is enabled, the method passes.
     * conditionFlags exists only for variant >= 0.
     */
    public final boolean checkConditions() {
        int[] values = SaveState.getInstance().getValues();
        for (int i = 0; i < 3; i++) {
            if (conditionFlags[i] && !compareCondition(values[0], conditionValues[i], i)) {
                return false;
            }
        }
        return true;
    }

    private final boolean compareCondition(int actual, int expected, int op) {
        switch (op) {
            case 0:
                return actual > expected;
            case 1:
                return actual == expected;
            case 2:
                return actual < expected;
            default:
                return false;
        }
    }

    public final short[] getOffsets() {
        return offsetArray;
    }

    /**
     * Entries 0 and 1 get scrollDx and entries 2 and 3 get scrollDy. {0, 16, 0, 8} with dx 32 and
     * dy 64 becomes {32, 48, 64, 72}.
     */
    private final void applyOffsets() {
        offsetArray[0] += scrollDx;
        offsetArray[1] += scrollDx;
        offsetArray[2] += scrollDy;
        offsetArray[3] += scrollDy;
    }

    public final int getTriggerMode() {
        return triggerMode;
    }

    public final byte[] getExtraBytes() {
        return extraBytes;
    }

    public final void markPending() {
        pendingRefresh = true;
    }

    /**
     * Starting at -1 lets any non-negative status win. Ties keep the earlier script because the
     * comparison is strict, and scripts with negative status are never chosen. If none passes
     * checkAll, bestScript stays null. The choice is cached until markPending is called again.
     */
    private final void selectBestScript() {
        if (pendingRefresh) {
            pendingRefresh = false;
            bestScript = null;
            byte bestStatus = -1;
            int length = scripts.length;
            for (int i = 0; i < length; i++) {
                if (scripts[i].getStatus() > bestStatus && scripts[i].checkAll()) {
                    bestStatus = scripts[i].getStatus();
                    bestScript = scripts[i];
                }
            }
        }
    }

    /**
     * An empty array and a null array both come back as null.
     */
    public ConditionSet[] getScripts() {
        return scripts != null && scripts.length != 0 ? scripts : null;
    }

    public final ScriptReader[] getActiveScript() {
        selectBestScript();
        return bestScript == null ? null : bestScript.getScripts();
    }

    public final int getScriptCount() {
        return scriptCount;
    }

    public final int getStageId() {
        return stageId;
    }

    public final int getScrollDx() {
        return scrollDx;
    }

    public final int getScrollDy() {
        return scrollDy;
    }

    /**
     * statusBytes exists only when variant >= 0. For negative variants these three getters would
     * read a null array.
     */
    public final int getFirstStatus() {
        return statusBytes[0];
    }

    public final boolean isFlippedX() {
        return statusBytes[3] == 1;
    }

    public final boolean isFlippedY() {
        return statusBytes[4] == 1;
    }

    public final int getVariant() {
        return variant;
    }

    /**
     * The stream must hold, in order: an int id, three shorts, the variant-specific block, the
     * trigger byte, the extra-bytes flag, the script count byte and each ConditionSet. Any
     * exception prints a stack trace and returns null, so callers must check the result.
     */
    public static final StageData readStage(InputStream stream) {
        try {
            StageData stage = new StageData();
            stage.stageId = DataReader.readInt(stream);
            stage.scrollDx = DataReader.readShort(stream);
            stage.scrollDy = DataReader.readShort(stream);
            stage.variant = DataReader.readShort(stream);
            if (stage.variant >= 0) {
                stage.statusBytes = new byte[5];
                stream.read(stage.statusBytes);
                stage.conditionFlags = new boolean[3];
                stage.conditionValues = new byte[3];
                for (int i = 0; i < 3; i++) {
                    stage.conditionFlags[i] = DataReader.readBoolean(stream);
                    if (stage.conditionFlags[i]) {
                        stage.conditionValues[i] = DataReader.readByte(stream);
                    }
                }
            } else {
                stage.offsetArray = new short[4];
                for (int i = 0; i < 4; i++) {
                    stage.offsetArray[i] = DataReader.readShort(stream);
                }
                // Offsets are stored already shifted, so getOffsets returns the adjusted values.
                stage.applyOffsets();
            }

            stage.triggerMode = DataReader.readByte(stream);
            if (DataReader.readBoolean(stream)) {
                stage.extraBytes = new byte[6];
                stream.read(stage.extraBytes);
            }

            // A negative count makes the array allocation throw, and the catch below turns that
            // into a null result.
            byte count = DataReader.readByte(stream);
            stage.scripts = new ConditionSet[count];
            for (int i = 0; i < count; i++) {
                stage.scripts[i] = ConditionSet.read(stream);
            }
            // Makes the first getActiveScript call choose a script.
            stage.markPending();
            return stage;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private StageData() {
    }
}
