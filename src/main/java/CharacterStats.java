/**
 * Snapshot of character stats.
 */
public class CharacterStats {
	/** Attack stat. */
	byte attack;

	/** Defense stat. */
	byte defense;

	/** Speed stat. */
	byte speed;

	/** Luck stat. */
	byte luck;

	/** Mana stat base. */
	byte mana;

	/** Max hit points. */
	short maxHp;

	/** Current hit points. */
	short hp;

	/** Max magic points. */
	short maxMp;

	/** Current magic points. */
	short mp;

	/** Experience points. */
	short exp;

	/** Gold. */
	short gold;

	/** Unspent skill points. */
	byte skillPoints;

	/** Experience needed for next level. */
	short nextExp;

	/** Armor value. */
	byte armor;

	/** Weapon id equipped. */
	byte weaponId;

	/** Armor id equipped. */
	byte armorId;

	/** Current level/rank. */
	byte rank;

	/** Element type for this character. */
	byte elementType;

	/** Status flags. */
	byte statusFlags;

	/** Crit rate stat. */
	byte critRate;

	/** Evasion stat. */
	byte evade;

}
