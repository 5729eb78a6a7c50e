import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Writes every file of the game's /res folder (placeholder art, silent music, plain tables).
 * Run from the project root:  java tools/MakeRes.java src/main/resources/res
 * parameter.bin is built from tools/parameter.txt (UTF-8, 356 lines); "--fallback-parameters" writes
 * "P0".."P355" instead when that file is missing (scratch output outside src/main/resources only).
 * The output is byte-stable: PNGs are written by hand (1-bit palette, stored zlib blocks).
 *
 * Containers (*.bin): u16 n; n x (s32 offset from file start, s32 length); entries. Identical entries share one offset.
 * All numbers big-endian.
 */
public class MakeRes {
    /**
     * Static because parameters() checks it for the fallback, so main sets it before calling
     * parameters().
     */
    static Path out;

    public static void main(String[] args) throws IOException {
        out = Paths.get(args.length > 0 ? args[0] : "src/main/resources/res");
        List<String> parameters = parameters(Arrays.asList(args).contains("--fallback-parameters"));
        Files.createDirectories(out);
        // Removes the old .bin, .png and .mid files, so a file that is no longer written (numbered
        // skips files with only empty entries) does not stay behind. Other files in the folder are
        // kept.
        try (DirectoryStream<Path> old = Files.newDirectoryStream(out, "*.{bin,png,mid}")) {
            for (Path p : old) Files.delete(p);
        }
        data();
        texts(parameters);
        pictures();
        sprites();
        animations();
        maps();
        scenes();
        // Writes 0.mid..8.mid. MThd has length 6, format 0, one track, 96 ticks per quarter note.
        // The 4-byte track is delta time 0 then meta event FF 2F 00.
        for (int i = 0; i <= 8; i++) {       // silent MIDI: format 0, one track with only end-of-track
            write(i + ".mid", new B().bytes("MThd".getBytes()).s32(6).s16(0).s16(1).s16(96)
                    .bytes("MTrk".getBytes()).s32(4).u8(0).u8(0xFF).u8(0x2F).u8(0).get());
        }
    }

    // ---------------------------------------------------------------- data.bin (DataManager)
    static void data() {
        List<byte[]> sec = new ArrayList<>();
        for (int hero = 0; hero < 2; hero++) {          // 0,1 hero growth, levels 1..60: skip, exp to next, p0, p1, p2
            Table t = new Table();
            // 10 bytes per level. Level 1 needs 100 exp and has 11, 11; level 60 needs 6000 and
            // has 70, 70.
            for (int lv = 1; lv <= 60; lv++) t.add(new B().u8(0).s32(100 * lv).s16(10 + lv).s16(10 + lv).u8(5));
            sec.add(t.get());
        }
        Table items = new Table();                     // 2 items 1..66
        for (int id = 1; id <= 66; id++) {
            if (id == 47) items.add(item(id, "存档令", "随时随地保存游戏进度", 0, 0, 0, 0, 0, 0));
            else if (id == 48) items.add(item(id, "驱魔香", "一段时间内不会遇到敌人", 0, 1, 0, 0, 0, 0));
            else if (id == 4) items.add(item(id, "行军丹", "恢复30点真气", 1, 1, 10, 0, 30, 0));
            else if (id == 5) items.add(item(id, "蜂王蜜", "增加30点怒气", 1, 1, 10, 0, 0, 30));
            else items.add(item(id, id <= ITEM_NAMES.length ? ITEM_NAMES[id - 1] : "药草" + id, "恢复50点生命", 1, 1, 10, 50, 0, 0));
        }
        sec.add(items.get());
        Table things = new Table();                    // 3 mission things (materials) from 50
        // Only 50 and 51, the two materials recipe 70 uses.
        for (int id = 50; id <= 51; id++) things.add(new B().u8(id).utf("材料" + id).utf("合成用的材料").s16(10).s16(5));
        sec.add(things.get());
        Table skills = new Table();                    // 4 hero skills, ids 1..n without gaps; rank = hero
        skills.add(skill(1, "剑气", 0));
        skills.add(skill(2, "冰心", 1));
        String[] more = {"雷击", "风卷", "火舞", "水龙", "土刺"};
        for (int id = 3; id <= 7; id++) skills.add(skill(id, more[id - 3], 1));
        // Same field order as skill(); only the values differ.
        skills.add(new B().u8(8).utf("回春术").u8(0).u8(1).u8(2).u8(0).u8(10).utf("恢复全体队友的生命").u8(0).u8(0).u8(2)
                .s16(0).s16(10).s16(0).s16(100).u8(0).u8(0).u8(0));     // heal: effect 10, whole party, 10 MP
        sec.add(skills.get());
        Table equips = new Table();                    // 5 equipment 1..66: slot (id-1)%6; slot 0 attack (stat 5) +5, else defence (stat 9) +5
        for (int id = 1; id <= 66; id++) {
            boolean weapon = (id - 1) % 6 == 0;
            // Weapons are ids 1, 7, 13 .. 61 (slot 0). For example, id 13 is a weapon and id 14 is
            // slot 1 with defence +5.
            equips.add(new B().s16(id).utf("装备" + id).utf(weapon ? "攻击+5" : "防御+5").u8(1).s16(weapon ? 5 : 9).u8(1).s16(5)
                    .u8((id - 1) % 6).u8(id == 7 ? 99 : 1).s16(100).s16(50));     // 7: weapon of hero 0, level 99
        }
        sec.add(equips.get());
        // Scene ids 0..97, the most a monster's scene list may hold (< 98).
        int[] allScenes = new int[98];
        for (int i = 0; i < allScenes.length; i++) allScenes[i] = i;
        Table monsters = new Table();                  // 6 monsters
        monsters.add(monster(1, "山贼", 30, 5, 2, 20, new int[] {1}, allScenes));
        monsters.add(monster(2, "野狼", 20, 30, 1, 21, new int[] {2}, allScenes));
        monsters.add(monster(3, "妖王", 2000, 400, 0, 20, new int[] {1}, new int[0]));   // no scene: only the battle zone
        sec.add(monsters.get());
        Table keys = new Table();                      // 7 key items 1..6
        for (int id = 1; id <= 5; id++) keys.add(new B().u8(id).utf("信物" + id).utf("一件重要的物品"));
        keys.add(new B().u8(6).utf("引路蜂").utf("能带你走出迷宫的灵蜂"));
        sec.add(keys.get());
        Table recipes = new Table();                   // 8 recipes from 70: 2 materials, kind 2 = item, result id, price
        recipes.add(new B().u8(70).utf("药草配方").utf("用两种材料合成药草").u8(2).s16(50).s16(51).u8(2).s16(1).s16(1)
                .u8(2).u8(1).s16(100));
        sec.add(recipes.get());
        // The order of sec is the section index the game reads by.
        write("data.bin", pack(sec));
    }

