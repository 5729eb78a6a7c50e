/*
 * Holds one character's progress: level, experience, hp, mp, gold, six equipment slots and a set
 * of unlocked actor ids. Derived stats are cached in `stats`. `getStats` recomputes them only
 * after `invalidateStats` has cleared the flag, so equipment changes only mark the cache stale.
 * `refresh` and level changes recompute the stats and refill hp and mp. `refreshCandidates`
 * rebuilds the selectable actor list from the DataManager actor table. `save` and `load` write and
 * read the same field order, and instances come from `create`, which runs `initialize`.
 */
package com.obvilio.game;

import com.obvilio.db.ActorData;
import com.obvilio.db.DataManager;
import com.obvilio.db.MapData;
import com.obvilio.db.ShopItem;
import com.obvilio.util.RandomUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 角色。
 */
public class Hero {
  private int kind;
  private MapData info;
  /**
   * When true, `computeStats` returns at once; `equip`, `unequip`, `setEquipSlot`, `load` and
   * `refresh` clear it.
   */
  private boolean statsValid;

  /**
   * `computeStats` and `addStats` only touch indexes 1 to 16; index 0 is never written here.
   */
  public int[] stats = new int[17];
  private int hp, mp, gold;

  public int level;
  /**
   * Level before the last `gainExp` or `grantLevels`; `buildLevelUpRows` makes one row per level
   * gained since it.
   */
  private int prevLevel, exp;
  private int [] candidates;
  /**
   * Keys are actor ids and every value is Integer 0, so only a key's presence counts.
   */
  private Hashtable unlocked;
  private int[] extras;
  /** Items equipped by the player (slot index -> item id) */
  private int[] equipIds;

  public final int getTier() {return info.getTier();}
  public final String getName() {return info.getName();}
  public final int[] getCandidates() {return candidates;}

  /** 刷新解锁角色列表 */
  public void refreshCandidates() {
    // At level 0, actor 1 is put in the unlocked set first, so it qualifies whenever its rank
    // matches.
    if (level == 0) unlock(1);

    Hashtable mgr = DataManager.getInstance().getActors();
    int[] buf = new int[mgr.size()];
    int cnt = 0;
    // Ids run from the table size down to 1, so `candidates` ends up in descending id order.
    for (int i4 = mgr.size(); i4 >= 1; i4--) {
      ActorData it = (ActorData)mgr.get(new Integer(i4));
      // The rank to match is normally `kind`, but kind 1 matches rank 3 once SaveState value 0
      // exceeds 50.
      int rank = (kind == 1 && SaveState.getInstance().getValues()[0] > 50) ? 3 : kind;
      if (rank != it.getRank()) continue;
      // 已经解锁的角色，不用达到等级
      boolean bind = it.getType() <= getLevel()
          || unlocked.get(new Integer(i4)) != null;
      // 已经达到等级的角色，激活

      if (bind) buf[cnt++] = i4;
    }

    // Trims the oversized buffer to exactly `cnt` ids; with no match the result is an empty array,
    // not null.
    candidates = new int[cnt];
    if (cnt != 0) System.arraycopy(buf, 0, candidates, 0, cnt);
    buf = null;
  }

  /** 解锁指定角色 */
  public final void unlock(int dataId) {
    unlocked.put(new Integer(dataId), new Integer(0));
  }
  /** 取消解锁指定角色 */
  public final void lock(int dataId) {
    unlocked.remove(new Integer(dataId));
    // Unlike `unlock`, `lock` and `clearUnlocked` re-filter the list immediately.
    refreshCandidates();
  }
  public final void clearUnlocked() {
    unlocked.clear();
    refreshCandidates();
  }

  public final void refresh() {
    // Stats are invalidated first, so `applyStats` really recomputes instead of returning the
    // cache.
    invalidateStats();
    applyStats();
  }

  /** 重新计算属性，并按结果设置Hp、Mp */
  public final void applyStats() {
    int[] ss = getStats();
    // The candidates are rebuilt here too, because a level change can make new actors qualify.
    refreshCandidates();

    // Hp and mp are set to the maxima in `stats[4]` and `stats[6]`, so any current damage is
    // discarded.
    hp = ss[4];
    mp = ss[6];
  }

