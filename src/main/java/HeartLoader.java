/*
 * Keeps static tables of inner arts and hearts, read once from a tab-separated resource, and
 * changes the list of hearts and their levels held on a Hero. Every level change goes through
 * applyLevel. It learns or forgets the skills linked to the heart by their required level, and
 * adds or removes the heart's per-level stat bonuses, so setLevel, upgrade, loadFrom and forget
 * keep skills and stats in step with levels. upgrade charges experience from hero.stats[1] and
 * silver from money, using per-heart coefficients. The lookups read heartIds, so loadTables must
 * have run first; creating an instance or calling readFrom does that.
 */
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
    /**
     * Per inner art, the shorts split on commas from the fourth column.
     */
    private static short innerEffects[][];
    /**
     * Heart ids in file order. A heart's position here is the index into every other per-heart
     * table, and null means loadTables has not run yet.
     */
    public static short heartIds[];
    public static String heartNames[];
    /**
     * Per heart, the bytes split on commas from the third column.
     */
    public static byte icons[][];
    private static String heartDescs[];
    /**
     * Per heart, a list of {attribute index, amount per level} pairs. applyLevel adds the amount
     * times the level change to hero.stats[5 + attribute].
     */
    private static short effectValues[][][];
    /** 每个心法关联的技能ID表 */
    public static short skillLinks[][];
    /**
     * Per heart, two coefficients {a, b} for the experience cost a*level*level + b.
     */
    private static short expCoefficients[][];
    /**
     * Per heart, two coefficients {a, b} for the silver cost a*level + b.
     */
    private static short silverCoefficients[][];
    /** 心法ID */
    public byte heartId;
    /**
     * Filled from heartNames when the id is found in the tables, and null otherwise.
     */
    public String name;
    /**
     * Current level. applyLevel changes it together with stats and skills, while readFrom sets it
     * directly.
     */
    public short level;

    /**
     * Leaves heartId at 0 and name null until readFrom fills them.
     */
    public HeartLoader() { Equipment.nextId(); }
    private HeartLoader(int id)
    {
        heartId = (byte)id;
        Equipment.nextId();
        level = 0;
        // Tables load before the lookup because indexOfId reads heartIds.
        loadTables();
        short index;
        if((index = indexOfId(heartId)) >= 0)
            name = heartNames[index];
    }

    public static void loadTables()
    {
        // Only heartIds is checked, so the file is parsed at most once while it stays set.
        if(heartIds == null)
        {
            String text = TextUtil.loadResourceText("/bin/heart.txt", true);
            // Rows run from the "inner:" marker up to "end", split on tabs into id, name,
            // description and comma-separated effect values.
            String innerRows[][] = TextUtil.parseTable(text, "inner:", "end", "\t");
            for(byte i = 0; innerRows != null && i < innerRows.length; i++)
            {
                innerIds = TextUtil.append(innerIds, TextUtil.parseShort(innerRows[i][0]));
                innerNames = TextUtil.append(innerNames, innerRows[i][1]);
                innerDescs = TextUtil.append(innerDescs, innerRows[i][2]);
                innerEffects = TextUtil.append(innerEffects, TextUtil.splitShorts(innerRows[i][3], ","));
            }

            // Heart rows have eight columns: id, name, comma bytes, description, effect pairs
            // (rows split on | and values on commas), linked skill ids, experience coefficients
            // and silver coefficients.
            String heartRows[][] = TextUtil.parseTable(text, "heart:", "end", "\t");
            effectValues = new short[heartRows.length][][];
			for(byte i = 0; heartRows != null && i < heartRows.length; i++)
            {
                heartIds = TextUtil.append(heartIds, TextUtil.parseShort(heartRows[i][0]));
                heartNames = TextUtil.append(heartNames, heartRows[i][1]);
                icons = TextUtil.append(icons, TextUtil.splitBytes(heartRows[i][2], ","));
                heartDescs = TextUtil.append(heartDescs, heartRows[i][3]);
                // effectValues is filled by row index while the other tables grow by append, so
                // all stay aligned with heartIds.
                effectValues[i] = TextUtil.splitShortTable(heartRows[i][4], "|", ",");
                skillLinks = TextUtil.append(skillLinks, TextUtil.splitShorts(heartRows[i][5], ","));
                expCoefficients = TextUtil.append(expCoefficients, TextUtil.splitShorts(heartRows[i][6], ","));
                silverCoefficients = TextUtil.append(silverCoefficients, TextUtil.splitShorts(heartRows[i][7], ","));
            }

        }
    }

    /**
     * 将主角的指定心法设为目标等级（内部使用）
     * @param hero 主角对象
     * @param heartId 心法ID
     * @param targetLevel 目标等级
     */
    public static void setLevel(Hero hero, short heartId, int targetLevel)
    {
		for(byte i = 0; i < hero.hearts.length; i++)
            if(hero.hearts[i] != null && hero.hearts[i].heartId == heartId)
            {
                // Passes the difference so bonuses and skills move from the current level to the target.
                // Nothing happens if the hero lacks this heart.
                applyLevel(hero, heartId, targetLevel - hero.hearts[i].level);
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
        // Both costs use the level before the upgrade.
        int expCost = requiredExp(hero, heartId);
        int silverCost = requiredSilver(hero, heartId);
        // The cap is character level stats[0] plus 5. At character level 10 a heart can be raised
        // while it is below 15, so it reaches 15 at most.
        if(getLevel(hero, heartId) < hero.stats[0] + 5)
        {
            // Nothing is deducted unless both resources suffice.
            if(hero.stats[1] >= expCost && money >= silverCost)
            {
                hero.stats[1] -= expCost;
                money -= silverCost;
                applyLevel(hero, heartId, 1);
				GameScreen.instance.showMessage("心法升级成功！");
            } else
            {
                // When both fall short, only the experience message is shown.
                if(hero.stats[1] < expCost)
                    GameScreen.instance.showTimedMessage("经验不足", 500);
                else
					GameScreen.instance.showTimedMessage("银两不足", 500);
                return;
            }
        } else
		GameScreen.instance.showMessage("此心法等级已达当前人物等级的上限(不超过人物等级5级)！");
    }

    /** 应用心法等级变化的内部方法（含修炼等级到数值效果的映射和技能激活/取消） */
    private static void applyLevel(Hero hero, short heartId, int delta)
    {
        // Only the first slot holding this heart has its level changed.
        for(byte slot = 0; slot < hero.hearts.length; slot++)
            if(hero.hearts[slot] != null && hero.hearts[slot].heartId == heartId)
            {
                hero.hearts[slot].level += delta;
                short newLevel = hero.hearts[slot].level;
				short index = indexOfId(heartId);
                // Each linked skill is checked against skillRequirements[..][1]. With a
                // requirement of 5, reaching level 5 learns the skill once and dropping to 4
                // forgets it. Ids that SkillData.indexOf does not find are skipped.
                for(byte link = 0; skillLinks[index] != null && link < skillLinks[index].length; link++)
                {
                    short skillIndex;
                    if((skillIndex = SkillData.indexOf(skillLinks[index][link])) < 0)
                        continue;
                    if(newLevel >= SkillData.skillRequirements[skillIndex][1] && SkillData.findSkillSlot(hero, SkillData.skillIds[skillIndex]) == -1)
                    {
                        Pet.logLine((new StringBuffer()).append("\u6280\u80FD\u6FC0\u6D3B\uFF1A").append(SkillData.skillNames[skillIndex]).toString());
                        SkillData.learnSkill(hero, SkillData.skillIds[skillIndex]);
                    } else
                    if(newLevel < SkillData.skillRequirements[skillIndex][1] && SkillData.findSkillSlot(hero, SkillData.skillIds[skillIndex]) >= 0)
                    {
                        Pet.logLine((new StringBuffer()).append("\u53D6\u6D88\u6280\u80FD\uFF1A").append(SkillData.skillNames[skillIndex]).toString());
                        SkillData.forgetSkill(hero, SkillData.skillIds[skillIndex]);
                    }
                }

                break;
            }

        short index = indexOfId(heartId);
        // Runs with the delta, so a negative delta takes back what earlier raises added.
        for(byte effect = 0; effect < effectValues[index].length; effect++)
        {
            // Attribute indices are offset by 5 into hero.stats. A pair {2, 3} raised by 2 levels
            // adds 6 to stats[7].
            hero.stats[effectValues[index][effect][0] + 5] += effectValues[index][effect][1] * delta;
            // When a lowered effect targets attribute 0 (max HP) or 1 (max MP), current HP or MP
            // (stats[3] or stats[4]) is reassigned from hero.getAttribute for that attribute.
            if(delta < 0 && effectValues[index][effect][0] <= 1)
                hero.stats[3 + effectValues[index][effect][0]] = hero.getAttribute((byte)effectValues[index][effect][0]);
        }

    }

    private static int requiredExp(Hero hero, short heartId)
    {
        short index = indexOfId(heartId);
        short level = getLevel(hero, heartId);
        // Quadratic in the current level: coefficients {10, 50} at level 3 give 3*3*10 + 50 = 140.
        return level * level * expCoefficients[index][0] + expCoefficients[index][1];
    }

    private static int requiredSilver(Hero hero, short heartId)
    {
        short index = indexOfId(heartId);
        short level = getLevel(hero, heartId);
        // Linear in the level: coefficients {20, 100} at level 3 give 3*20 + 100 = 160.
        return level * silverCoefficients[index][0] + silverCoefficients[index][1];
    }

    public static short getLevel(Hero hero, int heartId)
    {
        short level = 0;
        // Scans every slot and keeps the last match, or returns 0 if the hero lacks the heart.
        // hero.hearts and each of its slots must be non-null here.
        for(byte i = 0; i < hero.hearts.length; i++)
            if(hero.hearts[i].heartId == heartId)
                level = hero.hearts[i].level;

        return level;
    }

    public static void drawInfo(Hero hero, short heartId, TextPanel panel, int color)
    {
        // These are the costs upgrade would charge at the current level.
        int expCost = requiredExp(hero, heartId);
        int silverCost = requiredSilver(hero, heartId);
        short index = indexOfId(heartId);
        panel.addWrappedText(heartNames[index], 20, 0x373737);
        panel.addWrappedText((new StringBuffer()).append("\u5F53\u524D\u7ECF\u9A8C : ").append(hero.stats[1]).toString(), 20, 0x373737);
        panel.addWrappedText((new StringBuffer()).append("\u6240\u9700\u7ECF\u9A8C : ").append(expCost).toString(), 20, 0x373737);
        panel.addWrappedText((new StringBuffer()).append("\u5F53\u524D\u94F6\u4E24 : ").append(money).toString(), 20, 0x373737);
        panel.addWrappedText((new StringBuffer()).append("\u6240\u9700\u94F6\u4E24 : ").append(silverCost).toString(), 20, 0x373737);
        panel.addWrappedText(heartDescs[index], 20, 0x373737);
    }

    /**
     * 根据内功ID获取其在innerIds数组中的索引
     * @param innerId 内功ID
     * @return 索引位置，找不到返回-1
     */
    public static short indexOfInner(short innerId)
    {
        for(byte i = 0; i < innerIds.length; i++)
            if(innerIds[i] == innerId)
                return i;

        return -1;
    }

    /**
     * 根据心法ID获取在heartIds数组中的索引
     * @param heartId 心法ID
     * @return 索引位置，找不到返回-1
     */
	public static short indexOfId(int heartId)
    {
        for(byte i = 0; i < heartIds.length; i++)
            if(heartIds[i] == heartId)
                return i;

        return -1;
    }

    /**
     * 从存档数据加载主角的心法列表
     * @param hero 主角对象
     * @param saved 二维数组[心法ID, 等级]
     */
    public static void loadFrom(Hero hero, short saved[][])
    {
        // A null save leaves the current hearts as they are.
        if(saved != null)
        {
            // Replaces the whole list. Each heart starts at level 0 and setLevel then raises it,
            // so saved bonuses and skills are added on top of the current hero.stats.
            hero.hearts = new HeartLoader[saved.length];
            for(byte i = 0; i < saved.length; i++)
            {
                hero.hearts[i] = new HeartLoader(saved[i][0]);
                setLevel(hero, saved[i][0], saved[i][1]);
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
		// A heart the hero already holds is not added again.
		if(indexOfHeart(hero, heartId) < 0)
        {
            HeartLoader heart = new HeartLoader(heartId);
            HeartLoader hearts[] = hero.hearts;
            HeartLoader grown[];
            // The array grows by one and keeps its order. The new heart starts at level 0, so no
            // bonus applies until its level is raised.
            if(hearts == null)
            {
                grown = new HeartLoader[1];
                grown[0] = heart;
            } else
            {
                grown = new HeartLoader[hearts.length + 1];
                System.arraycopy(hearts, 0, grown, 0, hearts.length);
                grown[grown.length - 1] = heart;
            }
            hero.hearts = grown;
        }
    }

    /**
     * 让主角遗忘指定心法
     * @param hero 主角对象
     * @param heartId 心法ID
     */
    public static void forget(Hero hero, int heartId)
    {
        short slot;
        if((slot = indexOfHeart(hero, heartId)) >= 0)
        {
            // The bonuses of the heart's levels are taken back first, as a reset to level 0 does.
            applyLevel(hero, (short)heartId, -hero.hearts[slot].level);
			short index = indexOfId(heartId);
            // applyLevel keeps a skill whose requirement is 0 even at level 0, so this loop
            // forgets every linked id outright.
            for(byte i = 0; i < skillLinks[index].length; i++) SkillData.forgetSkill(hero, skillLinks[index][i]);

            HeartLoader hearts[] = hero.hearts;
            HeartLoader shrunk[];
            // Removing the only heart leaves hero.hearts null rather than empty; indexOfHeart and
            // learn both accept null.
            if(hearts == null || hearts.length == 1) shrunk = null;
            else {
                // Entries after the slot shift down by one, then the first length-1 entries are
                // copied into the smaller array.
                for(int i = slot; i < hearts.length - 1; i++)
                    hearts[i] = hearts[i + 1];

                shrunk = new HeartLoader[hearts.length - 1];
                System.arraycopy(hearts, 0, shrunk, 0, hearts.length - 1);
            }
            hero.hearts = shrunk;
        }
    }

    private static short indexOfHeart(Hero hero, int heartId) {
        // Unlike getLevel, this accepts a null list and then returns -1.
        for(short i = 0; hero.hearts != null && i < hero.hearts.length; i++)
            if(hero.hearts[i].heartId == heartId)
                return i;

        return -1;
    }

    /** 从DataInputStream读取心法数据 */
    public final void readFrom(DataInputStream in)
    {
        try
        {
            // Reads a byte id, then a short level. The level is stored as read, without
            // applyLevel, so stats and skills are not changed. If a read fails, the stack trace is
            // printed and any fields already read keep their values.
            heartId = in.readByte();
            loadTables();
            short index;
            if((index = indexOfId(heartId)) >= 0)
                name = heartNames[index];
            level = in.readShort();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
