/*
 * Holds one lazily created shared instance with small index-based scale, threshold and cooldown
 * tables, random percentage rolls, battle slot coordinate layouts and code classification helpers,
 * plus two static Hashtable registries keyed by boxed int ids. Callers must keep indexes in range:
 * 0 or 1 for the five scale tables, 0 to 2 for thresholds, cooldowns, bonus and penalty counts.
 * Otherwise an ArrayIndexOutOfBoundsException follows. Slot positions go from pickSlotCoords,
 * which picks one of three layout builders, into the shared slotBuffer returned by computeSlots
 * and fillSlots. setSlots filters a caller's ids into selectedSlots, and getSlotCount and
 * loadSlotDefinition later read them back.
 */
package com.obvilio.game;

import com.obvilio.db.DataManager;
import com.obvilio.db.SkillData;
import com.obvilio.engine.TileMap;
import com.obvilio.util.RandomUtil;
import java.util.Hashtable;

public class GameConfig2 {
    /**
     * Created on the first getGameConfig call. The private constructor makes that method the only
     * way to obtain an instance.
     */
    private static GameConfig2 instance;

    /**
     * The scale tables are paired by index. scaleWidth and scaleSize multiply by their entry
     * directly. scaleHeight and scaleOffset divide the product by ten. scalePercent treats its
     * entry as a percentage.
     */
    private static final int[] widthFactors = {12, 8};
    private static final int[] heightFactors = {23, 18};
    private static final int[] sizeFactors = {9, 10};
    private static final int[] percentScales = {120, 150};
    private static final int[] offsetFactors = {25, 20};
    /**
     * Each of these four tables has three entries, so their getters accept index 0 to 2.
     */
    private static final int[] thresholds = {95, 80, 90};
    private static final int[] cooldowns = {5, 3, 5};
    private static final int[] bonusCounts = {3, 0, 0};
    private static final int[] penaltyCounts = {2, 0, 0};

    /**
     * computeSlots and fillSlots both overwrite and return this same array, so a caller that keeps
     * the result sees it change on the next call.
     */
    private int[] slotBuffer = new int[3];
    private int slotCount;
    /**
     * setSlots writes into this fixed three-element array, so callers must pass at most three ids
     * other than -1.
     */
    private int[] selectedSlots = new int[3];

    public static final int[][] stageTable = {
        {10, 17, 19, 18, 16, 13, 10, 11, 12, 10, 15, 22},
        {10, 13, 15, 14, 12, 17, 10, 10, 11, 10, 16, 0},
        {0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0},
        {0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0},
        {1, 1, 0, 1, 1, 3, 1, 1, 2, 1, 1, 1}
    };

    /**
     * Maps ids 1 to 10 onto 150 to 159. lookupCode scans it linearly, so id 4 yields 153.
     */
    private static int[][] idCodeTable = {
        {1, 150}, {2, 151}, {3, 152}, {4, 153}, {5, 154},
        {6, 155}, {7, 156}, {8, 157}, {9, 158}, {10, 159}
    };
    private static int[][] idCodeTableBackup = {
        {1, 150}, {2, 151}, {3, 152}, {4, 153}, {5, 154},
        {6, 155}, {7, 156}, {8, 157}, {9, 158}, {10, 159}
    };

    /**
     * Static, so every caller shares the same maps. Lookups box the int id into an Integer, which
     * compares by value, so equal ids always hit the same entry.
     */
    public static Hashtable objectRegistry = new Hashtable();
    public static Hashtable engineRegistry = new Hashtable();

    private GameConfig2() {
    }

    public static final GameConfig2 getGameConfig() {
        if (instance == null) {
            instance = new GameConfig2();
        }
        return instance;
    }

    public final int scaleWidth(int index, int value) {
        return value * widthFactors[index];
    }

    public final int scaleHeight(int index, int value) {
        // Integer division truncates. Index 0 with value 7 gives 7*23 = 161, and 161/10 = 16.
        return value * heightFactors[index] / 10;
    }

    public final int scaleSize(int index, int value) {
        return value * sizeFactors[index];
    }

    public final int scalePercent(int index, int value) {
        // Multiplies before dividing to keep precision. Index 1 with value 7 gives 150*7 = 1050,
        // and 1050/100 = 10.
        return percentScales[index] * value / 100;
    }

    public final int scaleOffset(int index, int value) {
        // Index 0 with value 3 gives 3*25 = 75, and 75/10 = 7.
        return value * offsetFactors[index] / 10;
    }

    public final int getThreshold(int index) {
        return thresholds[index];
    }

    public final int getComplement(int index) {
        // Index 1 gives 100 - 80 = 20.
        return 100 - thresholds[index];
    }

    public final int getCooldown(int index) {
        return cooldowns[index];
    }

    public final int getBonusCount(int index) {
        return bonusCounts[index];
    }

    public final int getPenaltyCount(int index) {
        return penaltyCounts[index];
    }

    /**
     * The comparison is strict, so a roll equal to threshold returns false.
     */
    public final boolean isRollAbove(int threshold, boolean flag) {
        return RandomUtil.nextInt(100, true) > threshold;
    }

    /**
     * The comparison is strict, so a roll equal to threshold returns false.
     */
    public final boolean isRollBelow(int threshold, boolean flag) {
        return RandomUtil.nextInt(100, true) < threshold;
    }

    public final boolean isChanceHit(int chance, boolean flag) {
        return RandomUtil.nextInt(100, true) < chance;
    }

