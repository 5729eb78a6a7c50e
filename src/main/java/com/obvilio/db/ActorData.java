package com.obvilio.db;

import java.io.DataInputStream;

public class ActorData
{
    private String name;
    private int rank;
    private int type;
    private int level;
    private int quality;
    private int camp;
    private String icon;
    private int faction;
    private int extraFlags;
    private int star;
    private int attack;
    private int defense;
    private int speed;
    private int maxHp;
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

    public int getCamp()
    {
        return camp;
    }

    public final String getIcon()
    {
        return icon;
    }

    public final int getFaction()
    {
        return faction;
    }

    public final int getStar()
    {
        return star;
    }

    public final int getDefense()
    {
        return defense;
    }

    public final int getAttack()
    {
        return attack;
    }

    public final int getSpeed()
    {
        return speed;
    }

    public final int getMaxHp()
    {
        return maxHp;
    }

    public final int getFlags()
    {
        return extraFlags;
    }
    static final ActorData read(DataInputStream paramDataInputStream)
    {
        ActorData localActorData = new ActorData();
        try
        {
            localActorData.name = paramDataInputStream.readUTF();
            localActorData.rank = paramDataInputStream.readByte();
            localActorData.type = paramDataInputStream.readByte();
            localActorData.quality = paramDataInputStream.readByte();
            localActorData.level = paramDataInputStream.readByte();
            localActorData.camp = paramDataInputStream.readByte();
            localActorData.icon = paramDataInputStream.readUTF();
            localActorData.faction = paramDataInputStream.readByte();
            localActorData.extraFlags = paramDataInputStream.readByte();
            localActorData.star = paramDataInputStream.readByte();
            localActorData.attack = paramDataInputStream.readShort();
            localActorData.defense = paramDataInputStream.readShort();
            localActorData.speed = paramDataInputStream.readShort();
            localActorData.maxHp = paramDataInputStream.readShort();
            localActorData.skillCount = paramDataInputStream.readByte();
            localActorData.extra = paramDataInputStream.readByte();
            localActorData.flags = paramDataInputStream.readByte();
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        return localActorData;
    }
}
