/*
 * Turns an .av animation file into parallel arrays and draws or queries its frames. loadFile reads
 * the bytes, and parse fills, in file order, image names, regions (a rectangle in one image plus a
 * transform), part groups (an offset and a region per part), collision groups and actions, where
 * each action lists one group number per frame. Images then come either from load, which reads
 * each named file with optional renaming, recoloring and alpha, or from loadPixelData, optional
 * applyPalette calls and createImages. Both paths end in buildTransformedImages, whose output
 * depends on Config.renderMode, and drawFrameMirrored reads whichever image set that mode leaves.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵动画数据类
 * 解析av动画文件，载入其使用的图片，并按动作帧渲染各渲染单元
 */
public final class SpriteSheet {
   /**
    * Image file names in file order; imageIndices values point into this array and into images.
    */
   private String[] names;
   private Image[] images;
   private Image[] transformedImages;
   /**
    * Per-region arrays, all indexed by the region number that regionIndices stores for each part.
    */
   private short[] imageIndices;
   private short[] regionXs;
   private short[] regionYs;
   private short[] regionWidths;
   private short[] regionHeights;
   private byte[] transforms;
   /**
    * Per-part-group arrays: entry [group][part] gives that part's offset from the draw point and
    * its region number. A group read with zero parts stays null.
    */
   private short[][] offsetsX;
   private short[][] offsetsY;
   private short[][] regionIndices;
   /**
    * Per-collision-group boxes in local coordinates, each with one flag byte that
    * getCollisionBoxes compares against its type filter.
    */
   short[][] collisionX;
   short[][] collisionY;
   short[][] collisionWidths;
   short[][] collisionHeights;
   byte[][] collisionFlags;
   /**
    * For each action, one group number per frame. drawFrameMirrored uses it as a part group and
    * getCollisionBoxes as a collision group.
    */
   private short[][] frames;
   /**
    * parse rejects any file whose third byte differs from this value.
    */
   private byte formatVersion = 1;
   public String basePath;
   public String fileName;
   byte renderMode;
   /**
    * Cached result of getBounds, built on the first call and never reset.
    */
   private short[] bounds;
   private boolean mirrorX;
   private boolean mirrorY;
   /**
    * Undecoded image bytes held between loadPixelData and createImages, so that applyPalette can
    * rewrite them; createImages sets this back to null.
    */
   private byte[][] rawImageData;
   /**
    * Alpha-scaled copies from buildAlphaImages. Under render mode 0, drawFrameMirrored uses this
    * set when drawMode is 1 and alphaImagesAlt when drawMode is 2.
    */
   public Image[] alphaImages;
   public Image[] alphaImagesAlt;
   public byte drawMode;
   private String currentImageName;

   //对指定图片的原始数据替换调色板
   public final void applyPalette(String imageFile, int[] colorsFrom, int[] colorsTo) {
      // Only the first entry whose name matches is rewritten. This has an effect only after
      // loadPixelData and before createImages, while rawImageData still holds bytes.
      for(int i = 0; i < this.names.length; ++i) {
         if (this.names[i].equals(imageFile)) {
            this.rawImageData[i] = PaletteUtil.applyPalette(this.rawImageData[i], colorsFrom, colorsTo);
            return;
         }
      }

   }

