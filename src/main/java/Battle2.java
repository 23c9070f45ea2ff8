/*
 * Runs the turn-by-turn phase of a battle between a party of heroes and a group of enemies. init
 * builds a turn order sorted by speed. processTurn then takes one entry at a time: it picks that
 * unit's action, loads its step section from a script text and starts frame playback. paint
 * advances frameCounter on every other frame and calls processTurn again once the action's last
 * step, its effects and any hit animations have finished. While an action plays, the step, effect
 * and perform methods use frameCounter, actSteps, effectSteps and hitFrames to move units, draw
 * the effect and apply damage on hit frames. When either side is wiped out, paint builds a victory
 * or defeat panel, and onKeyPressed closes it and hands control back to the script runner.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Calls hasRoomFor and canAdd on itself and reads acceptedTasks, sceneObjects and ItemBag.money,
 * all of which come through its ItemBag lineage.
 */
public final class Battle2
extends ItemBag {
    /**
     * Hero step script, loaded once in init; processTurn cuts the role, item and kill sections out
     * of it.
     */
    private String roleStepText;
    /**
     * Enemy step script, loaded once in init; processTurn cuts the actionTypeN sections for plain
     * enemy attacks out of it.
     */
    private String enemyStepText;
    /**
     * Current frame of the playing action. It is compared with column 0 of actSteps and
     * effectSteps and looked up in hitFrames. paint raises it only on even frameIndex values, and
     * processTurn, nextTurn and the finish path reset it to 0.
     */
    private byte frameCounter;
    /**
     * Rows of [frame, animIndex, frameIndex, xPercent, xOffset, yPercent, yOffset], applied to the
     * acting unit by applyHeroSteps or applyEnemySteps.
     */
    private short[][] actSteps;
    /**
     * Rows of [frame, frameIndex, xPercent, xOffset, yPercent, yOffset], used to place effectAnim
     * in drawHeroEffect and drawEnemyEffect.
     */
    private short[][] effectSteps;
    /**
     * Action frames on which damage, heals and item use are applied. Its length also splits damage
     * in calcAttack and kill damage in performHeroAction, so it must not be empty when those run.
     */
    private byte[] hitFrames;
    /**
     * Last frame of the action: the larger of the final actSteps and effectSteps frames, or 10
     * when neither exists. It is recomputed only when the loaded section has hitFrames.
     */
    private short actionEndFrame;
    /**
     * Reset in processTurn so a skill's cost is charged once per action, even though the perform
     * methods run on several hit frames.
     */
    private boolean costPaid;
    /**
     * True while an action is playing. paint clears it and moves to the next turn once the action
     * is finished.
     */
    private boolean actionPlaying;
    /**
     * Index into turnOrder of the unit now acting. Once it reaches the end of turnOrder,
     * processTurn hands over to battle.nextRound.
     */
    public byte turn;
    /**
     * Rows of [unit id, speed key]. An id below 10 is a hero index; an id of 10 or more is an
     * enemy index plus 10.
     */
    public short[][] turnOrder;
    /**
     * Death animations indexed like enemies; a null slot means that enemy has none or its
     * animation is over.
     */
    private PetSprite[] deathAnims;
    private PetSprite[] hitAnims;
    private PetSprite effectAnim;
    /**
     * Index into heroes of the acting hero, taken from turnOrder in processTurn.
     */
    private byte currentHeroIndex;
    /**
     * Index into enemies of the acting enemy, taken from turnOrder minus 10 in processTurn.
     */
    private byte currentEnemyIndex;
    private DamageNumber[] floatTexts;
    /**
     * Created lazily in paint during stage 4 or 5 and filled once; onKeyPressed scrolls it and
     * closes the battle from it.
     */
    private TextPanel resultPanel;
    private Hero[] heroes;
    private Hero[] enemies;
    private Battle battle;

    /**
     * Must be called before any other method, since every other method reads battle, heroes,
     * enemies and turnOrder. The enemies array needs at least battle.enemyCount entries, because
     * the second loop indexes it up to that count.
     */
    public final void init(Battle battle, Hero[] heroes, Hero[] enemies) {
        this.battle = battle;
        this.heroes = heroes;
        this.enemies = enemies;
        // One row per hero plus one per enemy counted by battle.enemyCount.
        this.turnOrder = new short[battle.enemyCount + heroes.length][2];
        for (byte i = 0; i < heroes.length; ++i) {
            this.turnOrder[i][0] = i;
            // Heroes are sorted on getAttribute(6) and enemies on monster.stats[7]; the sort
            // compares the two directly.
            this.turnOrder[i][1] = (short)heroes[i].getAttribute((byte)6);
        }
        int heroCount = heroes.length;
        for (byte i = 0; i < battle.enemyCount; ++i) {
            // Enemy ids are offset by 10 so one short column can hold both sides; processTurn
            // subtracts 10 to get back the index.
            this.turnOrder[heroCount + i][0] = (short)(i + 10);
            this.turnOrder[heroCount + i][1] = (short)enemies[i].monster.stats[7];
        }
        // shell sort of the turn order by speed, fastest first
        short[][] order = this.turnOrder;
        if (order != null) {
            int length = order.length;
            // Gaps halve down to 1, and the last pass is a plain insertion sort, so the order ends
            // fully descending. For example, length 5 uses gaps 2 then 1, and keys [5, 9, 7]
            // become [9, 7, 5].
            for (int gap = length / 2; gap != 0; gap /= 2) {
                for (int i = gap; i < length; ++i) {
                    short[] entry = order[i];
                    int j = i - gap;
                    // The strict greater-than stops at equal keys, so a unit never moves past one
                    // with the same speed within a single gap pass.
                    while (j >= 0 && entry[1] > order[j][1]) {
                        order[j + gap] = order[j];
                        j -= gap;
                    }
                    order[j + gap] = entry;
                }
            }
        }
        this.roleStepText = TextUtil.loadResourceText("/bin/rolestep.txt", true);
        this.enemyStepText = TextUtil.loadResourceText("/bin/enemystep.txt", true);
    }

    /**
     * Stages 2 and 3 (hero and enemy playback) advance the action clock. Stages 4 and 5 build and
     * show the result panel. Any other stage draws only the float texts, death animations and hit
     * animations.
     */
    public final void paint(Graphics g) {
        if (this.battle.stage != 2 && this.battle.stage != 3) {
            if (this.battle.stage != 4 && this.battle.stage != 5) {
                this.drawFloatTexts(g);
                this.drawDeathAnims(g);
                this.drawHits(g);
                return;
            }
            // The panel is filled only while it is null or empty. Once the first result line is
            // in, later frames just repaint it, so rewards are granted once.
            if (this.resultPanel == null || this.resultPanel.hasNoItems()) {
                if (this.resultPanel == null) {
                    // Indented 15 pixels, vertically centred within a 37-pixel band, and narrowed
                    // by the scroll bar; its height starts at half the screen.
                    this.resultPanel = new TextPanel(15, 1 + (37 - TextUtil.fontHeight) / 2, GameScreen.instance.screenWidth - 30 - Draw.scrollBarWidth, GameScreen.instance.screenHeight / 2, 0, (byte)1, (byte)0);
                }
                if (this.battle.stage == 4) {
                    Main.self.playMusic(GameSettings.winMusic, 1, Config.musicVolume);
                    this.resultPanel.addWrappedText("\u6218\u6597\u80dc\u5229", 17, 16315630);
                    if (!GameScreen.instance.infoScreen.scriptRunner.storyBattle) {
                        Pet.logLine("\u52a0\u500d\u529f\u80fd\u500d\u6570 : " + Cache.multiplier);
                        // Enemy money is added once for every living hero, and the sum is divided
                        // by the whole party size below.
                        int totalMoney = 0;
                        for (byte h = 0; h < this.heroes.length; ++h) {
                            // Heroes at 0 hp get no experience and add no money to the pool.
                            if (this.heroes[h].stats[3] <= 0) continue;
                            int exp = 0;
                            int level = this.heroes[h].stats[0];
                            // The band is picked by this hero's own level, so heroes of different
                            // levels can earn different amounts from the same enemy.
                            for (byte e = 0; this.enemies != null && e < this.enemies.length; ++e) {
                                int enemyLevel = this.enemies[e].monster.stats[0];
                                // Experience and money scale with the level gap: more than 5
                                // levels below the enemy gives 150%, within 5 gives 100%, 6 to 10
                                // above gives 50%, more than 10 above gives 25%. E.g. stats[8] =
                                // 40 at gap -7 gives 60, at gap +8 gives 20.
                                if (level - enemyLevel < -5) {
                                    exp += this.enemies[e].monster.stats[8] * 3 / 2;
                                    totalMoney += this.enemies[e].monster.stats[9] * 3 / 2;
                                } else if (level - enemyLevel >= -5 && level - enemyLevel <= 5) {
                                    exp += this.enemies[e].monster.stats[8];
                                    totalMoney += this.enemies[e].monster.stats[9];
                                } else if (level - enemyLevel > 5 && level - enemyLevel <= 10) {
                                    exp += this.enemies[e].monster.stats[8] / 2;
                                    totalMoney += this.enemies[e].monster.stats[9] / 2;
                                } else if (level - enemyLevel > 10) {
                                    exp += this.enemies[e].monster.stats[8] / 4;
                                    totalMoney += this.enemies[e].monster.stats[9] / 4;
                                }
                            }
                            Pet.logLine(this.heroes[h].name + "\u5e94\u83b7\u5f97\u7ecf\u9a8c\uff1a" + exp);
                            // Experience varies by up to a tenth either way; for example, 60 draws
                            // a variance from -6 to 6.
                            int variance = GameScreen.randomInt(-exp / 10, exp / 10);
                            Pet.logLine(this.heroes[h].name + " \u7684\u7ecf\u9a8c\u6d6e\u52a8\u503c\u4e3a\uff1a" + variance);
                            int gained = exp + variance;
                            // A total of 0 or less adds no line and no experience.
                            if (gained <= 0) continue;
                            String bonus = Cache.multiplier > 1 ? "(" + Cache.multiplier + "\u500d\u7ecf\u9a8c)" : "";
                            // The shown amount and the amount added are both scaled by
                            // Cache.multiplier; for example, 60 at multiplier 2 gives 120, and the
                            // bonus tag appears only above 1.
                            this.resultPanel.addWrappedText(this.heroes[h].name + "\u83b7\u5f97\u7ecf\u9a8c" + gained * Cache.multiplier + bonus, 17, 16315630);
                            this.heroes[h].stats[1] = this.heroes[h].stats[1] + gained * Cache.multiplier;
                        }
                        // For example, three living heroes and one same-band enemy worth 30 give
                        // totalMoney 90, divided by 3 for 30 before variance. With only two of the
                        // three alive it is 60 / 3 = 20.
                        int money = totalMoney / this.heroes.length;
                        Pet.logLine("\u5e94\u83b7\u5f97\u94f6\u4e24\uff1a" + money);
                        int moneyVariance = GameScreen.randomInt(-money / 10, money / 10);
                        Pet.logLine("\u672c\u6b21\u6218\u6597\u83b7\u5f97\u91d1\u94b1\u7684\u6d6e\u52a8\u503c\u4e3a\uff1a" + moneyVariance);
                        int moneyGained = money + moneyVariance;
                        if (moneyGained > 0) {
                            String bonus = Cache.multiplier > 1 ? "(" + Cache.multiplier + "\u500d\u91d1\u94b1)" : "";
                            this.resultPanel.addWrappedText("\u83b7\u5f97\u94f6\u4e24" + moneyGained * Cache.multiplier + bonus, 17, 16315630);
                        }
                        // Added even when moneyGained is 0, which leaves money unchanged.
                        ItemBag.money += moneyGained * Cache.multiplier;
                        ItemManager.loadItems();
                        // For each enemy, equipment, then items, then materials are rolled
                        // independently.
                        for (byte e = 0; this.enemies != null && e < this.enemies.length; ++e) {
                            Pet.logLine("-----------\u602a\u7269\u7206\u88c5\u5907-----------");
                            // With no room for equipment, only a warning line is added for that
                            // enemy; its item and material drops are still rolled.
                            if (this.hasRoomFor((byte)1)) {
                                if (this.enemies[e].monster.equipDrops != null) {
                                    // One equipment entry is picked at random, then its own
                                    // per-mille chance from equipDropChances at the same index decides the
                                    // drop.
                                    byte drop = (byte)GameScreen.randomInt(0, this.enemies[e].monster.equipDrops.length - 1);
                                    // An equipment id of 0 or less in the picked slot drops
                                    // nothing.
                                    if (this.enemies[e].monster.equipDrops[drop] > 0) {
                                        boolean dropped = false;
                                        // With no equipDropChances table, dropped stays false and
                                        // no equipment drops.
                                        if (this.enemies[e].monster.equipDrops != null && this.enemies[e].monster.equipDropChances != null) {
                                            short chance = this.enemies[e].monster.equipDropChances[drop];
                                            int roll = GameScreen.randomInt(0, 1000);
                                            dropped = roll <= chance;
                                            short loggedIndex = Equipment.indexOfId(this.enemies[e].monster.equipDrops[drop]);
                                            Pet.logLine("\u88ab\u968f\u673a\u5230\u7684\u88c5\u5907\uff1a" + (loggedIndex >= 0 ? Equipment.names[loggedIndex] : "-") + " \u7206\u51fa\u51e0\u7387\uff1a" + chance + " \u968f\u673a\u503c\uff1a" + roll + " \u5224\u65ad\u7ed3\u679c\uff1a" + dropped);
                                        }
                                        short equipIndex;
                                        // An id that Equipment.indexOfId cannot find is skipped,
                                        // so names is never indexed with a negative value.
                                        if (dropped && (equipIndex = Equipment.indexOfId(this.enemies[e].monster.equipDrops[drop])) >= 0) {
                                            String text = "\u83b7\u5f97\u88c5\u5907" + Equipment.names[equipIndex];
                                            Equipment.addEquip(this.enemies[e].monster.equipDrops[drop]);
                                            this.resultPanel.addWrappedText(text, 17, 16315630);
                                        }
                                    }
                                }
                            } else {
                                this.resultPanel.addWrappedText("\u5305\u88f9\u4e2d\u88c5\u5907\u683c\u5b50\u4e0d\u591f\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406", 17, 15965854);
                            }
                            Pet.logLine("-----------\u602a\u7269\u7206\u9053\u5177-----------");
                            // Unlike equipment and materials, where one slot is picked, every item
                            // slot gets its own roll.
                            for (byte slot = 0; this.enemies[e].monster.itemDrops != null && slot < this.enemies[e].monster.itemDrops.length; ++slot) {
                                short itemIndex = ItemManager.findIndex(this.enemies[e].monster.itemDrops[slot]);
                                // Ids that ItemManager.findIndex does not know are skipped before
                                // categories or names are read.
                                if (itemIndex < 0) continue;
                                boolean wanted = false;
                                // Category 3 items drop only while some accepted task still needs
                                // more of them than the player holds; all other categories are
                                // always eligible.
                                if (ItemManager.categories[itemIndex] == 3) {
                                    // quest items only drop while an active quest still needs them
                                    for (byte r = 0; acceptedTasks != null && r < acceptedTasks.length; ++r) {
                                        // Only tasks with status 1 count; each goalBagItems row is
                                        // [item id, needed count] and is checked against the
                                        // player's current holding.
                                        if (acceptedTasks[r].status == 1 && acceptedTasks[r].goalBagItems != null) {
                                            for (byte q = 0; q < acceptedTasks[r].goalBagItems.length; ++q) {
                                                if (acceptedTasks[r].goalBagItems[q][0] == this.enemies[e].monster.itemDrops[slot] && ItemManager.countItem(acceptedTasks[r].goalBagItems[q][0]) < acceptedTasks[r].goalBagItems[q][1]) {
                                                    wanted = true;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    wanted = true;
                                }
                                if (!wanted) continue;
                                boolean dropped = false;
                                // Without a matching chance entry in itemDropChances, dropped stays false,
                                // so the item never drops.
                                if (this.enemies[e].monster.itemDropChances != null && slot < this.enemies[e].monster.itemDropChances.length) {
                                    short chance = this.enemies[e].monster.itemDropChances[slot];
                                    int roll = GameScreen.randomInt(0, 1000);
                                    dropped = roll <= chance;
                                    Pet.logLine("\u968f\u673a\u7684\u9053\u5177\uff1a" + ItemManager.itemNames[itemIndex] + " \u7206\u51fa\u51e0\u7387\uff1a" + chance + " \u968f\u673a\u503c\uff1a" + roll + " \u5224\u65ad\u7ed3\u679c\uff1a" + dropped);
                                }
                                // Category 3 items are added even when canAdd for bag 0 refuses
                                // them, so needed task items are never lost to a full bag.
                                if (dropped && (this.canAdd((byte)0, this.enemies[e].monster.itemDrops[slot]) || ItemManager.categories[itemIndex] == 3)) {
                                    ItemManager.addItem(this.enemies[e].monster.itemDrops[slot], 1);
                                    this.resultPanel.addWrappedText("\u83b7\u5f97" + ItemManager.itemNames[itemIndex], 17, 16315630);
                                }
                            }
                            Pet.logLine("-----------\u602a\u7269\u7206\u6750\u6599-----------");
                            if (this.enemies[e].monster.materialDrops != null) {
                                // One material slot is picked by a random remainder of the slot
                                // count.
                                byte drop = (byte)(Math.abs(GameScreen.random.nextInt()) % this.enemies[e].monster.materialDrops.length);
                                // Materials drop without a roll when the enemy has no materialDropChances
                                // table.
                                boolean dropped = true;
                                short materialIndex = Buff.indexOf(this.enemies[e].monster.materialDrops[drop]);
                                if (this.enemies[e].monster.materialDropChances != null) {
                                    short chance = this.enemies[e].monster.materialDropChances[drop];
                                    int roll = GameScreen.randomInt(0, 1000);
                                    dropped = roll <= chance;
                                    Pet.logLine("\u968f\u673a\u7684\u6750\u6599\uff1a" + (materialIndex >= 0 ? Buff.names[materialIndex] : "-") + " \u7206\u51fa\u51e0\u7387\uff1a" + chance + " \u968f\u673a\u503c\uff1a" + roll + " \u5224\u65ad\u7ed3\u679c\uff1a" + dropped);
                                }
                                // A material id the table lacks is skipped, as an equipment id is.
                                if (dropped && materialIndex >= 0 && this.canAdd((byte)2, this.enemies[e].monster.materialDrops[drop])) {
                                    Buff.addStock(this.enemies[e].monster.materialDrops[drop], 1);
                                    this.resultPanel.addWrappedText("\u83b7\u5f97" + Buff.names[materialIndex], 17, 16315630);
                                }
                            }
                        }
                    }
                    // Shrinks the panel to its content when that is under half the screen.
                    if (this.resultPanel.contentHeight < GameScreen.instance.screenHeight / 2) {
                        this.resultPanel.resize(GameScreen.instance.screenWidth - 24, this.resultPanel.contentHeight);
                    }
                } else if (this.battle.stage == 5) {
                    this.showDefeat(this.resultPanel);
                }
            }
            // The header is placed below the panel's outer height.
            this.battle.drawHeader(g, this.resultPanel.height + (this.resultPanel.padding << 1));
            this.resultPanel.paint(g);
            this.drawFloatTexts(g);
            this.drawDeathAnims(g);
            this.drawHits(g);
            return;
        }
        // One action frame passes per two paints, matching the even-frame checks in the perform
        // methods and drawHits.
        if (GameScreen.instance.frameIndex % 2 == 0) {
            if (this.actionPlaying) {
                // the action is over once its last step has passed, no unit is still animating and all effects are gone
                boolean finished;
                // The end test uses strictly greater, so the frame equal to actionEndFrame still
                // plays; startDeathAnims runs on that frame.
                if (this.frameCounter > this.actionEndFrame) {
                    // Both arrays must have been set back to null by drawFloatTexts and
                    // drawDeathAnims, which happens only after every entry has finished.
                    finished = this.floatTexts == null && this.deathAnims == null;
                    for (byte i = 0; i < this.heroes.length; ++i) {
                        // Any hero still in the hit animation (ANIM_HIT) holds the turn open;
                        // performEnemyAction sets targeted heroes to it, so the turn waits until their
                        // animation is changed from it.
                        if (this.heroes[i].animation != null && this.heroes[i].animation.getAnimIndex() == Hero.ANIM_HIT) {
                            finished = false;
                            break;
                        }
                    }
                } else {
                    finished = false;
                }
                // This is the same as nextTurn, but it also stops playback before processTurn sets
                // it up again.
                if (finished) {
                    this.actionPlaying = false;
                    this.frameCounter = 0;
                    ++this.turn;
                    this.processTurn();
                } else {
                    ++this.frameCounter;
                }
            }
        }
        this.drawFloatTexts(g);
        this.drawDeathAnims(g);
        this.drawHits(g);
    }

    /**
     * Each hit animation is drawn every frame. On even frames it is drawn a second time and then
     * stepped, and it is dropped once it reaches its last frame.
     */
    private void drawHits(Graphics g) {
        byte i = 0;
        while (this.hitAnims != null && i < this.hitAnims.length) {
            this.hitAnims[i].render(g);
            ++i;
        }
        if (GameScreen.instance.frameIndex % 2 == 0) {
            i = 0;
            while (this.hitAnims != null && i < this.hitAnims.length) {
                this.hitAnims[i].render(g);
                // A frame below the last one is advanced; the last frame removes the animation
                // from the array.
                if (this.hitAnims[i].getFrameIndex() < this.hitAnims[i].getCurrentFrameCount() - 1) {
                    this.hitAnims[i].nextFrame(false);
                } else {
                    this.hitAnims = Draw.removeAt(this.hitAnims, i);
                    Pet.logLine("\u79fb\u9664\u88ab\u653b\u51fb\u52a8\u753b");
                }
                ++i;
            }
        }
    }

    /**
     * Queues a hit animation on a target that still has hp, at a random point within its width
     * around posX and up to its height above posY.
     */
    private void addHitAnim(Hero target) {
        // Hero hp lives in stats[3]; enemy hp lives in monster.stats[10].
        int hp = target.monster == null ? target.stats[3] : target.monster.stats[10];
        if (hp > 0) {
            int x = GameScreen.randomInt(target.posX - target.width / 2, target.posX + target.width / 2);
            int y = GameScreen.randomInt(target.posY - target.height, target.posY);
            PetSprite anim = Draw.loadAnim(null, "/battle/beAtk.av");
            anim.setPosition(x, y);
            anim.setFrameIndex(0);
            this.hitAnims = Draw.append(this.hitAnims, anim);
        }
    }

    /**
     * Reacts only once resultPanel exists, that is, in stage 4 or 5. Keys 1 and 6 always scroll;
     * extraKeyA and 8 scroll until the end of the panel and then close the battle.
     */
    public final void onKeyPressed(int key) {
        if ((key == KeyMapper.extraKeyA || key == 8 || key == 1 || key == 6) && this.resultPanel != null) {
            if (key != KeyMapper.extraKeyA && key != 8 || !this.resultPanel.isScrolledToEnd()) {
                this.resultPanel.scrollByKey(key);
            } else if (this.battle.stage == 4) {
                // After a win the script runner gets result 1 and moves one step on, and the
                // leader is hidden and released.
                GameScreen.instance.infoScreen.scriptRunner.battleResult = 1;
                GameScreen.instance.infoScreen.endBattle();
                GameScreen.instance.infoScreen.scriptRunner.advanceStep(0);
                if (GameScreen.instance.infoScreen.leader != null) {
                    GameScreen.instance.infoScreen.leader.direction = Hero.DEFAULT_DIR;
                    GameScreen.instance.infoScreen.leader.visible = false;
                    GameScreen.instance.infoScreen.leader = null;
                }
            } else if (this.battle.stage == 5) {
                // A defeat reports -1 to the script runner before the battle ends.
                GameScreen.instance.infoScreen.scriptRunner.battleResult = -1;
                // A defeat in a scripted battle or a story battle just ends it; otherwise
                // the party is sent to the home map and entry point.
                if (this.battle.scripted || GameScreen.instance.infoScreen.scriptRunner.storyBattle) {
                    GameScreen.instance.infoScreen.endBattle();
                } else {
                    // The party is sent back to the home scene and entry point before endBattle,
                    // so the scene refresh that follows uses them.
                    GameSettings.currentSceneId = GameSettings.liveBackScene;
                    GameSettings.entryPoint = GameSettings.liveBackPos;
                    GameScreen.instance.infoScreen.endBattle();
                    // The scene is refreshed unless Config.skipRefresh is set.
                    if (!Config.skipRefresh) {
                        GameScreen.instance.infoScreen.refreshScene();
                    }
                    if (GameScreen.instance.infoScreen.leader != null) {
                        GameScreen.instance.infoScreen.leader.direction = Hero.DEFAULT_DIR;
                        GameScreen.instance.infoScreen.leader = null;
                    }
                }
                GameScreen.instance.infoScreen.scriptRunner.advanceStep(0);
            }
        }
    }

    /**
     * Applies each actSteps row whose frame equals frameCounter: it sets the hero's animation and
     * frame and offsets the hero by a share of the vector to the target plus a fixed amount. If
     * several rows share a frame, the last one wins. For example, a hero at x 40 with the target
     * at 140, xPercent 50 and xOffset -10 gets offsetX 40. On a frame with no row, the hero snaps
     * back through Battle.refreshUnit.
     */
    public final void applyHeroSteps(Hero hero) {
        boolean matched = false;
        for (short s = 0; this.actSteps != null && s < this.actSteps.length; ++s) {
            if (this.actSteps[s][0] != this.frameCounter) continue;
            short animIndex = this.actSteps[s][1];
            short frameIndex = this.actSteps[s][2];
            short xPercent = this.actSteps[s][3];
            short xOffset = this.actSteps[s][4];
            short yPercent = this.actSteps[s][5];
            short yOffset = this.actSteps[s][6];
            short fromX;
            short fromY;
            short toX;
            short toY;
            // A target below 10 is an ally, whose position is used as it is.
            if (hero.targets[0] < 10) {
                fromX = hero.posX;
                fromY = hero.posY;
                toX = this.heroes[hero.targets[0]].posX;
                toY = this.heroes[hero.targets[0]].posY;
            } else {
                fromX = hero.posX;
                fromY = hero.posY;
                // An enemy target is aimed at its horizontal centre, posX plus half its width.
                toX = (short)(this.enemies[hero.targets[0] - 10].posX + this.enemies[hero.targets[0] - 10].width / 2);
                toY = this.enemies[hero.targets[0] - 10].posY;
                if (hero.actionType == 1) {
                    short skillIndex = SkillData.indexOf(hero.skillId);
                    // A skill whose skillTargets value is 2 moves the hero toward the screen
                    // centre instead of the first target.
                    if (SkillData.skillTargets[skillIndex] == 2) {
                        toX = (short)(GameScreen.instance.screenWidth / 2);
                        toY = (short)(GameScreen.instance.screenHeight / 2);
                    }
                }
            }
            if (hero.animation != null) {
                hero.animation.setAnimIndex(animIndex);
                hero.animation.setFrameIndex(frameIndex);
                // Offsets are relative to posX and posY, so the unit's own position never changes
                // during the action.
                hero.offsetX = (short)((toX - fromX) * xPercent / 100 + xOffset);
                hero.offsetY = (short)((toY - fromY) * yPercent / 100 + yOffset);
            }
            matched = true;
        }
        if (!matched) {
            hero.offsetX = 0;
            hero.offsetY = 0;
            Battle.refreshUnit(hero);
        }
    }

    /**
     * Draws effectAnim for each effectSteps row on this frame, at an absolute point: the start
     * position plus a share of the vector to the target plus a fixed offset. For example, fromX
     * 40, toX 140 and xPercent 100 with xOffset 0 put the effect at 140. Action types other than
     * 0, 1, 2 and 4 leave the target point at (0, 0).
     */
    public final void drawHeroEffect(Graphics g, Hero hero) {
        if (this.effectAnim == null) {
            return;
        }
        short s = 0;
        while (this.effectSteps != null && s < this.effectSteps.length) {
            if (this.effectSteps[s][0] == this.frameCounter) {
                short frameIndex = this.effectSteps[s][1];
                short xPercent = this.effectSteps[s][2];
                short xOffset = this.effectSteps[s][3];
                short yPercent = this.effectSteps[s][4];
                short yOffset = this.effectSteps[s][5];
                short fromX = hero.posX;
                short fromY = hero.posY;
                short toX = 0;
                short toY = 0;
                // A plain attack always aims at an enemy, so targets[0] is at least 10 here.
                if (hero.actionType == 0) {
                    toX = this.enemies[hero.targets[0] - 10].posX;
                    toY = this.enemies[hero.targets[0] - 10].posY;
                } else if (hero.actionType == 1) {
                    short skillIndex;
                    if (hero.targets[0] < 10) {
                        toX = this.heroes[hero.targets[0]].posX;
                        toY = this.heroes[hero.targets[0]].posY;
                        skillIndex = SkillData.indexOf(hero.skillId);
                        if (SkillData.skillTargets[skillIndex] == 2) {
                            toX = (short)(GameScreen.instance.screenWidth / 2);
                            toY = (short)(GameScreen.instance.screenHeight / 2);
                        }
                    } else {
                        toX = this.enemies[hero.targets[0] - 10].posX;
                        toY = this.enemies[hero.targets[0] - 10].posY;
                        skillIndex = SkillData.indexOf(hero.skillId);
                        if (SkillData.skillTargets[skillIndex] == 2) {
                            toX = (short)(GameScreen.instance.screenWidth / 2);
                            toY = (short)(GameScreen.instance.screenHeight / 2);
                        }
                    }
                } else if (hero.actionType == 2) {
                    // For an item used on allies, several targets send the effect from the top of
                    // the screen toward its centre, while a single target aims at that ally.
                    if (hero.targets[0] < 10) {
                        if (hero.targets.length > 1) {
                            toX = (short)(GameScreen.instance.screenWidth / 2);
                            fromY = 0;
                            toY = (short)(GameScreen.instance.screenHeight / 2);
                        } else {
                            toX = this.heroes[hero.targets[0]].posX;
                            toY = this.heroes[hero.targets[0]].posY;
                        }
                    }
                } else if (hero.actionType == 4) {
                    // The kill action aims its effect at the screen centre.
                    toX = (short)(GameScreen.instance.screenWidth / 2);
                    toY = (short)(GameScreen.instance.screenHeight / 2);
                }
                this.effectAnim.setFrameIndex(frameIndex);
                this.effectAnim.posX = (short)(fromX + (toX - fromX) * xPercent / 100 + xOffset);
                this.effectAnim.posY = (short)(fromY + (toY - fromY) * yPercent / 100 + yOffset);
                this.effectAnim.render(g);
            }
            ++s;
        }
    }

    /**
     * Resolves one attack between one hero and one monster: a hit roll, base damage shared across
     * the hit frames, a critical roll, a tenth of random variance, and hp reduced with a floor of
     * 0. It marks defender.dodged and attacker.critical for addStatusTexts.
     */
    private void calcAttack(Hero attacker, Hero defender) {
        Pet.logLine("----------------------------------");
        Pet.logLine("------------\u653b\u51fb\u8ba1\u7b97\u5f00\u59cb------------");
        Pet.logLine("----------------------------------");
        int attackerAgility;
        int defenderAgility;
        // Exactly one side must be a monster: a hero attacker reads the defender's monster stats
        // and a monster attacker reads the defender's hero stats.
        if (attacker.monster == null) {
            attackerAgility = attacker.getAttribute((byte)4);
            defenderAgility = defender.monster.stats[5];
            Pet.logLine("---------------\u8ba1\u7b97\u4eba\u7269\u547d\u4e2d---------------");
        } else {
            attackerAgility = attacker.monster.stats[5];
            defenderAgility = defender.getAttribute((byte)4);
            Pet.logLine("---------------\u8ba1\u7b97\u602a\u7269\u547d\u4e2d---------------");
        }
        // hit chance in percent, at least 20
        short hitChance = (short)(100 * (attackerAgility * 10 - defenderAgility) / (attackerAgility * 10) + 20);
        if (hitChance < 20) {
            hitChance = 20;
        }
        byte hitRoll = (byte)GameScreen.randomInt(0, 100);
        // A roll at or above the chance is a miss, so chance 70 lets rolls 0 to 69 hit.
        if (hitRoll >= hitChance) {
            defender.dodged = true;
        }
        Pet.logLine(attacker.name + "\u653b\u51fb\u547d\u4e2d\u7387\uff1a" + hitChance);
        Pet.logLine("\u653b\u51fb\u8005\u907f\u95ea\u503c\uff1a" + attackerAgility + "\uff0c\u9632\u5fa1\u8005\u907f\u95ea\u503c\uff1a" + defenderAgility + "\uff0c\u968f\u673a\u503c" + hitRoll);
        if (defender.dodged) {
            Pet.logLine("\u653b\u51fb\u7ed3\u679c\uff1a\u95ea\u907f");
        } else {
            Pet.logLine("\u653b\u51fb\u7ed3\u679c\uff1a\u547d\u4e2d");
        }
        if (!defender.dodged) {
            int attack = 0;
            int defense;
            if (attacker.monster == null) {
                if (attacker.actionType == 0) {
                    attack = attacker.getAttribute((byte)2);
                } else if (attacker.actionType == 1) {
                    attack = SkillData.getSkillPower(attacker, attacker.skillId);
                }
                defense = defender.monster.stats[4];
                Pet.logLine("------------\u8ba1\u7b97\u4eba\u7269\u653b\u51fb\u4f24\u5bb3------------");
            } else {
                if (attacker.actionType == 0) {
                    attack = attacker.monster.stats[3];
                } else if (attacker.actionType == 1) {
                    attack = SkillData.getSkillPower(attacker, attacker.skillId);
                }
                defense = defender.getAttribute((byte)3);
                Pet.logLine("------------\u8ba1\u7b97\u602a\u7269\u653b\u51fb\u4f24\u5bb3------------");
            }
            Pet.logLine("\u653b\u51fb\u8005\u653b\u51fb\u503c\uff1a" + attack);
            Pet.logLine("\u9632\u5fa1\u8005\u9632\u5fa1\u503c\uff1a" + defense);
            // Defense counts at a tenth; for example, attack 120 and defense 50 give 115.
            int totalDamage = attack - defense / 10;
            Pet.logLine("\u603b\u4f24\u5bb3\u503c\uff1a" + totalDamage);
            // Total damage is spread over the hit frames listed in hitFrames, since this runs
            // once per such frame; e.g. 115 over 3 frames gives 38 per hit.
            int damage = totalDamage / this.hitFrames.length;
            Pet.logLine("\u5355\u6b21\u4f24\u5bb3\u503c\uff1a" + damage);
            int critStat;
            if (attacker.monster == null) {
                critStat = attacker.getAttribute((byte)5);
                Pet.logLine("---------------\u8ba1\u7b97\u4eba\u7269\u66b4\u51fb---------------");
            } else {
                critStat = attacker.monster.stats[6];
                Pet.logLine("---------------\u8ba1\u7b97\u602a\u7269\u66b4\u51fb---------------");
            }
            // critical chance per mille, at most 800
            short critChance = (short)(critStat + 200);
            if (critChance > 800) {
                critChance = 800;
            }
            short critRoll = (short)GameScreen.randomInt(0, 1000);
            if (critRoll < critChance) {
                attacker.critical = true;
            }
            Pet.logLine(attacker.name + "\u66b4\u51fb\u7387\uff1a" + critChance);
            Pet.logLine("\u66b4\u51fb\u503c\uff1a" + critStat + "\uff0c\u968f\u673a\u503c" + critRoll);
            Pet.logLine("\u66b4\u51fb\u7ed3\u679c\uff1a" + attacker.critical);
            if (attacker.critical) {
                int baseDamage = damage;
                int critValue = attacker.monster == null ? attacker.getAttribute((byte)5) : attacker.monster.stats[6];
                // The multiplier is (480 + crit / 2) / 400, at least 1.2. For example, crit 150
                // turns 38 into 38 * 555 / 400 = 52.
                int critDamage = baseDamage * (480 + critValue / 2) / 400;
                Pet.logLine("--------------\u66b4\u51fb\u8ba1\u7b97--------------");
                Pet.logLine("\u66b4\u51fb\u524d\u4f24\u5bb3\uff1a" + baseDamage);
                Pet.logLine(attacker.name + "\u66b4\u51fb\u503c\uff1a" + critValue);
                Pet.logLine("\u66b4\u51fb\u540e\u4f24\u5bb3\uff1a" + critDamage);
                damage = critDamage;
            }
            // For example, 52 draws a variance from -5 to 5. The floor of 1 means every hit that
            // lands deals damage.
            int variance = GameScreen.randomInt(-damage / 10, damage / 10);
            int finalDamage = damage + variance;
            if (finalDamage <= 0) {
                finalDamage = 1;
            }
            Pet.logLine("\u6d6e\u52a8\u503c\uff1a" + variance);
            if (attacker.monster == null) {
                // A hero attacker damages the monster's hp, clamped at 0.
                defender.monster.stats[10] = defender.monster.stats[10] - finalDamage;
                if (defender.monster.stats[10] < 0) {
                    defender.monster.stats[10] = 0;
                }
            } else {
                // A monster attacker damages the hero's stats[3], clamped at 0.
                defender.stats[3] = defender.stats[3] - finalDamage;
                if (defender.stats[3] < 0) {
                    defender.stats[3] = 0;
                }
            }
            // addHitAnim skips a defender whose hp has just reached 0, so a killing blow shows no
            // hit animation.
            this.addHitAnim(defender);
            Pet.logLine("\u6700\u7ec8\u4f24\u5bb3\u503c\uff1a" + finalDamage);
        }
        Pet.logLine("----------------------------------");
        Pet.logLine("------------\u653b\u51fb\u8ba1\u7b97\u7ed3\u675f------------");
        Pet.logLine("----------------------------------");
    }

    /**
     * Hero-side action effects, applied only on even frames that are listed as hit frames in
     * hitFrames.
     */
    public final void performHeroAction(Hero hero) {
        if (GameScreen.instance.frameIndex % 2 == 0 && this.hitFrames != null && TextUtil.contains(this.hitFrames, this.frameCounter)) {
            // Action type 0 is a plain attack on one enemy, 1 a skill, 2 an item and 4 the instant
            // kill; other types apply nothing here but still reach the hit-animation and
            // status-text steps.
            if (hero.actionType == 0) {
                this.calcAttack(hero, this.enemies[hero.targets[0] - 10]);
            } else if (hero.actionType == 1) {
                byte skill = (byte)hero.skillId;
                short skillIndex = SkillData.indexOf(skill);
                boolean applied = true;
                // Effect type 1 is damage. A skillTargets value of 1 hits the chosen enemy; any
                // other value hits every enemy, including dead ones, whose hp stays clamped at 0.
                if (SkillData.getSkillEffect(skill)[0] == 1) {
                    if (SkillData.skillTargets[skillIndex] == 1) {
                        this.calcAttack(hero, this.enemies[hero.targets[0] - 10]);
                    } else {
                        for (byte i = 0; this.enemies != null && i < this.enemies.length; ++i) {
                            this.calcAttack(hero, this.enemies[i]);
                        }
                    }
                } else if (SkillData.getSkillEffect(skill)[0] == 2 && SkillData.skillTargets[skillIndex] == 1) {
                    int amount = SkillData.getSkillPower(hero, hero.skillId);
                    // A skill aimed at a dead ally is refused and sets applied to false, so that
                    // hit frame charges no cost.
                    if (this.heroes[hero.targets[0]].stats[3] <= 0) {
                        applied = false;
                        GameScreen.instance.showTimedMessage("\u76ee\u6807\u5df2\u6b7b\u4ea1", 500);
                    } else if (SkillData.getSkillEffect(skill)[1] == 1) {
                        this.heroes[hero.targets[0]].stats[3] = this.heroes[hero.targets[0]].stats[3] + amount;
                        // Healing caps at the target's max hp from getAttribute(0).
                        if (this.heroes[hero.targets[0]].stats[3] > this.heroes[hero.targets[0]].getAttribute((byte)0)) {
                            this.heroes[hero.targets[0]].stats[3] = this.heroes[hero.targets[0]].getAttribute((byte)0);
                        }
                    } else {
                        if (this.heroes[hero.targets[0]].buffValues == null) {
                            // Buff arrays are created on first use, one slot per attribute.
                            this.heroes[hero.targets[0]].buffTurns = new byte[Hero.attrCount];
                            this.heroes[hero.targets[0]].buffValues = new int[Hero.attrCount];
                        }
                        if (SkillData.getSkillEffect(skill)[1] == 2) {
                            this.heroes[hero.targets[0]].buffTurns[2] = 3;
                            this.heroes[hero.targets[0]].buffValues[2] = amount;
                            Pet.logLine("----\u653b\u51fbBuff\u6548\u679c\uff1a" + amount + "----");
                        } else if (SkillData.getSkillEffect(skill)[1] == 3) {
                            this.heroes[hero.targets[0]].buffTurns[3] = 3;
                            this.heroes[hero.targets[0]].buffValues[3] = amount;
                            Pet.logLine("----\u9632\u5fa1Buff\u6548\u679c\uff1a" + amount + "----");
                        }
                    }
                }
                // The cost comes out of stats[4] on the first hit frame that applies, the same
                // value processTurn compared with the cost before the action started.
                if (!this.costPaid && applied) {
                    int cost = SkillData.getSkillCost(hero, hero.skillId);
                    hero.stats[4] = hero.stats[4] - cost;
                    this.costPaid = true;
                }
            } else if (hero.actionType == 2) {
                String[] result;
                // An item is used only on an ally, with sceneObjects present and at least one
                // held. A message is shown when the first entry of the result equals "0".
                if (hero.targets[0] < 10 && sceneObjects != null && ItemManager.countItem(hero.skillId) > 0 && (result = ItemManager.useItem(this.heroes[hero.targets[0]], hero.skillId))[0].equals("0")) {
                    GameScreen.instance.showTimedMessage(result[1], 500);
                }
            } else if (hero.actionType == 4) {
                // The kill action damages every living enemy directly, without calcAttack, so no
                // hit roll or critical applies.
                for (byte i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].monster.stats[10] <= 0) continue;
                    // Each kill frame takes stats[1] split over the hit frames plus the frame
                    // count; e.g. stats[1] = 300 over 3 frames takes 103 per frame. Hp is not
                    // clamped here.
                    this.enemies[i].monster.stats[10] = this.enemies[i].monster.stats[10] - (this.enemies[i].monster.stats[1] / this.hitFrames.length + this.hitFrames.length);
                    this.addHitAnim(this.enemies[i]);
                }
            }
            // Only enemy targets are set to the hit animation; the loop stops at once when the first target
            // is a hero.
            for (byte i = 0; hero.targets[0] >= 10 && i < hero.targets.length; ++i) {
                if (this.enemies[hero.targets[i] - 10] == null || this.enemies[hero.targets[i] - 10].sprite == null) continue;
                this.enemies[hero.targets[i] - 10].sprite.setAnimIndex(Hero.ANIM_HIT);
                this.enemies[hero.targets[i] - 10].sprite.setFrameIndex(0);
            }
            // Runs on every hit frame, turning the hp and mp changes since the last snapshot into
            // float texts.
            this.addStatusTexts(hero);
        }
    }

    /**
     * Enemy-side counterpart of applyHeroSteps; it animates sprite and only computes an approach
     * vector when the target is a hero.
     */
    public final void applyEnemySteps(Hero enemy) {
        // Unlike the hero version, an enemy target leaves from and to at 0, so the offset is only
        // the fixed part. A hero target is aimed half its width left of its posX. A frame with no
        // row resets the enemy through Battle.resetUnit.
        boolean matched = false;
        for (short s = 0; this.actSteps != null && s < this.actSteps.length; ++s) {
            if (this.actSteps[s][0] != this.frameCounter) continue;
            short animIndex = this.actSteps[s][1];
            short frameIndex = this.actSteps[s][2];
            short xPercent = this.actSteps[s][3];
            short xOffset = this.actSteps[s][4];
            short yPercent = this.actSteps[s][5];
            short yOffset = this.actSteps[s][6];
            short fromX = 0;
            short fromY = 0;
            int toX = 0;
            int toY = 0;
            // Only hero targets compute a vector; area skills (skillTargets 2) aim at the screen
            // centre.
            if (enemy.targets[0] < 10) {
                fromX = enemy.posX;
                fromY = enemy.posY;
                toX = this.heroes[enemy.targets[0]].posX - this.heroes[enemy.targets[0]].width / 2;
                toY = this.heroes[enemy.targets[0]].posY;
                if (enemy.actionType == 1) {
                    short skillIndex = SkillData.indexOf(enemy.skillId);
                    if (SkillData.skillTargets[skillIndex] == 2) {
                        toX = GameScreen.instance.screenWidth / 2;
                        toY = GameScreen.instance.screenHeight / 2;
                    }
                }
            }
            if (enemy.sprite != null) {
                enemy.sprite.setAnimIndex(animIndex);
                enemy.sprite.setFrameIndex(frameIndex);
                enemy.offsetX = (short)((toX - fromX) * xPercent / 100 + xOffset);
                enemy.offsetY = (short)((toY - fromY) * yPercent / 100 + yOffset);
            }
            matched = true;
        }
        if (!matched) {
            enemy.offsetX = 0;
            enemy.offsetY = 0;
            Battle.resetUnit(enemy);
        }
    }

    /**
     * Always measures from the enemy to heroes[targets[0]], so enemy targets must be hero indexes.
     * An area skill whose index is found aims at the screen centre.
     */
    public final void drawEnemyEffect(Graphics g, Hero enemy) {
        if (this.effectAnim == null) {
            return;
        }
        short s = 0;
        while (this.effectSteps != null && s < this.effectSteps.length) {
            if (this.effectSteps[s][0] == this.frameCounter) {
                short frameIndex = this.effectSteps[s][1];
                short xPercent = this.effectSteps[s][2];
                short xOffset = this.effectSteps[s][3];
                short yPercent = this.effectSteps[s][4];
                short yOffset = this.effectSteps[s][5];
                short fromX = enemy.posX;
                short fromY = enemy.posY;
                short toX = this.heroes[enemy.targets[0]].posX;
                short toY = this.heroes[enemy.targets[0]].posY;
                short skillIndex;
                if (enemy.actionType == 1 && (skillIndex = SkillData.indexOf(enemy.skillId)) >= 0 && SkillData.skillTargets[skillIndex] == 2) {
                    toX = (short)(GameScreen.instance.screenWidth / 2);
                    toY = (short)(GameScreen.instance.screenHeight / 2);
                }
                // Placement is the same as in drawHeroEffect: the start position plus a share of
                // the vector plus a fixed offset.
                this.effectAnim.setFrameIndex(frameIndex);
                this.effectAnim.posX = (short)(fromX + (toX - fromX) * xPercent / 100 + xOffset);
                this.effectAnim.posY = (short)(fromY + (toY - fromY) * yPercent / 100 + yOffset);
                this.effectAnim.render(g);
            }
            ++s;
        }
    }

    /**
     * Enemy-side action effects, applied on the hit frames listed in hitFrames.
     */
    public final void performEnemyAction(Hero enemy) {
        if (GameScreen.instance.frameIndex % 2 == 0 && this.hitFrames != null && TextUtil.contains(this.hitFrames, this.frameCounter)) {
            // Only plain attacks and skills with damage effect type 1 change hp; other enemy
            // skills only pay their cost.
            if (enemy.actionType == 0) {
                this.calcAttack(enemy, this.heroes[enemy.targets[0]]);
            } else if (enemy.actionType == 1) {
                // Enemies pay the skill cost from stats[11] once, before any damage, unlike heroes
                // who pay after.
                if (!this.costPaid) {
                    int cost = SkillData.getSkillCost(enemy, enemy.skillId);
                    enemy.monster.stats[11] = enemy.monster.stats[11] - cost;
                    this.costPaid = true;
                }
                short skillIndex;
                if ((skillIndex = SkillData.indexOf(enemy.skillId)) >= 0 && SkillData.getSkillEffect(enemy.skillId)[0] == 1) {
                    // A skillTargets value of 1 hits the single hero target; other values hit
                    // every hero in targets, which processTurn filled with the living heroes.
                    if (SkillData.skillTargets[skillIndex] == 1) {
                        this.calcAttack(enemy, this.heroes[enemy.targets[0]]);
                    } else {
                        for (byte i = 0; enemy.targets != null && i < enemy.targets.length; ++i) {
                            this.calcAttack(enemy, this.heroes[enemy.targets[i]]);
                        }
                    }
                }
            }
            byte i = 0;
            // The loop bound comes from the current enemy while the indices come from the enemy
            // passed in; the two must be the same unit.
            while (i < this.enemies[this.currentEnemyIndex].targets.length) {
                // Each targeted hero is put into ANIM_HIT, which holds the turn open in paint.
                this.heroes[enemy.targets[i]].animation.setAnimIndex(Hero.ANIM_HIT);
                this.heroes[enemy.targets[i]].animation.setFrameIndex(0);
                ++i;
            }
            this.addStatusTexts(enemy);
        }
    }

    /**
     * Runs on the frame equal to actionEndFrame, once the action's damage is in. Each newly dead
     * enemy gets a death animation at its position and one quest progress update for its id.
     */
    public final void startDeathAnims() {
        if (this.hitFrames != null && this.frameCounter == this.actionEndFrame) {
            if (this.deathAnims == null) {
                // The array is kept until drawDeathAnims finds every slot done and sets it back to
                // null, so a later action reuses it.
                this.deathAnims = new PetSprite[this.enemies.length];
            }
            for (byte i = 0; i < this.enemies.length; ++i) {
                // deathHandled marks an enemy whose death was already handled, so its kill is recorded
                // only once.
                if (this.enemies[i].monster.stats[10] > 0 || this.enemies[i].monster.deathHandled) continue;
                this.deathAnims[i] = new PetSprite();
                this.deathAnims[i].loadAnimFileIndexed("/battle/disapper.av", "/battle/pics", 0);
                this.deathAnims[i].setPosition(this.enemies[i].posX, this.enemies[i].posY);
                Quest.updateProgress(this.enemies[i].id);
                this.enemies[i].monster.deathHandled = true;
            }
        }
    }

    /**
     * Moves to the next entry without stopping playback, for turns that are skipped or that end at
     * once.
     */
    private void nextTurn() {
        ++this.turn;
        this.frameCounter = 0;
        this.processTurn();
    }

    /**
     * Every hero is switched to the kill action against Battle.collectLiving(enemies). The current
     * turn slot is taken over by the first entry from Battle.collectLiving(heroes), and
     * processTurn then plays the kill section for it.
     */
    public final void useInstantKill() {
        Pet.logLine("\u79d2\u6740\u529f\u80fd");
        for (byte i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].actionType = 4;
            this.heroes[i].targets = Battle.collectLiving(this.enemies);
        }
        this.turnOrder[this.turn][0] = Battle.collectLiving(this.heroes)[0];
        this.processTurn();
    }

    /**
     * Snapshots hp and mp, checks for defeat and then victory, and then sets up the unit at
     * turnOrder[turn]. Dead units, passed turns, failed skills and failed flee attempts move on
     * through nextTurn or fall back to a plain attack. Once turn passes the end of turnOrder,
     * control goes to battle.nextRound.
     */
    public final void processTurn() {
        GameScreen.instance.infoScreen.actionSelected = false;
        this.costPaid = false;
        // prevHp and prevMp are snapshotted here so addStatusTexts shows only the changes made by
        // the coming action; dodge and critical flags are cleared for all units.
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].prevHp = this.enemies[i].monster.stats[10];
            this.enemies[i].prevMp = this.enemies[i].monster.stats[11];
            this.enemies[i].dodged = false;
            this.enemies[i].critical = false;
        }
        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].prevHp = this.heroes[i].stats[3];
            this.heroes[i].prevMp = this.heroes[i].stats[4];
            this.heroes[i].dodged = false;
            this.heroes[i].critical = false;
        }
        // Defeat is checked first, so a party at 0 total hp loses even when the enemies are also
        // down.
        int heroHp = 0;
        for (byte i = 0; i < this.heroes.length; ++i) {
            heroHp += this.heroes[i].stats[3];
        }
        boolean battleOver;
        // A party at total hp 0 loses; in a must-lose battle the defeat panel follows, otherwise
        // stage 1 is entered with a fresh Cache.
        if (heroHp <= 0) {
            if (GameScreen.instance.infoScreen.scriptRunner.mustLose) {
                this.battle.stage = 5;
            } else {
                GameScreen.instance.infoScreen.cachePanel = new Cache(4);
                this.battle.autoBattle = false;
                this.battle.stage = 1;
            }
            battleOver = true;
        } else {
            int enemyHp = 0;
            for (byte i = 0; i < this.enemies.length; ++i) {
                // Dead enemies lose their sprite and are hidden before the victory check.
                if (this.enemies[i].monster.stats[10] <= 0) {
                    this.enemies[i].sprite = null;
                    this.enemies[i].visible = false;
                }
                enemyHp += this.enemies[i].monster.stats[10];
            }
            if (enemyHp <= 0) {
                this.battle.stage = 4;
                battleOver = true;
            } else {
                battleOver = false;
            }
        }
        if (battleOver) {
            return;
        }
        if (this.turn < this.turnOrder.length) {
            if (this.turnOrder[this.turn][0] >= 10) {
                this.currentEnemyIndex = (byte)(this.turnOrder[this.turn][0] - 10);
                if (this.enemies[this.currentEnemyIndex].monster.stats[10] > 0) {
                    // A random hero is picked; if that hero is dead, the first living one is used
                    // instead. One must exist, since total hero hp is above 0 here.
                    byte target = (byte)GameScreen.randomInt(0, this.heroes.length - 1);
                    if (this.heroes[target].stats[3] <= 0) {
                        for (byte i = 0; i < this.heroes.length; ++i) {
                            if (this.heroes[i].stats[3] > 0) {
                                target = i;
                                break;
                            }
                        }
                    }
                    this.enemies[this.currentEnemyIndex].targets = new byte[]{target};
                    this.enemies[this.currentEnemyIndex].actionType = 0;
                    // The enemy tries one random skill slot: a roll of 0 to 100 at or below
                    // skills[slot][1] picks that skill, but only if stats[11] covers its cost.
                    // Otherwise it makes a plain attack.
                    if (this.enemies[this.currentEnemyIndex].monster.skills != null) {
                        byte skillSlot = (byte)GameScreen.randomInt(0, this.enemies[this.currentEnemyIndex].monster.skills.length - 1);
                        if ((byte)GameScreen.randomInt(0, 100) <= this.enemies[this.currentEnemyIndex].monster.skills[skillSlot][1]) {
                            this.enemies[this.currentEnemyIndex].skillId = (byte)this.enemies[this.currentEnemyIndex].monster.skills[skillSlot][0];
                            if (this.enemies[this.currentEnemyIndex].monster.stats[11] >= SkillData.getSkillCost(this.enemies[this.currentEnemyIndex], this.enemies[this.currentEnemyIndex].skillId)) {
                                short skillIndex = SkillData.indexOf(this.enemies[this.currentEnemyIndex].skillId);
                                if (SkillData.skillTargets[skillIndex] == 2) {
                                    // Area skills target every living hero instead of the one
                                    // picked.
                                    this.enemies[this.currentEnemyIndex].targets = Battle.collectLiving(this.heroes);
                                }
                                this.enemies[this.currentEnemyIndex].actionType = 1;
                            }
                        }
                    }
                    // Cleared so an action whose section has no actEffect draws no effect.
                    this.effectAnim = null;
                    String section = null;
                    // With Config.forceGc set, the garbage collector is requested and the thread
                    // sleeps 200 ms before new resources load.
                    if (Config.forceGc) {
                        try {
                            System.gc();
                            Thread.sleep(200L);
                        }
                        catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                    }
                    if (this.enemies[this.currentEnemyIndex].actionType == 0) {
                        short enemyRow = Monster.findIndex(this.enemies[this.currentEnemyIndex].monster.id);
                        Pet.logLine("\u654c\u4eba\u4f7f\u7528\u7684\u653b\u51fb\u52a8\u4f5c\u5e8f\u5217\uff1a" + Monster.actionTypes[enemyRow]);
                        // A plain enemy attack uses the section of enemyStepText numbered by
                        // Monster.actionTypes for this monster's row.
                        section = TextUtil.extractSection(this.enemyStepText, "actionType" + Monster.actionTypes[enemyRow], "actionType" + Monster.actionTypes[enemyRow] + "End");
                    } else {
                        short skillIndex;
                        if (this.enemies[this.currentEnemyIndex].actionType == 1 && (skillIndex = SkillData.indexOf(this.enemies[this.currentEnemyIndex].skillId)) >= 0) {
                            // Skill sections come from a separate text file per skill, keyed by
                            // skillActionIds.
                            String skillText = TextUtil.loadResourceText("/bin/sk" + SkillData.skillActionIds[skillIndex] + ".txt", true);
                            section = TextUtil.extractSection(skillText, "skill" + SkillData.skillActionIds[skillIndex] + ":", "skill" + SkillData.skillActionIds[skillIndex] + "End");
                        }
                    }
                    String effectFile = TextUtil.readString(section, "actEffect");
                    // An effect sprite is built only when actEffect names a .av file.
                    if (effectFile != null && effectFile.toLowerCase().endsWith(".av")) {
                        this.effectAnim = new PetSprite();
                        // Effect flipping for enemy skills depends on skillEffectFlips being 2; plain
                        // attacks are never flipped.
                        if (this.enemies[this.currentEnemyIndex].actionType != 0) {
                            short skillIndex;
                            if (this.enemies[this.currentEnemyIndex].actionType == 1 && (skillIndex = SkillData.indexOf(this.enemies[this.currentEnemyIndex].skillId)) >= 0) {
                                if (SkillData.skillEffectFlips[skillIndex] == 2) {
                                    this.effectAnim.mirrored = true;
                                } else {
                                    this.effectAnim.mirrored = false;
                                }
                            }
                        } else {
                            this.effectAnim.mirrored = false;
                        }
                        // A bare file name is loaded from /skill/ with /skill/pics; a path uses
                        // the pics folder next to the file, found through the last '/' (character
                        // 47).
                        if (effectFile != null && effectFile.indexOf("/") < 0) {
                            this.effectAnim.loadAnimFileIndexed("/skill/" + effectFile, "/skill/pics", 0);
                        } else {
                            String effectDir = effectFile.substring(0, effectFile.lastIndexOf(47) + 1);
                            this.effectAnim.loadAnimFileIndexed(effectFile, effectDir + "pics", 0);
                        }
                        // The effect starts at the first target hero, raised by half that hero's
                        // width.
                        this.effectAnim.posX = this.heroes[this.enemies[this.currentEnemyIndex].targets[0]].posX;
                        this.effectAnim.posY = (short)(this.heroes[this.enemies[this.currentEnemyIndex].targets[0]].posY - this.heroes[this.enemies[this.currentEnemyIndex].targets[0]].width / 2);
                    }
                    if (section != null) {
                        // When section is null these are not touched, so the previous action's
                        // steps and hit frames stay in place.
                        this.actSteps = TextUtil.parseSectionShorts(section, "actStep:", "actStepEnd", "=");
                        this.effectSteps = TextUtil.parseSectionShorts(section, "effectStep:", "effectStepEnd", "=");
                        this.hitFrames = TextUtil.readByteArray(section, "moveBloodDisappear");
                        if (this.hitFrames != null) {
                            if (this.actSteps != null && this.effectSteps != null) {
                                // For example, a last actStep at frame 12 and a last effectStep at
                                // frame 18 give actionEndFrame 18.
                                this.actionEndFrame = this.actSteps[this.actSteps.length - 1][0] < this.effectSteps[this.effectSteps.length - 1][0] ? this.effectSteps[this.effectSteps.length - 1][0] : this.actSteps[this.actSteps.length - 1][0];
                            } else if (this.actSteps != null) {
                                this.actionEndFrame = this.actSteps[this.actSteps.length - 1][0];
                            } else if (this.effectSteps != null) {
                                this.actionEndFrame = this.effectSteps[this.effectSteps.length - 1][0];
                            } else {
                                this.actionEndFrame = 10;
                            }
                        }
                    }
                    if (this.enemies[this.currentEnemyIndex].monster.stats[10] > 0) {
                        this.frameCounter = 0;
                        this.actionPlaying = true;
                    } else {
                        this.nextTurn();
                    }
                    // Stage 3 marks enemy playback for paint.
                    this.battle.stage = 3;
                    return;
                }
                // A dead enemy's turn is skipped.
                this.nextTurn();
                return;
            }
            this.currentHeroIndex = (byte)this.turnOrder[this.turn][0];
            // A dead hero's turn is skipped.
            if (this.heroes[this.currentHeroIndex].stats[3] <= 0) {
                this.nextTurn();
                return;
            }
            // Fleeing chance is the party's average speed share, kept between 20 and 100 percent;
            // e.g. speeds 30 against 70 give 30. Fleeing is never possible in scripted battles.
            if (this.heroes[this.currentHeroIndex].actionType == 5) {
                int heroSpeedSum = 0;
                int enemySpeedSum = 0;
                for (int i = 0; i < this.heroes.length; ++i) {
                    heroSpeedSum += this.heroes[i].getAttribute((byte)6);
                    Pet.logLine(this.heroes[i].name + "\u901f\u5ea6\u503c\uff1a" + this.heroes[i].getAttribute((byte)6));
                }
                int heroSpeed = heroSpeedSum / this.heroes.length;
                for (int i = 0; this.enemies != null && i < this.enemies.length; ++i) {
                    enemySpeedSum += this.enemies[i].monster.stats[7];
                }
                int enemySpeed = enemySpeedSum / this.enemies.length;
                int fleeChance = heroSpeed * 100 / (heroSpeed + enemySpeed);
                System.out.println("\u6211\u65b9\u5e73\u5747\u901f\u5ea6 : " + heroSpeed);
                System.out.println("\u654c\u65b9\u5e73\u5747\u901f\u5ea6 : " + enemySpeed);
                System.out.println("\u9003\u8dd1\u51e0\u7387 : " + fleeChance);
                if (fleeChance < 20) {
                    fleeChance = 20;
                } else if (fleeChance > 100) {
                    fleeChance = 100;
                }
                // The roll runs from 0 to 99 and succeeds when it is at or below the chance. In
                // scripted battles the attempt always fails and the hero attacks instead.
                int roll = Math.abs(GameScreen.random.nextInt()) % 100;
                System.out.println("\u968f\u673a\u503c : " + roll);
                boolean fled;
                if (roll <= fleeChance && !this.battle.scripted) {
                    // A successful flight reports result 0, ends the battle, releases the leader
                    // and returns without setting up an action.
                    GameScreen.instance.infoScreen.scriptRunner.battleResult = 0;
                    GameScreen.instance.infoScreen.endBattle();
                    if (GameScreen.instance.infoScreen.leader != null) {
                        GameScreen.instance.infoScreen.leader.direction = Hero.DEFAULT_DIR;
                        GameScreen.instance.infoScreen.leader.visible = false;
                        GameScreen.instance.infoScreen.leader = null;
                    }
                    GameScreen.instance.showTimedMessage("\u9003\u8dd1\u6210\u529f", 500);
                    fled = true;
                } else {
                    this.heroes[this.currentHeroIndex].actionType = 0;
                    GameScreen.instance.showTimedMessage("\u9003\u8dd1\u5931\u8d25", 500);
                    fled = false;
                }
                if (fled) {
                    return;
                }
            }
            // A hero with no targets, unless passing, falls back to a plain attack on id 10, the
            // first enemy.
            if (this.heroes[this.currentHeroIndex].targets == null && this.heroes[this.currentHeroIndex].actionType != 3) {
                this.heroes[this.currentHeroIndex].actionType = 0;
                this.heroes[this.currentHeroIndex].targets = new byte[]{10};
            }
            // Action type 3 passes the turn.
            if (this.heroes[this.currentHeroIndex].actionType == 3) {
                this.nextTurn();
                return;
            }
            // A single dead enemy target is moved to a living enemy. The loop does not break, so
            // it ends on the last living one within battle.enemyCount.
            if (this.heroes[this.currentHeroIndex].targets.length == 1 && this.heroes[this.currentHeroIndex].targets[0] >= 10 && this.enemies[this.heroes[this.currentHeroIndex].targets[0] - 10].monster.stats[10] <= 0) {
                for (byte i = 0; i < this.battle.enemyCount; ++i) {
                    if (this.enemies[i].monster.stats[10] <= 0) continue;
                    this.heroes[this.currentHeroIndex].targets[0] = (byte)(i + 10);
                }
            }
            // Enemy target lists are narrowed to living enemies, keeping their order.
            if (this.heroes[this.currentHeroIndex].targets.length > 0 && this.heroes[this.currentHeroIndex].targets[0] >= 10) {
                byte[] aliveTargets = null;
                for (byte i = 0; i < this.heroes[this.currentHeroIndex].targets.length; ++i) {
                    if (this.enemies[this.heroes[this.currentHeroIndex].targets[i] - 10].monster.stats[10] <= 0) continue;
                    aliveTargets = TextUtil.append(aliveTargets, this.heroes[this.currentHeroIndex].targets[i]);
                }
                this.heroes[this.currentHeroIndex].targets = aliveTargets;
            }
            boolean canAct = true;
            // A skill needs stats[4] at least equal to its cost; otherwise a message is shown and
            // the turn passes.
            if (this.heroes[this.currentHeroIndex].actionType == 1) {
                int cost = SkillData.getSkillCost(this.heroes[this.currentHeroIndex], this.heroes[this.currentHeroIndex].skillId);
                if (this.heroes[this.currentHeroIndex].stats[4] < cost) {
                    GameScreen.instance.showTimedMessage("\u6c14\u4e0d\u8db3\uff0c\u4f7f\u7528\u6280\u80fd\u5931\u8d25", 500);
                    canAct = false;
                }
            }
            if (!canAct) {
                this.nextTurn();
                return;
            }
            this.effectAnim = null;
            // With Config.clearCache set, ResourceCache is emptied before the action's resources
            // load.
            if (Config.clearCache) {
                ResourceCache.clear();
            }
            short skill = 0;
            String section = null;
            if (Config.forceGc) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                }
                catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
            // Sections come from roleStepText for a plain attack (by hero id), an item and the
            // kill action, and from the per-skill file for a skill.
            if (this.heroes[this.currentHeroIndex].actionType == 0) {
                section = TextUtil.extractSection(this.roleStepText, "role" + this.heroes[this.currentHeroIndex].id + ":", "role" + this.heroes[this.currentHeroIndex].id + "end");
            } else if (this.heroes[this.currentHeroIndex].actionType == 1) {
                short skillIndex;
                if ((skillIndex = SkillData.indexOf(skill = this.heroes[this.currentHeroIndex].skillId)) >= 0) {
                    String skillText = TextUtil.loadResourceText("/bin/sk" + SkillData.skillActionIds[skillIndex] + ".txt", true);
                    section = TextUtil.extractSection(skillText, "skill" + SkillData.skillActionIds[skillIndex] + ":", "skill" + SkillData.skillActionIds[skillIndex] + "End");
                }
            } else if (this.heroes[this.currentHeroIndex].actionType == 2) {
                skill = this.heroes[this.currentHeroIndex].skillId;
                section = TextUtil.extractSection(this.roleStepText, "itemDefaultAni:", "itemDefaultAniEnd");
            } else if (this.heroes[this.currentHeroIndex].actionType == 4) {
                section = TextUtil.extractSection(this.roleStepText, "kill:", "killEnd");
            }
            String effectFile = TextUtil.readString(section, "actEffect");
            if (effectFile != null && effectFile.toLowerCase().endsWith(".av")) {
                this.effectAnim = new PetSprite();
                short skillIndex;
                // For hero skills, a skillEffectFlips value of 1 keeps the effect unmirrored and
                // any other value mirrors it; other hero actions keep the sprite's default.
                if (this.heroes[this.currentHeroIndex].actionType == 1 && (skillIndex = SkillData.indexOf(skill)) >= 0) {
                    if (SkillData.skillEffectFlips[skillIndex] == 1) {
                        this.effectAnim.mirrored = false;
                    } else {
                        this.effectAnim.mirrored = true;
                    }
                }
                if (effectFile != null && effectFile.indexOf("/") < 0) {
                    this.effectAnim.loadAnimFileIndexed("/skill/" + effectFile, "/skill/pics", 0);
                } else {
                    String effectDir = effectFile.substring(0, effectFile.lastIndexOf(47) + 1);
                    this.effectAnim.loadAnimFileIndexed(effectFile, effectDir + "pics", 0);
                }
            }
            if (section != null) {
                this.actSteps = TextUtil.parseSectionShorts(section, "actStep:", "actStepEnd", "=");
                this.effectSteps = TextUtil.parseSectionShorts(section, "effectStep:", "effectStepEnd", "=");
                this.hitFrames = TextUtil.readByteArray(section, "moveBloodDisappear");
                if (this.hitFrames != null) {
                    if (this.actSteps != null && this.effectSteps != null) {
                        this.actionEndFrame = this.actSteps[this.actSteps.length - 1][0] < this.effectSteps[this.effectSteps.length - 1][0] ? this.effectSteps[this.effectSteps.length - 1][0] : this.actSteps[this.actSteps.length - 1][0];
                    } else if (this.actSteps != null) {
                        this.actionEndFrame = this.actSteps[this.actSteps.length - 1][0];
                    } else if (this.effectSteps != null) {
                        this.actionEndFrame = this.effectSteps[this.effectSteps.length - 1][0];
                    } else {
                        this.actionEndFrame = 10;
                    }
                }
            }
            // The hero is alive here because of the earlier check, so playback starts and stage 2
            // marks hero playback for paint.
            if (this.heroes[this.currentHeroIndex].stats[3] > 0) {
                this.frameCounter = 0;
                this.actionPlaying = true;
            } else {
                this.nextTurn();
            }
            this.battle.stage = 2;
        } else {
            // After the last entry in turnOrder, the round is handed to battle.nextRound.
            this.battle.nextRound();
        }
    }

    /**
     * Draws each living float text and nulls the slots that have died. When every slot is null,
     * the array is dropped, which the end check in paint relies on.
     */
    private void drawFloatTexts(Graphics g) {
        byte finished = 0;
        if (this.floatTexts != null) {
            for (byte i = 0; i < this.floatTexts.length; ++i) {
                if (this.floatTexts[i] != null) {
                    if (this.floatTexts[i].alive) {
                        this.floatTexts[i].render(g);
                    } else {
                        this.floatTexts[i] = null;
                        ++finished;
                    }
                } else {
                    ++finished;
                }
            }
            if (finished == this.floatTexts.length) {
                this.floatTexts = null;
            }
        }
    }

    /**
     * Keeps each dying enemy hidden while its animation draws and steps on even frames. A slot is
     * cleared on the last frame, and the array is dropped when all slots are clear.
     */
    private void drawDeathAnims(Graphics g) {
        byte finished = 0;
        if (this.deathAnims != null) {
            for (byte i = 0; i < this.deathAnims.length; ++i) {
                if (this.deathAnims[i] != null) {
                    if (this.deathAnims[i].getFrameIndex() < this.deathAnims[i].getCurrentFrameCount() - 1) {
                        this.enemies[i].sprite = null;
                        this.enemies[i].visible = false;
                        this.deathAnims[i].render(g);
                        if (GameScreen.instance.frameIndex % 2 == 0) {
                            this.deathAnims[i].nextFrame(false);
                        }
                    } else {
                        this.deathAnims[i] = null;
                        ++finished;
                    }
                } else {
                    ++finished;
                }
            }
            if (finished == this.deathAnims.length) {
                this.deathAnims = null;
            }
        }
    }

    /**
     * Compares every unit's hp and mp with its snapshot and adds float texts: type 4 for a dodge
     * by a living unit, type 3 for an hp change when the actor landed a critical, type 1 for other
     * hp changes, and type 2 for mp changes. The snapshot is then updated, so each hit frame shows
     * only its own change.
     */
    private void addStatusTexts(Hero actor) {
        for (byte i = 0; i < this.heroes.length; ++i) {
            short x = this.heroes[i].posX;
            short y = (short)(this.heroes[i].posY - this.heroes[i].height);
            if (this.heroes[i].dodged && this.heroes[i].stats[3] > 0) {
                this.addFloatText(x, y, (byte)4, 0);
                this.heroes[i].dodged = false;
            } else {
                // For example, prevHp 200 and current hp 162 give a float value of -38.
                int hpChange = this.heroes[i].stats[3] - this.heroes[i].prevHp;
                if (hpChange != 0) {
                    // The critical flag is used up by the first hp change found, so only one
                    // number per hit shows as critical.
                    if (actor.critical) {
                        this.addFloatText(x, y, (byte)3, hpChange);
                        actor.critical = false;
                    } else {
                        this.addFloatText(x, y, (byte)1, hpChange);
                    }
                }
                int mpChange = this.heroes[i].stats[4] - this.heroes[i].prevMp;
                // Mp changes are not shown when the actor used a skill, so a skill's own cost
                // never appears as a float text.
                if (mpChange != 0 && actor.actionType != 1) {
                    this.addFloatText(x, y, (byte)2, mpChange);
                }
            }
            this.heroes[i].prevHp = this.heroes[i].stats[3];
            this.heroes[i].prevMp = this.heroes[i].stats[4];
        }
        for (byte i = 0; i < this.enemies.length; ++i) {
            short x = this.enemies[i].posX;
            short y = (short)(this.enemies[i].posY - this.enemies[i].height);
            if (this.enemies[i].dodged && this.enemies[i].monster.stats[10] > 0) {
                this.addFloatText(x, y, (byte)4, 0);
                this.enemies[i].dodged = false;
            } else {
                int hpChange = this.enemies[i].monster.stats[10] - this.enemies[i].prevHp;
                if (hpChange != 0) {
                    if (actor.critical) {
                        this.addFloatText(x, y, (byte)3, hpChange);
                        actor.critical = false;
                    } else {
                        this.addFloatText(x, y, (byte)1, hpChange);
                    }
                }
                int mpChange = this.enemies[i].monster.stats[11] - this.enemies[i].prevMp;
                if (mpChange != 0 && actor.actionType != 1) {
                    this.addFloatText(x, y, (byte)2, mpChange);
                }
            }
            this.enemies[i].prevHp = this.enemies[i].monster.stats[10];
            this.enemies[i].prevMp = this.enemies[i].monster.stats[11];
        }
    }

    /**
     * The array grows by one slot per call, with the old entries copied into the new one.
     */
    private void addFloatText(int x, int y, byte type, int value) {
        if (this.floatTexts == null) {
            this.floatTexts = new DamageNumber[1];
            this.floatTexts[0] = new DamageNumber(x, y, type, value);
        } else {
            DamageNumber[] grown = new DamageNumber[this.floatTexts.length + 1];
            System.arraycopy(this.floatTexts, 0, grown, 0, this.floatTexts.length);
            grown[grown.length - 1] = new DamageNumber(x, y, type, value);
            this.floatTexts = grown;
        }
    }

    /**
     * Defeat panel. Outside scripted and story battles, it takes money and experience.
     */
    private void showDefeat(TextPanel panel) {
        Main.self.playMusic(GameSettings.loseMusic, 1, Config.musicVolume);
        if (this.battle.scripted || GameScreen.instance.infoScreen.scriptRunner.storyBattle) {
            if (GameScreen.instance.infoScreen.scriptRunner.mustLose) {
                panel.addWrappedText("\u6218\u6597\u7ed3\u675f", 17, 16315630);
            } else {
                panel.addWrappedText("\u6218\u6597\u5931\u8d25", 17, 16315630);
            }
        } else {
            // Money lost scales with the first hero's level: level 12 gives (12 + 2) * 10 = 140,
            // capped at the money held.
            int moneyLost = (this.heroes[0].stats[0] + this.heroes[0].stats[0] / 5) * 10;
            if (ItemBag.money > 0) {
                if (ItemBag.money > moneyLost) {
                    ItemBag.money -= moneyLost;
                } else {
                    moneyLost = ItemBag.money;
                    ItemBag.money = 0;
                }
            } else {
                moneyLost = 0;
            }
            panel.addWrappedText("\u6218\u6597\u5931\u8d25", 17, 16315630);
            panel.addWrappedText("\u635f\u5931\u91d1\u94b1 " + moneyLost, 17, 16315630);
            for (byte i = 0; this.heroes != null && i < this.heroes.length; ++i) {
                // Each hero loses experience scaled by its own level: level 12 gives (12 + 6) * 20
                // = 360, capped at the experience held, and a hero with none loses 0.
                int expLost = (this.heroes[i].stats[0] + this.heroes[i].stats[0] / 2) * 20;
                if (this.heroes[i].stats[1] > 0) {
                    if (this.heroes[i].stats[1] > expLost) {
                        this.heroes[i].stats[1] = this.heroes[i].stats[1] - expLost;
                    } else {
                        expLost = this.heroes[i].stats[1];
                        this.heroes[i].stats[1] = 0;
                    }
                } else {
                    expLost = 0;
                }
                panel.addWrappedText(this.heroes[i].name + "\u635f\u5931\u7ecf\u9a8c" + expLost, 17, 16315630);
            }
            panel.addWrappedText("\u56de\u7a0b", 17, 16315630);
        }
        // As with the victory panel, the panel shrinks to its content when that is under half the
        // screen.
        if (panel.contentHeight < GameScreen.instance.screenHeight / 2) {
            panel.resize(GameScreen.instance.screenWidth - 24, panel.contentHeight);
        }
    }
}
