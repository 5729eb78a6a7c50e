/*
 * A shop list model whose entries are mission things, scanned from id 50 upward and kept only if
 * they exist and have a nonzero getTargetId, which acts as the unit price. loadItems must run
 * before the other methods, because each of them maps a list row through itemIndexes to a
 * mission-thing id. Buying spends count times the price in gold and adds the things as materials.
 * The detail and summary methods fill the inherited textBuffer and return it.
 */
package com.obvilio.other;

import com.obvilio.db.DataManager;
import com.obvilio.db.MissionThing;
import com.obvilio.game.GameConfig;
import com.obvilio.game.SaveState;
import com.obvilio.util.RandomUtil;

/**
 * 物品购买列表。
 * 可购买条目来自 missionThings，要求价格非 0。
 */
public class EquipItemList extends ItemListModel {

    /** 过滤后供购买界面展示的物品下标列表。 */
    private int[] itemIndexes;

    /** 过滤结果数量。 */
    private int filteredCount;

    /** 可购买条目总数。 */
    public int getCount() {
        return this.itemIndexes.length;
    }

    /**
     * 读取物品说明。
     */
    public String getDescription(int index) {
        return DataManager.getInstance().getMissionThing(this.itemIndexes[index]).getDescription();
    }

    /**
     * 读取物品价格。
     */
    private final int getPrice(int index) {
        // getTargetId is the unit price for every calculation in this class.
        return DataManager.getInstance().getMissionThing(this.itemIndexes[index]).getTargetId();
    }

    /** 该列表固定返回 0。 */
    public int getMinQuantity(int index) {
        return 0;
    }

    /**
     * 计算可买数量；
     * 既受当前 gold 能买多少份影响，也受可用物品栏剩余空位影响。
     */
    public int getMaxAffordable(int index) {
        // Returns the smaller of what the gold buys and the free material space. Example: price
        // 30, gold 100 and space 5 give min(3, 5) = 3. A zero price is treated as 1 to avoid
        // dividing by zero.
        int itemPrice = this.getPrice(index);
        SaveState save = SaveState.getInstance();
        int gold = save.getGold();
        if (itemPrice == 0) {
            itemPrice = 1;
        }
        int affordable = gold / itemPrice;
        int remainingItemSpace = save.remainingMaterialSpace(this.itemIndexes[index]);
        // A negative space count is clamped to 0, so a full inventory allows no purchase.
        if (remainingItemSpace < 1) {
            remainingItemSpace = 0;
        }
        return Math.min(affordable, remainingItemSpace);
    }

    /**
     * 执行购买：扣金并把物品写入可用物品栏。
     */
    public String purchase(int index, int count) {
        // A count of 0 changes nothing and returns null instead of the success text.
        if (count == 0) {
            return null;
        }
        int price;
        // Example: buying 3 at price 30 spends 90 gold before 3 materials are added.
        price = count * this.getPrice(index);
        SaveState save = SaveState.getInstance();
        save.spendGold(price);
        save.addMaterials(this.itemIndexes[index], count);
        return GameConfig.shopTexts[8];
    }

    /**
     * 组装物品详情文本。
     */
    public String[] getItemDetails(int index) {
        MissionThing item = DataManager.getInstance().getMissionThing(this.itemIndexes[index]);
        textBuffer[0] = item.getTitle();
        textBuffer[1] = String.valueOf(item.getTargetId());
        return textBuffer;
    }

    /**
     * Fills three lines: a label with the total cost, a second label, and the bare count. Example:
     * count 4 at price 25 puts 100 after the first label.
     */
    public String[] getPurchaseSummary(int index, int count) {
        int total;
        StringBuffer buffer = RandomUtil.newBuffer();
        total = count * this.getPrice(index);
        buffer.append(GameConfig.shopTexts[1]);
        buffer.append(total);
        textBuffer[0] = buffer.toString();
        buffer = RandomUtil.newBuffer();
        buffer.append(GameConfig.shopTexts[2]);
        textBuffer[1] = buffer.toString();
        buffer = RandomUtil.newBuffer();
        buffer.append(count);
        textBuffer[2] = buffer.toString();
        return textBuffer;
    }

    /**
     * 过滤可购买条目：
     * 编号从 50 开始，要求条目存在且价格非 0。
     */
    public void loadItems() {
        // Passing ids are collected in a scratch array sized to the mission-thing count, then the
        // first filteredCount of them are copied into an exact-size itemIndexes.
        DataManager manager = DataManager.getInstance();
        int[] allIndexes = new int[manager.getMissionThingCount()];
        this.filteredCount = 0;
        for (int i = 50; i <= 50 + manager.getMissionThingCount(); ++i) {
            MissionThing item = manager.getMissionThing(i);
            // Skips missing ids and things with a zero price.
            if (item == null || item.getTargetId() == 0) continue;
            allIndexes[this.filteredCount++] = i;
        }
        this.itemIndexes = new int[this.filteredCount];
        for (int i = 0; i < this.filteredCount; ++i) {
            this.itemIndexes[i] = allIndexes[i];
        }
    }
}
