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
    static Path out;

    public static void main(String[] args) throws IOException {
        out = Paths.get(args.length > 0 ? args[0] : "src/main/resources/res");
        List<String> parameters = parameters(Arrays.asList(args).contains("--fallback-parameters"));
        Files.createDirectories(out);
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
            for (int lv = 1; lv <= 60; lv++) t.add(new B().u8(0).s32(100 * lv).s16(10 + lv).s16(10 + lv).u8(5));
            sec.add(t.get());
        }
        Table items = new Table();                     // 2 items 1..66
        for (int id = 1; id <= 66; id++) items.add(item(id, "药草" + id, "恢复50点生命", 50));
        sec.add(items.get());
        Table things = new Table();                    // 3 mission things (materials) from 50
        for (int id = 50; id <= 51; id++) things.add(new B().u8(id).utf("材料" + id).utf("合成用的材料").s16(10).s16(5));
        sec.add(things.get());
        Table skills = new Table();                    // 4 hero skills, ids 1..n without gaps; rank = hero
        skills.add(skill(1, "剑气", 0));
        skills.add(skill(2, "冰心", 1));
        sec.add(skills.get());
        Table equips = new Table();                    // 5 equipment 1..66: stat 0 +5, slot (id-1)%6
        for (int id = 1; id <= 66; id++) {
            equips.add(new B().s16(id).utf("装备" + id).utf("攻击+5").u8(1).s16(0).u8(1).s16(5)
                    .u8((id - 1) % 6).u8(1).s16(100).s16(50));
        }
        sec.add(equips.get());
        int[] allScenes = new int[98];
        for (int i = 0; i < allScenes.length; i++) allScenes[i] = i;
        Table monsters = new Table();                  // 6 monsters
        monsters.add(monster(1, "山贼", 30, 5, 2, 20, new int[] {1}, allScenes));
        monsters.add(monster(2, "野狼", 20, 7, 1, 21, new int[] {2}, allScenes));
        sec.add(monsters.get());
        Table keys = new Table();                      // 7 key items 1..6
        for (int id = 1; id <= 6; id++) keys.add(new B().u8(id).utf("信物" + id).utf("一件重要的物品"));
        sec.add(keys.get());
        Table recipes = new Table();                   // 8 recipes from 70: 2 materials, kind 2 = item, result id, price
        recipes.add(new B().u8(70).utf("药草配方").utf("用两种材料合成药草").u8(2).s16(50).s16(51).u8(2).s16(1).s16(1)
                .u8(2).u8(1).s16(100));
        sec.add(recipes.get());
        write("data.bin", pack(sec));
    }

    /** ItemData: id, name, desc, sort, category, target, kind, chance, duration, colour, amount, hp, mp, sp, buy, sell */
    static B item(int id, String name, String desc, int hp) {
        return new B().u8(id).utf(name).utf(desc).u8(id).u8(0).u8(1).u8(0).u8(100).u8(0).u8(0)
                .s16(1).s16(hp).s16(0).u8(0).s16(20).s16(10);
    }

    /** ActorData (hero skill): id, name, hero, level, quality, element, effect 11 = damage, desc, .., target 1, sp, mp, gold, power */
    static B skill(int id, String name, int hero) {
        return new B().u8(id).utf(name).u8(hero).u8(1).u8(0).u8(0).u8(11).utf("对一个敌人造成伤害").u8(0).u8(0).u8(1)
                .s16(0).s16(5).s16(0).s16(20).u8(0).u8(0).u8(0);
    }

    /** SkillData (monster): exp, element, hp, attack, defense, speed, magic%, drops, steals, steal rates, scenes (<98),
     *  flee, gold, skills, skill chances, animation id, palette */
    static B monster(int id, String name, int hp, int atk, int def, int anim, int[] drops, int[] scenes) {
        return new B().u8(id).utf(name).s16(10).u8(0).s32(hp).s16(atk).s16(def).u8(1).s16(100)
                .list(drops).list().list().list(scenes).u8(0).s16(10).list().list().u8(anim).u8(0);
    }

    // ---------------------------------------------------------------- texts
    static void texts(List<String> parameters) {
        write("string.bin", pack(utf8(HELP), utf8(ABOUT)));          // [0] help, [1] about; lines split on '\n'
        write("script.bin", pack(new Script().get()));               // shared scripts: [0] empty
        StringBuilder sb = new StringBuilder();
        for (String l : parameters) sb.append(l).append("\r\n");     // GameConfig.loadParameters needs CR LF
        write("parameter.bin", pack(utf8(sb.toString())));
    }

    /** the 356 lines of tools/parameter.txt, one per line of GameConfig.applyParameters */
    static List<String> parameters(boolean fallback) throws IOException {
        Path src = Paths.get("tools", "parameter.txt");
        List<String> lines = new ArrayList<>();
        if (Files.exists(src)) {
            String text = new String(Files.readAllBytes(src), StandardCharsets.UTF_8);
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            lines.addAll(Arrays.asList(text.split("\r?\n", -1)));
            if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        } else if (fallback && !out.toAbsolutePath().normalize().toString().contains("src/main/resources")) {
            for (int i = 0; i < 356; i++) lines.add("P" + i);
        } else {
            throw new IOException(src + " is missing (run from the project root)");
        }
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
        byte[] logo = image(png(120, 40, 0xFFFFFF, 0x000000));
        write("logo.bin", pack(logo, logo, logo));
        byte[] store = image(png(40, 40, 0xFFFFFF, 0x000000));
        write("logo1.bin", pack(store, store, store));
        write("city.bin", pack(image(png(480, 160, 0x6080A0, 0xFFFFFF))));
        for (int i = 1; i <= 5; i++) write("g" + i + ".png", png(240, 160, 0x203040, 0xFFFFFF));
    }

    static byte[] image(byte[] png) {
        return new B().u8(0).u8(0).s32(png.length).bytes(png).get();
    }

    // ---------------------------------------------------------------- sprites: singlespt{k/10}.bin[k%10] + singlepng{k/10}.bin[k%10], k < 310
    static void sprites() {
        byte[] outline = png(16, 16, -1, 0x808080);      // 1-px outline, transparent inside
        int[][] parts = new int[64][];
        Arrays.fill(parts, new int[] {0, 0, 16, 16});
        byte[][] spt = new byte[310][], pngs = new byte[310][];
        Arrays.fill(spt, sprite(parts, 3));
        Arrays.fill(pngs, outline);
        int[][] ui = parts.clone();                     // Sprite 125: part 41 = slider bar, part 3 = its knob
        ui[3] = new int[] {0, 0, 8, 16};
        ui[41] = new int[] {0, 0, 80, 8};
        spt[125] = sprite(ui, 3);
        pngs[125] = png(80, 16, -1, 0x808080);
        numbered("singlespt", spt);
        numbered("singlepng", pngs);
    }

    /** u8 skip, s8 format, s16 n, n x (s16 x, s16 y, u8 w, u8 h), s8 images [, s16 patchOffset, s16 patchLen 0].
     *  Every image (palette 0..2: EffectScene params[13], map extra byte 5) is the same PNG. */
    static byte[] sprite(int[][] parts, int images) {
        B b = new B().u8(0).u8(0).s16(parts.length);
        for (int[] p : parts) b.s16(p[0]).s16(p[1]).u8(p[2]).u8(p[3]);
        b.u8(images);
        if (images > 1) b.s16(0).s16(0);
        return b.get();
    }

    // ---------------------------------------------------------------- animations: singleani{k/10}.bin[k%10], k < 300
    static void animations() {
        byte[][] anims = new byte[300][];
        Arrays.fill(anims, animation(0, 50, 4));
        numbered("singleani", anims);
    }

    /** One group (part 0 of the sprite at -8,-16); every sub-animation: box (-8,8,-16,0), frames x group 0; bounds the same */
    static byte[] animation(int spriteId, int subAnimations, int frames) {
        B b = new B().u8(0).u8(spriteId).s16(1).s16(1).s16(0).u8(-8).u8(-16).s16(subAnimations);
        for (int i = 0; i < subAnimations; i++) {
            b.u8(-8).u8(8).u8(-16).u8(0).s16(frames);
            for (int k = 0; k < frames; k++) b.u8(0);
        }
        return b.s16(-8).s16(8).s16(-16).s16(0).get();
    }

    // ---------------------------------------------------------------- maps: backtile{m/10}.bin[m%10] (m < 100), tile sheets backpng{i/10}.bin[i%10]
    static void maps() {
        byte[][] maps = new byte[100][];
        Arrays.fill(maps, map(15, 20, 0));               // one screen (240x320); battle backgrounds are maps 80-89
        numbered("backtile", maps);
        numbered("backpng", new byte[][] {image(png(16, 16, 0x4A7A3A, 0x4A7A3A))});
    }

    /** cols x rows tiles of 16 px from tile sheet `sheet`, one layer of tile 0, cells of 16 px, every cell row free (type 0) */
    static byte[] map(int cols, int rows, int sheet) {
        B b = new B().u8(0).s16(cols).s16(rows).u8(16).u8(16).u8(1).s16(sheet).u8(1);
        for (int i = 0; i < cols * rows; i++) b.s16(0);
        b.s16(0).u8(16).u8(16).s16(0).s16(rows);
        for (int r = 0; r < rows; r++) b.u8(0);
        return b.get();
    }

    // ---------------------------------------------------------------- scenes: scene{s/10}.bin[s%10]
    static void scenes() {
        byte[][] scenes = new byte[100][];
        Obj hero = new Obj(1, 120, 160, 0);             // variant 0 = hero tier 0; an active id becomes the player
        scenes[0] = scene(0, 0, Arrays.asList(hero), 1); // prologue
        scenes[1] = scene(1, 0, Arrays.asList(hero), 1); // first map
        for (int s = 80; s <= 89; s++) {                 // battle scenes: background map = value + 40 = scene id
            scenes[s] = scene(s, s - 40, new ArrayList<Obj>());
        }
        numbered("scene", scenes);
    }

    /**
     * One scene entry (DECISIONS.md layout) on a 240x320 map with one object cell: header, object pools for every
     * variant used, region triggers (variant < 0) as cell events, active objects, the other objects in the cell, StageData.
     */
    static byte[] scene(int mapId, int battleMapMinus40, List<Obj> objs, int... active) {
        B b = new B().s32(240).s32(320).s32(0).u8(0).s16(mapId).s16(battleMapMinus40);
        Set<Integer> types = new LinkedHashSet<>();
        List<Integer> regions = new ArrayList<>(), cell = new ArrayList<>();
        Set<Integer> act = new LinkedHashSet<>();
        for (int a : active) act.add(a);
        for (Obj o : objs) {
            if (o.variant < 0) regions.add(o.id);
            else {
                types.add(o.variant);
                if (!act.contains(o.id)) cell.add(o.id);
            }
        }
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
     * A scene object (StageData). variant >= 0: object type (= animation id); < 0: region {x0,x1,y0,y1} around x,y.
     * mode: 0 never, 1 hard mode + touch, 2 touch, 3 always. Examples (script.md E4):
     *   door to scene 1, tile (5,9):  new Obj(4, 16, 300, 100).mode(2).set(0, new Script().call(204, num(1), num(5), num(9)))
     *   talking NPC:                  new Obj(2, 80, 96, 10).mode(2).set(0, new Script().say("老伯：你好。"))
     */
    static final class Obj {
        final int id, x, y, variant;
        int mode;
        int[] rect = {0, 16, 0, 16};
        byte[] extra;
        final List<byte[]> sets = new ArrayList<>();

        Obj(int id, int x, int y, int variant) {
            this.id = id; this.x = x; this.y = y; this.variant = variant;
        }

        Obj mode(int m) { mode = m; return this; }

        /** 6 bytes: reward type, reward id, quest marker + 1, -, -, palette */
        Obj extra(int... b) { extra = new byte[6]; for (int i = 0; i < b.length; i++) extra[i] = (byte) b[i]; return this; }

        /** a ConditionSet without conditions: priority, scripts run in order */
        Obj set(int priority, Script... scripts) {
            B b = new B().bytes(new byte[9]).u8(0).u8(priority).u8(scripts.length);
            for (Script s : scripts) { byte[] blob = s.get(); b.s32(blob.length).bytes(blob); }
            sets.add(b.get());
            return this;
        }

        byte[] get() {
            B b = new B().s32(id).s16(x).s16(y).s16(variant);
            if (variant >= 0) b.bytes(new byte[5 + 3]);     // status bytes, three progress tests off
            else for (int r : rect) b.s16(r);
            b.u8(mode).u8(extra == null ? 0 : 1);
            if (extra != null) b.bytes(extra);
            b.u8(sets.size());
            for (byte[] s : sets) b.bytes(s);
            return b.get();
        }
    }

    /** Script blob: u8 version 1, s32 statement count, statements (script.md E3) */
    static final class Script {
        final B body = new B();
        int count;
        boolean vars;

        /** allocates n int variables */
        Script ints(int n) {
            body.u8(0).u8(0).u8(0).s16(n);
            vars = true;
            count++;
            return this;
        }

        /** op with arguments (num(..), text(..)) */
        Script call(int op, byte[]... args) {
            body.u8(4).s16(op).u8(args.length);
            for (byte[] a : args) body.bytes(a);
            count++;
            return this;
        }

        /** op 231 says the text, then waits until the box is closed */
        Script say(String s) {
            if (!vars) ints(1);
            return call(231, text(s)).waitDialog();
        }

        /** { v0 = op140(); if (v0 != 1) yield; }  (needs ints(1) before) */
        Script waitDialog() {
            int pos = 5 + body.size() + 10;
            body.u8(2).u8(1).s32(pos).s32(0x2F).u8(0).u8(0).u8(0xFF).s32(2)
                    .u8(4).s16(140).u8(1).bytes(new byte[5])
                    .u8(2).u8(1).s32(pos + 0x1A).s32(0x15).u8(0).u8(0)
                    .u8(3).u8(2).u8(0).s16(0).u8(5).u8(0).s32(1).s32(1).u8(4).s16(705).u8(0);
            count++;
            return this;
        }

        byte[] get() {
            return new B().u8(1).s32(count).bytes(body.get()).get();
        }
    }

    static byte[] num(int v) {
        return new B().u8(2).u8(0).s32(v).get();
    }

    static byte[] text(String s) {
        byte[] chars = s.getBytes(StandardCharsets.UTF_16BE);
        return new B().u8(1).u8(1).s16(chars.length).bytes(chars).get();
    }

    // ---------------------------------------------------------------- containers and bytes
    /** files prefix{k/10}.bin with entry k%10 = entries[k]; a missing entry (null) before the last one of a file is empty */
    static void numbered(String prefix, byte[][] entries) {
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
        Map<ByteBuffer, Integer> seen = new HashMap<>();
        B head = new B().s16(entries.size()), body = new B();
        int base = 2 + 8 * entries.size();
        for (byte[] e : entries) {
            Integer off = seen.get(ByteBuffer.wrap(e));
            if (off == null) {
                off = base + body.size();
                seen.put(ByteBuffer.wrap(e), off);
                body.bytes(e);
            }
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
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        B u8(int v) { buf.write(v); return this; }
        B s16(int v) { return u8(v >> 8).u8(v); }
        B s32(int v) { return s16(v >> 16).s16(v); }
        B bytes(byte[] b) { buf.write(b, 0, b.length); return this; }
        B bytes(B b) { return bytes(b.get()); }

        B utf(String s) {
            try {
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

        int size() { return buf.size(); }
        byte[] get() { return buf.toByteArray(); }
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
        int stride = (w + 7) / 8;
        byte[] raw = new byte[(stride + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    raw[y * (stride + 1) + 1 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        B z = new B().u8(0x78).u8(0x01);                  // zlib, stored blocks
        int pos = 0;
        do {
            int n = Math.min(65535, raw.length - pos);
            z.u8(pos + n >= raw.length ? 1 : 0).u8(n).u8(n >> 8).u8(~n).u8(~n >> 8);
            z.buf.write(raw, pos, n);
            pos += n;
        } while (pos < raw.length);
        Adler32 adler = new Adler32();
        adler.update(raw);
        z.s32((int) adler.getValue());
        int f = fill < 0 ? 0 : fill;
        B png = new B().bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new B().s32(w).s32(h).u8(1).u8(3).u8(0).u8(0).u8(0).get());
        chunk(png, "PLTE", new B().u8(f >> 16).u8(f >> 8).u8(f).u8(border >> 16).u8(border >> 8).u8(border).get());
        if (fill < 0) chunk(png, "tRNS", new byte[] {0});
        chunk(png, "IDAT", z.get());
        chunk(png, "IEND", new byte[0]);
        return png.get();
    }

    static void chunk(B png, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        png.s32(data.length).bytes(t).bytes(data).s32((int) crc.getValue());
    }
}
