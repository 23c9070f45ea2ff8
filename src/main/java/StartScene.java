/*
 * Drives the title scene through a state machine held in state: 1 shows the loading screen, 2 the
 * animated cover and menu, 3 a sub-page for loading a save, settings, help or about, 4 the
 * scrolling opening story and 5 a press-any-key prompt. enterLoading must come first because
 * loadResources writes progress into the loading screen it creates. loadResources then loads
 * images, story text and music and switches to the menu. Each frame paintFrame advances the story
 * scroll and calls paintContent, while onKey moves between states, using menuIndex to choose the
 * sub-page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 主开始页面场景类
 * 管理游戏启动时的加载、故事背景显示
 * 以及主菜单(新游戏/继续游戏/设置/帮助/关于)
 */
public final class StartScene extends SettingsPage {

    /** 当前页面状态 */
    private byte state;

    /** 菜单当前选中项索引 */
    private byte menuIndex;

    /** 菜单项总数 (新游戏/继续游戏/设置/帮助/关于/退出) */
    private byte itemCount = 6;

    /** 存档槽位选中索引 */
    private byte saveSlot;

    /** 帮助文本内容 */
    private String helpText;

    /** 关于页面文本内容 */
    private String aboutText;

    /** 开场故事文本内容 */
    private String storyText;

    /** 开场故事分行后的文本行数组 */
    private String[] storyLines;

    /** 文本滚动Y偏移 (从底部向上滚动) */
    private short scrollY;

    /** 文本起始X偏移 (固定为10) */
    private short textX;

    /** 文本滚动速度系数 */
    private byte scrollSpeed;

    /** 文本滚动终止位置 */
    private short scrollLimit;

    /** 选项遮罩显示宽度进度 (从0逐步增加到full) */
    private short revealWidth = 0;

    /** 菜单选项图片精灵表 */
    private Image selectImage;

    /** 选项遮罩图片 */
    private Image maskImage;

    /** 背景图片 */
    private Image backgroundImage;

    /** 封面动画精灵 */
    private PetSprite coverAnim;

    /** 帮助/关于页面的文本列表控件 */
    private TextPanel textPanel = new TextPanel(5, (byte) 1, (byte) 0);

    /** 加载屏幕控制器 */
    private LoadingScreen loadingScreen;

    /**
     * 构造开始场景
     * 如果有平台名称配置则追加菜单项
     */
    public StartScene() {
        // A non-empty Config2.addMenu raises itemCount to 7, which lets menuIndex reach 6, the
        // extra entry that opens Config2.addMenuLink.
        if (Config2.addMenu != null && !Config2.addMenu.equals("")) {
            itemCount++;
        }
    }

    /**
     * 进入加载流程
     * 创建LoadingScreen并启动加载
     */
    public final void enterLoading() {
        loadingScreen = new LoadingScreen();
        // State 1 makes paintContent draw this loading screen until loadResources finishes and
        // clears it.
        state = 1;
        loadingScreen.start();
    }

    /**
     * 更新滚动速度：按键6或8按下时加速
     */
    private void updateScrollSpeed() {
        // Only the story state reacts: holding key 6 or 8 moves the text 30 pixels per frame
        // instead of 6, since paintFrame subtracts 3 * scrollSpeed.
        if (state == 4) {
            if (TextUtil.contains(GameScreen.instance.pressedKeys, 6) || TextUtil
                    .contains(GameScreen.instance.pressedKeys, 8)) {
                scrollSpeed = 10;
            } else {
                scrollSpeed = 2;
            }
        }
    }

