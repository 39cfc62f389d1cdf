/*
 * Holds the game's fixed text and lookup tables as static fields, all filled once in the static
 * initializer when the class is first used. The small system font is created there and measured
 * before any table is built. Most arrays are final references, but items, the sprite, tileset and
 * background tables, and the stage flags can be reassigned or changed at run time. Several tables
 * are parallel and must keep the same length and order.
 */
import javax.microedition.lcdui.Font;

public class GameData {
   static final String[] contactInfo = {"星海互动专业发行", "全国客服热线：", "010-55500000", "客户支持邮箱：", "support@publisher.example"};
   static final String[] introText = {"游戏介绍：", "本作是一款具有中华", "传统神话风格的游戏，", "讲述唐僧师徒斩妖伏魔，", "历经九九共八十一难，", "终到西天成正果的故事。", "操作说明：", "确定键/*键/5:确定", "箭头键/ 2,8,4,6:选择", "右软键/#键:返回/菜单", "注：战斗中撤退将有惩罚"};
   static Font font;
   /**
    * Both widths measure the same Han character with the small font, so they start equal; being
    * final, they can only be set in the static block.
    */
   static final byte hanCharWidth;
   static final byte hanCharWidthBackup;
   /**
    * dx and dy share an index, so direction i moves by (dx[i], dy[i]); y grows downward.
    */
   static final byte[] dx;
   static final byte[] dy;
   /**
    * Parallel to tutorialTitles: eight tips, eight titles, and an empty title where a tip has no
    * heading.
    */
   public static final String[] tutorialTips;
   public static final String[] tutorialTitles;
   public static byte[] npcSpriteIds;
   public static byte[] mapTilesets;
   public static byte[] fightBackgroundIds;
   public static final String[] chapterNames;
   public static final String[] numberNames;
   public static final String[] monsterNames;
   /**
    * Starts null in the static block, so code must assign it before indexing it.
    */
   public static Character[] items;
   public static final String[] herbNames;
   public static final byte[] stageMapIds;
   public static final byte[] expRequired;
   public static final byte[][] characterGrowth;
   public static final byte[][] elementFactors;
   public static final int[] uiImageOffsets;
   static boolean[] stageCleared;
   static byte[] stageProgress;
   static final String[][] rewardTexts;
   static final int[][] rewardIds;
   static final String[][] saveMessages;

