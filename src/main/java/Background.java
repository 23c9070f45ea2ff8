/*
 * Builds a screen background once, at construction, from the paths and positions held in
 * GameScreen.instance.infoScreen, and paints it on every draw call. load picks one backdrop image
 * plus either animated PetSprite objects or still images for the sprite list. draw then layers the
 * backdrop, the animated sprites and the still images in that order, so later layers cover earlier
 * ones. Both sprite kinds take their position from the spritePositions row with the same index as
 * their path. switchBackground lets debug builds replace the backdrop with a battle map at run
 * time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 背景渲染类
 * 管理背景图片和背景动画
 */
public final class Background {
   private Image image;
   private PetSprite[] sprites;
   private Image[] frames;
   /**
    * Index into GameSettings.battleMaps of the map that switchBackground shows next; it starts at
    * the first entry.
    */
   private byte backgroundIndex = 0;

   public Background() {
      this.load();
   }

   //载入指定背景图片或背景动画
   private void load() {
      //从全局对象实例中获取要载入资源路径，载入背景图片
      if (GameScreen.instance.infoScreen.backgroundPath != null && !GameScreen.instance.infoScreen.backgroundPath.equals("")) {
         if (GameScreen.instance.infoScreen.backgroundPath.endsWith(".map")) {
            this.image = TextUtil.loadMapImage(GameScreen.instance.infoScreen.backgroundPath);
         } else {
            this.image = Draw.loadImage(this.image, GameScreen.instance.infoScreen.backgroundPath, -1);
         }
      }

      //载入背景动画文件或图片
      if (GameScreen.instance.infoScreen.spritePaths != null) {
         // Only the first path's extension decides the kind, so every path is taken as an .av
         // animation or every path as an image. spritePositions needs at least as many rows as
         // spritePaths.
         if (GameScreen.instance.infoScreen.spritePaths[0].endsWith(".av")) {
            this.sprites = new PetSprite[GameScreen.instance.infoScreen.spritePaths.length];

            for(int i = 0; i < GameScreen.instance.infoScreen.spritePaths.length; ++i) {
               this.sprites[i] = new PetSprite();
               this.sprites[i].loadAnimFile(GameScreen.instance.infoScreen.spritePaths[i], 1);
               this.sprites[i].setPosition(GameScreen.instance.infoScreen.spritePositions[i][0], GameScreen.instance.infoScreen.spritePositions[i][1]);
               this.sprites[i].visible = true;
            }
         } else {
            this.frames = new Image[GameScreen.instance.infoScreen.spritePaths.length];

            for(int i = 0; i < GameScreen.instance.infoScreen.spritePaths.length; ++i) {
               this.frames[i] = ResourceCache.loadCachedImage(GameScreen.instance.infoScreen.spritePaths[i], 1);
            }
         }
      }
   }

   //渲染背景图片或背景动画
   public final void draw(Graphics g) {
      //绘制按设定重复模式渲染背景图片
      if (this.image != null) {
         g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
         // A backdrop narrower than the screen gets a second copy through Draw.drawRegion,
         // anchored top-right at the screen's right edge, so both sides of the screen are covered.
         if (this.image.getWidth() < GameScreen.instance.screenWidth) {
            Draw.drawRegion(g, this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), 2, GameScreen.instance.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
         }
      }

      //渲染动画文件背景
      if (this.sprites != null) {
         for(byte index = 0; index < this.sprites.length; ++index) {
            if (this.sprites[index] != null) {
               this.sprites[index].render(g);
               // Sprites are drawn on every call but advance a frame only on even frameIndex
               // values, so they animate at half the draw rate.
               if (GameScreen.instance.frameIndex % 2 == 0) {
                  this.sprites[index].nextFrame(true);
               }
            }
         }
      }

      //渲染图片序列背景
      if (this.frames != null) {
         for(byte index = 0; index < this.frames.length; ++index) {
            if (this.frames[index] != null) {
               g.drawImage(this.frames[index], GameScreen.instance.infoScreen.spritePositions[index][0], GameScreen.instance.infoScreen.spritePositions[index][1], Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   //切换背景图片
   public final void switchBackground(int keyCode) {
      if (Config.debugMode && keyCode == 57) {
         this.image = ResourceCache.loadCachedImage(GameSettings.battleMaps[this.backgroundIndex][1], 0);
         Pet.logLine("切换背景：" + GameSettings.battleMaps[this.backgroundIndex][1]);
         // Only debug builds react, and only to key code 57. The map shown is the one at the index
         // before this step, so the first press shows entry 0 and the index then moves on through
         // cycleIndex.
         this.backgroundIndex = (byte)Draw.cycleIndex(this.backgroundIndex, GameSettings.battleMaps.length - 1, 5);
      }

   }
}
