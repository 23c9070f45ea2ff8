import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 场景地图：地图图片、地图上的人物（队伍和NPC）以及视口位置 */
public final class GameWorld {

    public static GameWorld current;

    // 地图上的全部人物，按绘制顺序
    public Hero[] sprites;
    // 当前队伍
    public Hero[] party;

    public Image mapImage;
    private String mapPath;

    // 视口左上角（地图坐标）
    public short viewX;
    public short viewY;

    public GameWorld() {
        // The newest world becomes GameWorld.current, so a second instance replaces the first
        // everywhere current is read.
        current = this;
    }

    /** 指定地图文件，图片由 loadPictures 载入 */
    public final void loadMap(String path) {
        mapPath = path;
    }

    /** 载入地图图片：.map 按地图文件绘成图片，其他文件取自图片目录 */
    public final void loadPictures(String dir) {
        // Does nothing until loadMap has named a file.
        if (mapPath == null) {
            return;
        }
        if (mapPath.endsWith(".map")) {
            mapImage = TextUtil.loadMapImage(mapPath);
        } else {
            // Keeps the name from the last '/' on, slash included, and appends it to dir; e.g. dir
            // "img" and "a/b/c.png" give "img/c.png".
            mapImage = ResourceCache.loadImage(dir + mapPath.substring(mapPath.lastIndexOf('/')));
        }
    }

    public final void addHero(Hero hero) {
        // Grows by one slot per call; the order of adding is the draw order until the next sort.
        Hero[] grown = new Hero[sprites == null ? 1 : sprites.length + 1];
        if (sprites != null) {
            System.arraycopy(sprites, 0, grown, 0, sprites.length);
        }
        grown[grown.length - 1] = hero;
        sprites = grown;
    }

    /** 移除人物，留下空位，由 compact 收拢 */
    public final void removeHero(Hero hero) {
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] == hero) {
                // Clears every slot holding this hero but keeps the length, so loops must skip
                // nulls until compact runs.
                sprites[i] = null;
            }
        }
    }

    /** 按纵坐标重排绘制顺序 */
    public final void rebuild() {
        sortSprites(sprites, 0);
    }

    /** 去掉空位 */
    public final void compact() {
        int n = 0;
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null) {
                n++;
            }
        }
        Hero[] kept = null;
        if (n > 0) {
            kept = new Hero[n];
            n = 0;
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    kept[n++] = sprites[i];
                }
            }
        }
        // With no hero left, sprites becomes null, not an empty array.
        sprites = kept;
    }

    /** 设置队伍，不在地图上的队员加入地图 */
    public final void setParty(Hero[] heroes) {
        party = heroes;
        for (int i = 0; heroes != null && i < heroes.length; i++) {
            boolean found = false;
            for (int j = 0; sprites != null && j < sprites.length; j++) {
                // Matched by identity, so an equal but distinct object is added again.
                if (sprites[j] == heroes[i]) {
                    found = true;
                }
            }
            if (!found) {
                addHero(heroes[i]);
            }
        }
    }

    /** 视口回到给定位置，下一帧再跟随焦点 */
    public final void scrollTo(int pos) {
        // Both axes take the same value.
        viewX = (short) pos;
        viewY = (short) pos;
    }

    /**
     * Sorts by posY, nearer (lower) sprites last so they are drawn on top; mode 0 ascending, any
     * other mode descending. Null entries go to the end.
     */
    public static void sortSprites(Hero[] list, int mode) {
        for (int i = 1; list != null && i < list.length; i++) {
            Hero h = list[i];
            int j = i - 1;
            // Insertion sort, so heroes with equal posY keep their order. A null h stays where it
            // is, and a non-null h moves past nulls before it, so nulls end up at the tail.
            while (j >= 0 && h != null && (list[j] == null || (mode == 0 ? list[j].posY > h.posY : list[j].posY < h.posY))) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = h;
        }
    }

    /** 每帧更新人物 */
    public final void update() {
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].update();
            }
        }
    }

    /** 在地图坐标下绘制地图和人物 */
    public final void paint(Graphics g) {
        if (mapImage != null) {
            // Anchor 20 is TOP|LEFT, so the map sits at the origin of map coordinates.
            g.drawImage(mapImage, 0, 0, 20);
        }
        // Sorted every frame because walking changes posY; this reorders sprites in place.
        sortSprites(sprites, 0);
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].visible) {
                sprites[i].render(g);
            }
        }
    }
}
