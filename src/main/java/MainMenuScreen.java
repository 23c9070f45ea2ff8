/*
 * Draws and drives an in-game system menu over a background image, using menuState as a small
 * state machine: 1 is the main list, 2 and 3 the save and load slot lists, 4 settings, 5 the help
 * topic list and 6 the text of one help topic. paintContent creates each FoodGrid or TextPanel the
 * first time its page is painted and refills it whenever it reports empty. onKey reads the same
 * selections to change page, save, load or leave the game. Help topics and their bodies come from
 * a single table in /bin/help.txt and are kept as two parallel arrays indexed by the help menu's
 * selected index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The system menu screen, displays the title image and the options 储存记录/读取记录/游戏设置/游戏帮助/离开游戏
 */
public final class MainMenuScreen extends SettingsPage {

    /**
     * Current page: 1 main list, 2 save slots, 3 load slots, 4 settings, 5 help topics, 6 one help
     * text. Starts at 1.
     */
    private byte menuState;
    /**
     * Slot index shared by the save and load pages; it is reset to 0 each time either page is
     * entered from the main list.
     */
    private byte selectedSlot;
    /**
     * Help bodies, in the same order as the topic labels that loadHelpTopics returns.
     */
    private String[] helpTexts;
    private ScreenManager owner;
    private Image titleImage;           // 标题
    private Image backgroundImage;      // 背景
    private FoodGrid mainMenu;          // 储存记录/读取记录/游戏设置/游戏帮助/离开游戏
    private FoodGrid helpMenu;          // 帮助菜单
    private TextPanel helpBox;          // 帮助内容
    /** 覆盖已有存档已获确认 */
    boolean overwrite;

    public MainMenuScreen(ScreenManager owner) {
        this.owner = owner;
        this.titleImage = Draw.loadImage(this.titleImage, "/sys/uitoptitle09.png");
        this.backgroundImage = Draw.loadImage(this.backgroundImage, "/sys/uibg03.jpg");
        this.menuState = 1;
    }

    /**
     * Column 0 of each help: row becomes a topic label, and column 1 is appended to helpTexts
     * after whatever that array already holds.
     */
    private String[] loadHelpTopics() {
        Vector topics = new Vector();
        String[][] records = TextUtil.parseTable(TextUtil.loadResourceText("/bin/help.txt", true), "help:", "end", "\t");
        // A null table yields an empty topic list and leaves helpTexts unchanged.
        for (int i = 0; records != null && i < records.length; i++) {
            topics.addElement(records[i][0]);
            this.helpTexts = TextUtil.append(this.helpTexts, records[i][1]);
        }
        String[] result = new String[topics.size()];
        for (byte i = 0; i < result.length; i++) {
            result[i] = topics.elementAt(i).toString();
        }
        return result;
    }