    static final String[] ITEM_NAMES = {"止血草", "金创药", "还魂香", "行军丹", "蜂王蜜", "灵山仙芝"};

    /** ItemData: id, name, desc, sort, category, target (0 = not used on a hero), kind, chance, duration, colour, amount,
     *  hp, mp, sp, buy, sell */
    static B item(int id, String name, String desc, int category, int target, int kind, int hp, int mp, int sp) {
        // The second u8(id) is the sort value. Unlike hp and mp, sp is a single byte, so only
        // values 0..255 keep their value.
        return new B().u8(id).utf(name).utf(desc).u8(id).u8(category).u8(target).u8(kind).u8(100).u8(0).u8(0)
                .s16(1).s16(hp).s16(mp).u8(sp).s16(20).s16(10);
    }

    /** ActorData (hero skill): id, name, hero, level, quality, element, effect 11 = damage, desc, .., target 1, sp, mp, gold, power */
    static B skill(int id, String name, int hero) {
        return new B().u8(id).utf(name).u8(hero).u8(1).u8(1).u8(0).u8(11).utf("对一个敌人造成伤害").u8(0).u8(0).u8(3)
                .s16(0).s16(5).s16(0).s16(20).u8(0).u8(0).u8(0);
    }

    /** SkillData (monster): exp, element, hp, attack, defense, speed, magic%, drops, steals, steal rates, scenes (<98),
     *  flee, gold, skills, skill chances, animation id, palette */
    static B monster(int id, String name, int hp, int atk, int def, int anim, int[] drops, int[] scenes) {
        // The three empty lists are steals, steal rates and, after flee and gold, skills and
        // chances. Each list count is one byte.
        return new B().u8(id).utf(name).s16(10).u8(0).s32(hp).s16(atk).s16(def).u8(1).s16(100)
                .list(drops).list().list().list(scenes).u8(0).s16(10).list().list().u8(anim).u8(0);
    }

    // ---------------------------------------------------------------- texts
    static void texts(List<String> parameters) {
        write("string.bin", pack(utf8(HELP), utf8(ABOUT)));          // [0] help, [1] about; lines split on '\n'
        write("script.bin", pack(Script.empty().get(),                // shared scripts (op 704): [0] empty,
                new Script().say("旁白：石碑的光芒散去，北方的道路打开了。").get()));  // [1] end of the shrine scene
        StringBuilder sb = new StringBuilder();
        // The last line also ends with CR LF.
        for (String l : parameters) sb.append(l).append("\r\n");     // GameConfig.loadParameters needs CR LF
        write("parameter.bin", pack(utf8(sb.toString())));
    }

    /** the 356 lines of tools/parameter.txt, one per line of GameConfig.applyParameters */
    static List<String> parameters(boolean fallback) throws IOException {
        // Relative to the working directory, so the tool has to run from the project root.
        Path src = Paths.get("tools", "parameter.txt");
        List<String> lines = new ArrayList<>();
        if (Files.exists(src)) {
            String text = new String(Files.readAllBytes(src), StandardCharsets.UTF_8);
            // Drops a UTF-8 byte order mark, so the first parameter does not start with U+FEFF.
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            // A limit of -1 keeps empty lines. Only the one empty string left by a final newline
            // is removed below, so "a\nb\n" gives 2 lines and "a\n\nb" gives 3.
            lines.addAll(Arrays.asList(text.split("\r?\n", -1)));
            if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        } else if (fallback && !out.toAbsolutePath().normalize().toString().replace('\\', '/').contains("src/main/resources")) {
            for (int i = 0; i < 356; i++) lines.add("P" + i);
        } else {
            throw new IOException(src + " is missing (run from the project root)");
        }
        // Checked for every source, so a short or long parameter.txt stops the run.
        if (lines.size() != 356) throw new IOException(src + ": " + lines.size() + " lines, 356 expected");
        return lines;
    }

    static final String HELP = String.join("\n",          // lines of at most 12 characters (no wrapping)
            "【操作】", "方向键：移动、选择", "确定键：对话、调查", "数字键2、4、6、8：移动", "数字键5：确定",
            "左软键：打开菜单", "右软键：返回、取消", "【菜单】", "状态：查看人物能力", "装备：更换武器防具",
            "合成：用材料制作物品", "任务：查看当前任务", "存档：保存游戏进度", "【战斗】", "野外行走时会遇到敌人",
            "攻击：攻击一个敌人", "法术：消耗真气施法", "道具：使用携带的物品", "防御：减少受到的伤害",
            "逃跑：有机会离开战斗", "打倒所有敌人即获胜", "胜利获得经验和银两", "【成长】", "经验足够时等级提升",
            "等级越高法术越多", "【存档】", "共有两个存档位置", "“继续游戏”读取存档");
    static final String ABOUT = String.join("\n", "【关于】", "角色扮演游戏", "版本 1.0", "画面 240x320");

    // ---------------------------------------------------------------- pictures (image entry: s8 0, s8 0 blocks, s32 len, png)
    static void pictures() {
        // The three entries are the same bytes, so pack stores them once and all three offsets
        // point there.
        byte[] logo = image(png(120, 40, 0xFFFFFF, 0x000000));
        write("logo.bin", pack(logo, logo, logo));
        byte[] store = image(png(40, 40, 0xFFFFFF, 0x000000));
        write("logo1.bin", pack(store, store, store));
        write("city.bin", pack(image(png(480, 160, 0x6080A0, 0xFFFFFF))));
        // Plain PNG files without the image-entry header.
        for (int i = 1; i <= 5; i++) write("g" + i + ".png", png(240, 160, 0x203040, 0xFFFFFF));
    }

    static byte[] image(byte[] png) {
        return new B().u8(0).u8(0).s32(png.length).bytes(png).get();
    }

    // ---------------------------------------------------------------- sprites: singlespt{k/10}.bin[k%10] + singlepng{k/10}.bin[k%10], k < 310
    /** sprites of the map actors (only their animations use ids 250-254) */
    static final int SPT_HERO0 = 250, SPT_HERO1 = 251, SPT_NPC = 252, SPT_MONSTER = 253, SPT_CHEST = 254;

