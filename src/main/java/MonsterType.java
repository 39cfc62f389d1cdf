/**
 * Static model describing type entries (stats, flags) and a global registry.
 */
class MonsterType {
	/** Raw type identifier. */
	byte typeId;

	/** Behavioral flag. */
	byte behavior;

	/** Element/affinity flag. */
	byte element;

	/** Shape of the area the skill reaches. */
	byte areaShape;

	/**
	 * Narrowed from an int in the constructor; only 1 and 2 appear in initTypes.
	 */
	byte level;

	/** MP the skill costs. */
	short mpCost;

	/** Base attack stat. */
	byte power;

	/** Base defense/armor stat. */
	byte armor;

	/** Item drop chance threshold. */
	byte itemChance;

	/** Global type registry. */
	public static MonsterType[] types = new MonsterType[30];

	/** User-facing names for display. */
	public static final String[] names = { "分身打", "金箍棒", "觔鬥雲", "念經", "禪杖", "釘耙擊", "月牙鏟", "流沙擊", "龍擊",
			"吸血", "萬蛇", "纏身", "念珠爆", "回力", "猛擊", "回氣", "猛衝", "妖壺", "鹿搏", "虎爪", "食腦", "骨鏈", "怒吼",
			"展翅", "裂地", "魅惑", "芭蕉扇", "風火輪", "雙環", "回氣" };

	/**
	 * Int arguments are narrowed by cast, so out-of-range values wrap without error: level 200 is
	 * stored as -56, and an mpCost above 32767 becomes negative.
	 */
	MonsterType(int typeId, byte behavior, byte element, byte areaShape, int level, int mpCost, int power,
			int armor, int itemChance) {
		this.typeId = (byte) typeId;
		this.behavior = behavior;
		this.element = element;
		this.areaShape = areaShape;
		this.level = (byte) level;
		this.mpCost = (short) mpCost;
		this.power = (byte) power;
		this.armor = (byte) armor;
		this.itemChance = (byte) itemChance;
	}

	/** Initialize the static type table. */
	public static void initTypes() {
		// Fills all 30 slots, each with typeId equal to its index. Until this runs, types holds
		// only nulls; calling it again replaces every entry with new objects.
		types[0] = new MonsterType(0, (byte) 1, (byte) 1, (byte) 0, 1, 15, 3, 4, 0);
		types[1] = new MonsterType(1, (byte) 1, (byte) 7, (byte) 3, 2, 25, 4, 4, 0);
		types[2] = new MonsterType(2, (byte) 1, (byte) 3, (byte) 0, 1, 20, 2, 4, 0);
		types[3] = new MonsterType(3, (byte) 1, (byte) 3, (byte) 0, 2, 25, 2, 4, 0);
		types[4] = new MonsterType(4, (byte) 1, (byte) 1, (byte) 0, 1, 15, 4, 4, 0);
		types[5] = new MonsterType(5, (byte) 1, (byte) 5, (byte) 0, 2, 15, 3, 4, 0);
		types[6] = new MonsterType(6, (byte) 1, (byte) 6, (byte) 2, 1, 25, 4, 4, 0);
		types[7] = new MonsterType(7, (byte) 1, (byte) 1, (byte) 0, 2, 15, 3, 4, 0);
		types[8] = new MonsterType(8, (byte) 1, (byte) 7, (byte) 3, 1, 30, 2, 5, 0);
		types[9] = new MonsterType(9, (byte) 1, (byte) 5, (byte) 0, 2, 20, 2, 5, 0);
		types[10] = new MonsterType(10, (byte) 1, (byte) 3, (byte) 1, 1, 30, 1, 5, 0);
		types[11] = new MonsterType(11, (byte) 1, (byte) 1, (byte) 0, 2, 15, 1, 5, 0);
		types[12] = new MonsterType(12, (byte) 1, (byte) 1, (byte) 1, 1, 30, 3, 6, 1);
		// Entries 13, 15 and 29 are the only ones with behavior 0.
		types[13] = new MonsterType(13, (byte) 0, (byte) 0, (byte) 6, 2, 15, 5, 6, 1);
		types[14] = new MonsterType(14, (byte) 1, (byte) 1, (byte) 0, 1, 20, 4, 6, 1);
		types[15] = new MonsterType(15, (byte) 0, (byte) 3, (byte) 1, 2, 15, 6, 6, 1);
		// Entries 16 through 28 share mpCost 99. Down the table, armor climbs from 4 to 9 and
		// itemChance from 0 to 2.
		types[16] = new MonsterType(16, (byte) 1, (byte) 5, (byte) 0, 1, 99, 1, 7, 1);
		types[17] = new MonsterType(17, (byte) 1, (byte) 3, (byte) 1, 2, 99, 1, 7, 1);
		types[18] = new MonsterType(18, (byte) 1, (byte) 3, (byte) 0, 1, 99, 2, 7, 1);
		types[19] = new MonsterType(19, (byte) 1, (byte) 5, (byte) 0, 2, 99, 2, 7, 1);
		types[20] = new MonsterType(20, (byte) 1, (byte) 3, (byte) 0, 1, 99, 2, 8, 1);
		types[21] = new MonsterType(21, (byte) 1, (byte) 7, (byte) 3, 2, 99, 1, 8, 1);
		types[22] = new MonsterType(22, (byte) 1, (byte) 3, (byte) 1, 1, 99, 1, 8, 1);
		types[23] = new MonsterType(23, (byte) 1, (byte) 3, (byte) 0, 2, 99, 2, 8, 1);
		types[24] = new MonsterType(24, (byte) 1, (byte) 7, (byte) 3, 1, 99, 1, 9, 2);
		types[25] = new MonsterType(25, (byte) 1, (byte) 5, (byte) 0, 2, 99, 2, 9, 2);
		types[26] = new MonsterType(26, (byte) 1, (byte) 4, (byte) 0, 1, 99, 1, 9, 2);
		types[27] = new MonsterType(27, (byte) 1, (byte) 3, (byte) 0, 2, 99, 2, 9, 2);
		types[28] = new MonsterType(28, (byte) 1, (byte) 3, (byte) 1, 1, 99, 2, 9, 2);
		types[29] = new MonsterType(29, (byte) 0, (byte) 3, (byte) 0, 2, 20, 6, 9, 2);
	}
}
