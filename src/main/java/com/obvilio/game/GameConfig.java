/*
 * Holds the game's static tables: fixed Chinese interface strings, per-city menus with parallel
 * tables of int triples, music paths, and strings loaded at run time from a parameter resource.
 * loadParameters reads that resource, splits it into lines and passes them to applyParameters.
 * applyParameters assigns the lines by position to the named param fields, then the list arrays,
 * then routeTable, and finally copies a few into alias fields. Fields that share a list array,
 * such as shopTexts and barLabels, see its contents only after loading, and the alias strings stay
 * null until then.
 */
package com.obvilio.game;

public class GameConfig {

	/**
	 * Entry 0 is an empty string, and statusLabels copies entries 1 to 5 when the class
	 * initialises, so this array must stay declared above it.
	 */
	public static final String[] statLabels = {
		"", "等级", "经验", "体", "气", "神",
		"武力", "灵力", "身法", "暴击率",
		"攻击力", "防御力", "法力系数",
		"格挡", "命中", "反击"
	};

	public static final int[] flagPair = {0, 1};
	public static final int[] levelIds = {1, 2, 3, 4};
	public static final int[] classIds = {5, 6, 7, 8};
	/**
	 * Entry 1 is copied into specialName when the class initialises.
	 */
	public static final String[] characterNames = {
		"林夕", "镜花"
	};
	public static final int[] binaryFlags = {0, 1};
	/**
	 * Nine paths, indexed 0 to 8.
	 */
	public static final String[] musicFiles = {
		"/res/0.mid", "/res/1.mid", "/res/2.mid",
		"/res/3.mid", "/res/4.mid", "/res/5.mid",
		"/res/6.mid", "/res/7.mid", "/res/8.mid"
	};
	public static final String[] cityNames = {
		"余杭城", "渝州城", "丰都城"
	};
	/**
	 * Each exit list has three entries, one per row of the matching townMenus table.
	 */
	public static final String[] exitsCity1 = {
		"余杭城东", "余杭城西", "出城"
	};
	public static final String[] exitsCity2 = {
		"渝州城东", "渝州城西", "出城"
	};
	public static final String[] exitsCity3 = {
		"丰都城东", "丰都城西", "出城"
	};
	/**
	 * Each row ends with a back entry, and its other entries match in count the triples in the
	 * same row of mapLayouts1.
	 */
	public static final String[][] townMenus1 = {
		{"铁匠铺", "绣庄", "药店", "返回"},
		{"逍遥客栈", "民居", "返回"},
		{"余杭西郊", "余杭南郊", "返回"}
	};
	public static final String[][] townMenus2 = {
		{"铁匠铺", "绣庄", "药店", "返回"},
		{"永安当铺", "渝州客栈", "民居", "返回"},
		{"渝州南郊", "渝州北郊", "渝州东郊", "返回"}
	};
	public static final String[][] townMenus3 = {
		{"铁匠铺", "绣庄", "药店", "返回"},
		{"丰都客栈", "民居", "返回"},
		{"丰都南郊", "返回"}
	};
	/**
	 * Row r holds one triple per entry of townMenus1 row r before its back entry; for example, row
	 * 0 has three triples for its three entries. Keep both tables the same shape when editing
	 * either one.
	 */
	public static final int[][][] mapLayouts1 = {
		{{56, 15, 16}, {55, 9, 16}, {57, 9, 16}},
		{{2, 11, 29}, {58, 7, 15}},
		{{5, 42, 20}, {11, 17, 2}}
	};
	/**
	 * Same shape rule against townMenus2: rows of 3, 3 and 3 triples for menu rows of 4, 4 and 4
	 * entries.
	 */
	public static final int[][][] mapLayouts2 = {
		{{60, 8, 16}, {59, 15, 16}, {61, 15, 16}},
		{{15, 8, 17}, {70, 11, 29}, {16, 7, 15}},
		{{14, 19, 2}, {17, 36, 28}, {21, 3, 23}}
	};
	/**
	 * Same shape rule against townMenus3: rows of 3, 2 and 1 triples for menu rows of 4, 3 and 2
	 * entries.
	 */
	public static final int[][][] mapLayouts3 = {
		{{62, 15, 16}, {64, 9, 16}, {63, 9, 16}},
		{{24, 23, 29}, {73, 22, 15}},
		{{23, 16, 2}}
	};
	public static final int[] eventIds = {
		0, 1, 99, 100, 101, 102, 105, 107,
		150, 151, 152, 153, 154, 155, 156,
		157, 158, 159, 93, 111
	};
	public static final int[] eventIds2 = {110, 111};
	public static final int[][] rangeTable = {
		{0, 50}, {0, 0}, {0, 0}, {0, 100}
	};
	/**
	 * Stays null until loadScriptData runs.
	 */
	public static byte[] scriptData;

