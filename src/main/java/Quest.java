/*
 * Holds the quest data and the map-screen key handling. The task table in "/bin/task.txt" is
 * loaded once into static parallel arrays. Each Quest sorts its row's requirement, goal and reward
 * triples into per-kind lists by their type value. Static methods then run the shared
 * acceptedTasks array: meetsRequirements gates acceptTask, updateProgress and refreshStatus move a
 * held task toward status 2, and claimReward pays out, drops the task and records the claim.
 * writeTasks and readTasks save and restore acceptedTasks and the claim record in one fixed byte
 * order. handleKey opens treasure boxes, starts NPC scripts, opens panels and toggles flight.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Quest extends ItemBag {

	/**
	 * claimedIds and claimedCounts are parallel: claimedCounts[i] is how many times claimedIds[i]
	 * has been claimed. claimReward grows both together, and writeTasks writes them as pairs, so
	 * they must always keep the same length.
	 */
	public static short[] claimedIds;             // 已领奖任务ID
	public static short[] claimedCounts;          // 已领奖次数
		    
	/**
	 * taskIds, taskNames, taskDescriptions and taskExtras are filled row by row from the same
	 * table, so index i refers to the same task in each. A null taskIds is the signal that the
	 * table has not been loaded yet.
	 */
	public static short[] taskIds;                // 任务ID
	public static String[] taskNames;             // 任务名
	private static String[] taskDescriptions;    // 描述
	/**
	 * Each row holds the comma-separated shorts from column 3. Value 0 is the level, which the
	 * constructor reads unguarded. Value 1 is an NPC id, and claimReward clears that NPC's
	 * taskMark when it is positive. Value 2, when present, is the category.
	 */
	public static short[][] taskExtras;                         // 所需等级，可接NPC，类别
	/**
	 * These tables have one slot per table row, kept parallel to taskIds. A slot stays null when
	 * its column was "-1" or "0". Otherwise it holds [type, id, count] triples split from
	 * "|"-separated rows of ","-separated values.
	 */
	private static short[][][] requirementTable;   // 条件表：
	// 参数1：条件类型（1为道具，2为装备，3为场景对象，4为已完成任务，5为人物等级，6为flag）
	// 参数2：ID
	// 参数3：数量
	private static short[][][] goalTable;           // 目标表：
	// 参数1：目标类型（1为进度计数，2为身上物品，3为装备，4为人物等级，5为金钱，6为flag, 7为材料）
	// 参数2：ID
	// 参数3：数量
	private static short[][][] rewardTable;         // 奖励表：
	// 参数1：奖励类型（1为经验，2为金钱，3为道具，4为装备, 5为材料）
	// 参数2：ID
	// 参数3：数量

	public short taskId;                           // 任务ID
	public String taskName;                              // 任务名
	/**
	 * Copied from a short with a byte cast, so any table level above 127 wraps to a negative
	 * value.
	 */
	public byte taskLevel;                               // 所需等级
	/**
	 * Stays 0 when the task's extras row has fewer than three values.
	 */
	public byte category;                                // 类别：0为主线，1为支线
	private String taskDescription;                      // 描述
	/**
	 * Every requirement and goal list starts null and stays null when the table has no triple of
	 * that type. isComplete and meetsRequirements read null as "no condition of this kind".
	 */
	private short[][] requiredItems;                    // 所需道具：道具ID，数量
	private short[][] requiredEquipment;                // 条件类型2：ID，数量
	private short[] requiredNpcs;                   // 条件类型3：ID
	private short[] requiredTasks;      		        // 所需已完成任务
	private short[][] requiredRoleLevels;                     // 条件类型5：角色ID，等级
	private short[] requiredFlags;                      // 条件flag
	private short[][] goalKills;                        // 任务目标（按进度计数的）：目标ID, 数量
	short[][] goalBagItems;                     // 任务目标（身上物品的）：物品ID，数量
	private short[][] goalEquipment;                    // 任务目标（交付装备的）：装备ID，数量
	private short[][] goalRoleLevels;                   // 任务目标（人物等级）：角色ID, 等级
	/**
	 * Zero means there is no money goal. When several type-5 goal triples exist, the last one read
	 * wins.
	 */
	private int goalGold;                        // 任务目标（交纳金钱）：金钱
	private short[] goalFlags;                          // 任务目标 (对话）：flag
	private short[][] goalMaterials;                    // 任务目标（交付材料）：材料ID， 数量
	/**
	 * Rows are [goalId, count] for kill goals only. The constructor never fills this.
	 * updateProgress appends rows or increments them, isComplete compares them with goalKills, and
	 * writeTasks and readTasks persist them.
	 */
	private short[][] progress;                         // 任务完成进度：目标ID，完成数量

	/**
	 * As with goalGold, a later type-1 or type-2 reward triple overwrites an earlier one.
	 */
	private int rewardExp;                       // 奖励经验
	private int rewardGold;                      // 奖励金钱
	private short[][] rewardBagItems;                   // 奖励道具
	private short[][] rewardEquipment;                  // 奖励装备
	private short[][] rewardMaterials;                  // 奖励材料

	/**
	 * acceptTask sets 1 after construction. refreshStatus moves it between 1 and 2 as goals are
	 * met or lost. readTasks restores the saved value.
	 */
	public byte status;                                  // 任务状态：0为未接，1为已接，2为完成

	/**
	 * The key is acted on only when the info screen's gameState is 2. An active menu takes the key
	 * first. Otherwise only panelState 0 is handled, and there the key code chooses the action:
	 * code 8 acts on the current selection, extraKeyA and extraKeyB open panels, 57 toggles
	 * flight, and 55 sets the shortcut flag.
	 */
	public static void handleKey(int key) {
		if (GameScreen.instance.infoScreen.gameState != 2) {
			return;
		}
		if (GameScreen.instance.infoScreen.menuActive && GameScreen.instance.infoScreen.menu != null) {
			GameScreen.instance.infoScreen.menu.handleKey(key);
			return;
		}
		if (GameScreen.instance.infoScreen.panelState == 0) {
			// A running script or an open dialog swallows every key in this state, so none of the
			// branches below can start a second action on top of one in progress.
			if ((GameScreen.instance.infoScreen.scriptRunner != null && GameScreen.instance.infoScreen.scriptRunner.running)
					|| GameScreen.instance.dialogShowing) {
				return;
			}

			if (key == 8) {
				// A waiting script is advanced before any box or NPC selection is looked at, so a
				// selection is not acted on while a script waits for input.
				if (GameScreen.instance.infoScreen.scriptRunner.waiting) {
					GameScreen.instance.infoScreen.scriptRunner.advanceStep(0);
				} else if (GameScreen.instance.infoScreen.boxSelected) {
					TreasureBox box = GameScreen.instance.infoScreen.selectedBox;
					// 检查锁条件
					boolean unlocked = false;
					// Lock type 0 opens freely. Lock type 1 needs feature 8 unlocked, and if it is locked
					// the purchase panel opens instead. Any other lock type stays locked.
					if (box.lockType == 0) {
						unlocked = true;
					} else if (box.lockType == 1) {
						if (Cache.isUnlocked(8)) {
							unlocked = true;
						} else {
							GameScreen.instance.infoScreen.cachePanel = new Cache(8);
							return;
						}
					}

					// 检查包裹是否装满
					StringBuffer sb = new StringBuffer();
					// A lock type other than 0 or 1 leaves unlocked false and lands here. A type-1
					// lock that fails has already returned after opening the purchase panel.
					if (!unlocked) {
						GameScreen.instance.showMessage("锁住了");
						return;
					} else {
						// The item and material checks compare how many kinds are held against
						// bagCapacity. A box is refused only when no kind slot is free, whatever
						// number of kinds it holds. The equipment check below counts every piece
						// instead.
						if (box.items != null && ItemManager.countUsableKinds() >= bagCapacity) {
							GameScreen.instance.showMessage("包裹中道具格子已满，无法开启宝箱，请及时清理");
							return;
						}
						if (box.materials != null && Buff.kindCount() >= bagCapacity) {
							GameScreen.instance.showMessage("包裹中材料格子已满，无法开启宝箱，请及时清理");
							return;
						}
						if (box.equipment != null) {
							// Column 1 of each equipment row is a piece count. For example, rows
							// {5,2} and {9,1} give count 3.
							int count = 0;
							for (int i = 0; box.equipment != null && i < box.equipment.length; i++) {
								count += box.equipment[i][1];
							}
							// For example, bagCapacity 50, 48 pieces owned and a box holding 3 gives
							// 51 > 50, so the message reads "剩2".
							if (Equipment.countEquips() + count > bagCapacity) {
								sb.append("包裹中装备容量");
								// The same buffer that later collects loot lines carries this
								// refusal, with "|" used as the line separator that showMessage
								// receives.
								if (bagCapacity - Equipment.countEquips() > 0) {
									sb.append("剩").append(bagCapacity - Equipment.countEquips());
								} else {
									sb.append("已满");
								}
								sb.append("，无法开启宝箱，请及时清理！");
								GameScreen.instance.showMessage(sb.toString());
								return;
							}
						}
					}

					// 设定显示
					if (TreasureBox.animatedFlags[TreasureBox.indexOfBoxId(box.boxId)] != 0) {
						// The flag is looked up by the box's position in TreasureBox.boxIds. A
						// non-zero flag restarts the opening animation at frame 0 with state 2,
						// and otherwise the box goes straight to state 1.
						box.boxAnimation.setFrameIndex(0);
						box.state = 2;
					} else {
						box.state = 1;
					}

					// The id is recorded only once, so the remaining count stays right even if the
					// same box is opened again. For example, 10 box ids with 3 recorded shows
					// "未开启宝箱数量7".
					if (!TextUtil.contains(openedChests, box.boxId)) {
						openedChests = TextUtil.append(openedChests, box.boxId);
					}
					// 取得道具
					if (box.silver > 0) {
						sb.append("获得银两").append(box.silver).append("|");
						money += box.silver;
						// silver holds the box's silver. It is zeroed so the silver is paid only
						// once.
						box.silver = 0;
					}
					// Each table loader is called before the lookup that uses its names. An entry
					// whose id is not found is skipped with no message and no grant, and the whole
					// list is then nulled.
					if (box.items != null) {
						ItemManager.loadItems();
						for (int i = 0; i < box.items.length; i++) {
							short index;
							if ((index = ItemManager.findIndex(box.items[i][0])) >= 0) {
								sb.append("获得").append(ItemManager.itemNames[index]).append(box.items[i][1])
										.append("个|");
								ItemManager.addItem(box.items[i][0], box.items[i][1]);
							}
						}
						// Nulling the lists and zeroing the silver means a second opening grants
						// nothing and reports "空箱子".
						box.items = null;
					}
					if (box.materials != null) {
						Buff.loadTable();
						for (int i = 0; i < box.materials.length; i++) {
							short index;
							if ((index = Buff.indexOf(box.materials[i][0])) >= 0) {
								sb.append("获得").append(Buff.names[index]).append(box.materials[i][1])
										.append("个|");
								Buff.addStock(box.materials[i][0], box.materials[i][1]);
							}
						}
						box.materials = null;
					}
					if (box.equipment != null) {
						Equipment.loadEquips();
						for (int i = 0; i < box.equipment.length; i++) {
							short index;
							if ((index = Equipment.indexOfId(box.equipment[i][0])) >= 0) {
								sb.append("获得").append(Equipment.names[index])
										.append(box.equipment[i][1]).append("件|");
								// addEquip takes one id at a time, so it is called once per piece
								// in the row's count.
								for (int j = 0; j < box.equipment[i][1]; j++) {
									Equipment.addEquip(box.equipment[i][0]);
								}
							}
						}
						box.equipment = null;
					}
					if (sb.length() == 0) {
						sb.append("空箱子|");
					}
					sb.append("未开启宝箱数量").append((TreasureBox.boxIds.length - openedChests.length))
							.append("|");
					GameScreen.instance.showMessage(sb.toString());
				} else if (GameScreen.instance.infoScreen.npcSelected) {
					// A hero that is itself one of sceneObjects does nothing here. Only a selected
					// hero outside that array with a positive id starts a script.
					Hero npc = GameScreen.instance.infoScreen.selectedHero;
					boolean isMember = false;
					for (int i = 0; sceneObjects != null && i < sceneObjects.length; i++) {
						if (npc == sceneObjects[i]) {
							isMember = true;
						}
					}
					if (isMember) {
						return;
					} else if (npc.id > 0) {
						// When clearCacheOnOpen is set, the resource cache is emptied before the
						// scene's script file is read.
						if (Config.clearCacheOnOpen) {
							ResourceCache.clear();
						}
						String text;
						// The file name comes from the current scene id, for example scene 3 reads
						// "/bin/s3c.txt". A file that cannot be read ends the key press quietly.
						if ((text = TextUtil.loadResourceText("/bin/s" + GameSettings.currentSceneId + "c.txt", true)) == null) {
							return;
						}
						// The NPC's block is cut out by id, for example id 12 between "role12:"
						// and "role12End". Its "amount" value gives the number of groups, named
						// group1 up to groupN.
						text = TextUtil.extractSection(text, "role" + npc.id + ":", "role" + npc.id + "End");
						byte groupCount = TextUtil.readByte(text,
								"amount");
						String[][] rows = null;
						String script;
						byte[] phases;
						// This first pass keeps the script of the first group that has no phase
						// list, or whose phase list is exactly {0}, as the fallback.
						for (byte i = 0; i < groupCount; i++) {
							script = TextUtil.extractSection(text, "group" + (i + 1) + ":",
									"group" + (i + 1) + "End");
							phases = TextUtil.readByteArray(script,
									"phase");
							if (phases == null || (phases != null && phases.length == 1 && phases[0] == 0)) {
								rows = TextUtil.parseTable(script, "script:",
										"scriptEnd", null);
								break;
							}
						}
						boolean found = false;
						String[][] matched = null;
						// A group whose phase matches the current phase takes priority. Only if
						// none matches does the fallback run.
						for (byte i = 0; i < groupCount; i++) {
							// For example, with group1 phases {0} and group2 phases {2,3}, phase 3
							// runs group2 and phase 5 runs group1 as the fallback.
							script = TextUtil.extractSection(text, "group" + (i + 1) + ":",
									"group" + (i + 1) + "End");
							phases = TextUtil.readByteArray(script,
									"phase");
							if (TextUtil.contains(phases, GameSettings.currentPhase)) {
								matched = TextUtil.parseTable(script,
										"script:", "scriptEnd", null);
								found = true;
								break;
							}
						}
						if (!found && rows != null) {
							matched = rows;
							found = true;
						}
						if (found && matched != null) {
							// The parsed script rows and the NPC as owner are wrapped in an event
							// and handed to scriptRunner.startEvent.
							GameEvent event = new GameEvent();
							event.script = matched;
							event.owner = npc;
							GameScreen.instance.infoScreen.scriptRunner.startEvent(event);
						}
						return;
					} else {
						return;
					}
				}
			} else if (key == KeyMapper.extraKeyA) {
				// While a dialog, a menu or a running script is active, this key is ignored.
				if (GameScreen.instance.dialogShowing || GameScreen.instance.infoScreen.menuActive
						|| GameScreen.instance.dialogShowing
						|| GameScreen.instance.infoScreen.scriptRunner != null && GameScreen.instance.infoScreen.scriptRunner.running) {
				} else {
					// The role panel only opens when no mall or purchase panel is open.
					if (GameScreen.instance.infoScreen.cachePanel == null) {
						// cacheMode false marks this as the role-panel path, unlike extraKeyB.
						// resetPanels runs before the new role panel is built.
						GameScreen.instance.infoScreen.cacheMode = false;
						GameScreen.instance.infoScreen.resetPanels();
						// 是否需要清缓存
						if (Config.clearCacheOnOpen) {
							ResourceCache.clear();
						}
						// 是否在界面显示时回收内存
						if (Config.gcOnOpen) {
							// With gcOnOpen set, a collection is requested and the thread pauses
							// 200 ms. An interrupt is only printed, and the panel still opens.
							try {
								System.gc();
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						GameScreen.instance.infoScreen.rolePanel = new ScreenManager(
								RoleManager.getActiveRoles());
						GameScreen.instance.infoScreen.panelState = 1;
					}
					return;
				}
			} else if (key == KeyMapper.extraKeyB) {
				// Besides the same dialog, menu and script checks as extraKeyA, this path also
				// needs BattleData.normalEnabled.
				if (GameScreen.instance.dialogShowing || GameScreen.instance.infoScreen.menuActive
						|| GameScreen.instance.dialogShowing
						|| GameScreen.instance.infoScreen.scriptRunner != null && GameScreen.instance.infoScreen.scriptRunner.running) {
				} else if (!BattleData.normalEnabled) {
				} else {
					// An existing cachePanel is kept rather than replaced, for example the
					// Cache(8) panel a locked box opened, and panelState 5 shows it.
					GameScreen.instance.infoScreen.cacheMode = true;
					GameScreen.instance.infoScreen.resetPanels();
					if (GameScreen.instance.infoScreen.cachePanel == null)
						GameScreen.instance.infoScreen.cachePanel = new Cache();
					GameScreen.instance.infoScreen.panelState = 5;
					return;
				}
			} else if (key == 57 && !GameScene.flying) {
				// Flight needs feature 1 unlocked, unless freeFlight or BattleData.modeActive lets
				// it through. While GameScene.flying is set, key 57 is ignored entirely.
				if (!Cache.isUnlocked(1) && !Config.freeFlight
						&& !BattleData.modeActive) {
					GameScreen.instance.showMessage("您现在还没有“展翅天翔”功能，请到商城中购买后使用。");
					return;
				} else {
					// When aerial, the hero lands only where canLand allows, and the landing
					// action is animation 9. On the ground, canFly must allow the scene before
					// setFlight runs.
					if (GameScene.aerial) {
						if (!GameScene.canLand()) {
							GameScreen.instance.showMessage("抱歉，此处不可降落，请换一个位置!");
							return;
						} else {
							sceneObjects[0].sprite.setAnimIndex(9);
						}
					} else {
						boolean ok = false;
						if (GameScene.canFly()) {
							ok = true;
							// The hero takes off where it stands, which makes it aerial; the
							// take-off action is played only if it did become aerial.
							sceneObjects[0]
									.setFlight(sceneObjects[0].posX,
											sceneObjects[0].posY,
											sceneObjects[0].direction);
							if (GameScene.aerial) {
								sceneObjects[0].sprite.setAnimIndex(8);
							}
						}
						if (!ok) {
							GameScreen.instance.showMessage("抱歉，该场景不可使用“展翅天翔”");
							return;
						}
					}
					// Both the landing and the take-off restart the animation at frame 0 and set
					// flying, which blocks further 57 presses while it stays set.
					sceneObjects[0].sprite.setFrameIndex(0);
					GameScene.flying = true;
					return;
				}
			} else if (key == 55) {
				// Key 55 only raises the shortcut flag and hides the hint. The flag is consumed
				// outside this class.
				Config.shortcutPressed = true;
				GameScreen.instance.infoScreen.hintVisible = false;
			}
		}
	}

	public Quest() {
	}

	/**
	 * The instance is built from the loaded table row for the id. An unknown id leaves every field
	 * at its default, with a null taskName. The row's triples are sorted by the value in column 0,
	 * and types the switch does not list are ignored.
	 */
	public Quest(int taskId) {
		// 任务读表
		Equipment.nextId();
		// Status is reset to 0. acceptTask and readTasks set the real status after construction.
		status = 0;
		this.taskId = (short) taskId;
		loadTaskTable();
		short index;
		if ((index = findTaskIndex(this.taskId)) >= 0) {
			taskName = taskNames[index];
			taskDescription = taskDescriptions[index];
			taskLevel = (byte) taskExtras[index][0];
			if (taskExtras[index].length > 2) {
				category = (byte) taskExtras[index][2];
			}

			if (requirementTable != null && index < requirementTable.length && requirementTable[index] != null) {
				short[][] conditions = requirementTable[index];
				for (short i = 0; conditions != null && i < conditions.length; i++) {
					byte type;
					// For example, requirement rows "1,101,2|4,5,0" give requiredItems {{101,2}}
					// and requiredTasks {5}. Types 3, 4 and 6 keep only the id column.
					if ((type = (byte) conditions[i][0]) == 1) {
						requiredItems = TextUtil.append(requiredItems, new short[] {
								conditions[i][1], conditions[i][2] });
					} else if (type == 2) {
						requiredEquipment = TextUtil.append(requiredEquipment,
								new short[] { conditions[i][1], conditions[i][2] });
					} else if (type == 3) {
						requiredNpcs = TextUtil.append(requiredNpcs,
								conditions[i][1]);
					} else if (type == 4) {
						requiredTasks = TextUtil.append(requiredTasks,
								conditions[i][1]);
					} else if (type == 5) {
						requiredRoleLevels = TextUtil.append(requiredRoleLevels, new short[] {
								conditions[i][1], conditions[i][2] });
					} else if (type == 6) {
						requiredFlags = TextUtil.append(requiredFlags,
								conditions[i][1]);
					}
				}
			}
			if (goalTable != null && index < goalTable.length && goalTable[index] != null) {
				short[][] goals = goalTable[index];
				for (short i = 0; goals != null && i < goals.length; i++) {
					byte type;
					if ((type = (byte) goals[i][0]) == 1) {
						goalKills = TextUtil.append(goalKills, new short[] {
								goals[i][1], goals[i][2] });
					} else if (type == 2) {
						goalBagItems = TextUtil.append(goalBagItems, new short[] {
								goals[i][1], goals[i][2] });
					} else if (type == 3) {
						goalEquipment = TextUtil.append(goalEquipment, new short[] {
								goals[i][1], goals[i][2] });
					} else if (type == 4) {
						goalRoleLevels = TextUtil.append(goalRoleLevels, new short[] {
								goals[i][1], goals[i][2] });
					} else if (type == 5) {
						// A money goal keeps only the id column as the amount, so triple 5,500,0
						// sets goalGold to 500. As a short, it cannot exceed 32767.
						goalGold = goals[i][1];
					} else if (type == 6) {
						goalFlags = TextUtil.append(goalFlags, goals[i][1]);
					} else if (type == 7) {
						goalMaterials = TextUtil.append(goalMaterials, new short[] {
								goals[i][1], goals[i][2] });
					}
				}
			}
			if (rewardTable != null && index < rewardTable.length && rewardTable[index] != null) {
				short[][] rewards = rewardTable[index];
				for (short i = 0; rewards != null && i < rewards.length; i++) {
					byte type;
					if ((type = (byte) rewards[i][0]) == 1) {
						rewardExp = rewards[i][1];
					} else if (type == 2) {
						rewardGold = rewards[i][1];
					} else if (type == 3) {
						rewardBagItems = TextUtil.append(rewardBagItems, new short[] {
								rewards[i][1], rewards[i][2] });
					} else if (type == 4) {
						rewardEquipment = TextUtil.append(rewardEquipment, new short[] {
								rewards[i][1], rewards[i][2] });
					} else if (type == 5) {
						rewardMaterials = TextUtil.append(rewardMaterials, new short[] {
								rewards[i][1], rewards[i][2] });
					}
				}
			}
		}
	}

	/**
	 * Parsing happens only while taskIds is null. The table is read between the "task:" and "end"
	 * markers, with tab-separated columns: id, name, description, extras, requirements, goals and
	 * rewards. In the last three columns, "-1" or "0" means none.
	 */
	public static void loadTaskTable() {
		if (taskIds == null) {
			String[][] rows;
			if ((rows = TextUtil.parseTable(TextUtil.loadResourceText("/bin/task.txt", true), "task:", "end", "\t")) != null) {
				// The three triple tables are sized to the row count before the loop, so row i
				// lines up with index i of taskIds.
				requirementTable = new short[rows.length][][];
				goalTable = new short[rows.length][][];
				rewardTable = new short[rows.length][][];
			}
			// If the table cannot be read, rows is null and taskIds stays null, so every later
			// call retries the load.
			for (short i = 0; rows != null && i < rows.length; i++) {
				taskIds = TextUtil.append(taskIds, TextUtil.parseShort(rows[i][0]));
				taskNames = TextUtil.append(taskNames, rows[i][1]);
				taskDescriptions = TextUtil.append(taskDescriptions, rows[i][2]);
				taskExtras = TextUtil.append(taskExtras, TextUtil.splitShorts(rows[i][3], ","));
				if (!rows[i][4].equals("-1") && !rows[i][4].equals("0")) {
					requirementTable[i] = TextUtil.splitShortTable(rows[i][4],
							"|", ",");
				}
				if (!rows[i][5].equals("-1") && !rows[i][5].equals("0")) {
					goalTable[i] = TextUtil.splitShortTable(rows[i][5],
							"|", ",");
				}
				if (!rows[i][6].equals("-1") && !rows[i][6].equals("0")) {
					rewardTable[i] = TextUtil.splitShortTable(rows[i][6],
							"|", ",");
				}
			}
		}
	}

	/**
	 * Loads the table if needed, then searches linearly. A taskId of zero or below always gives
	 * -1, and with duplicate ids the first row wins.
	 */
	public static short findTaskIndex(int taskId) {
		short index = -1;
		if (taskIds == null) {
			loadTaskTable();
		}
		for (short i = 0; taskId > 0 && taskIds != null && i < taskIds.length; i++) {
			if (taskIds[i] == taskId) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * A task with no goals of any kind is never complete. Otherwise every goal kind must hold
	 * against live state: kill progress, bag, equipment, scene objects, money and completed
	 * events. Because of that, the answer can turn false again later. Nothing is consumed here.
	 */
	public boolean isComplete() {
		if (goalKills != null || goalBagItems != null || goalEquipment != null
				|| goalRoleLevels != null || goalGold > 0 || goalFlags != null
				|| goalMaterials != null) {
			// A kill goal with no progress row yet counts as unmet, the same as a row whose count
			// is below the target.
			if (goalKills != null) {
				for (byte i = 0; i < goalKills.length; i++) {
					short goalId = goalKills[i][0];
					short index;
					if ((index = indexOfProgress(progress,
							(byte) 0, goalId)) >= 0) {
						if (progress[index][1] < goalKills[i][1]) {
							return false;
						}
					} else {
						return false;
					}
				}
			}
			if (goalBagItems != null) {
				for (byte i = 0; i < goalBagItems.length; i++) {
					if (ItemManager
							.countItem(goalBagItems[i][0]) < goalBagItems[i][1]) {
						return false;
					}
				}
			}
			if (goalEquipment != null) {
				for (byte i = 0; i < goalEquipment.length; i++) {
					if (Equipment
							.countOwned(goalEquipment[i][0]) < goalEquipment[i][1]) {
						return false;
					}
				}
			}
			if (goalRoleLevels != null) {
				for (byte i = 0; i < goalRoleLevels.length; i++) {
					// A level goal uses stats[0] of the first scene object with that role id.
					// If the role is not present, the goal fails.
					short roleId = goalRoleLevels[i][0];
					boolean found = false;
					short level = 0;
					for (byte j = 0; sceneObjects != null && j < sceneObjects.length; j++) {
						if (sceneObjects[j].id == roleId) {
							found = true;
							level = (short) sceneObjects[j].stats[0];
							break;
						}
					}
					if (!found) {
						return false;
					}
					if (level < goalRoleLevels[i][1]) {
						return false;
					}
				}
			}
			// Money is only compared, never deducted. For example, goalGold 500 with money 499
			// fails, and with money 500 it passes.
			if (goalGold > 0 && money < goalGold) {
				return false;
			}
			if (goalFlags != null) {
				for (byte i = 0; i < goalFlags.length; i++) {
					if (!TextUtil.contains(completedEvents, goalFlags[i])) {
						return false;
					}
				}
			}
			if (goalMaterials != null) {
				for (byte i = 0; i < goalMaterials.length; i++) {
					if (Buff.countOf(goalMaterials[i][0]) < goalMaterials[i][1]) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when at least one reward is present: positive exp, positive gold, or a non-null item,
	 * equipment or material list.
	 */
	public boolean hasRewards() {
		if (rewardExp <= 0 && rewardGold <= 0 && rewardBagItems == null
				&& rewardEquipment == null && rewardMaterials == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The requirement triples are read straight from the table into local lists, so this works for
	 * a task id with no Quest instance yet. An unknown id gives false. A known id with no
	 * requirement row gives true.
	 */
	public static boolean meetsRequirements(int taskId) {
		short[][] requiredItems = null;
		short[][] requiredEquipment = null;
		short[] requiredNpcs = null;
		short[] requiredTasks = null; // = completedTasks
		short[][] requiredRoleLevels = null;
		short[] requiredFlags = null;

		loadTaskTable();
		short index;
		if ((index = findTaskIndex(taskId)) >= 0) {
			if (requirementTable != null && index < requirementTable.length && requirementTable[index] != null) {
				short[][] requirements = requirementTable[index];
				for (short i = 0; requirements != null && i < requirements.length; i++) {
					byte type;
					if ((type = (byte) requirements[i][0]) == 1) {
						requiredItems = TextUtil.append(requiredItems, new short[] {
								requirements[i][1], requirements[i][2] });
					} else if (type == 2) {
						requiredEquipment = TextUtil.append(
								requiredEquipment, new short[] {
										requirements[i][1],
										requirements[i][2] });
					} else if (type == 3) {
						requiredNpcs = TextUtil.append(requiredNpcs, requirements[i][1]);
					} else if (type == 4) {
						requiredTasks = TextUtil.append(requiredTasks,
								requirements[i][1]);
					} else if (type == 5) {
						requiredRoleLevels = TextUtil.append(requiredRoleLevels,
								new short[] { requirements[i][1],
										requirements[i][2] });
					} else if (type == 6) {
						requiredFlags = TextUtil.append(requiredFlags,
								requirements[i][1]);
					}
				}
			}
			// 检验条件
			if (requiredItems != null) {
				// Every listed requirement must hold, and the first failing one returns false. The
				// checks are against the live bag, equipment, scene heroes, task history, scene
				// objects and completed events.
				for (byte i = 0; i < requiredItems.length; i++) {
					if (ItemManager
							.countItem(requiredItems[i][0]) < requiredItems[i][1]) {
						return false;
					}
				}
			}
			if (requiredEquipment != null) {
				for (byte i = 0; i < requiredEquipment.length; i++) {
					if (Equipment
							.countOwned(requiredEquipment[i][0]) < requiredEquipment[i][1]) {
						return false;
					}
				}
			}
			if (requiredNpcs != null) {
				for (byte i = 0; i < requiredNpcs.length; i++) {
					// An NPC requirement is met only when findHero finds that id on the info
					// screen.
					if (GameScreen.instance.infoScreen.findHero(requiredNpcs[i]) == null) {
						return false;
					}
				}
			}
			if (requiredTasks != null) {
				for (byte i = 0; i < requiredTasks.length; i++) {
					// A task counts when it is still held in acceptedTasks with its goals met, or
					// when it was claimed already (its id is in claimedIds).
					if (!isTaskComplete(requiredTasks[i]) && !isSubmitted(requiredTasks[i])) {
						return false;
					}
				}
			}
			if (requiredRoleLevels != null) {
				for (byte i = 0; i < requiredRoleLevels.length; i++) {
					short roleId = requiredRoleLevels[i][0];
					boolean found = false;
					short level = 0;
					for (byte j = 0; sceneObjects != null && j < sceneObjects.length; j++) {
						if (sceneObjects[j].id == roleId) {
							found = true;
							level = (short) sceneObjects[j].stats[0];
							break;
						}
					}
					if (!found) {
						return false;
					}
					if (level < requiredRoleLevels[i][1]) {
						return false;
					}
				}
			}
			if (requiredFlags != null) {
				for (byte i = 0; i < requiredFlags.length; i++) {
					if (!TextUtil.contains(completedEvents, requiredFlags[i])) {
						return false;
					}
				}
			}
			// 满足条件接任务
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Also notifies the info screen through onTaskChanged, the same call removeQuest and
	 * refreshStatus make.
	 */
	public static void acceptTask(int taskId) {
		// Accepting is a no-op for an unknown id or for a task already in acceptedTasks, so a task is
		// never held twice. The constructor leaves status at 0, so it is set to 1 here, after
		// construction.
		if (findTaskIndex(taskId) >= 0 && indexOfTaskId(acceptedTasks, (short) taskId) < 0) {
			Quest task = new Quest(taskId);
			task.status = 1;
			acceptedTasks = appendTask(acceptedTasks, task);
			GameScreen.instance.infoScreen.onTaskChanged(taskId);
		}
	}

	/** 任务是否已接 */
	public static boolean isAccepted(int taskId) {
		// Searches only the held list, so a task that has been claimed and removed reports false.
		return indexOfTaskId(acceptedTasks, taskId) >= 0;
	}

	/** 任务是否已交（领过奖） */
	public static boolean isSubmitted(int taskId) {
		// The id is cast to short before the lookup, matching how claimReward stores it.
		return TextUtil.contains(claimedIds, (short) taskId);
	}

	/** 任务是否显示在任务列表中（已接或已完成） */
	public boolean isShown() {
		// Status 0 hides the task. A task accepted but not yet complete (1) or complete but not
		// yet claimed (2) is shown.
		return status == 1 || status == 2;
	}

	/** 移除已接任务 */
	public static void removeQuest(short taskId) {
		// Removes the task with no reward and no claim record. An id that is not held does
		// nothing.
		short slot;
		if ((slot = indexOfTaskId(acceptedTasks, taskId)) >= 0) {
			acceptedTasks = removeTaskAt(acceptedTasks, slot);
			GameScreen.instance.infoScreen.onTaskChanged(taskId);
		}
	}

	/**
	 * Acts only on a known task that is still held. The "有任务完成!" prompt shows only on the move
	 * from 1 to 2. Losing a goal, for example selling a required item, moves 2 back to 1. The info
	 * screen is notified even when nothing changed.
	 */
	public void refreshStatus() {
		if (findTaskIndex(taskId) >= 0 && indexOfTaskId(acceptedTasks, taskId) >= 0) {
			if (isComplete()) {
				if (status == 1) {
					status = 2;
					GameScreen.instance.showPrompt("有任务完成!");
				}
			} else if (status == 2) {
				status = 1;
			}
			GameScreen.instance.infoScreen.onTaskChanged(taskId);
		}
	}

	/**
	 * Neither the status nor isComplete is checked here, so the caller must do that. Rewards are
	 * granted, the task is removed from acceptedTasks, and its claim count in claimedIds/claimedCounts
	 * goes up by one.
	 */
	public static void claimReward(int taskId) {
		// Both lookups must succeed. The table index is needed below for the NPC id, and the slot
		// gives the held instance whose lists are paid out.
		short index;
		short slot;
		if ((index = findTaskIndex(taskId)) >= 0 && (slot = indexOfTaskId(acceptedTasks, (short) taskId)) >= 0) {
			Quest task = acceptedTasks[slot];
			if (task.hasRewards()) {
				StringBuffer sb = new StringBuffer();
				sb.append("任务完成，奖励如下：|");
				// Gold is added straight to money, and each reward adds one "|"-separated line to
				// the prompt.
				if (task.rewardGold > 0) {
					money += task.rewardGold;
					sb.append("获得银两").append(task.rewardGold).append("|");
				}
				// 道具
				if (task.rewardBagItems != null) {
					for (byte i = 0; i < task.rewardBagItems.length; i++) {
						short tableIndex;
						if ((tableIndex = ItemManager.findIndex(task.rewardBagItems[i][0])) >= 0) {
							sb.append("获得").append(ItemManager.itemNames[tableIndex])
									.append(task.rewardBagItems[i][1]).append("个").append("|");
							ItemManager.addItem(task.rewardBagItems[i][0], task.rewardBagItems[i][1]);
						}
					}
				}
				if (task.rewardEquipment != null) {
					for (byte i = 0; i < task.rewardEquipment.length; i++) {
						short tableIndex;
						if ((tableIndex = Equipment.indexOfId(task.rewardEquipment[i][0])) >= 0) {
							sb.append("获得").append(Equipment.names[tableIndex])
									.append(task.rewardEquipment[i][1]).append("件").append("|");
							// The piece count comes from column 1 of the reward row, and addEquip
							// adds one piece per call.
							for (byte j = 0; j < task.rewardEquipment[i][1]; j++) {
								Equipment.addEquip(task.rewardEquipment[i][0]);
							}
						}
					}
				}
				if (task.rewardMaterials != null) {
					for (byte i = 0; i < task.rewardMaterials.length; i++) {
						short tableIndex;
						if ((tableIndex = Buff.indexOf(task.rewardMaterials[i][0])) >= 0) {
							sb.append("获得").append(Buff.names[tableIndex])
							.append(task.rewardMaterials[i][1]).append("个").append("|");
							Buff.addStock(task.rewardMaterials[i][0], task.rewardMaterials[i][1]);
						}
					}
				}
				if (task.rewardExp > 0) {
					// Only non-null scene objects marked inTeam get experience.
					for (byte i = 0; sceneObjects != null && i < sceneObjects.length; i++) {
						if (sceneObjects[i] != null) {
							if (sceneObjects[i].inTeam) {
								// Experience goes to stats[1] of every party member. For
								// example, rewardExp 100 with three members in the party adds 100
								// to each of them, not 100 split three ways.
								sceneObjects[i].stats[1] += task.rewardExp;
								sb.append(sceneObjects[i].name).append("获得经验")
										.append(task.rewardExp).append("|");
							}
						}
					}
				}
				GameScreen.instance.showPrompt(sb.toString());
			}
			// The slot is looked up again just before removal, and the task leaves acceptedTasks
			// whether or not it had rewards.
			if ((slot = indexOfTaskId(acceptedTasks, (short) taskId)) >= 0) {
				acceptedTasks = removeTaskAt(acceptedTasks, slot);
			}
			// A first claim adds the id with count 1. A later claim of the same id raises its
			// matching count, for example from 1 to 2.
			if (!TextUtil.contains(claimedIds, taskId)) {
				claimedIds = TextUtil
						.append(claimedIds, (short) taskId);
				claimedCounts = TextUtil.append(claimedCounts, (short) 1);
			} else {
				for (short i = 0; i < claimedIds.length; i++) {
					if (claimedIds[i] == taskId) {
						claimedCounts[i]++;
					}
				}
			}
			Hero npc;
			short npcId;
			// Value 1 of the task's extras row is an NPC id. When it is positive and that NPC is
			// on screen, its task mark is cleared.
			if (taskExtras != null && taskExtras[index] != null
					&& taskExtras[index].length >= 2 && (npcId = taskExtras[index][1]) > 0) {
				if ((npc = GameScreen.instance.infoScreen.findHero(npcId)) != null) {
					npc.taskMark = null;
				}
			}
		}
	}

	/**
	 * Linear search by taskId. A null array gives -1. Every entry in a non-null array must be
	 * non-null, because each one is dereferenced.
	 */
	public static short indexOfTaskId(Quest[] tasks, int taskId) {
		for (short i = 0; tasks != null && i < tasks.length; i++) {
			if (tasks[i].taskId == taskId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a new array one longer with the task at the end, and does not change the array
	 * passed in. A null array yields a one-element array.
	 */
	public static Quest[] appendTask(
			Quest[] tasks,
			Quest task) {
		Quest[] grown;
		if (tasks == null) {
			grown = new Quest[1];
			grown[0] = task;
		} else {
			grown = new Quest[tasks.length + 1];
			System.arraycopy(tasks, 0, grown, 0, tasks.length);
			grown[grown.length - 1] = task;
		}
		return grown;
	}

	/**
	 * An empty list is represented by null, so removing the only element returns null rather than
	 * a zero-length array.
	 */
	private static Quest[] removeTaskAt(
			Quest[] tasks, short offset) {
		Quest[] shrunk;
		if (tasks == null || tasks.length == 1) {
			shrunk = null;
		} else {
			// The given array is shifted in place before the copy. For example, [A,B,C] with
			// offset 0 becomes [B,C,C] in the caller's array, and [B,C] is returned.
			for (short i = offset; i < tasks.length - 1; i++) {
				tasks[i] = tasks[i + 1];
			}
			shrunk = new Quest[tasks.length - 1];
			System.arraycopy(tasks, 0, shrunk, 0, tasks.length - 1);
		}
		return shrunk;
	}

	/**
	 * Only held tasks are checked, so a task already claimed and removed reports false. This is
	 * why meetsRequirements also consults isSubmitted.
	 */
	public static boolean isTaskComplete(int taskId) {
		short slot;
		if (findTaskIndex(taskId) >= 0 && (slot = indexOfTaskId(acceptedTasks, (short) taskId)) >= 0) {
			if (acceptedTasks[slot].isComplete()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes a byte task count. For each task it writes a short id, a byte status and a byte
	 * progress row count, then for each row a byte length and that many shorts. After that come a
	 * short claimed count and the id and count pairs. readTasks reads the same order.
	 */
	public static void writeTasks(DataOutputStream dos) {
		try {
			// The count is written as one byte, so more than 127 held tasks would read back as a
			// negative count.
			byte taskCount = (byte) (acceptedTasks != null ? acceptedTasks.length : 0);
			dos.writeByte(taskCount);
			if (taskCount > 0) {
				for (short i = 0; i < taskCount; i++) {
					if (acceptedTasks[i] != null) {
						dos.writeShort(acceptedTasks[i].taskId);
						dos.writeByte(acceptedTasks[i].status);
						byte rowCount = (byte) (acceptedTasks[i].progress != null ? acceptedTasks[i].progress.length
								: 0);
						dos.writeByte(rowCount);
						if (rowCount > 0) {
							for (byte j = 0; j < rowCount; j++) {
								byte rowLength = (byte) (acceptedTasks[i].progress[j] != null ? acceptedTasks[i].progress[j].length
										: 0);
								dos.writeByte(rowLength);
								if (rowLength > 0) {
									for (byte k = 0; k < rowLength; k++) {
										dos.writeShort(acceptedTasks[i].progress[j][k]);
									}
								}
							}
						}
					}
				}
			}
			int claimedCount = claimedIds != null ? claimedIds.length : 0;
			dos.writeShort(claimedCount);
			if (claimedCount > 0) {
				for (short i = 0; i < claimedCount; i++) {
					dos.writeShort(claimedIds[i]);
					dos.writeShort(claimedCounts[i]);
				}
			}
		} catch (Exception e) {
			// Any write failure is printed and swallowed, so the stream may end partway through.
			e.printStackTrace();
		}
	}

	/**
	 * Each task is rebuilt from the task table by id, and only status and progress come from the
	 * stream. A zero task count or a zero claimed count leaves acceptedTasks or claimedIds unchanged
	 * instead of clearing them.
	 */
	public static void readTasks(DataInputStream dis) {
		// Reads the exact layout writeTasks produces. Progress rows keep the lengths they were
		// written with.
		try {
			byte taskCount;
			if ((taskCount = dis.readByte()) > 0) {
				acceptedTasks = new Quest[taskCount];
				for (short i = 0; i < taskCount; i++) {
					short taskId = dis.readShort();
					// The task definition is rebuilt from the current table, so changes to
					// task.txt apply to saved tasks. Only the status and progress are taken from
					// the stream.
					acceptedTasks[i] = new Quest(taskId);
					// Overwrites the status of 0 that the constructor set.
					acceptedTasks[i].status = dis.readByte();
					byte progressCount;
					if ((progressCount = dis.readByte()) > 0) {
						acceptedTasks[i].progress = new short[progressCount][];
						for (byte j = 0; j < progressCount; j++) {
							byte rowLength = dis.readByte();
							acceptedTasks[i].progress[j] = new short[rowLength];
							if (rowLength > 0) {
								for (byte k = 0; k < rowLength; k++) {
									acceptedTasks[i].progress[j][k] = dis.readShort();
								}
							}
						}
					}
				}
			}
			short claimedCount;
			if ((claimedCount = dis.readShort()) > 0) {
				claimedIds = new short[claimedCount];
				claimedCounts = new short[claimedCount];
				for (short i = 0; i < claimedCount; i++) {
					claimedIds[i] = dis.readShort();
					claimedCounts[i] = dis.readShort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A stream that ends partway keeps the tasks read before it ended, with no empty slots.
			while (acceptedTasks != null && acceptedTasks[acceptedTasks.length - 1] == null) {
				acceptedTasks = removeTaskAt(acceptedTasks, (short) (acceptedTasks.length - 1));
			}
		}
	}

	/**
	 * 绘制任务内容面板
	 */
	public void draw(TextPanel contentPanel) {
		// 标题
		contentPanel.addTitle("说明：", 0xFFE25C, 0xEE7217, 20);
		// 任务描述
		// 需要自动换行的文本
		String str = new StringBuffer().append("        ").append(taskDescription).toString();
		contentPanel.addWrappedText(str, 20, 0xF8F4EE);
		// 任务状态
		if (isComplete()) {
			// The status line comes from live goal checks rather than the status field, so it can
			// read complete for a task whose status is still 1.
			str = "状态：已完成。";
		} else {
			str = "状态：未完成。";
		}
		contentPanel.addTitle(str, 0xFFE25C, 0xEE7217, 20);
		// 奖励
		if (hasRewards()) {
			// 标题
			str = "奖励：";
			// Rewards are listed as equipment, then items, then materials, then experience, then
			// money. Titles use 0xFFE25C with 0xEE7217, and body text uses 0xF8F4EE.
			contentPanel.addTitle(str, 0xFFE25C, 0xEE7217, 20);
			// 装备
			if (rewardEquipment != null) {
				short index;
				for (byte i = 0; i < rewardEquipment.length; i++) {
					// A reward id missing from its table is left out of the panel, the same way
					// claimReward skips it.
					if ((index = Equipment.indexOfId(rewardEquipment[i][0])) >= 0) {
						contentPanel.addImageItem(
								Equipment.icons[index],
								20,
								new StringBuffer().append(Equipment.names[index]).append(" x ")
										.append(rewardEquipment[i][1]).toString(), 0xF8F4EE);
					}
				}
			}
			// 道具
			if (rewardBagItems != null) {
				short index;
				for (byte i = 0; i < rewardBagItems.length; i++) {
					if ((index = ItemManager.findIndex(rewardBagItems[i][0])) >= 0) {
						contentPanel.addImageItem(
								ItemManager.icons[index],
								20,
								new StringBuffer().append(ItemManager.itemNames[index]).append(" x ")
										.append(rewardBagItems[i][1]).toString(), 0xF8F4EE);
					}
				}
			}
			// 材料
			if (rewardMaterials != null) {
				short index;
				for (byte i = 0; i < rewardMaterials.length; i++) {
					if ((index = Buff.indexOf(rewardMaterials[i][0])) >= 0) {
						contentPanel.addImageItem(
								Buff.icons[index],
								20,
								new StringBuffer().append(Buff.names[index]).append(" x ")
								.append(rewardMaterials[i][1]).toString(), 0xF8F4EE);
					}
				}
			}
			// 经验
			if (rewardExp > 0) {
				// Experience and money are shown only when positive, matching the checks
				// claimReward makes before paying them.
				contentPanel.addWrappedText(new StringBuffer().append("经验：")
						.append(rewardExp).toString(), 20, 0xF8F4EE);
			}
			// 金钱
			if (rewardGold > 0) {
				contentPanel.addWrappedText(new StringBuffer().append("银两：")
						.append(rewardGold).toString(), 20, 0xF8F4EE);
			}
		}
	}

	/**
	 * 为已接任务中以该ID为目标的进度加一
	 */
	public static void updateProgress(short enemyId) {
		// 有进度，更新进度。没进度，添加
		short index;
		// Only tasks with status 1 count kills, so a task already at status 2 stops counting. In
		// each task, only the first goal row whose id matches is updated.
		for (short i = 0; acceptedTasks != null && i < acceptedTasks.length; i++) {
			if (acceptedTasks[i].status == 1 && acceptedTasks[i].goalKills != null) {
				for (byte j = 0; j < acceptedTasks[i].goalKills.length; j++) {
					if (acceptedTasks[i].goalKills[j][0] == enemyId) {
						if ((index = indexOfProgress(
								acceptedTasks[i].progress, (byte) 0, enemyId)) >= 0) {
							// 更新完成进度
							if (acceptedTasks[i].progress[index][1] < acceptedTasks[i].goalKills[j][1]) {
								// Progress stops at the goal. For example, goal {7,3} gives rows
								// {7,1}, {7,2} and {7,3}, and the count then stays at 3.
								acceptedTasks[i].progress[index][1]++;
							}
						} else {
							// The first kill for a goal adds a new row starting at 1.
							acceptedTasks[i].progress = TextUtil.append(
									acceptedTasks[i].progress,
									new short[] { enemyId, 1 });
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * 按首列查找进度行
	 */
	public static short indexOfProgress(short[][] progress, byte offset, short goalId) {
		// Returns the index of the first row whose column 0 equals goalId. Null and empty rows are
		// skipped, and a null array gives -1.
		if (progress == null)
			return -1;
		for (short i = 0; i < progress.length; i++) {
			if (progress[i] != null && 0 < progress[i].length) {
				if (progress[i][0] == goalId) {
					return i;
				}
			}
		}
		return -1;
	}
}
