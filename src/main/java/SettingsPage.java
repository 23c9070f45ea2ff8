/*
 * Shared base for the game's menu pages. It draws the common frame (background, title bar, bottom
 * bar, footer hint), scales design-size measurements to the current screen, and implements the
 * settings screen: painting four option rows, changing them by key, and reading and writing them
 * to a stream. Static layout metrics are computed from GameScreen.instance when the class loads
 * and again in recalculateMetrics. Per-page layout fields are fixed when a page is constructed.
 * The option flags are static, so every page and the save stream see the same values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply paintContent and onKey. A settings page draws with paintSettings and reacts
 * with handleSettingsKey; both read and write selectedIndex.
 */
public abstract class SettingsPage extends ItemBag {
  /**
   * Percent factors against design sizes. widthScale and heightScale are 100 at 240x320. The small
   * variants map widths 176..240 and heights 200..320 onto 0..100, so a 260-pixel-tall screen
   * gives heightScaleSmall = 100*60/120 = 50. GameScreen.instance must already exist when this
   * class is initialised.
   */
  private static short widthScaleSmall = (short)(100 * (GameScreen.instance.screenWidth - 176) / 64);
  private static short heightScaleSmall = (short)(100 * (GameScreen.instance.screenHeight - 200) / 120);
  private static short heightScale = (short)(100 * GameScreen.instance.screenHeight / 320);
  private static short widthScale = (short)(100 * GameScreen.instance.screenWidth / 240);

  /**
   * Takes 3/32 of the screen height but never less than one text line: a 320-pixel screen gives 30
   * unless fontHeight is larger.
   */
  private static short bottomBarHeight = (GameScreen.instance.screenHeight * 3 / 32 >= TextUtil.fontHeight) ? (short)(GameScreen.instance.screenHeight * 3 / 32) : TextUtil.fontHeight;
  public static byte topGap = 31;
  /**
   * Adds the two-pixel margin that paintBottomBar leaves below the bar. paintHint centres its text
   * in this band.
   */
  public static byte footerHeight = (byte)(bottomBarHeight + 2);
  
  /**
   * The title and panel textures are static and loaded on first use, so all pages share them.
   * rowBackImage and the scrolling texts belong to each page.
   */
  private static Image titleBackImage;
  private static Image panelBackImage;
  private ScrollingText hintText;
  private Image rowBackImage;
  
  /**
   * Must stay below heightScaleSmall, because static fields initialise in textual order. If it
   * were declared earlier, the factor would still be 0 and scaleSmallHeight would clamp the result
   * to 1.
   */
  private static byte rowPadding = (byte)(3 + scaleSmallHeight(4));
  private static byte itemGap = (byte)scaleSmallHeight(5);
  /**
   * Box heights for paintMoneyRows. At 320 tall, rowPadding is 3+4 = 7 and itemGap is 5, so with a
   * unitSize of 16 a single row is 30 and a double row is 14+32+5 = 51.
   */
  public static short singleRowHeight = (short)((rowPadding << 1) + Draw.unitSize);
  public static short doubleRowHeight = (short)((rowPadding << 1) + 2 * Draw.unitSize + itemGap);
  
  private int selectedColor = 0xFFD13B;
  private int normalColor = 0xC6C0A8;
  private int outlineColor = 0x623B27;
  
  /**
   * Instance layout is computed once per page from the scale factors current at construction.
   * recalculateMetrics does not refresh these fields. The first option row starts below the header
   * plus topGap.
   */
  private byte headerHeight = (byte)(2 + scaleSmallHeight(24));
  private byte labelX = (byte)scaleWidth(30);
  private byte firstRowY = (byte)(headerHeight + topGap);
  /**
   * For example, with fontWidth 12 the padding is 48 and the content is (56-48)/2 = 4; at 240 wide
   * this stays 4 and the width is 56, while at 176 wide (widthScale 73) the content becomes 2 and
   * the width 52.
   */
  private byte buttonWidth = (byte)paddedSize(56, TextUtil.fontWidth << 2);
  private byte rowHeight = (byte)paddedSizeSmall(24, TextUtil.fontHeight);
  private byte rowSpacing = (byte)scaleHeight(25);
  private byte arrowGap = (byte)scaleWidth(25);
  
