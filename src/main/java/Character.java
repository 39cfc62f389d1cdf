/**
 * Plain record of short and byte stat fields with package access, plus one shared static table of
 * four RGB colour values.
 */
public class Character {
   short hp;
   byte attribute;
   byte element;
   byte rank;

   short maxHp;
   short maxSp;
   short attack;
   short defense;

   short speed;
   short magic;
   short luck;
   byte skillLevel;
   byte itemType;
   short hpAmount;
   short mpAmount;
   public static final int[] colorPalette = {0xFFFFFF, 0x59A34A, 0xFBEA6D, 0xDF7D50};
}
