/*
 * Runs one battle screen. start shows a loading view; finishLoad then calls loadBattle, which
 * reads hero and enemy positions from /bin/bpos.txt, loads each hero's animation, builds the enemy
 * group through loadEnemies and hands both sides to a PlayerTurn and a Battle2. Once loading
 * succeeds, render and handleInput route work by stage: stage 1 goes to the player's command menu,
 * stages 2 and 3 play the hero or enemy whose slot leads the turn order, and stages 4 and 5 pass
 * keys to the turn handler. nextRound ticks hero buffs and either reopens the menu or, in an auto
 * battle, runs the turn at once. release drops both unit arrays and cached resources.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {

    /**
     * 0 while loading, when render paints only the loading view; finishLoad sets 1 after a
     * successful load, and handleInput ignores keys until then.
     */
    private byte phase;
    /**
     * 1 is command input (playerTurn draws and gets keys), 2 plays the acting hero, 3 plays the
     * acting enemy, and 4 and 5 send keys to turns.onKeyPressed; setAuto(false) sets 5.
     */
    public byte stage;
    /**
     * Set true only after loadBattle succeeds and false in release; render and handleInput do
     * nothing while it is false.
     */
    private boolean running = false;
    /**
     * When true, nextRound gives every hero an attack on target 10 and runs turns.processTurn
     * instead of reopening the menu; any key in stage 2 or 3 clears it.
     */
    public boolean autoBattle;
    public boolean scripted;

    /**
     * If ids are already set before loading, loadEnemies skips the random roll and keeps them,
     * dropping only the ids Monster.findIndex does not find.
     */
    public short[] enemyIds;

    /**
     * First a rolled group size of 1 to 3, later reset to the length of the final id list.
     */
    public byte enemyCount = 0;

    /**
     * Hero indices read from the formation block; drawPlayers draws heroes in this order, so later
     * entries paint over earlier ones.
     */
    private byte[] drawOrder;
    /**
     * The active roles when the battle object is built; the same array is passed to playerTurn and
     * turns in loadBattle.
     */
    private Hero[] playerUnits = RoleManager.getActiveRoles();
    /**
     * One Hero wrapper per entry of enemyIds, in the same order, each holding a Monster with
     * rolled stats and drop lists.
     */
    private Hero[] enemyUnits;

    private LoadingScreen loadingView;

    private Background background;

    public PlayerTurn playerTurn;
    public Battle2 turns;

    private Image uiImage;

    public final void start() {
        // phase 0 keeps render on the loading view until finishLoad switches to phase 1.
        loadingView = new LoadingScreen();
        phase = 0;
        loadingView.start();
    }

    /**
     * Needs start to have run first, because loadBattle writes its progress into loadingView.
     */
    public final void finishLoad() {
        // A failed load ends the battle at once, with no result, and a script goes on.
        if (!loadBattle()) {
            GameScreen.instance.infoScreen.scriptRunner.battleResult = 0;
            GameScreen.instance.infoScreen.endBattle();
            GameScreen.instance.infoScreen.scriptRunner.advanceStep(0);
            return;
        }
        phase = 1;
        running = true;
        loadingView = null;
    }

    /**
     * Returns false when any step throws or when no enemy is left to fight. Progress moves 5, 20,
     * 50, 70, 95, 100 as steps finish, and the cache is cleared both before and after loading when
     * Config.clearCache is set.
     */
    private boolean loadBattle() {
        try {
            if (Config.clearCache) {
                ResourceCache.clear();
            }
            if (Config.forceGc) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            uiImage = Draw.loadImage(uiImage, "/sys/uiK5.png");
            DamageNumber.loadImages();
            loadingView.progress = 5;
            // The file holds a team section and an enemy section; inside each, every party size
            // has its own amountN block, so a party of two reads x, y and drawOrder from the block
            // between "amount2:" and "amount2End".
            String fileData = TextUtil.loadResourceText("/bin/bpos.txt", true);
            String partyBlock = TextUtil.extractSection(fileData, "team:", "teamEnd");
            String enemyBlock = TextUtil.extractSection(fileData, "enemy:", "enemyEnd");
            drawOrder = new byte[playerUnits.length];
            String roleBlock = TextUtil.extractSection(partyBlock, new StringBuffer().append("amount").append(playerUnits.length).append(":").toString(), new StringBuffer().append("amount").append(playerUnits.length).append("End").toString());
            short[] xPositions = TextUtil.readShortArray(roleBlock, "x");
            short[] yPositions = TextUtil.readShortArray(roleBlock, "y");
            Pet.logLine(new StringBuffer().append("\u6211\u65b9\u4eba\u6570 : ").append(playerUnits.length).toString());
            drawOrder = TextUtil.readByteArray(roleBlock, "drawOrder");
            loadingView.progress = 20;
            background = new Background();
            playerTurn = new PlayerTurn();
            turns = new Battle2();
            // Must come before the two init calls, since it builds enemyUnits and may leave
            // enemyIds null.
            loadEnemies(enemyBlock);
            // No enemy means finishLoad ends the battle with result 0.
            if (enemyIds == null) {
                return false;
            }
            loadingView.progress = 50;
            playerTurn.init(this, playerUnits, enemyUnits);
            turns.init(this, playerUnits, enemyUnits);
            loadingView.progress = 70;
            // Each hero waits 200 ms, then loads its animation from its own path, with frame
            // images in a "pics" folder beside it: the part of the path up to the last '/' (char
            // 47) plus "pics". Its position comes from the x and y lists by hero index.
            for (byte i = 0; i < playerUnits.length; i++) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playerUnits[i].animState = 1;
                playerUnits[i].animation = new PetSprite();
                String rolePath = playerUnits[i].path;
                String basePath = rolePath.substring(0, rolePath.lastIndexOf(47) + 1);
                playerUnits[i].animation.loadAnimFileIndexed(rolePath, new StringBuffer().append(basePath).append("pics").toString(), 0);
                playerUnits[i].posX = xPositions[i];
                playerUnits[i].posY = yPositions[i];
                // stats[3] is current HP and attribute 0 the maximum, so a hero at half HP or less
                // starts hurt: with a maximum of 100, 50 HP starts hurt and 51 does not.
                if (playerUnits[i].stats[3] <= playerUnits[i].getAttribute((byte) 0) / 2) {
                    playerUnits[i].animation.setAnimIndex(Hero.ANIM_HURT);
                } else {
                    playerUnits[i].animation.setAnimIndex(0);
                }
                // Width and height come from the third and fourth values of frame rect 1;
                // drawHpBar places the bar above the unit using height.
                short[] crop = playerUnits[i].animation.getFrameRect(1);
                if (crop != null) {
                    playerUnits[i].width = crop[2];
                    playerUnits[i].height = crop[3];
                }
                playerUnits[i].ready = true;
            }
            loadingView.progress = 95;
            autoBattle = false;
            Pet.logLine("\u6218\u6597\u521d\u59cb\u5316\u5b8c\u6210");
            // Stage 1 sends the first drawing and input to the command menu.
            stage = 1;
            Main.self.playMusic(GameSettings.inBattleMusic, -1, Config.musicVolume);
            loadingView.progress = 100;
            if (Config.clearCache) {
                ResourceCache.clear();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private void loadEnemies(String enemyBlock) {
        // Rolling happens only when no ids were preset; either way, every id is then checked
        // against the enemy table.
        if (enemyIds == null) {
            short[] sceneEnemyIds = null;
            short[] sceneEnemyRates = null;
            // Stage data wins over the per-stage id sets; if both are missing, no scene list
            // exists and only preset ids can give enemies.
            if (GameScreen.instance.infoScreen.stageData != null) {
                sceneEnemyIds = GameScreen.instance.infoScreen.stageData.enemyIds;
                sceneEnemyRates = GameScreen.instance.infoScreen.stageData.enemyRates;
            } else {
                byte stageIdx = GameScreen.instance.infoScreen.stageIndex;
                if (GameScreen.instance.infoScreen.enemyIdSets != null && GameScreen.instance.infoScreen.enemyIdSets[stageIdx] != null) {
                    sceneEnemyIds = GameScreen.instance.infoScreen.enemyIdSets[stageIdx];
                    sceneEnemyRates = GameScreen.instance.infoScreen.enemyRateSets[stageIdx];
                }
            }
            // the larger the party, the more likely a full group of three enemies
            int roll = GameScreen.randomInt(0, 100);
            // Integer division sets the thresholds: a party of one gets 50 and 200, so three
            // enemies need a roll of at least 200; a party of two gets 12 and 50 (0-11 one, 12-49
            // two, the rest three); a party of three gets 5 and 22.
            if (roll < 50 / (playerUnits.length * playerUnits.length)) {
                enemyCount = 1;
            } else if (roll < 200 / (playerUnits.length * playerUnits.length)) {
                enemyCount = 2;
            } else {
                enemyCount = 3;
            }
            // These lines log the three roll ranges, the roll and the count; debug mode then
            // replaces the count with a fixed setting.
            Pet.logLine(new StringBuffer().append("\u654c\u4eba\u6570\u91cf\u4e3a 1 \u6982\u7387\uff1a0~").append(50 / (playerUnits.length * playerUnits.length)).toString());
            Pet.logLine(new StringBuffer().append("\u654c\u4eba\u6570\u91cf\u4e3a 2 \u6982\u7387\uff1a").append(50 / (playerUnits.length * playerUnits.length)).append("~").append(200 / (playerUnits.length * playerUnits.length)).toString());
            Pet.logLine(new StringBuffer().append("\u654c\u4eba\u6570\u91cf\u4e3a 3 \u6982\u7387\uff1a").append(200 / (playerUnits.length * playerUnits.length)).append("~").append(100).toString());
            Pet.logLine(new StringBuffer().append("\u968f\u673a\u503c\uff1a").append(roll).toString());
            Pet.logLine(new StringBuffer().append("\u654c\u4eba\u4eba\u6570 : ").append(enemyCount).toString());
            if (Config.debugMode) {
                enemyCount = GameSettings.debugEnemyCount;
            }
            if (sceneEnemyIds != null) {
                if (sceneEnemyRates != null) {
                    short[] chosen = null;
                    // One roll is shared by every entry: each id whose rate is at least the roll
                    // joins the list, so rates {80, 30} with a roll of 50 choose only the first
                    // id, and a roll of 20 chooses both.
                    int chanceRoll = GameScreen.randomInt(0, 100);
                    for (byte i = 0; i < sceneEnemyRates.length; i++) {
                        if (chanceRoll <= sceneEnemyRates[i]) {
                            chosen = TextUtil.append(chosen, sceneEnemyIds[i]);
                        }
                    }
                    if (chosen != null) {
                        // The chosen list is padded or grown toward enemyCount by taking ids from
                        // the end of sceneEnemyIds, newest first, or cut from its own end.
                        int diff = chosen.length - enemyCount;
                        // Example: enemyCount 3 and one chosen id give diff -2, so the last two
                        // scene ids are appended; with two scene ids, padding uses both, and a
                        // third pass finds no index left.
                        if (diff < 0) {
                            for (byte i = 0; i < Math.abs(diff); i++) {
                                // This guard skips indices that run past the start of sceneEnemyIds when
                                // more padding is needed than there are ids.
                                if ((sceneEnemyIds.length - 1) - i >= 0 && (sceneEnemyIds.length - 1) - i < sceneEnemyIds.length) {
                                    chosen = TextUtil.append(chosen, sceneEnemyIds[(sceneEnemyIds.length - 1) - i]);
                                }
                            }
                        } else if (diff > 0) {
                            // Example: four chosen ids and enemyCount 2 give diff 2, and the last
                            // two chosen entries are removed.
                            for (byte i = 0; i < Math.abs(diff); i++) {
                                if ((sceneEnemyIds.length - 1) - i >= 0 && (sceneEnemyIds.length - 1) - i < sceneEnemyIds.length) {
                                    chosen = TextUtil.removeIdAt(chosen, chosen.length - 1);
                                }
                            }
                        }
                        enemyIds = chosen;
                        // Padding stops when sceneEnemyIds runs out, so the group can stay smaller.
                        enemyCount = (byte) enemyIds.length;
                    }
                }
                // This is the fallback when no rate table exists or no id passed its roll: it
                // draws enemyCount ids uniformly from sceneEnemyIds, and repeats are allowed.
                if (enemyIds == null) {
                    for (byte i = 0; i < enemyCount; i++) {
                        byte randIdx = (byte) GameScreen.randomInt(0, sceneEnemyIds.length - 1);
                        enemyIds = TextUtil.append(enemyIds, sceneEnemyIds[randIdx]);
                    }
                }
            }
        }
        // The Monster tables read below (findIndex, imageFiles, names, attributes and the drop
        // lists) are used after this call.
        Monster.loadEnemies();
        // An id that enemy.txt does not hold gives no enemy, so it leaves the group.
        for (int i = enemyIds != null ? enemyIds.length - 1 : -1; i >= 0; i--) {
            if (Monster.findIndex(enemyIds[i]) < 0) {
                enemyIds = TextUtil.removeIdAt(enemyIds, i);
            }
        }
        // With no enemy to fight (none listed or found, and none in the scene to roll from) the
        // load fails.
        if (enemyIds == null) {
            return;
        }
        enemyCount = (byte) enemyIds.length;
        // Positions are read for the final count after filtering, so three rolled ids with one
        // missing use the amount2 block.
        String enemyBlockPart = TextUtil.extractSection(enemyBlock, new StringBuffer().append("amount").append(enemyCount).append(":").toString(), new StringBuffer().append("amount").append(enemyCount).append("End").toString());
        short[] predefinedX = TextUtil.readShortArray(enemyBlockPart, "x");
        short[] predefinedY = TextUtil.readShortArray(enemyBlockPart, "y");
        // Every id left is found by Monster.findIndex, so no slot of this array stays null.
        enemyUnits = new Hero[enemyIds.length];
        for (byte i = 0; i < enemyIds.length; i++) {
            enemyUnits[i] = null;
            short monIdx = Monster.findIndex(enemyIds[i]);
            if (monIdx >= 0) {
                String monPath = new StringBuffer().append("/enemy/").append(Monster.imageFiles[monIdx]).toString();
                // ".av" files load as an animated sprite with frame images in a "pics/" folder
                // beside them, starting on a random frame so that enemies of the same kind start
                // on different frames; other files are a still image whose size gives width and
                // height.
                if (monPath.endsWith(".av")) {
                    PetSprite animated = new PetSprite();
                    String dir = monPath.substring(0, monPath.lastIndexOf(47) + 1);
                    animated.loadAnimFileIndexed(monPath, new StringBuffer().append(dir).append("pics/").toString(), 1);
                    enemyUnits[i] = new Hero(animated);
                    enemyUnits[i].animation = enemyUnits[i].sprite;
                    int startFrame = Math.abs(GameScreen.randomInt(0, enemyUnits[i].sprite.getCurrentFrameCount() - 1));
                    enemyUnits[i].sprite.setFrameIndex(startFrame);
                    enemyUnits[i].id = enemyIds[i];
                    short[] crop = enemyUnits[i].sprite.getHitBoxes(0, 1);
                    if (crop != null) {
                        enemyUnits[i].width = crop[2];
                        enemyUnits[i].height = crop[3];
                    }
                } else {
                    enemyUnits[i] = new Hero(ResourceCache.loadCachedImage(monPath, 1));
                    enemyUnits[i].width = (short) enemyUnits[i].image.getWidth();
                    enemyUnits[i].height = (short) enemyUnits[i].image.getHeight();
                }
                enemyUnits[i].name = Monster.names[monIdx];
                enemyUnits[i].monster = new Monster(enemyIds[i]);
                enemyUnits[i].monster.stats = new int[Monster.attributeCount];
                // Stat 0 is the level. A table level above 0 gets a random -1 to 1 offset, with
                // results below 1 raised to 1, so level 1 with offset -1 becomes 1. The last two
                // stats are percentages of stats[1] and stats[2], which drawHpBar uses as maximum
                // HP and MP; every other stat is base times the table value.
                for (byte j = 0; j < Monster.attributeCount; j++) {
                    if (j == 0) {
                        if (Monster.attributes[monIdx][j] > 0) {
                            byte levelOffset = (byte) GameScreen.randomInt(-1, 1);
                            enemyUnits[i].monster.stats[j] = Monster.attributes[monIdx][j] + levelOffset;
                            Pet.logLine(new StringBuffer().append("\u654c\u4eba\u7b49\u7ea7\u6d6e\u52a8\u968f\u673a\u503c:").append(levelOffset).toString());
                            if (enemyUnits[i].monster.stats[j] <= 0) {
                                enemyUnits[i].monster.stats[j] = 1;
                            }
                        } else {
                            // no fixed level: scale with the lead hero's level
                            enemyUnits[i].monster.stats[j] = (this.playerUnits[0].stats[0] / 5) * 5 + 5;
                        }
                    } else if (j == Monster.attributeCount - 2) {
                        // Example: stats[1] of 84 and a table value of 50 give 42; stats[1] is
                        // already set because j rises from 0.
                        enemyUnits[i].monster.stats[j] = enemyUnits[i].monster.stats[1] * Monster.attributes[monIdx][j] / 100;
                    } else if (j == Monster.attributeCount - 1) {
                        enemyUnits[i].monster.stats[j] = enemyUnits[i].monster.stats[2] * Monster.attributes[monIdx][j] / 100;
                    } else {
                        // Example: level 15 gives 15 + (3 << 1) = 21, and a table value of 4 gives
                        // 84.
                        int base = enemyUnits[i].monster.stats[0] + ((enemyUnits[i].monster.stats[0] / 5) << 1);
                        enemyUnits[i].monster.stats[j] = base * Monster.attributes[monIdx][j];
                    }
                    Pet.logLine(new StringBuffer().append("\u654c\u4eba").append(Monster.attributeLabels[j]).append(" : ").append(enemyUnits[i].monster.stats[j]).toString());
                }
                // Index 10 and index 11 are read as current HP and MP; collectLiving and drawHpBar
                // rely on index 10 being HP.
                enemyUnits[i].prevHp = enemyUnits[i].monster.stats[10];
                enemyUnits[i].prevMp = enemyUnits[i].monster.stats[11];
                // Drop lists are copied from the table rows into new arrays on each Monster.
                if (Monster.itemIds[monIdx] != null) {
                    int itemCount = Monster.itemIds[monIdx].length;
                    enemyUnits[i].monster.itemDrops = new short[itemCount];
                    enemyUnits[i].monster.itemDropChances = new short[itemCount];
                    for (byte j = 0; j < itemCount; j++) {
                        enemyUnits[i].monster.itemDrops[j] = Monster.itemIds[monIdx][j];
                        enemyUnits[i].monster.itemDropChances[j] = Monster.itemChances[monIdx][j];
                    }
                }
                if (Monster.equipIds[monIdx] != null) {
                    // Level-scaled enemies (table level 0) drop a whole suit picked by level:
                    // (level + 9) / 20, capped at 5, so level 15 gives 1 and level 95 gives 5.
                    // Every piece of that suit gets the same chance, taken from that level slot.
                    if (Monster.attributes[monIdx][0] == 0) {
                        byte lootIdx = (byte) ((enemyUnits[i].monster.stats[0] + 9) / 20);
                        Pet.logText(new StringBuffer().append("\u654c\u4eba\u7b49\u7ea7\uff1a").append(enemyUnits[i].monster.stats[0]).append(" \u5e8f\u5217\u4e0b\u6807(0-5)\uff1a").append(lootIdx).toString());
                        if (lootIdx > 5) {
                            lootIdx = 5;
                        }
                        short suitIdx = Equipment.findSuitIndex(Monster.equipIds[monIdx][lootIdx]);
                        Pet.logLine(new StringBuffer().append("\u5957\u88c5\u7f16\u53f7\uff1a").append(Equipment.suitIds[suitIdx]).toString());
                        Pet.logText("\u88c5\u5907\u7f16\u53f7:");
                        enemyUnits[i].monster.equipDrops = new short[Equipment.suitEquipIds[suitIdx].length];
                        enemyUnits[i].monster.equipDropChances = new short[Equipment.suitEquipIds[suitIdx].length];
                        for (byte j = 0; j < Equipment.suitEquipIds[suitIdx].length; j++) {
                            Pet.logText(new StringBuffer().append(Equipment.suitEquipIds[suitIdx][j]).append(",").toString());
                            enemyUnits[i].monster.equipDrops[j] = Equipment.suitEquipIds[suitIdx][j];
                            enemyUnits[i].monster.equipDropChances[j] = Monster.equipChances[monIdx][lootIdx];
                        }
                        Pet.logLine("");
                        Pet.logLine(new StringBuffer().append("\u5957\u88c5\u7206\u7387\uff1a").append(enemyUnits[i].monster.equipDropChances[0]).toString());
                    } else {
                        // Fixed-level enemies copy only entries with an id above 0; the rest stay
                        // 0 with chance 0.
                        int equipCount = Monster.equipIds[monIdx].length;
                        Pet.logLine(new StringBuffer().append("\u666e\u901a\u602a\u7206\u88c5\u5907\u7c7b\u578b\u603b\u6570\uff1a").append(equipCount).toString());
                        enemyUnits[i].monster.equipDrops = new short[equipCount];
                        enemyUnits[i].monster.equipDropChances = new short[equipCount];
                        for (byte j = 0; j < equipCount; j++) {
                            if (Monster.equipIds[monIdx][j] > 0) {
                                enemyUnits[i].monster.equipDrops[j] = Monster.equipIds[monIdx][j];
                                enemyUnits[i].monster.equipDropChances[j] = Monster.equipChances[monIdx][j];
                                Pet.logText(new StringBuffer().append("\u666e\u901a\u602a\u7206\u88c5\u5907\u7f16\u53f7\uff1a").append(enemyUnits[i].monster.equipDrops[j]).append(" ").toString());
                            }
                        }
                    }
                }
                if (Monster.materialIds[monIdx] != null) {
                    int materialCount = Monster.materialIds[monIdx].length;
                    enemyUnits[i].monster.materialDrops = new short[materialCount];
                    enemyUnits[i].monster.materialDropChances = new short[materialCount];
                    for (byte j = 0; j < materialCount; j++) {
                        enemyUnits[i].monster.materialDrops[j] = Monster.materialIds[monIdx][j];
                        enemyUnits[i].monster.materialDropChances[j] = Monster.materialChances[monIdx][j];
                    }
                }
                // Each skill row is copied element by element, so changing this monster's skills
                // leaves the table rows untouched.
                if (Monster.skillLists[monIdx] != null) {
                    int skillCount = Monster.skillLists[monIdx].length;
                    enemyUnits[i].monster.skills = new short[skillCount][];
                    for (byte j = 0; j < skillCount; j++) {
                        int skillFields = Monster.skillLists[monIdx][j].length;
                        enemyUnits[i].monster.skills[j] = new short[skillFields];
                        for (byte k = 0; k < skillFields; k++) {
                            enemyUnits[i].monster.skills[j][k] = Monster.skillLists[monIdx][j][k];
                        }
                    }
                }
                // Indexed by slot, so the amountN block needs at least as many x and y values as
                // there are enemies.
                enemyUnits[i].posX = predefinedX[i];
                enemyUnits[i].posY = predefinedY[i];
                enemyUnits[i].ready = true;
            }
        }
    }

    public final void render(Graphics g) {
        // While loading, only the loading view is painted, and only if it is visible.
        if (phase == 0) {
            if (loadingView != null && loadingView.visible) {
                loadingView.paint(g);
                return;
            }
            return;
        }
        if (!running) {
            return;
        }
        background.draw(g);
        // Stage 3 draws enemies last so the acting enemy paints over heroes; other stages draw
        // heroes on top.
        if (stage == 3) {
            drawPlayers(g);
            drawEnemies(g);
        } else {
            drawEnemies(g);
            drawPlayers(g);
        }
        // The menu overlay is drawn only in stage 1; every other stage draws the turn handler's
        // layer.
        if (stage == 1) {
            playerTurn.render(g);
        } else {
            turns.paint(g);
        }
    }

    public final void handleInput(int keyCode) {
        // Keys are ignored without battle info, before loading finishes, and after release.
        if (GameScreen.instance.infoScreen.battleInfo == null) {
            return;
        }
        if (phase == 1) {
            if (!running) {
                return;
            }
            if (stage == 1) {
                playerTurn.handleInput(keyCode);
            } else if (stage == 2 || stage == 3) {
                // A key press in stages 2 and 3 only ends an auto battle, and background.switchBackground is
                // still called with the key.
                if (autoBattle) {
                    autoBattle = false;
                }
            } else if (stage == 4 || stage == 5) {
                turns.onKeyPressed(keyCode);
            }
            // Every key in a running battle also reaches the background, whatever the stage.
            background.switchBackground(keyCode);
        }
    }

    public final void release() {
        // Cleared first so render and handleInput stop using the arrays nulled below.
        running = false;
        DamageNumber.releaseImages();
        // Each hero loses its buffs, animation, chosen action, targets and skill so the next
        // battle starts from a clean state.
        for (byte i = 0; playerUnits != null && i < playerUnits.length; i++) {
            playerUnits[i].buffTurns = null;
            playerUnits[i].buffValues = null;
            playerUnits[i].animation = null;
            playerUnits[i].actionType = 0;
            playerUnits[i].targets = null;
            playerUnits[i].skillId = 0;
            // Role 0 keeps its ready flag; the other roles are cleared.
            if (i != 0) {
                playerUnits[i].ready = false;
            }
        }
        playerUnits = null;
        enemyUnits = null;
        playerTurn.release();
        // The enemy tables are unloaded only in debug mode; otherwise they stay loaded.
        if (Config.debugMode) {
            Monster.unloadEnemies();
        }
        if (Config.clearCache) {
            ResourceCache.clear();
        }
        if (Config.forceGc) {
            try {
                System.gc();
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void nextRound() {
        // Each positive buff count drops by one; a count reaching 0 zeroes its value. Example:
        // turns {2, 1, 0} become {1, 0, 0}, value 1 is zeroed and one buff remains; the next round
        // gives {0, 0, 0}, and both arrays are set to null.
        for (byte i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].buffTurns != null) {
                byte remaining = 0;
                for (byte j = 0; j < playerUnits[i].buffTurns.length; j++) {
                    if (playerUnits[i].buffTurns[j] > 0) {
                        playerUnits[i].buffTurns[j] = (byte) (playerUnits[i].buffTurns[j] - 1);
                        if (playerUnits[i].buffTurns[j] == 0) {
                            playerUnits[i].buffValues[j] = 0;
                            Pet.logLine(new StringBuffer().append(playerUnits[i].name).append("\u52a0--").append(Hero.attributeNames[j]).append("--buff\u72b6\u6001\u7ed3\u675f").toString());
                        } else {
                            remaining = (byte) (remaining + 1);
                            Pet.logLine(new StringBuffer().append(playerUnits[i].name).append("\u52a0--").append(Hero.attributeNames[j]).append("--buff\u72b6\u6001 \u5269\u4f59--").append(playerUnits[i].buffTurns[j]).append("--\u56de\u5408").toString());
                        }
                    }
                }
                if (remaining <= 0) {
                    playerUnits[i].buffTurns = null;
                    playerUnits[i].buffValues = null;
                    Pet.logLine(new StringBuffer().append(playerUnits[i].name).append("\u6240\u6709buff\u72b6\u6001\u7ed3\u675f").toString());
                }
            } else {
                Pet.logLine(new StringBuffer().append(playerUnits[i].name).append("\u65e0buff\u72b6\u6001").toString());
            }
        }
        // Resetting the turn index makes the next round start at the first entry of the turn
        // order.
        turns.turn = 0;
        playerTurn.closeMenu();
        // In an auto battle every hero gets targets {10} and the enemy turn runs at once
        // instead of going back to player input.
        if (autoBattle) {
            for (int i = 0; i < playerUnits.length; i++) {
                playerUnits[i].actionType = 0;
                // Under the offset-by-10 rule of collectLiving and drawEnemies, 10 is enemy slot
                // 0.
                playerUnits[i].targets = new byte[]{10};
            }
            turns.processTurn();
            return;
        }
        playerTurn.openMenu();
        stage = 1;
    }

    private void drawPlayers(Graphics g) {
        // Loop index i walks drawOrder; idx is the hero actually drawn.
        for (byte i = 0; playerUnits != null && i < playerUnits.length; i = (byte) (i + 1)) {
            byte idx = drawOrder[i];
            if (playerUnits[idx] != null && playerUnits[idx].animation != null) {
                playerUnits[idx].render(g);
                // Animations step only on even frames, half the screen's frame rate; the dead
                // animation steps with the flag false and all others with true.
                if (GameScreen.instance.frameIndex % 2 == 0) {
                    if (playerUnits[idx].animation.getAnimIndex() != Hero.ANIM_DEAD) {
                        playerUnits[idx].animation.nextFrame(true);
                    } else {
                        playerUnits[idx].animation.nextFrame(false);
                    }
                }
                if ((stage == 2 || stage == 3) && playerUnits[idx].animation.getAnimIndex() != Hero.ANIM_DEAD) {
                    // The 32-pixel bar is centred on the unit: x is posX + offsetX - 16, and y is
                    // 6 pixels above the top found from posY + offsetY - height. It is shown only
                    // while actions play and not for a dead hero.
                    drawHpBar(g, playerUnits[idx].stats[3], playerUnits[idx].getAttribute((byte) 0), playerUnits[idx].stats[4], playerUnits[idx].getAttribute((byte) 1), 32, (short) ((playerUnits[idx].posX + playerUnits[idx].offsetX) - 16), (short) (((playerUnits[idx].posY + playerUnits[idx].offsetY) - playerUnits[idx].height) - 6));
                    if (Config.debugMode) {
                        playerUnits[idx].renderEffect(g);
                    }
                }
            }
            // In stage 2, the hero whose index leads the current turn entry and has targets runs
            // its steps, effect, action and death animations each frame; every other hero is
            // refreshed.
            if (stage == 2 && turns.turnOrder[turns.turn][0] == idx && playerUnits[idx].targets != null) {
                turns.applyHeroSteps(playerUnits[idx]);
                turns.drawHeroEffect(g, playerUnits[idx]);
                turns.performHeroAction(playerUnits[idx]);
                turns.startDeathAnims();
            } else {
                // A hit reaction in progress is allowed to finish before the idle, hurt or dead state
                // is applied.
                boolean beingHit = playerUnits[idx].animation.getAnimIndex() == Hero.ANIM_HIT && playerUnits[idx].animation.getFrameIndex() < playerUnits[idx].animation.getCurrentFrameCount() - 1;
                if (!beingHit) {
                    refreshUnit(playerUnits[idx]);
                }
            }
        }
    }

    /**
     * Picks the animation from HP: at least a fifth of maximum stays idle (0), lower but above 0
     * is hurt, and 0 is dead. With a maximum of 100, 20 HP is idle, 19 is hurt and 0 is dead.
     * Nothing changes if the unit already shows that animation; otherwise the frame resets to 0
     * and the size is read again from frame rect 1.
     */
    public static void refreshUnit(Hero unit) {
        if (unit.animation != null) {
            byte animIdx;
            if (unit.stats[3] * 5 >= unit.getAttribute((byte) 0)) {
                animIdx = 0;
            } else {
                animIdx = unit.stats[3] > 0 ? Hero.ANIM_HURT : Hero.ANIM_DEAD;
            }
            if (unit.animation.getAnimIndex() != animIdx) {
                unit.animation.setAnimIndex(animIdx);
                if (animIdx == Hero.ANIM_DEAD) {
                    // actionType -1 marks a dead unit; a unit revived with HP above 0 gets a 3-turn
                    // wait on its next change of animation.
                    unit.actionType = -1;
                    unit.targets = null;
                }
                unit.animation.setFrameIndex(0);
                short[] crop = unit.animation.getFrameRect(1);
                if (crop != null) {
                    unit.width = crop[2];
                    unit.height = crop[3];
                }
                if (unit.stats[3] > 0 && unit.actionType == -1) {
                    unit.actionType = 3;
                }
            }
        }
    }

    /**
     * Enemies only go back to animation 0, frame 0 when they are not already on it; HP does not
     * change their animation here.
     */
    public static void resetUnit(Hero unit) {
        if (unit.sprite != null && unit.sprite.getAnimIndex() != 0) {
            unit.sprite.setAnimIndex(0);
            unit.sprite.setFrameIndex(0);
        }
    }

    private void drawEnemies(Graphics g) {
        for (byte i = 0; enemyUnits != null && i < enemyUnits.length; i = (byte) (i + 1)) {
            if (enemyUnits[i] != null && enemyUnits[i].sprite != null) {
                enemyUnits[i].render(g);
                if (GameScreen.instance.frameIndex % 2 == 0) {
                    enemyUnits[i].sprite.nextFrame(true);
                }
                if ((stage == 2 || stage == 3) && enemyUnits[i].ready) {
                    // Enemy bars read monster stats 10 and 11 against stats 1 and 2; they show in
                    // stages 2 and 3 only for units marked ready.
                    drawHpBar(g, enemyUnits[i].monster.stats[10], enemyUnits[i].monster.stats[1], enemyUnits[i].monster.stats[11], enemyUnits[i].monster.stats[2], 32, (short) ((enemyUnits[i].posX + enemyUnits[i].offsetX) - 16), (short) (((enemyUnits[i].posY + enemyUnits[i].offsetY) - enemyUnits[i].height) - 6));
                    if (Config.debugMode) {
                        enemyUnits[i].renderEffect(g);
                    }
                }
            }
            // enemy slots in the turn order are offset by 10
            if (stage == 3 && i == turns.turnOrder[turns.turn][0] - 10 && enemyUnits[i].targets != null) {
                turns.applyEnemySteps(enemyUnits[i]);
                turns.drawEnemyEffect(g, enemyUnits[i]);
                turns.performEnemyAction(enemyUnits[i]);
            } else {
                boolean beingHit = enemyUnits[i].sprite != null && enemyUnits[i].sprite.getAnimIndex() == Hero.ANIM_HIT && enemyUnits[i].sprite.getFrameIndex() < enemyUnits[i].sprite.getCurrentFrameCount() - 1;
                if (!beingHit) {
                    resetUnit(enemyUnits[i]);
                }
            }
        }
    }

    /**
     * true refills HP and MP of active heroes to their maximums, syncs prevHp and prevMp, and
     * starts the next round; autoBattle is not changed here, so nextRound follows its current
     * value. false moves to stage 5, whose keys go to turns.onKeyPressed.
     */
    public final void setAuto(boolean auto) {
        if (auto) {
            for (byte i = 0; playerUnits != null && i < playerUnits.length; i++) {
                if (playerUnits[i].active) {
                    playerUnits[i].stats[3] = playerUnits[i].getAttribute((byte) 0);
                    playerUnits[i].stats[4] = playerUnits[i].getAttribute((byte) 1);
                    playerUnits[i].prevHp = playerUnits[i].stats[3];
                    playerUnits[i].prevMp = playerUnits[i].stats[4];
                }
            }
            nextRound();
            return;
        }
        stage = 5;
    }

    // Returns the indices of living units; enemy indices are offset by 10.
    public static byte[] collectLiving(Hero[] units) {
        // Two passes, count then fill, size the array exactly. Heroes (no monster) live while
        // stats[3] is above 0, and enemies while monster stats[10] is. Example: enemies with HP
        // {0, 5, 3} give {11, 12}; if none are alive, the array is empty.
        byte livingCount = 0;
        for (byte i = 0; i < units.length; i++) {
            if (units[i].monster == null) {
                if (units[i].stats[3] > 0) {
                    livingCount = (byte) (livingCount + 1);
                }
            } else if (units[i].monster.stats[10] > 0) {
                livingCount = (byte) (livingCount + 1);
            }
        }
        byte[] result = new byte[livingCount];
        byte cursor = 0;
        for (byte i = 0; i < units.length; i++) {
            if (units[i].monster == null) {
                if (units[i].stats[3] > 0) {
                    result[cursor] = i;
                    cursor = (byte) (cursor + 1);
                }
            } else if (units[i].monster.stats[10] > 0) {
                result[cursor] = (byte) (i + 10);
                cursor = (byte) (cursor + 1);
            }
        }
        return result;
    }

    private static void drawHpBar(Graphics g, int hp, int maxHp, int mp, int maxMp, int totalWidth, int x, int y) {
        // Both widths are scaled to the 30-pixel inside of the bar. A 32 by 6 frame holds HP on
        // the upper two inner rows and MP on the lower two, each drawn from x + 1 to x + width,
        // and an empty part is skipped.
        byte hpWidth = (byte) Draw.barLength(hp, maxHp, 30);
        byte mpWidth = (byte) Draw.barLength(mp, maxMp, 30);
        g.setColor(16313833);
        g.fillRect(x, y, 32, 6);
        g.setColor(3289652);
        g.fillRect(x + 1, y + 1, 30, 4);
        if (hpWidth > 0) {
            g.setColor(13979950);
            g.drawLine(x + 1, y + 1, x + hpWidth, y + 1);
            g.setColor(12400164);
            g.drawLine(x + 1, y + 2, x + hpWidth, y + 2);
        }
        if (mpWidth > 0) {
            g.setColor(5864641);
            g.drawLine(x + 1, y + 3, x + mpWidth, y + 3);
            g.setColor(4017289);
            g.drawLine(x + 1, y + 4, x + mpWidth, y + 4);
        }
    }

    /**
     * Draws nested frames, each one pixel further in: a dark outline drawn at two heights, then
     * three coloured frames, a translucent fill, and corner pieces cut from uiImage, which
     * loadBattle loads.
     */
    public final void drawHeader(Graphics g, int height) {
        g.setColor(0);
        Draw.drawFrame(g, 2, 1, GameScreen.instance.screenWidth - 4, height);
        Draw.drawFrame(g, 2, 1, GameScreen.instance.screenWidth - 4, height + 1);
        g.setColor(16764802);
        Draw.drawFrame(g, 3, 2, (GameScreen.instance.screenWidth - 4) - 2, height - 2);
        g.setColor(6193154);
        Draw.drawFrame(g, 4, 3, (GameScreen.instance.screenWidth - 4) - 4, height - 4);
        g.setColor(7429959);
        Draw.drawFrame(g, 5, 4, (GameScreen.instance.screenWidth - 4) - 6, height - 6);
        Draw.fillTranslucentRect(g, 6, 5, (GameScreen.instance.screenWidth - 4) - 8, height - 8, 2300169, 80);
        Draw.drawCorners(g, uiImage, 3, 2, GameScreen.instance.screenWidth - 6, height - 2, false);
    }
}
