// Game static data loader
public final class GameData {

    // Role data arrays
    private static short[] roleIds;
    /**
     * Parallel arrays filled by loadData. Index i in each describes the same table row, and
     * findRoleIndex gives that index for an id.
     */
    public static String[] roleNames;
    public static String[] roleFiles;
    public static String[] roleFaces;
    public static byte[] roleTypes;

    // --- Load all game data files ---
    public static void loadData() {
        // Load role definitions
        String[][] roleLines;
        // Each role line is tab-separated as id, name, file, face, type. Fields that are missing
        // stay null or 0.
        if ((roleLines = TextUtil.parseTable(TextUtil.loadResourceText("/bin/role.txt", true), "role:", "roleEnd", "\t")) != null) {
            // All five arrays get one slot per row. A null row leaves its id 0, which
            // findRoleIndex never matches because it only searches for positive ids.
            roleIds = new short[roleLines.length];
            roleNames = new String[roleLines.length];
            roleFiles = new String[roleLines.length];
            roleFaces = new String[roleLines.length];
            roleTypes = new byte[roleLines.length];
            for (int i = 0; i < roleLines.length; i++) {
                if (roleLines[i] != null) {
                    roleIds[i] = TextUtil.parseShort(roleLines[i][0]);
                    if (roleLines[i].length > 1) {
                        roleNames[i] = roleLines[i][1];
                    }
                    if (roleLines[i].length > 2) {
                        roleFiles[i] = roleLines[i][2];
                    }
                    if (roleLines[i].length > 3) {
                        roleFaces[i] = roleLines[i][3];
                    }
                    if (roleLines[i].length > 4) {
                        roleTypes[i] = TextUtil.parseByte(roleLines[i][4]);
                    }
                }
            }
        }

        // Load emotion data
        GameSettings.emotionTable = TextUtil.parseTable(TextUtil.loadResourceText("/bin/emotion.txt", true), "em:", "emEnd", null);

        // Load tips
        GameSettings.tipList = TextUtil.readList(TextUtil.loadResourceText("/bin/tips.txt", true), "tip:", "end", "=");
    }

    // --- Load a role by ID ---
    public static Hero loadRole(int roleId) {
        // Returns null for an unknown id and also on any exception, which is printed. A role with
        // no file name throws at toLowerCase and so also yields null.
        try {
            Hero hero = null;
            short roleIndex;
            if ((roleIndex = findRoleIndex(roleId)) >= 0) {
                String filePath;
                // The .av check ignores case. A .av file builds an animated hero, and any other
                // file a static-image hero.
                if ((filePath = roleFiles[roleIndex]).toLowerCase().endsWith(".av")) {
                    // Animation-based character
                    PetSprite anim = new PetSprite();
                    // A path with a slash is used as given, with pictures in a pics folder cut at
                    // its last slash (char 47): /role/a/x.av reads pictures from /role/a/pics. A
                    // bare name is looked up under /role/, with pictures in /role/pics.
                    if (filePath == null || filePath.indexOf("/") >= 0) {
                        String fileDir = filePath.substring(0, filePath.lastIndexOf(47) + 1);
                        anim.loadAnimFileNamed(filePath, new StringBuffer().append(fileDir).append("pics").toString());
                    } else {
                        anim.loadAnimFileNamed(new StringBuffer().append("/role/").append(filePath).toString(), "/role/pics");
                    }
                    hero = new Hero(anim);
                } else {
                    // Static image character
                    if (filePath == null || filePath.indexOf("/") >= 0) {
                        // Static images follow the same path rule, with no pictures folder.
                        hero = new Hero(ResourceCache.loadImage(filePath));
                    } else {
                        hero = new Hero(ResourceCache.loadImage(new StringBuffer().append("/role/").append(filePath).toString()));
                    }
                }
                // Mode, id, name and state are all set before RoleManager.loadRoleData runs on the
                // hero.
                hero.setMode(0);
                hero.id = (short) roleId;
                hero.name = roleNames[roleIndex];
                hero.state = 1;
                RoleManager.loadRoleData(hero);
            }
            return hero;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // --- Find role index by ID ---
    public static short findRoleIndex(int targetId) {
        // Linear scan that returns the first matching row. It gives -1 when the id is not
        // positive, when loadData has not filled roleIds, or when no row matches.
        short foundIndex = -1;
        for (short i = 0; targetId > 0 && roleIds != null && i < roleIds.length; i++) {
            if (roleIds[i] == targetId) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }
}
