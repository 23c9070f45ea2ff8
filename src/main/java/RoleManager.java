/*
 * Builds and maintains the party of heroes held in the static arrays reached without
 * qualification: sceneObjects for the party, savedRoles for per-hero snapshots and partyRoleIds
 * for the ids in the party. loadGameData loads the shared tables and adds each default team member
 * through addRole, which fills a hero's data with loadRoleData from a snapshot or from the
 * sections of /bin/team.txt. removeRole calls saveRoleData before cutting a hero out, so a hero
 * that is added again is restored by findSavedRole. Followers are placed along the leader's trail
 * at spacing followerStep, which computeStep sets.
 */
import java.util.Vector;

public final class RoleManager extends ItemBag{

	    /**
	     * Every step runs inside one try, so an exception stops the remaining steps and is only
	     * printed. Without defaultTeamIds, the team starts as hero id 1 alone.
	     */
	    public static void loadGameData() {
	        try {
	            Pet.initPets();
	            Equipment.loadEquips();
	            Equipment.loadSuits();
	            SkillData.loadSkills();
	            HeartLoader.loadTables();
	            ItemManager.loadItems();
	            Cache.clear();
	            Buff.loadTable();
	            if (GameSettings.defaultTeamIds == null) {
	                GameSettings.defaultTeamIds = (new byte[] {
	                    1
	                });
	            }
	            bagTypeMask = 0;
	            // sceneObjects[i] is assumed to be the role just added for defaultTeamIds[i]; this holds
	            // only when sceneObjects starts out empty or already in the same order.
	            for (byte i = 0; GameSettings.defaultTeamIds != null && i < GameSettings.defaultTeamIds.length; i++) {
	                addRole(GameData.loadRole(GameSettings.defaultTeamIds[i]));
	                // For active roles, attributes 0 and 1 are copied into stats slots 3 and 4.
	                if (sceneObjects != null && sceneObjects[i] != null && sceneObjects[i].active) {
	                    sceneObjects[i].stats[3] = sceneObjects[i].getAttribute((byte) 0);
	                    sceneObjects[i].stats[4] = sceneObjects[i].getAttribute((byte) 1);
	                }
	            }

	            // Only the first role is marked inTeam; after that the phase is set to 1 and the
	            // team items are loaded.
	            if (sceneObjects != null && sceneObjects[0] != null) {
	                sceneObjects[0].inTeam = true;
	            }
	            GameSettings.currentPhase = 1;
	            loadTeamItems();
	        } catch (Exception exception) {
	            exception.printStackTrace();
	        }
	    }

	    /**
	     * Looks at the first three slots at most and returns null, not an empty array, when none
	     * is active; a null sceneObjects or slot throws.
	     */
	    public static Hero[] getActiveRoles() {
	        Vector vector = new Vector();
	        for (byte i = 0; i < 3 && i < sceneObjects.length; i++) {
	            if (sceneObjects[i].active) vector.addElement(sceneObjects[i]);
	        }

	        Hero result[] = null;
	        if (vector.size() > 0) {
	            result = new Hero[vector.size()];
	            vector.copyInto(result);
	            vector = null;
	        }
	        return result;
	    }