	public static final void loadScriptData() {
		scriptData = com.obvilio.util.DataReader.readBytes("/res/script.bin");
	}

	// Maps a type id to a group id in the range 80-89
	public static final int getIconType(int type) {
		// Ids not listed, such as 1 or 99, fall to the default and get 80, the same group as 0 and
		// 35 to 38.
		switch (type) {
		case 0: case 35: case 36: case 37: case 38:
			return 80;
		case 5: case 9: case 13: case 14: case 17:
		case 21: case 22: case 32: case 33: case 52:
			return 82;
		case 6: case 11: case 23:
			return 83;
		case 7: case 12: case 40: case 41: case 42:
		case 43: case 44: case 45: case 46: case 48:
		case 49: case 50:
			return 81;
		case 8: case 29: case 30: case 31:
			return 85;
		case 10: case 53:
			return 88;
		case 15:
			return 89;
		case 18: case 19: case 20:
			return 84;
		case 26: case 27: case 28: case 74:
			return 86;
		case 34: case 78:
			return 87;
		default:
			return 80;
		}
	}

	/**
	 * Only static members are used, and no instance can be made outside the class.
	 */
	private GameConfig() {
	}

	public static void loadParameters() {
		// Holds up to 600 lines, and applyParameters reads 356 of them (52 named fields, 218 list
		// entries and 86 routeTable cells); a resource with more than 600 lines would overflow
		// this array.
		String[] parseArray = new String[600];
		String rawData = com.obvilio.util.DataReader.readString("/res/parameter.bin", 0);

		int end = 0;
		int start = 0;
		int index = 0;

		// The loop ends after the segment with no CR after it is stored; for "a\r\nb" it stores
		// "a" at 0, moves start to 3, then stores "b" at 1.
		while (end >= 0) {
		    end = rawData.indexOf(13, start); // 13 is the carriage return character

		    if (end < 0) {
		        // The last segment is not trimmed and does not advance index, and when the data
		        // ends with CR LF this segment is the empty string.
		        parseArray[index] = rawData.substring(start, rawData.length());
		        end = -1;
		    } else {
		        // trim strips surrounding spaces and control characters from every line except the
		        // last.
		        parseArray[index] = rawData.substring(start, end).trim();
		        ++index;
		        start = end + 2; // Move after LF
		    }
		}
		// Slots that were never filled stay null, so a short resource leaves the later fields null
		// rather than failing here.
		applyParameters(parseArray);
		parseArray = null;
		rawData = null;
	}

