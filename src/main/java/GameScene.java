import javax.microedition.lcdui.Graphics;

/** 游戏场景：地图和人物、行走、脚本、战斗、对话、章节、面板与画面效果 */
public final class GameScene {

    // 当前场景的入口点
    public static short[][] scenePath;
    // 确定键按下，检查脚下的非自动事件
    public static boolean eventActive;
    // 事件开始时主角停下
    public static boolean stopLeaderOnEvent = true;
    // 起飞或降落动作进行中
    public static boolean flying;
    // 在空中
    public static boolean aerial;
    // 场景已初始化；回主菜单时清除
    public static boolean active;
    /**
     * Set when a map-exit event starts; update() stands still while the closing wipe of that exit
     * is running.
     */
    public static boolean pendingSceneChange;

    // 2 为地图行走状态
    public byte gameState = 2;
    public EventRunner scriptRunner = new EventRunner();
    public GameWorld world;
    public boolean loading;
    public boolean redraw;
    // 读档时主角的位置，载入场景时使用
    public short[] pendingLoad;
    public boolean sceneChanged;
    public short[] sceneFlags;
    // 地图大小（像素）
    public int mapWidth;
    public int mapHeight;

    // 面板：0 地图，1 人物面板，5 商城
    public byte panelState;
    public ScreenManager rolePanel;
    // 商城或购买提示框，关闭时由它自己清空
    public Cache cachePanel;
    public boolean cacheMode;
    // 脚本打开的商店、升级页面
    public SettingsPage subPage;
    // 脚本的选项菜单；商店和强化页关闭时把它的选中项放回第一项
    public ChoiceMenu menu = new ChoiceMenu(null);
    public boolean menuActive;
    public boolean hintVisible;
    // 章节画面
    public ChapterScene chapterScene;

    public boolean boxSelected;
    public TreasureBox selectedBox;
    // 当前场景的宝箱
    public TreasureBox[] boxes;
    public boolean npcSelected;
    public Hero selectedHero;

    // 战斗
    public Battle battleInfo;
    public Hero leader;
    public boolean actionSelected;
    public SceneData stageData;
    public byte stageIndex;
    public short[][] enemyIdSets;
    public short[][] enemyRateSets;
    public String backgroundPath;
    // 战斗前队伍在地图上的位置，战斗结束时放回
    private short[][] mapSpots;
    public String[] spritePaths;
    public short[][] spritePositions;

    // 画面效果
    public WeatherEffect weather = new WeatherEffect();
    public byte savedWeather;
    public ShutterTransition letterbox = new ShutterTransition();
    public ScreenTransition transition = new ScreenTransition();
    public SpriteGroup spriteLayer = new SpriteGroup();
    public boolean useDisappear;
    public boolean moveLock;
    public boolean moving;
    public short[] moveParams;
    public PetSprite disappearAnim;
    public PetSprite effectAnim;
    public byte[] animLoops;
    public PetSprite[] animList;
    public boolean shaking;
    public boolean eventDone;

    // 结局
    public byte endingType;
    public byte endResult;
    public byte endPhase;

    // 镜头：focusLocked 为镜头已到达目标
    public short focusX;
    public short focusY;
    public byte focusMode;
    public boolean focusLocked = true;
    public boolean focusOn;
    public Hero focusHero;

    // 休息、黑屏
    public String restText;
    public long restDuration;
    public long restStart;
    public boolean resting;
    public String blackText;
    public long blackStart;
    public int blackDuration;
    public boolean blackScreen;