  /** 标记属性需要重新计算 */
  private final void invalidateStats() {
    statsValid = false;
  }

  /** 计算角色当前的属性 */
  public final void computeStats() {
    if (statsValid) return;

    // The flag is set before the work is done, and every slot below is rewritten each time, so
    // repeated calls never pile up equipment bonuses.
    statsValid = true;
    int[] pt = info.getPoints(getLevel());
    GameConfig2 p = GameConfig2.getGameConfig();
    
    // 二级属性 = f(基本属性)
    // 基本属性直接拷贝
    stats[1] = pt[0];
    stats[2] = pt[1];
    stats[3] = pt[2];
    
    // 附加装备属性
    applyEquipBonuses(1, 3);
    
    // 最大Hp
    stats[4] = p.scaleWidth(kind, stats[1]);
    
    // 最大Mp
    stats[6] = p.scaleSize(kind, stats[2]);
    
    // `stats[4]` through `stats[7]` are scaled from `stats[1]` and `stats[2]` after equipment was
    // added to them, so gear that raises a base value also raises these; `stats[9]` instead uses
    // the raw `pt[2]`.
    stats[5] = p.scaleHeight(kind, stats[1]);
    
    stats[7] = p.scalePercent(kind, stats[2]);
    
    stats[9] = p.scaleOffset(kind, pt[2]);
    
    // These values come from the config with argument 0 and do not depend on level; equipment for
    // indexes 4 to 16 is added on top afterwards.
    stats[10] = p.getCooldown(0);
    stats[13] = p.getBonusCount(0);
    stats[12] = p.getPenaltyCount(0);
    stats[15] = p.getThreshold(0);
    stats[11] = p.getComplement(0);
    // 没有基础值的属性
    stats[8] = stats[14] = stats[16] = 0;
    
    // 附加装备的其余属性
    applyEquipBonuses(4, 16);
  }

  public final int[] getStats() {
    computeStats(); return stats;
  }

  public final int getHp() {return hp;}
  /**
   * Hp is floored at 1, while mp and gold are floored at 0.
   */
  public final void setHp(int value) {hp = Math.max(value, 1);}
  public final int getMp() {return mp;}
  public final void setMp(int value) {mp = Math.max(value, 0);}
  public final int getGold() {return gold;}
  public final void setGold(int mgr) {gold = Math.max(mgr, 0);}
  public final int getLevel() {return level;}
  /**
   * Not clamped, and no level-up is checked.
   */
  public final void setExp(int mgr) {exp = mgr;}
  public final void setLevel(int level) {
    this.level = level;
    refresh();
  }
  public final int getExp() {return exp;}

  /**
   * The experience needed to leave the current level.
   */
  public final int getExpNeeded() {return info.getTime(getLevel());}

  /** 增加经验，升级时返回升级提示 */
  public final String[][] gainExp(int mgr) {
    prevLevel = getLevel();
    // Level 60 is the cap, and no experience is gained there.
    if (prevLevel == 60) return null;
    exp += mgr;
    if (exp >= info.getTime(getLevel())) {
      // Can pass several levels in one call. Example: at level 5 with getTime(5)=100,
      // getTime(6)=150, exp 0, a gain of 260 gives level 6 with exp 160, then level 7 with exp 10.
      // The loop also stops at 60 with the leftover exp kept.
      while (exp >= info.getTime(getLevel())
          && getLevel() < 60) {
        level++;
        // Subtracts the threshold of the level just left, since `level` was already incremented.
        exp -= info.getTime(getLevel() - 1);
        refresh();
      }
      return buildLevelUpRows();
    }
    return null;
  }

