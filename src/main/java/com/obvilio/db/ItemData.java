package com.obvilio.db;

import java.io.DataInputStream;

public class ItemData
{
    private String name;
    private String description;
    private int subType;
    private int category;
    private int sortOrder;
    private int price;
    private int stackLimit;
    private int color;
    private int level;
    private int weight;
    private int icon;
    private int value;
    private int effect;
    private int duration;
    private int maxCount;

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

    public final int getPrice()
    {
        return price;
    }

    public final int getStackLimit()
    {
        return stackLimit;
    }

    public final int getWeight()
    {
        return weight;
    }

    public final int getLevel()
    {
        return level;
    }

    public final int getIcon()
    {
        return icon;
    }

    public final int getValue()
    {
        return value;
    }

    public final int getEffect()
    {
        return effect;
    }

    public final int getDuration()
    {
        return duration;
    }

    public final int getMaxCount()
    {
        return maxCount;
    }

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
            localItemData.price = paramDataInputStream.readByte();
            localItemData.level = paramDataInputStream.readByte();
            localItemData.stackLimit = paramDataInputStream.readByte();
            localItemData.color = paramDataInputStream.readByte();
            localItemData.weight = paramDataInputStream.readShort();
            localItemData.icon = paramDataInputStream.readShort();
            localItemData.value = paramDataInputStream.readShort();
            localItemData.effect = paramDataInputStream.readByte();
            localItemData.duration = paramDataInputStream.readShort();
            localItemData.maxCount = paramDataInputStream.readShort();
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        return localItemData;
    }
}