  /**
   * Index of the highlighted settings row, 0 to 3, in the order speed, volume, transparency,
   * weather.
   */
  private byte selectedIndex;
  
  /**
   * Global option flags. saveSettings and loadSettings persist them, and handleSettingsKey flips
   * them.
   */
  public static boolean speedFast = false;
  public static boolean transparencyOn = true;
  public static boolean weatherOn = true;
  private ScrollingText itemText;

  /**
   * The ScrollingText is created on first use and kept for later calls. The text is inset by half
   * the icon width plus 3 on both sides and centred vertically in the footer: with height 320,
   * footer 32 and fontHeight 16, y = 288 + 8 = 296.
   */
  public final void paintHint(Graphics g, String hint) {
    if (this.hintText == null) {
      this.hintText = new ScrollingText();
    }
    
    this.hintText.drawText(g, hint, 16315630, Draw.iconImage.getWidth() / 2 + 3, GameScreen.instance.screenHeight - footerHeight + (footerHeight - TextUtil.fontHeight) / 2, GameScreen.instance.screenWidth - (Draw.iconImage.getWidth() / 2 + 3 << 1), 17);
  }

  /**
   * All four scalers multiply before dividing so integer precision is kept, then clamp to at least
   * 1. At 176 wide, widthScaleSmall is 0, so every small-width size collapses to 1 instead of
   * vanishing.
   */
  public static int scaleSmallWidth(int sourceWidth) {
    int scaledWidth = sourceWidth * widthScaleSmall / 100;
    
    if (scaledWidth <= 0) {
      scaledWidth = 1;
    }
    return scaledWidth;
  }
  
  public static int scaleSmallHeight(int sourceHeight) {
    int scaledHeight = sourceHeight * heightScaleSmall / 100;
    
    if (scaledHeight <= 0) {
      scaledHeight = 1;
    }
    return scaledHeight;
  }

  /**
   * Example: at 176 wide, widthScale is 73, so scaleWidth(30) = 2190/100 = 21.
   */
  public static int scaleWidth(int sourceWidth) {
    int scaledWidth = sourceWidth * widthScale / 100;
    
    if (scaledWidth <= 0) {
      scaledWidth = 1;
    }
    return scaledWidth;
  }
  
  public static int scaleHeight(int sourceHeight) {
    int scaledHeight = sourceHeight * heightScale / 100;
    
    if (scaledHeight <= 0) {
      scaledHeight = 1;
    }
    return scaledHeight;
  }
  
  /**
   * Keeps the fixed padding (usually text width) unscaled and scales only the two equal margins
   * around it. If padding exceeds totalSize, the negative margin is clamped by scaleWidth to 1,
   * giving padding + 2.
   */
  private int paddedSize(int totalSize, int padding) {
    int contentSize = (totalSize - padding) / 2;
    contentSize = scaleWidth(contentSize);
    
    return padding + (contentSize << 1);
  }



  
  /**
   * Same split, but the margin uses the small height factor. With fontHeight 16 on a 260-pixel
   * screen, (24-16)/2 = 4 scales to 2, giving a row height of 20.
   */
  public static int paddedSizeSmall(int totalSize, int padding) {
    int contentSize = (totalSize - padding) / 2;
    contentSize = scaleSmallHeight(contentSize);
    
    return padding + (contentSize << 1);
  }
  
  /**
   * Returns the padded width for the 56-pixel design size, limited so it never exceeds 56.
   */
  public final int cappedSize(int defaultWidth, int padding) {
    defaultWidth = paddedSize(56, padding);
    if (defaultWidth > 56) {
      defaultWidth = 56;
    }
    
    return defaultWidth;
  }
  
