/*
 * Lists the NPC records that have a nonzero range as shop entries, and uses that range as the unit
 * price. loadItems must run first, because it builds the itemIds array that every other method
 * indexes into. Names, prices and titles are read live from DataManager each time, and gold and
 * ownership are read from and written to the SaveState singleton. Detail and summary strings go
 * back through the shared textBuffer.
 */
package com.obvilio.other;

import com.obvilio.db.DataManager;
import com.obvilio.db.NpcData;
import com.obvilio.game.GameConfig;
import com.obvilio.game.SaveState;
import com.obvilio.util.RandomUtil;

public class ShopItemModel extends ItemListModel
{

    public int getCount()
    {
        return itemIds.length;
    }

    public String getDescription(int index)
    {
        return DataManager.getInstance().getNpc(itemIds[index]).getTitle();
    }

    private final int getUnitPrice(int index)
    {
        return DataManager.getInstance().getNpc(itemIds[index]).getRange();
    }

    public int getMinQuantity(int index)
    {
        return 0;
    }

    /**
     * Caps the quantity at the lower of what gold covers and the owned code. For example, 250 gold
     * at price 60 gives 4; an owned code of 2 then gives 2, and a code of -1 is clamped to 0. A
     * zero price is treated as 1 to avoid dividing by zero.
     */
    public int getMaxAffordable(int index)
    {
        int unitPrice = getUnitPrice(index);
        SaveState st = SaveState.getInstance();
        int gold = st.getGold();
        unitPrice = unitPrice != 0 ? unitPrice : 1;
        int maxByGold = gold / unitPrice;
        int notOwned = st.getOwnedCode(itemIds[index]);
        notOwned = notOwned >= 1 ? notOwned : 0;
        return Math.min(maxByGold, notOwned);
    }

    public String purchase(int index, int quantity)
    {
        // A zero quantity buys nothing and returns null, which the screen takes as a cancel.
        if(quantity == 0)
            return null;
        // Gold is charged for the whole quantity, but the item is only marked owned, whatever the
        // count.
        int totalCost = quantity * getUnitPrice(index);
        SaveState st = SaveState.getInstance();
        st.spendGold(totalCost);
        st.setOwned(itemIds[index]);
        return GameConfig.shopMessages[8];
    }

    public String[] getItemDetails(int index)
    {
        NpcData mi = DataManager.getInstance().getNpc(itemIds[index]);
        textBuffer[0] = mi.getName();
        textBuffer[1] = String.valueOf(mi.getRange());
        return textBuffer;
    }

    public String[] getPurchaseSummary(int index, int quantity)
    {
        // Fills slots with the total-cost line, a fixed message and the bare quantity, e.g.
        // quantity 3 at price 40 gives the cost line ending in 120 and "3".
        StringBuffer sb = RandomUtil.newBuffer();
        int totalCost = quantity * getUnitPrice(index);
        sb.append(GameConfig.shopMessages[1]);
        sb.append(totalCost);
        textBuffer[0] = sb.toString();
        sb = RandomUtil.newBuffer();
        sb.append(GameConfig.shopMessages[2]);
        textBuffer[1] = sb.toString();
        sb = RandomUtil.newBuffer();
        sb.append(quantity);
        textBuffer[2] = sb.toString();
        return textBuffer;
    }

    public void loadItems()
    {
        DataManager db = DataManager.getInstance();
        // The buffer is sized from the NPC count, and ids without a record or with a zero range
        // are skipped. The survivors are then copied into an exact-length itemIds array.
        int index[] = new int[db.getNpcCount()];
        itemCount = 0;
        // shop entries are looked up from id 70 on
        for(int i = 70; i <= 70 + db.getNpcCount(); i++)
        {
            NpcData mi = db.getNpc(i);
            if(mi == null || mi.getRange() == 0)
                continue;
            index[itemCount++] = i;
        }

        itemIds = new int[itemCount];
        for(int i = 0; i < itemCount; i++)
            itemIds[i] = index[i];
    }

    private int itemIds[];
    private int itemCount;
}