    static void sprites() {
        byte[] outline = png(16, 16, -1, 0x808080);      // 1-px outline, transparent inside
        int[][] parts = new int[64][];
        Arrays.fill(parts, new int[] {0, 0, 16, 16});
        byte[][] spt = new byte[310][], pngs = new byte[310][];
        // All 310 entries are the same array, so pack keeps one copy per container file.
        Arrays.fill(spt, sprite(parts, 3));
        Arrays.fill(pngs, outline);
        int[][] ui = parts.clone();                     // Sprite 125: part 41 = slider bar, part 3 = its knob
        ui[3] = new int[] {0, 0, 8, 16};
        ui[41] = new int[] {0, 0, 80, 8};
        spt[125] = sprite(ui, 3);
        pngs[125] = png(80, 16, -1, 0x808080);
        int[][] one = {{0, 0, 16, 16}};
        int[][] two = {{0, 0, 16, 16}, {16, 0, 16, 16}};
        spt[SPT_HERO0] = sprite(one, 3);
        pngs[SPT_HERO0] = png(16, 16, 0x2050C0, 0xFFFFFF);   // hero 0: blue
        spt[SPT_HERO1] = sprite(one, 3);
        pngs[SPT_HERO1] = png(16, 16, 0x8030A0, 0xFFFFFF);   // hero 1: purple
        spt[SPT_NPC] = sprite(one, 3);
        pngs[SPT_NPC] = png(16, 16, 0xE09030, 0x000000);     // NPC: orange
        spt[SPT_MONSTER] = sprite(one, 3);
        pngs[SPT_MONSTER] = png(16, 16, 0xC02020, 0x000000); // monster: red
        spt[SPT_CHEST] = sprite(two, 3);                     // chest: part 0 closed, part 1 opened
        pngs[SPT_CHEST] = chestPng();
        // Entry k goes to file k/10 as entry k%10. For example, sprite 125 is entry 5 of
        // singlespt12.bin, and 250 is entry 0 of singlespt25.bin.
        numbered("singlespt", spt);
        numbered("singlepng", pngs);
    }

