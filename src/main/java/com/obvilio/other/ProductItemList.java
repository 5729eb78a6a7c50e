/*
 * A shop list model over shop items that have a nonzero cost and a tier for which isEnabled
 * reports true. It is the counterpart of MaterialItemList, which keeps the same items with
 * disabled tiers. loadItems must run first; every other method maps a row through itemIndexes to a
 * shop-item id. The cap per item is 99 minus the tallies held and the units with that id, and gold
 * also limits it. Buying spends gold and adds tallies, and the text methods fill the inherited
 * textBuffer.
 */
package com.obvilio.other;

import com.obvilio.db.DataManager;
import com.obvilio.db.ShopItem;
import com.obvilio.game.GameConfig;
import com.obvilio.game.SaveState;
import com.obvilio.util.RandomUtil;

/**
 * 商品购买列表。
 * 可购买条目来自商店数据，且要求对应 tier 已启用。
 */
public class ProductItemList extends ItemListModel {

    /** 过滤后供购买界面展示的商品下标列表。 */
    private int[] itemIndexes;

    /** 过滤结果数量。 */
    private int filteredCount;

    /** 可购买条目总数。 */
    public int getCount() {
        return this.itemIndexes.length;
    }

    /**
     * 读取某条商品的说明。
     */
    public String getDescription(int index) {
        return DataManager.getInstance().getShopItem(this.itemIndexes[index]).getDescription();
    }

    /**
     * 读取商品价格。
     */
    private final int getPrice(int index) {
        // getCost is the unit price for all calculations in this class.
        return DataManager.getInstance().getShopItem(this.itemIndexes[index]).getCost();
    }

    /** 该列表固定返回 0。 */
    public int getMinQuantity(int index) {
        return 0;
    }

    /**
     * 计算当前存档最多能买多少份；
     * 受“剩余空位（上限 99）”和“总金币”双重限制。
     */
    public int getMaxAffordable(int index) {
        // Example: cost 25 and gold 60 buy 2, and with 97 tallies and 1 unit only 1 slot is free,
        // so the result is min(2, 1) = 1. A zero cost counts as 1 to avoid dividing by zero.
        int itemPrice = this.getPrice(index);
        SaveState save = SaveState.getInstance();
        int gold = save.getGold();
        if (itemPrice == 0) {
            itemPrice = 1;
        }
        int affordable = gold / itemPrice;
        int remainingItemSpace = 99 - save.getTally(this.itemIndexes[index]) - save.countUnitsWithId(this.itemIndexes[index]);
        // A negative space count clamps to 0, so a full stack allows no purchase.
        if (remainingItemSpace < 1) {
            remainingItemSpace = 0;
        }
        return Math.min(affordable, remainingItemSpace);
    }

    /**
     * 执行购买：扣金并把结果写进存档。
     */
    public String purchase(int index, int count) {
        // A count of 0 leaves gold and tallies unchanged and returns null.
        if (count == 0) {
            return null;
        }
        int price;
        // Example: 4 at cost 25 spends 100 gold before 4 tallies are added.
        price = count * this.getPrice(index);
        SaveState save = SaveState.getInstance();
        save.spendGold(price);
        save.addTallies(this.itemIndexes[index], count);
        return GameConfig.shopTexts[8];
    }

    /**
     * 组装商品详情文本。
     */
    public String[] getItemDetails(int index) {
        ShopItem item = DataManager.getInstance().getShopItem(this.itemIndexes[index]);
        textBuffer[0] = item.getName();
        textBuffer[1] = String.valueOf(item.getCost());
        return textBuffer;
    }

    /**
     * Three lines: a label with the total cost, a second label, and the count. Example: 2 at 25
     * shows 50.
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
     * 过滤出“非 0 价且 tier 已启用”的商品列表。
     */
    public void loadItems() {
        // Scans shop ids from 0 through getShopCount inclusive; hits go into a scratch array sized
        // by getShopItems().size() and are then copied into an exact-size itemIndexes.
        DataManager manager = DataManager.getInstance();
        int[] allIndexes = new int[DataManager.getInstance().getShopItems().size()];
        this.filteredCount = 0;
        for (int i = 0; i <= manager.getShopCount(); ++i) {
            ShopItem item = manager.getShopItem(i);
            // Keeps an item only if it exists, costs something and its tier is enabled.
            if (item == null || item.getCost() == 0 || !this.isEnabled(item.getTier())) continue;
            allIndexes[this.filteredCount++] = i;
        }
        this.itemIndexes = new int[this.filteredCount];
        for (int i = 0; i < this.filteredCount; ++i) {
            this.itemIndexes[i] = allIndexes[i];
        }
    }
}