    /**
     * Render all menu pages (save/load/settings/help)
     */
    public final void paintContent(Graphics g) {
        paintBackground(g);
        // Anchor 3 is HCENTER | VCENTER, so the background is centred on the screen.
        g.drawImage(this.backgroundImage, GameScreen.instance.screenWidth / 2, GameScreen.instance.screenHeight / 2, 3);
        paintBottomBar(g);

        short height;

        if (menuState == 1) {
            paintTitleImage(g, titleImage);

            // The option list is rebuilt only when the grid is new or consumeEmptyFlag reports it
            // was emptied. The settings entry appears only when Config.hasSettings is set, so the
            // list holds four or five items.
            if (mainMenu == null || mainMenu.consumeEmptyFlag()) {
                Vector options = new Vector();

                options.addElement("储存记录");
                options.addElement("读取记录");
                if (Config.hasSettings) {
                    options.addElement("游戏设置");
                }
                options.addElement("游戏帮助");
                options.addElement("离开游戏");
                String[] labels = new String[options.size()];
                
                for (byte i = 0; i < labels.length; i++) {
                    labels[i] = options.elementAt(i).toString();
                }
                
                // The grid is created only once, so its position and height are fixed by the item
                // count of the first build.
                if (mainMenu == null) {
                    byte count = (byte) labels.length;
                    byte gap = (byte) scaleSmallHeight(10);

                    // Height holds count lines plus gaps between them; 5 items at line height 20
                    // with gap 10 give 140, centred between topGap and footerHeight.
                    height = (short) (count * TextUtil.fontHeight + gap * (count - 1));
                    mainMenu = new FoodGrid(5, topGap + (GameScreen.instance.screenHeight - height - topGap - footerHeight) / 2, 
                        GameScreen.instance.screenWidth - 10, height, gap, true);
                }

                // onKey compares the selected label against these same literal strings, so the two
                // sets must stay identical.
                mainMenu.addItems(labels, 0xF8F4EE);
            }
            mainMenu.paint(g);
        } else {
            // Sub-pages use the main list's selected label as their title, which relies on
            // mainMenu having been built by an earlier paint in state 1.
            paintTitleText(g, mainMenu.getSelectedLabel());

            if (menuState == 2 || menuState == 3) {
                // Save and load share one slot drawing; only onKey treats the two pages
                // differently.
                paintSaveSlots(g, selectedSlot);
            } else if (menuState == 5) {
                if (helpMenu == null || helpMenu.consumeEmptyFlag()) {
                    String[] topics = loadHelpTopics();
                    if (helpMenu == null) {
                        byte count = (byte)topics.length;
                        byte gap = (byte)scaleSmallHeight(5);
                        height = (short)(count * TextUtil.fontHeight + gap * (count - 1));
                        // Uses the same vertical centring as the main list, but with the smaller
                        // gap from scaleSmallHeight(5).
                        helpMenu = new FoodGrid(5, topGap + (GameScreen.instance.screenHeight - height - topGap - footerHeight) / 2, 
                            GameScreen.instance.screenWidth - 10, height, gap, true);
                    }

                    helpMenu.addItems(topics, 0xF8F4EE);
                }

                helpMenu.paint(g);
            } else if (menuState == 6) {
                height = (short)scaleHeight(55);
                // The text box starts one and a half scaled lines below the topic title, which is
                // drawn at height.
                short boxY = (short)(height + scaleHeight(TextUtil.fontHeight * 3 / 2));
                TextUtil.drawOutlinedText(g,
                    helpMenu.getSelectedLabel(),
                    GameScreen.instance.screenWidth / 2,
                    height,
                    0xB51707,
                    0xFFFEF0,
                    17);

                // The box is filled once per visit; leaving state 6 clears it, so the next topic's
                // body is added when the page is entered again.
                if (helpBox == null || helpBox.hasNoItems()) {
                    if (helpBox == null) {
                        helpBox = new TextPanel(20, 
                            boxY, 
                            GameScreen.instance.screenWidth - 40, 
                            GameScreen.instance.screenHeight - boxY - footerHeight - scaleHeight(TextUtil.fontHeight), 
                            5, (byte) 1, (byte) 0);
                    }

                    // Eight leading spaces indent the first line. The body is looked up by the
                    // help menu's selected index, so helpTexts must line up with the topic labels.
                    helpBox.addWrappedText("        " + helpTexts[helpMenu.selectedIndex], 20, 0xF8F4EE);
                }

                helpBox.paint(g);
            } else if (menuState == 4) {
                paintSettings(g);
            }
        }

        paintHint(g, "上、下（或2、8键）进行选择，按左软键或中键进行操作");

        // The settings and help-text pages use the soft-key bar variant 2; all other pages use the
        // default bar.
        if (this.menuState == 6 || this.menuState == 4) {
            Draw.drawSoftKeys(g, (byte)2);
        } else {
            Draw.drawSoftKeys(g);
        }
    }

