/*
 * Sell-side list model over the items held in the save. Each row is one of SaveState's item pairs,
 * where column 0 is the item id and column 1 the held quantity. Prices come from the item's sell
 * price in DataManager, and purchase pays out gold and removes the sold items. The text getters
 * fill the shared ItemListModel.textBuffer, so each array they return is overwritten by the next
 * call.
 */
package com.obvilio.other;

import com.obvilio.db.DataManager;
import com.obvilio.db.ItemData;
import com.obvilio.game.GameConfig;
import com.obvilio.game.SaveState;
import com.obvilio.util.RandomUtil;

public class InventoryItemMenu extends ItemListModel {
    public int getCount() {
        return SaveState.getInstance().itemPairCount();
    }

    public String getDescription(int index) {
        byte itemId = SaveState.getInstance().getItemPairs()[index][0];
        return DataManager.getInstance().getItem(itemId).getDescription();
    }

    public int getMinQuantity(int index) {
        return 1;
    }

    /**
     * The picker's upper bound is the held quantity, so a row can be sold out completely but never
     * beyond what is owned.
     */
    public int getMaxAffordable(int index) {
        return this.getItemQuantity(index);
    }

    private final int getItemPrice(int index) {
        byte itemId = SaveState.getInstance().getItemPairs()[index][0];
        return DataManager.getInstance().getItem(itemId).getSellPrice();
    }

    private final int getItemQuantity(int index) {
        return SaveState.getInstance().getItemPairs()[index][1];
    }

    /***
     * 出售道具
     * @param index 升级列表索引index
     * @param count 出售数量
     * @return 提示信息
     */
    public String purchase(int index, int count) {
        // A count of zero does nothing and returns null. Otherwise, with a sell price of 15 and a
        // count of 3, 45 gold is added before the 3 items are removed.
        if (count == 0) {
            return null;
        } else {
            SaveState save = SaveState.getInstance();
            // The id and the price are read before removeItems runs, while index still addresses
            // this item's pair.
            byte itemId = save.getItemPairs()[index][0];
            save.addGold(this.getItemPrice(index) * count);
            save.removeItems(itemId, count);
            return GameConfig.shopMessages[9];
        }
    }

    public void loadItems() {
    }

    /**
     * 获取出售界面道具描述信息
     * 0 道具名称     1 单价
     *
     * @param index 列表索引
     * @return 描述信息
     */
    public String[] getItemDetails(int index) {
        byte itemId = SaveState.getInstance().getItemPairs()[index][0];
        ItemData item = DataManager.getInstance().getItem(itemId);
        ItemListModel.textBuffer[0] = item.getName();
        ItemListModel.textBuffer[1] = String.valueOf(item.getSellPrice());
        return ItemListModel.textBuffer;
    }

    /**
     * Fills three lines: [0] is shop message 1 followed by count times the sell price, [1] is
     * message 3, and [2] is the count itself.
     */
    public String[] getPurchaseSummary(int index, int count) {
        StringBuffer priceText = RandomUtil.newBuffer();
        int total = count * this.getItemPrice(index);
        priceText.append(GameConfig.shopMessages[1]);
        priceText.append(total);
        ItemListModel.textBuffer[0] = priceText.toString();
        StringBuffer hintText = RandomUtil.newBuffer();
        hintText.append(GameConfig.shopMessages[3]);
        ItemListModel.textBuffer[1] = hintText.toString();
        StringBuffer countText = RandomUtil.newBuffer();
        countText.append(count);
        ItemListModel.textBuffer[2] = countText.toString();
        return ItemListModel.textBuffer;
    }
}