   static {
      // MIDP constants 0, 0, 8 select the system face, plain style and small size.
      font = Font.getFont(0, 0, 8);
      hanCharWidth = (byte)font.charWidth('\u6b63');
      hanCharWidthBackup = (byte)font.charWidth('\u6b63');
      // direction offsets: up, down, left, right
      dx = new byte[]{0, 0, -1, 1};
      dy = new byte[]{-1, 1, 0, 0};
      tutorialTips = new String[]{"注意在西游世界里，每个角色都会拥有力、敏、术三种属性之一。其中力克敏、敏克术、术克力。请选择任意队员开始战斗。小提示：点选地图中除队员任意地块可以开启系统菜单哦！", "蓝色区域为可行动范围，用方向键或数字键2/8/4/6移动光标选择蓝色地块后点击确认键或数字键5，角色将自动移动到所选地块。到达后可选择攻击，技能等相应功能。", "选择“攻击”将对敌人进行物理攻击，“攻击”不消耗精神力（sp）。红色区域为可攻击区域，如果可攻击区域内没有敌人，请按右键返回到上一菜单选择待机。", "每个角色都拥有技能，随着等级提升，将获得更多技能，伺机给敌人一个攻击技能或者给队友进行治疗，是改变战场形势的不二法门，不过使用技能损耗精神力（sp）。红色区域为可攻击范围，如可攻击区域内没有敌人，请按右键返回到上级菜单。", "战场上使用药材可以补充生命值（HP），不过游戏中药品十分稀缺，不要浪费哦！", "当可攻击区域内没有敌人时，可选择当前队员待机，之后选择其他队员进行战斗。", "阿弥陀佛！当生命值为0时，角色就会退出战斗。若我方全体退出了战斗，取经的任务就失败了，另外要过关就必须消灭战斗中所有敌人呢！", "后面情节将更加丰富,更加危险,爆笑如潮,您准备好继续挑战了吗?激活本游戏后续关卡,感受师徒四人经历81难取得真经的漫漫长路。"};
      tutorialTitles = new String[]{"", "", "关于攻击选项:", "关于技能选项:", "关于药品选项:", "关于待机选项:", "", ""};
      npcSpriteIds = new byte[]{23, 24, 25, 26, 2, 2, 0, 1, 2, 2, 23, 24, 25, 26, 27, 0, 1, 2, 27, 23, 24, 25, 26, 23, 24, 25, 26, 27, 3, 6, 6, 4, 23, 24, 25, 26, 27, 4, 6, 6, 5, 6, 23, 24, 25, 26, 27, 7, 23, 24, 25, 26, 27, 7, 9, 8, 9, 23, 24, 25, 26, 27, 9, 9, 23, 24, 25, 26, 27, 10, 13, 13, 11, 23, 24, 25, 26, 27, 11, 12, 13, 13, 13, 13, 13, 23, 24, 25, 26, 27, 16, 17, 17, 16, 17, 17, 17, -1, -1, -1, 15, 23, 24, 25, 26, 27, 14, 16, 23, 24, 25, 26, 27, 18, 19, 20, 21};
      mapTilesets = new byte[]{6, 0, 6, 0, 0, 6, 0, 2, 2, 6, 6, 2, 6, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5};
      fightBackgroundIds = new byte[]{5, 3, 3, 0, 5, 0, 6, 6, 6, 4, 4, 4, 2, 2, 2, 1, 1, 1};
      chapterNames = new String[]{"平顶山妖怪截道", "莲花洞银角逞能", "孙大圣智伏妖魔", "三清观圣僧留名", "车迟国龙女显法", "师徒合力灭诸邪", "盘丝洞七情迷本", "蜘蛛精三笑留情", "白骨精觊觎圣僧", "狮驼岭狮王发威", "巨象洞青蛇作法", "狮驼山大鹏殒落", "师徒路阻火焰山", "铁扇公主骗大圣", "悟空力夺芭蕉扇", "功成行满见真如", "九九数完魔灭尽", "三三行满道归根"};
      // Eighteen entries, the same count as chapterNames and fightBackgroundIds.
      numberNames = new String[]{"一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八"};
      monsterNames = new String[]{"金角", "银角", "角妖", "鹿力大仙", "虎力大仙", "羊力大仙", "犬妖", "蜘蛛精", "白骨精", "小妖", "狮王", "象王", "大鹏大王", "虎妖", "牛魔王", "铁扇公主", "红孩儿", "炎魔", "伪孙悟空", "伪唐三藏", "伪猪八戒", "伪沙僧", "天兵", "唐三藏", "猪八戒", "沙僧", "龙女小青", "蛇女小红", "孙悟空"};
      items = null;
      herbNames = new String[]{"斋饭", "千斤草", "奇异果", "罗汉果", "人参", "人参果"};
      // Eighteen values, one per chapter name, all between 2 and 32, inside the 33 indexes of
      // mapTilesets.
      stageMapIds = new byte[]{2, 3, 6, 8, 10, 11, 15, 16, 17, 19, 21, 22, 25, 27, 28, 30, 31, 32};
      expRequired = new byte[]{6, 10, 8, 8, 9, 8, 8, 7, 13, 9, 9};
      // Six rows of six small values.
      characterGrowth = new byte[][]{{4, 3, 2, 2, 2, 2}, {2, 4, 1, 1, 2, 2}, {3, 3, 2, 2, 1, 1}, {3, 2, 2, 2, 1, 1}, {3, 4, 1, 1, 2, 2}, {3, 3, 2, 1, 2, 1}};
      // Row 0 is all 10; rows 1 to 3 each hold two 10s, one 8 and one 15, in different columns.
      elementFactors = new byte[][]{{10, 10, 10, 10}, {10, 10, 8, 15}, {10, 15, 10, 8}, {10, 8, 15, 10}};
      // Thirty-five offsets that are not sorted overall: the first ten fall to 0, and the
      // remaining twenty-five fall again from 18190.
      uiImageOffsets = new int[]{21573, 18845, 9129, 5192, 3672, 3375, 3083, 503, 250, 0, 18190, 17903, 15205, 12348, 11692, 10704, 9812, 9682, 9549, 9429, 9009, 8670, 8331, 8212, 7776, 7503, 7367, 6366, 5796, 5444, 4873, 4642, 4269, 4098, 3843};
      // Sized 21, not 18 like the chapter tables, and not final, so the flags can be reset.
      stageCleared = new boolean[21];
      stageProgress = new byte[21];
      // Parallel to rewardIds with 22 rows; only rows 0, 1, 3 and 9 are filled, so callers must
      // check a row's length before reading it.
      rewardTexts = new String[][]{{"", "开启后续所有剧情关卡"}, {"连升3级", "我方全体连升三级"}, new String[0], {"经验提升", "杀敌基础经验提升一倍"}, new String[0], new String[0], new String[0], new String[0], new String[0], {"一键跳关", "一键跳关畅通无阻"}, new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[0]};
      // Filled rows hold the pairs {1,2}, {2,2}, {3,2} and {4,2}, so the first value rises by one
      // per filled row and the second is always 2.
      rewardIds = new int[][]{{1, 2}, {2, 2}, new int[0], {3, 2}, new int[0], new int[0], new int[0], new int[0], new int[0], {4, 2}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
      // Three rows of one string each, so index 0 of the chosen row is its only message.
      saveMessages = new String[][]{{"保存中"}, {"短信发送失败"}, {"保存成功"}};
   }
}
