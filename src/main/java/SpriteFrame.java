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
   short id;       //列表项的编号（物品、装备或技能的 id）
   int count;      //列表项的数量
   int uid;        //装备的 uid（FoodGrid.getSelectedUid）

   /**
    * 精灵画面帧实例构造函数
    * @param foodGrid 精灵画面FoodGrid实例
    * @param name   精灵画面帧名称
    * @param bytes  帧图片索引与偏移数据
    * @param id 编号
    * @param count  数量
    * @param color  文字颜色
    */
   public SpriteFrame(FoodGrid foodGrid, String name, byte[] bytes, int id, int count, int color) {
      this.name = name;
      // id is stored as a short, so values above 32767 wrap.
      this.id = (short)id;
      this.count = count;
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
    * @param id 编号
    * @param color 文字颜色
    */
   public SpriteFrame(FoodGrid foodGrid, String name, Image image, int id, int color) {
      this.name = name;
      this.image = image;
      // image must not be null, because its size is read here. Frames built this way always get
      // count 1 and iconCell 0.
      this.width = image.getWidth();
      this.height = image.getHeight();
      this.iconCell = 0;
      this.id = (short)id;
      this.count = 1;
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
    * @param id 编号
    * @param count   数量
    * @param color  文字颜色
    */
   public SpriteFrame(FoodGrid foodGrid, String name, Image image, int width, int height, int iconCell, int id, int count, int color) {
      this.name = name;
      this.image = image;
      this.width = width;
      this.height = height;
      this.iconCell = iconCell;
      this.id = (short)id;
      this.count = count;
      this.color = color;
   }

   /**
    * 精灵画面帧实例构造函数
    * @param foodGrid 精灵画面FoodGrid实例
    * @param name 名称
    * @param id 编号
    * @param color 文字颜色
    */
   public SpriteFrame(FoodGrid foodGrid, String name, int id, int color) {
      // This constructor leaves image null and every size at 0.
      this.name = name;
      this.id = (short)id;
      this.color = color;
   }


   static void setUid(SpriteFrame frame, int uid) {
      frame.uid = uid;
   }
}
