import java.io.DataInputStream;

/** 心法管理：提供心法的查询、升级、信息显示等功能 */
public final class HeartLoader extends ItemBag
{
	/** 内功心法ID表 */
    private static short innerIds[];
    /** 内功心法名称表 */
    private static String innerNames[];
    /** 内功心法描述表 */
    public static String innerDescs[];
    private static short innerEffects[][];
    public static short heartIds[];
    public static String heartNames[];
    public static byte effectTypes[][];
    private static String heartDescs[];
    /**
     * Per heart, a list of {attribute index, amount per level} pairs. applyLevel adds the amount
     * times the level change to hero.stats[5 + attribute].
     */
    private static short effectValues[][][];
    /** 每个心法关联的技能ID表 */
    public static short skillLinks[][];
    /**
     * Per heart, {c0, c1} for the experience cost L*L*c0 + c1 of the next level.
     * silverCoefficients holds {c0, c1} for the silver cost L*c0 + c1.
     */
    private static short expCoefficients[][];
    private static short silverCoefficients[][];
    /** 心法ID */
    public byte heartId;
    public String name;
    public short level;

    public HeartLoader() { Equipment.nextId(); }
    /**
     * Starts at level 0 with no bonuses applied. The name stays null when the id is not in the
     * table.
     */
    private HeartLoader(int paramInt)
    {
        heartId = (byte)paramInt;
        Equipment.nextId();
        level = 0;
        loadTables();
        short s;
        if((s = indexOfId(heartId)) >= 0)
            name = heartNames[s];
    }

    public static void loadTables()
    {
        // Tables load only once. Both sections come from the same heart.txt text, with
        // tab-separated columns.
        if(heartIds == null)
        {
            String s;
            String as[][] = TextUtil.parseTable(s = TextUtil.loadResourceText("/bin/heart.txt", true), "inner:", "end", "\t");
            for(byte byte0 = 0; as != null && byte0 < as.length; byte0++)
            {
                innerIds = TextUtil.append(innerIds, TextUtil.parseShort(as[byte0][0]));
                innerNames = TextUtil.append(innerNames, as[byte0][1]);
                innerDescs = TextUtil.append(innerDescs, as[byte0][2]);
                innerEffects = TextUtil.append(innerEffects, TextUtil.splitShorts(as[byte0][3], ","));
            }

            String as1[][];
            effectValues = new short[(as1 = TextUtil.parseTable(s, "heart:", "end", "\t")).length][][];
			for(byte byte1 = 0; as1 != null && byte1 < as1.length; byte1++)
            {
                heartIds = TextUtil.append(heartIds, TextUtil.parseShort(as1[byte1][0]));
                heartNames = TextUtil.append(heartNames, as1[byte1][1]);
                effectTypes = TextUtil.append(effectTypes, TextUtil.splitBytes(as1[byte1][2], ","));
                heartDescs = TextUtil.append(heartDescs, as1[byte1][3]);
                // Column 4 puts '|' between effects and ',' inside each pair, giving
                // effectValues[heart][effect] = {attribute, amount}.
                effectValues[byte1] = TextUtil.splitShortTable(as1[byte1][4], "|", ",");
                skillLinks = TextUtil.append(skillLinks, TextUtil.splitShorts(as1[byte1][5], ","));
                expCoefficients = TextUtil.append(expCoefficients, TextUtil.splitShorts(as1[byte1][6], ","));
                silverCoefficients = TextUtil.append(silverCoefficients, TextUtil.splitShorts(as1[byte1][7], ","));
            }

        }
    }

    /**
     * 将主角的指定心法设为目标等级（内部使用）
     * @param hero 主角对象
     * @param heartId 心法ID
     * @param i 目标等级
     */
    public static void addLevel(Hero hero, short heartId, int i)
    {
		for(byte byte0 = 0; byte0 < hero.hearts.length; byte0++)
            if(hero.hearts[byte0] != null && hero.hearts[byte0].heartId == heartId)
            {
                // Passes the difference so bonuses and skills move from the current level to i.
                // Nothing happens if the hero lacks this heart.
                applyLevel(hero, heartId, i - hero.hearts[byte0].level);
                return;
            }

    }

    /**
     * 升级心法：检查经验和银两是否足够，扣资源后升级
     * @param hero 主角对象
     * @param heartId 心法ID
     */
    public static void upgrade(Hero hero, short heartId)
    {
        // Costs are for the step up from the current level. At level 3 with expCoefficients {10,
        // 50} and silverCoefficients {20, 100}, this needs 3*3*10+50 = 140 experience and 3*20+100
        // = 160 silver.
        int i = requiredExp(hero, heartId);
        int j = requiredSilver(hero, heartId);
        // Only a level below stats[0]+5 may rise, so the result never passes stats[0]+5.
        if(getLevel(hero, heartId) < hero.stats[0] + 5)
        {
            if(hero.stats[1] >= i && money >= j)
            {
                hero.stats[1] -= i;
                money -= j;
                applyLevel(hero, heartId, 1);
				GameScreen.instance.showMessage("心法升级成功！");
            } else
            {
                // When both are short, only the experience message is shown.
                if(hero.stats[1] < i)
                    GameScreen.instance.showTimedMessage("经验不足", 500);
                else
					GameScreen.instance.showTimedMessage("银两不足", 500);
                return;
            }
        } else
		GameScreen.instance.showMessage("此心法等级已达当前人物等级的上限(不超过人物等级5级)！");
    }