    /** 32x16: left half a closed chest (brown, yellow lock), right half an opened one (dark inside) */
    static byte[] chestPng() {
        int[] pal = {0x000000, 0x804010, 0xF0D020, 0x201008};
        int[] px = new int[32 * 16];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 32; x++) {
                int lx = x % 16;
                boolean edge = lx == 0 || lx == 15 || y == 0 || y == 15;
                int c = edge ? 0 : 1;
                // A 4x4 lock at x 6-9, y 6-9 of the closed half.
                if (x < 16 && !edge && lx >= 6 && lx <= 9 && y >= 6 && y <= 9) c = 2;
                // The upper half of the opened chest's inside is dark.
                if (x >= 16 && !edge && y <= 7) c = 3;
                px[y * 32 + x] = c;
            }
        }
        return png8(32, 16, pal, px);
    }

    /** u8 skip, s8 format, s16 n, n x (s16 x, s16 y, u8 w, u8 h), s8 images [, s16 patchOffset, s16 patchLen 0].
     *  Every image (palette 0..2: EffectScene params[13], map extra byte 5) is the same PNG. */
    static byte[] sprite(int[][] parts, int images) {
        // Part width and height are single bytes, so a part is at most 255 px wide or high (the 80
        // px slider bar fits).
        B b = new B().u8(0).u8(0).s16(parts.length);
        for (int[] p : parts) b.s16(p[0]).s16(p[1]).u8(p[2]).u8(p[3]);
        b.u8(images);
        // The patch fields follow only when there is more than one image.
        if (images > 1) b.s16(0).s16(0);
        return b.get();
    }

    // ---------------------------------------------------------------- animations: singleani{k/10}.bin[k%10], k < 300
    static void animations() {
        byte[][] anims = new byte[300][];
        Arrays.fill(anims, animation(0, 50, 4));
        int[] all0 = new int[50];                             // every sub-animation shows group 0
        int[] chest = new int[50];                            // state 0 closed, 1.. opened
        Arrays.fill(chest, 1);
        chest[0] = 0;
        anims[0] = actor(SPT_HERO0, new int[] {0}, all0);
        anims[1] = actor(SPT_HERO1, new int[] {0}, all0);
        anims[10] = actor(SPT_NPC, new int[] {0}, all0);
        anims[98] = actor(SPT_MONSTER, new int[] {0}, all0);
        // Entries 8 and 9 of singleani9.bin have the same bytes and share one offset.
        anims[99] = anims[98];
        // A group with no part: s16 0 parts.
        anims[100] = actor(0, new int[] {-1}, all0);          // event zone: nothing drawn, box 16x16
        anims[118] = actor(SPT_CHEST, new int[] {0, 1}, chest);
        numbered("singleani", anims);
    }

    /** One group (part 0 of the sprite at -8,-16); every sub-animation: box (-8,8,-16,0), frames x group 0; bounds the same */
    static byte[] animation(int spriteId, int subAnimations, int frames) {
        // u8(-8) writes 0xF8, which reads back as -8 from a signed byte.
        B b = new B().u8(0).u8(spriteId).s16(1).s16(1).s16(0).u8(-8).u8(-16).s16(subAnimations);
        for (int i = 0; i < subAnimations; i++) {
            b.u8(-8).u8(8).u8(-16).u8(0).s16(frames);
            for (int k = 0; k < frames; k++) b.u8(0);
        }
        return b.s16(-8).s16(8).s16(-16).s16(0).get();
    }

    /** Map actor: group g draws part groupParts[g] at -8,-16 (-1 = nothing); sub-animation i shows group groupOf[i]
     *  for 4 frames; collision box (-8,8,-16,0) */
    static byte[] actor(int spriteId, int[] groupParts, int[] groupOf) {
        B b = new B().u8(0).u8(spriteId).s16(groupParts.length);
        for (int part : groupParts) {
            if (part < 0) b.s16(0);
            else b.s16(1).s16(part).u8(-8).u8(-16);
        }
        b.s16(groupOf.length);
        for (int g : groupOf) b.u8(-8).u8(8).u8(-16).u8(0).s16(4).u8(g).u8(g).u8(g).u8(g);
        return b.s16(-8).s16(8).s16(-16).s16(0).get();
    }

    // ---------------------------------------------------------------- maps: backtile{m/10}.bin[m%10] (m < 100), tile sheets backpng{i/10}.bin[i%10]
    /** map sizes in tiles; scene s uses map s */
    static final int[] SIZE0 = {30, 40}, SIZE1 = {15, 20}, TOWN = {48, 32};

    static void maps() {
        byte[][] maps = new byte[100][];
        // 15 x 20 tiles of 16 px is one 240x320 screen.
        Arrays.fill(maps, map(15, 20, null));             // one screen (240x320); battle backgrounds are maps 80-89
        maps[0] = map(SIZE0[0], SIZE0[1], walls0());
        maps[1] = map(SIZE1[0], SIZE1[1], walls1());
        // Replaces the default map of every scene listed in CITY_PLACES.
        for (int s : townScenes()) maps[s] = map(TOWN[0], TOWN[1], null);
        // Maps 8 and 33 fall in different files (backtile0, backtile3), so each file stores its
        // own copy.
        maps[8] = maps[33] = map(15, 20, wallsMaze());    // the pieces of maze A (scenes 39-51, map 8) and maze B (75-77, map 33)
        maps[52] = map(15, 60, null);                     // the end of maze A, where the guide bee leads (tile 4,57)
        numbered("backtile", maps);
        numbered("backpng", new byte[][] {image(png(16, 16, 0x4A7A3A, 0x4A7A3A)),   // 0 grass
                image(png(16, 16, 0x6A6A6A, 0x2A2A2A))});                         // 1 rock (blocked cell)
    }

    /** scene 0: a house (x 2-7, y 3-6) and a rock in the middle (x 11-18, y 16-19) */
    static boolean[][] walls0() {
        // Indexed [y][x], while fill takes x before y.
        boolean[][] w = new boolean[SIZE0[1]][SIZE0[0]];
        fill(w, 2, 3, 7, 6);
        fill(w, 11, 16, 18, 19);
        return w;
    }

    /** scene 1: a wall along the top and a pillar (x 3-4, y 12-13) */
    static boolean[][] walls1() {
        boolean[][] w = new boolean[SIZE1[1]][SIZE1[0]];
        fill(w, 0, 0, 14, 1);
        fill(w, 3, 12, 4, 13);
        return w;
    }

    /** a maze piece: walls along the top and bottom, a gate in its west edge (rows 8-11 open), so the borders show */
    static boolean[][] wallsMaze() {
        boolean[][] w = new boolean[20][15];
        fill(w, 0, 0, 14, 1);
        fill(w, 0, 18, 14, 19);
        // Column 0 is walled in rows 2-7 and 12-17, which leaves rows 8-11 open as the gate.
        fill(w, 0, 2, 0, 7);
        fill(w, 0, 12, 0, 17);
        return w;
    }

    static void fill(boolean[][] w, int x0, int y0, int x1, int y1) {
        // Both corners are inclusive.
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) w[y][x] = true;
    }

    /**
     * cols x rows tiles of 16 px; one layer: grass (sheet 0), rock (sheet 1) on blocked cells; cells of 16 px, blocked = 1.
     * Map scenes mirror every row on load (TileMapLayer.setMirrored), so rows are written right to left; cell rows are
     * type 0 (all free) or type 2 (runs of value, length).
     */
    static byte[] map(int cols, int rows, boolean[][] wall) {
        B b = new B().u8(0).s16(cols).s16(rows).u8(16).u8(16).u8(2).s16(0).s16(1).u8(1);
        for (int r = 0; r < rows; r++) {
            // Columns are written from cols-1 down to 0 because the map is mirrored on load.
            // Blocked cells get 0x1000, the others 0.
            for (int c = cols - 1; c >= 0; c--) b.s16(wall != null && wall[r][c] ? 0x1000 : 0);
        }
        b.s16(0).u8(16).u8(16).s16(0).s16(rows);
        for (int r = 0; r < rows; r++) {
            List<int[]> runs = new ArrayList<>();
            for (int c = cols - 1; c >= 0; c--) {
                int v = wall != null && wall[r][c] ? 1 : 0;
                // Runs are counted in the same mirrored order. For example, row 12 of walls1
                // (pillar at x 3-4) gives (0,10), (1,2), (0,3).
                if (!runs.isEmpty() && runs.get(runs.size() - 1)[0] == v) runs.get(runs.size() - 1)[1]++;
                else runs.add(new int[] {v, 1});
            }
            // A row with no blocked cell is one byte (type 0). Run values, lengths and the run
            // count are single bytes.
            if (runs.size() == 1 && runs.get(0)[0] == 0) {
                b.u8(0);
            } else {
                b.u8(2).u8(runs.size());
                for (int[] run : runs) b.u8(run[0]).u8(run[1]);
            }
        }
        return b.get();
    }

    // ---------------------------------------------------------------- scenes: scene{s/10}.bin[s%10]
    /** object ids (StageData ids, <= 127) of scene 0 and scene 1 */
    static final int HERO = 1, OLD_MAN = 2, MONSTER = 3, BATTLE_ZONE = 4, CHEST_ITEM = 6, CHEST_GOLD = 7, INN_KEEPER = 8,
            START = 20, DOOR_WEST = 30, TO_CITY = 31, SHRINE = 32, PAYWALL = 33, SAGE = 4, DOOR_EAST = 40, TO_CITY2 = 41,
            TOWN_EXIT = 50, DOOR_MAZE = 42, DOOR_MAZE_A = 43, SIGN = 2, MAZE_EXIT = 3;

    static void scenes() {
        byte[][] scenes = new byte[100][];
        scenes[0] = scene0();
        scenes[1] = scene1();
        // the places of the three cities: the hero and a way back; the suburbs (出城) of 余杭城 and 渝州城 lead out to the
        // south road of the map the city is entered from (scene 0, scene 1)
        int[][] roads = {{0, 15, 36}, {1, 7, 17}};
        for (int c = 0; c < 3; c++) {
            for (int d = 0; d < 3; d++) {
                // District 2 of the first two cities leads to that city's road. Every other exit
                // leads to scene 90 + city with tile 0,0.
                int[] to = d == 2 && c < 2 ? roads[c] : new int[] {90 + c, 0, 0};
                for (int[] place : CITY_PLACES[c][d]) {
                    // The bottom two rows (30-31) of the 48x32 town map, over its whole width.
                    Obj exit = region(TOWN_EXIT, 0, 30, TOWN[0], 2).kind(1)
                            .set(null, 0, new Script().call(204, num(to[0]), num(to[1]), num(to[2])));
                    scenes[place[0]] = scene(place[0], 0, TOWN, Arrays.asList(
                            new Obj(HERO, tx(place[1]), ty(place[2]), 0), exit), HERO);
                }
            }
        }
        // the stitched mazes (Scene/TileMap): ids of the pieces below 10 (a piece's objects are numbered cell * 10 + id);
        // every piece holds the hero, who is placed only in the piece the hero enters
        // maze A's piece 50 (the east end of its top row) leads out to scene 52, where the guide bee also leads
        for (int s = 39; s <= 51; s++) scenes[s] = mazePiece(8, s == 50 ? new int[] {52, 4, 57} : null);
        // The last piece of maze B, scene 77, leads back to tile 2,10 of scene 1.
        for (int s = 75; s <= 77; s++) scenes[s] = mazePiece(33, s == 77 ? new int[] {1, 2, 10} : null);
        List<Obj> end = new ArrayList<>();               // scene 52, the end of maze A: a road back to scene 1 along the bottom
        end.add(new Obj(HERO, tx(4), ty(57), 0));
        end.add(region(TOWN_EXIT, 0, 59, 15, 1).kind(1).set(null, 0, new Script().call(204, num(1), num(2), num(10))));
        scenes[52] = scene(52, 0, new int[] {15, 60}, end, HERO);
        for (int s = 80; s <= 89; s++) {                 // battle scenes: background map = value + 40 = scene id
            scenes[s] = scene(s, s - 40, new int[] {15, 20}, new ArrayList<Obj>());
        }
        numbered("scene", scenes);
    }

    /** GameConfig.mapLayouts1..3: city -> district -> place {scene, tile x, tile y} */
    static final int[][][][] CITY_PLACES = {
        {{{56, 15, 16}, {55, 9, 16}, {57, 9, 16}}, {{2, 11, 29}, {58, 7, 15}}, {{5, 42, 20}, {11, 17, 2}}},
        {{{60, 8, 16}, {59, 15, 16}, {61, 15, 16}}, {{15, 8, 17}, {70, 11, 29}, {16, 7, 15}}, {{14, 19, 2}, {17, 36, 28}, {21, 3, 23}}},
        {{{62, 15, 16}, {64, 9, 16}, {63, 9, 16}}, {{24, 23, 29}, {73, 22, 15}}, {{23, 16, 2}}}};

    static List<Integer> townScenes() {
        List<Integer> ids = new ArrayList<>();
        for (int[][][] city : CITY_PLACES) for (int[][] d : city) for (int[] p : d) ids.add(p[0]);
        return ids;
    }

    /** pixel position of an object standing on tile (x, y): feet at the bottom of the tile */
    static int tx(int x) { return x * 16 + 8; }
    /**
     * For example, tile (15, 30) gives pixel (248, 496).
     */
    static int ty(int y) { return y * 16 + 16; }

    /** region of w x h tiles from tile (x, y) */
    static Obj region(int id, int x, int y, int w, int h) {
        // Regions are placed at the tile corner, not at the feet, and are marked by variant -1.
        Obj o = new Obj(id, x * 16, y * 16, -1);
        o.rect = new int[] {0, w * 16, 0, h * 16};
        return o;
    }

    /**
     * Scene 0 (480x640, one object cell): the new game starts here. Story value 0 (SaveState.values[0]):
     * 0 new game -> start trigger gives the first things -> 1 -> the old man talks, gives and takes, walks around the rock
     * -> 2 -> the shrine: shake, pulse, tint, camera, fade, shared script 1 of script.bin -> 15 -> the paywall region.
     */
    static byte[] scene0() {
        List<Obj> o = new ArrayList<>();
        o.add(new Obj(HERO, tx(15), ty(30), 0));
        // start of the game: runs once (story value 0), gives a few of each kind of thing, then disables itself
        o.add(new Obj(START, tx(15), ty(30), 100).mode(3).when(1, 0).set(new int[] {0, 1, 0}, 1, new Script()
                .say("你醒来，身边有一个行囊。")
                .call(229, num(2), num(1), num(5)).call(229, num(2), num(2), num(3)).call(229, num(2), num(3), num(2))
                .call(229, num(2), num(4), num(2)).call(229, num(2), num(5), num(2))
                .call(229, num(2), num(47), num(1)).call(229, num(2), num(48), num(2))
                .call(229, num(3), num(50), num(3)).call(229, num(3), num(51), num(3))
                .call(229, num(5), num(1), num(1)).call(229, num(5), num(2), num(1)).call(229, num(5), num(3), num(1)).call(229, num(5), num(7), num(1))
                .call(229, num(7), num(1), num(0)).call(229, num(7), num(2), num(0))
                .call(229, num(8), num(70), num(0)).call(229, num(9), num(10), num(0))
                .call(218, num(0), num(1)).call(122, num(START))
                .say("行囊里有药草、装备和银两。")));
        // talking NPC, fire key: portrait lines, a 3-way choice, gives and takes an item, then walks around the rock
        o.add(new Obj(OLD_MAN, tx(15), ty(21), 10).mode(1)
                .set(new int[] {0, 1, 1}, 2, new Script()
                        .talk(1, 1, "老伯：年轻人，你终于醒了。")
                        .choose("老伯：你感觉怎么样？", "我没事", "这是哪里？")
                        .chain(new byte[][] {cmp(0, 4, 0)},
                                s -> s.call(231, text("老伯：那就好。")),
                                s -> s.call(231, text("老伯：这是余杭镇外。")))
                        .waitDialog()
                        .call(229, num(2), num(3), num(1)).call(230, num(2), num(1), num(1))
                        .talk(1, 1, "老伯：这个你拿着，我在山石那边等你。")
                        .call(127, num(OLD_MAN), num(15), num(14)).waitFor(137, num(OLD_MAN))
                        .call(218, num(0), num(2)))
                .set(null, 0, new Script().talk(1, 1, "老伯：北边的石碑，你去看看吧。")));
        // wandering monster: touching it starts a battle (data.bin section 6 monsters are linked to scene 0)
        o.add(new Obj(MONSTER, tx(24), ty(24), 99));
        // scripted battle zone: disables itself, fights monster 3 (妖王) on battle scene 80 (part 0: may be lost); the second script keeps
        // op 139 away from the last script of the queue
        o.add(new Obj(BATTLE_ZONE, tx(24), ty(34), 100).mode(2).set(null, 0,
                new Script().call(122, num(BATTLE_ZONE)).call(139, num(3), num(-1), num(-1), num(80), num(0)),
                Script.empty()));
        // chests (fire key): an item, and 500 gold
        o.add(new Obj(CHEST_ITEM, tx(3), ty(33), 118).mode(1).extra(2, 2));
        // Calls mode(1) before extra, because extra sets mode 2 only while mode is still 0.
        o.add(new Obj(CHEST_GOLD, tx(5), ty(33), 118).mode(1).extra(9, 5));
        // inn: 50 gold heals the party; script 1 = rested, script 2 = not enough gold
        o.add(new Obj(INN_KEEPER, tx(5), ty(8), 10).mode(1).set(null, 0,
                new Script().talk(2, 3, "店小二：住店一晚五十两。")
                        .choose("店小二：客官要住店吗？", "住店", "不用了")
                        .chain(new byte[][] {cmp(0, 4, 0)},
                                s -> s.call(219, num(1), num(50), num(0), num(2), num(0)),
                                s -> s.call(706, num(3)).call(703)),
                new Script().say("休息了一晚，精神百倍！").call(706, num(3)).call(703),
                new Script().say("店小二：客官，银两不够啊。")));
        // regions: door to scene 1, the city, the shrine, the paywall
        o.add(region(DOOR_WEST, 0, 20, 2, 4).kind(1).set(null, 0, new Script().call(204, num(1), num(12), num(10))));
        o.add(region(TO_CITY, 13, 38, 4, 2).kind(1).set(null, 0, new Script().call(204, num(90), num(0), num(0))));
        o.add(region(SHRINE, 13, 2, 4, 3).kind(1)
                .set(new int[] {0, 1, 2}, 2, new Script()
                        .call(122, num(100))
                        .call(212, num(15), num(6)).waitFor(214)
                        .call(219, num(2), num(30), num(1), num(0), num(0))
                        .say("地面剧烈地晃动起来！")
                        .call(219, num(2), num(0), num(0), num(0), num(0))
                        .call(219, num(-1), num(2), num(1), num(0), num(0))
                        .say("石碑发出耀眼的光芒。")
                        .call(219, num(-1), num(2), num(2), num(0), num(0))
                        .call(219, num(-1), num(3), num(1), num(0), num(0))
                        .call(219, num(4), num(OLD_MAN), num(0), num(0), num(0))
                        .say("老伯的身影渐渐消失了……")
                        .call(219, num(-1), num(3), num(2), num(0), num(0))
                        .call(230, num(2), num(3), num(1)).call(229, num(7), num(5), num(0))
                        .call(219, num(7), num(0), num(0), num(0), num(0)).call(213)
                        .call(121, num(100))
                        .call(218, num(0), num(15))
                        .call(704, num(1)))
                .set(null, 0, new Script().say("石碑上的字迹已经模糊不清。")));
        // No kind(), but extra sets mode 2 since mode is still 0, so this matches kind(20).
        o.add(region(PAYWALL, 24, 0, 6, 3).extra(20));
        return scene(0, 0, SIZE0, o, HERO);
    }

    /** a maze piece (one screen): the hero, a signpost; the last piece of a maze has the way out (touch) to {scene, x, y} */
    static byte[] mazePiece(int mapId, int[] exit) {
        List<Obj> o = new ArrayList<>();
        o.add(new Obj(HERO, tx(2), ty(10), 0));
        // SIGN and MAZE_EXIT reuse the values of OLD_MAN and MONSTER; they never share a scene
        // with them.
        o.add(new Obj(SIGN, tx(7), ty(4), 10));
        if (exit != null) o.add(new Obj(MAZE_EXIT, tx(13), ty(10), 100).mode(2).set(null, 0,
                new Script().call(204, num(exit[0]), num(exit[1]), num(exit[2]))));
        return scene(mapId, 0, new int[] {15, 20}, o, HERO);
    }

    /**
     * Scene 1 (one screen): the door back to scene 0, the doors into maze B (west) and maze A (north, under the wall), the road
     * to 渝州城 (south), the sage who ends the journey (value 1000)
     */
    static byte[] scene1() {
        List<Obj> o = new ArrayList<>();
        o.add(new Obj(HERO, tx(12), ty(10), 0));
        o.add(region(DOOR_EAST, 14, 8, 1, 5).kind(1).set(null, 0, new Script().call(204, num(0), num(3), num(21))));
        o.add(region(DOOR_MAZE, 0, 8, 1, 5).kind(1).set(null, 0, new Script().call(204, num(75), num(2), num(10))));
        o.add(region(DOOR_MAZE_A, 11, 2, 3, 1).kind(1).set(null, 0, new Script().call(204, num(42), num(2), num(10))));
        o.add(region(TO_CITY2, 5, 19, 5, 1).kind(1).set(null, 0, new Script().call(204, num(91), num(0), num(0))));
        o.add(new Obj(SAGE, tx(7), ty(5), 10).mode(1)
                .set(new int[] {0, 0, 1}, 1, new Script()
                        .talk(2, 3, "仙人：你已经走了很远了。")
                        .choose("仙人：要结束旅程吗？", "结束旅程", "再看看")
                        .chain(new byte[][] {cmp(0, 4, 0)}, s -> s.call(218, num(0), num(1000))))
                .set(null, 0, new Script().talk(2, 3, "仙人：先去见见山坡上的老伯吧。")));
        return scene(1, 0, SIZE1, o, HERO);
    }

    /**
     * One scene entry (the layout GameScene2 reads) with one object cell covering the whole map: header, object pools for every
     * variant used, region triggers (variant < 0) as cell events, active objects, the other objects in the cell, StageData.
     */
    static byte[] scene(int mapId, int battleMapMinus40, int[] tiles, List<Obj> objs, int... active) {
        // The size in px is tiles x 16. For example, scene 0's 30 x 40 tiles give 480 x 640.
        B b = new B().s32(tiles[0] * 16).s32(tiles[1] * 16).s32(0).u8(0).s16(mapId).s16(battleMapMinus40);
        // LinkedHashSet keeps first-seen order, which keeps the output byte-stable, and collapses
        // repeated types into one pool.
        Set<Integer> types = new LinkedHashSet<>();
        List<Integer> regions = new ArrayList<>(), cell = new ArrayList<>();
        Set<Integer> act = new LinkedHashSet<>();
        for (int a : active) act.add(a);
        for (Obj o : objs) {
            if (o.variant < 0) regions.add(o.id);
            else {
                types.add(o.variant);
                // Active objects are left out of the cell list, because they are listed on their
                // own below.
                if (!act.contains(o.id)) cell.add(o.id);
            }
        }
        // Every count here is one byte, so at most 255 of each.
        b.u8(types.size());
        for (int t : types) b.u8(t).u8(0).u8(1);
        b.u8(regions.size());
        for (int id : regions) b.s32(id);
        b.u8(act.size());
        for (int id : act) b.s32(id);
        b.u8(cell.size());
        for (int id : cell) b.s32(id);
        b.u8(objs.size());
        for (Obj o : objs) b.bytes(o.get());
        return b.get();
    }

    /**
     * A scene object (StageData). variant >= 0: object type (= animation id); < 0: region {x0,x1,y0,y1} from x,y.
     * mode: 0 never, 1 fire key + touch, 2 touch, 3 always.
     */
    static final class Obj {
        final int id, x, y, variant;
        int mode;
        /**
         * Region bounds {x0, x1, y0, y1}; a plain object keeps the 16x16 default.
         */
        int[] rect = {0, 16, 0, 16};
        byte[] extra;
        int[] shown;                                    // {op, value}: placed only while values[0] > / == / < value
        final List<byte[]> sets = new ArrayList<>();

        Obj(int id, int x, int y, int variant) {
            this.id = id; this.x = x; this.y = y; this.variant = variant;
        }

        /**
         * extra() sets mode 2 only while mode is 0, so call mode() first; a later mode() overrides
         * it.
         */
        Obj mode(int m) { mode = m; return this; }

        /** regions: touch, kind 1 = script, 20 = paywall */
        Obj kind(int k) { mode = 2; return extra(k); }

        /** 6 bytes: reward type or region kind, reward id, quest marker + 1, -, -, palette */
        Obj extra(int... b) { extra = new byte[6]; for (int i = 0; i < b.length; i++) extra[i] = (byte) b[i]; if (mode == 0) mode = 2; return this; }

        /** the object is placed only while story value 0 compares (op 0 >, 1 ==, 2 <) with value */
        Obj when(int op, int value) { shown = new int[] {op, value}; return this; }

        /** a ConditionSet: cond = {story value index, op (0 >, 1 ==, 2 <), value} or null; priority; scripts run in order */
        Obj set(int[] cond, int priority, Script... scripts) {
            B b = new B();
            // 9 slots, 3 story values x 3 ops; a condition fills slot index*3 + op. For example,
            // {0, 1, 2} fills slot 1 with "value 0 == 2". The compared value is one byte.
            for (int i = 0; i < 9; i++) {
                if (cond != null && cond[0] * 3 + cond[1] == i) b.u8(1).u8(cond[2]);
                else b.u8(0);
            }
            b.u8(0).u8(priority).u8(scripts.length);
            // Each script is prefixed by its s32 length.
            for (Script s : scripts) { byte[] blob = s.get(); b.s32(blob.length).bytes(blob); }
            sets.add(b.get());
            return this;
        }

        byte[] get() {
            B b = new B().s32(id).s16(x).s16(y).s16(variant);
            if (variant >= 0) {
                b.bytes(new byte[5]);                   // status bytes: state 0, no flips
                for (int op = 0; op < 3; op++) {
                    // One slot per op 0..2; only the op of shown is filled.
                    if (shown != null && shown[0] == op) b.u8(1).u8(shown[1]);
                    else b.u8(0);
                }
            } else {
                for (int r : rect) b.s16(r);
            }
            b.u8(mode).u8(extra == null ? 0 : 1);
            if (extra != null) b.bytes(extra);
            b.u8(sets.size());
            for (byte[] s : sets) b.bytes(s);
            return b.get();
        }
    }

    /** one statement block of a branch */
    interface Body {
        void write(Script s);
    }

    /**
     * Script blob: u8 version 1, s32 statement count, statements. Every script starts by declaring
     * two int variables; v0 takes the answers of waits and choices.
     */
    static final class Script {
        final B body = new B();
        int count;

        Script() {
            // The variable declaration is itself a statement, so count starts at 1.
            body.u8(0).u8(0).u8(0).s16(2);
            count = 1;
        }

        /**
         * Writes nothing, so get() gives only version 1 and count 0 (5 bytes).
         */
        private Script(boolean bare) {
        }

        /** a script with no statement */
        static Script empty() {
            return new Script(true);
        }

        /** op with arguments (num(..), text(..), var(..)) */
        Script call(int op, byte[]... args) {
            // Statement kind 4 is a call: s16 op, then a one-byte argument count.
            body.u8(4).s16(op).u8(args.length);
            for (byte[] a : args) body.bytes(a);
            count++;
            return this;
        }

        /** op 231: plain text box, then wait until it is closed */
        Script say(String s) {
            return call(231, text(s)).waitDialog();
        }

        /** op 109: portrait box: face (1..10 -> animation 150..159, frame 0), side 1 = left, 3 = right;
         *  the text must hold "：" (name：words) */
        Script talk(int face, int side, String s) {
            return call(109, num(face * 10), text(s), num(side), num(0)).waitDialog();
        }

        /** op 220: a question and two answers; after the box closes v0 = the chosen answer 0 or 1 (op 221) */
        Script choose(String question, String a, String b) {
            return call(220, text(question), text(a), text(b)).waitDialog().call(221, var(0));
        }

        /** until the dialog is closed (op 140) */
        Script waitDialog() {
            return waitFor(140);
        }

        /** one top-level statement: { v0 = op(args.., v0); if (v0 != 1) yield(705); } -- runs again next frame */
        Script waitFor(int op, byte[]... args) {
            byte[][] all = Arrays.copyOf(args, args.length + 1);
            all[args.length] = var(0);
            return chain(new byte[][] {TRUE}, s -> s.call(op, all).chain(new byte[][] {cmp(0, 5, 1)}, y -> y.call(705)));
        }

        /** if / else-if / else: bodies[i] runs when conds[i] holds; a body beyond conds is the else branch */
        Script chain(byte[][] conds, Body... bodies) {
            int n = bodies.length;
            body.u8(2).u8(n);
            // The branch table is written as zeros and patched once each body's size is known,
            // since the bodies follow it inline.
            int head = body.size();
            for (int i = 0; i < n; i++) body.s32(0).s32(0);
            // Each branch counts its own statements from 0 for its patched count. Afterwards the
            // whole chain counts as one statement of the outer block.
            int outer = count;
            for (int i = 0; i < n; i++) {
                int start = body.size();
                if (i < conds.length) body.u8(0).u8(0).bytes(conds[i]);
                else body.u8(0xFF).u8(0);
                int countAt = body.size();
                body.s32(0);
                count = 0;
                bodies[i].write(this);
                body.patch(countAt, count);
                // Adds 5 because get() puts the version byte and s32 count ahead of body, so the
                // offset is from the start of the blob.
                body.patch(head + 8 * i, 5 + start);
                body.patch(head + 8 * i + 4, body.size() - start);
            }
            count = outer + 1;
            return this;
        }

        byte[] get() {
            return new B().u8(1).s32(count).bytes(body.get()).get();
        }
    }

    static final byte[] TRUE = {(byte) 0xFF};

    /** v[slot] op value (op 0 >, 1 <, 2 >=, 3 <=, 4 ==, 5 !=) */
    static byte[] cmp(int slot, int op, int value) {
        return new B().u8(3).u8(2).u8(0).s16(slot).u8(op).u8(0).s32(value).get();
    }

    static byte[] num(int v) {
        return new B().u8(2).u8(0).s32(v).get();
    }

    /** int variable slot (as a destination or a value) */
    static byte[] var(int slot) {
        return new B().u8(0).u8(0).u8(0).s16(slot).get();
    }

    static byte[] text(String s) {
        // The length is in bytes, 2 per character here. For example, "老伯" gives 4.
        byte[] chars = s.getBytes(StandardCharsets.UTF_16BE);
        return new B().u8(1).u8(1).s16(chars.length).bytes(chars).get();
    }

    // ---------------------------------------------------------------- containers and bytes
    /** files prefix{k/10}.bin with entry k%10 = entries[k]; a missing entry (null) before the last one of a file is empty */
    static void numbered(String prefix, byte[][] entries) {
        // File f holds entries 10f .. 10f+9.
        for (int f = 0; f * 10 < entries.length; f++) {
            List<byte[]> e = new ArrayList<>();
            for (int k = f * 10; k < Math.min(f * 10 + 10, entries.length); k++) e.add(entries[k] == null ? new byte[0] : entries[k]);
            while (!e.isEmpty() && e.get(e.size() - 1).length == 0) e.remove(e.size() - 1);
            if (!e.isEmpty()) write(prefix + f + ".bin", pack(e));
        }
    }

    static byte[] pack(byte[]... entries) {
        return pack(Arrays.asList(entries));
    }

    static byte[] pack(List<byte[]> entries) {
        // ByteBuffer compares content, so identical arrays find the same key. The wrapped arrays
        // are not changed afterwards.
        Map<ByteBuffer, Integer> seen = new HashMap<>();
        B head = new B().s16(entries.size()), body = new B();
        // The u16 count plus 8 bytes per entry. For example, with 3 entries the first entry starts
        // at offset 26.
        int base = 2 + 8 * entries.size();
        for (byte[] e : entries) {
            Integer off = seen.get(ByteBuffer.wrap(e));
            if (off == null) {
                off = base + body.size();
                seen.put(ByteBuffer.wrap(e), off);
                body.bytes(e);
            }
            // The length is written for every entry, also when it shares an offset.
            head.s32(off).s32(e.length);
        }
        return head.bytes(body.get()).get();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void write(String name, byte[] data) {
        try {
            Files.write(out.resolve(name), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** big-endian byte builder */
    static final class B {
        final Buf buf = new Buf();

        /**
         * write(int) keeps the low 8 bits, so negative values come out as two's complement.
         */
        B u8(int v) { buf.write(v); return this; }
        B s16(int v) { return u8(v >> 8).u8(v); }
        B s32(int v) { return s16(v >> 16).s16(v); }
        B bytes(byte[] b) { buf.write(b, 0, b.length); return this; }
        B bytes(B b) { return bytes(b.get()); }

        B utf(String s) {
            try {
                // u16 length, then modified UTF-8. Over 65535 encoded bytes it throws, which is
                // rethrown unchecked. DataOutputStream does not buffer, so nothing is left to
                // flush.
                new DataOutputStream(buf).writeUTF(s);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /** s8 n, n x s16 */
        B list(int... v) {
            u8(v.length);
            for (int x : v) s16(x);
            return this;
        }

        /** overwrites 4 bytes at pos with v */
        B patch(int pos, int v) { buf.patch(pos, v); return this; }

        int size() { return buf.size(); }
        byte[] get() { return buf.toByteArray(); }
    }

    static final class Buf extends ByteArrayOutputStream {
        void patch(int pos, int v) {
            // Big-endian, straight into the stream's buffer. The position must already have been
            // written.
            for (int i = 0; i < 4; i++) buf[pos + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    /** s8 record count, records */
    static final class Table {
        final List<B> rows = new ArrayList<>();

        void add(B row) { rows.add(row); }

        byte[] get() {
            B b = new B().u8(rows.size());
            for (B r : rows) b.bytes(r);
            return b.get();
        }
    }

    // ---------------------------------------------------------------- PNG: 1-bit palette (fill, border); fill -1 = transparent
    static byte[] png(int w, int h, int fill, int border) {
        // Bits per row rounded up to bytes, plus one filter byte (0, none) per row. For example, w
        // 80 gives 10 + 1 bytes per row.
        int stride = (w + 7) / 8;
        byte[] raw = new byte[(stride + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Border pixels use palette index 1, and the inside keeps index 0, the fill.
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    raw[y * (stride + 1) + 1 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        B z = new B().u8(0x78).u8(0x01);                  // zlib, stored blocks
        int pos = 0;
        do {
            // A stored deflate block holds at most 65535 bytes. The final block has BFINAL 1, and
            // LEN and NLEN are little-endian.
            int n = Math.min(65535, raw.length - pos);
            z.u8(pos + n >= raw.length ? 1 : 0).u8(n).u8(n >> 8).u8(~n).u8(~n >> 8);
            z.buf.write(raw, pos, n);
            pos += n;
        } while (pos < raw.length);
        Adler32 adler = new Adler32();
        adler.update(raw);
        // Adler-32 of the uncompressed rows, big-endian, after the last block.
        z.s32((int) adler.getValue());
        int f = fill < 0 ? 0 : fill;
        B png = new B().bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Bit depth 1, colour type 3 (indexed).
        chunk(png, "IHDR", new B().s32(w).s32(h).u8(1).u8(3).u8(0).u8(0).u8(0).get());
        chunk(png, "PLTE", new B().u8(f >> 16).u8(f >> 8).u8(f).u8(border >> 16).u8(border >> 8).u8(border).get());
        // One tRNS entry of 0 makes palette index 0 fully transparent; that entry's colour is then
        // black.
        if (fill < 0) chunk(png, "tRNS", new byte[] {0});
        chunk(png, "IDAT", z.get());
        chunk(png, "IEND", new byte[0]);
        return png.get();
    }

    /** 8-bit palette PNG: pixels are palette indexes, row by row */
    static byte[] png8(int w, int h, int[] palette, int[] pixels) {
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) raw[y * (w + 1) + 1 + x] = (byte) pixels[y * w + x];
        // A single stored block, so (w + 1) * h may be at most 65535 bytes; the chest needs 528.
        B z = new B().u8(0x78).u8(0x01).u8(1).u8(raw.length).u8(raw.length >> 8).u8(~raw.length).u8(~raw.length >> 8).bytes(raw);
        Adler32 adler = new Adler32();
        adler.update(raw);
        z.s32((int) adler.getValue());
        B pal = new B();
        for (int c : palette) pal.u8(c >> 16).u8(c >> 8).u8(c);
        B png = new B().bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new B().s32(w).s32(h).u8(8).u8(3).u8(0).u8(0).u8(0).get());
        chunk(png, "PLTE", pal.get());
        chunk(png, "IDAT", z.get());
        chunk(png, "IEND", new byte[0]);
        return png.get();
    }

    static void chunk(B png, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The CRC covers type and data, not the length.
        png.s32(data.length).bytes(t).bytes(data).s32((int) crc.getValue());
    }
}
