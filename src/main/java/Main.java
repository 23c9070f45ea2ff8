/*
 * Acts as the application's MIDlet: the constructor loads assets and configuration, builds the
 * GameScreen canvas, applies the JAD properties, picks the first screen and starts the canvas.
 * Screens are switched by writing the static GameScreen.screenState, and each switch stores 0
 * first while scenes are built, then the target state: 1 for sound settings, 2 for the logo, 3 for
 * the menu, 5 for the game and 7 for pause. pauseApp and startApp cooperate through
 * pauseAppHideNotify so that a resume lands on the pause screen. Music goes through one static
 * MidiPlayer that the play and stop methods create, reuse and drop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Main extends MIDlet{
    public static MidiPlayer musicMaster;
    public static int musicloop = -1;
    public static String musicpath;
    public long startGameTime;
    public long endGameTime;
    public byte loadIndex;
    public static Display disp;
    public GameScreen sceneCanvas;
    public boolean isnewGame;
    public boolean iscontinueGame;
    public static boolean pauseAppHideNotify = false;
    public static Main self;
    
    /**
     * self is assigned first because the constructor's own later steps reach the instance through
     * Main.self, in getAppProperty("needCopyRight") and in showLogo's calls to showSoundSet and
     * showMenu.
     */
    public Main() {
    	self = this;
        disp = Display.getDisplay(this);

		Assets.load("/00");
	
        Config.load();
        sceneCanvas = new GameScreen();
        Config.loadSettings();
        SaveManager.initStoreNames(Config.initialStoreCount);
        Draw.drawMode = 1;
         
        Config2.loadConfig();
        
        // The JAD properties override what Config2.loadConfig() set; a "cid" is taken only when it is
        // exactly two characters long, and a missing "sid" falls back to /bin/subChannels.txt.
        String cidx = getAppProperty("cid");
        String sid = getAppProperty("sid");
        
        if (cidx != null && cidx.length() == 2) Config2.channelId = cidx;
        if (sid != null)
            Config2.subChannels = sid;
        else
            Config2.loadSubChannels();

        String ncr = self.getAppProperty("needCopyRight");
        if (ncr != null) {
            if (ncr.equals("0"))
                Config.needCopyRight = false;
            else
                Config.needCopyRight = true;
        }
        
        showLogo(); 
        this.sceneCanvas.start();
	}
	 
	/**
	 * The previous confirmImage is passed to Draw.loadImage along with the icon path before the
	 * sound-settings state is set.
	 */
	public final void showSoundSet() {
	   sceneCanvas.confirmImage= Draw.loadImage(sceneCanvas.confirmImage,"/sys/musicIcon.png",-1);
	   // sound settings screen
	   GameScreen.screenState=1;
	}
	
    /**
     * A logo scene is used when either Config2.logoImages or Config.splashData exists; otherwise
     * Config.soundSetFirst chooses between the sound settings and the menu.
     */
    public final void showLogo() {
        if (Config2.logoImages != null || Config.splashData != null) {
            this.sceneCanvas.logoScene = new LogoScene();
            // logo screen
            GameScreen.screenState=2;
        }
        else{
        	if(Config.soundSetFirst){
        		self.showSoundSet();
        	}
        	else self.showMenu();
        }
    }
    
    /**
     * The info and logo scenes are dropped before the optional cache clear and forced collection,
     * so the 200 ms pause after System.gc() runs with them already unreferenced; an interrupt
     * during the pause is only printed.
     */
    public final void showMenu(){	
    	GameScreen.screenState=0;
        this.sceneCanvas.infoScreen=null;
    	this.sceneCanvas.logoScene=null;
    	if (Config.clearCache) ResourceCache.clear();
    	if (Config.forceGc) {
    		   try {
    			   	System.gc();
    	            Thread.sleep(200L);
    		   	} catch (InterruptedException e) {
    		   			e.printStackTrace();
    		   			}
    		   }
        this.sceneCanvas.optionsScreen = new StartScene();
        this.sceneCanvas.optionsScreen.enterLoading();
        // menu screen
        GameScreen.screenState=3;
    }

	/**
	 * A GameScene is built, and GameData.loadData called, only when none exists yet; otherwise the
	 * existing scene is entered again. Unlike continueGame, this loads every save slot and sets
	 * isnewGame.
	 */
	public final void newGame() {
		this.sceneCanvas.optionsScreen = null;
		GameScreen.screenState=0;
		stopMusic();
		if (Config.clearCache) ResourceCache.clear();
		SaveManager.loadAllSlots();
		if (GameScreen.instance.infoScreen == null) {
		    	try {
		            Thread.sleep(200L);
		    	} catch (final InterruptedException e) {
		            e.printStackTrace();
		    	}
		    	GameScreen.instance.infoScreen = new GameScene();
		    	GameData.loadData();
		}
		this.isnewGame = true;
		this.sceneCanvas.infoScreen.enter();
		// game scene
		GameScreen.screenState=5;
	}
	
	/**
	 * Follows newGame's steps but skips SaveManager.loadAllSlots and leaves isnewGame as it was.
	 */
	public final void continueGame() {
		GameScreen.screenState=0;
		stopMusic();
		this.sceneCanvas.optionsScreen = null;
		if (Config.clearCache)
		     ResourceCache.clear();
		if (GameScreen.instance.infoScreen == null)
		   {
		     try {
		            Thread.sleep(200L);
		         }
		     catch (final InterruptedException e) {
		        e.printStackTrace();
		        }
		     GameScreen.instance.infoScreen = new GameScene();
		     GameData.loadData();
		     }
		this.sceneCanvas.infoScreen.enter();
		GameScreen.screenState=5;
		   }
	
	/**
	 * After a pauseApp, the flag it left sends the resume to pause screen 7. pressedKeys is
	 * cleared so key state gathered before the pause is not carried over.
	 */
	protected final void startApp() {
	
		if (this.sceneCanvas != null) {
		      // Shown here only: setting the shown canvas again would hide it and leave it paused.
		      if (disp.getCurrent() != this.sceneCanvas) disp.setCurrent(this.sceneCanvas);
		      
		     if (pauseAppHideNotify) {
		        pauseAppHideNotify = false;
		        // resume into the pause screen
		       	GameScreen.screenState = 7;
		       }
		     
		     GameScreen.instance.pressedKeys=null;
		     this.sceneCanvas.paused = false;
		    }
		 }

	/**
	 * The flag makes only the first of repeated pauseApp calls record previousScreenState and stop
	 * the music, and state 7 is never stored as the previous state. The player is released, not
	 * paused, so the music restarts only through a new playMusic(path, loop, volume) call.
	 */
	protected final void pauseApp() {
		if (this.sceneCanvas != null) {
			       if (!this.pauseAppHideNotify) {
			        	this.pauseAppHideNotify = true;
			        	if (GameScreen.screenState != 7)
			           {
			        		GameScreen.previousScreenState = GameScreen.screenState;
			            }
			        	stopMusic();
	        }
		       this.sceneCanvas.paused = true;
		    }
		 }

	/**
	 * The canvas is stopped and given 200 ms before notifyDestroyed, whatever the value of
	 * unconditional.
	 */
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
			if (this.sceneCanvas != null) {
			    this.sceneCanvas.stop();
			    try {
			            Thread.sleep(200L);
			    }catch (InterruptedException e) {
			        e.printStackTrace();
			        }
			    }
			 notifyDestroyed();
			}
	
	/**
	 * An empty or null path is ignored. Any player already running is stopped and released before
	 * the new track is loaded, so only one player ever exists. The volume is stored in
	 * Config.musicVolume, narrowed to a byte.
	 */
	public final void playMusic(String path, int loopCount, int volume) {
		    // With music off the call returns at once, and any player already running is left as
		    // it is.
		    if (!Config.musicOn) {
		    	return;
		    }
		    if (path==null||path.equals("")){
		    	return;
		    }
		    // musicpath and musicloop record the last requested track; the file itself is read
		    // from under /music/.
		    Main.musicpath=path;
		   	String fullPath = "/music/"+path;
		     if (musicMaster == null) {
		         musicMaster = new MidiPlayer();
		        } else {
		              musicMaster.stop();
		              musicMaster.release();
		            }
		    musicMaster.load(fullPath);
		    musicMaster.setLoopCount(loopCount);
		    musicMaster.setVolume(volume);
		    musicMaster.start();
		    Main.musicloop = loopCount;
		    Config.musicVolume = (byte)volume;
		}
	
	/**
	 * Nulling the player makes the next playMusic(path, loop, volume) build a new MidiPlayer, and
	 * makes playMusic() and pauseMusic() do nothing until then.
	 */
	public final void stopMusic() {
		    if (musicMaster != null) {
		        musicMaster.stop();
		        musicMaster.release();
		        musicMaster = null;
		    }
		}
	
	/**
	 * Restarts the player kept by pauseMusic; it does nothing after stopMusic.
	 */
	public final void playMusic() {
			    if(Main.musicMaster!=null) musicMaster.start();
		  }
	
	/**
	 * Stops playback but keeps the player, so playMusic() can start it again.
	 */
	public final void pauseMusic() {
	        if(Main.musicMaster!=null) Main.musicMaster.stop();
		 }

	/**
	 * Stops the canvas and waits 2000 ms, ten times the wait used in destroyApp.
	 */
	public final void stopThread() {
		
		  if (this.sceneCanvas != null) {
		    this.sceneCanvas.stop();
		    try {
		        	Thread.sleep(2000L);
		          } catch (InterruptedException e) {
		        	  e.printStackTrace();
		        	  	}
		      }
		}
 }
