/*
 * Holds one item definition decoded from the data resource. DataManager.loadItems reads an id byte
 * and then calls read, keying the result by that id. Instances come only from read, and the
 * getters return the decoded values unchanged.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class ItemData
{
    private String name;
    private String description;
    private int subType;
    private int category;
    private int sortOrder;
    private int effectType;
    private int duration;
    private int color;
    private int percent;
    private int amount;
    private int hp;
    private int mp;
    private int rage;
    private int buyPrice;
    private int sellPrice;

    private ItemData()
    {
    }

    public final String getName()
    {
        return name;
    }

    public final String getDescription()
    {
        return description;
    }

    public final int getSubType()
    {
        return subType;
    }

    public final int getSortOrder()
    {
        return sortOrder;
    }

    public final int getCategory()
    {
        return category;
    }

    public final int getEffectType()
    {
        return effectType;
    }

    public final int getDuration()
    {
        return duration;
    }

    public final int getAmount()
    {
        return amount;
    }

    public final int getPercent()
    {
        return percent;
    }

    public final int getHp()
    {
        return hp;
    }

    public final int getMp()
    {
        return mp;
    }

    public final int getRage()
    {
        return rage;
    }

    public final int getBuyPrice()
    {
        return buyPrice;
    }

    public final int getSellPrice()
    {
        return sellPrice;
    }

    /**
     * Reads in stream order: two UTF strings, seven signed bytes (sortOrder, category, subType,
     * effectType, percent, duration, color), three shorts (amount, hp, mp), one byte for rage,
     * then two shorts for the prices. This order differs from the order of the fields and getters,
     * and any change must follow the stored layout, or every later field and record shifts.
     */
    static final ItemData read(DataInputStream paramDataInputStream)
    {
        ItemData localItemData = new ItemData();
        try
        {
            localItemData.name = paramDataInputStream.readUTF();
            localItemData.description = paramDataInputStream.readUTF();
            localItemData.sortOrder = paramDataInputStream.readByte();
            localItemData.category = paramDataInputStream.readByte();
            localItemData.subType = paramDataInputStream.readByte();
            localItemData.effectType = paramDataInputStream.readByte();
            localItemData.percent = paramDataInputStream.readByte();
            localItemData.duration = paramDataInputStream.readByte();
            localItemData.color = paramDataInputStream.readByte();
            localItemData.amount = paramDataInputStream.readShort();
            localItemData.hp = paramDataInputStream.readShort();
            localItemData.mp = paramDataInputStream.readShort();
            // Rage is a single signed byte, so unlike hp and mp it is limited to -128..127.
            localItemData.rage = paramDataInputStream.readByte();
            // Both prices are signed shorts, so they lie in -32768..32767.
            localItemData.buyPrice = paramDataInputStream.readShort();
            localItemData.sellPrice = paramDataInputStream.readShort();
        }
        catch (Exception localException)
        {
            // On failure the trace is printed and the partly read item is returned, with the
            // remaining fields at 0 or null.
            localException.printStackTrace();
        }
        return localItemData;
    }
}
