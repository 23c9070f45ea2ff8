/*
 * Each instance holds one learned skill, an id plus a target mode, while static parallel tables
 * hold every skill parsed once from /bin/sk.txt. indexOf maps a skill id to its row in those
 * tables, and each table lookup here goes through it, loading the tables first if needed. Cost and
 * power grow linearly with the hero's heart level for the skill, or with the monster's first stat
 * divided by 10. describeSkill turns these values into the summary line that drawSkillInfo shows.
 * learnSkill, forgetSkill and findSkillSlot grow, shrink and scan a hero's skills array.
 */
import java.io.DataInputStream;

public final class SkillData {

    /**
     * Stored as a byte, so ids above 127 wrap when a SkillData is built or read, and indexOf and
     * findSkillSlot compare against this byte value.
     */
    public byte skillId;
    byte targetMode;
    /**
     * Row i of every static table below describes the skill whose id is skillIds[i]; loadSkills
     * fills all of them together.
     */
    public static short[] skillIds;
    public static String[] skillNames;
    public static byte[][] skillIcons;
    public static byte[] skillActionIds;
    public static byte[] skillEffectFlips;
    private static byte[][] skillEffects;
    public static byte[] skillTargets;
    private static short[][] skillScales;
    public static short[][] skillCostRates;
    private static String[] skillDescriptions;
    public static short[][] skillRequirements;

    public SkillData() {
        Equipment.nextId();
    }

    /**
     * targetMode is copied from the skill's table row; an unknown id leaves it at 0.
     */
    private SkillData(int skillId) {
        this.skillId = (byte)skillId;
        Equipment.nextId();
        loadSkills();
        short index;
        if ((index = indexOf(this.skillId)) >= 0) {
            this.targetMode = skillTargets[index];
        }

    }

    public static void loadSkills() {
        // skillNames serves as the loaded flag, so the file is parsed only once. A missing table
        // leaves every table null, and later calls try to load again.
        if (skillNames == null) {
            String text = TextUtil.loadResourceText("/bin/sk.txt", true);
            String[][] records = TextUtil.parseTable(text, "skill:", "end", "\t");

            // Each row must supply columns 0 through 10, one per table, in the order appended
            // below.
            for(byte i = 0; records != null && i < records.length; ++i) {
                skillIds = TextUtil.append(skillIds, TextUtil.parseShort(records[i][0]));
                skillNames = TextUtil.append(skillNames, records[i][1]);
                skillIcons = TextUtil.append(skillIcons, TextUtil.splitBytes(records[i][2], ","));
                skillActionIds = TextUtil.append(skillActionIds, TextUtil.parseByte(records[i][3]));
                skillEffectFlips = TextUtil.append(skillEffectFlips, TextUtil.parseByte(records[i][4]));
                skillEffects = TextUtil.append(skillEffects, TextUtil.splitBytes(records[i][5], ","));
                skillTargets = TextUtil.append(skillTargets, TextUtil.parseByte(records[i][6]));
                skillScales = TextUtil.append(skillScales, TextUtil.splitShorts(records[i][7], ","));
                skillCostRates = TextUtil.append(skillCostRates, TextUtil.splitShorts(records[i][8], ","));
                skillDescriptions = TextUtil.append(skillDescriptions, records[i][9]);
                skillRequirements = TextUtil.append(skillRequirements, TextUtil.splitShorts(records[i][10], ","));
            }
        }

    }

    public static short indexOf(short skillId) {
        loadSkills();
        short result = -1;

        // Ids of 0 or below are never searched and return -1, as does any id absent from the
        // table.
        for(byte i = 0; skillId > 0 && skillIds != null && i < skillIds.length; ++i) {
            if (skillIds[i] == skillId) {
                result = i;
                break;
            }
        }

        return result;
    }

    public static int getSkillCost(Hero hero, short skillId) {
        short index = indexOf(skillId);
        short heartPower;
        if (hero.monster == null) {
            // Column 0 of the requirement pair names the heart whose level scales both cost and
            // power.
            heartPower = HeartLoader.getLevel(hero, skillRequirements[index][0]);
        } else {
            // For a monster, heart power is its level divided by 10, so 57 gives
            // 5.
            heartPower = (short)(hero.monster.stats[0] / 10);
        }

        // With cost rates 10 and 2 and a heart level of 5, the cost is 10 + 2 * 5 = 20.
        return skillCostRates[index][0] + skillCostRates[index][1] * heartPower;
    }

    public static int getSkillPower(Hero hero, short skillId) {
        short index = indexOf(skillId);
        short heartPower;
        int stat;
        if (hero.monster == null) {
            heartPower = HeartLoader.getLevel(hero, skillRequirements[index][0]);
            stat = hero.getAttribute((byte)2);
        } else {
            heartPower = (short)(hero.monster.stats[0] / 10);
            stat = hero.monster.stats[3];
        }

        // Power is the stat scaled by a percentage with integer division: stat 80, scales 100 and
        // 10, and heart level 5 give 80 * 150 / 100 = 120.
        return stat * (skillScales[index][0] + skillScales[index][1] * heartPower) / 100;
    }

    public static byte[] getSkillEffect(short skillId) {
        // Kind 1 keeps only the kind byte, and kind 2 returns the stored table row itself rather
        // than a copy. Any other kind, or an unknown id, gives {0, 0}.
        byte[] effect = new byte[]{0, 0};
        short index;
        if ((index = indexOf(skillId)) >= 0) {
            byte kind;
            if ((kind = skillEffects[index][0]) == 1) {
                effect = new byte[]{kind, 0};
            } else if (kind == 2) {
                effect = skillEffects[index];
            }
        }

        return effect;
    }

