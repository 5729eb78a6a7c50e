/*
 * List model that turns saved materials into gold. Each index is a row of SaveState's material
 * pairs, id then amount, and its title, description and unit price come from the matching
 * DataManager MissionThing. purchase credits price times count and removes that many of the
 * material.
 */
package com.obvilio.other;

import com.obvilio.db.DataManager;
import com.obvilio.db.MissionThing;
import com.obvilio.game.GameConfig;
import com.obvilio.game.SaveState;
import com.obvilio.util.RandomUtil;

public class ItemModel extends ItemListModel {

    public int getCount() {
        SaveState gameState = SaveState.getInstance();
        return gameState.materialPairCount();
    }

    public String getDescription(int index) {
        byte[][] _itemPairs = SaveState.getInstance().getMaterialPairs();
        byte _id = _itemPairs[index][0];
        return DataManager.getInstance().getMissionThing(_id).getDescription();
    }

    public int getMinQuantity(int index) {
        return 1;
    }

    /**
     * The upper bound is the amount held, so at most all of that material can be handed over.
     */
    public int getMaxAffordable(int index) {
        return getAmount(index);
    }

    public String purchase(int index, int count) {
        // A zero count changes nothing and returns null.
        if(count == 0)
        return null;
        SaveState _s = SaveState.getInstance();

        byte[][] _itemPairs = _s.getMaterialPairs();
        byte _id = _itemPairs[index][0];
        // Example: a unit price of 15 and a count of 3 add 45 gold before 3 of the material are
        // removed.
        _s.addGold(getPrice(index) * count);

        _s.removeMaterials(_id, count);
        return GameConfig.list13[9];
    }

    /**
     * The unit price is the MissionThing's getCount value for the material id in this row.
     */
    private final int getPrice(int index) {
        byte[][] _all = SaveState.getInstance().getMaterialPairs();
        byte _id = _all[index][0];
        return DataManager.getInstance().getMissionThing(_id).getCount();
    }

    private final int getAmount(int index) {
        return SaveState.getInstance().getMaterialPairs()[index][1];
    }

    /**
     * Writes into the inherited textBuffer and returns it, so the next call overwrites what a
     * caller holds.
     */
    public String[] getItemDetails(int index) {
        byte[][] _g = SaveState.getInstance().getMaterialPairs();
        byte _id = _g[index][0];
        MissionThing _thing = DataManager.getInstance().getMissionThing(_id);
        textBuffer[0] = _thing.getTitle();

        textBuffer[1] = String.valueOf(_thing.getCount());
        return textBuffer;
    }

    /**
     * Entry 0 is a label plus the total price, entry 1 a fixed label and entry 2 the count.
     */
    public String[] getPurchaseSummary(int index, int count) {
    	StringBuffer _sb = RandomUtil.newBuffer();
    	int _p = (count) * (getPrice(index));
        _sb.append(GameConfig.list13[1]).append(_p);
        textBuffer[0] = _sb.toString();
        _sb = RandomUtil.newBuffer();
        _sb.append(GameConfig.list13[3]);
        textBuffer[1] = _sb.toString();
        _sb = RandomUtil.newBuffer();
        textBuffer[2] = _sb.append(count).toString();
        return textBuffer;
    }

    public void loadItems() {

    }
}
