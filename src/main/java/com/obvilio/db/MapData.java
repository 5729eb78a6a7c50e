/*
 * Builds a map record whose name and tier come from GameConfig tables at the given index, then
 * reads a count-prefixed list of timed point entries from a stream; read errors are swallowed, so
 * callers may get a partly filled object.
 */
package com.obvilio.db;

import java.io.DataInputStream;
import com.obvilio.game.GameConfig;

public class MapData
{
    private String name;
    private int tier;
    private int[][] points;
    private int[] times;

    private MapData()
    {
    }

    /**
     * Rows are 1-based: index 0 is an all-zero row, and only slots 0 to 2 of each row are filled.
     */
    public final int[] getPoints(int paramInt)
    {
        return points[paramInt];
    }

    public final String getName()
    {
        return name;
    }

    public final int getTier()
    {
        return tier;
    }

    public final int getTime(int paramInt)
    {
        return times[paramInt];
    }

    static final MapData read(DataInputStream paramDataInputStream, int paramInt)
    {
        MapData localMapData = new MapData();
        try
        {
            localMapData.name = GameConfig.characterNames[paramInt];
            localMapData.tier = GameConfig.binaryFlags[paramInt];
            byte count = paramDataInputStream.readByte();
            // A count of 3 gives arrays of length 4 with slots 1 to 3 used; a negative count
            // throws here, leaving both arrays null.
            localMapData.times = new int[count + 1];
            localMapData.points = new int[count + 1][17];
            // entries are 1-based; each record starts with a skipped byte
            for (int j = 1; j <= count; j++)
            {
                paramDataInputStream.readByte();
                localMapData.times[j] = paramDataInputStream.readInt();
                localMapData.points[j][0] = paramDataInputStream.readShort();
                localMapData.points[j][1] = paramDataInputStream.readShort();
                localMapData.points[j][2] = paramDataInputStream.readByte();
            }
            return localMapData;
        }
        catch (Exception localException)
        {
        }
        return localMapData;
    }
}