	/**
	 * Consumes s strictly by position: 52 named strings, then every list in numeric order filled
	 * to its declared length, then routeTable row by row. Inserting or removing a field shifts
	 * every later value, so the resource and this order must change together. An array shorter
	 * than 356 entries throws ArrayIndexOutOfBoundsException.
	 */
	public static void applyParameters(String[] s) {
		int count = 0;
		paramA = s[count++];
		paramM = s[count++];
		paramK = s[count++];
		paramX = s[count++];
		paramD = s[count++];
		paramAq = s[count++];
		paramJ = s[count++];
		paramT = s[count++];
		paramAi = s[count++];
		paramAa = s[count++];
		paramAp = s[count++];
		paramSmall = s[count++];
		paramAb = s[count++];
		paramF = s[count++];
		paramF2 = s[count++];
		paramAn = s[count++];
		paramAF = s[count++];
		paramAQ = s[count++];
		paramQ = s[count++];
		paramO = s[count++];
		paramH = s[count++];
		paramI = s[count++];
		paramMs = s[count++];
		paramC = s[count++];
		paramAy = s[count++];
		paramAC = s[count++];
		paramAI = s[count++];
		paramAT = s[count++];
		paramP = s[count++];
		paramX2 = s[count++];
		paramB = s[count++];
		paramAK = s[count++];
		paramG = s[count++];
		paramY = s[count++];
		paramK2 = s[count++];
		paramAv = s[count++];
		paramV = s[count++];
		paramAR = s[count++];
		paramAP = s[count++];
		paramAU = s[count++];
		paramG2 = s[count++];
		paramAt = s[count++];
		paramAL = s[count++];
		paramAr = s[count++];
		paramAW = s[count++];
		paramT2 = s[count++];
		paramAH = s[count++];
		paramU = s[count++];
		paramC2 = s[count++];
		paramAg = s[count++];
		paramAx = s[count++];
		paramAw = s[count++];

		// Each list's length comes from its declaration below, so changing a length changes how
		// many lines are taken here and shifts all later values.
		for (int i = 0; i < list01.length; i++) {
			list01[i] = s[count++];
		}

		for (int i = 0; i < list02.length; i++) {
			list02[i] = s[count++];
		}

		for (int i = 0; i < list03.length; i++) {
			list03[i] = s[count++];
		}

		for (int i = 0; i < list04.length; i++) {
			list04[i] = s[count++];
		}

		for (int i = 0; i < list05.length; i++) {
			list05[i] = s[count++];
		}

		for (int i = 0; i < list06.length; i++) {
			list06[i] = s[count++];
		}

		for (int i = 0; i < list07.length; i++) {
			list07[i] = s[count++];
		}

		for (int i = 0; i < list08.length; i++) {
			list08[i] = s[count++];
		}

		for (int i = 0; i < list09.length; i++) {
			list09[i] = s[count++];
		}

		for (int i = 0; i < list10.length; i++) {
			list10[i] = s[count++];
		}

		for (int i = 0; i < list11.length; i++) {
			list11[i] = s[count++];
		}

		for (int i = 0; i < list12.length; i++) {
			list12[i] = s[count++];
		}

		for (int i = 0; i < list13.length; i++) {
			list13[i] = s[count++];
		}

		for (int i = 0; i < list14.length; i++) {
			list14[i] = s[count++];
		}

		for (int i = 0; i < list15.length; i++) {
			list15[i] = s[count++];
		}

		for (int i = 0; i < list16.length; i++) {
			list16[i] = s[count++];
		}

		for (int i = 0; i < list17.length; i++) {
			list17[i] = s[count++];
		}

		for (int i = 0; i < list18.length; i++) {
			list18[i] = s[count++];
		}

		for (int i = 0; i < list19.length; i++) {
			list19[i] = s[count++];
		}

		for (int i = 0; i < list20.length; i++) {
			list20[i] = s[count++];
		}

		for (int i = 0; i < list21.length; i++) {
			list21[i] = s[count++];
		}

		for (int i = 0; i < list22.length; i++) {
			list22[i] = s[count++];
		}

		for (int i = 0; i < list23.length; i++) {
			list23[i] = s[count++];
		}

		for (int i = 0; i < list24.length; i++) {
			list24[i] = s[count++];
		}

		for (int i = 0; i < list25.length; i++) {
			list25[i] = s[count++];
		}

		for (int i = 0; i < list26.length; i++) {
			list26[i] = s[count++];
		}

		for (int i = 0; i < list27.length; i++) {
			list27[i] = s[count++];
		}

		// Row j takes two consecutive lines, column 0 then column 1.
		for (int j = 0; j < routeTable.length; j++) {
			for (int k = 0; k < routeTable[j].length; k++) {
				routeTable[j][k] = s[count++];
			}
		}

		// 取自参数表的界面文字
		heroNameFirst = paramAq;
		heroNameSecond = paramJ;
		heroNameSecondAlt = paramT;
		heroShortNames[0] = paramAq;
		heroShortNames[1] = paramJ;
		// heroTabNames pairs paramAq with paramT, while heroShortNames pairs paramAq with paramJ.
		heroTabNames[0] = paramAq;
		heroTabNames[1] = paramT;
		specialNameAlt = paramT;
		// All four empty-list fields receive the same paramAv string.
		emptyListMessage = paramAv;
		emptyListText = paramAv;
		noItemText = paramAv;
		emptyHint = paramAv;
	}