    /**
     * 渲染场景内容
     * 状态1显示加载画面
     * 状态2显示封面动画和菜单选项
     * 状态3显示读档/设置/帮助/关于子页面
     * 状态4显示滚动的开场故事
     * 状态5显示"按任意键开始"提示
     */
    public final void paintContent(Graphics graphics) {
        int panelWidth;

        if (state == 1) {
            if (loadingScreen != null) {
                // Nothing is drawn in state 1 until the loading screen is visible. Once
                // loadResources clears loadingScreen, this branch draws nothing.
                if (!loadingScreen.visible) {
                    return;
                }

                loadingScreen.paint(graphics);
                return;
            }
        } else if (state == 2) {
            if (coverAnim != null) {
                coverAnim.render(graphics);

                // The cover animation advances on even frames only, so it plays at half the frame
                // rate.
                if (GameScreen.instance.frameIndex % 2 == 0) {
                    coverAnim.nextFrame(true);
                }
            }

            // The extra entry has no row in the select sheet, so it is drawn as outlined text
            // instead of the mask and label.
            if (menuIndex == 6) {
                TextUtil.drawOutlinedText(graphics, "更多精彩", GameScreen.instance.screenWidth / 2, GameScreen.instance.screenHeight * 9 / 10 - 10, 803702, 14607597, 33);
            } else {
                // The clip widens by 15 pixels per frame from the left edge of the centered mask,
                // wiping it in; a 90-pixel mask reaches full width after six increments, and only
                // then is the label drawn. Moving the cursor resets revealWidth, which replays the
                // wipe.
                graphics.setClip(GameScreen.instance.screenWidth / 2 - maskImage.getWidth() / 2, 0, revealWidth, GameScreen.instance.screenHeight);
                graphics.drawImage(maskImage, GameScreen.instance.screenWidth / 2 + 10, GameScreen.instance.screenHeight * 9 / 10, 33);
                // Restores the full-screen clip so the label and later drawing are not cut off.
                graphics.setClip(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);

                if (revealWidth >= maskImage.getWidth()) {
                    // The select sheet holds the six labels 0-5 in equal rows and menuIndex picks
                    // the row. A 120-pixel-tall sheet gives 20-pixel rows.
                    TextUtil.drawFrame(graphics, selectImage, selectImage.getWidth(), selectImage.getHeight() / 6, menuIndex, GameScreen.instance.screenWidth / 2, GameScreen.instance.screenHeight * 9 / 10 - 10, 33, 0);
                } else {
                    revealWidth += 15;
                }
            }
        } else {
            if (state == 3) {
                paintBackground(graphics);

                // Only the load and settings pages draw the centered background picture.
                if (menuIndex == 1 || menuIndex == 2) {
                    graphics.drawImage(backgroundImage, GameScreen.instance.screenWidth / 2, GameScreen.instance.screenHeight / 2, 3);
                }

                paintBottomBar(graphics);

                // Settings, help and about use soft-key variant 2; the load page uses the default
                // soft keys.
                if ((!(menuIndex == 3) && !(menuIndex == 4) && !(menuIndex == 2))) {
                    Draw.drawSoftKeys(graphics);
                } else {
                    Draw.drawSoftKeys(graphics, (byte) 2);
                }

                if (menuIndex == 1) {
                    paintTitleText(graphics, "读取记录");
                    paintSaveSlots(graphics, saveSlot);
                } else if (menuIndex == 2) {
                    paintTitleText(graphics, "游戏设置");
                    paintSettings(graphics);
                } else if (menuIndex == 3 || menuIndex == 4) {
                    if (menuIndex == 3) {
                        paintTitleText(graphics, "游戏帮助");
                    } else {
                        paintTitleText(graphics, "关于我们");
                    }

                    panelWidth = GameScreen.instance.screenWidth - 30;
                    // Height left after a 30-pixel top offset, a 15-pixel margin and one font
                    // line.
                    int availableHeight = GameScreen.instance.screenHeight - 30 - 15 - TextUtil.fontHeight;

                    // Bounds and text are set only while the panel has no items. The panel is reset on
                    // entering and leaving the page.
                    if (textPanel.hasNoItems()) {
                        textPanel.setBounds(15, 30, panelWidth, availableHeight, 5);

                        if (menuIndex == 3) {
                            // Both texts are split on CRLF line breaks and added with the same
                            // layout values.
                            textPanel.addSplitText(helpText, "\r\n", 20, 3618615);
                        } else if (menuIndex == 4) {
                            textPanel.addSplitText(aboutText, "\r\n", 20, 3618615);
                        }
                    }

                    textPanel.paint(graphics);
                }

                paintHint(graphics, "左软键或中键进行确认操作，按右软键进行取消操作");
                return;
            }

            if (state == 4) {
                updateScrollSpeed();
                graphics.setColor(16777215);

                // Each story line is anchored LEFT|BOTTOM (36) one font height below the previous
                // one, starting at scrollY.
                for (int line = 0;
                     storyLines != null && line < storyLines.length; line++) {
                    graphics.drawString(storyLines[line], textX, scrollY + line *
                            TextUtil.fontHeight, 36);
                }

                return;
            }

            if (state == 5) {
                TextUtil.drawOutlinedText(graphics, "按任意键开始", GameScreen.instance.screenWidth / 2, GameScreen.instance.screenHeight - TextUtil.fontHeight, 16771409, 2171169, 33);
            }
        }
    }