    /**
     * Navigate menu and trigger actions
     */
    public final void onKey(int key) {
        // On the list pages, keys 8 and extraKeyA confirm, 1 and 6 move the selection, and
        // extraKeyB goes back. On the settings page every key except extraKeyB is passed to
        // handleSettingsKey.
        if (this.menuState == 1) {
            if (key == KeyMapper.extraKeyA || key == 8) {
                if (this.mainMenu.getSelectedLabel().equals("储存记录")) {
                    this.selectedSlot = 0;
                    this.menuState = 2;
                } else if (this.mainMenu.getSelectedLabel().equals("读取记录")) {
                    this.selectedSlot = 0;
                    this.menuState = 3;
                } else if (this.mainMenu.getSelectedLabel().equals("游戏设置")) {
                    this.menuState = 4;
                } else {
                    // The help branch returns at once; the leave branch runs only when the label
                    // matches exactly.
                    if (this.mainMenu.getSelectedLabel().equals("游戏帮助")) {
                        this.menuState = 5;
                        return;
                    }

                    if (this.mainMenu.getSelectedLabel().equals("离开游戏")) {
                        // Before leaving, the script runner's spare value and pending event are
                        // cleared. A collection with a 200 ms pause follows when gcOnExit is set,
                        // and only then do the music stop, the menu show and the scene and
                        // settings reset.
                        GameScreen.instance.infoScreen.scriptRunner.spareValue = 0;
                        GameScreen.instance.infoScreen.scriptRunner.pendingEvent = null;
                        if (Config.gcOnExit) {
                            try {
                                System.gc();
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        Main.self.stopMusic();
                        Main.self.showMenu();
                        GameScene.active = false;
                        GameSettings.resetSettings();
                    }
                }
            } else if (key == 6 || key == 1) {
                this.mainMenu.moveSelection(key, true);
            } else if (key == KeyMapper.extraKeyB) {
                // From the main list, extraKeyB hands control back to the owner with state 9.
                this.owner.setState((byte)9);
            }
        } else if (this.menuState != 2 && this.menuState != 3) {
            if (this.menuState == 5) {
                if (key != 8 && key != KeyMapper.extraKeyA) {
                    if (key == KeyMapper.extraKeyB) {
                        this.menuState = 1;
                    } else if (key == 6 || key == 1) {
                        this.helpMenu.moveSelection(key, true);
                    }
                } else {
                    this.menuState = 6;
                }
            } else if (this.menuState == 6) {
                if (key == 1 || key == 6) {
                    this.helpBox.scrollByKey(key);
                } else if (key == KeyMapper.extraKeyB) {
                    this.helpBox.clearItems();
                    this.menuState = 5;
                }
            } else if (this.menuState == 4) {
                if (key == KeyMapper.extraKeyB) {
                    // Settings are saved only when leaving the settings page with extraKeyB.
                    Config.saveSettings();
                    this.menuState = 1;
                } else {
                    this.handleSettingsKey(key);
                }
            }
        } else if (key != KeyMapper.extraKeyA && key != 8) {
            if (key == 1 || key == 6) {
                if (this.menuState == 2) {
                    // The save page passes a bound one below the load page's (storeNames.length -
                    // 2 against - 1), so the two pages cycle over different slot ranges.
                    this.selectedSlot = (byte)Draw.cycleIndex(this.selectedSlot, SaveManager.storeNames.length - 2, key);
                } else {
                    this.selectedSlot = (byte)Draw.cycleIndex(this.selectedSlot, SaveManager.storeNames.length - 1, key);
                }
            } else if (key == KeyMapper.extraKeyB) {
                this.menuState = 1;
            }
        } else {
            // Confirm on a slot page: the save page writes the chosen slot, and the load page
            // continues the game from it.
            byte slot = this.selectedSlot;
            if (this.menuState == 2) {
                // A full slot is written over only after a yes, which sets overwrite and confirms again.
                if (!this.overwrite && SaveManager.slotInfo != null && SaveManager.slotInfo[slot] != null) {
                    GameScreen.instance.showChoice("此记录已有存档，是否覆盖?", (byte) 2);
                    return;
                }
                // Cleared before saving, so the next save over a full slot asks for confirmation
                // again.
                this.overwrite = false;
                SaveManager.saveSlot(slot);
                // The message numbers slots from 1, so slot 0 is reported as record 1.
                String message = "存储完成，已保存到第 " + (slot + 1) + " 个记录!";
                GameScreen.instance.showMessage(message);
            } else {
                // Loading is refused with a timed message when there is no slot table or the
                // chosen slot is empty.
                if (SaveManager.slotInfo == null || SaveManager.slotInfo[slot] == null) {
                    GameScreen.instance.showTimedMessage("没有存档数据", 500);
                    return;
                }

                // The leader's animation, walk and lock flags are cleared before the game state is
                // reset and the chosen slot is continued.
                sceneObjects[0].animating = false;
                sceneObjects[0].moving = false;
                sceneObjects[0].locked = false;
                GameScene.active = false;
                GameSettings.resetSettings();
                // The continue flag and slot index are set before continueGame is called.
                Main.self.iscontinueGame = true;
                Main.self.loadIndex = slot;
                Main.self.continueGame();
            }
        }
    }
}