    /**
     * Starts the game once: settings, party, then the first scene (new game) or the saved one
     * (continue). Later calls while the scene is active do nothing.
     */
    public final void enter() {
        if (active) {
            return;
        }
        active = true;
        boolean newGame = Main.self.isnewGame;
        // Cleared here so that a continue later in the same session is not taken for a new game.
        Main.self.isnewGame = false;
        Main.self.iscontinueGame = false;
        // A game left or loaded from the role panel starts on the map.
        refresh();
        GameSettings.loadSettings();
        if (newGame) {
            RoleManager.loadGameData();
            short scene = GameSettings.defaultScene[0];
            byte entry = (byte) GameSettings.defaultScene[1];
            // The opening auto event, when set, also picks the first scene.
            if (GameSettings.defaultAutoEvent > 0) {
                GameSettings.currentAutoEvent = GameSettings.defaultAutoEvent;
                EventRunner.loadAutoEvents();
                EventRunner.autoMode = true;
                // Auto events are numbered from 1, so event n is autoEvents[n - 1]; its focus[0]
                // is taken as the scene to open.
                scene = EventRunner.autoEvents[GameSettings.currentAutoEvent - 1].focus[0];
                entry = 1;
            }
            SceneData.changeScene(scene, entry);
            if (GameSettings.defaultChapter > 0) {
                setChapter(GameSettings.defaultChapter);
            }
        } else {
            // The tables as on a new game; the slot then replaces the new game's state, and the party is the
            // slot's, each role from its saved snapshot.
            RoleManager.loadGameData();
            ItemBag.reset();
            SaveManager.loadSlot(Main.self.loadIndex);
            // A slot with no party ids adds no roles here.
            for (int i = 0; ItemBag.partyRoleIds != null && i < ItemBag.partyRoleIds.length; i++) {
                RoleManager.addRole(GameData.loadRole(ItemBag.partyRoleIds[i]));
            }
            // Element 0 of sceneObjects is the leader, so the loaded party must have at least one
            // member.
            SpriteData saved = RoleManager.findSavedRole(ItemBag.sceneObjects[0].id, "GameScene");
            if (saved != null) {
                pendingLoad = new short[] {saved.originX, saved.originY};
            }
            SceneData.changeScene(GameSettings.currentSceneId, (byte) 0);
        }
    }

    /**
     * Loads the scene GameSettings.currentSceneId from /bin/s<id>.txt: map, NPCs, encounter table
     * and events. Mode 1 places the leader at pendingLoad, otherwise at SceneData.currentPath.
     */
    public final void loadScene(byte mode) {
        loading = true;
        short scene = GameSettings.currentSceneId;
        String file = "/bin/s" + scene + ".txt";
        String text = TextUtil.loadResourceText(file, true);
        world = new GameWorld();
        world.loadMap("/map/" + TextUtil.readString(text, "map"));
        world.loadPictures("/map/pictures");
        // Without a map picture the map is one screen large, so viewOrigin always gives 0 and the
        // view never scrolls.
        mapWidth = world.mapImage != null ? world.mapImage.getWidth() : GameScreen.instance.screenWidth;
        mapHeight = world.mapImage != null ? world.mapImage.getHeight() : GameScreen.instance.screenHeight;

        Hero lead = ItemBag.sceneObjects[0];
        // pendingLoad is used once and cleared, so a later reload places the leader by currentPath
        // again.
        if (mode == 1 && pendingLoad != null) {
            lead.setPosition(pendingLoad[0], pendingLoad[1]);
            pendingLoad = null;
        } else if (SceneData.currentPath != null) {
            lead.setPosition(SceneData.currentPath[0], SceneData.currentPath[1]);
            // A path entry is x, y and an optional third value for the facing.
            if (SceneData.currentPath.length > 2) {
                lead.setDirection(SceneData.currentPath[2]);
            }
        }
        // Every party member is marked 1; map NPCs are marked 2, and the walking, talking and
        // landing checks tell them apart by this.
        for (int i = 0; i < ItemBag.sceneObjects.length; i++) {
            ItemBag.sceneObjects[i].heroType = 1;
        }
        // The trail is created only once and kept for the following scenes.
        if (lead.trail == null) {
            lead.initTrail();
        }
        lead.reset();
        RoleManager.updateFollowers();
        world.setParty(ItemBag.sceneObjects);

        // NPC rows: role id, x, y, facing
        String[][] npcs = TextUtil.parseTable(text, "npc:", "npcEnd", "\t");
        // npcs is null when the file has no npc table, and then no NPC is placed.
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            // A role who joined the party walks with it, not at his old spot.
            if (findMember(TextUtil.parseShort(npcs[i][0])) != null) {
                continue;
            }
            Hero npc = GameData.loadRole(TextUtil.parseShort(npcs[i][0]));
            if (npc != null) {
                npc.heroType = 2;
                // A scene's own NPC: 换动作 may change its action.
                npc.mainFlag = 1;
                npc.setPosition(TextUtil.parseShort(npcs[i][1]), TextUtil.parseShort(npcs[i][2]));
                npc.setDirection(TextUtil.parseByte(npcs[i][3]));
                world.addHero(npc);
            }
        }

