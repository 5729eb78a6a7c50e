/*
 * Holds one shop entry: two strings, a few numeric settings and a 17-slot array filled from
 * index/value pairs stored in the stream. read decodes the pairs and then calls applySlots, which
 * copies each value into its slot; any slot that is not named stays 0. getSlots returns that
 * internal array.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class ShopItem
{
    private String name;
    private String description;
    private int tier;
    private int cost;
    private int duration;
    private int rate;
    private int[] slotIndices;
    private int[] slotValues;
    private int[] slots;

    private ShopItem()
    {
        slots = new int[17];
    }

    public final int[] getSlots()
    {
        return slots;
    }

    public final String getName()
    {
        return name;
    }

    public final String getDescription()
    {
        return description;
    }

    public final int getTier()
    {
        return tier;
    }

    public int getRate()
    {
        return rate;
    }

    public final int getCost()
    {
        return cost;
    }

    public int getDuration()
    {
        return duration;
    }

    /**
     * Pairs are matched by position, and only up to the length of the shorter array. For example,
     * indices {3, 5} with values {10} set slots[3] to 10 and leave slots[5] at 0. An index outside
     * 0..16 throws ArrayIndexOutOfBoundsException.
     */
    public void applySlots()
    {
        for (int i = 0; i < slotIndices.length && i < slotValues.length; i++)
            slots[slotIndices[i]] = slotValues[i];
    }

    static final ShopItem read(DataInputStream paramDataInputStream)
    {
        ShopItem localShopItem = new ShopItem();
        try
        {
            localShopItem.name = paramDataInputStream.readUTF();
            localShopItem.description = paramDataInputStream.readUTF();
            // A negative count byte makes new int[count] throw, and the catch below absorbs that
            // silently.
            byte count = paramDataInputStream.readByte();
            localShopItem.slotIndices = new int[count];
            for (int i = 0; i < count; i++)
                localShopItem.slotIndices[i] = paramDataInputStream.readShort();
            localShopItem.slotValues = new int[paramDataInputStream.readByte()];
            for (int i = 0; i < localShopItem.slotValues.length; i++)
                localShopItem.slotValues[i] = paramDataInputStream.readShort();
            localShopItem.tier = paramDataInputStream.readByte();
            localShopItem.rate = paramDataInputStream.readByte();
            localShopItem.cost = paramDataInputStream.readShort();
            localShopItem.duration = paramDataInputStream.readShort();
            // Runs last, so both arrays are complete. An out-of-range index thrown here is
            // absorbed silently and the item is still returned.
            localShopItem.applySlots();
            return localShopItem;
        }
        catch (Exception localException)
        {
        }
        return localShopItem;
    }
}