    /**
     * Returns true for an empty array and stops at the first code inside the special range.
     */
    public final boolean areAllClear(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            if (isSpecialRange(codes[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both bounds are exclusive, so the accepted codes are 66 through 72.
     */
    public static final boolean isSpecialRange(int code) {
        return code > 65 && code < 73;
    }

    /**
     * Integer math, so 5 gives 750/100 = 7.
     */
    public final int scaleTo150Percent(int value) {
        return value * 150 / 100;
    }

    /**
     * Copies the three ints of the chosen primary-layout row into slotBuffer. Every layout row has
     * exactly three entries, matching slotBuffer's length.
     */
    public final int[] computeSlots(int index, int value) {
        System.arraycopy(pickSlotCoords(true, index, value), 0, slotBuffer, 0, slotBuffer.length);
        return slotBuffer;
    }

    /**
     * When primary is true, the base point is 192,224 and the layout is C for value 3, otherwise
     * B. When primary is false, the base is 48,144 with layout A. index must exist in the chosen
     * layout, and layout B has only two rows, so index 2 throws there.
     */
    public final int[] pickSlotCoords(boolean primary, int index, int value) {
        int baseX = primary ? 192 : 48;
        int baseY = primary ? 224 : 144;

        int[][] coords;
        if (primary) {
            if (value == 3) {
                coords = buildLayoutC(baseX, baseY);
            } else {
                coords = buildLayoutB(baseX, baseY);
            }
        } else {
            coords = buildLayoutA(baseX, baseY);
        }
        return coords[index];
    }

    /**
     * Rows are offsets from the base point. With the non-primary base 48,144, row 1 becomes
     * 112,128 and row 2 becomes 32,192.
     */
    public int[][] buildLayoutA(int x, int y) {
        return new int[][]{
            {x, y, 2},
            {x + 64, y - 16, 1},
            {x - 16, y + 48, 0}
        };
    }

    /**
     * Only two rows. With the primary base 192,224 they resolve to 176,256 and 224,224.
     */
    public int[][] buildLayoutB(int x, int y) {
        return new int[][]{
            {x - 16, y + 32, 0},
            {x + 32, y, 1}
        };
    }

    public int[][] buildLayoutC(int x, int y) {
        return new int[][]{
            {208, 256, 2},
            {224, 208, 1},
            {176, 272, 0}
        };
    }

    public final int[] fillSlots(int index, int value) {
        System.arraycopy(pickSlotCoords(false, index, value), 0, slotBuffer, 0, slotBuffer.length);
        return slotBuffer;
    }

    public final int getSlotCount() {
        return slotCount;
    }

    /**
     * index should be below getSlotCount. Entries beyond it may still hold ids from an earlier
     * setSlots call.
     */
    public final SkillData loadSlotDefinition(int index) {
        int id = selectedSlots[index];
        return DataManager.getInstance().getSkill(id);
    }

    /**
     * Compacts entries other than -1 to the front, keeping their order. {5, -1, 9} gives
     * selectedSlots 5, 9 and slotCount 2. Positions past the new count are not cleared.
     */
    public final void setSlots(int[] slots) {
        int length = slots.length;
        slotCount = 0;
        for (int i = 0; i < length; i++) {
            if (slots[i] != -1) {
                selectedSlots[slotCount++] = slots[i];
            }
        }
    }

    /**
     * Values of 1 or less pass through unchanged. Above 1 the checks run in order: the special
     * range 66 to 72 gives 5, then 57 gives 3, then 51 or 52 gives 4, and anything else gives 2.
     * For example, 70 gives 5 and 10 gives 2.
     */
    public static final int classifyKind(int value) {
        if (value > 1) {
            if (isSpecialRange(value)) {
                return 5;
            } else if (isKindThree(value)) {
                return 3;
            } else if (isKindFour(value)) {
                return 4;
            } else {
                return 2;
            }
        }
        return value;
    }

    /**
     * False only for 1 and 66.
     */
    public static final boolean isNotSpecialCode(int code) {
        switch (code) {
            case 1:
            case 66:
                return false;
            default:
                return true;
        }
    }

    public static final boolean isKindFour(int code) {
        switch (code) {
            case 51:
            case 52:
                return true;
            default:
                return false;
        }
    }

    public static final boolean isKindThree(int code) {
        switch (code) {
            case 57:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the first matching code, or -1 when the id is absent (for example 11).
     */
    public final int lookupCode(int code) {
        int length = idCodeTable.length;
        for (int i = 0; i < length; i++) {
            if (idCodeTable[i][0] == code) {
                return idCodeTable[i][1];
            }
        }
        return -1;
    }

    /**
     * A missing id yields null. An entry that is not a Scene makes the cast throw
     * ClassCastException.
     */
    public static final Scene getScene(int id) {
        return (Scene) objectRegistry.get(new Integer(id));
    }

    public static final Object getObject(int id) {
        return objectRegistry.get(new Integer(id));
    }

    public static final TileMap getEngineObject(int id) {
        return (TileMap) engineRegistry.get(new Integer(id));
    }

    public static Hashtable getObjectRegistry() {
        return objectRegistry;
    }

    public static void removeObject(int id) {
        objectRegistry.remove(new Integer(id));
    }

    public static void removeEngineObject(int id) {
        engineRegistry.remove(new Integer(id));
    }

    public static Hashtable getEngineRegistry() {
        return engineRegistry;
    }

    public static boolean enterScene(GameState state, int sceneId) {
        return Scene.enter(state, sceneId);
    }
}
