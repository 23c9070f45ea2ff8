/**
 * Holds scene data read from two resource tables. initScenes reads /bin/sceneChange.txt once into
 * a connection table plus, for each listed scene number, an area table and a path table indexed by
 * that number's position. changeScene records the new scene id, picks an entry path through
 * findSceneIndex, optionally empties ResourceCache, then has the info screen either load a pending
 * save or reload, and clears the scene-change flags. loadSceneData fills parallel per-row arrays
 * from /bin/scene.txt, and reset clears them.
 */
public final class SceneData extends ItemBag
{

    /**
     * Parallel arrays filled by loadSceneData with one entry per data row and searched by position
     * through findDataIndex.
     */
    static short[] dataIds;
    static String[] dataNames;
    static int[] dataTypes;
    static String[] dataLabels;
    static String[] dataExtras;
    static byte[] flightFlags;
    static byte[] musicIndexes;
    static byte[] battleMapIndexes;
    static byte[][] dataParams;

    /**
     * Tab-split rows of the data section of scene.txt, one string array per row.
     */
    static String[][] sceneRows;
    public static short[][] sceneTable;

    /**
     * Scene ids in file order; a scene's position here is its index into sceneAreas and
     * scenePaths.
     */
    private static short[] sceneNums;
    public static short[][][] sceneAreas;
    public static short[][][] scenePaths;
    /**
     * Row of the current scene's path table, chosen by changeScene from the entry number.
     */
    public static short[] currentPath;
    static short[][] pathTable;
    public static byte currentScene;

    // 当前场景的遇敌表：敌人ID，遇到几率
    public short[] enemyIds;
    public short[] enemyRates;

    /**
     * 读取场景切换表
     */
    public static void initScenes()
    {
        // The null check makes this read the file only once, and reset leaves these tables in
        // place, so later calls reuse them.
        if (sceneTable == null)
        {
            String sceneTxt = TextUtil.loadResourceText("/bin/sceneChange.txt", true);
            sceneTable = TextUtil.parseSectionShorts(sceneTxt, "Connect:", "ConnectEnd", "=");
            sceneNums = TextUtil.readShortArray(sceneTxt, "SceneNum");
            if (sceneNums != null)
            {
                sceneAreas = new short[sceneNums.length][][];
                scenePaths = new short[sceneNums.length][][];
                for (short i = 0; i < sceneNums.length; i++)
                {
                    // Section markers are built from the scene number, so scene 12 reads between
                    // "S12A:" and "S12AEnd" for areas and between "S12P:" and "S12PEnd" for paths.
                    sceneAreas[i] = TextUtil.parseSectionShorts(sceneTxt, "S" + sceneNums[i] + "A:", "S" + sceneNums[i] + "AEnd", "=");
                    scenePaths[i] = TextUtil.parseSectionShorts(sceneTxt, "S" + sceneNums[i] + "P:", "S" + sceneNums[i] + "PEnd", "=");
                }
            }
        }
    }

    public static short findSceneIndex(final int sceneId)
    {
        short idx = -1;
        // Returns -1 for a non-positive id or no match; with no break, a repeated id yields its
        // last position, so sceneNums {3, 7, 7} and id 7 give 2.
        for (int i = 0; sceneId > 0 && sceneNums != null && i < sceneNums.length; i++)
        {
            if (sceneNums[i] == sceneId)
            {
                idx = (short) i;
            }
        }
        return idx;
    }