  /** 计算升级提示 */
  private final String[][] buildLevelUpRows() {
    // Each row holds up to 40 entries and is trimmed to its real length below.
    String[][] ct = new String[getLevel() - prevLevel][40];
    String[][] rt = new String[ct.length][];
    StringBuffer ww = RandomUtil.newBuffer();
    GameConfig2 p = GameConfig2.getGameConfig();

    for (int i = 0; i < getLevel() - prevLevel; i++) {
      int level1 = prevLevel + i;
      int level2 = prevLevel + i + 1;
      int calc1 = info.getPoints(level1)[0];
      int calc2 = info.getPoints(level2)[0];
      int calc3 = info.getPoints(level1)[1];
      int calc4 = info.getPoints(level2)[1];
      int calc5 = info.getPoints(level1)[2];
      int calc6 = info.getPoints(level2)[2];
      int[] stats1 = {
          p.scaleWidth(kind, calc1),
          p.scaleWidth(kind, calc2),
          p.scaleHeight(kind, calc1),
          p.scaleHeight(kind, calc2),
          p.scaleSize(kind, calc3),
          p.scaleSize(kind, calc4),
          p.scalePercent(kind, calc3),
          p.scalePercent(kind, calc4),
          p.scaleOffset(kind, calc5),
          p.scaleOffset(kind, calc6),
      };
      stats1 = null;

      int at = 0;
      ww.delete(0, ww.length());
      // When SaveState value 0 exceeds 50, the special name is shown by its alternate text.
      if (SaveState.getInstance().getValues()[0] > 50
          && getName().equals(GameConfig.specialName))
        ww.append(GameConfig.specialNameAlt);
      else ww.append(getName());
      ww.append(GameConfig.levelUpSuffix);
      // Row layout: title, old level, the three old base points, new level, the three new base
      // points, then one line per newly unlocked actor.
      ct[i][at++] = ww.toString();
      ct[i][at++] = "" + level1;
      ct[i][at++] = "" + calc1;
      ct[i][at++] = "" + calc3;
      ct[i][at++] = "" + calc5;
      ct[i][at++] = "" + level2;
      ct[i][at++] = "" + calc2;
      ct[i][at++] = "" + calc4;
      ct[i][at++] = "" + calc6;
      Hashtable es = DataManager.getInstance().getActors();
      for (int i3 = 1; i3 < es.size() + 1; i3++) {
        ActorData actor1 = (ActorData)es.get(new Integer(i3));
        if (actor1 == null) continue;
        // Every actor whose rank equals `kind` and whose type equals the new level gets an unlock
        // line.
        if (kind == actor1.getRank()
            && actor1.getType() == level2) {
          ct[i][at++] = GameConfig.unlockPrefix + actor1.getName();
          refreshCandidates();
        }
      }
      // The row is cut to the `at` entries actually filled.
      rt[i] = new String[at];
      System.arraycopy(ct[i], 0, rt[i], 0, at);
    }
    return rt;
  }

  /** 获取装备栏所有装备的ID */
  public final int[] getEquipIds() {return equipIds;}

  /** 累加所有装备在指定范围内的属性 */
  private final void applyEquipBonuses(int i1, int i2) {
    DataManager data = DataManager.getInstance();
    for (int i = 0; i < equipIds.length; i++) {
      // Ids for which `getShopItem` gives null are skipped.
      ShopItem item = data.getShopItem(equipIds[i]);
      if (item != null) {
        addStats(item.getSlots(), i1, i2);
      }
    }
  }

  /** 在指定范围内为装备添加额外属性 */
  public final void addStats(int[] ss, int i1, int i2) {
    if (ss == null) return;
    // The range is inclusive at both ends, so `ss` needs at least `i2 + 1` entries.
    for (int i = i1; i <= i2; i++) {
      stats[i] += ss[i];
    }
  }

  /** 取下指定栏位的装备 */
  public final void unequip(int slot) {
    int itemId = equipIds[slot];
    equipIds[slot] = 0;

    // A removed item goes back into the SaveState held count; an empty slot (0) adds nothing.
    if (itemId != 0) SaveState.getInstance().addTally(itemId);
    invalidateStats();
  }

  /**
   * 穿脱装备
   * @param slot 装备栏位
   * @param itemId 装备ID
   */
  public final void equip(int slot, int itemId) {
    int lastItemId = equipIds[slot];

    equipIds[slot] = itemId;

    SaveState state = SaveState.getInstance();
    // The new item leaves the held count, and the replaced one, if any, returns to it.
    state.removeTally(itemId);
    if (lastItemId != 0) state.addTally(lastItemId);

    invalidateStats();
  }

  /** 设置装备栏的指定栏位，但不统计物品持有数 */
  public final void setEquipSlot(int slot, int id) {
    // Used where the slot should change without moving items in or out of the held count.
    equipIds[slot] = id;

    invalidateStats();
  }