	/**
	 * Each param field is assigned only by applyParameters and is null until it runs.
	 */
	public static String paramA;
	public static String paramM;
	public static String paramK;
	public static String paramX;
	public static String paramD;
	public static String paramAq;
	public static String paramJ;
	public static String paramT;
	public static String paramAi;
	public static String paramAa;
	public static String paramAp;
	public static String paramSmall;
	public static String paramAb;
	public static String paramF;
	public static String paramF2;
	public static String paramAn;
	public static String paramAF;
	public static String paramAQ;
	public static String paramQ;
	public static String paramO;
	public static String paramH;
	public static String paramI;
	public static String paramMs;
	public static String paramC;
	public static String paramAy;
	public static String paramAC;
	public static String paramAI;
	public static String paramAT;
	public static String paramP;
	public static String paramX2;
	public static String paramB;
	public static String paramAK;
	public static String paramG;
	public static String paramY;
	public static String paramK2;
	public static String paramAv;
	public static String paramV;
	public static String paramAR;
	public static String paramAP;
	public static String paramAU;
	public static String paramG2;
	public static String paramAt;
	public static String paramAL;
	public static String paramAr;
	public static String paramAW;
	public static String paramT2;
	public static String paramAH;
	public static String paramU;
	public static String paramC2;
	public static String paramAg;
	public static String paramAx;
	public static String paramAw;

	/**
	 * The lists are filled in place, element by element, so any other field holding the same array
	 * sees the loaded strings.
	 */
	public static String[] list01 = new String[11];
	public static String[] list02 = new String[8];
	public static String[] list03 = new String[6];
	/**
	 * final fixes the array reference, not its single element, which applyParameters still writes.
	 */
	public static final String[] list04 = new String[1];
	public static final String[] list05 = new String[1];

	public static String[] list06 = new String[2];
	public static String[] list07 = new String[7];
	public static String[] list08 = new String[10];

	public static String[] list09 = new String[5];
	public static String[] list10 = new String[4];
	public static String[] list11 = new String[3];
	public static String[] list12 = new String[5];
	public static String[] list13 = new String[10];

	public static String[] list14 = new String[5];
	public static String[] list15 = new String[4];
	public static String[] list16 = new String[7];

	public static String[] list17 = new String[2];
	public static String[] list18 = new String[2];
	public static String[] list19 = new String[5];
	public static String[] list20 = new String[1];
	public static String[] list21 = new String[5];
	public static String[] list22 = new String[79];
	public static String[] list23 = new String[14];
	public static String[] list24 = new String[7];

	public static String[] list25 = new String[6];
	public static String[] list26 = new String[4];
	public static String[] list27 = new String[4];
	/**
	 * 43 rows of two strings, filled from the last 86 lines consumed.
	 */
	public static String[][] routeTable = new String[43][2];

	// 经验倍数（商城购买双倍经验后为2）
	public static int expMultiplier = 1;

