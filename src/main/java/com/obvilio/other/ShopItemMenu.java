/*
 * Buy-side list model over every item with a nonzero buy price. loadItems collects their ids, the
 * getters read price and text from DataManager by id, and purchase takes gold and adds stock
 * through SaveState. The text getters return the shared ItemListModel.textBuffer, which the next
 * call overwrites.
 */
package com.obvilio.other;

import com.obvilio.db.DataManager;
import com.obvilio.db.ItemData;
import com.obvilio.game.GameConfig;
import com.obvilio.game.SaveState;
import com.obvilio.util.RandomUtil;

public class ShopItemMenu extends ItemListModel {
    private int[] itemIds;
    private int itemCount;

    private final int getItemPrice(int index) {
        return DataManager.getInstance().getItem(itemIds[index]).getBuyPrice();
    }

    public int getCount() {
        return this.itemIds.length;
    }

    public String getDescription(int index) {
        return DataManager.getInstance().getItem(itemIds[index]).getDescription();
    }

    public int getMinQuantity(int index) {
        // A minimum of zero lets the picker leave without buying; purchase treats zero as a no-op.
        return 0;
    }

    public int getMaxAffordable(int index) {
        int price = this.getItemPrice(index);
        SaveState save = SaveState.getInstance();
        int gold = save.getGold();
        // Guards the division. For example, 250 gold at price 40 allows 6, and holding 95 of the
        // item caps the stock at 4, so the result is 4.
        if (price == 0) {
            price = 1;
        }

        return Math.min(gold / price, 99 - save.getItemCount(this.itemIds[index]));
    }

    public String purchase(int index, int count) {
        if (count == 0) {
            return null;
        } else {
            // The total is taken from the gold and the items are added; the message returned is
            // shop message 8.
            int total = count * this.getItemPrice(index);
            SaveState save = SaveState.getInstance();//存档
            save.spendGold(total);
            save.addItems(this.itemIds[index], count);

            return GameConfig.shopMessages[8];
        }
    }
    public void loadItems() {
        DataManager db = DataManager.getInstance();
        // Scratch array sized by the item list; only the first itemCount slots are used.
        int[] ids = new int[DataManager.getInstance().getItems().size()];
        this.itemCount = 0;

        for (int i = 0; i <= db.getItemCount(); ++i) {
            ItemData item = db.getItem(i);
            // Ids with no item or a zero buy price are skipped, so free items never appear in the
            // shop.
            if (item != null && item.getBuyPrice() != 0) {
                ids[this.itemCount++] = i;
            }
        }

        // Copied into an exactly sized array so that getCount equals the number of buyable items.
        this.itemIds = new int[this.itemCount];

        for (int i = 0; i < this.itemCount; ++i) {
            this.itemIds[i] = ids[i];
        }

    }

    public String[] getItemDetails(int index) {
        ItemData item = DataManager.getInstance().getItem(this.itemIds[index]);
        ItemListModel.textBuffer[0] = item.getName();
        ItemListModel.textBuffer[1] = String.valueOf(item.getBuyPrice());
        return ItemListModel.textBuffer;
    }
    /**
     * Fills three lines: [0] is shop message 1 plus count times the buy price, [1] is message 2,
     * and [2] is the count.
     */
    public String[] getPurchaseSummary(int index, int count) {
        StringBuffer priceText = RandomUtil.newBuffer();
        int total = count * this.getItemPrice(index);
        priceText.append(GameConfig.shopMessages[1]);
        priceText.append(total);
        ItemListModel.textBuffer[0] = priceText.toString();
        StringBuffer hintText = RandomUtil.newBuffer();
        hintText.append(GameConfig.shopMessages[2]);
        ItemListModel.textBuffer[1] = hintText.toString();
        StringBuffer countText = RandomUtil.newBuffer();
        countText.append(count);
        ItemListModel.textBuffer[2] = countText.toString();
        return ItemListModel.textBuffer;
    }
}
