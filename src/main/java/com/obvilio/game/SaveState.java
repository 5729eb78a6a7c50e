/*
 * Holds one run's progress as a lazily created singleton. The state covers one Hero per map entry,
 * gold, item, tally and material counts capped at 99, flag and owned sets, unlocked and cleared
 * unit marks, and a saved player position. Each count array and boolean set keeps a cached summary
 * list, either index/count pairs or set indices. That list is rebuilt only after a change marks it
 * stale. save and loadAll stream every field in one fixed order with no lengths, so both must see
 * arrays of the same sizes. A small settings record (level, rank, bonus) is kept apart in
 * RecordStorage record 2 and re-applied on load.
 */
package com.obvilio.game;

import com.obvilio.db.DataManager;
import com.obvilio.util.RecordStorage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SaveState {
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static SaveState instance;
    /**
     * One Hero per map entry; a unit's position in this array is the index used by unlocked,
     * cleared and selected.
     */
    private Hero[] units;
    private byte[] tallies;
    private byte[][] tallyPairs;
    private byte[] materials;
    private byte[][] materialPairs;
    /**
     * Each valid flag says whether its cached list matches its source array. Setters clear it, and
     * the refresh methods rebuild the list and set it again.
     */
    private boolean materialPairsValid;
    private boolean tallyPairsValid;
    private int gold;
    public boolean[] flags;
    private byte[] flagIndices;
    private boolean flagsValid;
    /**
     * Three ints that are saved, loaded and zeroed together.
     */
    public int[] values;
    public boolean[] owned;
    private byte[] ownedIndices;
    private boolean ownedValid;
    private byte[] items;
    private byte[][] itemPairs;
    private boolean itemPairsValid;
    private boolean[] unlocked;
    private int selected;
    /**
     * After loadAll, holds the saved scene id; targetY, targetZ and targetW hold the saved pixel
     * position and state.
     */
    public int targetX;
    public int lastSelected;
    private int targetY;
    private int targetZ;
    private int targetW;
    private boolean[] cleared;
    private Vector pending;
    /**
     * Static settings shared by the whole class. saveSettings writes playerLevel, rank and
     * hasBonus to record 2; difficulty is not written.
     */
    public static byte playerLevel;
    public static byte difficulty;
    public static byte rank;
    public static boolean hasBonus;
    private static RecordStorage storage;
    // 存档预览：游戏时间的小时和分钟、队伍成员、剧情进度（loadPreviewPlayTime/loadPreviewParty/loadPreviewStory 读入）
    public static int previewHours;
    public static int previewMinutes;
    public static boolean[] previewParty;
    public static int previewStory;
    // 道具48的效果剩余帧数，不存档
    public int itemTimer;

    /**
     * On the first call, array sizes are fixed from the DataManager counts available at that
     * moment.
     */
    public static SaveState getInstance() {
        if (instance == null) {
            instance = new SaveState();
            instance.initArrays();
        }
        return instance;
    }

    /**
     * items, tallies and flags get count plus one slots, so an id equal to the count indexes
     * directly. materials gets 49 and owned 69 slots beyond count plus one.
     */
    private final void initArrays() {
        DataManager dm = DataManager.getInstance();
        int mapCount = dm.getMaps().size();
        this.units = new Hero[mapCount];
        for (int i = 0; i < mapCount; ++i) {
            this.units[i] = Hero.create(i);
        }
        this.unlocked = new boolean[mapCount];
        this.cleared = new boolean[mapCount];
        this.items = new byte[dm.getItemCount() + 1];
        this.tallies = new byte[dm.getShopCount() + 1];
        this.flags = new boolean[dm.getMissionCount() + 1];
        this.materials = new byte[dm.getMissionThingCount() + 1 + 49];
        this.owned = new boolean[dm.getNpcCount() + 1 + 69];
    }

    private SaveState() {
        this.values = new int[3];
        this.pending = new Vector();
    }

    // slot 3 shares the unit stored at index 1
    public final Hero getUnit(int idx) {
        if (idx == 3) {
            return this.units[1];
        }
        return this.units[idx];
    }

    public final int getUnitCount() {
        return this.units.length;
    }

    /**
     * Recomputes every unit's stats, then returns the internal array itself.
     */
    public final Hero[] getUnits() {
        for (int i = 0; i < this.units.length; ++i) {
            this.units[i].computeStats();
        }
        return this.units;
    }

    /**
     * Counts matching equip entries, not units, so a unit holding the id in two slots adds 2.
     */
    public final int countUnitsWithId(int id) {
        int count = 0;
        for (int i = 0; i < this.units.length; ++i) {
            for (int j = 0; j < this.units[i].getEquipIds().length; ++j) {
                if (this.units[i].getEquipIds()[j] != id) continue;
                ++count;
            }
        }
        return count;
    }

    public final int getGold() {
        return this.gold;
    }

    /**
     * Rejects the whole amount when the total would pass 999999; there is no partial top-up.
     * Example: gold 999990 plus 20 leaves gold at 999990. A negative n passes the check but adds
     * 0, so gold never drops here.
     */
    public final void addGold(int n) {
        if (this.gold + n > 999999) {
            return;
        }
        this.gold += n < 0 ? 0 : n;
    }

    public final void spendGold(int n) {
        // Subtracted without a floor; a result below zero is stored as is.
        this.gold -= n;
    }

    /**
     * Entries are signed bytes, and only values above zero count as held.
     */
    private final int countPositive(byte[] arr) {
        int n = 0;
        for (byte b : arr) {
            if (b <= 0) continue;
            ++n;
        }
        return n;
    }

    private final int countTrue(boolean[] arr) {
        int n = 0;
        for (boolean bl : arr) {
            if (!bl) continue;
            ++n;
        }
        return n;
    }

    public final void addTally(int idx) {
        // Stays in 0 to 99. The cache is marked stale only when the count actually changes.
        if (this.tallies[idx] >= 99) {
            return;
        }
        this.tallies[idx] = (byte) (this.tallies[idx] + 1);
        this.tallyPairsValid = false;
    }

    /**
     * Adds one at a time so the cap applies per step. Example: tally 97 with count 5 ends at 99.
     */
    public final void addTallies(int idx, int count) {
        int i = 0;
        while (i < count) {
            this.addTally(idx);
            ++i;
        }
    }

    public final void removeTallies(int idx, int count) {
        int i = 0;
        while (i < count) {
            this.removeTally(idx);
            ++i;
        }
    }

    public final void removeTally(int idx) {
        if (this.tallies[idx] <= 0) {
            return;
        }
        this.tallies[idx] = (byte) (this.tallies[idx] - 1);
        this.tallyPairsValid = false;
    }

    public final int getTally(int idx) {
        return this.tallies[idx];
    }

    public final byte[][] getTallyPairs() {
        this.refreshTallyPairs();
        return this.tallyPairs;
    }

    public final int tallyPairCount() {
        this.refreshTallyPairs();
        return this.tallyPairs.length;
    }

    /**
     * The pair array is reallocated only when the number of nonzero entries changes; otherwise it
     * is overwritten in place, so an array returned earlier can change contents. Example: tallies
     * {0,3,0,5} give {{1,3},{3,5}}. Indices are stored in signed bytes.
     */
    private final void refreshTallyPairs() {
        if (this.tallyPairsValid) {
            return;
        }
        this.tallyPairsValid = true;
        int nonZero = this.countPositive(this.tallies);
        if (this.tallyPairs == null || this.tallyPairs.length != nonZero) {
            this.tallyPairs = null;
            this.tallyPairs = new byte[nonZero][2];
        }
        int n = 0;
        byte[] src = this.tallies;
        byte[][] dst = this.tallyPairs;
        int n2 = src.length;
        int n3 = 0;
        while (n3 < n2) {
            if (src[n3] > 0) {
                dst[n][0] = (byte) n3;
                dst[n++][1] = src[n3];
            }
            ++n3;
        }
    }

    /**
     * Unlike tallies and items, each material change rebuilds the pair list at once instead of
     * waiting for the next read.
     */
    public final void addMaterial(int itemId) {
        if (this.materials[itemId] >= 99) {
            return;
        }
        this.materials[itemId] = (byte) (this.materials[itemId] + 1);
        this.materialPairsValid = false;
        this.refreshMaterialPairs();
    }

    public final void addMaterials(int itemId, int n) {
        int i = 0;
        while (i < n) {
            this.addMaterial(itemId);
            ++i;
        }
    }

    public final void removeMaterials(int itemId, int n) {
        int i = 0;
        while (i < n) {
            this.removeMaterial(itemId);
            ++i;
        }
    }

    public final void removeMaterial(int itemId) {
        if (this.materials[itemId] <= 0) {
            return;
        }
        this.materials[itemId] = (byte) (this.materials[itemId] - 1);
        this.materialPairsValid = false;
        this.refreshMaterialPairs();
    }

    /**
     * Example: 40 held leaves room for 59.
     */
    public final int remainingMaterialSpace(int itemId) {
        return 99 - this.getMaterialCount(itemId);
    }

    public final int getMaterialCount(int itemId) {
        return this.materials[itemId];
    }

    public final byte[][] getMaterialPairs() {
        this.refreshMaterialPairs();
        return this.materialPairs;
    }

    public final int materialPairCount() {
        this.refreshMaterialPairs();
        return this.materialPairs.length;
    }

    /**
     * Same rebuild scheme as refreshTallyPairs, over the materials array.
     */
    private final void refreshMaterialPairs() {
        if (this.materialPairsValid) {
            return;
        }
        this.materialPairsValid = true;
        int nonZero = this.countPositive(this.materials);
        if (this.materialPairs == null || this.materialPairs.length != nonZero) {
            this.materialPairs = null;
            this.materialPairs = new byte[nonZero][2];
        }
        int n = 0;
        byte[] src = this.materials;
        byte[][] dst = this.materialPairs;
        int n2 = src.length;
        int n3 = 0;
        while (n3 < n2) {
            if (src[n3] > 0) {
                dst[n][0] = (byte) n3;
                dst[n++][1] = src[n3];
            }
            ++n3;
        }
    }

    public final void setFlag(int idx) {
        this.flags[idx] = true;
        this.flagsValid = false;
    }

    public final void clearFlag(int idx) {
        this.flags[idx] = false;
        this.flagsValid = false;
    }

    public final byte[] getFlagIndices() {
        this.refreshFlagIndices();
        return this.flagIndices;
    }

    /**
     * Lists set flag indices in ascending order. Example: flags set at 2 and 6 give {2, 6}.
     */
    public final void refreshFlagIndices() {
        if (this.flagsValid) {
            return;
        }
        this.flagsValid = true;
        int nonZero = this.countTrue(this.flags);
        if (this.flagIndices == null || this.flagIndices.length != nonZero) {
            this.flagIndices = null;
            this.flagIndices = new byte[nonZero];
        }
        int n2 = 0;
        int n3 = this.flags.length;
        int n4 = 0;
        while (n4 < n3) {
            if (this.flags[n4]) {
                this.flagIndices[n2++] = (byte) n4;
            }
            ++n4;
        }
    }

    /**
     * Returns 0 when the entry is owned and 1 when it is not.
     */
    public final int getOwnedCode(int idx) {
        return 1 - (this.owned[idx] ? 1 : 0);
    }

    public final void setOwned(int itemId) {
        this.owned[itemId] = true;
        this.ownedValid = false;
    }

    public final void clearOwned(int itemId) {
        this.owned[itemId] = false;
        this.ownedValid = false;
    }

    public final byte[] getOwnedIndices() {
        this.refreshOwnedIndices();
        return this.ownedIndices;
    }

    public final void refreshOwnedIndices() {
        if (this.ownedValid) {
            return;
        }
        this.ownedValid = true;
        // Subtracting owned[0] keeps the array length in step with the loop below, which starts at
        // index 1.
        int nonZero = this.countTrue(this.owned) - (this.owned[0] ? 1 : 0);
        if (this.ownedIndices == null || this.ownedIndices.length != nonZero) {
            this.ownedIndices = null;
            this.ownedIndices = new byte[nonZero];
        }
        int n2 = 0;
        int n3 = this.owned.length;
        // index 0 is not collected
        int n4 = 1;
        while (n4 < n3) {
            if (this.owned[n4]) {
                this.ownedIndices[n2++] = (byte) n4;
            }
            ++n4;
        }
    }

    public final void addItem(int idx) {
        // Same 0 to 99 range and lazy cache marking as the tallies.
        if (this.items[idx] >= 99) {
            return;
        }
        this.items[idx] = (byte) (this.items[idx] + 1);
        this.itemPairsValid = false;
    }

    public final void addItems(int idx, int count) {
        int i = 0;
        while (i < count) {
            this.addItem(idx);
            ++i;
        }
    }

    public final void removeItem(int idx) {
        if (this.items[idx] <= 0) {
            return;
        }
        this.items[idx] = (byte) (this.items[idx] - 1);
        this.itemPairsValid = false;
    }

    public final void removeItems(int idx, int count) {
        int i = 0;
        while (i < count) {
            this.removeItem(idx);
            ++i;
        }
    }

    public final int getItemCount(int idx) {
        return this.items[idx];
    }

    public final byte[][] getItemPairs() {
        this.refreshItemPairs();
        return this.itemPairs;
    }

    public final int itemPairCount() {
        this.refreshItemPairs();
        return this.itemPairs.length;
    }

    /**
     * Counts distinct held item ids, not quantities, and returns those whose subtype is not 0.
     * Example: 5 held ids, 2 of them subtype 0, gives 3.
     */
    public final int countBattleItems() {
        int count = 0;
        this.refreshItemPairs();
        int i = 0;
        while (i < this.itemPairs.length) {
            if (DataManager.getInstance().getItem(this.itemPairs[i][0]).getSubType() == 0) {
                ++count;
            }
            ++i;
        }
        return this.itemPairs.length - count;
    }

    private final void refreshItemPairs() {
        if (this.itemPairsValid) {
            return;
        }
        this.itemPairsValid = true;
        int nonZero = this.countPositive(this.items);
        if (this.itemPairs == null || this.itemPairs.length != nonZero) {
            this.itemPairs = null;
            this.itemPairs = new byte[nonZero][2];
        }
        int n = 0;
        byte[] src = this.items;
        byte[][] dst = this.itemPairs;
        int n2 = src.length;
        int n3 = 0;
        while (n3 < n2) {
            if (src[n3] > 0) {
                dst[n][0] = (byte) n3;
                dst[n++][1] = src[n3];
            }
            ++n3;
        }
    }

    /**
     * reset sets both to -1, so this is true only after setTarget or loadAll stores other values.
     */
    public final boolean hasTarget() {
        return this.targetY != -1 && this.targetZ != -1;
    }

    public final void setTarget(int x, int y, int z) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
    }

    public final int getTargetX() {
        return this.targetX;
    }

    public final void setTargetW(int w) {
        this.targetW = w;
    }

    /**
     * The player is moved to (targetY, targetZ) and given state targetW only when a target exists.
     * The image id from the selected unit's tier is applied whenever a player exists. targetX
     * plays no part here.
     */
    public final void applyTarget() {
        GameState.getInstance();
        GameScene2 scene = GameState.getCurrentScene();
        PlayerSprite pl = scene.getPlayer();
        if (pl != null && this.hasTarget()) {
            pl.setPixelPos(this.targetY, this.targetZ);
            pl.setState(this.targetW);
            pl.active2 = true;
        }
        if (pl != null) {
            pl.setImageId(this.units[this.selected].getTier());
        }
    }

    /**
     * An id with no matching unit gives index -1, and the array access then throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void unlockUnit(int id) {
        int idx = this.findUnitIndex(id);
        this.unlocked[idx] = true;
        this.cleared[idx] = true;
    }

    public final void lockUnit(int id) {
        int idx = this.findUnitIndex(id);
        this.unlocked[idx] = false;
        this.cleared[idx] = false;
        // Re-marks an unlocked unit if locking this one left none cleared.
        this.refreshCleared();
    }

    public void unlockBonus() {
        // Flag 6 is also forced on by loadAll, loadSettings and restoreSettings whenever hasBonus
        // is set.
        this.setFlag(6);
    }

    public final void setSelectedById(int unitId) {
        this.selected = this.findUnitIndex(unitId);
    }

    public final void setSelected(int idx) {
        this.selected = idx;
    }

    public final int getSelected() {
        return this.selected;
    }

    public final int getUnitId(int slot) {
        // Returns the tier, which is the same value findUnitIndex matches ids against.
        return this.units[slot].getTier();
    }

    public final boolean[] getCleared() {
        return this.cleared;
    }

    // keeps at least one unlocked unit marked when none is left
    private final void refreshCleared() {
        // Example: with nothing cleared and units 2 and 4 unlocked, only cleared[2] is set.
        if (this.countCleared() == 0) {
            int len = this.unlocked.length;
            int i = 0;
            while (i < len) {
                if (this.unlocked[i]) {
                    this.cleared[i] = true;
                    break;
                }
                ++i;
            }
        }
    }

    public final int countCleared() {
        int n = 0;
        int n2 = this.cleared.length;
        int n3 = 0;
        while (n3 < n2) {
            if (this.cleared[n3]) {
                ++n;
            }
            ++n3;
        }
        return n;
    }

    /**
     * Returns the first unit whose tier equals id, or -1 when none does.
     */
    private final int findUnitIndex(int id) {
        int i = 0;
        int len = this.units.length;
        while (i < len) {
            if (this.units[i].getTier() == id) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public final boolean[] getUnlocked() {
        return this.unlocked;
    }

    public final int[] getValues() {
        return this.values;
    }

    public final void setValue(int idx, int val) {
        this.values[idx] = val;
    }

    /**
     * Field order here must match loadAll exactly, because no array lengths are written. Any
     * exception is rethrown as a RuntimeException carrying only its text.
     */
    public final void save(DataOutputStream out) {
        try {
            GameState state = GameState.getInstance();
            GameScene2 scene = GameState.getCurrentScene();
            RecordStore2 rs = GameState.recordStore;
            // Each play-time part is written as one byte, so only its low 8 bits are kept.
            out.writeByte(state.getPlayTime()[0]);
            out.writeByte(state.getPlayTime()[1]);
            int i = 0;
            while (i < this.cleared.length) {
                out.writeBoolean(this.cleared[i]);
                ++i;
            }
            i = 0;
            while (i < this.values.length) {
                out.writeInt(this.values[i]);
                ++i;
            }
            i = 0;
            while (i < this.unlocked.length) {
                out.writeBoolean(this.unlocked[i]);
                ++i;
            }
            out.writeInt(this.selected);
            out.writeInt(this.gold);
            i = 0;
            while (i < this.items.length) {
                out.writeByte(this.items[i]);
                ++i;
            }
            i = 0;
            while (i < this.tallies.length) {
                out.writeByte(this.tallies[i]);
                ++i;
            }
            i = 0;
            while (i < this.flags.length) {
                out.writeBoolean(this.flags[i]);
                ++i;
            }
            i = 0;
            while (i < this.materials.length) {
                out.writeByte(this.materials[i]);
                ++i;
            }
            i = 0;
            while (i < this.owned.length) {
                out.writeBoolean(this.owned[i]);
                ++i;
            }
            // These four ints are read back by loadAll into targetX, targetY, targetZ and targetW,
            // which applyTarget then uses to place the player.
            out.writeInt(scene.getSceneId());
            PlayerSprite pl = scene.getPlayer();
            out.writeInt(pl.getPixelX());
            out.writeInt(pl.getPixelY());
            out.writeInt(pl.state);
            rs.writeRecords(out);
            i = 0;
            while (i < this.units.length) {
                this.units[i].save(out);
                ++i;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads only the next two bytes of the stream. On failure the previous preview values stay.
     */
    public final void loadPreviewPlayTime(DataInputStream in) {
        try {
            SaveState.previewHours = in.readByte();
            SaveState.previewMinutes = in.readByte();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    public final void loadPreviewParty(DataInputStream in) {
        // Always reads exactly two booleans. Each failed read is skipped on its own and leaves
        // that entry false.
        SaveState.previewParty = new boolean[2];
        int n = SaveState.previewParty.length;
        int i = 0;
        while (i < n) {
            try {
                SaveState.previewParty[i] = in.readBoolean();
            }
            catch (IOException e) {
                // empty catch block
            }
            ++i;
        }
    }

    /**
     * A failed read keeps the previous previewStory.
     */
    public final void loadPreviewStory(DataInputStream in) {
        try {
            SaveState.previewStory = in.readInt();
        }
        catch (IOException e) {
            // empty catch block
        }
    }

    /**
     * Reads in the same order as save, into arrays already sized by initArrays.
     */
    public final void loadAll(DataInputStream in) {
        try {
            GameState state = GameState.getInstance();
            RecordStore2 rs = GameState.recordStore;
            int[] settings = new int[2];
            settings[0] = in.readByte();
            settings[1] = in.readByte();
            state.setPlayTime(settings);
            int i = 0;
            while (i < this.cleared.length) {
                this.cleared[i] = in.readBoolean();
                ++i;
            }
            i = 0;
            while (i < this.values.length) {
                this.values[i] = in.readInt();
                ++i;
            }
            i = 0;
            while (i < this.unlocked.length) {
                this.unlocked[i] = in.readBoolean();
                ++i;
            }
            this.selected = in.readInt();
            this.gold = in.readInt();
            i = 0;
            while (i < this.items.length) {
                this.items[i] = in.readByte();
                ++i;
            }
            i = 0;
            while (i < this.tallies.length) {
                this.tallies[i] = in.readByte();
                ++i;
            }
            i = 0;
            while (i < this.flags.length) {
                this.flags[i] = in.readBoolean();
                // While hasBonus is set, flag 6 ends up set even when the save stored it cleared.
                if (i == 6 && SaveState.hasBonus) {
                    this.setFlag(6);
                }
                ++i;
            }
            i = 0;
            while (i < this.materials.length) {
                this.materials[i] = in.readByte();
                ++i;
            }
            i = 0;
            while (i < this.owned.length) {
                this.owned[i] = in.readBoolean();
                ++i;
            }
            // The saved scene id, pixel position and state land in the target fields, so hasTarget
            // turns true unless the stored pixel values are -1.
            this.targetX = in.readInt();
            this.targetY = in.readInt();
            this.targetZ = in.readInt();
            this.targetW = in.readInt();
            rs.readRecords(in);
            // The arrays were filled directly rather than through setters, so every cache is
            // marked stale here.
            this.itemPairsValid = false;
            this.tallyPairsValid = false;
            this.materialPairsValid = false;
            this.flagsValid = false;
            this.ownedValid = false;
            i = 0;
            while (i < this.units.length) {
                this.units[i].load(in);
                ++i;
            }
            // Re-applies rank tallies and the bonus flag from the settings record over the loaded
            // values.
            this.restoreSettings();
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Clears progress to a new-game state. targetY and targetZ become -1 so hasTarget is false,
     * and lastSelected becomes -1. targetW, play time and the static settings are left unchanged.
     */
    public final void reset() {
        int i = 0;
        while (i < this.values.length) {
            this.values[i] = 0;
            ++i;
        }
        i = 0;
        while (i < this.unlocked.length) {
            this.unlocked[i] = false;
            ++i;
        }
        i = 0;
        while (i < this.cleared.length) {
            this.cleared[i] = false;
            ++i;
        }
        this.selected = 0;
        this.gold = 0;
        i = 0;
        while (i < this.items.length) {
            this.items[i] = 0;
            ++i;
        }
        i = 0;
        while (i < this.tallies.length) {
            this.tallies[i] = 0;
            ++i;
        }
        i = 0;
        while (i < this.flags.length) {
            this.flags[i] = false;
            ++i;
        }
        i = 0;
        while (i < this.materials.length) {
            this.materials[i] = 0;
            ++i;
        }
        i = 0;
        while (i < this.owned.length) {
            this.owned[i] = false;
            ++i;
        }
        this.itemPairsValid = false;
        this.tallyPairsValid = false;
        this.materialPairsValid = false;
        this.flagsValid = false;
        this.ownedValid = false;
        this.lastSelected = -1;
        this.targetX = 0;
        this.targetY = -1;
        this.targetZ = -1;
        i = 0;
        while (i < this.units.length) {
            this.units[i].resetProgress();
            ++i;
        }
    }

    public void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(SaveState.playerLevel);
            dos.writeByte(SaveState.rank);
            // The in-memory stream cannot fail on disk, so IOException is ignored and whatever
            // bytes were written are stored.
            dos.writeBoolean(SaveState.hasBonus);
        }
        catch (IOException e) {
            // empty catch block
        }
        storage.write(baos.toByteArray(), 2);
    }

    // reads the stored settings and grants the matching starting resources
    public void loadSettings() {
        // The record is read twice, once for this null check and again below.
        if (storage.read(2) == null) {
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(storage.read(2));
        DataInputStream dis = new DataInputStream(bais);
        try {
            SaveState.playerLevel = dis.readByte();
            SaveState.rank = dis.readByte();
            SaveState.hasBonus = dis.readBoolean();
            // Overwrites rather than adds. Example: level 2 gives 10000 gold and sets items 4, 8
            // and 46 to 2, and the four tallies are set to rank.
            this.gold = 5000 * playerLevel;
            this.items[4] = playerLevel;
            this.items[8] = playerLevel;
            this.items[46] = playerLevel;
            this.tallies[44] = rank;
            this.tallies[52] = rank;
            this.tallies[59] = rank;
            this.tallies[66] = rank;
            if (SaveState.hasBonus) {
                this.setFlag(6);
            }
        }
        catch (IOException e) {
            // empty catch block
        }
    }

    /**
     * Like loadSettings, but leaves gold and items untouched, so values just loaded by loadAll are
     * kept.
     */
    public void restoreSettings() {
        if (storage.read(2) == null) {
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(storage.read(2));
        DataInputStream dis = new DataInputStream(bais);
        try {
            SaveState.playerLevel = dis.readByte();
            SaveState.rank = dis.readByte();
            SaveState.hasBonus = dis.readBoolean();
            this.tallies[44] = rank;
            this.tallies[52] = rank;
            this.tallies[59] = rank;
            this.tallies[66] = rank;
            if (SaveState.hasBonus) {
                this.setFlag(6);
            }
        }
        catch (IOException e) {
            // empty catch block
        }
    }

    static {
        playerLevel = 0;
        difficulty = 0;
        rank = 0;
        hasBonus = false;
        // Created once when the class is loaded and shared by all settings reads and writes.
        storage = new RecordStorage();
    }
}
