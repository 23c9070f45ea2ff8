/**
 * Loads the monster table from /bin/enemy.txt into static arrays that share one index per table
 * row, and findIndex maps a monster id to that row. loadEnemies fills them only while names is
 * null, so repeat calls do nothing until unloadEnemies clears every array. Each instance gets only
 * an id from its constructor; its drop, skill and stat fields are not set in this class.
 */
public final class Monster
{
   private static short[] ids;
   public static String[] names;
   public static String[] imageFiles;
   public static byte[] actionTypes;
   public static short[][] itemIds;
   public static short[][] itemChances;
   public static short[][] equipIds;
   public static short[][] equipChances;
   public static short[][] materialIds;
   public static short[][] materialChances;
   public static short[][][] skillLists;
   public static short[][] attributes;

   public short id;
   public short[] itemDrops;
   public short[] itemDropChances;
   public short[] materialDrops;
   public short[] materialDropChances;
   public short[] equipDrops;
   public short[] equipDropChances;
   public short[][] skills;
   boolean deathHandled;
   public int[] stats;

   /**
    * Also sets how many columns each row supplies for attributes, starting at column 11;
    * attributeLabels holds the same count of 12 labels.
    */
   public static byte attributeCount = 12; // 12个属性
   public static final String[] attributeLabels =
   { "等级", "最大血量", "最大魔量", "攻击", "防御", "回避", "暴击", "速度", "经验", "金钱", "血量", "魔量" };

   public Monster( short id )
   {
      this.id = id;
   };

   public static void loadEnemies()
   {
      String[][] rows;

      if (( names == null )
            && (( rows = TextUtil.parseTable( TextUtil.loadResourceText( "/bin/enemy.txt", true), "enemy:", "end", "\t" ))
                  != null ))
      {
         int count;

         // These arrays are sized to the row count up front, while ids, names, imageFiles and
         // actionTypes grow one row at a time by append; both stay aligned on row index r.
         itemIds = new short[count = rows.length][];
         itemChances = new short[count][];
         equipIds = new short[count][];
         equipChances = new short[count][];
         materialIds = new short[count][];
         materialChances = new short[count][];
         skillLists = new short[count][][];
         attributes = new short[count][];

         for (short r = 0; r < rows.length; r++)
         {
            ids = TextUtil.append( ids, TextUtil.parseShort( rows[r][0] ));
            // 名字
            names = TextUtil.append( names, rows[r][1] );
            // 图片
            imageFiles = TextUtil.append( imageFiles, rows[r][2] );
            // 攻击动作
            actionTypes = TextUtil.append( actionTypes, TextUtil.parseByte( rows[r][3] ));

            // 物品掉落
            if (!rows[r][4].equals( "-1" ) && !rows[r][4].equals( "0" ))
            {
               // A cell of "-1" or "0" means no drops and leaves that row's entry null; ids and
               // chances come from neighbouring columns as comma lists.
               itemIds[r] = TextUtil.splitShorts( rows[r][4], "," );
               itemChances[r] = TextUtil.splitShorts( rows[r][5], "," );
            }

            // 装备掉落
            if (!rows[r][6].equals( "-1" ) && !rows[r][6].equals( "0" ))
            {
               equipIds[r] = TextUtil.splitShorts( rows[r][6], "," );
               equipChances[r] = TextUtil.splitShorts( rows[r][7], "," );
            }

            // Columns 8 and 9 give material drop ids and chances, with the same "-1" or "0" rule.
            if (!rows[r][8].equals( "-1" ) && !rows[r][8].equals( "0" ))
            {
               materialIds[r] = TextUtil.splitShorts( rows[r][8], "," );
               materialChances[r] = TextUtil.splitShorts( rows[r][9], "," );
            }

            // 技能
            if (!rows[r][10].equals( "-1" ) && !rows[r][10].equals( "0" ))
            {
               // Skill list: groups split by "|", values inside a group by ",".
               skillLists[r] = TextUtil.splitShortTable( rows[r][10], "|", "," );
            }

            // 属性
            attributes[r] = new short[attributeCount];
            // Reads columns 11 to 22, e.g. k 0 reads column 11 and k 11 reads column 22.
            for (byte k = 0; k < attributeCount; k++ )
            {
               attributes[r][k] = TextUtil.parseShort( rows[r][k + 11] );
            }
         }
      }
   }

   public static void unloadEnemies()
   {
      ids = null;
      names = null;
      imageFiles = null;
      actionTypes = null;
      itemIds = null;
      itemChances = null;
      equipIds = null;
      equipChances = null;
      materialIds = null;
      materialChances = null;
      skillLists = null;
      attributes = null;
   }

   public static short findIndex( int id )
   {
      short result = -1;
      // Linear search; an id of 0 or below, or an unloaded table, returns -1 without checking any
      // entry.
      for (short idx = 0; id > 0 && ids != null && idx < ids.length; idx++ )
      {
         if ( ids[idx] == id )
         {
            result = idx;
            break;
         }

      }
      return result;
   }
}