   /**
    * 由精灵图片构造透明图片
    * @param alphaPercent 透明度百分比
    * @param alphaMode 表示渲染透明度模式的参数
    */
   public final void buildAlphaImages(int alphaPercent, int alphaMode) {
      // Copies are built only under render mode 0, the one mode in which drawFrameMirrored reads
      // them. alphaMode 1 fills alphaImages, 2 fills alphaImagesAlt, and any other value builds
      // nothing. An alphaPercent from 0 to 100 keeps the scaled alpha inside 0 to 255.
      if (Config.renderMode == 0 && this.images != null) {
         int[] pixels;
         if (alphaMode == 1) {
            this.alphaImages = new Image[this.images.length];

            for(int i = 0; i < this.images.length; ++i) {
               pixels = new int[this.images[i].getWidth() * this.images[i].getHeight()];
               this.images[i].getRGB(pixels, 0, this.images[i].getWidth(), 0, 0, this.images[i].getWidth(), this.images[i].getHeight());

               for(int j = 0; j < pixels.length; ++j) {
                  // Only alpha is scaled, by alphaPercent as a percentage, so 50 turns alpha 200 into
                  // 100. The RGB channels are kept as they are.
                  int alpha = pixels[j] >> 24 & 255;
                  int colorValue = pixels[j] & 16777215;
                  pixels[j] = (alpha * alphaPercent / 100 << 24) + colorValue;
               }

               this.alphaImages[i] = Image.createRGBImage(pixels, this.images[i].getWidth(), this.images[i].getHeight(), true);
            }
         } else if (alphaMode == 2) {
            this.alphaImagesAlt = new Image[this.images.length];

            for(int i = 0; i < this.images.length; ++i) {
               pixels = new int[this.images[i].getWidth() * this.images[i].getHeight()];
               this.images[i].getRGB(pixels, 0, this.images[i].getWidth(), 0, 0, this.images[i].getWidth(), this.images[i].getHeight());

               for(int j = 0; j < pixels.length; ++j) {
                  int alpha = pixels[j] >> 24 & 255;
                  int colorValue = pixels[j] & 16777215;
                  pixels[j] = (alpha * alphaPercent / 100 << 24) + colorValue;
               }

               this.alphaImagesAlt[i] = Image.createRGBImage(pixels, this.images[i].getWidth(), this.images[i].getHeight(), true);
            }
         }

      }
   }

   //将图像数据转换为渲染用的原始Image数组
   public final void createImages() {
      // Every name needs its bytes from loadPixelData. Each is decoded once and the raw bytes are
      // then dropped, so later applyPalette calls change nothing.
      this.images = new Image[this.names.length];

      for(int i = 0; i < this.images.length; ++i) {
         this.images[i] = Image.createImage(this.rawImageData[i], 0, this.rawImageData[i].length);
      }

      this.rawImageData = null;
      this.buildTransformedImages();
   }

   //按渲染模式预先裁切并变换渲染单元图片
   private void buildTransformedImages() {
      int flip;
      // Render mode 0 builds nothing here and draws straight from the source images; any other
      // mode is copied to renderMode.
      if (Config.renderMode > 0) {
         this.renderMode = Config.renderMode;
         this.transformedImages = new Image[this.regionXs.length];

         for(int i = 0; i < this.regionXs.length; ++i) {
            if (this.images[this.imageIndices[i]] != null) {
               // flip uses the MIDP Sprite transform values, where 2 mirrors horizontally and 1
               // (mirror plus half turn) flips vertically. It is merged with the region's own
               // transform by XOR, so a region with transform 0 and both mirrors gets 3, the half
               // turn.
               flip = 0;
               if (this.mirrorX) {
                  flip += 2;
               }

               if (this.mirrorY) {
                  ++flip;
               }

               if (Config.renderMode == 1) {
                  // Mode 1 prebuilds only regions whose combined transform is positive. The rest
                  // stay null, and drawFrameMirrored cuts them from the source image at draw time.
                  if ((this.transforms[i] ^ flip) > 0) {
                     this.transformedImages[i] = Image.createImage(this.images[this.imageIndices[i]], this.regionXs[i], this.regionYs[i], this.regionWidths[i], this.regionHeights[i], this.transforms[i] ^ flip);
                  }
               } else if (Config.renderMode == 2) {
                  // Mode 2 prebuilds every region, so the source images are dropped below. The
                  // mirror flags are baked in here, so later draw calls change only positions and
                  // anchors.
                  this.transformedImages[i] = Image.createImage(this.images[this.imageIndices[i]], this.regionXs[i], this.regionYs[i], this.regionWidths[i], this.regionHeights[i], this.transforms[i] ^ flip);
               }
            }
         }

         if (Config.renderMode == 2) {
            this.images = null;
         }

      }
   }

   public final int getActionCount() {
      return this.frames != null ? this.frames.length : 0;
   }

