/*
 * Draws weather over the map: clouds, snow, rain and dust as particles, falling leaves, an
 * animated sunshine layer, rain with lightning flashes, and a dark tint. setWeather frees the
 * previous type's data and sets a particle count from the map area. The next paint builds the
 * particle array and loads its images, and every paint then moves, recycles and draws the
 * particles in map coordinates shifted by setOffset. setWeather and setOverlay do nothing while
 * weather is turned off in the settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherEffect {
    /**
     * Selects the effect; values match the indices of weatherNames.
     */
    public byte weatherType = 0;
    /**
     * When 1, a translucent dark rectangle covers the screen after the weather is drawn.
     */
    private byte overlayType = 0;
    /**
     * Six shorts per particle: [0] variant or frame, [1] second frame argument for leaves, [2] x,
     * [3] y, [4] x step and [5] y step per frame, all in map coordinates.
     */
    private short particles[];
    /**
     * Number of particles to create. setWeather sets it, and it is read only when the particle
     * array is built.
     */
    private short particleCount;
    /**
     * Subtracted, with offsetY, from particle positions while drawing.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Start of the current lightning cycle in milliseconds, 0 before the first cycle.
     */
    private long flashStart;
    private long now;
    /**
     * Extra width to the right of the map where particles may spawn, so slanted ones still reach
     * the whole screen.
     */
    private short extraWidth;
    /**
     * 天气效果名称列表
     *
     * 索引：0=无天气效果，1=云，2=雪，3=阳光，4=雨，5=灰尘，6=枯叶，7=雷雨，8=梦魇
     */
    public static String weatherNames[] = {
        "\u65E0\u5929\u6C14\u6548\u679C","\u4E91","\u96EA","\u9633\u5149","\u96E8","\u7070\u5C18","\u67AF\u53F6","\u96F7\u96E8","\u68A6\u9B47"
    };
    private SpriteSheet cloudAnim;
    private Image lightImages[];
    private PetSprite sunshine;
    private SpriteSheet leafAnim;
    /**
     * Milliseconds after flashStart until the first flash of a cycle.
     */
    private int flashInterval;

    public final void setOffset(int x, int y) { offsetX = x; offsetY = y; }
    public final void paint(Graphics g)
    {
        if(weatherType == 1)
            paintParticles(g, 1);
        else
        if(weatherType == 2)
            paintParticles(g, 2);
        else
        if(weatherType == 3)
        {
            if(sunshine != null)
            {
                sunshine.render(g);
				// The sunshine animation moves on one frame every third game frame.
				if(GameScreen.instance.frameIndex % 3 == 0)
                    sunshine.nextFrame(true);
            }
        } else
        if(weatherType == 4)
            paintParticles(g, 4);
        else
        if(weatherType == 5)
            paintParticles(g, 5);
        else
        if(weatherType == 6)
            paintParticles(g, 6);
        else
        if(weatherType == 7)
        {
            paintParticles(g, 4);
            now = System.currentTimeMillis();
            // A cycle has three 100 ms flashes starting at interval, interval+200 and
            // interval+400, then restarts from interval+500 with a new 10 to 20 second interval.
            // With interval 12000, white fills show 12000-12100, 12200-12300 and 12400-12500 ms
            // after flashStart. While flashStart is still 0, the first paint lands past the window
            // and only starts a cycle.
            if((now - flashStart) > flashInterval && (now - flashStart) < flashInterval + 100)
            {
                g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
            } else
            if((now - flashStart) >= flashInterval + 200 && (now - flashStart) < flashInterval + 300)
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
            } else
            if((now - flashStart) >= flashInterval + 400 && (now - flashStart) < flashInterval + 500)
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
            } else
            if((now - flashStart) >= flashInterval + 500)
            {
                flashStart = now;
                flashInterval = GameScreen.randomInt(10000, 20000);
            }
        } else
        if(weatherType == 8)
			Draw.fillTranslucentRect(g, 0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight, 0x1a1a18, 50);
        // The overlay does not depend on weatherType and is drawn on top of it, so type 8 with
        // overlay 1 darkens the screen twice.
        if(overlayType == 1)
			Draw.fillTranslucentRect(g, 0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight, 0x1a1a18, 50);
    }

    public final void setWeather(int type)
    {
        if(!SettingsPage.weatherOn)
            return;
        // The outgoing type's particles and assets are dropped. With particles null, the next
        // paint rebuilds them for the new type.
        if(weatherType == 1)
        {
            particleCount = 0;
			particles = null;
			cloudAnim = null;
        } else
        if(weatherType == 2)
        {
            particleCount = 0;
			particles = null;
			lightImages = null;
        } else
        if(weatherType == 3)
            sunshine = null;
        else
        if(weatherType == 4 || weatherType == 7)
		{
            particleCount = 0;
            particles = null;
        } else
        if(weatherType == 5)
        {
			particleCount = 0;
			particles = null;
        } else
        if(weatherType == 6)
        {
			particleCount = 0;
			particles = null;
			leafAnim = null;
        }
        weatherType = (byte)type;
        // Counts scale with map area. A 240x320 map (76800) gives clouds /40000 = 1, snow /1225
        // = 62, rain /1600 = 48, dust /100 = 768 and leaves /6400 = 12. The short cast wraps once
        // a count passes 32767.
        if(weatherType == 1)
            particleCount = (short)((GameScreen.instance.infoScreen.mapWidth * GameScreen.instance.infoScreen.mapHeight) / 40000);
        else
        if(weatherType == 2)
            particleCount = (short)((GameScreen.instance.infoScreen.mapWidth * GameScreen.instance.infoScreen.mapHeight) / 1225);
        else
        if(weatherType == 3)
        {
            // Sunshine uses no particles, so its animation is loaded here instead of in
            // paintParticles.
            sunshine = Draw.loadAnim(sunshine, "/sys/sunshine01.av");
            sunshine.setPosition(0, 0);
        } else
        if(weatherType == 4 || weatherType == 7)
        {
            particleCount = (short)((GameScreen.instance.infoScreen.mapWidth * GameScreen.instance.infoScreen.mapHeight) / 1600);
            if(weatherType == 7)
                flashInterval = GameScreen.randomInt(5000, 10000);
        } else
        if(weatherType == 5)
        {
            particleCount = (short)((GameScreen.instance.infoScreen.mapWidth * GameScreen.instance.infoScreen.mapHeight) / 100);
        } else
        if(weatherType == 6)
            particleCount = (short)((GameScreen.instance.infoScreen.mapWidth * GameScreen.instance.infoScreen.mapHeight) / 6400);
    }

    public final void setOverlay(int type)
    {
        if(!SettingsPage.weatherOn)
            return;
        overlayType = (byte)type;
    }

    private void paintParticles(Graphics g, int type)
    {
        if(particles == null)
        {
            if(type == 6)
            {
                leafAnim = new SpriteSheet();
                leafAnim.loadFile("/sys/kuye.av");
                leafAnim.loadAll(1);
            } else
            if(type == 2)
            {
                lightImages = new Image[2];
                lightImages[0] = ResourceCache.loadCachedImage("/sys/guangqiu1.png", 0);
                lightImages[1] = ResourceCache.loadCachedImage("/sys/guangqiu2.png", 0);
            } else
            if(type == 1)
            {
				cloudAnim = new SpriteSheet();
				cloudAnim.loadFile("/sys/yun01.av");
				cloudAnim.loadAll(1);
            }
            // A count of 0 gives an empty array. It skips every loop but is not null, so it is
            // never rebuilt until setWeather runs again.
            particles = new short[particleCount * 6];
            for(int p = 0; p < particles.length; p += 6)
            {
                // mapWidth and mapHeight must be positive or the modulo throws.
                particles[p + 2] = (short)Math.abs(GameScreen.random.nextInt() % GameScreen.instance.infoScreen.mapWidth);
                particles[p + 3] = (short)Math.abs(GameScreen.random.nextInt() % GameScreen.instance.infoScreen.mapHeight);
                resetParticle(p, type);
                // extraWidth comes only from the first particle's steps. It is 0 without x
                // movement, 80 without y movement, and otherwise the x distance covered while
                // falling one screen height: rain (-3, 10) on a 320 high screen gives |320/10 *
                // -3| = 96.
                if(p == 0)
                {
                    if(particles[p + 4] == 0)
                        extraWidth = 0;
                    else
                    if(particles[p + 5] == 0)
                        extraWidth = 80;
                    else
                    {
                        extraWidth = (short)Math.abs((GameScreen.instance.screenHeight / particles[p + 5]) * particles[p + 4]);
					    Pet.logLine((new StringBuffer()).append("超出长度 : ").append(extraWidth).toString());
                    }
                }
                // Positions are drawn again across the widened range now that extraWidth is
                // known.
                particles[p + 2] = (short)Math.abs(GameScreen.random.nextInt() % (GameScreen.instance.infoScreen.mapWidth + extraWidth));
				particles[p + 3] = (short)Math.abs(GameScreen.random.nextInt() % GameScreen.instance.infoScreen.mapHeight);
            }

		}
        for(int p = 0; p < particles.length; p += 6)
        {
            // Every paint moves each particle by its steps, so speed is counted per drawn frame.
            particles[p + 2] += particles[p + 4];
            particles[p + 3] += particles[p + 5];
            // A particle is recycled once it is past 80 to the left or 20 below the map.
            if(particles[p + 2] < -80 || particles[p + 3] > GameScreen.instance.infoScreen.mapHeight + 20)
            {
                resetParticle(p, type);
                // New steps are drawn first because the spawn column depends on them. Without x
                // movement a particle restarts at the right edge. With x but no y movement, as for
                // clouds, it restarts in the 80 wide strip right of the map. Otherwise it restarts
                // anywhere across the map width plus extraWidth.
                if(particles[p + 4] == 0)
                    particles[p + 2] = (short)Math.abs(GameScreen.instance.infoScreen.mapWidth);
                else
                if(particles[p + 5] == 0)
                    particles[p + 2] = (short)(GameScreen.instance.infoScreen.mapWidth + Math.abs(GameScreen.random.nextInt() % extraWidth));
                else
                    particles[p + 2] = (short)Math.abs(GameScreen.random.nextInt() % (GameScreen.instance.infoScreen.mapWidth + extraWidth));
                // Respawns inside the map start at the top. Those to its right get a random
                // height so they drift in from the side.
                if(particles[p + 2] <= GameScreen.instance.infoScreen.mapWidth)
                    particles[p + 3] = 0;
                else
                    particles[p + 3] = (short)Math.abs(GameScreen.random.nextInt() % GameScreen.instance.infoScreen.mapHeight);
            }
        }

        // Particles use map coordinates. The translate shifts them by the offset and is undone
        // after drawing.
        g.translate(-offsetX, -offsetY);
        for(int p = 0; p < particles.length; p += 6)
            if(type == 6)
				leafAnim.drawFrame(g, particles[p], particles[p + 1], particles[p + 2], particles[p + 3], false);
            else
            if(type == 4 || type == 7)
            {
                if(particles[p] == 0)
					g.setColor(0xffffff);
                else
                if(particles[p] == 1)
					g.setColor(0xb8b8b8);
				g.drawLine(particles[p + 2], particles[p + 3], particles[p + 2] - 2, particles[p + 3] + 5);
            } else
            if(type == 5)
            {
                if(particles[p] == 0)
                {
					g.setColor(0x453f09);
                    g.drawLine(particles[p + 2], particles[p + 3], particles[p + 2], particles[p + 3]);
                } else
                if(particles[p] == 1)
                {
					g.setColor(0xae9d0a);
                    g.fillRect(particles[p + 2], particles[p + 3], 2, 2);
                }
            } else
            if(type == 2)
				g.drawImage(lightImages[particles[p]], particles[p + 2], particles[p + 3], Graphics.HCENTER | Graphics.VCENTER);
            else
            if(type == 1)
				cloudAnim.drawFrame(g, 0, 0, particles[p + 2], particles[p + 3], false);

        // Undoes the translate so drawing after this is not shifted.
        g.translate(offsetX, offsetY);
    }

    private void resetParticle(int p, int type)
    {
        if(type == 6)
        {
            // Leaves pick a random action of the animation, so leafAnim must be loaded;
            // paintParticles loads it before the first reset.
            particles[p] = (short)Math.abs(GameScreen.random.nextInt() % leafAnim.getActionCount());
            particles[p + 1] = 0;
            particles[p + 4] = (short)GameScreen.randomInt(-3, -1);
            particles[p + 5] = (short)GameScreen.randomInt(1, 3);
        }
        else if(type == 4 || type == 7)
        {
            particles[p] = (short)Math.abs(GameScreen.random.nextInt() % 2);
            // Rain moves a fixed 3 left and 10 down per frame.
            particles[p + 4] = -3;
            particles[p + 5] = 10;
        }
        else if(type == 5)
        {
            particles[p] = (short)Math.abs(GameScreen.random.nextInt() % 2);
            // Dust moves 5 to 10 left and 1 down per frame.
            particles[p + 4] = (short)GameScreen.randomInt(-10, -5);
            particles[p + 5] = 1;
        }
        else if(type == 2)
        {
            particles[p] = (short)Math.abs(GameScreen.random.nextInt() % 2);
            particles[p + 4] = (short)GameScreen.randomInt(-3, -1);
            particles[p + 5] = (short)GameScreen.randomInt(1, 3);
        }
        else if(type == 1)
        {
            // Clouds drift 1 left with no vertical movement; particles[p] stays 0.
            particles[p + 4] = -1;
            particles[p + 5] = 0;
        }
    }
}
