import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** 设备与游戏设置：由 load() 设定，各处读取 */
public final class Config {
	/** 保存游戏设置的记录 */
	private static final String settingsStore = "mm_Set";
	/** 音乐开关 */
	public static boolean musicOn;
	/** 音乐音量 0..100 */
	public static byte musicVolume;
	/** 进入菜单前先询问是否开启音乐 */
	public static boolean soundSetFirst;
	/** 释放播放器时不关闭 */
	public static boolean keepPlayerOpen;
	/** 经 ResourceCache 读取音乐和动画数据 */
	public static boolean useResourceCache;
	/** ResourceCache 的缓存号，小于0不缓存 */
	public static int resourceKey;
	/** 精灵绘制模式：0 原图裁剪，1 预先变换的区域，2 变换后的图片 */
	public static byte renderMode;
	/** 是否启用N7610的处理 */
	public static boolean deviceCheck;
	/** 机型名称 */
	public static String deviceModel;
	/** 强制的屏幕大小 {宽,高}，用一次 */
	public static short[] screenSizeOverride;
	/** 存档数 */
	public static byte initialStoreCount;
	/** 数据版本 */
	public static byte version;
	/** 闪屏数据 */
	public static Object splashData;
	/** 正版检查，JAD属性needCopyRight为"0"时关闭 */
	public static boolean needCopyRight;
	/** 跳过运行环境的类检查 */
	public static boolean skipClassCheck;
	/** 模拟器中才有的类 */
	public static String[] classNames;
	/**
	 * Debug switches, all four turned off by load().
	 */
	public static boolean debugAllowed;
	public static boolean showDebug;
	public static boolean debugLog;
	public static boolean debugMode;
	/** 以下为各处清缓存与回收内存的开关 */
	public static boolean clearCache;
	public static boolean clearCacheOnOpen;
	public static boolean clearOnLoad;
	public static boolean cacheEnabled;
	public static boolean lowMemory;
	public static boolean releaseCache;
	public static boolean debugCache;
	public static boolean forceGc;
	public static boolean gcOnOpen;
	public static boolean gcOnExit;
	/** 开始画面播放动画 */
	public static boolean movieEnabled;
	/** 不需开启即可飞行 */
	public static boolean freeFlight;
	/** 战斗后不刷新场景 */
	public static boolean skipRefresh;
	public static boolean shortcutPressed;
	/** 游戏菜单中有"游戏设置" */
	public static boolean hasSettings;
	/** 章节画面载入图片 */
	public static boolean loadImages;
	/** 章节文字描边 */
	public static boolean useFancyFont;
	/** 绘制精灵倒影 */
	public static boolean reflectionsEnabled;
	/** 使用透明图片 */
	public static boolean useAlpha;

	/**
	 * Resets to built-in defaults only the fields it names. The cache and memory switches,
	 * freeFlight, skipRefresh and shortcutPressed are not touched here and start false.
	 */
	public static void load() {
		musicOn = true;
		musicVolume = 80;
		soundSetFirst = true;
		keepPlayerOpen = false;
		useResourceCache = true;
		resourceKey = 0;
		renderMode = 0;
		deviceCheck = false;
		deviceModel = System.getProperty("microedition.platform");
		// An empty model stands in for a missing property, so deviceModel is never null after
		// load().
		if (deviceModel == null) deviceModel = "";
		screenSizeOverride = null;
		initialStoreCount = 3;
		version = 2;
		splashData = null;
		needCopyRight = true;
		skipClassCheck = false;
		classNames = new String[] {"org.microemu.MIDletBridge"};
		debugAllowed = false;
		showDebug = false;
		debugLog = false;
		debugMode = false;
		hasSettings = true;
		loadImages = true;
		useFancyFont = true;
		reflectionsEnabled = true;
		useAlpha = true;
		movieEnabled = true;
	}

	/** 读回保存的游戏设置；经 SettingsPage 读取，须在画布建好之后调用 */
	public static void loadSettings() {
		byte[] saved = SaveManager.readRecordBytes(settingsStore);
		// Without a saved record the current values stay.
		if (saved != null) {
			SettingsPage.loadSettings(new DataInputStream(new ByteArrayInputStream(saved)));
		}
	}

	/** 保存游戏设置，下次启动时由 loadSettings() 读回 */
	public static void saveSettings() {
		// The settings are written to memory first and stored as one record.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SettingsPage.saveSettings(new DataOutputStream(out));
		SaveManager.writeRecord(settingsStore, out.toByteArray());
	}
}
