/*
 * Reads an NPC record from a stream: name and title strings, two count-prefixed lists of shorts,
 * then level, priority and range; read errors print a trace and the partly filled instance is
 * returned.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class NpcData
{
    private String name;
    private String title;
    /**
     * Both arrays hold at most two entries; a count above 2 throws out of bounds, which the catch
     * absorbs, leaving the rest of the record unread.
     */
    private int[] ids = new int[2];
    private int[] values = new int[2];
    private int level;
    private int priority;
    private int range;

    public String getName()
    {
        return name;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Returns the internal array itself, so changes by the caller show in this record.
     */
    public int[] getIds()
    {
        return ids;
    }

    public int[] getValues()
    {
        return values;
    }

    public int getLevel()
    {
        return level;
    }

    public int getPriority()
    {
        return priority;
    }

    public final int getRange()
    {
        return range;
    }

    public static NpcData read(DataInputStream paramDataInputStream)
    {
        NpcData localNpcData = new NpcData();
        try
        {
            localNpcData.name = paramDataInputStream.readUTF();
            localNpcData.title = paramDataInputStream.readUTF();
            byte idCount = paramDataInputStream.readByte();
            for (int i = 0; i < idCount; i++)
                localNpcData.ids[i] = paramDataInputStream.readShort();
            byte valueCount = paramDataInputStream.readByte();
            for (int i = 0; i < valueCount; i++)
                localNpcData.values[i] = paramDataInputStream.readShort();
            // Level and priority are signed bytes, so stored values above 127 come back negative.
            localNpcData.level = paramDataInputStream.readByte();
            localNpcData.priority = paramDataInputStream.readByte();
            localNpcData.range = paramDataInputStream.readShort();
            return localNpcData;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        return localNpcData;
    }
}