    /**
     * 处理菜单按键事件
     * 状态2: 方向键切换选项，确认键进入对应功能
     * 状态3: 读档选择存档槽位、设置页面按键、帮助/关于页面滚动，取消键返回菜单
     * 状态5: 任意键开始新游戏
     *
     * @param keyCode 按键码
     */
    public final void onKey(int keyCode) {
        if (state == 2) {
            // extraKeyA or key 8 confirms the highlighted entry; keys 1, 2, 5 and 6 move the
            // cursor further below.
            if (keyCode == KeyMapper.extraKeyA || keyCode == 8) {
                // For new game or load, a false result from SpriteObject.getRect() sets
                // GameScreen.screenState to 6 instead of starting anything.
                if ((menuIndex == 0 || menuIndex == 1) &&
                        !SpriteObject.getRect()) {
                    GameScreen.screenState = 6;
                    return;
                }

                if (menuIndex == 0) {
                    Main.self.isnewGame = true;
                    Main.self.startGameTime = System.currentTimeMillis();

                    // The story starts at the bottom edge and scrolls until scrollY reaches
                    // scrollLimit, minus the total text height, so 10 lines of a 16-pixel font
                    // stop at -160. The speed of 1 set here is replaced by updateScrollSpeed on
                    // the next frame.
                    if (storyLines != null) {
                        scrollSpeed = 1;
                        textX = 10;
                        scrollY = GameScreen.instance.screenHeight;
                        scrollLimit = (short) -( storyLines.length * TextUtil.font.getHeight());
                        state = 4;
                        return;
                    }

                    // Without story text the game starts at once; isnewGame was set just above, so
                    // newGame always runs here.
                    coverAnim = null;

                    if (Main.self.isnewGame) {
                        Main.self.newGame();
                        return;
                    }
                } else {
                    if (menuIndex == 1) {
                        // Slot summaries are refreshed first, so paintSaveSlots and the empty-slot
                        // check in state 3 see current data.
                        SaveManager.loadAllSlots();
                        state = 3;
                        return;
                    }

                    if (menuIndex == 2) {
                        state = 3;
                        return;
                    }

                    if (menuIndex == 3 || menuIndex == 4) {
                        // Help and about texts are read from the file only while either one is
                        // still null. A configured Config2.aboutUs takes precedence over the
                        // file's aboutUs section.
                        if (helpText == null || aboutText ==
                                null) {
                            String aboutDesc = TextUtil.loadResourceText("/bin/about.txt", true);

                            helpText = TextUtil.extractSection(aboutDesc, "help:", "helpEnd");

                            if (Config2.aboutUs != null) {
                                aboutText = Config2.aboutUs;
                            } else {
                                aboutText = TextUtil.extractSection(aboutDesc, "aboutUs:", "aboutUsEnd");
                            }
                        }

                        // Clearing the panel makes the next paint lay it out again with the chosen
                        // text.
                        textPanel.clearItems();
                        state = 3;
                        return;
                    }

                    if (menuIndex == 5) {
                        try {
                            Main.self.destroyApp(true);
                        } catch (MIDletStateChangeException except) {
                            except.printStackTrace();
                        }

                        return;
                    }

                    if (menuIndex == 6) {
                        String moreUrl = Config2.addMenuLink;

                        // Stops the game thread and drops the info screen before handing the link
                        // to the platform; a failed platform request is printed and the app still
                        // exits.
                        Main.self.stopThread();
                        Main.self.sceneCanvas.infoScreen = null;

                        try {
                            if (moreUrl != null) {
                                Main.self.platformRequest(moreUrl);
                            }
                        } catch (Exception platformErr) {
                            platformErr.printStackTrace();
                        }

                        try {
                            Main.self.destroyApp(true);
                        } catch (MIDletStateChangeException mdtException) {
                            mdtException.printStackTrace();
                        }

                        return;
                    }
                }
            } else if (keyCode == 2 || keyCode == 1 || keyCode == 5 || keyCode == 6) {
                // cycleIndex moves menuIndex within 0 to itemCount - 1 for keys 1, 2, 5 and 6.
                menuIndex = (byte) Draw.cycleIndex(menuIndex, itemCount - 1, keyCode);
                revealWidth = 0;
            }
        } else if (state == 3) {
            if (menuIndex == 1) {
                if (keyCode == KeyMapper.extraKeyA || keyCode == 8) {
                    // An empty slot only shows a 500 ms message and stays on the load page.
                    if (SaveManager.slotInfo[saveSlot] == null) {
                        GameScreen.instance.showTimedMessage("没有存档数据", 500);
                        return;
                    }

                    // Records the start time, releases the cover animation and marks the chosen
                    // slot before continueGame runs.
                    Main.self.startGameTime = System.currentTimeMillis();
                    coverAnim = null;
                    Main.self.iscontinueGame = true;
                    Main.self.loadIndex = saveSlot;
                    Main.self.continueGame();
                    return;
                }

                if (keyCode == 1 || keyCode == 6) {
                    // Keys 1 and 6 cycle saveSlot over every SaveManager.storeNames entry.
                    saveSlot = (byte) Draw.cycleIndex(saveSlot, SaveManager.storeNames.length - 1, keyCode);
                    return;
                }

                if (keyCode == KeyMapper.extraKeyB) {
                    state = 2;
                }
            } else {
                if (menuIndex == 2) {
                    if (keyCode == KeyMapper.extraKeyB) {
                        // Settings are saved only when leaving the page with extraKeyB; every
                        // other key goes to handleSettingsKey.
                        Config.saveSettings();
                        state = 2;
                        return;
                    }

                    handleSettingsKey(keyCode);
                    return;
                }

                if (menuIndex == 3 || menuIndex == 4) {
                    if (keyCode == 1 || keyCode == 6) {
                        textPanel.scrollByKey(keyCode);
                        return;
                    }

                    if (keyCode == KeyMapper.extraKeyB) {
                        // Clearing on exit lets the other text page fill the panel with its own
                        // content next time.
                        textPanel.clearItems();
                        state = 2;
                    }
                }
            }
        } else if (state == 5) {
            // Any key in state 5 releases the cover animation and starts a new game when isnewGame
            // is set; onKey ignores keys in states 1 and 4.
            coverAnim = null;

            if (Main.self.isnewGame) {
                Main.self.newGame();
            }
        }
    }