  /**
   * 查找最接近的品质
   * @param tier 品质
   * @return 最好的item id
   */
  public final int findBestEquipment(int maxHidden, int tier) {
    DataManager g = DataManager.getInstance();
    ShopItem item = null;
    g.getShopItems().size();
    int i;
    // Scans shop ids 38 down to 1 and returns the highest id whose tier matches and whose rate is
    // at most `maxHidden`; with no match, -1.
    for (i = 38; i > 0; i--) {
      item = g.getShopItem(i);
      if (item != null && item.getTier() == tier
          && item.getRate() <= maxHidden)
        break;
    }
    if (i > 0) return i;
    return -1;
  }

  public static final Hero create(int kind) {
    Hero actor = new Hero();
    actor.initialize(kind);
    return actor;
  }

  public final void addLevels(int levels) {
    grantLevels(levels);
  }

  /** 直接提升等级 */
  private final void grantLevels(int n) {
    prevLevel = getLevel();
    if (getLevel() == 60) return;

    if (getLevel() < 60) {
      // The new level is capped at 60; `refresh` then refills hp and mp.
      level += n;
      if (getLevel() >= 60)
        level = 60;
      refresh();
    }
    // The returned rows are discarded; the call still runs `refreshCandidates` for any level that
    // unlocks an actor.
    buildLevelUpRows();
  }

  /** 角色Hp回复 */
  public void restoreHp() {
    int[] ss = getStats();
    hp = ss[4];
  }

  /** 角色Mp回复 */
  public void restoreMp() {
    int[] ss = getStats();
    mp = ss[6];
  }

  private final void initialize(int kind) {
    this.kind = kind;
    info = DataManager.getInstance().getMapData(kind);
    // Kind 0 starts at level 0, which makes `refreshCandidates` unlock actor 1; every other kind
    // starts at 1.
    if (kind == 0) level = 0;
    else level = 1;
    unlocked = new Hashtable(10);
    equipIds = new int[6];
    extras = new int[7];

    // `unlocked` must exist before this call, since `refreshCandidates` reads it.
    refreshCandidates();
  }
  private Hero() {}

  /**
   * 二进制打包
   * @param os 输出流
   */
  public final void save(DataOutputStream os) {
    // Format: level, hp, mp, gold and exp as ints, a byte count, one byte per unlocked id, then
    // the six slot ids as ints.
    try {
      DataManager g = DataManager.getInstance();
      SaveState s = SaveState.getInstance();
      os.writeInt(getLevel());
      os.writeInt(hp);
      os.writeInt(mp);
      os.writeInt(gold);
      os.writeInt(exp);

      os.writeByte(unlocked.size());
      Enumeration e = unlocked.keys();
      while (e.hasMoreElements())
        os.writeByte(((Integer)e.nextElement()).byteValue());

      for (int i = 0, size = equipIds.length; i < size; i++)
        os.writeInt(equipIds[i]);
    }
    catch (Exception e) {
      // Stream failures surface as a RuntimeException carrying only the message.
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * 二进制解包
   * @param is 输入流
   */
  public final void load(DataInputStream is) {
    try {
      DataManager g = DataManager.getInstance();
      SaveState s = SaveState.getInstance();
      // Fields are read in save order; hp and mp are taken as stored, not refilled from the stats.
      level = is.readInt();
      hp = is.readInt();
      mp = is.readInt();
      gold = is.readInt();
      exp = is.readInt();

      // Empties the unlocked set before the saved ids are added back.
      clearUnlocked();
      byte count = is.readByte();
      for (int i = 0; i < count; i++) {
        int fk = is.readByte();
        unlocked.put(new Integer(fk), new Integer(0));
      }
      refreshCandidates();

      for (int i = 0, size = equipIds.length; i < size; i++)
        equipIds[i] = is.readInt();
      // The next `getStats` then reflects the loaded level and equipment.
      invalidateStats();
    }
    catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** 重置等级、经验、装备和解锁角色 */
  public final void resetProgress() {
    // Level 0 makes `refresh` unlock actor 1 again and refill hp and mp; gold is kept.
    level = 0;
    exp = 0;

    for (int i = 0, size = equipIds.length; i < size; i++)
      equipIds[i] = 0;
    clearUnlocked();
    refresh();
  }
}
