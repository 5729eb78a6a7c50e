/*
 * A sell list model that reads directly from the save's tally pairs, where each pair holds an item
 * id at [0] and the owned count at [1]. Nothing is built in advance, so row indexes go straight
 * into getTallyPairs and the list follows the save as it changes. Prices come from the matching
 * ShopItem's getDuration. Selling adds gold and removes tallies, and the text methods fill the
 * inherited textBuffer.
 */
package com.obvilio.other;

import com.obvilio.db.DataManager;
import com.obvilio.db.ShopItem;
import com.obvilio.game.GameConfig;
import com.obvilio.game.SaveState;
import com.obvilio.util.RandomUtil;

/**
 * 出售列表。
 * 展示的物品和拥有数量来自存档。
 */
public class ExchangeItemList extends ItemListModel {

    /** 可出售条目数量。 */
    public int getCount() {
        // The count comes from the save on every call, so it reflects sales at once.
        return SaveState.getInstance().tallyPairCount();
    }

    /**
     * 读取某条物品的说明，供列表展示。
     */
    public String getDescription(int index) {
        byte itemId = SaveState.getInstance().getTallyPairs()[index][0];
        return DataManager.getInstance().getShopItem(itemId).getDescription();
    }

    /** 该列表固定返回 1。 */
    public int getMinQuantity(int index) {
        return 1;
    }

    /** 可出售数量等于当前拥有数量。 */
    public int getMaxAffordable(int index) {
        return this.getOwned(index);
    }

    /**
     * 执行出售：加金币、扣库存，并返回提示文本。
     */
    public String purchase(int index, int count) {
        // A count of 0 leaves the save unchanged and returns null.
        if (count == 0) {
            return null;
        }
        SaveState save = SaveState.getInstance();
        byte itemId = save.getTallyPairs()[index][0];
        // getPrice looks up the pair by index, so it is evaluated here, before removeTallies
        // changes the save. Example: selling 2 at 15 adds 30 gold.
        save.addGold(this.getPrice(index) * count);
        save.removeTallies(itemId, count);
        return GameConfig.shopTexts[9];
    }

    /**
     * 读取当前索引对应物品的出售单价。
     */
    private final int getPrice(int index) {
        byte itemId = SaveState.getInstance().getTallyPairs()[index][0];
        // getDuration is the sell price for every calculation here.
        return DataManager.getInstance().getShopItem(itemId).getDuration();
    }

    /**
     * 读取当前索引对应物品的拥有数量。
     */
    private final int getOwned(int index) {
        SaveState save = SaveState.getInstance();
        // The owned count is the byte at [1] of the pair, which also caps getMaxAffordable.
        return save.getTallyPairs()[index][1];
    }

    /**
     * 组装出售确认时显示的物品详情数组。
     */
    public String[] getItemDetails(int index) {
        byte itemId = SaveState.getInstance().getTallyPairs()[index][0];
        ShopItem item = DataManager.getInstance().getShopItem(itemId);
        textBuffer[0] = item.getName();
        textBuffer[1] = String.valueOf(item.getDuration());
        return textBuffer;
    }

    /**
     * 组装出售摘要。
     */
    public String[] getPurchaseSummary(int index, int count) {
        int total;
        StringBuffer buffer = RandomUtil.newBuffer();
        total = count * this.getPrice(index);
        buffer.append(GameConfig.shopTexts[1]);
        buffer.append(total);
        textBuffer[0] = buffer.toString();
        buffer = RandomUtil.newBuffer();
        buffer.append(GameConfig.shopTexts[3]);
        textBuffer[1] = buffer.toString();
        buffer = RandomUtil.newBuffer();
        buffer.append(count);
        textBuffer[2] = buffer.toString();
        return textBuffer;
    }

    /** 出售列表的条目由存档直接给出，这里不需要额外构建。 */
    public void loadItems() {
    }
}