    /** 应用心法等级变化的内部方法（含修炼等级到数值效果的映射和技能激活/取消） */
    private static void applyLevel(Hero hero, short heartId, int i)
    {
        for(byte byte0 = 0; byte0 < hero.hearts.length; byte0++)
            if(hero.hearts[byte0] != null && hero.hearts[byte0].heartId == heartId)
            {
                hero.hearts[byte0].level += i;
                short s = hero.hearts[byte0].level;
				short s1 = indexOfId(heartId);
                // A linked skill is learned once the new level reaches its
                // skillRequirements[..][1], and forgotten when the level drops below it. Ids
                // missing from SkillData are skipped.
                for(byte byte1 = 0; skillLinks[s1] != null && byte1 < skillLinks[s1].length; byte1++)
                {
                    short s2;
                    if((s2 = SkillData.indexOf(skillLinks[s1][byte1])) < 0)
                        continue;
                    if(s >= SkillData.skillRequirements[s2][1] && SkillData.findSkillSlot(hero, SkillData.skillIds[s2]) == -1)
                    {
                        Pet.logLine((new StringBuffer()).append("\u6280\u80FD\u6FC0\u6D3B\uFF1A").append(SkillData.skillNames[s2]).toString());
                        SkillData.learnSkill(hero, SkillData.skillIds[s2]);
                    } else
                    if(s < SkillData.skillRequirements[s2][1] && SkillData.findSkillSlot(hero, SkillData.skillIds[s2]) >= 0)
                    {
                        Pet.logLine((new StringBuffer()).append("\u53D6\u6D88\u6280\u80FD\uFF1A").append(SkillData.skillNames[s2]).toString());
                        SkillData.forgetSkill(hero, SkillData.skillIds[s2]);
                    }
                }

                break;
            }

        short s3;
        s3 = indexOfId(heartId);
        // Runs with the delta i, so a negative i takes back what earlier raises added.
        for(byte byte2 = 0; byte2 < effectValues[s3].length; byte2++)
        {
            hero.stats[effectValues[s3][byte2][0] + 5] += effectValues[s3][byte2][1] * i;
            // When a lowered effect targets attribute 0 (max HP) or 1 (max MP), current HP or MP
            // (stats[3] or stats[4]) is reassigned from hero.getAttribute for that attribute.
            if(i < 0 && effectValues[s3][byte2][0] <= 1)
                hero.stats[3 + effectValues[s3][byte2][0]] = hero.getAttribute((byte)effectValues[s3][byte2][0]);
        }

    }

    private static int requiredExp(Hero hero, short heartId)
    {
        short s = indexOfId(heartId);
        short s1 = getLevel(hero, heartId);
        int i = 0;
        int j = s1;
        i = j * j * expCoefficients[s][0] + expCoefficients[s][1];
        return i;
    }

    private static int requiredSilver(Hero hero, short heartId)
    {
        short s = indexOfId(heartId);
        short s1 = getLevel(hero, heartId);
        int i = 0;
        i = s1 * silverCoefficients[s][0] + silverCoefficients[s][1];
        return i;
    }

    /**
     * Returns 0 when the hero lacks the heart, and the last entry wins when there are duplicates.
     * Every hearts entry must be non-null.
     */
    public static short getLevel(Hero hero, int heartId)
    {
        short s = 0;
        for(byte byte0 = 0; byte0 < hero.hearts.length; byte0++)
            if(hero.hearts[byte0].heartId == heartId)
                s = hero.hearts[byte0].level;

        return s;
    }

    public static void drawInfo(Hero hero, short heartId, TextPanel textpanel, int i)
    {
        int j = requiredExp(hero, heartId);
        int k = requiredSilver(hero, heartId);
        short s = indexOfId(heartId);
        textpanel.addWrappedText(heartNames[s], 20, 0x373737);
        textpanel.addWrappedText((new StringBuffer()).append("\u5F53\u524D\u7ECF\u9A8C : ").append(hero.stats[1]).toString(), 20, 0x373737);
        textpanel.addWrappedText((new StringBuffer()).append("\u6240\u9700\u7ECF\u9A8C : ").append(j).toString(), 20, 0x373737);
        textpanel.addWrappedText((new StringBuffer()).append("\u5F53\u524D\u94F6\u4E24 : ").append(money).toString(), 20, 0x373737);
        textpanel.addWrappedText((new StringBuffer()).append("\u6240\u9700\u94F6\u4E24 : ").append(k).toString(), 20, 0x373737);
        textpanel.addWrappedText(heartDescs[s], 20, 0x373737);
    }