  /**
   * The background goes first because it fills the whole screen; the bars and soft keys are drawn
   * over it.
   */
  public final void paintFrame(Graphics g, Image titleIcon) {
    paintBackground(g);
    paintTitleBar(g, null, titleIcon);
    paintBottomBar(g);
    Draw.drawSoftKeys(g);
  }
  
  /**
   * A black outer edge, a coloured line one pixel in, and a fill of everything from two pixels in.
   */
  public static void paintBackground(Graphics g) {
    g.setColor(0);
    Draw.drawFrame(g, 0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
    g.setColor(13075800);
    Draw.drawFrame(g, 1, 1, GameScreen.instance.screenWidth - 2, GameScreen.instance.screenHeight - 2);
    g.setColor(14337912);
    g.fillRect(2, 2, GameScreen.instance.screenWidth - 4, GameScreen.instance.screenHeight - 4);
  }

  public final void paintTitleImage(Graphics g, Image titleIcon) {
    paintTitleBar(g, null, titleIcon);
  }
  
  public final void paintTitleText(Graphics g, String titleText) {
    paintTitleBar(g, titleText, null);
  }
  
  /**
   * Five nested one-pixel frames from inset 3 to inset 7 build a 28-pixel-tall bar starting at
   * y=3, then the title texture is tiled inside.
   */
  private static void paintTitleBar(Graphics g, String titleText, Image titleIcon) {
    g.setColor(12296038);
    Draw.drawFrame(g, 3, 3, GameScreen.instance.screenWidth - 6, 28);
    Draw.drawFrame(g, 4, 4, GameScreen.instance.screenWidth - 8, 26);
    g.setColor(0);
    Draw.drawFrame(g, 5, 5, GameScreen.instance.screenWidth - 10, 24);
    g.setColor(7220502);
    Draw.drawFrame(g, 6, 6, GameScreen.instance.screenWidth - 12, 22);
    g.setColor(9716003);
    Draw.drawFrame(g, 7, 7, GameScreen.instance.screenWidth - 14, 20);
    if (titleBackImage == null) {
      titleBackImage = Draw.loadImage(titleBackImage, "/sys/uitoptitleback01.png");
    }
    Draw.drawTiled(g, 8, 6, GameScreen.instance.screenWidth - 16, titleBackImage, 20);
    
    // Text wins when both are given. It is centred vertically in the 28-pixel bar; anchor 17 is
    // Graphics.HCENTER|TOP.
    if (titleText != null || titleIcon != null) {
      if (titleText != null) {
        TextUtil.drawOutlinedText(g, titleText, GameScreen.instance.screenWidth / 2, 3 + (28 - TextUtil.fontHeight) / 2, 16773239, 3608581, 17);
      } else if (titleIcon != null) {
        g.drawImage(titleIcon, GameScreen.instance.screenWidth / 2, 8, 17);
      }
    }
  }
  
  /**
   * The second fill starts three pixels further in on each side, leaving strips of the first
   * colour as side borders.
   */
  public static void paintBottomBar(Graphics g) {
    g.setColor(9582129);
    Draw.fillBox(g, 2, GameScreen.instance.screenHeight - bottomBarHeight - 2, GameScreen.instance.screenWidth - 4, bottomBarHeight);
    g.setColor(10313019);
    Draw.fillBox(g, 5, GameScreen.instance.screenHeight - bottomBarHeight - 2, GameScreen.instance.screenWidth - 4 - 6, bottomBarHeight);
  }
  
  /**
   * The highlighted flag picks the whole five-colour palette. The shadow colour also outlines the
   * text, so label and lower band match.
   */
  public static void paintButton(Graphics g, String text, int x, int y, int width, int height, boolean highlighted) {
    int borderColor;
    int frameColor;
    int fillColor;
    int shadowColor;
    int textColor;
    
    if (highlighted) {
      borderColor = 12670468;
      frameColor = 16363037;
      fillColor = 15309314;
      shadowColor = 13394703;
      textColor = 16578032;
    } else {
      borderColor = 7426876;
      frameColor = 9468246;
      fillColor = 8086861;
      shadowColor = 7033398;
      textColor = 12627875;
    } 
    
    g.setColor(borderColor);
    Draw.drawBox(g, x, y, width, height);
    g.setColor(frameColor);
    Draw.drawFrame(g, x + 1, y + 1, width - 2, height - 2);
    Draw.drawFrame(g, x + 2, y + 2, width - 4, height - 4);
    g.setColor(fillColor);
    g.fillRect(x + 3, y + 3, width - 6, height - 6);
    g.setColor(shadowColor);
    // Darkens the lower 7/18 of the inner area. For height 24 the inner height is 18, so the band
    // starts 3+11 pixels down and is 7 tall.
    g.fillRect(x + 3, y + 3 + (height - 6) * 11 / 18, width - 6, (height - 6) * 7 / 18);
    TextUtil.drawOutlinedText(g, text, x + width / 2, y + (height - TextUtil.fontHeight) / 2, textColor, shadowColor, 17);
  }
  
  /**
   * The dark box is one pixel larger than the light box, acting as a drop shadow on the right and
   * bottom. The optional texture is tiled two pixels inside.
   */
  public static void paintPanel(Graphics g, int x, int y, int width, int height, int accentColor, boolean textured) {
    g.setColor(4929828);
    Draw.drawBox(g, x, y, width + 1, height + 1);
    g.setColor(14202500);
    Draw.drawBox(g, x, y, width, height);
    g.setColor(accentColor);
    Draw.fillBox(g, x + 1, y + 1, width - 2, height - 2);
    if (textured) {
      panelBackImage = Draw.loadImage(panelBackImage, "/sys/uibg01.png");
      Draw.drawTiled(g, x + 2, y + 2, width - 4, height - 4, panelBackImage);
    }
  }

  
  /**
   * The box height comes from the row count: one row uses singleRowHeight, two use
   * doubleRowHeight, and any other length leaves the height at 0.
   */
  public final void paintMoneyRows(Graphics g, int x, int y, int width, int[] rows) {
    short rowHeight = 0;
    if (rows.length == 1) {
      rowHeight = singleRowHeight;
    } else if (rows.length == 2) {
      rowHeight = doubleRowHeight;
    } 
    
    g.setColor(5972486);
    Draw.drawFrame(g, x, y, width, rowHeight);
    g.setColor(11375955);
    g.fillRect(x + 1, y + 1, width - 2, rowHeight - 2);
    g.setColor(10437905);
    Draw.drawFrame(g, x + 2, y + 1, width - 4, rowHeight - 2);
    g.setColor(16756029);
    Draw.drawFrame(g, x + 3, y + 1, width - 6, rowHeight - 2);
    g.setColor(5972486);
    Draw.drawFrame(g, x + 4, y + 1, width - 8, rowHeight - 2);
    g.setColor(14845707);
    Draw.drawFrame(g, x + 1, y + 1, width - 2, rowHeight - 2);
    g.setColor(6969904);
    Draw.drawBox(g, x + 6, y + 2, width - 12, rowHeight - 4);
    g.setColor(8745278);
    Draw.drawBox(g, x + 7, y + 2, width - 14, rowHeight - 4);
    g.setColor(12277272);
    Draw.drawBox(g, x + 5, y + 2, width - 10, rowHeight - 4);
    if (rowBackImage == null) {
      rowBackImage = Draw.loadImage(rowBackImage, "/sys/uiK02.png");
    }
    // The corner decoration is drawn last so it sits on top of the layered frames.
    Draw.drawCorners(g, rowBackImage, x, y, width, rowHeight, false);

    
    // Row code 1 shows money with icons 25 and 26; code 2 shows Cache.mallBalance with icons 27
    // and 28. Other codes leave the icons null and the amount 0.
    for (byte i = 0; rows != null && i < rows.length; i++) {
      short[] iconIndices = null;
      int amount = 0;
      
      if (rows[i] == 1) {
        iconIndices = new short[] { 25, 26 };
        amount = money;
      } else if (rows[i] == 2) {
        iconIndices = new short[] { 27, 28 };
        amount = Cache.mallBalance;
      } 
      
      // Icons step down by unitSize+itemGap per row, while the value bar below steps one pixel
      // more per row.
      Draw.drawIcons(g, iconIndices, x + 20, y + rowPadding + (short)(Draw.unitSize + itemGap) * i, 20);
      
      int barX = x + width / 3;
      int barY = y + rowPadding + (short)(Draw.unitSize + itemGap + 1) * i;
      int barWidth = width / 2;
      
      // The framed bar is only drawn on tall screens; the marker is always drawn
      if (GameScreen.instance.screenHeight >= 320) {
        g.setColor(4923909);
        Draw.drawFrame(g, barX - 1, barY - 1, barWidth + 2, 13);
        Draw.drawBox(g, barX - 1, barY - 2, barWidth + 2, 15);
        Draw.fillTranslucentRect(g, barX, barY, barWidth, 11, 8745539, 50);
      }
      // The amount is centred on the bar whether or not the bar frame was drawn.
      Draw.drawNumber(g, amount, barX + barWidth / 2, barY + 5, 3);
    } 
  }

  /**
   * Shows three slots on screens at least 320 tall and two otherwise; the last slot is always the
   * auto-save. Each slot takes three text lines: header, play time, and the first info string.
   */
  public static void paintSaveSlots(Graphics g, int selectedIndex) {
    byte lineSpacing = (byte)scaleSmallHeight(5);
    int slotCount = (GameScreen.instance.screenHeight >= 320) ? 3 : 2;
    // Centres the block vertically. At 320 tall with fontHeight 16 and lineSpacing 5: (320 - 144 -
    // 10)/2 = 83.
    short startY = (short)((GameScreen.instance.screenHeight - TextUtil.fontHeight * 3 * slotCount - lineSpacing * (slotCount - 1)) / 2);
    
    for (byte i = 0; i < slotCount; i++) {
      String timeLabel = "游戏时间：";
      
      // When non-null, slotTimes and slotInfo must have at least slotCount entries, or indexing
      // throws.
      if (SaveManager.slotTimes != null) {
        timeLabel = timeLabel + Draw.formatTime(SaveManager.slotTimes[i]);
      }
      
      if (selectedIndex == i) {
        g.setColor(16765243);
      } else {
        g.setColor(16380367);
      } 

      
      short offsetY = (short)((i * TextUtil.fontHeight * 3) + (i * lineSpacing));

      
      // Anchor 17 (HCENTER|TOP) centres every line on the screen's midline.
      if (SaveManager.slotInfo != null && SaveManager.slotInfo[i] != null) {
        if (i == slotCount - 1) {
          g.drawString("自动档:" + SaveManager.slotInfo[i][1], GameScreen.instance.screenWidth / 2, startY + offsetY, 17);
          g.drawString(timeLabel, GameScreen.instance.screenWidth / 2, startY + offsetY + TextUtil.fontHeight, 17);
          g.drawString(SaveManager.slotInfo[i][0], GameScreen.instance.screenWidth / 2, startY + offsetY + (TextUtil.fontHeight << 1), 17);
        } else {
          g.drawString("记录" + (i + 1) + " :" + SaveManager.slotInfo[i][1], GameScreen.instance.screenWidth / 2, startY + offsetY, 17);
          g.drawString(timeLabel, GameScreen.instance.screenWidth / 2, startY + offsetY + TextUtil.fontHeight, 17);
          g.drawString(SaveManager.slotInfo[i][0], GameScreen.instance.screenWidth / 2, startY + offsetY + (TextUtil.fontHeight << 1), 17);
        }
      
      } else if (i == slotCount - 1) {
        // An empty slot draws only a placeholder, on the third line of its block, so the slot
        // keeps its position.
        g.drawString("自动档", GameScreen.instance.screenWidth / 2, startY + offsetY + (TextUtil.fontHeight << 1), 17);
      } else {
        g.drawString("空记录", GameScreen.instance.screenWidth / 2, startY + offsetY + (TextUtil.fontHeight << 1), 17);
      } 
    } 
  }
  
  /**
   * Row i is placed at firstRowY + i*(rowHeight+rowSpacing). Rows 0, 2 and 3 get a two-word toggle
   * beside the button; row 1 shows the volume number between two arrows.
   */
  public final void paintSettings(Graphics g) {
    paintButton(g, "信息速度", this.labelX, this.firstRowY, this.buttonWidth, this.rowHeight, (this.selectedIndex == 0));
    paintButton(g, "游戏音量", this.labelX, this.firstRowY + this.rowHeight + this.rowSpacing, this.buttonWidth, this.rowHeight, (this.selectedIndex == 1));
    paintButton(g, "透明效果", this.labelX, this.firstRowY + (this.rowHeight + this.rowSpacing << 1), this.buttonWidth, this.rowHeight, (this.selectedIndex == 2));
    paintButton(g, "天气效果", this.labelX, this.firstRowY + (this.rowHeight + this.rowSpacing) * 3, this.buttonWidth, this.rowHeight, (this.selectedIndex == 3));
    paintToggleOption(g, this.labelX + this.buttonWidth + this.arrowGap, this.firstRowY + (this.rowHeight - TextUtil.fontHeight) / 2, "快", "慢", speedFast);
    paintToggleOption(g, this.labelX + this.buttonWidth + this.arrowGap, this.firstRowY + (this.rowHeight + this.rowSpacing << 1) + (this.rowHeight - TextUtil.fontHeight) / 2, "开", "关", transparencyOn);
    paintToggleOption(g, this.labelX + this.buttonWidth + this.arrowGap, this.firstRowY + (this.rowHeight + this.rowSpacing) * 3 + (this.rowHeight - TextUtil.fontHeight) / 2, "开", "关", weatherOn);
    
    // Drawn one fontWidth right of the arrow column, which is midway between the left arrow at x
    // and the right arrow at x + 2*fontWidth.
    TextUtil.drawOutlinedText(g, String.valueOf(Config.musicVolume) + "", this.labelX + this.buttonWidth + this.arrowGap + TextUtil.fontWidth, this.firstRowY + this.rowHeight + this.rowSpacing, (this.selectedIndex == 1) ? this.selectedColor : this.normalColor, this.outlineColor, 17);
    
    if (Draw.arrowImage != null) {
      byte arrowOffset = 0;
      if (this.selectedIndex == 1) {
        // When volume is selected, blinkPhase pushes both arrows outward by the same amount, so
        // they pulse symmetrically.
        arrowOffset = GameScreen.instance.blinkPhase;
      }
      
      TextUtil.drawFrame(g, Draw.arrowImage, Draw.arrowImage.getWidth() / 2, Draw.arrowImage.getHeight(), 0, this.labelX + this.buttonWidth + this.arrowGap - arrowOffset, this.firstRowY + this.rowHeight + this.rowSpacing + TextUtil.fontHeight / 2, 10, 0);
      TextUtil.drawFrame(g, Draw.arrowImage, Draw.arrowImage.getWidth() / 2, Draw.arrowImage.getHeight(), 1, this.labelX + this.buttonWidth + this.arrowGap + (TextUtil.fontWidth << 1) + arrowOffset, this.firstRowY + this.rowHeight + this.rowSpacing + TextUtil.fontHeight / 2, 6, 0);
    } 
  }
  
  /**
   * The two words sit two font widths apart. The one matching the flag gets selectedColor: with
   * leftSelected true the left word is highlighted.
   */
  private void paintToggleOption(Graphics g, int x, int y, String leftText, String rightText, boolean leftSelected) {
    TextUtil.drawOutlinedText(g, leftText, x, y, leftSelected ? this.selectedColor : this.normalColor, this.outlineColor, 20);
    TextUtil.drawOutlinedText(g, rightText, x + (TextUtil.fontWidth << 1), y, leftSelected ? this.normalColor : this.selectedColor, this.outlineColor, 20);
  }
  
  /**
   * Record layout: speed flag, music-on byte, volume byte, transparency flag, weather flag. The
   * volume is written as 0 while music is off. An IOException is printed and swallowed.
   */
  public static void saveSettings(DataOutputStream output) {
    try {
      output.writeBoolean(speedFast);
      output.writeByte(Config.musicOn ? 1 : 0);
      output.writeByte(Config.musicOn ? Config.musicVolume : 0);
      output.writeBoolean(transparencyOn);
      output.writeBoolean(weatherOn);
    } catch (IOException e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * Must read in exactly the order saveSettings writes. Fields are assigned as they are read, so a
   * failure midway leaves the earlier ones updated and the rest unchanged.
   */
  public static void loadSettings(DataInputStream input) {
    try {
      speedFast = input.readBoolean();
      Config.musicOn = (input.readByte() == 1);
      Config.musicVolume = input.readByte();
      transparencyOn = input.readBoolean();
      weatherOn = input.readBoolean();
    } catch (IOException e) {
      e.printStackTrace();
    } 
  }
  
  public abstract void paintContent(Graphics g);
  
  /**
   * Keys 1 and 6 move the selection; keys 2 and 5 change the selected option. Any other key does
   * nothing. For the toggle rows, 2 and 5 both flip the value.
   */
  public final void handleSettingsKey(int keyCode) {
    if (keyCode != 1 && keyCode != 6) {
      if (keyCode == 2 || keyCode == 5) {
        if (this.selectedIndex == 0) {
          speedFast = !speedFast;
        } else if (this.selectedIndex == 1) {
          if (keyCode == 2) {
            // Steps of 5 clamped to 0..100. Volume 3 becomes -2, is clamped to 0, and then turns
            // music off.
            Config.musicVolume = (byte)(Config.musicVolume - 5);
            if (Config.musicVolume < 0) {
              Config.musicVolume = 0;
            }
            
            if (Config.musicVolume == 0) {
              Config.musicOn = false;
              Main.self.stopMusic();
            } else if (Main.musicMaster != null) {
              Main.musicMaster.setVolume(Config.musicVolume);
            } 
          } else if (keyCode == 5) {
            Config.musicVolume = (byte)(Config.musicVolume + 5);
            if (Config.musicVolume > 100) {
              Config.musicVolume = 100;
            }
            
            if (Config.musicVolume > 0) {
              if (!Config.musicOn) {
                Config.musicOn = true;
                // Raising the volume from 0 turns music back on and restarts the background track
                // at the new volume, rather than only changing the volume.
                Main.self.playMusic(GameSettings.backgroundMusic, -1, Config.musicVolume);
              } else if (Main.musicMaster != null) {
                Main.musicMaster.setVolume(Config.musicVolume);
              } 
            }
          } 
        } else if (this.selectedIndex == 2) {
          // Turning transparency off also drops the three translucent tiles cached in Draw.
          if (transparencyOn) {
            transparencyOn = false;
            Draw.translucentTile1 = null;
            Draw.translucentTile2 = null;
            Draw.translucentTile3 = null;
          } else {
            transparencyOn = true;
          } 
        } else if (this.selectedIndex == 3) {
          if (weatherOn) {
            if (GameScreen.instance.infoScreen != null) {

              // Turning weather off clears both its overlay and its type. Turning it back on
              // restores the type from savedWeather.
              GameScreen.instance.infoScreen.weather.setOverlay(0);
              GameScreen.instance.infoScreen.weather.setWeather(0);
            } 
            // The flag changes even when no info screen exists, so a later screen sees the new
            // setting.
            weatherOn = false;
          } else {
            weatherOn = true;
            
            if (GameScreen.instance.infoScreen != null) {

              GameScreen.instance.infoScreen.weather.setWeather(GameScreen.instance.infoScreen.savedWeather);
            }
          } 
        } 
      }
    } else {
      // Draw.cycleIndex gets 3 as its limit, matching the four rows indexed 0..3.
      this.selectedIndex = (byte)Draw.cycleIndex(this.selectedIndex, 3, keyCode);
    } 
  }

  
  public abstract void onKey(int keyCode);

  
  public final void paintIconItem(Graphics g, int x, int y, int width, int height, short[] iconIndices, Image icon, int level) {
    paintItem(g, x, y, width, height, iconIndices, null, icon, level);
  }
  
  public final void paintTextItem(Graphics g, int x, int y, int width, int height, short[] iconIndices, String text, int textColor) {
    paintItem(g, x, y, width, height, iconIndices, text, null, textColor);
  }
  
  /**
   * colorOrLevel is the text colour when text is given, or the number drawn beside the image when
   * an image is given. With neither, only the box and icons are drawn.
   */
  private void paintItem(Graphics g, int x, int y, int width, int height, short[] iconIndices, String text, Image icon, int colorOrLevel) {
    g.setColor(6707008);
    Draw.fillBox(g, x, y, width, height);
    // The icons end scaleWidth(3) + 2*unitSize from the left; the text or number starts just after
    // that.
    Draw.drawIcons(g, iconIndices, x + scaleWidth(3) + (Draw.unitSize << 1), y + height / 2, 10);
    
    if (text != null) {
      if (this.itemText == null) {
        this.itemText = new ScrollingText();
      }
      
      // The text gets the width left after the icons plus three scaled gaps.
      this.itemText.drawText(g, text, colorOrLevel, x + (Draw.unitSize << 1) + scaleWidth(3) * 2, y + (height - TextUtil.fontHeight) / 2, width - ((Draw.unitSize << 1) + scaleWidth(3) * 3), 20);
    } else if (icon != null) {
      Draw.drawNumber(g, colorOrLevel, x + scaleWidth(3) + (Draw.unitSize << 1) + 2, y + height / 2, 6);
      // Anchor 10 is Graphics.VCENTER|RIGHT, so the image's right edge sits scaleWidth(3) inside
      // the box.
      g.drawImage(icon, x + width - scaleWidth(3), y + height / 2, 10);
    } 
  }
  
  /**
   * Recomputes every static metric after the screen size or font changes. Per-page instance fields
   * such as buttonWidth and rowHeight keep their construction-time values.
   */
  public static void recalculateMetrics() {
    bottomBarHeight = (GameScreen.instance.screenHeight * 3 / 32 >= TextUtil.fontHeight) ? (short)(GameScreen.instance.screenHeight * 3 / 32) : TextUtil.fontHeight;
    footerHeight = (byte)(bottomBarHeight + 2);
    
    heightScaleSmall = (short)(100 * (GameScreen.instance.screenHeight - 200) / 120);
    widthScaleSmall = (short)(100 * (GameScreen.instance.screenWidth - 176) / 64);
    heightScale = (short)(100 * GameScreen.instance.screenHeight / 320);
    widthScale = (short)(100 * GameScreen.instance.screenWidth / 240);
    
    // Must follow the scale factors, because these call scaleSmallHeight; the row heights then
    // depend on both.
    rowPadding = (byte)(3 + scaleSmallHeight(4));
    itemGap = (byte)scaleSmallHeight(5);
    singleRowHeight = (short)((rowPadding << 1) + Draw.unitSize);
    doubleRowHeight = (short)((rowPadding << 1) + 2 * Draw.unitSize + itemGap);
  }
}