	    /**
	     * The hero's section lies between "role<id>:" and "role<id>end", so id 3 reads from
	     * "role3:" to "role3end"; without it the hero is left inactive with state 2. Growth always
	     * comes from the file. A snapshot wins over baseInfo, and its arrays are assigned, so hero
	     * and snapshot share them. Id 1 gets state 1 and every other id gets state 2.
	     */
	    public static void loadRoleData(Hero hero) {
	        try {
	            String text = TextUtil.loadResourceText("/bin/team.txt", true);
	            String section;
	            if ((section = TextUtil.extractSection(text, (new StringBuffer()).append("role").append(hero.id).append(":").toString(), (new StringBuffer()).append("role").append(hero.id).append("end").toString())) == null) {
	                hero.active = false;
	                hero.state = 2;
	                return;
	            }
	            hero.active = true;
	            hero.path = TextUtil.readString(section, "battleAni");
	            int values[];
	            if ((values = TextUtil.parseIntSection(section, "grow:", "end", "=")) != null) {
	                hero.growth = new int[Hero.attrCount];
	                // The growth values are copied into an array of the fixed size Hero.attrCount,
	                // so a longer list throws, and the exception is only logged.
	                System.arraycopy(values, 0, hero.growth, 0, values.length);
	            }
	            SpriteData saved;
	            if ((saved = findSavedRole(hero.id, "转载精灵数据")) != null) {
	                hero.stats = saved.stats;
	                hero.animY = saved.animY;
	                hero.animZ = saved.animZ;
	                hero.hearts = saved.hearts;
	                hero.skills = saved.skills;
	                hero.equipment = saved.equipment;
	                if (hero.id == 1) hero.state = 1;
	                else hero.state = 2;
	            } else {
	                // A missing baseInfo section makes values null and the arraycopy throw; the
	                // exception is printed and stats stays all zeros, with the equipment left
	                // unset and not padded.
	                values = TextUtil.parseIntSection(section, "baseInfo:", "end", "=");
	                hero.stats = new int[Hero.baseInfoCount];
	                System.arraycopy(values, 0, hero.stats, 0, values.length);
	                hero.equipment = Equipment.createArray(TextUtil.parseShortSection(section, "equip:", "end", "="));
	                HeartLoader.loadFrom(hero, TextUtil.parseSectionShorts(section, "heart:", "end", "="));
	                if (hero.id == 1) hero.state = 1;
	                else hero.state = 2;
	            }
	            // Equipment is padded to 8 slots, keeping existing entries at their indices.
	            if (hero.equipment == null) {
	                hero.equipment = new Equipment[8];
	            } else if (hero.equipment.length < 8) {
	                Equipment slots[] = new Equipment[8];
	                System.arraycopy(hero.equipment, 0, slots, 0, hero.equipment.length);
	                hero.equipment = slots;
	            }
	        } catch (Exception exception) {
	            exception.printStackTrace();
	        }
	    }

	    /**
	     * A hero is added at most once, matched by id. It is loaded only if baseInfo is empty, and
	     * its position follows the leader's trail.
	     */
	    public static void addRole(Hero hero) {
	        if (hero == null) return;
	        try {
	            boolean found = false;
	            // Ids are compared on every slot, so a null slot in sceneObjects throws here.
	            for (byte i = 0; sceneObjects != null && i < sceneObjects.length; i++)
	                if (sceneObjects[i].id == hero.id) {
	                    found = true;
	                    break;
	                }

	            // sceneObjects grows by one element per new hero; a hero already present keeps its
	            // slot but still runs the loading, refresh and trail steps below.
	            if (!found) {
	                if (sceneObjects == null) {
	                    sceneObjects = new Hero[1];
	                } else {
	                    Hero grown[] = new Hero[sceneObjects.length + 1];
	                    System.arraycopy(sceneObjects, 0, grown, 0, sceneObjects.length);
	                    sceneObjects = grown;
	                }
	                sceneObjects[sceneObjects.length - 1] = hero;
	            }
	            if (hero.stats == null) loadRoleData(hero);
	            hero.refreshStats();
	            hero.dirty = false;
	            // The leader's trail is built the first time and updated afterwards, and
	            // updateFollowers reads it right away.
	            if (sceneObjects[0].trail == null) sceneObjects[0].initTrail();
	            else sceneObjects[0].updateTrail();
	            updateFollowers();
	            if (!TextUtil.contains(partyRoleIds, hero.id)) partyRoleIds = TextUtil.append(partyRoleIds, hero.id);
	        } catch (Exception exception) {
	            exception.printStackTrace();
	        }
	    }

	    /**
	     * Snapshots are taken before removal so that the hero can be restored later. An unknown id
	     * changes nothing.
	     */
	    public static void removeRole(short id) {
	        for (byte i = 0; i < sceneObjects.length; i++)
	            if (sceneObjects[i].id == id) {
	                saveRoleData();
	                Hero removed = sceneObjects[i];
	                boolean shifting = false;
	                // From the removed slot on, each slot takes its successor and the last becomes
	                // null, then the array is cut by one: removing B from [A, B, C] gives [A, C,
	                // null] and then [A, C]. When the removed hero is last, no shift happens and
	                // the cut drops it.
	                for (byte j = 0; sceneObjects != null && j < sceneObjects.length; j++) {
	                    if (shifting) {
	                        if (j < sceneObjects.length - 1) sceneObjects[j] = sceneObjects[j + 1];
	                        else sceneObjects[j] = null;
	                    } else if (sceneObjects[j] == removed && j < sceneObjects.length - 1) {
	                        sceneObjects[j] = sceneObjects[j + 1];
	                        shifting = true;
	                    }
	                }

	                Hero shrunk[];
	                System.arraycopy(sceneObjects, 0, shrunk = new Hero[sceneObjects.length - 1], 0, sceneObjects.length - 1);
	                sceneObjects = shrunk;
	                sceneObjects[0].updateTrail();
	                // Only the first matching id is removed from partyRoleIds.
	                for (byte j = 0; j < partyRoleIds.length; j++)
	                    if (partyRoleIds[j] == removed.id) {
	                        partyRoleIds = TextUtil.removeIdAt(partyRoleIds, j);
	                        return;
	                    }

	                return;
	            }
	    }