    /**
     * 切换场景
     */
    public static void changeScene(final short sceneId, final byte entry)
    {
        GameSettings.currentSceneId = sceneId;
        Pet.logLine("Game changeScene() 换场景 = " + GameSettings.currentSceneId);
        if (sceneObjects != null)
        {
            // Resets the animating, locked and moving flags of the first scene object before the
            // switch.
            sceneObjects[0].animating = false;
            sceneObjects[0].locked = false;
            sceneObjects[0].moving = false;
        }
        // The entry path is chosen only when no saved position is pending and entry is positive;
        // entry 1 selects row 0 of the scene's path table.
        if (GameScreen.instance.infoScreen.pendingLoad == null && entry > 0)
        {
            initScenes();
            if (sceneTable != null)
            {
                final short sceneIdx = SceneData.findSceneIndex(sceneId);
                if (sceneIdx >= 0)
                {
                    SceneData.pathTable = SceneData.scenePaths[sceneIdx];
                    if (SceneData.pathTable != null)
                    {
                        // entry must not exceed the number of path rows or the index throws; entry
                        // 2 with a three-row table takes row 1.
                        currentPath = SceneData.pathTable[(entry - 1)];
                    }
                }
            }
        }
        // Clearing before the reload makes the new scene read its resources afresh instead of
        // reusing cached ones.
        if (Config.clearOnLoad)
        {
            ResourceCache.clear();
        }
        // A pending saved state is loaded in place of a plain reload.
        if (GameScreen.instance.infoScreen.pendingLoad != null)
        {
            GameScreen.instance.infoScreen.loadScene((byte) 1);
        }
        else
        {
            GameScreen.instance.infoScreen.reload();
        }
        GameScreen.instance.infoScreen.loading = false;
        GameScreen.instance.infoScreen.redraw = false;

        GameScene.pendingSceneChange = false;

    }

    public static short findDataIndex(final int dataId)
    {
        short idx = -1;
        // Returns the first row with this id, or -1 for a non-positive id or no match.
        for (short i = 0; dataId > 0 && dataIds != null && i < dataIds.length; i++)
        {
            if (dataIds[i] == dataId)
            {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public static void loadSceneData()
    {
        String sceneData = TextUtil.loadResourceText("/bin/scene.txt", true);
        sceneRows = TextUtil.parseTable(sceneData, "data:", "dataEnd", "\t");
        if (sceneRows == null)
        {
            return;
        }
        // Sized to the row count and filled by row index, unlike the appended arrays; a row whose
        // column 4 is "-1" or "0" leaves its slot null.
        dataExtras = new String[sceneRows.length];
        for (int i = 0; i < sceneRows.length; i++)
        {
            dataIds = TextUtil.append(dataIds, TextUtil.parseShort(sceneRows[i][0]));
            dataNames = TextUtil.append(dataNames, sceneRows[i][1]);
            dataTypes = TextUtil.append(dataTypes, TextUtil.parseShort(sceneRows[i][2]));
            dataLabels = TextUtil.append(dataLabels, sceneRows[i][3]);
            if (!sceneRows[i][4].equals("-1") && !sceneRows[i][4].equals("0"))
            {
                dataExtras[i] = sceneRows[i][4];
            }
            // Rows of five columns or fewer add nothing to flightFlags or dataParams, so those
            // arrays can be shorter than dataIds and indexes may no longer line up.
            if (sceneRows[i].length > 5)
            {
                // A row with more than five columns is read up to column 8, so it must have at
                // least nine columns.
                flightFlags = TextUtil.append(flightFlags, TextUtil.parseByte(sceneRows[i][5]));
                // The music and battle-map columns are read only when those lists exist, so these
                // arrays can stay null while flightFlags fills.
                if (GameSettings.musicList != null)
                {
                    musicIndexes = TextUtil.append(musicIndexes, TextUtil.parseByte(sceneRows[i][6]));
                }
                if (GameSettings.battleMaps != null)
                {
                    battleMapIndexes = TextUtil.append(battleMapIndexes, TextUtil.parseByte(sceneRows[i][7]));
                }
                dataParams = TextUtil.append(dataParams, TextUtil.splitBytes(sceneRows[i][8], ","));
            }
        }
    }

    public static void reset()
    {
        dataIds = null;
        dataNames = null;
        dataTypes = null;
        dataLabels = null;
        dataExtras = null;
        flightFlags = null;
        musicIndexes = null;
        battleMapIndexes = null;
        dataParams = null;

        // Only the per-row data, the current path and the current scene are cleared; the
        // scene-change tables stay loaded.
        currentPath = null;
        currentScene = -1;
    }
}