   //解析av动画文件格式数据，宽度标识为1时按short读取，否则按byte读取
   private boolean parse(byte[] animData) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(animData);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         // The header is two skipped bytes and a version byte. The names follow: a short count,
         // then each name in DataInput UTF form.
         input.read(new byte[2]);
         if (input.readByte() != this.formatVersion) {
            return false;
         }

         short nameCount;
         if ((nameCount = input.readShort()) > 0) {
            this.names = new String[nameCount];

            for(int i = 0; i < nameCount; ++i) {
               this.names[i] = input.readUTF();
            }
         }

         int index;
         short count;
         byte[] wideFlags;
         // Region table: a short count and four width flags for x, y, width and height, where 1
         // means a signed short and anything else an unsigned byte. Then, per region, come the
         // image index, the four fields and a transform byte. An x stored as byte 0xC8 therefore
         // reads as 200, not -56.
         if ((count = input.readShort()) > 0) {
            this.imageIndices = new short[count];
            this.regionXs = new short[count];
            this.regionYs = new short[count];
            this.regionWidths = new short[count];
            this.regionHeights = new short[count];
            this.transforms = new byte[count];
            wideFlags = new byte[4];
            input.read(wideFlags);

            for(index = 0; index < count; ++index) {
               // The image index has no flag of its own; it is a short only when there are more
               // than 255 names.
               if (nameCount > 255) {
                  this.imageIndices[index] = input.readShort();
               } else {
                  this.imageIndices[index] = (short)(input.readByte() & 255);
               }

               if (wideFlags[0] == 1) {
                  this.regionXs[index] = input.readShort();
               } else {
                  this.regionXs[index] = (short)(input.readByte() & 255);
               }

               if (wideFlags[1] == 1) {
                  this.regionYs[index] = input.readShort();
               } else {
                  this.regionYs[index] = (short)(input.readByte() & 255);
               }

               if (wideFlags[2] == 1) {
                  this.regionWidths[index] = input.readShort();
               } else {
                  this.regionWidths[index] = (short)(input.readByte() & 255);
               }

               if (wideFlags[3] == 1) {
                  this.regionHeights[index] = input.readShort();
               } else {
                  this.regionHeights[index] = (short)(input.readByte() & 255);
               }

               this.transforms[index] = input.readByte();
            }
         }

         // Part groups: a short count and three width flags for offset x, offset y and region
         // number, then each group's short part count followed by its parts.
         if ((count = input.readShort()) > 0) {
            wideFlags = new byte[3];
            input.read(wideFlags);
            this.offsetsX = new short[count][];
            this.offsetsY = new short[count][];
            this.regionIndices = new short[count][];

            for(index = 0; index < count; ++index) {
               short partCount;
               if ((partCount = input.readShort()) > 0) {
                  this.offsetsX[index] = new short[partCount];
                  this.offsetsY[index] = new short[partCount];
                  this.regionIndices[index] = new short[partCount];

                  for(int part = 0; part < partCount; ++part) {
                     if (wideFlags[0] == 1) {
                        this.offsetsX[index][part] = input.readShort();
                     } else {
                        // Offsets in byte form are read signed, giving -128 to 127, while region
                        // indices are read unsigned.
                        this.offsetsX[index][part] = input.readByte();
                     }

                     if (wideFlags[1] == 1) {
                        this.offsetsY[index][part] = input.readShort();
                     } else {
                        this.offsetsY[index][part] = input.readByte();
                     }

                     if (wideFlags[2] == 1) {
                        this.regionIndices[index][part] = input.readShort();
                     } else {
                        this.regionIndices[index][part] = (short)(input.readByte() & 255);
                     }
                  }
               }
            }
         }

