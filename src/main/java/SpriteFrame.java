import javax.microedition.lcdui.Image;

/**
 * 精灵画面中的单帧画面类
 */
final class SpriteFrame {
   String name;    //精灵画面帧的名称
   int color;      //列表项文字的颜色
   Image image;    //精灵画面帧的图片
   int width;      //精灵画面帧的宽度
   int height;     //精灵画面帧的高度
   int iconCell;   //图标在图标图中的格号
   short duration; //精灵画面帧的播放帧数
   int flags;      //精灵画面帧的图片渲染翻转状态
   int depth;      //精灵画面帧的渲染层级

   /**
    * 精灵画面帧实例构造函数
    * @param foodGrid 精灵画面FoodGrid实例
    * @param name   精灵画面帧名称
    * @param bytes  帧图片索引与偏移数据
    * @param duration 播放时长，以帧为单位
    * @param flags  渲染翻转标识
    * @param color  文字颜色
    */
   public SpriteFrame(FoodGrid foodGrid, String name, byte[] bytes, int duration, int flags, int color) {
      this.name = name;
      // duration is stored as a short, so values above 32767 wrap.
      this.duration = (short)duration;
      this.flags = flags;
      this.color = color;
      if (bytes != null) {
         // bytes[0] selects both the image and its size, and bytes[1] holds the icon cell plus one.
         this.image = Draw.getIconImage(bytes[0]);
         this.iconCell = bytes[1] - 1;
         this.width = Draw.getIconSize(bytes[0])[0];
         this.height = Draw.getIconSize(bytes[0])[1];
         // This overwrites the iconCell set above with a value truncated to a byte, so an iconCell of
         // bytes[1] = 0 gives -1, while a result above 127 wraps negative.
         this.iconCell = (byte)(bytes[1] - 1);
      }

   }

   /**
    * 精灵画面帧实例构造函数
    * @param foodGrid 精灵画面FoodGrid实例
    * @param name   名称
    * @param image 图像实例
    * @param duration 播放时长以帧为单位
    * @param color 文字颜色
    */
   public SpriteFrame(FoodGrid foodGrid, String name, Image image, int duration, int color) {
      this.name = name;
      this.image = image;
      // image must not be null, because its size is read here. Frames built this way always get
      // flags 1 and iconCell 0.
      this.width = image.getWidth();
      this.height = image.getHeight();
      this.iconCell = 0;
      this.duration = (short)duration;
      this.flags = 1;
      this.color = color;
   }

   /**
    * 精灵画面帧实例构造函数
    * @param foodGrid 精灵画面FoodGrid实例
    * @param name  名称
    * @param image  图像实例
    * @param width  宽度
    * @param height  高度
    * @param iconCell  图标格号
    * @param duration 播放时长以帧为单位
    * @param flags   渲染翻转标识
    * @param color  文字颜色
    */
   public SpriteFrame(FoodGrid foodGrid, String name, Image image, int width, int height, int iconCell, int duration, int flags, int color) {
      this.name = name;
      this.image = image;
      this.width = width;
      this.height = height;
      this.iconCell = iconCell;
      this.duration = (short)duration;
      this.flags = flags;
      this.color = color;
   }

   /**
    * 精灵画面帧实例构造函数
    * @param foodGrid 精灵画面FoodGrid实例
    * @param name 名称
    * @param duration 时长以帧为单位
    * @param color 文字颜色
    */
   public SpriteFrame(FoodGrid foodGrid, String name, int duration, int color) {
      // This constructor leaves image null and every size at 0.
      this.name = name;
      this.duration = (short)duration;
      this.color = color;
   }


   static void setDepth(SpriteFrame frame, int depth) {
      int newDepth = depth;
      SpriteFrame target = frame;
      frame.depth = newDepth;
   }
}
