// 游戏设置数据
// 包含从 gameSet.txt 读取的默认配置及游戏过程中的一些数据
public  final class GameSettings{

    // 默认开局场景
    public static short[] defaultScene;
    // 默认章节
    public static byte defaultChapter;
    // 默认开局事件编号
    public static byte defaultAutoEvent;
    public static byte currentPhase = 1;

    // 默认开局出战队伍
    public static byte[] defaultTeamIds;

	/**
	 * resetSettings puts this back to 0 along with the default chapter and default event.
	 */
	public static byte currentAutoEvent;
	
	// 音乐
	public static String inBattleMusic;
	public static String winMusic;
	public static String loseMusic;
	public static String[] musicList;
    // 战斗地图配置
    static String[][] battleMaps;

    public static short liveBackScene;
	public static byte liveBackPos;
	// 下次载入场景时的入口
	public static byte entryPoint;
	
	// key/value 对
	public static short[][] npcActions;
	
	// 设置 key 对应的值，不存在时追加新行
	public static void setEntry(short key, byte val)
	 {
		// Linear search for the first row whose column 0 equals key; when npcActions is null the
		// loop is skipped and a new row is added through TextUtil.append.
		boolean found = false;
		int foundIndex = 0;
		for( int i = 0; npcActions != null && i < npcActions.length; i++)
		{
			if(npcActions[i][0] == key)
			{
				found = true;
				foundIndex = i;
				break;
			}
		}
		// Only the first matching row is changed, and the byte value is widened into the short
		// table.
		if(found)
			npcActions[foundIndex][1] = val;// 修改原有值
		else npcActions = TextUtil.append(npcActions, new short[]{key, val});
	 }

	public static String[][] emotionTable;
	public static String[][] renamedRoles;

	public static String changeBody;
	public static String backgroundMusic;
	
	static String[] tipList;
	// 调试用敌人数量
	public static byte debugEnemyCount;
	public static short currentSceneId;
	
	
/**
 * Runs only while SceneData.dataNames is null, so a call made after that is set does nothing.
 * Every key is read from the same loaded text, and SceneData.loadSceneData runs after all of them.
 */
public static void loadSettings()
{
	// 场景数据未加载时才读取配置
	if(SceneData.dataNames == null)
	{
		String gameSet = TextUtil.loadResourceText("/bin/gameSet.txt", true);
		defaultScene = TextUtil.readShortArray(gameSet, "default");
		defaultChapter = TextUtil.readByte(gameSet, "defaultChapter");
		defaultAutoEvent = TextUtil.readByte(gameSet, "defaultAutoEvent");
		defaultTeamIds = TextUtil.readByteArray(gameSet, "defaultTeamIds");
		inBattleMusic = TextUtil.readString(gameSet, "inbattle");
		winMusic = TextUtil.readString(gameSet, "win");
		loseMusic = TextUtil.readString(gameSet, "lose");
		musicList = TextUtil.readList(gameSet, "music:", "end", "\t");
		battleMaps = TextUtil.parseTable(gameSet, "battleMap:", "end", "\t");
		liveBackScene = TextUtil.readShort(gameSet, "liveBackScene");
		liveBackPos = TextUtil.readByte(gameSet, "liveBackPos");
		debugEnemyCount = TextUtil.readByte(gameSet, "debugEnemyCount");
		changeBody = TextUtil.readString(gameSet, "changeBody");
		System.out.println("defaultScene != null : " + (defaultScene != null));
		SceneData.loadSceneData();
	}
}
/**
 * Clears the default scene, chapter, auto event, npcActions and pets, and resets the scene, cache,
 * battle and bag stores. Music, battle maps, tips and defaultTeamIds keep their loaded values.
 */
public static void resetSettings()
{
	currentAutoEvent = 0;
	defaultChapter = 0;
	defaultAutoEvent = 0;
	defaultScene = null;
	npcActions = null;
	SceneData.reset();
	Cache.clear();
	BattleData.reset();
	ItemBag.reset();
	Pet.pets = null;
}
}