	    /**
	     * The follower with index n stands (n+1)*followerStep trail steps behind the leader. For
	     * example, with followerStep 4, followers stand at trail rows 4 and 8.
	     */
	    public static void updateFollowers() {
	        // Slot 0 is the leader and is skipped; n counts only followers, and each trail row
	        // holds x, y and z.
	        int n = 0;
	        short trail[][] = sceneObjects[0].trail;
	        for (byte i = 0; trail != null && sceneObjects != null && i < sceneObjects.length; i++) {
	            if (i == 0) continue;
	            sceneObjects[i].posX = trail[(n + 1) * followerStep][0];
	            sceneObjects[i].posY = trail[(n + 1) * followerStep][1];
	            sceneObjects[i].setZ(trail[(n + 1) * followerStep][2]);
	            // Followers are marked animated only on frames that are multiples of
	            // animFrameInterval.
	            if (GameScreen.instance != null && GameScreen.instance.frameIndex % animFrameInterval == 0) sceneObjects[i].setAnimated(true);
	            n++;
	        }

	    }

	    /**
	     * This is ceiling division: a followerSpacing of 10 with divisor 3 gives 3 plus 1, so 4.
	     */
	    public static void computeStep(byte divisor) {
	        // The quotient is narrowed to a byte, and a divisor of 0 throws ArithmeticException.
	        byte step = (byte)(followerSpacing / divisor);
	        if (followerSpacing % divisor > 0) step += 1;
	        followerStep = step;
	    }

	    /**
	     * The snapshot slot is the id minus 1, so id 2 goes to slot 1; with three slots created
	     * lazily, ids 1 to 3 fit. stats, hearts, skills and equipment are stored by reference, not
	     * copied.
	     */
	    public static void saveRoleData() {
	        if (savedRoles == null) savedRoles = new SpriteData[3];
	        for (byte i = 0; sceneObjects != null && i < sceneObjects.length; i++) {
	            byte slot = (byte)(sceneObjects[i].id - 1);
	            Pet.logLine((new StringBuffer()).append("当前更新人物ID：").append(sceneObjects[i].id).toString());
	            Pet.logLine((new StringBuffer()).append("当前更新人物下标：").append(slot).toString());
	            if (savedRoles[slot] == null) savedRoles[slot] = new SpriteData();
	            savedRoles[slot].roleId = sceneObjects[i].id;
	            savedRoles[slot].stats = sceneObjects[i].stats;
	            savedRoles[slot].animY = sceneObjects[i].animY;
	            savedRoles[slot].animZ = sceneObjects[i].animZ;
	            savedRoles[slot].hearts = sceneObjects[i].hearts;
	            savedRoles[slot].skills = sceneObjects[i].skills;
	            savedRoles[slot].equipment = sceneObjects[i].equipment;
	            // Position and flags are saved only for the current leader.
	            if (savedRoles[slot].roleId == sceneObjects[0].id) {
	                savedRoles[slot].originX = sceneObjects[i].posX;
	                savedRoles[slot].originY = sceneObjects[i].posY;
	                savedRoles[slot].flags = sceneObjects[i].flags;
	            }
	        }

	    }

	    /**
	     * Linear scan returning the first snapshot whose roleId matches, or null when none does or
	     * savedRoles is null. caller is used only in the log line, and the id of every non-null
	     * snapshot passed is printed.
	     */
	    public static SpriteData findSavedRole(int id, String caller) {
	        for (byte i = 0; savedRoles != null && i < savedRoles.length; i++) {
	            if (savedRoles[i] != null) {
	                System.out.println((new StringBuffer()).append("持久数据id :").append(savedRoles[i].roleId).toString());
	            }
	            if (savedRoles[i] != null && savedRoles[i].roleId == id) {
	                Pet.logLine((new StringBuffer()).append(caller).append("位置").append("获取--------------").append(savedRoles[i].roleId).append("-------------号人物的持久数据！").toString());
	                return savedRoles[i];
	            }
	        }

	        return null;
	    }
	  
}