        loadBoxes(scene);

        // A scene without an enemy list has no random battles, because walking only rolls for one
        // when stageData is set.
        stageData = null;
        short[] enemies = TextUtil.readShortArray(text, "enemy");
        if (enemies != null) {
            stageData = new SceneData();
            stageData.enemyIds = enemies;
            stageData.enemyRates = TextUtil.readShortArray(text, "enemyRate");
        }

        scriptRunner.loadSceneEvents(file, GameSettings.currentPhase);
        scriptRunner.loadMapEvents(scene);
        playSceneMusic();

        focusOn = false;
        focusLocked = true;
        // Example: screen 240, map 640; a leader at x 100 gives max(0, min(-20, 400)) = 0, a
        // leader at x 600 gives min(480, 400) = 400.
        world.viewX = (short) viewOrigin(lead.posX, mapWidth, GameScreen.instance.screenWidth);
        world.viewY = (short) viewOrigin(lead.posY, mapHeight, GameScreen.instance.screenHeight);
        transition.startOpen();

        // An auto event waits for the scene it switched to.
        if (EventRunner.autoMode && EventRunner.autoEvents != null) {
            // Cleared before the event starts, so the auto event runs once and not again on the
            // next scene load.
            EventRunner.autoMode = false;
            scriptRunner.startEvent(EventRunner.autoEvents[GameSettings.currentAutoEvent - 1]);
        }
        loading = false;
    }

    /**
     * The chests of treasureBox.txt lying in the scene. Row: scene, chest id, type (1 opens only with
     * paid feature 8), x,y, animated (1: /sys/box.av, else the closed/open picture /sys/box.png), and
     * the contents as task.txt rewards kind,id,count: 2 silver (id = amount), 3 item, 4 equipment,
     * 5 material. A chest opened before (openedChests) stays open and empty.
     */
    private void loadBoxes(short scene) {
        // Rebuilt for every scene; stays null when no chest lies in it.
        boxes = null;
        TreasureBox.loadBoxData();
        for (int i = 0; TreasureBox.sceneIds != null && i < TreasureBox.sceneIds.length; i++) {
            if (TreasureBox.sceneIds[i] != scene) {
                continue;
            }
            TreasureBox box;
            if (TreasureBox.animatedFlags[i] != 0) {
                PetSprite anim = new PetSprite();
                anim.loadAnimFileIndexed("/sys/box.av", "/sys/pics", 0);
                box = new TreasureBox(anim);
            } else {
                box = new TreasureBox(ResourceCache.loadImage("/sys/box.png"));
            }
            box.boxId = TreasureBox.boxIds[i];
            box.lockType = TreasureBox.lockTypes[i];
            box.setPosition(TreasureBox.positions[i][0], TreasureBox.positions[i][1]);
            short[][] contents = TreasureBox.contents[i];
            if (TextUtil.contains(ItemBag.openedChests, box.boxId)) {
                box.state = 1;
                contents = null;
            }
            for (int j = 0; contents != null && j < contents.length; j++) {
                // A content row is kind, id, count; the stored row keeps id and count.
                short[] row = new short[] {contents[j][1], contents[j][2]};
                if (contents[j][0] == 2) {
                    // For silver the id column is the amount, and several silver rows add up.
                    box.silver += contents[j][1];
                } else if (contents[j][0] == 3) {
                    box.items = TextUtil.append(box.items, row);
                } else if (contents[j][0] == 4) {
                    box.equipment = TextUtil.append(box.equipment, row);
                } else if (contents[j][0] == 5) {
                    box.materials = TextUtil.append(box.materials, row);
                }
            }
            // The array grows by one per chest, keeping the table order.
            TreasureBox[] grown = new TreasureBox[boxes == null ? 1 : boxes.length + 1];
            if (boxes != null) {
                System.arraycopy(boxes, 0, grown, 0, boxes.length);
            }
            grown[grown.length - 1] = box;
            boxes = grown;
        }
    }

    public final void reload() {
        loadScene((byte) 0);
    }

    /** Plays the scene's music: scene.txt names an entry of the gameSet music list. */
    private void playSceneMusic() {
        short idx = SceneData.findDataIndex(GameSettings.currentSceneId);
        if (idx >= 0 && SceneData.musicIndexes != null && idx < SceneData.musicIndexes.length) {
            Main.self.playMusic(GameSettings.musicList[SceneData.musicIndexes[idx]], -1, Config.musicVolume);
        }
    }

    /** Left or top of the view that centres p, kept inside the map. */
    private static int viewOrigin(int p, int mapSize, int screenSize) {
        // Example: p 100, screen 240, map 640 gives max(0, min(-20, 400)) = 0. A map smaller than
        // the screen makes mapSize - screenSize negative, so the result is 0.
        return Math.max(0, Math.min(p - screenSize / 2, mapSize - screenSize));
    }

    private static boolean finished(PetSprite anim) {
        // An animation counts as finished once it shows its last frame, index count - 1.
        return anim.getFrameIndex() >= anim.getCurrentFrameCount() - 1;
    }

    /** A waiting script step may go on only when nothing it started is still showing or moving. */
    private boolean busy() {
        // Each of these is something a script step may have started: a dialog, menu, page, battle,
        // animation, pause or camera move still on its way.
        if (GameScreen.instance.dialogShowing || menuActive || cachePanel != null || subPage != null || chapterScene != null
                || battleInfo != null || moving || effectAnim != null || animList != null || spriteLayer.sprites != null
                || resting || blackScreen || !focusLocked) {
            return true;
        }
        for (int i = 0; world.sprites != null && i < world.sprites.length; i++) {
            if (world.sprites[i] != null && (world.sprites[i].moving || world.sprites[i].animating)) {
                return true;
            }
        }
        return false;
    }

    /** One map frame: script, characters, effects, camera, walking and event triggers. */
    private void update() {
        // While a battle, chapter card, panel or page is open, the map, its scripts and its timers
        // all stand still.
        if (loading || world == null || battleInfo != null || chapterScene != null || panelState != 0
                || subPage != null || cachePanel != null) {
            return;
        }
        // A map exit's 换场景 waits until the closing wipe has covered the screen.
        if (pendingSceneChange && transition.isActive()) {
            return;
        }
        scriptRunner.update();
        world.update();
        Hero lead = ItemBag.sceneObjects[0];
        // 加入: an NPC that has walked up to the party joins it.
        for (int i = 0; world.sprites != null && i < world.sprites.length; i++) {
            Hero h = world.sprites[i];
            // A joining NPC is taken into the party only after it has stopped walking.
            if (h != null && h.heroType == 2 && h.inTeam && !h.moving) {
                h.heroType = 1;
                EventRunner.placeCharacter(h);
            }
        }
        long now = System.currentTimeMillis();

        // Take-off or landing ends with its action; a landing puts the leader back on the ground.
        if (flying && lead.sprite != null && finished(lead.sprite)) {
            flying = false;
            if (lead.sprite.getAnimIndex() == 9) {
                lead.setSpot(lead.posX, lead.posY, lead.direction);
            }
        }
        // The teleport itself happens only after the vanishing animation has played to its end;
        // moveParams then holds the four values for moveCharacter.
        if (disappearAnim != null) {
            if (finished(disappearAnim)) {
                disappearAnim = null;
                moving = false;
                // Reset so that a later mode-0 teleport moves at once.
                useDisappear = false;
                EventRunner.moveCharacter(moveParams[0], moveParams[1], moveParams[2], moveParams[3]);
                moveParams = null;
            } else {
                disappearAnim.nextFrame(false);
            }
        }
        if (effectAnim != null) {
            if (finished(effectAnim)) {
                effectAnim = null;
                // 载入人物: the character appears where the animation played.
                if (moveParams != null) {
                    Hero hero = GameData.loadRole(moveParams[0]);
                    if (hero != null) {
                        hero.heroType = 2;
                        hero.setPosition(moveParams[1], moveParams[2]);
                        hero.setDirection(moveParams[3]);
                        world.addHero(hero);
                    }
                    moveParams = null;
                }
            } else {
                effectAnim.nextFrame(false);
            }
        }
        if (animList != null) {
            // animLoops[i] is the number of plays still left for animList[i]; an entry at 0 is no
            // longer advanced or drawn. Example: 2 plays the animation twice, rewinding to frame 0
            // in between.
            boolean playing = false;
            for (int i = 0; i < animList.length; i++) {
                if (animLoops[i] > 0) {
                    if (finished(animList[i])) {
                        animLoops[i]--;
                        animList[i].setFrameIndex(0);
                    } else {
                        animList[i].nextFrame(false);
                    }
                    playing = playing || animLoops[i] > 0;
                }
            }
            // The list is dropped only when every entry has run out, which also ends the wait in
            // busy().
            if (!playing) {
                animList = null;
                animLoops = null;
            }
        }
        // Rest and black screen end by wall-clock time, so they keep counting while frames are
        // slow.
        if (resting && now - restStart > restDuration) {
            resting = false;
        }
        if (blackScreen && now - blackStart > blackDuration) {
            blackScreen = false;
        }

        // Camera: a fixed point, a followed hero, or the leader; it moves up to 8 px a frame.
        int tx = lead.posX;
        int ty = lead.posY;
        if (focusOn && focusMode == 0) {
            tx = focusX;
            ty = focusY;
        } else if (focusOn && focusHero != null) {
            tx = focusHero.posX;
            ty = focusHero.posY;
        }
        tx = viewOrigin(tx, mapWidth, GameScreen.instance.screenWidth);
        ty = viewOrigin(ty, mapHeight, GameScreen.instance.screenHeight);
        world.viewX += Math.max(-8, Math.min(8, tx - world.viewX));
        world.viewY += Math.max(-8, Math.min(8, ty - world.viewY));
        if (world.viewX == tx && world.viewY == ty) {
            focusLocked = true;
        }

        // A waiting script goes on only in a frame in which nothing it started is still busy.
        if (scriptRunner.running && scriptRunner.waiting && !busy()) {
            scriptRunner.advanceStep(0);
        }
        // A held quest whose goal is now met (or no longer met) changes its status; met says "有任务完成!".
        for (int i = 0; !scriptRunner.running && !GameScreen.instance.dialogShowing && ItemBag.acceptedTasks != null && i < ItemBag.acceptedTasks.length; i++) {
            // Status 1 marks a quest whose goal is not met; the status is refreshed whenever it
            // disagrees with isComplete().
            if ((ItemBag.acceptedTasks[i].status == 1) == ItemBag.acceptedTasks[i].isComplete()) {
                ItemBag.acceptedTasks[i].refreshStatus();
            }
        }

        // Walking: one 16 px step per press or while an arrow key is held.
        if (!scriptRunner.running && !GameScreen.instance.dialogShowing && !menuActive && !moveLock && !flying && !lead.moving) {
            // When several arrows are held, key 1 wins over 6, 6 over 2 and 2 over 5. Directions
            // are 0 down, 1 up, 2 left and 3 right, as the offsets below show.
            byte dir = -1;
            int[] keys = GameScreen.instance.pressedKeys;
            if (TextUtil.contains(keys, 1)) {
                dir = 1;
            } else if (TextUtil.contains(keys, 6)) {
                dir = 0;
            } else if (TextUtil.contains(keys, 2)) {
                dir = 2;
            } else if (TextUtil.contains(keys, 5)) {
                dir = 3;
            }
            if (dir >= 0) {
                lead.setDirection(dir);
                int nx = lead.posX + (dir == 2 ? -16 : dir == 3 ? 16 : 0);
                int ny = lead.posY + (dir == 1 ? -16 : dir == 0 ? 16 : 0);
                // A step that would leave the map only turns the leader; the bounds 0..mapWidth
                // and 0..mapHeight include the edge itself.
                if (nx >= 0 && ny >= 0 && nx <= mapWidth && ny <= mapHeight) {
                    lead.walk(16, lead.speed);
                    // Each step taken where the scene has an enemy list rolls randomInt(0, 49); a
                    // 0 starts a random battle, and the rest of this frame is skipped.
                    if (stageData != null && GameScreen.randomInt(0, 49) == 0) {
                        startBattle(null, 0);
                        return;
                    }
                }
            }
        }

        // The NPC next to the leader is the one the OK key talks to.
        npcSelected = false;
        selectedHero = null;
        for (int i = 0; world.sprites != null && i < world.sprites.length; i++) {
            Hero h = world.sprites[i];
            if (h != null && h.heroType == 2 && h.visible && Math.abs(h.posX - lead.posX) <= 24 && Math.abs(h.posY - lead.posY) <= 24) {
                npcSelected = true;
                selectedHero = h;
            }
        }

        // A closed chest next to the leader is the one the OK key opens.
        boxSelected = false;
        selectedBox = null;
        for (int i = 0; boxes != null && i < boxes.length; i++) {
            if (boxes[i].state == 0 && Math.abs(boxes[i].posX - lead.posX) <= 24 && Math.abs(boxes[i].posY - lead.posY) <= 24) {
                boxSelected = true;
                selectedBox = boxes[i];
            }
        }

        // A 16×16 box centred on the leader is what touches events and exits.
        short[] rect = new short[] {(short) (lead.posX - 8), (short) (lead.posY - 8), 16, 16};
        // The OK-key request holds for one frame; only the first enabled, not completed, non-auto
        // event under the leader starts.
        if (eventActive) {
            eventActive = false;
            for (int i = 0; scriptRunner.sceneEvents != null && i < scriptRunner.sceneEvents.length; i++) {
                GameEvent ev = scriptRunner.sceneEvents[i];
                if (!ev.auto && ev.enable && !GameEvent.isCompleted(ev.id) && TextUtil.rectsIntersect(ev.area[0], ev.area[1], ev.area[2], ev.area[3], rect[0], rect[1], rect[2], rect[3])) {
                    scriptRunner.startEvent(ev);
                    break;
                }
            }
        }
        scriptRunner.handleTouch(rect);
        // started is true when no script ran before the exit check, so the wipe is only started by
        // an exit that began a new event this frame.
        boolean started = !scriptRunner.running;
        scriptRunner.handleExitTouch(rect);
        if (started && scriptRunner.running && scriptRunner.currentEvent == scriptRunner.hitEvent) {
            pendingSceneChange = true;
            transition.startClose();
        }
    }

    public final void paintContent(Graphics g) {
        update();
        int w = GameScreen.instance.getWidth();
        int h = GameScreen.instance.getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (battleInfo != null) {
            battleInfo.render(g);
        } else if (world != null && !loading) {
            int ox = world.viewX;
            int oy = world.viewY;
            if (shaking) {
                ox += GameScreen.randomInt(-3, 3);
                oy += GameScreen.randomInt(-3, 3);
            }
            // Map layers are drawn in map coordinates and the shift is undone below; weather,
            // letterbox, overlays and text are drawn in screen coordinates.
            g.translate(-ox, -oy);
            for (int i = 0; boxes != null && i < boxes.length; i++) {
                boxes[i].render(g);
            }
            world.paint(g);
            spriteLayer.render(g, 0, 0);
            spriteLayer.removeDead();
            if (disappearAnim != null) {
                disappearAnim.render(g);
            }
            if (effectAnim != null) {
                effectAnim.render(g);
            }
            for (int i = 0; animList != null && i < animList.length; i++) {
                if (animLoops[i] > 0) {
                    animList[i].render(g);
                }
            }
            if (Config.showDebug) {
                scriptRunner.paint(g);
            }
            g.translate(ox, oy);
            if (SettingsPage.weatherOn) {
                // The weather in use is copied on every frame it is drawn.
                savedWeather = weather.weatherType;
                weather.setOffset(ox, oy);
                weather.paint(g);
            }
            if (letterbox.running) {
                letterbox.draw(g);
            }
            if (resting || blackScreen) {
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                g.setColor(0xFFFFFF);
                g.drawString(resting ? restText : blackText, w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
            }
            if (hintVisible) {
                g.setColor(0xFFFF00);
                g.drawString("任务更新", w - 2, 2, Graphics.TOP | Graphics.RIGHT);
            }
            if (menuActive && menu != null) {
                menu.paint(g);
            }
        }
        if (panelState == 1 && rolePanel != null) {
            rolePanel.paint(g);
        }
        if (subPage != null) {
            subPage.paintContent(g);
        }
        // While a chapter card is shown it covers the screen, and the transition is not drawn.
        if (chapterScene != null) {
            chapterScene.paint(g);
        } else if (transition.isActive()) {
            transition.draw(g);
        }
        if (cachePanel != null) {
            cachePanel.paint(g);
        }
    }

    public final void onKey(int key) {
        // Keys go to the topmost open layer only; the map sees a key only when no page, battle,
        // card or panel is open.
        if (cachePanel != null) {
            cachePanel.handleKey(key);
        } else if (battleInfo != null) {
            battleInfo.handleInput(key);
        } else if (chapterScene != null) {
            chapterScene.handleKey(key);
        } else if (subPage != null) {
            subPage.onKey(key);
        } else if (panelState == 1 && rolePanel != null) {
            rolePanel.handleKey(key);
        } else {
            // Key 8 checks the ground for an event only when no NPC or chest is in reach and no
            // script runs.
            if (key == 8 && !npcSelected && !boxSelected && !scriptRunner.running) {
                eventActive = true;
            }
            Quest.handleKey(key);
        }
    }

    /** Party member by role id. */
    public static Hero findMember(short roleId) {
        // The first member with the id is returned.
        for (int i = 0; ItemBag.sceneObjects != null && i < ItemBag.sceneObjects.length; i++) {
            if (ItemBag.sceneObjects[i].id == roleId) {
                return ItemBag.sceneObjects[i];
            }
        }
        return null;
    }

    public static Hero getMainHero() {
        return ItemBag.sceneObjects != null ? ItemBag.sceneObjects[0] : null;
    }

    /** Flight is allowed in scenes whose scene.txt flag column is 1. */
    public static boolean canFly() {
        short idx = SceneData.findDataIndex(GameSettings.currentSceneId);
        return idx >= 0 && SceneData.flightFlags != null && idx < SceneData.flightFlags.length && SceneData.flightFlags[idx] == 1;
    }

    /** Landing needs a scene that allows flight and a spot that no other character stands on. */
    public static boolean canLand() {
        Hero lead = getMainHero();
        GameWorld map = GameWorld.current;
        for (int i = 0; map != null && map.sprites != null && i < map.sprites.length; i++) {
            Hero h = map.sprites[i];
            // Landing is refused when an NPC stands within 16 px on both axes, closer than the 24
            // px reach used for talking.
            if (h != null && h.heroType == 2 && h.visible && Math.abs(h.posX - lead.posX) < 16 && Math.abs(h.posY - lead.posY) < 16) {
                return false;
            }
        }
        return canFly();
    }

    /** Character on the map by role id, or a party member; null if none. */
    public final Hero findHero(short id) {
        for (int i = 0; world != null && world.sprites != null && i < world.sprites.length; i++) {
            if (world.sprites[i] != null && world.sprites[i].id == id) {
                return world.sprites[i];
            }
        }
        return findMember(id);
    }

    /** 对话: tokens[start] is the speaker's role id (0 for none), tokens[start+1] the text. */
    public final void showDialog(String[] tokens, int start) {
        String text = tokens[start + 1];
        String face = null;
        short roleIdx = GameData.findRoleIndex(TextUtil.parseShort(tokens[start]));
        if (roleIdx >= 0) {
            text = GameData.roleNames[roleIdx] + "：" + text;
            if ((face = GameData.roleFaces[roleIdx]) != null && face.indexOf("/") < 0) {
                face = "/face/" + face;
            }
        }
        GameScreen.instance.showMessageWithPic(text, face);
        // The fast message speed closes the dialog on its own, as it does other messages.
        if (SettingsPage.speedFast) {
            GameScreen.instance.dialog.setTimeout(500);
        }
    }

    /** Battle against the listed enemy ids, or a random group of the scene when none are listed. */
    public final void startBattle(String[] tokens, int start) {
        battleInfo = new Battle();
        // A script battle (战斗, 剧情战斗, 必败战斗) cannot be fled, and losing it costs nothing.
        battleInfo.scripted = tokens != null;
        // The party stands at its battle places during the battle.
        mapSpots = new short[ItemBag.sceneObjects.length][];
        for (int i = 0; i < mapSpots.length; i++) {
            Hero hero = ItemBag.sceneObjects[i];
            mapSpots[i] = new short[] {hero.posX, hero.posY, hero.width, hero.height};
        }
        // Every token from start onward is an enemy id; with no tokens the list stays unset and
        // the battle uses the scene's enemies.
        for (int i = start; tokens != null && i < tokens.length; i++) {
            battleInfo.enemyIds = TextUtil.append(battleInfo.enemyIds, TextUtil.parseShort(tokens[i]));
        }
        short idx = SceneData.findDataIndex(GameSettings.currentSceneId);
        if (idx >= 0 && SceneData.battleMapIndexes != null && idx < SceneData.battleMapIndexes.length && GameSettings.battleMaps != null) {
            // Column 1 of the scene's battleMaps row is the background path; when the scene has no
            // entry, the path of the previous battle stays.
            backgroundPath = GameSettings.battleMaps[SceneData.battleMapIndexes[idx]][1];
        }
        battleInfo.start();
    }

    public final void endBattle() {
        battleInfo.release();
        battleInfo = null;
        // Bounded by both lengths, so a party that changed size during the battle cannot index
        // past either array.
        for (int i = 0; i < mapSpots.length && i < ItemBag.sceneObjects.length; i++) {
            Hero hero = ItemBag.sceneObjects[i];
            hero.setPosition(mapSpots[i][0], mapSpots[i][1]);
            hero.width = mapSpots[i][2];
            hero.height = mapSpots[i][3];
        }
        // The story-battle flags hold for one battle only.
        scriptRunner.mustLose = false;
        scriptRunner.storyBattle = false;
        playSceneMusic();
    }

    /** Reloads the scene after a lost battle sent the party home; the party comes back to life. */
    public final void refreshScene() {
        for (int i = 0; i < ItemBag.sceneObjects.length; i++) {
            revive(ItemBag.sceneObjects[i].id);
        }
        SceneData.changeScene(GameSettings.currentSceneId, GameSettings.entryPoint);
    }

    /** 复活人物: a party member back to full life. */
    public final void revive(int id) {
        Hero hero = findMember((short) id);
        if (hero != null) {
            hero.stats[3] = hero.getAttribute((byte) 0);
        }
    }

    /** 删除人物: takes a character off the map at once. */
    public final void removeHero(short id) {
        Hero hero = findHero(id);
        if (hero != null) {
            world.removeHero(hero);
            // The map's sprite array is compacted right after the removal.
            world.compact();
        }
    }

    /** After 离开: a map character no longer in the party becomes an NPC, and the followers close up. */
    public final void refreshParty() {
        for (int i = 0; world.sprites != null && i < world.sprites.length; i++) {
            if (world.sprites[i].heroType == 1 && findMember(world.sprites[i].id) == null) {
                world.sprites[i].heroType = 2;
                world.sprites[i].inTeam = false;
            }
        }
        RoleManager.updateFollowers();
    }

    public final void openChoice() {
        // The menu starts again on its first entry.
        menu.setSelected(0);
    }

    /** 章节: the chapter card from /bin/chapter.txt; nothing happens if the chapter is missing. */
    public final void setChapter(byte n) {
        ChapterScene chapter = new ChapterScene();
        // chapterScene is set only when the chapter loads, so a missing chapter leaves the map
        // running and opens no transition.
        if (chapter.startChapter("/bin/chapter.txt", n)) {
            chapterScene = chapter;
            transition.startOpen();
        }
    }

    public final void setState(byte state) {
        gameState = state;
    }

    /** 结局: the screen closes, then the game returns to the title menu. */
    public final void endGame() {
        transition.setType(0);
        transition.startClose();
    }

    public final void transitionFinished() {
        // Only the end of the game, phase 3, acts on a finished transition; other transitions end
        // here with no effect.
        if (endPhase == 3) {
            endPhase = 0;
            Main.self.stopMusic();
            Main.self.showMenu();
            active = false;
            GameSettings.resetSettings();
        }
    }

    public final void buy(String kind, int shopId, String shopName) {
        ShopScreen shop = new ShopScreen();
        // "买道具" gives shop type 1, "买装备" type 2, and any other kind type 3.
        shop.shopType = (byte) (kind.equals("买道具") ? 1 : kind.equals("买装备") ? 2 : 3);
        // The id is cast to byte, so only ids in -128..127 keep their value.
        shop.shopId = (byte) shopId;
        subPage = shop;
    }

    public final void upgradeEquip() {
        subPage = new EnhanceScreen();
    }

    public final void onTaskChanged(int taskId) {
        hintVisible = true;
    }

    /** Drops the script-opened page before another panel opens. */
    public final void resetPanels() {
        subPage = null;
    }

    /** Back to the map after a panel or page closes. */
    public final void refresh() {
        panelState = 0;
    }
}