         // Collision groups: a short count and four width flags, then per group a short box count,
         // and per box x, y, width, height and a flag byte. In byte form, x and y are read signed
         // and width and height unsigned.
         if ((count = input.readShort()) > 0) {
            this.collisionX = new short[count][];
            this.collisionY = new short[count][];
            this.collisionWidths = new short[count][];
            this.collisionHeights = new short[count][];
            this.collisionFlags = new byte[count][];
            wideFlags = new byte[4];
            input.read(wideFlags);

            for(int group = 0; group < this.collisionX.length; ++group) {
               short boxCount;
               if ((boxCount = input.readShort()) > 0) {
                  this.collisionX[group] = new short[boxCount];
                  this.collisionY[group] = new short[boxCount];
                  this.collisionWidths[group] = new short[boxCount];
                  this.collisionHeights[group] = new short[boxCount];
                  this.collisionFlags[group] = new byte[boxCount];

                  for(index = 0; index < boxCount; ++index) {
                     if (wideFlags[0] == 1) {
                        this.collisionX[group][index] = input.readShort();
                     } else {
                        this.collisionX[group][index] = input.readByte();
                     }

                     if (wideFlags[1] == 1) {
                        this.collisionY[group][index] = input.readShort();
                     } else {
                        this.collisionY[group][index] = input.readByte();
                     }

                     if (wideFlags[2] == 1) {
                        this.collisionWidths[group][index] = input.readShort();
                     } else {
                        this.collisionWidths[group][index] = (short)(input.readByte() & 255);
                     }

                     if (wideFlags[3] == 1) {
                        this.collisionHeights[group][index] = input.readShort();
                     } else {
                        this.collisionHeights[group][index] = (short)(input.readByte() & 255);
                     }

                     this.collisionFlags[group][index] = input.readByte();
                  }
               }
            }
         }

         // Actions: a short count and one width flag shared by every frame entry, then per action
         // a short frame count and its group numbers.
         if ((count = input.readShort()) > 0) {
            this.frames = new short[count][];
            byte wideIndex = input.readByte();

            for(index = 0; index < count; ++index) {
               short frameCount;
               if ((frameCount = input.readShort()) > 0) {
                  this.frames[index] = new short[frameCount];

                  for(int frame = 0; frame < frameCount; ++frame) {
                     if (wideIndex == 1) {
                        this.frames[index][frame] = input.readShort();
                     } else {
                        this.frames[index][frame] = (short)(input.readByte() & 255);
                     }
                  }
               }
            }
         }