    /**
     * 渲染开始场景帧
     * 处理文字滚动和状态过渡后调用paint
     */
    public final void paintFrame(Graphics graphics) {
        updateScrollSpeed();

        // The scroll moves before painting, and reaching scrollLimit switches to the press-any-key
        // prompt in the same frame.
        if (state == 4) {
            scrollY = (short) (scrollY - 3 * scrollSpeed);

            if (scrollY <= scrollLimit) {
                state = 5;
            }
        }

        paintContent(graphics);
    }

    /**
     * 加载开始场景的资源
     * 加载封面动画、菜单图片、开场故事文本并播放开场音乐
     */
    public final void loadResources() {
        // Both caches are emptied before loading, and the music name is cleared so no earlier name
        // is left if the story file gives none.
        if (Config.cacheEnabled) {
            ResourceCache.clear();
        }

        GameSettings.backgroundMusic = null;

        Cache.clear();

        if (Config.movieEnabled) {
            loadingScreen.progress = 10;

            // The cover animation is built only once and placed at the horizontal center of the
            // screen's bottom edge.
            if (coverAnim == null) {
                coverAnim = new PetSprite();
                coverAnim.loadAnimFileIndexed("/movie/fengmian.av", "/movie/pics", -1);
                coverAnim.setPosition(GameScreen.instance.screenWidth / 2, GameScreen.instance.screenHeight);
            }

            selectImage = Draw.loadImage(selectImage, "/movie/xuanxiangzi.png", -1);
            maskImage = Draw.loadImage(maskImage, "/movie/mb.png", -1);
            backgroundImage = Draw.loadImage(backgroundImage, "/sys/uibg03.jpg");
        } else {
            loadingScreen.progress = 10;
        }

        // Progress steps through 10, 30, 50 and 100 as each group of work completes.
        loadingScreen.progress = 30;

        String storyData = TextUtil.loadResourceText("/bin/story.txt", true);

        GameSettings.backgroundMusic = TextUtil.readString(storyData, "startMusic");
        storyText = TextUtil.extractSection(storyData, "startStory:",
                "startStoryEnd");
        // Lines are wrapped to the screen width minus 40 pixels, and the raw text is dropped once
        // the lines exist.
        storyLines = TextUtil.wrapText(storyText, "\r\n",
                GameScreen.instance.screenWidth - 40);
        storyText = null;

        loadingScreen.progress = 50;

        // Music plays only for a non-empty name, passing -1 and Config.musicVolume.
        if (GameSettings.backgroundMusic != null &&
                !GameSettings.backgroundMusic.equals("")) {
            Main.self.playMusic(GameSettings.backgroundMusic, -1,
                    Config.musicVolume);
        }

        loadingScreen.progress = 100;

        if (Config.cacheEnabled) {
            ResourceCache.clear();
        }

        // Switching to state 2 and clearing loadingScreen ends the loading display; loadResources
        // needs a fresh enterLoading before it runs again, since it writes loadingScreen.progress.
        state = 2;
        loadingScreen = null;
    }
}
