import java.util.Random;

/** Test helper for battles: a new game in the field scene, dice the test sets, and the battle's units. */
final class BattleHost {
    /** What every roll of GameScreen.random gives while the test's dice are in: randomInt(a, b) is then a + roll % (b - a + 1). */
    static volatile int roll;

    /**
     * Static helpers only; never instantiated.
     */
    private BattleHost() {
    }

    /** A new game behind the genuine-copy check in the village, the chapter card closed, the test's dice in. */
    static GameScene newGame() throws Exception {
        GameScene scene = GameHost.newGameOnMap();
        // Only the no-argument nextInt is replaced, so the dice hold only for calls that go
        // through it.
        GameScreen.random = new Random() {
            public int nextInt() {
                return roll;
            }
        };
        return scene;
    }

    /** The party goes to the field (scene 2, entry 1), as the village's exit takes it. */
    static void toField() throws Exception {
        synchronized (GameScreen.instance) {
            SceneData.changeScene((short) 2, (byte) 1);
        }
    }

    /** Damage of one landed hit as Battle2.calcAttack has it while every roll is 0: a critical hit less a tenth. */
    static int hit(int attack, int defense, int hitFrames, int crit) {
        // Divisions run left to right in int arithmetic. Attack 50, defense 20, 1 frame, crit 10:
        // (50 - 2) / 1 * 485 / 400 = 58.
        int damage = (attack - defense / 10) / hitFrames * (480 + crit / 2) / 400;
        // Less a tenth, 58 - 5 = 53, and never below 1.
        return Math.max(1, damage - damage / 10);
    }

    /** Walks right until an encounter starts, then waits for the command menu. */
    static Battle encounter(GameScene scene) throws Exception {
        roll = 0;
        GameHost.press(GameHost.RIGHT);
        GameHost.waitFor("an encounter", () -> scene.battleInfo != null);
        Battle battle = scene.battleInfo;
        waitMenu(battle);
        return battle;
    }

    /** Waits until the loaded battle takes keys and asks for the first hero's command. */
    static void waitMenu(Battle battle) throws Exception {
        // The battle must be running, in stage 1, and asking for hero 0; any one of these alone
        // can be true during loading.
        GameHost.waitFor("the command menu", () -> (Boolean) GameHost.field(battle, "running") && battle.stage == 1 && heroIndex(battle) == 0);
    }

    static Hero[] heroes(Battle battle) throws Exception {
        return (Hero[]) GameHost.field(battle.turns, "heroes");
    }

    static Hero[] enemies(Battle battle) throws Exception {
        return (Hero[]) GameHost.field(battle.turns, "enemies");
    }

    /** The hero whose command the menu asks for, -1 while none. */
    static int heroIndex(Battle battle) throws Exception {
        // A null playerTurn means no hero is being asked.
        return battle.playerTurn == null ? -1 : ((Number) GameHost.field(battle.playerTurn, "heroIndex")).intValue();
    }

    /** Chooses command n (0 attack, 1 skill, 2 item, 3 defend, 4 flee, 5 auto) for the current hero. */
    static void command(Battle battle, int n) throws Exception {
        // Moves down until the cursor's command is n; it makes no press when the cursor is already
        // there.
        while (((Number) GameHost.field(battle.playerTurn, "command")).intValue() != n) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
    }

    /** Every hero defends, so the round plays with only the enemies acting. */
    static void allDefend(Battle battle) throws Exception {
        int heroes = heroes(battle).length;
        // Stops early once the menu closes, that is, once heroIndex is -1.
        for (int i = 0; i < heroes && heroIndex(battle) >= 0; i++) {
            command(battle, 3);
        }
    }

    /** Kills the only enemy, set at 1 HP, with an attack from each hero and waits for the result panel. */
    static void win(Battle battle) throws Exception {
        enemies(battle)[0].monster.stats[10] = 1;
        for (int hero = 0; hero < 2; hero++) {
            // A final copy of the loop variable for use in the lambda.
            int next = hero;
            GameHost.waitFor("the command menu", () -> heroIndex(battle) == next);
            command(battle, 0);
            GameHost.press(GameHost.FIRE);
        }
        waitStage(battle, 4);
    }

    /** Closes the battle's end with OK until the scene is back on the map. */
    static void close(GameScene scene) throws Exception {
        // Each OK closes one panel or message until the scene leaves the battle.
        while (scene.battleInfo != null) {
            GameHost.press(GameHost.FIRE);
        }
    }

    static void waitStage(Battle battle, int stage) throws Exception {
        GameHost.waitFor("battle stage " + stage, () -> battle.stage == stage);
    }

    /** The result panel's lines as one text. */
    static String panelText(Battle battle) throws Exception {
        GameHost.waitFor("the result panel", () -> GameHost.field(battle.turns, "resultPanel") != null
                && !((TextPanel) GameHost.field(battle.turns, "resultPanel")).hasNoItems());
        // The panel is filled in one frame, just after its first line.
        Thread.sleep(200);
        return GameHost.field(GameHost.field(battle.turns, "resultPanel"), "itemContents").toString();
    }

    /** Waits for a dialog or timed message on screen that holds the text. */
    static void waitMessage(String text) throws Exception {
        GameHost.waitFor("the message " + text, () -> {
            ScreenState dialog = GameScreen.instance.dialog;
            // The dialog or its lines may still be null while the message is opening.
            String[] lines = dialog == null ? null : (String[]) GameHost.field(dialog, "lines");
            return GameScreen.instance.dialogShowing && lines != null && String.join("", lines).contains(text);
        });
    }
}