         return true;
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
   }

   public final int getFrameCount(int actionIndex) {
      // Only the upper end of actionIndex is checked, so callers must pass a non-negative index.
      if (this.frames != null && actionIndex < this.frames.length) {
         return this.frames[actionIndex] != null ? this.frames[actionIndex].length : 0;
      } else {
         return 0;
      }
   }

   //获得渲染单元矩形框数组
   public final short[] getBounds() {
      // The box spans every part of every group, not one action, and starts from 0, so it always
      // contains the origin. One part at offset (-10, 5) with a 20 by 30 region gives {-10, 0, 20,
      // 35}: x runs from -10 to 10 and y from 0 to 35. Calling this before parse caches {0, 0, 0,
      // 0}.
      if (this.bounds == null) {
         short minX = 0;
         short minY = 0;
         short maxX = 0;
         short maxY = 0;

         for(int group = 0; this.offsetsX != null && group < this.offsetsX.length; ++group) {
            int part;
            for(part = 0; this.offsetsX[group] != null && part < this.offsetsX[group].length; ++part) {
               if (minX > this.offsetsX[group][part]) {
                  minX = this.offsetsX[group][part];
               }

               if (maxX < this.offsetsX[group][part] + this.regionWidths[this.regionIndices[group][part]]) {
                  maxX = (short)(this.offsetsX[group][part] + this.regionWidths[this.regionIndices[group][part]]);
               }
            }

            for(part = 0; this.offsetsY[group] != null && part < this.offsetsY[group].length; ++part) {
               if (minY > this.offsetsY[group][part]) {
                  minY = this.offsetsY[group][part];
               }

               if (maxY < this.offsetsY[group][part] + this.regionHeights[this.regionIndices[group][part]]) {
                  maxY = (short)(this.offsetsY[group][part] + this.regionHeights[this.regionIndices[group][part]]);
               }
            }
         }

         this.bounds = new short[]{minX, minY, (short)(maxX - minX), (short)(maxY - minY)};
      }

      return this.bounds;
   }

   /**
    * Returns four shorts per matching box (x, y, width, height) in box order, or null when the
    * frame is out of range or no box matches. A typeFilter of 0 matches every box.
    */
   public final short[] getCollisionBoxes(int actionIndex, int frameIndex, int offsetX, int offsetY, int typeFilter, boolean mirrored) {
      short[] result = null;
      // An action whose frame count was zero has no frame array and gives no boxes.
      if (this.frames != null && actionIndex < this.frames.length && actionIndex >= 0 && this.frames[actionIndex] != null && frameIndex < this.frames[actionIndex].length && frameIndex >= 0) {
         short group = this.frames[actionIndex][frameIndex];
         if (this.collisionX != null && group < this.collisionX.length && this.collisionX[group] != null) {
            for(int box = 0; box < this.collisionX[group].length; ++box) {
               boolean matches = false;
               if (typeFilter == 0) {
                  matches = true;
               } else if (typeFilter == this.collisionFlags[group][box]) {
                  matches = true;
               }

               if (matches) {
                  // The result grows by four slots per match and copies the old entries, so boxes
                  // keep their order.
                  if (result == null) {
                     result = new short[4];
                  } else {
                     short[] grown = new short[result.length + 4];
                     System.arraycopy(result, 0, grown, 0, result.length);
                     result = grown;
                  }

                  // Mirroring reflects the box about offsetX: a box at x 5 with width 10 and
                  // offsetX 100 spans 105 to 115 unmirrored and 85 to 95 mirrored. Only x is
                  // mirrored; y always just adds offsetY.
                  if (mirrored) {
                     result[result.length - 4] = (short)(-(this.collisionX[group][box] + this.collisionWidths[group][box]) + offsetX);
                  } else {
                     result[result.length - 4] = (short)(this.collisionX[group][box] + offsetX);
                  }

                  result[result.length - 3] = (short)(this.collisionY[group][box] + offsetY);
                  result[result.length - 2] = this.collisionWidths[group][box];
                  result[result.length - 1] = this.collisionHeights[group][box];
               }
            }

            return result;
         } else {
            return result;
         }
      } else {
         return result;
      }
   }

   /**
    * Fills rawImageData from basePath plus each name, swapping a name for targetFiles[j] when it
    * equals sourceFiles[j]. A missing file leaves a null entry and prints a message. Follow this
    * with any applyPalette calls and then createImages.
    */
   public final void loadPixelData(String[] sourceFiles, String[] targetFiles, int cacheId) {
      this.rawImageData = new byte[this.names.length][];

      for(int i = 0; i < this.names.length; ++i) {
         String finalFileName = this.names[i];
         if (sourceFiles != null && targetFiles != null) {
            for(int j = 0; sourceFiles != null && j < sourceFiles.length; ++j) {
               if (sourceFiles[j].equals(this.names[i])) {
                  finalFileName = targetFiles[j];
                  break;
               }
            }
         }

         this.rawImageData[i] = ResourceCache.loadBytes(this.basePath + finalFileName, cacheId);
         if (this.rawImageData[i] == null) {
            System.out.println(this.basePath + finalFileName + "找不到");
         }
      }

   }

   /**
    * Reloads every image from the stored basePath, with no renaming, recoloring, alpha or
    * mirroring.
    */
   public final void loadAll(int cacheId) {
      // cacheId is ignored, and cache id 1 is always used.
      this.load(null, null, null, null, null, -1, false, false, 1);
   }

   public final void load(String basePath, String[] sourceFiles, String[] targetFiles, int[] colorsFrom, int[] colorsTo,
                          int alpha, boolean mirrorX, boolean mirrorY, int cacheId) {
      // Prebuilt images and renderMode are cleared first, so a call that returns early for lack of
      // names leaves no prebuilt images.
      this.transformedImages = null;
      this.renderMode = 0;
      if (this.names == null) {
         return;
      }

      // A null basePath reuses the stored one. Any other is made to start and end with '/', so
      // "anim" becomes "/anim/", and is then stored.
      if (basePath == null) {
         basePath = this.basePath;
      } else {
         if (!basePath.startsWith("/")) {
            basePath = "/" + basePath;
         }

         if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
         }

         this.basePath = basePath;
      }

      this.mirrorX = mirrorX;
      this.mirrorY = mirrorY;
      this.images = new Image[this.names.length];

      for(int i = 0; i < this.names.length; ++i) {
         String imageName = this.names[i];
         int j;
         // With sourceFiles, a name is replaced by the targetFiles entry at the matching position.
         // Without them, targetFiles is positional, so a non-null targetFiles[i] replaces name i.
         if (sourceFiles != null) {
            for(j = 0; sourceFiles != null && j < sourceFiles.length; ++j) {
               if (sourceFiles[j].equals(this.names[i])) {
                  imageName = targetFiles[j];
                  break;
               }
            }
         } else if (targetFiles != null && i < targetFiles.length && targetFiles[i] != null) {
            imageName = targetFiles[i];
         }

         // Without recoloring or alpha, the image comes from the cache. Otherwise the bytes are
         // read, recolored first, then alpha-adjusted and decoded. colorsTo alone decides whether
         // the palette step runs, and a negative alpha skips the alpha step.
         if (colorsTo == null && alpha < 0) {
            this.images[i] = ResourceCache.loadCachedImage(basePath + imageName, cacheId);
         } else {
            byte[] data;
            if ((data = ResourceCache.loadBytes(basePath + imageName, cacheId)) != null) {
               if (colorsTo != null) {
                  data = PaletteUtil.applyPalette(data, colorsFrom, colorsTo);
               }

               if (alpha >= 0) {
                  data = PaletteUtil.applyAlpha(data, alpha);
               }

               this.images[i] = TextUtil.createImage(data);
            }
         }

         // A missing image leaves a null slot, which drawFrameMirrored skips in drawMode 0.
         if (this.images[i] == null) {
            System.out.println("Av loadImages未找到图片：" + this.basePath + imageName);
         }
      }

      // Rebuilt after every load because the prebuilt images depend on the new images and mirror
      // flags.
      this.buildTransformedImages();
   }

   //绘制指定动作的指定帧
   public final void drawFrame(Graphics g, int actionIndex, int frameIndex, int posX, int posY, boolean mirrorX) {
      this.drawFrameMirrored(g, actionIndex, frameIndex, posX, posY, mirrorX, false);
   }

   public final void drawFrameMirrored(Graphics g, int actionIndex, int frameIndex, int posX, int posY, boolean mirrorX, boolean mirrorY) {
      int anchorX = 0;
      int anchorY = 0;
      int group;
      int i;
      short xPos;
      short yPos;
      short region = 0;
      // Nothing is drawn when the action or frame is past the end or the action has no frames.
      if (this.frames != null && this.offsetsX != null && actionIndex < this.frames.length && this.frames[actionIndex] != null &&
       frameIndex < this.frames[actionIndex].length) {
         group = this.frames[actionIndex][frameIndex];

         try {
            for(i = 0; this.offsetsX[group] != null && i < this.offsetsX[group].length; ++i) {
               // Mirroring negates the offset and switches the anchor from LEFT (4) to RIGHT (8)
               // and from TOP (16) to BOTTOM (32). A part whose left edge sits at posX + 10
               // unmirrored then has its right edge at posX - 10, a reflection about posX.
               if (mirrorX) {
                  xPos = (short)(-this.offsetsX[group][i] + posX);
               } else {
                  xPos = (short)(this.offsetsX[group][i] + posX);
               }

               if (mirrorY) {
                  yPos = (short)(-this.offsetsY[group][i] + posY);
               } else {
                  yPos = (short)(this.offsetsY[group][i] + posY);
               }

               region = this.regionIndices[group][i];
               // For source-image drawing, flip merges with the region transform by XOR. A
               // prebuilt image's transform was fixed when it was built, so here only its anchor
               // and position change.
               int flip = 0;
               if (mirrorX) {
                  anchorX = 8;
                  flip += 2;
               } else {
                  anchorX = 4;
               }

               if (mirrorY) {
                  anchorY = 32;
                  ++flip;
               } else {
                  anchorY = 16;
               }

               this.currentImageName = this.names[this.imageIndices[region]];
               // Mode 0 picks the source set by drawMode: 0 uses the plain images, 1 alphaImages
               // and 2 alphaImagesAlt. A drawMode whose set is missing draws nothing.
               if (Config.renderMode == 0) {
                  if (this.images != null) {
                     if (this.drawMode == 0) {
                        if (this.images[this.imageIndices[region]] != null) {
                           g.drawRegion(this.images[this.imageIndices[region]], this.regionXs[region], this.regionYs[region], this.regionWidths[region], this.regionHeights[region], this.transforms[region] ^ flip, xPos, yPos, anchorX | anchorY);
                        }
                     } else if (this.drawMode == 1 && this.alphaImages != null) {
                        g.drawRegion(this.alphaImages[this.imageIndices[region]], this.regionXs[region], this.regionYs[region], this.regionWidths[region], this.regionHeights[region], this.transforms[region] ^ flip, xPos, yPos, anchorX | anchorY);
                     } else if (this.drawMode == 2 && this.alphaImagesAlt != null) {
                        g.drawRegion(this.alphaImagesAlt[this.imageIndices[region]], this.regionXs[region], this.regionYs[region], this.regionWidths[region], this.regionHeights[region], this.transforms[region] ^ flip, xPos, yPos, anchorX | anchorY);
                     }
                  }
               } else if (Config.renderMode == 1) {
                  // Mode 1 uses a prebuilt image when one exists and otherwise cuts the region
                  // from the source image at draw time.
                  if (this.transformedImages != null && this.transformedImages[region] != null) {
                     g.drawImage(this.transformedImages[region], xPos, yPos, anchorX | anchorY);
                  } else if (this.images[this.imageIndices[region]] != null) {
                     g.drawRegion(this.images[this.imageIndices[region]], this.regionXs[region], this.regionYs[region], this.regionWidths[region], this.regionHeights[region], this.transforms[region] ^ flip, xPos, yPos, anchorX | anchorY);
                  }
               } else if (Config.renderMode == 2 && this.transformedImages != null && this.transformedImages[region] != null) {
                  g.drawImage(this.transformedImages[region], xPos, yPos, anchorX | anchorY);
               }
            }
         } catch (Exception e) {
            if (Config.debugLog) {
               e.printStackTrace();
               System.out.println(this.fileName + '的' + frameIndex + "帧错误");
               System.out.println(this.fileName + '的' + frameIndex + "帧切割错误图片名=" + this.currentImageName);
               System.out.println(this.fileName + '的' + frameIndex + "帧错误切割范围x=" + this.regionXs[region] + ",y=" + this.regionYs[region] + ",w=" + this.regionWidths[region] + ",h=" + this.regionHeights[region]);
            }
         }
      }

   }

   public final boolean loadFile(String path) {
      // basePath keeps the path up to and including its last '/' (character 47), so
      // "/anim/hero.av" gives "/anim/", and a path with no '/' gives "/".
      this.basePath = path.substring(0, path.lastIndexOf(47) + 1);
      if (!this.basePath.startsWith("/")) {
         this.basePath = "/" + this.basePath;
      }

      byte[] data;
      // With the cache enabled, bytes come through ResourceCache with Config.resourceKey;
      // otherwise they are read straight from the resource.
      if (Config.useResourceCache) {
         data = ResourceCache.loadBytes(path, Config.resourceKey);
      } else {
         data = TextUtil.readResource(path, true);
      }

      if (data == null) {
         System.out.println(path + "不存在");
         return false;
      } else {
         // fileName is set before parsing so the error logs can name the file; the parse result is
         // the return value.
         this.fileName = path;
         if (data != null) {
            return this.parse(data);
         } else {
            System.out.println(path + "文件找不到");
            return false;
         }
      }
   }
}