    public static void drawSkillInfo(Hero hero, short heartId, short skillId, TextPanel panel, int flags) {
        short index;
        if ((index = indexOf(skillId)) < 0) {
            return;
        } else {
            String heartName = HeartLoader.heartNames[HeartLoader.indexOfId(heartId)];
            // Column 1 of the requirement pair is the heart level the hero needs for this skill.
            short requiredLevel = skillRequirements[index][1];
            int color = 0;

            // Red when the matching heart is below the required level, the panel colour when
            // met, black when none matches.
            for(byte i = 0; i < hero.hearts.length; ++i) {
                if (heartId == hero.hearts[i].heartId) {
                    if (hero.hearts[i].level >= requiredLevel) {
                        color = 3618615;
                    } else {
                        color = 16711680;
                    }
                }
            }

            // Adds four wrapped lines: the name, the requirement in the chosen colour, the
            // describeSkill summary and the long description.
            panel.addWrappedText(skillNames[index], 20, 3618615);
            panel.addWrappedText("需求：心法" + heartName + "等级达到" + requiredLevel, 20, color);
            panel.addWrappedText(describeSkill(hero, skillId), 20, 3618615);
            panel.addWrappedText(skillDescriptions[index], 20, 3618615);
        }
    }

    /**
     * Joins the name, the target kind (1 single, 2 all), the effect and the cost into one
     * comma-separated line; an unknown id gives an empty string.
     */
    public static String describeSkill(Hero hero, short skillId) {
        StringBuffer buffer = new StringBuffer();
        short index;
        if ((index = indexOf(skillId)) < 0) {
            return buffer.toString();
        }
        buffer.append(skillNames[index]);
        // An unknown id has returned the empty text above, before these table lookups.
        if (skillTargets[index] == 1) {
            buffer.append(",单体");
        } else if (skillTargets[index] == 2) {
            buffer.append(",全体");
        }

        if (index < 0) {
            return buffer.toString();
        } else {
            byte kind;
            if ((kind = getSkillEffect(skillId)[0]) == 1) {
                buffer.append(", " + Hero.attributeNames[2] + getSkillPower(hero, skillId));
            } else if (kind == 2) {
                byte bonus;
                // The second effect byte picks which attribute a kind-2 skill raises: 1 raises
                // attribute 0, while 2 and 3 raise attributes 2 and 3 and add a three-round
                // duration.
                if ((bonus = getSkillEffect(skillId)[1]) == 1) {
                    buffer.append(",加 " + Hero.attributeNames[0] + getSkillPower(hero, skillId));
                } else if (bonus == 2) {
                    buffer.append(",加 " + Hero.attributeNames[2] + getSkillPower(hero, skillId));
                    buffer.append(",持续3回合");
                } else if (bonus == 3) {
                    buffer.append(",加 " + Hero.attributeNames[3] + getSkillPower(hero, skillId));
                    buffer.append(",持续3回合");
                }
            }

            // The cost is always labelled with attribute name 1.
            buffer.append(",消耗 " + Hero.attributeNames[1] + getSkillCost(hero, skillId));
            return buffer.toString();
        }
    }

    public static void learnSkill(Hero hero, int skillId) {
        // The same skill id is never added twice; the array grows by one at the end.
        if (findSkillSlot(hero, skillId) < 0) {
            // The new entry gets its target mode from the skill tables through the private
            // constructor.
            SkillData skill = new SkillData(skillId);
            SkillData[] skills = hero.skills;
            SkillData[] grown;
            if (skills == null) {
                grown = new SkillData[1];
                grown[0] = skill;
            } else {
                grown = new SkillData[skills.length + 1];
                System.arraycopy(skills, 0, grown, 0, skills.length);
                grown[grown.length - 1] = skill;
            }

            hero.skills = grown;
        }

    }

    public static void forgetSkill(Hero hero, int skillId) {
        short slot;
        if ((slot = findSkillSlot(hero, skillId)) >= 0) {
            SkillData[] skills = hero.skills;
            SkillData[] shrunk;
            // Removing the only skill sets the array to null rather than to an empty array, which
            // matches how learnSkill and findSkillSlot treat having no skills.
            if (skills != null && skills.length != 1) {
                // Later entries shift left over the removed slot before the first length - 1 are
                // copied: skills A, B, C with slot 0 become B, C.
                for(int i = slot; i < skills.length - 1; ++i) {
                    skills[i] = skills[i + 1];
                }

                shrunk = new SkillData[skills.length - 1];
                System.arraycopy(skills, 0, shrunk, 0, skills.length - 1);
            } else {
                shrunk = null;
            }

            hero.skills = shrunk;
        }

    }

    public static short findSkillSlot(Hero hero, int skillId) {
        short slot = 0;

        // Returns the position of the first match, or -1 when the hero has no skills or none
        // match.
        while(hero.skills != null && slot < hero.skills.length) {
            if (hero.skills[slot].skillId == skillId) {
                return slot;
            }

            ++slot;
        }

        return -1;
    }

    /**
     * Reads two bytes, the id and then the target mode; a read error is printed and can leave only
     * the id updated.
     */
    public final void readFrom(DataInputStream stream) {
        try {
            this.skillId = stream.readByte();
            loadSkills();
            indexOf(this.skillId);
            this.targetMode = stream.readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
