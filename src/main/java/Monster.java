public final class Monster
{
   private static short[] levels;
   public static String[] names;
   public static String[] tags;
   public static byte[] elementTypes;
   public static short[][] skillIds;
   public static short[][] skillChances;
   public static short[][] dropIds;
   public static short[][] dropCounts;
   public static short[][] extraIds;
   public static short[][] extraCounts;
   public static short[][][] rewards;
   public static short[][] attributes;

   public short level;
   public short[] hp;
   public short[] speeds;
   public short[] defenses;
   public short[] attacks;
   public short[] hitRates;
   public short[] dodges;
   public short[][] stats;
   boolean hasDrops;
   public int[] rates;

   /**
    * Columns 11 to 22 of each enemy row hold these twelve values, in the order of attributeLabels.
    */
   public static byte attributeCount = 12; // 12个属性
   public static final String[] attributeLabels =
   { "等级", "最大血量", "最大魔量", "攻击", "防御", "回避", "暴击", "速度", "经验", "金钱", "血量", "魔量" };

   public Monster( short level )
   {
      this.level = level;
   };

   /**
    * Loads only once: a non-null names array means the table is already in memory.
    */
   public static void loadEnemies()
   {
      String text;
      String[][] rows;

      if (( names == null )
            && (( rows = TextUtil.parseTable( text = TextUtil.loadResourceText( "/bin/enemy.txt", true), "enemy:", "end", "\t" ))
                  != null ))
      {
         int count;

         // Per-row arrays are sized to the row count up front; the simple lists are grown by
         // appending one row at a time.
         skillIds = new short[count = rows.length][];
         skillChances = new short[count][];
         dropIds = new short[count][];
         dropCounts = new short[count][];
         extraIds = new short[count][];
         extraCounts = new short[count][];
         rewards = new short[count][][];
         attributes = new short[count][];

         for (short r = 0; r < rows.length; r++)
         {
            levels = TextUtil.append( levels, TextUtil.parseShort( rows[r][0] ));
            // 名字
            names = TextUtil.append( names, rows[r][1] );
            // 描述
            tags = TextUtil.append( tags, rows[r][2] );
            // 属性
            elementTypes = TextUtil.append( elementTypes, TextUtil.parseByte( rows[r][3] ));

            // 技能
            if (!rows[r][4].equals( "-1" ) && !rows[r][4].equals( "0" ))
            {
               skillIds[r] = TextUtil.splitShorts( rows[r][4], "," );
               skillChances[r] = TextUtil.splitShorts( rows[r][5], "," );
            }

            // 掉落
            if (!rows[r][6].equals( "-1" ) && !rows[r][6].equals( "0" ))
            {
               dropIds[r] = TextUtil.splitShorts( rows[r][6], "," );
               dropCounts[r] = TextUtil.splitShorts( rows[r][7], "," );
            }

            if (!rows[r][8].equals( "-1" ) && !rows[r][8].equals( "0" ))
            {
               extraIds[r] = TextUtil.splitShorts( rows[r][8], "," );
               extraCounts[r] = TextUtil.splitShorts( rows[r][9], "," );
            }

            // 额外奖励
            if (!rows[r][10].equals( "-1" ) && !rows[r][10].equals( "0" ))
            {
               // Reward list: groups split by "|", values inside a group by ",".
               rewards[r] = TextUtil.splitShortTable( rows[r][10], "|", "," );
            }

            // 属性
            attributes[r] = new short[attributeCount];
            for (byte k = 0; k < attributeCount; k++ )
            {
               attributes[r][k] = TextUtil.parseShort( rows[r][k + 11] );
            }
         }
      }
   }

   /**
    * Clears every table so loadEnemies reads the file again on its next call.
    */
   public static void unloadEnemies()
   {
      levels = null;
      names = null;
      tags = null;
      elementTypes = null;
      skillIds = null;
      skillChances = null;
      dropIds = null;
      dropCounts = null;
      extraIds = null;
      extraCounts = null;
      rewards = null;
      attributes = null;
   }

   /**
    * Returns the row whose first column equals id, or -1 when id is 0 or less, nothing is loaded,
    * or there is no match.
    */
   public static short findIndex( int id )
   {
      short result = -1;
      for (short idx = 0; id > 0 && levels != null && idx < levels.length; idx++ )
      {
         if ( levels[idx] == id )
         {
            result = idx;
            break;
         }

      }
      return result;
   }
}
