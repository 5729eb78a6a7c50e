/*
 * Loads and caches the tables of game definitions (maps, items, mission things, actors, shops,
 * skills, missions and NPCs) from /res/data.bin, as a lazily created singleton. Each private
 * loader opens the resource with its own second argument and reads a signed count byte. It then
 * reads an id and one record per entry through that record class's read method, filling a fresh
 * Hashtable keyed by Integer id. The finished table replaces the field only after the whole loop
 * ends, so a loader that fails leaves the field at its previous table, which is empty at
 * construction. Lookups return null for unknown ids, and the methods that return a Hashtable
 * return the live table.
 */
package com.obvilio.db;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import com.obvilio.game.GameConfig;
import com.obvilio.util.DataReader;

public class DataManager
{
    private Hashtable skills = new Hashtable();
    private Hashtable shops = new Hashtable();
    private Hashtable maps = new Hashtable();
    private Hashtable actors = new Hashtable();
    private Hashtable items = new Hashtable();
    private Hashtable missions = new Hashtable();
    private Hashtable missionThings = new Hashtable();
    private Hashtable npcs = new Hashtable();
    /**
     * Set by initialize or loadAll; whichever runs first decides how much is loaded.
     */
    private static DataManager instance;
    /**
     * Reverse index from a linked id in 0..97 to the ids of the skills whose getLinkedIds contains
     * it. Entries stay null until loadSkills runs.
     */
    private Vector[] skillsByLinkedId = new Vector[98];

    private DataManager()
    {
    }

    /**
     * Creates the instance if needed and loads only the skill table, and every call re-reads the
     * skills and rebuilds skillsByLinkedId. If this runs before getInstance, getInstance finds a
     * non-null instance and never calls loadAll, so the other tables stay empty.
     */
    public static final void initialize()
    {
        if (instance == null)
            instance = new DataManager();
        instance.loadSkills();
    }

    /**
     * Triggers a full load on first use only when no instance exists yet.
     */
    public static final DataManager getInstance()
    {
        if (instance == null)
            loadAll();
        return instance;
    }

    public final SkillData getSkill(int paramInt)
    {
        // Keys are boxed Integers holding the id exactly as read, so a stored id byte of 0xFF is
        // found under -1.
        return (SkillData)skills.get(new Integer(paramInt));
    }

    public final ShopItem getShopItem(int paramInt)
    {
        return (ShopItem)shops.get(new Integer(paramInt));
    }

    public final Hashtable getShopItems()
    {
        // Returns the live table, so any change a caller makes is seen by every later lookup.
        return shops;
    }

    public final int getShopCount()
    {
        return shops.size();
    }

    public final MapData getMapData(int paramInt)
    {
        return (MapData)maps.get(new Integer(paramInt));
    }

    public final Hashtable getMaps()
    {
        return maps;
    }

    public final ActorData getActor(int paramInt)
    {
        return (ActorData)actors.get(new Integer(paramInt));
    }

    public final Hashtable getActors()
    {
        return actors;
    }

    public final ItemData getItem(int paramInt)
    {
        return (ItemData)items.get(new Integer(paramInt));
    }

    public final Hashtable getItems()
    {
        return items;
    }

    public final int getItemCount()
    {
        return items.size();
    }

    public final MissionInfo getMission(int paramInt)
    {
        return (MissionInfo)missions.get(new Integer(paramInt));
    }

    public final int getMissionCount()
    {
        return missions.size();
    }

    public final NpcData getNpc(int paramInt)
    {
        return (NpcData)npcs.get(new Integer(paramInt));
    }

    public final int getNpcCount()
    {
        return npcs.size();
    }

    public final MissionThing getMissionThing(int paramInt)
    {
        return (MissionThing)missionThings.get(new Integer(paramInt));
    }

    public final int getMissionThingCount()
    {
        return missionThings.size();
    }

    /**
     * Does nothing once an instance exists. Each loader catches its own exceptions, so one failing
     * table does not stop the loaders after it from running.
     */
    public static final void loadAll()
    {
        if (instance != null)
            return;
        instance = new DataManager();
        try
        {
            instance.loadMaps();
            instance.loadItems();
            instance.loadMissionThings();
            instance.loadActors();
            instance.loadShops();
            instance.loadSkills();
            instance.loadMissions();
            instance.loadNpcs();
        }
        catch (Exception localException)
        {
        }
    }

    /**
     * Builds exactly two MapData entries, keyed 0 and 1. It opens the resource once per index with
     * GameConfig.flagPair[j] as the second argument and passes j to MapData.read. An exception on
     * either pass leaves maps unchanged, even when index 0 already succeeded.
     */
    private final void loadMaps()
    {
        try
        {
            InputStream localInputStream = null;
            int i = 2;
            Hashtable localHashtable = new Hashtable();
            for (int j = 0; j < i; j++)
            {
                localInputStream = DataReader.openResource("/res/data.bin", GameConfig.flagPair[j]);
                DataInputStream localDataInputStream = new DataInputStream(localInputStream);
                MapData localMapData = MapData.read(localDataInputStream, j);
                localHashtable.put(new Integer(j), localMapData);
                if (localInputStream != null)
                    localInputStream.close();
            }
            maps = localHashtable;
        }
        catch (Exception localException)
        {
        }
    }

    /**
     * Returns the live Vector of Integer skill ids. An argument outside 0..97 throws
     * ArrayIndexOutOfBoundsException, and the result is null before loadSkills has run.
     */
    public Vector getSkillsByLinkedId(int paramInt)
    {
        return skillsByLinkedId[paramInt];
    }