	// 角色名（载入参数表后赋值）
	public static String heroNameFirst;
	public static String heroNameSecond;
	public static String heroNameSecondAlt;
	public static String[] heroShortNames = new String[2];
	public static String[] heroTabNames = new String[2];
	/**
	 * Fixed at class initialisation from characterNames[1], unlike specialNameAlt, which comes
	 * from the parameter resource.
	 */
	public static final String specialName = characterNames[1];
	public static String specialNameAlt;

	// 空列表提示（载入参数表后赋值）
	public static String emptyListMessage;
	public static String emptyListText;
	public static String noItemText;
	public static String emptyHint;

	// 商店文字：[1]价格 [2]购买 [3]出售 [8]购买成功 [9]出售成功
	public static String[] shopTexts = list13;
	public static String[] shopMessages = list13;
	// 体力、真气、怒气
	public static String[] barLabels = list11;
	// 等级、经验、体、气、神
	public static final String[] statusLabels = {
		statLabels[1], statLabels[2], statLabels[3], statLabels[4], statLabels[5]
	};

	/**
	 * shopCounters uses the same indexes; index 3 has only a back entry, and index 4 has four
	 * entries.
	 */
	public static final String[] shopTitles = {
		"铁匠铺", "绣庄", "药店", "杂货铺", "当铺"
	};
	// 城中商店的柜台（下标同 shopTitles），最后一项为返回
	public static final String[][] shopCounters = {
		{"购买", "出售", "返回"}, {"购买", "出售", "返回"}, {"购买", "出售", "返回"}, {"返回"},
		{"材料", "配方", "出售", "返回"}
	};
	public static final String[] hintMessages = {
		"请选择物品", "请选择数量", "金钱不足", "没有可交易的物品"
	};
	public static final String[] tabNames = {
		"物品", "装备", "材料", "宝物"
	};
	public static final String[] itemTabs = {
		"恢复", "辅助", "其他"
	};
	public static final String[] catalogTabs = {
		"攻击", "法术", "辅助"
	};
	public static final String itemUsedText = "道具效果已生效。";
	public static final String notEnoughText = "真气不足";
	public static final String levelUpSuffix = "升级了！";
	public static final String unlockPrefix = "习得";
	public static final String defaultTaskText = "暂无任务";
	public static final String softKeyLabel = "跳过";
	public static final String leftSoftKey = "菜单";
	public static final String rightSoftKey = "商城";

	// 主菜单与存档界面
	public static final String[] dialogTexts = {
		"是否开启声音？", "开启", "关闭", "是", "否",
		"发现存档，是否读取进度？", "载入中，请稍候……", "本章到此结束，敬请期待！"
	};
	public static final String[] storyTitles = {"帮助"};
	public static final String[] aboutTitles = {"关于"};
	public static final String[] creditTitles = {
		"出品", "制作", "策划", "程序", "美术", "音乐"
	};
	public static final String[] creditNames = {
		"游戏制作组", "感谢您的支持", "六界重归和平", "全剧终"
	};
	public static final String soundOptionText = "按左右键调节音量";
	public static final String confirmPrompt = "确定退出游戏吗？";
	public static final String backText = "返回";
	public static final String[] slotMenuTitles = {"读档", "存档"};
	public static final String loadPrompt = "读取这个进度吗？";
	public static final String savePrompt = "保存到这里吗？";
	public static final String overwritePrompt = "覆盖原有的存档吗？";
	public static final String yesText = "是";
	public static final String noText = "否";
	public static final String emptySlotText = "没有存档";
	// 城中向导，两段相连须含全角冒号
	public static final String guideName = "向导";
	public static final String guideGreeting = "：欢迎来到本城，想去哪里逛逛？";

	// 地图上的提示
	public static final String[] texts = {
		"", "是", "否", "取消", "", "全剧终", "休息中……"
	};
	/**
	 * itemMessage below is 0, the index of the only entry.
	 */
	public static final String[] messageIds = {
		"道具效果已消失。"
	};
	public static final int itemMessage = 0;
}