    /**
     * 根据内功ID获取其在innerIds数组中的索引
     * @param heartId 内功ID
     * @return 索引位置，找不到返回-1
     */
    public static short indexOfInner(short heartId)
    {
        for(byte byte0 = 0; byte0 < innerIds.length; byte0++)
            if(innerIds[byte0] == heartId)
                return byte0;

        return -1;
    }

    /**
     * 根据心法ID获取在heartIds数组中的索引
     * @param heartId 心法ID
     * @return 索引位置，找不到返回-1
     */
	public static short indexOfId(int heartId)
    {
        // The byte counter wraps after 127, so this table and innerIds must hold at most 127
        // entries.
        for(byte byte0 = 0; byte0 < heartIds.length; byte0++)
            if(heartIds[byte0] == heartId)
                return byte0;

        return -1;
    }

    /**
     * 从存档数据加载主角的心法列表
     * @param hero 主角对象
     * @param as 二维数组[心法ID, 等级]
     */
    public static void loadFrom(Hero hero, short as[][])
    {
        if(as != null)
        {
            // Replaces the whole list. Each heart starts at level 0 and addLevel then raises it,
            // so saved bonuses and skills are added on top of the current hero.attributes.
            hero.hearts = new HeartLoader[as.length];
            for(byte byte0 = 0; byte0 < as.length; byte0++)
            {
                hero.hearts[byte0] = new HeartLoader(as[byte0][0]);
                addLevel(hero, as[byte0][0], as[byte0][1]);
            }

        }
    }

    /**
     * 为主角学习指定心法
     * @param hero 主角对象
     * @param heartId 心法ID
     */
    public static void learn(Hero hero, int heartId)
    {
		// A heart the hero already has is left untouched. A new one joins at the end at level 0
		// with no bonuses.
		if(indexOfSkill(hero, heartId) < 0)
        {
            HeartLoader heartloader = new HeartLoader(heartId);
            HeartLoader aheartloader[] = hero.hearts;
            HeartLoader aheartloader1[];
            if(aheartloader == null)
            {
                aheartloader1 = new HeartLoader[1];
                aheartloader1[0] = heartloader;
            } else
            {
                aheartloader1 = new HeartLoader[aheartloader.length + 1];
                System.arraycopy(aheartloader, 0, aheartloader1, 0, aheartloader.length);
                aheartloader1[aheartloader1.length - 1] = heartloader;
            }
            hero.hearts = aheartloader1;
        }
    }

    /**
     * 让主角遗忘指定心法
     * @param hero 主角对象
     * @param heartId 心法ID
     */
    public static void forget(Hero hero, int heartId)
    {
        short s;
        if((s = indexOfSkill(hero, heartId)) >= 0)
        {
            // The bonuses of the heart's levels are taken back first, as a reset to level 0 does.
            applyLevel(hero, (short)heartId, -hero.hearts[s].level);
			short s1 = indexOfId(heartId);
            // Every linked skill is dropped, whatever level it needed.
            for(byte byte1 = 0; byte1 < skillLinks[s1].length; byte1++) SkillData.forgetSkill(hero, skillLinks[s1][byte1]);

            HeartLoader aheartloader[] = hero.hearts;
            short s3 = s;
            HeartLoader aheartloader1[] = aheartloader;
            HeartLoader aheartloader2[];
            // Removing the last heart leaves hearts null rather than an empty array.
            if(aheartloader == null || aheartloader1.length == 1) aheartloader2 = null;
            else {
                // Shifts later entries left in the old array, then copies all but its last slot.
                for(int i = s3; i < aheartloader1.length - 1; i++)
                    aheartloader1[i] = aheartloader1[i + 1];

                aheartloader2 = new HeartLoader[aheartloader1.length - 1];
                System.arraycopy(aheartloader1, 0, aheartloader2, 0, aheartloader1.length - 1);
            }
            hero.hearts = aheartloader2;
        }
    }

    private static short indexOfSkill(Hero hero, int heartId) {
        // Returns the slot in hero.hearts, not the table index. It returns -1 when the list is
        // null.
        for(short s = 0; hero.hearts != null && s < hero.hearts.length; s++)
            if(hero.hearts[s].heartId == heartId)
                return s;

        return -1;
    }

    /** 从DataInputStream读取心法数据 */
    public final void readFrom(DataInputStream datainputstream)
    {
        try
        {
            heartId = datainputstream.readByte();
            loadTables();
            short s;
            if((s = indexOfId(heartId)) >= 0)
                name = heartNames[s];
            // The level is set directly, so no bonuses or skills are applied here. A read failure
            // is only printed, which can leave the fields partly set.
            level = datainputstream.readShort();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
