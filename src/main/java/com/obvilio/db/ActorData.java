/*
 * Holds one actor record decoded from the packed data resource. DataManager.loadActors reads an id
 * byte, calls read for the record that follows it, and keys the result by that id. The constructor
 * is private, so read is the only way to create an instance, and the getters return the decoded
 * values as stored.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class ActorData
{
    private String name;
    private int rank;
    private int type;
    private int level;
    private int quality;
    private int effectType;
    private String description;
    private int percent;
    private int duration;
    private int target;
    private int rageCost;
    private int mpCost;
    private int goldCost;
    private int power;
    private int skillCount;
    private int extra;
    private int flags;

    private ActorData()
    {
    }

    public final String getName()
    {
        return name;
    }

    public final int getRank()
    {
        return rank;
    }

    public int getType()
    {
        return type;
    }

    public final int getLevel()
    {
        return level;
    }

    public final int getQuality()
    {
        return quality;
    }

    public int getEffectType()
    {
        return effectType;
    }

    public final String getDescription()
    {
        return description;
    }

    public final int getPercent()
    {
        return percent;
    }

    public final int getTarget()
    {
        return target;
    }

    public final int getMpCost()
    {
        return mpCost;
    }

    public final int getRageCost()
    {
        return rageCost;
    }

    public final int getGoldCost()
    {
        return goldCost;
    }

    public final int getPower()
    {
        return power;
    }

    public final int getDuration()
    {
        return duration;
    }
    /**
     * Reads exactly one record in a fixed order: a UTF name, five signed bytes (rank, type,
     * quality, level, effectType), a UTF description, three bytes, four shorts and three trailing
     * bytes. Quality is read before level, which is the reverse of the field order, so reordering
     * these lines would swap the two values.
     */
    static final ActorData read(DataInputStream paramDataInputStream)
    {
        ActorData localActorData = new ActorData();
        try
        {
            localActorData.name = paramDataInputStream.readUTF();
            // readByte is signed, so every byte field lies in -128..127, and a stored 200 comes
            // back as -56.
            localActorData.rank = paramDataInputStream.readByte();
            localActorData.type = paramDataInputStream.readByte();
            localActorData.quality = paramDataInputStream.readByte();
            localActorData.level = paramDataInputStream.readByte();
            localActorData.effectType = paramDataInputStream.readByte();
            localActorData.description = paramDataInputStream.readUTF();
            localActorData.percent = paramDataInputStream.readByte();
            localActorData.duration = paramDataInputStream.readByte();
            localActorData.target = paramDataInputStream.readByte();
            // The three costs and power are signed shorts in the range -32768..32767.
            localActorData.rageCost = paramDataInputStream.readShort();
            localActorData.mpCost = paramDataInputStream.readShort();
            localActorData.goldCost = paramDataInputStream.readShort();
            localActorData.power = paramDataInputStream.readShort();
            // These last three bytes have no getter, but they must still be consumed, or the next
            // record's id byte would be read from the middle of this one.
            localActorData.skillCount = paramDataInputStream.readByte();
            localActorData.extra = paramDataInputStream.readByte();
            localActorData.flags = paramDataInputStream.readByte();
        }
        catch (Exception localException)
        {
            // On any read error, such as an EOFException at the end of the stream, the trace is
            // printed and the partly filled record is still returned, with unread ints at 0 and
            // unread strings null.
            localException.printStackTrace();
        }
        return localActorData;
    }
}
