/*
 * Holds one skill definition decoded from the data resource, including several variable-length
 * lists of shorts. DataManager.loadSkills reads an id byte, calls read, stores the result by id
 * and indexes it under each value of getLinkedIds. The static scale multiplies damage at decode
 * time, so it must be set before skills are loaded, and changing it later does not affect skills
 * already read. The getters for arrays return the internal arrays.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class SkillData
{
    private String name;
    private int damage;
    private short element;
    private int animationId;
    private int hp;
    private int delay;
    private int cost;
    private int hitTimes;
    private int speedUp;
    private int flag;
    private int maxLevel;
    /**
     * These 20-slot defaults remain only if read fails before reaching the matching count byte.
     * Otherwise read replaces them with arrays sized from the stream.
     */
    private int[] effectIds = new int[20];
    private int[] effectValues = new int[20];
    private int[] effectRates = new int[20];
    private int[] linkedIds;
    private int[] targets;
    private int[] extraIds;
    private int group;
    /**
     * Shared by all skills and used only inside read.
     */
    public static byte scale = 1;

    private SkillData()
    {
    }

    public final int getDamage()
    {
        return damage;
    }

    public final int getAnimationId()
    {
        return animationId;
    }

    public final int[] getEffectIds()
    {
        return effectIds;
    }

    public final int[] getEffectValues()
    {
        return effectValues;
    }

    public final int[] getEffectRates()
    {
        return effectRates;
    }

    public final int[] getTargets()
    {
        return targets;
    }

    public final int[] getExtraIds()
    {
        return extraIds;
    }

    public int getCost()
    {
        return cost;
    }

    public int getDelay()
    {
        return delay;
    }

    public int getHitTimes()
    {
        return hitTimes;
    }

    public int getHp()
    {
        return hp;
    }

    public int getFlag()
    {
        return flag;
    }

    public int getSpeedUp()
    {
        return speedUp;
    }

    public short getElement()
    {
        return element;
    }

    public int[] getLinkedIds()
    {
        return linkedIds;
    }

    public int getMaxLevel()
    {
        return maxLevel;
    }

    public int getGroup()
    {
        return group;
    }

    /**
     * Layout: a UTF name, a short damage, a byte element, an int hp, shorts for cost and delay, a
     * byte flag and a short maxLevel. Then come four counted lists (effect ids, effect values,
     * effect rates, linked ids), each a signed count byte followed by that many shorts. After
     * those come a byte hitTimes, a short speedUp, two more counted lists (targets, extra ids),
     * and the bytes animationId and group.
     */
    static final SkillData read(DataInputStream paramDataInputStream)
    {
        SkillData localSkillData = new SkillData();
        try
        {
            localSkillData.name = paramDataInputStream.readUTF();
            // Example: with scale 2 and a stored short of 150, damage is 300; with the default
            // scale of 1 it is 150.
            localSkillData.damage = (scale * paramDataInputStream.readShort());
            localSkillData.element = ((short)paramDataInputStream.readByte());
            // hp is the only four-byte int in the record.
            localSkillData.hp = paramDataInputStream.readInt();
            localSkillData.cost = paramDataInputStream.readShort();
            localSkillData.delay = paramDataInputStream.readShort();
            localSkillData.flag = paramDataInputStream.readByte();
            localSkillData.maxLevel = paramDataInputStream.readShort();
            // The three effect lists carry separate counts, so nothing here makes them the same
            // length, and a caller that pairs them by index must check each length.
            byte effectIdCount = paramDataInputStream.readByte();
            localSkillData.effectIds = new int[effectIdCount];
            for (int i = 0; i < effectIdCount; i++)
                localSkillData.effectIds[i] = paramDataInputStream.readShort();
            byte effectValueCount = paramDataInputStream.readByte();
            localSkillData.effectValues = new int[effectValueCount];
            for (int i = 0; i < effectValueCount; i++)
                localSkillData.effectValues[i] = paramDataInputStream.readShort();
            byte effectRateCount = paramDataInputStream.readByte();
            localSkillData.effectRates = new int[effectRateCount];
            for (int i = 0; i < effectRateCount; i++)
                localSkillData.effectRates[i] = paramDataInputStream.readShort();
            // Each linked id must lie in 0..97 for DataManager.loadSkills to index it.
            byte linkedIdCount = paramDataInputStream.readByte();
            localSkillData.linkedIds = new int[linkedIdCount];
            for (int i = 0; i < linkedIdCount; i++)
                localSkillData.linkedIds[i] = paramDataInputStream.readShort();
            localSkillData.hitTimes = paramDataInputStream.readByte();
            localSkillData.speedUp = paramDataInputStream.readShort();
            byte targetCount = paramDataInputStream.readByte();
            localSkillData.targets = new int[targetCount];
            for (int i = 0; i < targetCount; i++)
                localSkillData.targets[i] = paramDataInputStream.readShort();
            byte extraIdCount = paramDataInputStream.readByte();
            localSkillData.extraIds = new int[extraIdCount];
            for (int i = 0; i < extraIdCount; i++)
                localSkillData.extraIds[i] = paramDataInputStream.readShort();
            localSkillData.animationId = paramDataInputStream.readByte();
            localSkillData.group = paramDataInputStream.readByte();
            // On any failure, including a negative count that makes an array allocation throw, the
            // partly read skill is returned without printing anything. In that case the effect
            // arrays keep their defaults, while linkedIds, targets and extraIds stay null if read
            // had not reached them.
            return localSkillData;
        }
        catch (Exception localException)
        {
        }
        return localSkillData;
    }
}