    private final void loadSkills()
    {
        try
        {
            InputStream localInputStream = DataReader.openResource("/res/data.bin", 6);
            DataInputStream localDataInputStream = new DataInputStream(localInputStream);
            // The count is a signed byte, so a value above 127 reads as negative, the loop runs
            // zero times and the table ends up empty.
            byte count = localDataInputStream.readByte();
            Hashtable localHashtable = new Hashtable();
            // All 98 vectors are recreated first, so a repeated call does not keep ids from an
            // earlier load. Vector(1, 3) starts with room for one id and grows by three.
            for (int i = 0; i < skillsByLinkedId.length; i++)
                skillsByLinkedId[i] = new Vector(1, 3);
            for (int j = 0; j < count; j++)
            {
                byte id = localDataInputStream.readByte();
                SkillData localSkillData = SkillData.read(localDataInputStream);
                localHashtable.put(new Integer(id), localSkillData);
                int[] linkedIds = localSkillData.getLinkedIds();
                // A linked id outside 0..97, or a null linkedIds array, throws here. The trace is
                // printed and the rest of that skill's linked ids are skipped, but the skill is
                // already in the table and loading continues with the next record.
                try
                {
                    for (int k = 0; k < linkedIds.length; k++)
                        skillsByLinkedId[linkedIds[k]].addElement(new Integer(id));
                }
                catch (Exception localException2)
                {
                    localException2.printStackTrace();
                }
            }
            if (localInputStream != null)
                localInputStream.close();
            skills = localHashtable;
        }
        catch (Exception localException1)
        {
        }
    }

    private final void loadShops()
    {
        try
        {
            InputStream localInputStream = DataReader.openResource("/res/data.bin", 5);
            DataInputStream localDataInputStream = new DataInputStream(localInputStream);
            // Shop ids are shorts, but the count is still one signed byte, so at most 127 shops
            // are read.
            int i = localDataInputStream.readByte();
            Hashtable localHashtable = new Hashtable();
            for (int j = 0; j < i; j++)
            {
                short s = localDataInputStream.readShort();
                localHashtable.put(new Integer(s), ShopItem.read(localDataInputStream));
            }
            if (localInputStream != null)
                localInputStream.close();
            shops = localHashtable;
        }
        catch (Exception localException)
        {
        }
    }

    private final void loadActors()
    {
        try
        {
            InputStream localInputStream = DataReader.openResource("/res/data.bin", 4);
            DataInputStream localDataInputStream = new DataInputStream(localInputStream);
            byte count = localDataInputStream.readByte();
            Hashtable localHashtable = new Hashtable();
            for (int i = 0; i < count; i++)
            {
                byte id = localDataInputStream.readByte();
                // A repeated id overwrites the earlier record, so the table can hold fewer entries
                // than count.
                localHashtable.put(new Integer(id), ActorData.read(localDataInputStream));
            }
            if (localInputStream != null)
                localInputStream.close();
            actors = localHashtable;
        }
        catch (Exception localException)
        {
        }
    }

    private final void loadItems()
    {
        try
        {
            InputStream localInputStream = DataReader.openResource("/res/data.bin", 2);
            DataInputStream localDataInputStream = new DataInputStream(localInputStream);
            byte count = localDataInputStream.readByte();
            Hashtable localHashtable = new Hashtable();
            for (int i = 0; i < count; i++)
            {
                byte id = localDataInputStream.readByte();
                // Same layout as the actor section: a count byte, then an id byte followed by the
                // record for each entry.
                localHashtable.put(new Integer(id), ItemData.read(localDataInputStream));
            }
            if (localInputStream != null)
                localInputStream.close();
            items = localHashtable;
        }
        catch (Exception localException)
        {
        }
    }

    private final void loadMissions()
    {
        try
        {
            InputStream localInputStream = DataReader.openResource("/res/data.bin", 7);
            DataInputStream localDataInputStream = new DataInputStream(localInputStream);
            byte count = localDataInputStream.readByte();
            Hashtable localHashtable = new Hashtable();
            for (int i = 0; i < count; i++)
            {
                byte id = localDataInputStream.readByte();
                localHashtable.put(new Integer(id), MissionInfo.read(localDataInputStream));
            }
            if (localInputStream != null)
                localInputStream.close();
            missions = localHashtable;
        }
        catch (Exception localException)
        {
            // Unlike the map, skill, shop, actor and item loaders, this one prints the trace of a
            // failure.
            localException.printStackTrace();
        }
    }

    private final void loadMissionThings()
    {
        try
        {
            InputStream localInputStream = DataReader.openResource("/res/data.bin", 3);
            DataInputStream localDataInputStream = new DataInputStream(localInputStream);
            byte count = localDataInputStream.readByte();
            Hashtable localHashtable = new Hashtable();
            for (int i = 0; i < count; i++)
            {
                byte id = localDataInputStream.readByte();
                localHashtable.put(new Integer(id), MissionThing.read(localDataInputStream));
            }
            if (localInputStream != null)
                localInputStream.close();
            missionThings = localHashtable;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    private final void loadNpcs()
    {
        try
        {
            InputStream localInputStream = DataReader.openResource("/res/data.bin", 8);
            DataInputStream localDataInputStream = new DataInputStream(localInputStream);
            byte count = localDataInputStream.readByte();
            Hashtable localHashtable = new Hashtable();
            for (int i = 0; i < count; i++)
                try
                {
                    // Errors are caught per entry, so a bad record prints its trace and the loop
                    // moves on. The stream stays wherever the failed read stopped, and later
                    // entries are read from that point.
                    byte id = localDataInputStream.readByte();
                    localHashtable.put(new Integer(id), NpcData.read(localDataInputStream));
                }
                catch (Exception localException1)
                {
                    localException1.printStackTrace();
                }
            if (localInputStream != null)
                localInputStream.close();
            npcs = localHashtable;
        }
        catch (Exception localException2)
        {
            localException2.printStackTrace();
        }
    }
}
