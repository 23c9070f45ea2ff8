/*
 * Runs the game's display. start launches a thread whose loop repaints about every 33 ms, and
 * paint draws what the static screenState selects (a scene object or a fixed screen), then any
 * dialog, then the debug overlay. Keys are routed by the same state, to the dialog first when one
 * is showing. keyPressed and paint lock the same monitor, so a key never changes state midway
 * through a frame. hideNotify and showNotify switch to the pause screen (state 7) and remember the
 * state that key 8 later restores.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

// Threaded Canvas for the main game display
public final class GameScreen extends Canvas implements Runnable {

    // Game state
    public static byte screenState;
    public static GameScreen instance;
    /**
     * Counts painted frames in the range 0 to 126; blinkPhase flips on it.
     */
    public short frameIndex;
    private boolean running;
    /**
     * While true, the loop skips painting and sleeps 2 s per check.
     */
    public boolean paused;
    private boolean threadStarted;

    // Dialog
    public boolean dialogShowing;

    // FPS tracking
    private long frameStartTime;
    private long frameEndTime;
    private long frameStopTime;
    private long fps;
    /**
     * Target frame length in ms; 33 gives about 30 frames per second.
     */
    private short frameDelay;

    // Threading
    private Thread gameThread;

    // Previously saved state (before app pause)
    public static byte previousScreenState;

    // Pressed keys
    public int[] pressedKeys;

    // Screen metrics
    public short screenWidth;
    public short screenHeight;

    /**
     * Shared by all instances and seeded with the clock only when first created.
     */
    public static Random random;

    // Image shown on the music prompt screen
    public Image confirmImage;

    // Hides the food-bonus preview on the pet page
    public boolean hideBonus;

    // Scenes
    public LogoScene logoScene;
    public StartScene optionsScreen;
    public ScreenState dialog;
    public GameScene infoScreen;

    // Blink animation state
    byte blinkPhase;
    byte blinkStep = 1;

    // Debug screen sizes
    private final short[][] screenSizes = {
        {176, 208}, {176, 220}, {320, 240}, {240, 268}, {240, 320}, {360, 360}
    };

    // --- Constructor ---
    protected GameScreen() {
        setFullScreenMode(true);
        instance = this;
        frameDelay = 33;
        running = false;
        paused = false;

        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }

        // An override is used once and then cleared; only its positive entries are applied.
        if (Config.screenSizeOverride != null) {
            if (Config.screenSizeOverride[0] > 0) {
                screenWidth = Config.screenSizeOverride[0];
            }
            if (Config.screenSizeOverride[1] > 0) {
                screenHeight = Config.screenSizeOverride[1];
            }
            Config.screenSizeOverride = null;
        } else {
            screenWidth = (short) super.getWidth();
            screenHeight = (short) super.getHeight();
        }

        Draw.init();
    }

    // --- Screen size management ---
    public final void sizeChanged(int w, int h) {
        // Stores the new size and forces an immediate repaint, so the next frame already uses it.
        screenWidth = (short) w;
        screenHeight = (short) h;
        repaint();
        serviceRepaints();
    }

    /**
     * Returns the stored size, not the platform's, so the override and the debug size cycle reach
     * all code that calls getWidth and getHeight.
     */
    public final int getWidth() {
        return screenWidth;
    }

    public final int getHeight() {
        return screenHeight;
    }

    // --- Thread lifecycle ---
    public final void start() {
        running = true;
        // A thread is created only when none is running. After stop and a start issued before run has ended,
        // running simply turns true again and the same loop carries on.
        if (gameThread == null && !threadStarted) {
            Pet.logLine("启动新线程");
            gameThread = new Thread(this);
            gameThread.start();
            threadStarted = true;
        }
    }

    /**
     * The loop ends at its next check. run then clears threadStarted and gameThread, so a later
     * start makes a new thread.
     */
    public final void stop() {
        running = false;
    }

    // --- Pause/resume ---
    protected final void hideNotify() {
        // The flag makes repeated hides save the state only once. A hide while already paused
        // keeps the earlier saved state, so resuming never returns to the pause screen.
        if (!Main.pauseAppHideNotify) {
            Main.pauseAppHideNotify = true;
            if (screenState != 7) {
                previousScreenState = screenState;
            }
            Main.self.stopMusic();
        }
        paused = true;
    }

    protected final void showNotify() {
        // Enters the pause screen only after a hide that hideNotify recorded. Held keys are
        // cleared so none stays recorded as down across the hide.
        if (Main.pauseAppHideNotify) {
            Main.pauseAppHideNotify = false;
            screenState = 7;
        }
        paused = false;
        pressedKeys = null;
    }

    // --- Input handling ---
    protected final void keyPressed(int keyCode) {
        int key = KeyMapper.mapKeyCode(keyCode);

        // Debug: cycle screen size with '3' key
        if (Config.showDebug && key == 51) {
            // Matches on height alone and moves to the next size, wrapping from last to first:
            // 176x220 becomes 320x240, and 360x360 becomes 176x208. A height not in the list
            // changes nothing.
            for (byte i = 0; i < screenSizes.length; i++) {
                if (instance.screenHeight == screenSizes[i][1]) {
                    if (i < screenSizes.length - 1) {
                        instance.screenWidth = screenSizes[i + 1][0];
                        instance.screenHeight = screenSizes[i + 1][1];
                    } else {
                        instance.screenWidth = screenSizes[0][0];
                        instance.screenHeight = screenSizes[0][1];
                    }
                    Pet.logLine(new StringBuffer().append("当前屏幕高度 ： ").append(instance.screenHeight).toString());
                    SettingsPage.recalculateMetrics();
                    break;
                }
            }
        }
        // Each key is recorded once, so pressedKeys holds distinct held keys.
        if (!TextUtil.contains(pressedKeys, key)) {
            pressedKeys = TextUtil.append(pressedKeys, key);
        }
        if (Config.debugAllowed && key == 42) {
            Config.showDebug = !Config.showDebug;
        }

        // Same monitor as paint, so a screen switch made here never lands halfway through drawing
        // a frame.
        synchronized (GameScreen.this) {
            // If dialog is showing, route input to dialog, except on the pause screen, which hides it
            if (dialogShowing && dialog != null && screenState != 7) {
                dialog.onKey(key);
                return;
            }

            // On the logo screen any key skips ahead only when debugAllowed, to the sound settings
            // or to the menu as soundSetFirst chooses.
            if (screenState == 2) {
                // Logo screen
                if (logoScene != null && Config.debugAllowed) {
                    if (Config.soundSetFirst) {
                        Main.self.showSoundSet();
                    } else {
                        Main.self.showMenu();
                    }
                }
            } else if (screenState == 3) {
                if (optionsScreen != null) {
                    optionsScreen.onKey(key);
                }
            } else if (screenState == 5) {
                if (infoScreen != null) {
                    infoScreen.onKey(key);
                }
            } else if (screenState == 1) {
                // Music on/off prompt
                if (key == 8 || key == KeyMapper.extraKeyA) {
                    // The prompt image is dropped once a choice is made, since only this screen
                    // draws it.
                    Config.musicOn = true;
                    Main.self.showMenu();
                    confirmImage = null;
                } else if (key == KeyMapper.extraKeyB) {
                    // Declining also zeroes the volume, which a later resume passes to playMusic.
                    Config.musicVolume = 0;
                    Config.musicOn = false;
                    Main.self.showMenu();
                    confirmImage = null;
                }
            } else if (screenState == 6) {
                // Notice screen: any key exits
                try {
                    // Any key on the notice screen ends the app.
                    Main.self.destroyApp(true);
                } catch (MIDletStateChangeException e) {
                    e.printStackTrace();
                }
            } else if (screenState == 7 && key == 8) {
                // Resume from pause
                Main.self.playMusic(Main.musicpath, Main.musicloop, Config.musicVolume);
                // Music restarts with the path, loop and volume stored in Main before the state
                // saved by hideNotify returns.
                screenState = previousScreenState;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        int key = KeyMapper.mapKeyCode(keyCode);
        // Releasing a key that was never recorded changes nothing.
        if (TextUtil.contains(pressedKeys, key)) {
            pressedKeys = TextUtil.remove(pressedKeys, key);
        }
    }

    /**
     * The three pointer handlers are empty, so touch input has no effect.
     */
    public final void pointerPressed(int x, int y) {}

    public final void pointerDragged(int x, int y) {}

    public final void pointerReleased(int x, int y) {}

    // --- Main loop ---
    public final void run() {
        // Example: a paint taking 10 ms is followed by a 23 ms sleep and records fps 1000 / 33 =
        // 30. One taking 50 ms gets no sleep and records 20.
        while (running) {
            if (!paused) {
                frameStartTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                frameEndTime = System.currentTimeMillis();
                if (frameEndTime - frameStartTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - (frameEndTime - frameStartTime));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                frameStopTime = System.currentTimeMillis();
                // Skips the division when the clock has not advanced; fps then keeps its last
                // value.
                if (frameStopTime > frameStartTime) {
                    fps = 1000L / (frameStopTime - frameStartTime);
                }
            } else {
                // While paused nothing is painted and the flag is rechecked every 2 s, so a resume
                // can take up to 2 s to show.
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared after the loop ends so that start can create a fresh thread.
        threadStarted = false;
        gameThread = null;
    }

    // --- Painting ---
    protected final void paint(Graphics g) {
        // The base screen for the current state is drawn first, so the dialog and debug text drawn
        // later end up on top.
        synchronized (this) {
            g.setFont(TextUtil.font);

            if (screenState == 2) {
                // Logo screen
                if (logoScene != null) {
                    logoScene.paintContent(g);
                }
            } else if (screenState == 3) {
                if (optionsScreen != null) {
                    optionsScreen.paintFrame(g);
                }
            } else if (screenState == 5) {
                if (infoScreen != null) {
                    // An exception from the info scene is printed and swallowed, so the overlays
                    // and frame counters below still run.
                    try {
                        infoScreen.paintContent(g);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (screenState == 0) {
                // Black screen
                g.setColor(0);
                g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
            } else if (screenState == 1) {
                // Music on/off prompt
                g.setColor(0);
                g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                // Anchor 33 is HCENTER|BOTTOM, which centres the image above the question line,
                // one font height plus 3 px above the middle.
                g.drawImage(confirmImage, instance.getWidth() / 2,
                        instance.getHeight() / 2 - TextUtil.fontHeight - 3, 33);
                TextUtil.drawOutlinedText(g, "是否开启音乐？", instance.getWidth() / 2, instance.getHeight() / 2,
                        16776960, 0, 33);
                g.setColor(16776960);
                // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM: "yes" sits over the left soft
                // key (extraKeyA) and "no" over the right one (extraKeyB).
                g.drawString("是", 1, instance.getHeight() - 1, 36);
                g.drawString("否", instance.getWidth() - 1, instance.getHeight() - 1, 40);
            } else if (screenState == 6) {
                // Notice screen
                g.setColor(0);
                g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                g.setColor(16711680);
                // Three centred lines, one font height apart, with the middle one at the screen's
                // centre.
                g.drawString("支持正版!", instance.getWidth() / 2,
                        instance.getHeight() / 2 - TextUtil.fontHeight, 33);
                g.drawString("请在手机上", instance.getWidth() / 2,
                        instance.getHeight() / 2, 33);
                g.drawString("进行游戏", instance.getWidth() / 2,
                        instance.getHeight() / 2 + TextUtil.fontHeight, 33);
            } else if (screenState == 7) {
                // Paused
                g.setColor(0);
                g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                g.setColor(16777215);
                g.drawString("按5键/确定键继续", instance.getWidth() >> 1,
                        instance.getHeight() >> 1, 33);
            }

            // Dialog overlay (only when not paused)
            if (screenState != 7) {
                // The dialog is hidden on the pause screen, matching keyPressed, which sends it no
                // keys there.
                if (dialogShowing && dialog != null) {
                    dialog.paintContent(g);
                }
            }

            // Debug overlay
            g.setClip(0, 0, instance.getWidth(), instance.getHeight());
            // Free and total memory are shown in KB (shifted right by 10) at bottom left, with FPS
            // one font height above. The clip was reset just before, so a clip left by a scene
            // cannot hide them.
            if (Config.showDebug) {
                g.setColor(16711680);
                g.drawString(new StringBuffer().append("内存:").append(Runtime.getRuntime().freeMemory() >> 10).append("/")
                        .append(Runtime.getRuntime().totalMemory() >> 10).toString(),
                        2, instance.getHeight() - 2, 36);
                g.drawString(new StringBuffer().append("FPS:").append(instance.fps).toString(),
                        2, instance.getHeight() - TextUtil.fontHeight - 2, 36);
            }

            // Animation counters
            frameIndex++;
            // frameIndex wraps to stay in 0 to 126. blinkPhase flips between 0 and 3 at each
            // multiple of 4, so every 4 frames, except across the wrap where 124 to 0 takes 3.
            if (frameIndex >= 127) {
                frameIndex = 0;
            }
            if (instance.frameIndex % 4 == 0) {
                if (blinkPhase == 0) {
                    blinkPhase = 3;
                } else {
                    blinkPhase = 0;
                }
            }
        }
    }

    // --- Dialog helpers ---
    public final void showMessage(String message) {
        // In fast speed mode the message becomes a type 3 dialog that times out after 500 ms.
        if (!SettingsPage.speedFast) {
            dialog = new ScreenState((byte) 0);
            dialog.setMessage(message, null);
            dialogShowing = true;
        } else {
            showTimedMessage(message, 500);
        }
    }

    public final void showMessageWithPic(String message, String headIcon) {
        dialog = new ScreenState((byte) 0);
        dialog.withPicture = true;
        // A null or empty icon adds no picture, although withPicture is still set.
        if (headIcon != null && !headIcon.equals("")) {
            dialog.picturePaths = TextUtil.append(dialog.picturePaths, headIcon);
        }
        dialog.prepare();
        dialog.setMessage(message, null);
        dialogShowing = true;
    }

    public final void showPrompt(String msg) {
        dialog = new ScreenState((byte) 0);
        dialog.setMessage(msg, null);
        dialog.prepare();
        dialogShowing = true;
    }

    public final void showChoice(String message, byte choiceId) {
        // Type 1 carries a choiceId. Like each show helper, this replaces any dialog already
        // showing.
        dialog = new ScreenState((byte) 1);
        dialog.setMessage(message, null);
        dialog.setChoiceId(choiceId);
        this.dialogShowing = true;
    }

    public final void showTimedMessage(String message, int duration) {
        dialog = new ScreenState((byte) 3);
        dialog.setMessage(message, null);
        dialog.setTimeout(duration);
        dialogShowing = true;
    }

    // --- Random helper ---
    public static int randomInt(int min, int max) {
        // Inclusive at both ends: min 1 and max 6 give abs(n) % 6 + 1, which is in 1 to 6.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }
}
