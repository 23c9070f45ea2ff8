/*
 * Loads game events from text resources and runs their scripts one row at a time. Scene events
 * come from a file and are filtered by stage and by events already completed, exit events are
 * built from SceneData's tables, and auto events come from /bin/autoEvent.txt. handleTouch and
 * handleExitTouch test the leader's rect against event areas and call startEvent, which resets the
 * per-script state; update is then called each frame and runs every row it can until a command
 * waits on the scene. A waiting command leaves stepIndex unchanged, and the script moves on only
 * when advanceStep is called, by this class or from outside it. Condition commands set
 * branchResult, advanceStep turns it into branchAllowed, and the next "{" stores that as whether
 * its block runs, so rows in a closed block are skipped until the matching "}".
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * sceneObjects, completedEvents, money, bagCapacity, acceptedTasks and equipBag are not declared
 * here, so they come through ItemBag; the static ones are also read as EventRunner.sceneObjects.
 */
public final class EventRunner extends ItemBag {
    /**
     * Scene events that passed the stage and prerequisite filters in loadSceneEvents; null when
     * the file is missing or none qualify. handleTouch searches it in array order.
     */
    public GameEvent[] sceneEvents;
    /**
     * Exit events built by loadMapEvents, one per exit area of the current scene, searched by
     * handleExitTouch and outlined by paint.
     */
    private GameEvent[] mapEvents;
    /**
     * Shared by all instances and filled lazily from /bin/autoEvent.txt; 自动事件 indexes it with
     * GameSettings.currentAutoEvent - 1.
     */
    public static GameEvent[] autoEvents;
    /**
     * Set on every handleExitTouch call that gets past the busy and leader checks, and null when
     * no exit overlaps the rect.
     */
    public GameEvent hitEvent;

    /**
     * The scene event the leader stood on at the last handleTouch. An event fires only when the
     * hit changes away from this one, so standing still in an area does not restart it every
     * frame.
     */
    private GameEvent activeEvent; 
    /**
     * Hit returned by findHitEvent during handleTouch, compared against activeEvent to decide
     * whether anything new was entered.
     */
    private GameEvent candidateEvent; 
    public GameEvent lastTrigger;
    public GameEvent pendingEvent; 
    /**
     * Event whose script update is running; set by startEvent and cleared by endScript.
     */
    public GameEvent currentEvent; 
    /**
     * Set by 剧情战斗 before its battle starts; startEvent does not reset it.
     */
    public boolean storyBattle;

    /**
     * Set by 必败战斗 before its battle starts; startEvent does not reset it.
     */
    public boolean mustLose;

    /**
     * True from startEvent until endScript; update returns at once while it is false.
     */
    public boolean running;
    /**
     * Set by 暂停 with a positive duration. update holds the script until pauseDuration ms have
     * passed since pauseStartTime, then clears it and advances.
     */
    private boolean paused; 
    /**
     * Guards against starting a second event: startEvent, triggerEvent, findHitEvent, handleTouch
     * and handleExitTouch all return early while it is set, and endScript clears it.
     */
    public boolean busy; 

    public boolean endOnFail;
    /**
     * Outcome of the most recent condition, as applied by advanceStep; the next "{" stores it as
     * its block flag. startEvent sets it true, so a block with no condition before it runs.
     */
    private boolean branchAllowed;
    private boolean inComment;
    public boolean locked;
    /** True while the step that ran last waits for the scene (dialog, walk, animation ...) to finish. */
    public boolean waiting;

    /**
     * Set by 自动事件 just before it ends the script and changes scene.
     */
    public static boolean autoMode;
    /**
     * Set by 人变飞 when the leader can transform.
     */
    public static boolean transformed;

    /**
     * Compared with the argument of 战斗结果. startEvent resets it to 0, and nothing else in this
     * class writes it.
     */
    byte battleResult;

    /**
     * Set by 连续执行 to its argument. update takes one off each time a new step starts, and while it
     * is still above 0 advanceStep(1) moves on instead of waiting.
     */
    private short waitCount;
    /**
     * Copy of the 连续执行 count that advanceStep(0) and advanceStep(2 or more) count down;
     * advanceStep(2) only moves to the next step once it reaches 0.
     */
    private short waitTotal;
    /**
     * Condition outcome of the current step: 0 none, 1 passed, 2 failed. Most passes set it only
     * while it is still 0; advanceStep reads it and resets it to 0.
     */
    private byte branchResult; 
    /**
     * Index of the script row to run next; commands move it through advanceStep.
     */
    private short stepIndex; 
    /**
     * Highest row update has already started. A row runs only when stepIndex passes this value, so
     * a command that waits is not run again every frame.
     */
    private short lastStepIndex = -1;
    /**
     * Time in ms when the current 暂停 began.
     */
    private long pauseStartTime;
    /**
     * Length of the current 暂停 in ms, parsed as a short, so at most 32767.
     */
    private short pauseDuration;

    // pairs of (depth, 1 if the block opened at that depth runs, else 0)
    private short[] blockLevels; 
    /**
     * Current brace depth, raised by "{" and lowered by "}" but not below 0; blockLevels and
     * selections are keyed by it.
     */
    private short depth;

    // pairs of (depth, chosen option)
    private String[] selections; 

    int spareValue;
    int spareCount;


    /**
     * Stores value as the option chosen at the current depth: an existing pair for this depth is
     * overwritten, otherwise a pair is appended. For example, with selections null, depth 0 and
     * "A" give {"0","A"}, and then depth 1 and "B" give {"0","A","1","B"}. 选择了 reads the entry
     * back through getSelection.
     */
    public final void recordSelection(String value) {
        Pet.logLine("加入选择结果" + depth + "," + value);
        if (selections == null) {
            selections = new String[2];
            selections[0] = String.valueOf(depth);
            selections[1] = value;
            return;
        }

        // Depths are kept as strings, so the current depth is compared in its String.valueOf form.
        for (int k = 0; k < selections.length; k += 2) {
            if (selections[k].equals(String.valueOf(depth))) {
                selections[k + 1] = value;
                return;
            }
        }

        // No pair for this depth yet: grow the array by one pair and write depth and value into
        // its last two slots.
        String[] grown = new String[selections.length + 2];
        System.arraycopy(selections, 0, grown, 0, selections.length);
        selections = grown;
        grown[grown.length - 2] = String.valueOf(depth);
        grown[grown.length - 1] = value;
    }

    /**
     * Drops the choice stored for the current depth together with every pair stored after it;
     * called when "}" closes a level, before depth is lowered.
     */
    private void removeSelectionLevel() {
        if (selections == null) {
            return;
        }

        short found = -1;

        // Scans pairs from the end toward the front and keeps overwriting found, so it ends on the
        // first pair whose depth matches. Example: {"0","A","1","B"} at depth 1 gives found 2, and
        // the array is cut to {"0","A"}.
        for (int k = selections.length - 1; k > 0; k -= 2) {
            if (TextUtil.parseInt(selections[k - 1]) == depth) {
                found = (short) (k - 1);
            }
        }

        // Keep only the pairs before the match.
        if (found > 0) {
            String[] kept = new String[found];
            System.arraycopy(selections, 0, kept, 0, kept.length);
            selections = kept;
            Pet.logLine("移出选择结果层" + depth);
            return;
        }

        // A match on the very first pair removes everything, so the array becomes null rather than
        // empty.
        if (found == 0) {
            selections = null;
            Pet.logLine("移出选择结果层" + depth);
        }
    }

    /**
     * Returns the option stored for the current depth, or null when none was chosen at this depth;
     * stored depths are read back with TextUtil.parseInt.
     */
    private String getSelection() {
        for (int k = 0; selections != null && k < selections.length - 1; k += 2) {
            if (TextUtil.parseInt(selections[k]) == depth) {
                return selections[k + 1];
            }
        }

        return null;
    }

    /**
     * Same pair scheme as recordSelection, but storing 1 or 0 for whether the block opened at the
     * current depth runs. "{" calls it right after raising depth, passing branchAllowed.
     */
    private void setBlockFlag(boolean flag) {
        if (blockLevels == null) {
            blockLevels = new short[2];
            blockLevels[0] = depth;
            blockLevels[1] = flag ? (short) 1 : (short) 0;
            return;
        }

        for (int k = 0; k < blockLevels.length; k += 2) {
            if (blockLevels[k] == depth) {
                blockLevels[k + 1] = flag ? (short) 1 : (short) 0;
                return;
            }
        }

        short[] grown = new short[blockLevels.length + 2];
        System.arraycopy(blockLevels, 0, grown, 0, blockLevels.length);
        blockLevels = grown;
        grown[grown.length - 2] = depth;
        grown[grown.length - 1] = flag ? (short) 1 : (short) 0;
    }

    /**
     * A row may run only if no stored level at or below the current depth has flag 0, so a closed
     * outer block also closes everything nested in it. Example: {1,1,2,0} is closed at depth 2 and
     * open at depth 1; a null array counts as open.
     */
    private boolean isLevelOpen() {
        for (int k = 0; blockLevels != null && k < blockLevels.length - 1; k += 2) {
            if (blockLevels[k] <= depth && blockLevels[k + 1] == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Replaces sceneEvents with the events in the text at path that apply at this stage. Each
     * event sits between eventN: and eventNEnd, N counting from 1 up to eventAmount; events whose
     * section is missing, whose phase list leaves out stage, whose preEvent ids are not all in
     * completedEvents, or which have no area are left out.
     */
    public final void loadSceneEvents(String path, int stage) {
        // Cleared first, so a missing file or no matching events leaves the scene with none.
        sceneEvents = null;
        String text;
        if ((text = TextUtil.loadResourceText(path, true)) == null) {
            return;
        }

        Vector list = new Vector();
        short eventAmount = TextUtil.readShort(text, "eventAmount");

        for (int i = 0; i < eventAmount; i++) {
            String block;
            if ((block = TextUtil.extractSection(text, new StringBuffer().append("event").append(i + 1).append(":").toString(),
                                           new StringBuffer().append("event").append(i + 1).append("End").toString())) == null) {
                continue;
            }

            short id = TextUtil.readShort(block, "id");
            byte type = TextUtil.readByte(block, "type");
            short[] phase = TextUtil.readShortArray(block, "phase");
            int[] preEvents = TextUtil.readIntArray(block, "preEvent");
            int ok;
            // A phase list of only 0 means the event is not bound to a stage.
            if (phase != null && phase.length == 1 && phase[0] == 0) {
                phase = null;
            }

            ok = 1;

            // ok stays 1 only when stage is in the phase list, or there is none, and every
            // preEvent id is in completedEvents.
            if (phase != null && !TextUtil.contains(phase, stage)) {
                ok = 0;
            }

            // Likewise a preEvent list of only 0 means no prerequisite.
            if (preEvents != null && preEvents.length == 1 && preEvents[0] == 0) {
                preEvents = null;
            }

            if (ok != 0 && preEvents != null) {
                for (int k = 0; k < preEvents.length; k++) {
                    if (!TextUtil.contains(completedEvents, preEvents[k])) {
                        ok = 0;
                        break;
                    }
                }
            }

            if (ok == 0) {
                continue;
            }

            String name = TextUtil.readString(block, "name");
            short[] area = TextUtil.readShortArray(block, "area");
            boolean auto = TextUtil.readBoolean(block, "auto");
            boolean loop = TextUtil.readBoolean(block, "loop");
            boolean enable = TextUtil.readBoolean(block, "enable");
            String[][] script;
            // Types 2 to 4 split script rows on tabs; other types pass null as the separator to
            // parseTable.
            if (type >= 2 && type <= 4) {
                script = TextUtil.parseTable(block, "script:", "scriptEnd", "\t");
            } else {
                script = TextUtil.parseTable(block, "script:", "scriptEnd", null);
            }

            // Types 2 to 4 are forced to auto false and loop true, so touch does not start them
            // and update does not mark them completed.
            if (type >= 2 && type <= 4) {
                auto = false;
                loop = true;
            }

            // An event with no area cannot be hit, so it is dropped.
            if (area == null) {
                continue;
            }

            if (phase != null && (phase == null || !TextUtil.contains(phase, stage))) {
                continue;
            }

            GameEvent ev = new GameEvent();
            ev.id = id;
            ev.type = type;
            ev.name = name;
            ev.area = area;
            ev.auto = auto;
            ev.loop = loop;
            ev.enable = enable;
            ev.script = script;

            list.addElement(ev);
        }

        // The array is only created when something qualified; otherwise sceneEvents stays null
        // from the start of the method.
        if (list.size() > 0) {
            sceneEvents = new GameEvent[list.size()];
            list.copyInto(sceneEvents);
        }
    }

    /**
     * Builds one auto, looping 换场景 event for each exit area of the given scene. The i-th area is
     * paired with the i-th sceneTable row whose first column matches sceneId.
     */
    public final void loadMapEvents(int sceneId) {
        // Reset first, so a scene that SceneData cannot find ends with no exits.
        mapEvents = null;
        SceneData.initScenes();
        short idx;
        if (SceneData.sceneTable == null || (idx = SceneData.findSceneIndex(sceneId)) < 0) {
            return;
        }

        short[][] areas = SceneData.sceneAreas[idx];
        // Also records this scene's path table in GameScene.scenePath.
        GameScene.scenePath = SceneData.scenePaths[idx];
        short[][] matches = null;

        for (int i = 0; i < SceneData.sceneTable.length; i++) {
            if (SceneData.sceneTable[i][0] == sceneId) {
                matches = TextUtil.append(matches, SceneData.sceneTable[i]);
            }
        }

        Vector list = new Vector();

        // Stops at whichever of areas and matches is shorter, so extra areas with no row, or extra
        // rows with no area, make no event.
        for (int i = 0; areas != null && matches != null && i < areas.length && i < matches.length; i++) {
            if (matches[i] == null) {
                continue;
            }

            // Column 2 of the row is the destination scene and column 3 is its 1-based entry, so
            // it is read below as targetEntry - 1.
            short targetScene = matches[i][2];
            short targetEntry = matches[i][3];
            short targetIdx;
            // A destination scene that SceneData cannot find gives no exit for this area.
            if ((targetIdx = SceneData.findSceneIndex(targetScene)) < 0) {
                continue;
            }

            short[][] targetPaths = SceneData.scenePaths[targetIdx];
            // The event name comes from dataNames when the destination has an entry there;
            // otherwise name stays unset.
            short dataIdx = SceneData.findDataIndex(targetScene);
            String dataName = null;

            if (dataIdx >= 0) {
                dataName = SceneData.dataNames[dataIdx];
            }

            GameEvent ev = new GameEvent();
            // Exits use id 0, so update never adds them to the completed list, and with loop true
            // they can fire on every visit.
            ev.id = 0;
            if (dataName != null) {
                ev.name = dataName;
            }

            ev.area = areas[i];
            ev.auto = true;
            ev.loop = true;
            ev.enable = true;
            // targetPath is the path of the chosen entry point, which handleExitTouch copies into
            // SceneData.currentPath when the exit is hit. Example: entry 2 takes
            // scenePaths[targetIdx][1].
            ev.targetPath = targetPaths[targetEntry - 1];
            // The script is a single 换场景 row with scene and entry, run through the same
            // dispatchCommand as scene scripts.
            ev.script = new String[][] {{"换场景", String.valueOf(targetScene), String.valueOf(targetEntry)}};

            list.addElement(ev);
        }

        if (list.size() > 0) {
            mapEvents = new GameEvent[list.size()];
            list.copyInto(mapEvents);
        }
    }

    /**
     * Starts an auto scene event when the leader's rect enters its area. The event does not fire
     * again while the leader stays on that same event.
     */
    public final void handleTouch(short[] leaderRect) {
        // Nothing is tested while a script runs or without a rect.
        if (busy || leaderRect == null) {
            return;
        }

        // Tests only run while the first scene object exists.
        if (sceneObjects[0] != null) {
            candidateEvent = findHitEvent(leaderRect, sceneEvents);

            // A hit fires only when it differs from activeEvent, so staying inside the same area
            // finds the same event and does nothing, while moving straight from one area into an
            // overlapping other fires the new one.
            if (candidateEvent != null) {
                if (activeEvent == null) {
                    activeEvent = candidateEvent;

                    if (activeEvent.auto && activeEvent.enable) {
                        triggerEvent(activeEvent);
                    }
                } else if (activeEvent != candidateEvent) {
                    activeEvent = candidateEvent;

                    if (activeEvent.auto && activeEvent.enable) {
                        triggerEvent(activeEvent);
                    }
                }
            } else {
                // Standing on no event clears activeEvent, so stepping out and back in fires the
                // event again unless it has since been marked completed.
                activeEvent = null;
            }
        }
    }

    /**
     * Returns the first enabled auto event whose area overlaps leaderRect, skipping events
     * already marked completed. leaderRect holds x, y, width, height.
     */
    private GameEvent findHitEvent(short[] leaderRect, GameEvent[] events) {
        if (busy || leaderRect == null || events == null) {
            return null;
        }

        // Events are tried in array order, so when areas overlap the earlier one wins. Each area
        // is x, y, width, height.
        for (int i = 0; events != null && i < events.length; i++) {
            if (TextUtil.rectsIntersect(events[i].area[0], events[i].area[1], events[i].area[2], events[i].area[3],
                                leaderRect[0], leaderRect[1], leaderRect[2], leaderRect[3]) && events[i].enable) {
                if (events[i].auto) {
                    // Completed events are passed over; since update only marks non-looping events
                    // with an id above 0, looping ones can keep firing.
                    if (GameEvent.isCompleted(events[i].id)) {
                        continue;
                    }

                    return events[i];
                }
            }
        }

        return null;
    }

    /**
     * Only auto events are started; the busy check repeats startEvent's own guard.
     */
    private void triggerEvent(GameEvent ev) {
        if (busy) {
            return;
        }

        if (ev.auto) {
            startEvent(ev);
        }
    }

    /**
     * Shows tokens[index] as a prompt without calling advanceStep, so 提示 leaves the script on its
     * step until something calls advanceStep.
     */
    private static void showMessage(String[] tokens, int index) {
        if (tokens == null) {
            return;
        }

        GameScreen.instance.showPrompt(tokens[index]);
    }

    /**
     * Begins running ev's script from its first row on the next update. Ignored while another
     * script is busy; otherwise every per-script counter, brace level and stored choice is reset.
     */
    public final void startEvent(GameEvent ev) {
        if (busy) {
            return;
        }

        busy = true;
        this.currentEvent = ev;
        // stepIndex 0 with lastStepIndex -1 makes row 0 count as not yet started.
        stepIndex = 0;
        lastStepIndex = -1;
        battleResult = 0;
        depth = 0;
        selections = null;
        blockLevels = null;
        GameScene.eventActive = false;

        // When GameScene.stopLeaderOnEvent is set, the leader is pinned where it stands with
        // setSpot at its current position and facing.
        if (GameScene.stopLeaderOnEvent) {
            sceneObjects[0].setSpot(sceneObjects[0].posX, sceneObjects[0].posY, sceneObjects[0].direction);
        }

        // A "{" that comes before any condition therefore opens a running block.
        branchAllowed = true;
        branchResult = 0;
        waitCount = 0;
        waitTotal = 0;
        Pet.logLine(new StringBuffer().append("执行事件 : ").append(ev.name).append(",编号 = ").append(ev.id).toString());
        // running is set last, after all state is in place; it is the first thing update checks.
        running = true;
    }

    /**
     * Stops the script and frees the runner; busy is cleared, so a touch in the same frame may
     * start another event. Then every world sprite of spriteType 1 and heroType 2 is deselected,
     * gets any saved direction back, and is reset.
     */
    private void endScript() {
        running = false;
        currentEvent = null;
        busy = false;
        if (GameScreen.instance.infoScreen.world == null || GameScreen.instance.infoScreen.world.sprites == null) {
            return;
        }

        for (short i = 0; i < GameScreen.instance.infoScreen.world.sprites.length; i++) {
            if (GameScreen.instance.infoScreen.world.sprites[i] == null || GameScreen.instance.infoScreen.world.sprites[i].spriteType != 1 ||
                GameScreen.instance.infoScreen.world.sprites[i].heroType != 2) {
                continue;
            }

            Hero hero;
            hero = GameScreen.instance.infoScreen.world.sprites[i];
            hero.selected = false;

            // A savedDirection of 0 or more is put back and then marked unused with -1.
            if (hero.savedDirection >= 0) {
                hero.setDirection(hero.savedDirection);
                hero.savedDirection = -1;
            }

            hero.reset();
        }
    }

    /**
     * Called each frame. It scans rows from the start and runs the row at stepIndex whenever
     * stepIndex has moved past lastStepIndex; a command that advances at once makes the next row
     * eligible in the same pass, so rows run in a batch until one waits. Example with no 连续执行 run:
     * rows 改变金钱 10, 对话 …, 暂停 500; the first frame runs 改变金钱 (stepIndex 1), then 对话, whose
     * advanceStep(1) leaves stepIndex at 1, and the pass ends with waiting true.
     */
    public final void update() {
        int i;
        if (!running) {
            return;
        }

        // While paused nothing runs until more than pauseDuration ms have passed; then the 暂停 row
        // is advanced past and the loop below carries on in the same frame.
        if (paused) {
            if (System.currentTimeMillis() - pauseStartTime <= pauseDuration) {
                return;
            }

            paused = false;
            advanceStep(0);
        }

        i = 0;

        // The loop restarts from row 0 each frame and only the i that equals stepIndex can run;
        // currentEvent is rechecked because a command may end the script mid-loop.
        while (currentEvent != null && currentEvent.script != null && i < currentEvent.script.length) {
            if (i == stepIndex && stepIndex > lastStepIndex) {
                lastStepIndex = stepIndex;
                // Each newly started step uses up one unit of a 连续执行 count before its command
                // runs.
                if (waitCount > 0) {
                    waitCount--;
                }

                if (!inComment) {
                    if (!currentEvent.script[i][0].startsWith("/*")) {
                        // the command advances the step itself
                        executeStep(currentEvent.script[i], 0);
                        i++;
                        continue;
                    }

                    inComment = true;
                } else if (currentEvent.script[i][0].startsWith("*/")) {
                    inComment = false;
                }

                // Rows reaching here are comment rows, so stepIndex is raised directly rather than
                // through advanceStep, leaving branchResult and branchAllowed untouched.
                stepIndex++;
            }

            i++;
        }

        // A script that 结束脚本 or 自动事件 ended has no step left to wait on.
        waiting = running && !paused && stepIndex == lastStepIndex;
        // Once stepIndex is past the last row the event is finished. Non-looping events with an id
        // above 0 are added to the completed list, so findHitEvent skips them afterwards.
        if (currentEvent != null && currentEvent.script != null && stepIndex > currentEvent.script.length - 1) {
            Pet.logLine("step越界，结束脚本");
            Pet.logLine(new StringBuffer().append("事件“").append(currentEvent.name).append(" ").append(currentEvent.id).append("”执行结束").toString());
            if (currentEvent != null && !currentEvent.loop && currentEvent.id > 0) {
                GameEvent.markCompleted(currentEvent.id);
                Pet.logLine(new StringBuffer().append("事件“").append(currentEvent.name).append(" ")
                                .append(currentEvent.id).append("”自动加入到完成列表").toString());
            }

            endScript();
        }
    }

    /**
     * Runs tokens[index] as a command. Condition commands call it again with the index just past
     * their arguments, so a row like 有道具 5 对话 … runs the trailing 对话 only when the test passes.
     */
    private void executeStep(String[] tokens, int index) {
        // "}" is handled even inside a closed block, so depth stays balanced. It removes the flag
        // stored for this depth and all entries after it, drops this depth's choice and steps out
        // one level; example: {1,1,2,0} at depth 2 becomes {1,1} and depth returns to 1.
        if (tokens[index].equals("}")) {
            if (blockLevels != null) {
                short found = -1;

                // Same backward scan as removeSelectionLevel: found ends on the first pair for
                // this depth, and everything from there on is cut.
                for (int k = blockLevels.length - 1; k > 0; k -= 2) {
                    if (blockLevels[k - 1] == depth) {
                        found = (short) (k - 1);
                    }
                }

                if (found > 0) {
                    short[] kept = new short[found];
                    System.arraycopy(blockLevels, 0, kept, 0, kept.length);
                    blockLevels = kept;
                    Pet.logLine(new StringBuffer().append("跳出层").append(depth).toString());
                } else if (found == 0) {
                    blockLevels = null;
                    Pet.logLine(new StringBuffer().append("跳出层").append(depth).toString());
                }
            }

            removeSelectionLevel();
            // An unmatched "}" at depth 0 leaves depth at 0.
            if (depth > 0) {
                depth--;
            }

            advanceStep(0);
        } else if (tokens[index].equals("{")) {
            depth++;
            setBlockFlag(branchAllowed);
            advanceStep(0);
        } else {
            // Any other row inside a closed block is skipped with advanceStep(0), which also
            // resets branchResult.
            if (!isLevelOpen()) {
                advanceStep(0);
                return;
            }

            Pet.logLine(new StringBuffer().append("执行事件 : step = ").append(stepIndex).toString());
            dispatchCommand(tokens, index);
        }
    }

    /**
     * Runs one command by name. Conditions share a pattern: on a pass they set branchResult to 1
     * and either run the rest of the row as a command or advance; on a failure they set 2 and
     * advance. Actions either advance at once, advance with mode 1 so the scene can hold them, or
     * return without advancing and leave the step waiting. Branches that neither return nor
     * advance reach the advanceStep(0) at the end of the chain.
     */
    private void dispatchCommand(String[] tokens, int index) {
        Pet.logLine(new StringBuffer().append("当前脚本命令 ： ").append(tokens[index]).toString());

        // Passes when the argument equals battleResult.
        if (tokens[index].equals("战斗结果")) {
            if (TextUtil.parseInt(tokens[index + 1]) == battleResult) {
                if (branchResult == 0) {
                    branchResult = 1;
                }

                if (index + 2 < tokens.length) {
                    executeStep(tokens, index + 2);
                } else {
                    advanceStep(0);
                }
            } else {
                branchResult = 2;
                advanceStep(0);
            }
        } else if (tokens[index].equals("选择了")) {
            String sel;
            if ((sel = getSelection()) == null || !sel.equals(tokens[index + 1])) {
                branchResult = 2;
                advanceStep(0);
                return;
            }

            if (branchResult == 0) {
                branchResult = 1;
            }

            if (index + 2 < tokens.length) {
                executeStep(tokens, index + 2);
            } else {
                advanceStep(0);
            }
        } else if (tokens[index].equals("已发生")) {
            int eventId = TextUtil.parseInt(tokens[index + 1]);

            if (!TextUtil.contains(EventRunner.completedEvents, eventId)) {
                branchResult = 2;
                advanceStep(0);
                return;
            }

            if (branchResult == 0) {
                branchResult = 1;
            }

            if (index + 2 < tokens.length) {
                executeStep(tokens, index + 2);
            } else {
                advanceStep(0);
            }
        } else if (tokens[index].equals("未发生")) {
            int eventId = TextUtil.parseInt(tokens[index + 1]);
            if (TextUtil.contains(EventRunner.completedEvents, eventId)) {
                branchResult = 2;
                advanceStep(0);
                return;
            }

            if (branchResult == 0) {
                branchResult = 1;
            }

            if (index + 2 < tokens.length) {
                executeStep(tokens, index + 2);
            } else {
                advanceStep(0);
            }
        } else if (tokens[index].equals("有道具")) {
            if (ItemManager.countItem(TextUtil.parseInt(tokens[index + 1])) > 0) {
                if (branchResult == 0) {
                    branchResult = 1;
                }

                if (index + 2 < tokens.length) {
                    executeStep(tokens, index + 2);
                } else {
                    advanceStep(0);
                }
            } else {
                branchResult = 2;
                advanceStep(0);
            }
        } else if (tokens[index].equals("无道具")) {
            if (ItemManager.countItem(TextUtil.parseInt(tokens[index + 1])) <= 0) {
                if (branchResult == 0) {
                    branchResult = 1;
                }

                if (index + 2 < tokens.length) {
                    executeStep(tokens, index + 2);
                } else {
                    advanceStep(0);
                }
            } else {
                branchResult = 2;
                advanceStep(0);
            }
        } else if (tokens[index].equals("有技能")) {
            int member = TextUtil.parseInt(tokens[index + 1]); 
            int skillId = TextUtil.parseInt(tokens[index + 2]); 
            int found;
            // member is a 1-based party slot, and skillId is the skill looked up for that member.
            if (SkillData.findSkillSlot(EventRunner.sceneObjects[member - 1], skillId) >= 0) {
                found = 1;
            } else {
                found = 0;
            }

            if (found == 0) {
                branchResult = 2;
                advanceStep(0);
                return;
            }

            if (branchResult == 0) {
                branchResult = 1;
            }

            if (index + 3 < tokens.length) {
                executeStep(tokens, index + 3);
            } else {
                advanceStep(0);
            }
        } else if (tokens[index].equals("无技能")) {
            // Inverse of 有技能, with the same 1-based member slot.
            int member = TextUtil.parseInt(tokens[index + 1]);
            int skillId = TextUtil.parseInt(tokens[index + 2]);
            if (SkillData.findSkillSlot(EventRunner.sceneObjects[member - 1], skillId) >= 0) {
                branchResult = 2;
                advanceStep(0);
                return;
            }

            if (branchResult == 0) {
                branchResult = 1;
            }

            if (index + 3 < tokens.length) {
                executeStep(tokens, index + 3);
            } else {
                advanceStep(0);
            }
        } else if (tokens[index].equals("道具数")) {
            // Arguments are item id, operator (大于 or >, 小于 or <) and value; an equal count fails
            // both. Example: with 3 of item 7, 道具数 7 大于 2 passes and 道具数 7 大于 3 fails.
            short id = TextUtil.parseShort(tokens[index + 1]);
            String op = tokens[index + 2];
            int value = TextUtil.parseInt(tokens[index + 3]);

            if (op.equals("大于") || op.equals(">")) {
                if (ItemManager.countItem(id) > value) {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 4 < tokens.length) {
                        executeStep(tokens, index + 4);
                    } else {
                        advanceStep(0);
                    }
                    return;
                }

                branchResult = 2;
            } else if (op.equals("小于") || op.equals("<")) {
                if (ItemManager.countItem(id) < value) {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 4 < tokens.length) {
                        executeStep(tokens, index + 4);
                    } else {
                        advanceStep(0);
                    }
                    return;
                }

                branchResult = 2;
            }

            // Reached on failure or on an unknown operator; with an unknown operator branchResult
            // is still 0, so branchAllowed keeps its earlier value.
            advanceStep(0);
        } else if (tokens[index].equals("材料数")) {
            // Same as 道具数, but counts come from Buff.countOf.
            short id = TextUtil.parseShort(tokens[index + 1]);
            String op = tokens[index + 2];
            int value = TextUtil.parseInt(tokens[index + 3]);

            if (op.equals("大于") || op.equals(">")) {
                if (Buff.countOf(id) > value) {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 4 < tokens.length) {
                        executeStep(tokens, index + 4);
                    } else {
                        advanceStep(0);
                    }
                    return;
                }

                branchResult = 2;
            } else if (op.equals("小于") || op.equals("<")) {
                if (Buff.countOf(id) < value) {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 4 < tokens.length) {
                        executeStep(tokens, index + 4);
                    } else {
                        advanceStep(0);
                    }
                    return;
                }

                branchResult = 2;
            }

            advanceStep(0);
        } else if (tokens[index].equals("判断属性")) {
            // Arguments are role id, attribute index, operator and value. Indexes below 5 read
            // stats directly, and others go through getAttribute.
            int roleId = TextUtil.parseInt(tokens[index + 1]); 
            int attr = TextUtil.parseInt(tokens[index + 2]); 
            String op = tokens[index + 3]; 
            int value = TextUtil.parseInt(tokens[index + 4]); 

            if (op.equals("大于") || op.equals(">")) {
                // Every sceneObjects entry with that id is tested in turn; the first that passes
                // runs the rest of the row and stops the scan.
                int found = 0; 
                for (int j = 0; EventRunner.sceneObjects != null && j < EventRunner.sceneObjects.length; j++) {
                    if (EventRunner.sceneObjects[j].id == roleId) {
                        int val = attr < 5 ? EventRunner.sceneObjects[j].stats[attr] : EventRunner.sceneObjects[j].getAttribute((byte) attr);

                        if (val > value) {
                            if (branchResult != 1) {
                                branchResult = 1;
                            }

                            if (index + 5 < tokens.length) {
                                executeStep(tokens, index + 5);
                            } else {
                                advanceStep(0);
                            }
                            found = 1;
                            break;
                        }

                        // A matching role that fails marks failure, but the loop keeps looking at
                        // later objects with the same id, and any one of them can still pass.
                        branchResult = 2;
                    }
                }

                // No passing member leaves found at 0. If no member had the id at all,
                // branchResult is still 0 and branchAllowed keeps its earlier value.
                if (found == 0) {
                    advanceStep(0);
                }
            } else if (op.equals("小于") || op.equals("<")) {
                int found = 0; 
                for (int j = 0; EventRunner.sceneObjects != null && j < EventRunner.sceneObjects.length; j++) {
                    if (EventRunner.sceneObjects[j].id == roleId) {
                        int val = attr < 5 ? EventRunner.sceneObjects[j].stats[attr] : EventRunner.sceneObjects[j].getAttribute((byte) attr);
                        if (val < value) {
                            if (branchResult != 1) {
                                branchResult = 1;
                            }

                            if (index + 5 < tokens.length) {
                                executeStep(tokens, index + 5);
                            } else {
                                advanceStep(0);
                            }
                            found = 1;
                            break;
                        }

                        branchResult = 2;
                    }
                }

                if (found == 0) {
                    advanceStep(0);
                }
            } else {
                // Unknown operator: no result is set.
                advanceStep(0);
            }
        } else if (tokens[index].equals("有装备")) {
            // Passes when Equipment.hasEquip is true for the two int arguments and the byte
            // argument; 无装备 below is its inverse.
            if (Equipment.hasEquip(TextUtil.parseInt(tokens[index + 1]),
                                  TextUtil.parseInt(tokens[index + 2]),
                                  TextUtil.parseByte(tokens[index + 3]))) {
                if (branchResult == 0) {
                    branchResult = 1;
                }

                if (index + 4 < tokens.length) {
                    executeStep(tokens, index + 4);
                } else {
                    advanceStep(0);
                }
            } else {
                branchResult = 2;
                advanceStep(0);
            }
        } else if (tokens[index].equals("无装备")) {
            if (!Equipment.hasEquip(TextUtil.parseInt(tokens[index + 1]),
                                  TextUtil.parseInt(tokens[index + 2]),
                                  TextUtil.parseByte(tokens[index + 3]))) {
                if (branchResult == 0) {
                    branchResult = 1;
                }

                if (index + 4 < tokens.length) {
                    executeStep(tokens, index + 4);
                } else {
                    advanceStep(0);
                }
            } else {
                branchResult = 2;
                advanceStep(0);
            }
        } else if (tokens[index].equals("金钱")) {
            // Compares money with the value using the same operators as 道具数. Example: with money
            // 500, 金钱 大于 300 passes and 金钱 小于 300 fails.
            String op = tokens[index + 1];
            int value = TextUtil.parseInt(tokens[index + 2]);

            if (op.equals("大于") || op.equals(">")) {
                if (money > value) {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 3 < tokens.length) {
                        executeStep(tokens, index + 3);
                    } else {
                        advanceStep(0);
                    }
                    return;
                }

                branchResult = 2;
            } else if (op.equals("小于") || op.equals("<")) {
                if (money < value) {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 3 < tokens.length) {
                        executeStep(tokens, index + 3);
                    } else {
                        advanceStep(0);
                    }
                    return;
                }

                branchResult = 2;
            }

            advanceStep(0);
        } else {
            // The second argument selects the sense: 1 passes when the quest is accepted, any
            // other value when it is not. Example: 接任务判断 12 0 passes while quest 12 is not
            // accepted.
            if (tokens[index].equals("接任务判断")) {
                int questId = TextUtil.parseInt(tokens[index + 1]);
                boolean wantAccepted;
                wantAccepted = TextUtil.parseByte(tokens[index + 2]) == 1;
                if (!(wantAccepted ? Quest.isAccepted(questId) : !Quest.isAccepted(questId))) {
                    branchResult = 2;
                    advanceStep(0);
                } else {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 3 < tokens.length) {
                        executeStep(tokens, index + 3);
                    } else {
                        advanceStep(0);
                    }
                }
                return;
            } else if (tokens[index].equals("交任务判断")) {
                int questId = TextUtil.parseInt(tokens[index + 1]);
                boolean wantSubmitted;
                wantSubmitted = TextUtil.parseByte(tokens[index + 2]) == 1;
                if (!(wantSubmitted ? Quest.isSubmitted(questId) : !Quest.isSubmitted(questId))) {
                    branchResult = 2;
                    advanceStep(0);
                } else {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 3 < tokens.length) {
                        executeStep(tokens, index + 3);
                    } else {
                        advanceStep(0);
                    }
                }
                return;
            } else if (tokens[index].equals("有任务")) {
                if (Quest.indexOfTaskId(EventRunner.acceptedTasks, TextUtil.parseShort(tokens[index + 1])) >= 0) {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 2 < tokens.length) {
                        executeStep(tokens, index + 2);
                    } else {
                        advanceStep(0);
                    }
                } else {
                    branchResult = 2;
                    advanceStep(0);
                }
                return;
            } else if (tokens[index].equals("无任务")) {
                if (Quest.indexOfTaskId(EventRunner.acceptedTasks, TextUtil.parseShort(tokens[index + 1])) < 0) {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 2 < tokens.length) {
                        executeStep(tokens, index + 2);
                    } else {
                        advanceStep(0);
                    }
                } else {
                    branchResult = 2;
                    advanceStep(0);
                }
                return;
            } else if (tokens[index].equals("已发送")) {
                int num;
                if (!Cache.isUnlocked(num = TextUtil.parseInt(tokens[index + 1]))) {
                    branchResult = 2;
                    advanceStep(0);
                } else {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 2 < tokens.length) {
                        executeStep(tokens, index + 2);
                    } else {
                        advanceStep(0);
                    }
                }
                return;
            } else if (tokens[index].equals("未发送")) {
                int num;
                if (Cache.isUnlocked(num = TextUtil.parseInt(tokens[index + 1]))) {
                    branchResult = 2;
                    advanceStep(0);
                } else {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 2 < tokens.length) {
                        executeStep(tokens, index + 2);
                    } else {
                        advanceStep(0);
                    }
                }
                return;
            } else if (tokens[index].equals("包裹")) {
                String op = tokens[index + 1];
                int value = TextUtil.parseInt(tokens[index + 2]);

                if (op.equals("大于") || op.equals(">")) {
                    // Compares free bag space, which is bagCapacity minus the equipment count,
                    // against value.
                    if (bagCapacity - Equipment.countEquips() > value) {
                        if (branchResult == 0) {
                            branchResult = 1;
                        }

                        if (index + 3 < tokens.length) {
                            executeStep(tokens, index + 3);
                        } else {
                            advanceStep(0);
                        }
                        return;
                    }

                    branchResult = 2;
                } else if (op.equals("小于") || op.equals("<")) {
                    if (bagCapacity - Equipment.countEquips() < value) {
                        if (branchResult == 0) {
                            branchResult = 1;
                        }

                        if (index + 3 < tokens.length) {
                            executeStep(tokens, index + 3);
                        } else {
                            advanceStep(0);
                        }
                        return;
                    }

                    branchResult = 2;
                }

                advanceStep(0);
                return;
            } else if (tokens[index].equals("阶段")) {
                if (GameSettings.currentPhase == TextUtil.parseByte(tokens[index + 1])) {
                    if (branchResult == 0) {
                        branchResult = 1;
                    }

                    if (index + 2 < tokens.length) {
                        executeStep(tokens, index + 2);
                    } else {
                        advanceStep(0);
                    }
                } else {
                    branchResult = 2;
                    advanceStep(0);
                }
                return;
            } else if (tokens[index].equals("对话")) {
                // Hands the rest of the row to the dialog; advanceStep(1) moves on only during a
                // 连续执行 run, so otherwise the script waits here until something calls advanceStep.
                GameScreen.instance.infoScreen.showDialog(tokens, index + 1);
                advanceStep(1);
                return;
            } else if (tokens[index].equals("走动")) {
                // A parse failure anywhere in the 走动 arguments is logged, and the catch leads to
                // the advanceStep(0) after the chain, so the script still moves on.
                try {
                    short id;
                    short roleIdx;
                    // A role that is known but whose file is not an .av animation cannot walk, so
                    // the step is skipped.
                    if ((roleIdx = GameData.findRoleIndex(id = TextUtil.parseShort(tokens[index + 1]))) >= 0 &&
                        !GameData.roleFiles[roleIdx].endsWith(".av")) {
                        advanceStep(0);
                        Pet.logLine("走动人物不是动画，直接跳过");
                        return;
                    }

                    Hero hero;
                    if ((hero = GameScreen.instance.infoScreen.findHero(id)) != null) {
                        byte dir = TextUtil.parseByte(tokens[index + 1 + 1]);
                        byte speed = 5;
                        // Directions 0 to 3 walk distance steps that way, and a negative distance walks
                        // backwards. Direction 4 and above walks to given coordinates, and 4 sets
                        // stepMode.
                        if (dir < 4) {
                            hero.setDirection(dir);
                            int distance = TextUtil.parseInt(tokens[index + 1 + 2]);

                            if (index + 1 + 3 < tokens.length) {
                                speed = TextUtil.parseByte(tokens[index + 1 + 3]);
                            }

                            // A distance of 0 only turns the hero.
                            if (distance > 0) {
                                hero.walk(distance, speed);
                            } else if (distance < 0) {
                                // Negative distances set walkForward false before walking, and the
                                // sign is passed on to walk.
                                hero.walkForward = false;
                                hero.walk(distance, speed);
                            }
                        } else {
                            if (dir == 4) {
                                hero.stepMode = true;
                            } else {
                                hero.stepMode = false;
                            }

                            // Target walks read id, direction, two coordinates and a third value,
                            // and take speed from index + 6 when given; the default is 5.
                            if (index + 6 < tokens.length) {
                                speed = TextUtil.parseByte(tokens[index + 6]);
                            }

                            hero.walkTo(TextUtil.parseInt(tokens[index + 1 + 2]), TextUtil.parseInt(tokens[index + 1 + 3]),
                                       TextUtil.parseInt(tokens[index + 1 + 4]), speed);
                        }

                        // Mode 1 keeps the step waiting for the walk unless a 连续执行 run is active.
                        advanceStep(1);
                        return;
                    }

                    Pet.logLine(new StringBuffer().append("找不到走动人物,id = ").append(id).toString());
                    // Mode 2: with no 连续执行 count left this advances at once, otherwise it takes
                    // one off waitTotal and waits.
                    advanceStep(2);
                    return;
                } catch (Exception e) {
                    Pet.logLine(new StringBuffer().append("走动参数错误 : ").append(TextUtil.joinText(tokens)).toString());
                }
            } else if (tokens[index].equals("平移")) {
                // Moves the hero instantly by the amount: direction 1 lowers posY, 0 raises it, 2
                // lowers posX and 3 raises it, and any other direction moves nothing. The step
                // advances either way.
                short id = TextUtil.parseShort(tokens[index + 1]);
                Hero hero;
                if ((hero = GameScreen.instance.infoScreen.findHero(id)) != null) {
                    byte dir;
                    if ((dir = TextUtil.parseByte(tokens[index + 2])) == 1) {
                        hero.posY -= TextUtil.parseInt(tokens[index + 3]);
                    } else if (dir == 0) {
                        hero.posY += TextUtil.parseInt(tokens[index + 3]);
                    } else if (dir == 2) {
                        hero.posX -= TextUtil.parseInt(tokens[index + 3]);
                    } else if (dir == 3) {
                        hero.posX += TextUtil.parseInt(tokens[index + 3]);
                    }
                }

                advanceStep(0);
                return;
            } else if (tokens[index].equals("转向")) {
                // Turns the hero and calls refresh(0); the step advances whether or not the hero
                // exists.
                short id = TextUtil.parseShort(tokens[index + 1]);
                Hero hero;
                if ((hero = GameScreen.instance.infoScreen.findHero(id)) != null) {
                    hero.setDirection(TextUtil.parseByte(tokens[index + 2]));
                    hero.refresh(0);
                }

                advanceStep(0);
                return;
            } else if (tokens[index].equals("换场景")) {
                // Tokens after the scene and entry are appended to sceneFlags before the change.
                if (index + 3 < tokens.length) {
                    for (int i = index + 3; i < tokens.length; i++) {
                        GameScreen.instance.infoScreen.sceneFlags = TextUtil.append(GameScreen.instance.infoScreen.sceneFlags, TextUtil.parseShort(tokens[i]));
                    }
                }

                // No advanceStep here, so the step stays current while the scene changes.
                SceneData.changeScene(TextUtil.parseShort(tokens[index + 1]), TextUtil.parseByte(tokens[index + 2]));
                return;
            } else if (tokens[index].equals("瞬移")) {
                // Teleports a hero. Facing defaults to the current one and mode to 1; mode 1 sets
                // useDisappear, so a disappear animation plays and the move is stored in
                // moveParams instead of happening now. The hero is hidden first, and a heroType 1
                // hero hides the whole party.
                short id = TextUtil.parseShort(tokens[index + 1]);
                Hero hero;
                if ((hero = GameScreen.instance.infoScreen.findHero(id)) != null) {
                    short x = TextUtil.parseShort(tokens[index + 2]);
                    short y = TextUtil.parseShort(tokens[index + 3]);
                    byte facing = hero.direction;

                    if (index + 4 < tokens.length) {
                        facing = TextUtil.parseByte(tokens[index + 4]);
                    }

                    byte mode = 1;

                    if (index + 5 < tokens.length) {
                        mode = TextUtil.parseByte(tokens[index + 5]);
                    }

                    if (mode == 1) {
                        GameScreen.instance.infoScreen.useDisappear = true;
                    }

                    // moveLock is set here and cleared by moveCharacter.
                    GameScreen.instance.infoScreen.moveLock = true;
                    hero.visible = false;

                    if (hero.heroType == 1) {
                        for (byte i = 0; EventRunner.sceneObjects != null && i < EventRunner.sceneObjects.length; i++) {
                            EventRunner.sceneObjects[i].visible = false;
                        }
                    }

                    // Without the animation the move happens now through moveCharacter; either way
                    // the command returns without advancing.
                    if (!GameScreen.instance.infoScreen.useDisappear) {
                        moveCharacter(id, x, y, facing);
                    } else {
                        // The fifth slot is 0 here, where 载入人物 stores its steps value.
                        GameScreen.instance.infoScreen.moveParams = new short[]{id, x, y, facing, 0};
                        GameScreen.instance.infoScreen.disappearAnim = new PetSprite();
                        GameScreen.instance.infoScreen.disappearAnim.loadAnimFileIndexed("/sys/disappear.av", "/sys/pics", 1);
                        GameScreen.instance.infoScreen.disappearAnim.setPosition(hero.posX, hero.posY);
                        GameScreen.instance.infoScreen.moving = true;
                    }

                    return;
                }

                // Unknown hero: skip the step.
                advanceStep(0);
                return;
            } else if (tokens[index].equals("表情")) {
                if (GameSettings.emotionTable != null) {
                    // Shows an emotion on a hero. Example: emotion 3 reads row 2 of emotionTable.
                    short id = (short) TextUtil.parseInt(tokens[index + 1]);
                    Hero hero;
                    if ((hero = GameScreen.instance.infoScreen.findHero(id)) != null && GameScreen.instance.infoScreen.spriteLayer != null) {
                        byte emo = (byte) TextUtil.parseInt(tokens[index + 2]);
                        // The emotion index is 1-based into emotionTable. Column 0 is the animation
                        // file and column 1 is the frame index.
                        String emoPath = new StringBuffer().append("/emotion/").append(GameSettings.emotionTable[emo - 1][0]).toString();
                        short emoFrame = (short) TextUtil.parseInt(GameSettings.emotionTable[emo - 1][1]);
                        PetSprite anim = new PetSprite();
                        anim.loadAnimFileIndexed(emoPath, "/emotion/pics", 0);
                        anim.setAnimIndex(emoFrame);
                        RecentListPanel effect = new RecentListPanel(hero, anim);

                        // Any earlier effect anchored to the same hero is marked removable, so
                        // only the newest emotion stays; every layer sprite is treated as a
                        // RecentListPanel.
                        for (short k = 0; GameScreen.instance.infoScreen.spriteLayer.sprites != null && k < GameScreen.instance.infoScreen.spriteLayer.sprites.length; k++) {
                            if (((RecentListPanel) GameScreen.instance.infoScreen.spriteLayer.sprites[k]).anchor == hero) {
                                ((RecentListPanel) GameScreen.instance.infoScreen.spriteLayer.sprites[k]).removable = true;
                                Pet.logLine("移除旧表情");
                            }
                        }

                        GameScreen.instance.infoScreen.spriteLayer.addSprite(effect);
                    } else {
                        Pet.logLine(new StringBuffer().append("表情对象找不到id = ").append(id).toString());
                    }
                }

                // advanceStep(1) runs even when the table is missing or the hero is not found.
                advanceStep(1);
                return;
            } else if (tokens[index].equals("抖动")) {
                // 抖动 and 抖动停 only flip the shake flag and then advance through the call after the
                // chain.
                GameScreen.instance.infoScreen.shaking = true;
            } else if (tokens[index].equals("抖动停")) {
                GameScreen.instance.infoScreen.shaking = false;
            } else if (tokens[index].equals("切换焦点")) {
                byte mode;
                // Mode 0 centres the view on a fixed point and mode 1 follows a hero; both return
                // without advancing, while a mode 1 hero that is not found skips the step instead.
                if ((mode = TextUtil.parseByte(tokens[index + 1])) == 0) {
                    GameScreen.instance.infoScreen.focusX = TextUtil.parseShort(tokens[index + 2]);
                    GameScreen.instance.infoScreen.focusY = TextUtil.parseShort(tokens[index + 3]);
                    GameScreen.instance.infoScreen.focusMode = 0;
                    GameScreen.instance.infoScreen.focusLocked = false;
                    GameScreen.instance.infoScreen.focusOn = true;
                } else if (mode == 1) {
                    short id = TextUtil.parseShort(tokens[index + 2]);
                    GameScreen.instance.infoScreen.focusHero = GameScreen.instance.infoScreen.findHero(id);

                    if (GameScreen.instance.infoScreen.focusHero != null) {
                        GameScreen.instance.infoScreen.focusMode = 1;
                        GameScreen.instance.infoScreen.focusLocked = false;
                        GameScreen.instance.infoScreen.focusOn = true;
                    } else {
                        advanceStep(0);
                    }
                }
                return;
            } else if (tokens[index].equals("恢复焦点")) {
                // Releases the view focus and returns without advancing.
                GameScreen.instance.infoScreen.focusLocked = false;
                GameScreen.instance.infoScreen.focusOn = false;
                GameScreen.instance.infoScreen.focusHero = null;
                return;
            } else {
                if (tokens[index].equals("改变属性")) {
                    // Adds the amount to stats[attr] of the party member that GameScene.findMember
                    // returns; an attr past the end of stats is ignored. Example: 改变属性 2 1 50 adds
                    // 50 to stats[1] of member 2.
                    short id;
                    Hero hero;
                    int attr;
                    if ((hero = GameScene.findMember(id = TextUtil.parseShort(tokens[index + 1]))) != null) {
                        if ((attr = TextUtil.parseInt(tokens[index + 2])) < hero.stats.length) {
                            int amount = TextUtil.parseInt(tokens[index + 3]);

                            hero.stats[attr] += amount;
                        }
                    }

                    advanceStep(0);
                    return;
                }

                // Shows the argument as a prompt and waits.
                if (tokens[index].equals("提示")) {
                    showMessage(tokens, index + 1);
                    return;
                } else if (tokens[index].equals("改变金钱")) {
                    // Money is not left below 0: with 30 money, 改变金钱 -50 leaves 0.
                    int amount = TextUtil.parseInt(tokens[index + 1]);
                    if ((money += amount) < 0) {
                        money = 0;
                    }

                    advanceStep(0);
                    return;
                } else if (tokens[index].equals("载入人物")) {
                    // Plays an appear animation at x, y, stores id, position, facing and an
                    // optional steps count (default 0) in moveParams, and returns without
                    // advancing.
                    short id = TextUtil.parseShort(tokens[index + 1]);
                    int x = TextUtil.parseInt(tokens[index + 2]);
                    int y = TextUtil.parseInt(tokens[index + 3]);
                    int facing = TextUtil.parseInt(tokens[index + 4]);
                    byte steps = 0;
                    if (index + 5 < tokens.length) {
                        steps = TextUtil.parseByte(tokens[index + 5]);
                    }

                    GameScreen.instance.infoScreen.effectAnim = new PetSprite();
                    GameScreen.instance.infoScreen.effectAnim.loadAnimFileIndexed("/sys/appear.av", "/sys/pics", 1);
                    GameScreen.instance.infoScreen.effectAnim.setPosition(x, y);
                    GameScreen.instance.infoScreen.moveParams = new short[]{id, (short) x, (short) y, (short) facing, (short) steps};
                    return;
                } else if (tokens[index].equals("移除人物")) {
                    // Takes the hero out of the world, rebuilds and compacts it, and plays a
                    // disappear animation at the old position, returning without advancing; an
                    // unknown id skips the step.
                    short id = TextUtil.parseShort(tokens[index + 1]);
                    Hero hero;
                    if ((hero = GameScreen.instance.infoScreen.findHero(id)) != null) {
                        short posX = hero.posX;
                        short posY = hero.posY;

                        GameScreen.instance.infoScreen.world.removeHero(hero);
                        GameScreen.instance.infoScreen.world.rebuild();
                        GameScreen.instance.infoScreen.world.compact();
                        PetSprite anim = new PetSprite();
                        anim.loadAnimFileIndexed("/sys/disappear.av", "/sys/pics", 1);
                        anim.setPosition(posX, posY);

                        GameScreen.instance.infoScreen.effectAnim = anim;
                        return;
                    }

                    advanceStep(0);
                    return;
                } else if (tokens[index].equals("复活人物")) {
                    // 复活人物 and 删除人物 hand the id to the info screen and return without advancing.
                    GameScreen.instance.infoScreen.revive(TextUtil.parseInt(tokens[index + 1]));
                    return;
                } else if (tokens[index].equals("删除人物")) {
                    GameScreen.instance.infoScreen.removeHero(TextUtil.parseShort(tokens[index + 1]));
                    return;
                } else if (tokens[index].equals("换阶段")) {
                    // Changes the phase that 阶段 tests, then advances after the chain.
                    GameSettings.currentPhase = TextUtil.parseByte(tokens[index + 1]);
                } else if (tokens[index].equals("完成事件")) {
                    // The event is added to the completed list at once, not only when its script
                    // ends, and eventDone is set.
                    GameEvent.markCompleted(TextUtil.parseInt(tokens[index + 1]));
                    GameScreen.instance.infoScreen.eventDone = true;
                } else if (tokens[index].equals("恢复事件")) {
                    // Removes the id from the completed list, so findHitEvent can return that
                    // event again.
                    GameEvent.clearCompleted(TextUtil.parseInt(tokens[index + 1]));
                } else if (tokens[index].equals("选择")) {
                    // Every token after the command is an option. A new menu is built
                    // for each choice, so it never shows old options.
                    String[] options = new String[tokens.length - (index + 1)];

                    for (int i = index + 1; i < tokens.length; i++) {
                        options[i - (index + 1)] = tokens[i];
                    }

                    GameScreen.instance.infoScreen.menu = new ChoiceMenu(options);

                    GameScreen.instance.infoScreen.menuActive = true;
                    // Returns without advancing, so the script waits while the menu is open.
                    GameScreen.instance.infoScreen.openChoice();
                    return;
                } else if (tokens[index].equals("结束脚本")) {
                    // Ends the script here; because currentEvent becomes null, update does not add
                    // the event to the completed list.
                    endScript();
                    return;
                } else if (tokens[index].equals("改复活点")) {
                    // Stores the respawn scene and position, then advances after the chain.
                    GameSettings.liveBackScene = TextUtil.parseShort(tokens[index + 1]);
                    GameSettings.liveBackPos = TextUtil.parseByte(tokens[index + 2]);
                } else if (tokens[index].equals("连续执行")) {
                    // Advances past itself first, then sets both counters. Example: 连续执行 3
                    // followed by three 对话 rows: the first two start with waitCount 2 and 1 and
                    // move on at once, and the third starts with 0 and waits.
                    advanceStep(0);
                    waitCount = TextUtil.parseShort(tokens[index + 1]);
                    waitTotal = waitCount;
                    return;
                } else if (tokens[index].equals("播放动作")) {
                    // Starts animation anim on the hero from frame 0 at the given speed, default
                    // 1, and returns without advancing.
                    short id = TextUtil.parseShort(tokens[index + 1]);
                    int anim = TextUtil.parseInt(tokens[index + 2]);
                    int speed = 1;

                    if (index + 3 < tokens.length) {
                        speed = TextUtil.parseInt(tokens[index + 3]);
                    }

                    Hero hero;
                    if ((hero = GameScreen.instance.infoScreen.findHero(id)) != null) {
                        hero.sprite.setAnimIndex(anim);
                        hero.sprite.setFrameIndex(0);
                        hero.animSpeed = speed;
                        hero.animating = true;
                    }

                    return;
                } else if (tokens[index].equals("休息")) {
                    // Sets stats[3] and stats[4] of every party member to getAttribute 0 and 1.
                    // The rest text defaults to 睡了一夜... and the time to 1500 ms.
                    for (byte i = 0; i < EventRunner.sceneObjects.length; i++) {
                        EventRunner.sceneObjects[i].stats[3] = EventRunner.sceneObjects[i].getAttribute((byte) 0);
                        EventRunner.sceneObjects[i].stats[4] = EventRunner.sceneObjects[i].getAttribute((byte) 1);
                    }

                    GameScreen.instance.infoScreen.restText = "睡了一夜...";
                    if (index + 1 < tokens.length) {
                        GameScreen.instance.infoScreen.restText = tokens[index + 1];
                    }

                    GameScreen.instance.infoScreen.restDuration = 1500L;
                    if (index + 2 < tokens.length) {
                        GameScreen.instance.infoScreen.restDuration = TextUtil.parseLong(tokens[index + 2]);
                    }

                    GameScreen.instance.infoScreen.restStart = System.currentTimeMillis();
                    // resting is set last, and the command returns without advancing.
                    GameScreen.instance.infoScreen.resting = true;
                    return;
                } else if (tokens[index].equals("暂停")) {
                    // A positive duration pauses the runner and update resumes it after that many
                    // ms; 0 or less advances at once. Example: 暂停 800 holds the script over frames
                    // until more than 800 ms have passed.
                    pauseDuration = TextUtil.parseShort(tokens[index + 1]);

                    if (pauseDuration > 0) {
                        pauseStartTime = System.currentTimeMillis();
                        paused = true;
                        return;
                    }

                    advanceStep(0);
                    return;
                } else if (tokens[index].equals("战斗")) {
                    // All three battle commands pass the rest of the row to startBattle and return
                    // without advancing; 必败战斗 and 剧情战斗 first set their flags.
                    GameScreen.instance.infoScreen.startBattle(tokens, index + 1);
                    return;
                } else if (tokens[index].equals("必败战斗")) {
                    mustLose = true;
                    GameScreen.instance.infoScreen.startBattle(tokens, index + 1);
                    return;
                } else if (tokens[index].equals("剧情战斗")) {
                    storyBattle = true;
                    GameScreen.instance.infoScreen.startBattle(tokens, index + 1);
                    return;
                } else if (tokens[index].equals("人变飞")) {
                    short x;
                    short y;
                    byte facing;

                    // Without explicit arguments, the main object's own position and facing are
                    // used.
                    if (index + 3 < tokens.length) {
                        x = TextUtil.parseShort(tokens[index + 1]);
                        y = TextUtil.parseShort(tokens[index + 2]);
                        facing = TextUtil.parseByte(tokens[index + 3]);
                    } else {
                        x = sceneObjects[0].posX;
                        y = sceneObjects[0].posY;
                        facing = sceneObjects[0].direction;
                    }

                    // Nothing changes when the leader cannot transform, but the step still
                    // advances.
                    if (sceneObjects[0].canTransform) {
                        sceneObjects[0].transformed = true;
                        transformed = true;
                        sceneObjects[0].setFlight(x, y, facing);
                    }

                    advanceStep(0);
                    return;
                } else if (tokens[index].equals("飞变人")) {
                    short x;
                    short y;
                    byte facing;

                    if (index + 3 < tokens.length) {
                        x = TextUtil.parseShort(tokens[index + 1]);
                        y = TextUtil.parseShort(tokens[index + 2]);
                        facing = TextUtil.parseByte(tokens[index + 3]);
                    } else {
                        x = sceneObjects[0].posX;
                        y = sceneObjects[0].posY;
                        facing = sceneObjects[0].direction;
                    }

                    // Puts the leader back on foot with setSpot at the given or current spot, only
                    // when it can transform; the step advances either way.
                    if (sceneObjects[0].canTransform) {
                        sceneObjects[0].setSpot(x, y, facing);
                    }

                    advanceStep(0);
                    return;
                } else if (tokens[index].equals("黑屏")) {
                    // Shows a black screen with text. The duration is replaced only when given,
                    // otherwise the screen's previous blackDuration stays; returns without
                    // advancing.
                    GameScreen.instance.infoScreen.blackText = tokens[index + 1];
                    GameScreen.instance.infoScreen.blackStart = System.currentTimeMillis();
                    if (index + 2 < tokens.length) {
                        GameScreen.instance.infoScreen.blackDuration = TextUtil.parseInt(tokens[index + 2]);
                    }

                    GameScreen.instance.infoScreen.blackScreen = true;
                    return;
                } else if (tokens[index].equals("发送")) {
                    int num;
                    // A number not yet unlocked opens a Cache panel for it and waits; one already
                    // unlocked skips the step.
                    if (!Cache.isUnlocked(num = TextUtil.parseInt(tokens[index + 1]))) {
                        GameScreen.instance.infoScreen.cachePanel = new Cache(num);
                        return;
                    }

                    advanceStep(0);
                    return;
                } else {
                    if (tokens[index].equals("加经验")) {
                        // Adds exp to stats[1] of a team member and shows a prompt. An id unknown
                        // to GameData skips the step; otherwise the command returns without
                        // advancing.
                        short id;
                        short roleIdx;
                        if ((roleIdx = GameData.findRoleIndex(id = TextUtil.parseShort(tokens[index + 1]))) < 0) {
                            advanceStep(0);
                            return;
                        }

                        Hero hero;
                        if ((hero = GameScene.findMember(id)) != null && hero.inTeam) {
                            int exp = TextUtil.parseInt(tokens[index + 2]);
                            hero.stats[1] += exp;
                            GameScreen.instance.showPrompt(new StringBuffer().append(hero.name).append("获得经验").toString());
                        }

                        return;
                    }

                    // Every token after the command is a role id; ids unknown to GameData or with
                    // no hero on screen are passed over.
                    if (tokens[index].equals("隐藏人物") || tokens[index].equals("显示人物")) {
                        int show = 0;
                        if (tokens[index].equals("显示人物")) {
                            show = 1;
                        }

                        byte count = (byte) (tokens.length - (index + 1));

                        for (int i = 0; i < count; i++) {
                            short id;
                            short roleIdx;
                            Hero hero;
                            if ((roleIdx = GameData.findRoleIndex(id = TextUtil.parseShort(tokens[i + index + 1]))) >= 0 &&
                                (hero = GameScreen.instance.infoScreen.findHero(id)) != null) {
                                if (show == 0) {
                                    hero.visible = false;
                                } else {
                                    hero.visible = true;
                                }
                            }
                        }

                        advanceStep(0);
                        return;
                    } else if (tokens[index].equals("自动事件")) {
                        GameSettings.currentAutoEvent = TextUtil.parseByte(tokens[index + 1]);

                        // autoEvents is loaded on first use.
                        if (autoEvents == null) {
                            loadAutoEvents();
                        }

                        // Auto event numbers are 1-based, and focus[0] of the auto event is the scene to
                        // switch to. The current script ends before the scene changes.
                        short scene = autoEvents[GameSettings.currentAutoEvent - 1].focus[0];
                        autoMode = true;
                        GameScreen.instance.infoScreen.eventDone = false;
                        endScript();
                        SceneData.changeScene(scene, (byte) 1);
                        return;
                    } else if (tokens[index].equals("改名")) {
                        // Records the new name in renamedRoles, updating the row for this id or
                        // appending {id, name}, then renames the role in GameData and, for id 1,
                        // the first scene object too.
                        short id = TextUtil.parseShort(tokens[index + 1]);
                        String newName = tokens[index + 2];
                        int found = 0;
                        short foundIdx = 0;

                        if (GameSettings.renamedRoles != null) {
                            for (int i = 0; i < GameSettings.renamedRoles.length; i++) {
                                if (GameSettings.renamedRoles[i] != null && TextUtil.parseShort(GameSettings.renamedRoles[i][0]) == id) {
                                    found = 1;
                                    foundIdx = (short) i;
                                    break;
                                }
                            }
                        }

                        if (found == 0) {
                            GameSettings.renamedRoles = TextUtil.append(GameSettings.renamedRoles, new String[]{tokens[index + 1], tokens[index + 2]});
                        } else if (GameSettings.renamedRoles != null && GameSettings.renamedRoles[foundIdx] != null) {
                            GameSettings.renamedRoles[foundIdx][1] = newName;
                        }

                        short roleIdx;
                        if ((roleIdx = GameData.findRoleIndex(id)) >= 0) {
                            GameData.roleNames[roleIdx] = newName;
                        }

                        if (id == 1) {
                            EventRunner.sceneObjects[0].name = newName;
                        }

                        advanceStep(0);
                        return;
                    } else if (tokens[index].equals("章节")) {
                        // Sets the chapter and returns without advancing.
                        int chapter = TextUtil.parseInt(tokens[index + 1]);
                        GameScreen.instance.infoScreen.setChapter((byte) chapter);
                        return;
                    } else if (tokens[index].equals("动画")) {
                        // A bare file name loads from /skill/ with pictures in /skill/pics; a path
                        // takes its pictures from a pics folder in its own directory. Example:
                        // /anim/boom.av uses /anim/pics.
                        String file = tokens[index + 1];
                        int x = TextUtil.parseInt(tokens[index + 2]);
                        int y = TextUtil.parseInt(tokens[index + 3]);
                        byte flip = 0;

                        if (index + 4 < tokens.length) {
                            flip = TextUtil.parseByte(tokens[index + 4]);
                        }

                        byte loops = 1;

                        if (index + 5 < tokens.length) {
                            loops = TextUtil.parseByte(tokens[index + 5]);
                        }

                        PetSprite anim = new PetSprite();

                        if (flip == 1) {
                            anim.mirrored = true;
                        }

                        if (file != null && file.indexOf("/") < 0) {
                            anim.loadAnimFileIndexed(new StringBuffer().append("/skill/").append(file).toString(), "/skill/pics", 1);
                        } else {
                            // 47 is the char code of '/', so dirPath keeps everything up to and
                            // including the last slash.
                            String dirPath = file.substring(0, file.lastIndexOf(47) + 1);
                            anim.loadAnimFileIndexed(file, new StringBuffer().append(dirPath).append("pics").toString(), 1);
                        }

                        anim.setPosition(x, y);
                        // animLoops and animList grow together, so the loop count at each position
                        // belongs to the animation at the same position.
                        GameScreen.instance.infoScreen.animLoops = TextUtil.append(GameScreen.instance.infoScreen.animLoops, loops);
                        GameScreen.instance.infoScreen.animList = Draw.append(GameScreen.instance.infoScreen.animList, anim);
                        advanceStep(1);
                        return;
                    } else if (tokens[index].equals("获取道具")) {
                        // A count token after the id is optional, and without it the count is 1;
                        // the same rule holds for 移除道具, 获取材料 and 移除材料.
                        if (index + 2 <= tokens.length - 1) {
                            ItemManager.addItem(TextUtil.parseInt(tokens[index + 1]), TextUtil.parseInt(tokens[index + 2]));
                        } else {
                            ItemManager.addItem(TextUtil.parseInt(tokens[index + 1]), 1);
                        }

                        advanceStep(0);
                        return;
                    } else if (tokens[index].equals("移除道具")) {
                        if (index + 2 <= tokens.length - 1) {
                            ItemManager.removeItem(TextUtil.parseInt(tokens[index + 1]), TextUtil.parseInt(tokens[index + 2]));
                        } else {
                            ItemManager.removeItem(TextUtil.parseInt(tokens[index + 1]), 1);
                        }

                        advanceStep(0);
                        return;
                    } else if (tokens[index].equals("获取装备")) {
                        // Adds one piece of equipment and advances after the chain.
                        Equipment.addEquip(TextUtil.parseInt(tokens[index + 1]));
                    } else if (tokens[index].equals("获取材料")) {
                        if (index + 2 <= tokens.length - 1) {
                            Buff.addStock(TextUtil.parseInt(tokens[index + 1]), TextUtil.parseInt(tokens[index + 2]));
                        } else {
                            Buff.addStock(TextUtil.parseInt(tokens[index + 1]), 1);
                        }

                        advanceStep(0);
                        return;
                    } else if (tokens[index].equals("移除材料")) {
                        if (index + 2 <= tokens.length - 1) {
                            Buff.consumeStock(TextUtil.parseInt(tokens[index + 1]), TextUtil.parseInt(tokens[index + 2]));
                        } else {
                            Buff.consumeStock(TextUtil.parseInt(tokens[index + 1]), 1);
                        }

                        advanceStep(0);
                        return;
                    } else if (tokens[index].equals("结局") || tokens[index].equals("游戏结局2")) {
                        // Stops music and starts the ending. 游戏结局2 also ends the script first and
                        // then marks the event given as its second argument completed.
                        Main.self.stopMusic();
                        GameScreen.instance.infoScreen.endingType = TextUtil.parseByte(tokens[index + 1]);

                        if (tokens[index].equals("游戏结局2")) {
                            GameScreen.instance.infoScreen.endResult = 2;
                            endScript();
                            GameEvent.markCompleted(TextUtil.parseInt(tokens[index + 2]));
                        } else {
                            GameScreen.instance.infoScreen.endResult = 1;
                        }

                        GameScreen.instance.infoScreen.endPhase = 3;
                        GameScreen.instance.infoScreen.endGame();
                        return;
                    } else if (tokens[index].equals("换地图")) {
                        // Loads the map and its pictures from /map/, then advances after the
                        // chain.
                        String file = tokens[index + 1];
                        GameScreen.instance.infoScreen.world.loadMap(new StringBuffer().append("/map/").append(file).toString());
                        GameScreen.instance.infoScreen.world.loadPictures("/map/pictures");
                    } else {
                        if (tokens[index].equals("切换音乐")) {
                            // Music only changes when music is on; the step advances either way,
                            // here and in 背景音乐.
                            if (Config.musicOn) {
                                String file = tokens[index + 1];
                                Main.self.stopMusic();
                                Main.self.playMusic(file, -1, Config.musicVolume);
                            }

                            advanceStep(0);
                            return;
                        }

                        if (tokens[index].equals("背景音乐")) {
                            if (Config.musicOn) {
                                Main.self.stopMusic();
                                Main.self.playMusic(GameSettings.backgroundMusic, -1, Config.musicVolume);
                            }

                            advanceStep(0);
                            return;
                        }

                        if (tokens[index].equals("储存进度")) {
                            // Saves to slot 2, reported as the auto save, then advances after the
                            // chain.
                            SaveManager.saveSlot(2);
                            GameScreen.instance.showMessage("存储完成，已为您保存到自动档!");
                        } else {
                            if (tokens[index].equals("换动作")) {
                                // Changes the animation of each heroType 2 world sprite with
                                // mainFlag 1 and this id, and records it through
                                // GameSettings.setEntry. The scan stops at the first null sprite.
                                short id = TextUtil.parseShort(tokens[index + 1]);
                                byte anim = TextUtil.parseByte(tokens[index + 2]);

                                if (GameScreen.instance.infoScreen.world.sprites != null) {
                                    for (short i = 0; GameScreen.instance.infoScreen.world.sprites != null &&
                                         i < GameScreen.instance.infoScreen.world.sprites.length &&
                                         GameScreen.instance.infoScreen.world.sprites[i] != null; i++) {
                                        Hero hero;
                                        if (GameScreen.instance.infoScreen.world.sprites[i] != null &&
                                            GameScreen.instance.infoScreen.world.sprites[i].spriteType == 1 &&
                                            (hero = GameScreen.instance.infoScreen.world.sprites[i]).heroType == 2 &&
                                            hero.mainFlag == 1 && hero.id == id) {
                                            hero.sprite.setAnimIndex(anim);
                                            hero.sprite.setFrameIndex(0);
                                            if (index + 3 < tokens.length) {
                                                // An optional third argument goes into animParams as
                                                // {0, value}.
                                                hero.animParams = new byte[]{0, TextUtil.parseByte(tokens[index + 3])};
                                            }

                                            GameSettings.setEntry(id, anim);
                                        }
                                    }
                                }

                                advanceStep(0);
                                return;
                            }

                            if (tokens[index].equals("加入任务")) {
                                // Accepts every listed task that exists and is not yet accepted.
                                // When at least one was added, a prompt is shown and the step
                                // waits; otherwise it advances.
                                int added = 0;
                                byte count = (byte) (tokens.length - (index + 1));

                                for (int i = 0; i < count; i++) {
                                    short id;
                                    short taskIdx;
                                    if ((taskIdx = Quest.findTaskIndex(id = TextUtil.parseShort(tokens[i + index + 1]))) >= 0 &&
                                        Quest.indexOfTaskId(EventRunner.acceptedTasks, id) < 0) {
                                        Quest.acceptTask(id);
                                        added = 1;
                                    }
                                }

                                if (added != 0) {
                                    GameScreen.instance.showPrompt("加入新任务，请到任务列表中查看!");
                                    return;
                                }

                                advanceStep(0);
                                return;
                            }

                            if (tokens[index].equals("移除任务")) {
                                // Removes every listed task that is accepted. If any of them
                                // reported isShown before removal, the step waits; otherwise it
                                // advances.
                                int shown = 0;
                                byte count = (byte) (tokens.length - (index + 1));

                                for (int i = 0; i < count; i++) {
                                    short id;
                                    short taskIdx;
                                    short slot;
                                    if ((taskIdx = Quest.findTaskIndex(id = TextUtil.parseShort(tokens[i + index + 1]))) >= 0 &&
                                        (slot = Quest.indexOfTaskId(EventRunner.acceptedTasks, id)) >= 0) {
                                        if (EventRunner.acceptedTasks[slot].isShown()) {
                                            shown = 1;
                                        }

                                        Quest.removeQuest(id);
                                    }
                                }

                                if (shown == 0) {
                                    advanceStep(0);
                                }

                                return;
                            }

                            if (tokens[index].equals("买道具")) {
                                // The three buy commands open a shop with the given id and an
                                // optional name, default empty, and return without advancing.
                                String shopName = "";
                                if (index + 2 < tokens.length) {
                                    shopName = tokens[index + 2];
                                }

                                GameScreen.instance.infoScreen.buy("买道具", TextUtil.parseInt(tokens[index + 1]), shopName);
                                return;
                            }

                            if (tokens[index].equals("买装备")) {
                                String shopName = "";

                                if (index + 2 < tokens.length) {
                                    shopName = tokens[index + 2];
                                }

                                GameScreen.instance.infoScreen.buy("买装备", TextUtil.parseInt(tokens[index + 1]), shopName);
                                return;
                            }

                            if (tokens[index].equals("买材料")) {
                                String shopName = "";

                                if (index + 2 < tokens.length) {
                                    shopName = tokens[index + 2];
                                }

                                GameScreen.instance.infoScreen.buy("买材料", TextUtil.parseInt(tokens[index + 1]), shopName);
                                return;
                            }

                            if (tokens[index].equals("升级装备")) {
                                // Calls upgradeEquip and returns without advancing.
                                GameScreen.instance.infoScreen.upgradeEquip();
                                return;
                            }

                            if (tokens[index].equals("介绍角色")) {
                                short roleIdx;
                                // Shows the text argument with the role's face; a face name
                                // without a slash is looked up under /face/. An unknown role skips
                                // the step.
                                if ((roleIdx = GameData.findRoleIndex(Short.parseShort(tokens[index + 1]))) >= 0) {
                                    String face;
                                    if ((face = GameData.roleFaces[roleIdx]) != null && face.indexOf("/") < 0) {
                                        face = new StringBuffer().append("/face/").append(face).toString();
                                    }

                                    GameScreen.instance.showMessageWithPic(tokens[index + 2], face);
                                } else {
                                    advanceStep(0);
                                }

                                return;
                            }

                            if (tokens[index].equals("获取称号")) {
                                short titleId;
                                // The title's index is looked up before grantTitle and its name is
                                // shown; returns without advancing.
                                short titleIdx = TitlePage.indexOfTitle(titleId = Short.parseShort(tokens[index + 1]));
                                TitlePage.grantTitle(titleId);
                                GameScreen.instance.showMessage(new StringBuffer().append("获得称号：").append(TitlePage.titleNames[titleIdx]).toString());
                                return;
                            }

                            if (tokens[index].equals("白天")) {
                                // 白天 and 晚上 select overlay 0 and 1; these, the two letterbox
                                // commands and 切换天气 advance after the chain.
                                GameScreen.instance.infoScreen.weather.setOverlay(0);
                            } else if (tokens[index].equals("晚上")) {
                                GameScreen.instance.infoScreen.weather.setOverlay(1);
                            } else if (tokens[index].equals("开启电影")) {
                                GameScreen.instance.infoScreen.letterbox.start();
                            } else if (tokens[index].equals("关闭电影")) {
                                GameScreen.instance.infoScreen.letterbox.startClose();
                            } else if (tokens[index].equals("切换天气")) {
                                GameScreen.instance.infoScreen.weather.setWeather(Byte.parseByte(tokens[index + 1]));
                            } else {
                                if (tokens[index].equals("加入")) {
                                    // Finds the hero, runs the optional walk in the rest of the
                                    // row through parseCharacterAction and puts the hero in the
                                    // team; advanceStep(1) waits unless a 连续执行 run is active.
                                    short id = TextUtil.parseShort(tokens[index + 1]);
                                    Hero hero;
                                    parseCharacterAction(hero = GameScreen.instance.infoScreen.findHero(id), tokens, index + 2);
                                    // No one with that id here: no one walks up and no one joins.
                                    if (hero != null) {
                                        hero.inTeam = true;
                                    }
                                    advanceStep(1);
                                    return;
                                }

                                if (tokens[index].equals("离开")) {
                                    // Shows the hero, takes the role out of the party and
                                    // refreshes both party lists. With walk arguments the hero
                                    // walks off and the step waits like 对话; without them, or with
                                    // no hero, it advances.
                                    short id = TextUtil.parseShort(tokens[index + 1]);
                                    Hero hero;
                                    if ((hero = GameScreen.instance.infoScreen.findHero(id)) != null) {
                                        hero.visible = true;
                                        RoleManager.removeRole(id);
                                        GameScreen.instance.infoScreen.refreshParty();
                                        GameScreen.instance.infoScreen.world.setParty(EventRunner.sceneObjects);

                                        if (index + 2 < tokens.length) {
                                            parseCharacterAction(hero, tokens, index + 2);
                                            advanceStep(1);
                                        } else {
                                            advanceStep(0);
                                        }
                                    } else {
                                        advanceStep(0);
                                    }

                                    return;
                                }

                                if (tokens[index].equals("脱下装备")) {
                                    // Unequips the given slot from the hero found by id, then
                                    // advances after the chain.
                                    short id = TextUtil.parseShort(tokens[index + 1]);
                                    Equipment.unequip(GameScreen.instance.infoScreen.findHero(id), TextUtil.parseByte(tokens[index + 2]));
                                } else if (tokens[index].equals("清空装备")) {
                                    // Replaces equipBag with 8 empty rows.
                                    equipBag = new Equipment[8][];
                                } else if (tokens[index].equals("开启片头")) {
                                    BattleData.startIntro();
                                } else if (tokens[index].equals("关闭片头")) {
                                    BattleData.stopIntro();
                                } else {
                                    if (tokens[index].equals("判断心法等级")) {
                                        // Arguments are hero id, heart id, operator and value, and
                                        // the rest of the row starts at index + 5. Example: with
                                        // heart 4 at level 3, 判断心法等级 1 4 大于 2 passes.
                                        String op = tokens[index + 3];
                                        int value = TextUtil.parseInt(tokens[index + 4]);
                                        short id = TextUtil.parseShort(tokens[index + 1]);
                                        Hero hero = GameScreen.instance.infoScreen.findHero(id);

                                        // A hero not found, or without that heart, fails the test.
                                        for (byte i = 0; hero != null && hero.hearts != null && i < hero.hearts.length; i++) {
                                            if (hero.hearts[i].heartId == TextUtil.parseShort(tokens[index + 2])) {
                                                if (op.equals("大于") || op.equals(">")) {
                                                    if (hero.hearts[i].level > value) {
                                                        if (branchResult == 0) {
                                                            branchResult = 1;
                                                        }

                                                        if (index + 5 < tokens.length) {
                                                            executeStep(tokens, index + 5);
                                                        } else {
                                                            advanceStep(0);
                                                        }
                                                        return;
                                                    }

                                                    branchResult = 2;
                                                } else if (op.equals("小于") || op.equals("<")) {
                                                    if (hero.hearts[i].level < value) {
                                                        if (branchResult == 0) {
                                                            branchResult = 1;
                                                        }

                                                        if (index + 5 < tokens.length) {
                                                            executeStep(tokens, index + 5);
                                                        } else {
                                                            advanceStep(0);
                                                        }
                                                        return;
                                                    }

                                                    branchResult = 2;
                                                }

                                                // A matching heart with an unknown operator advances
                                                // with no result set.
                                                advanceStep(0);
                                                return;
                                            }
                                        }

                                        branchResult = 2;
                                        advanceStep(0);
                                        return;
                                    }

                                    if (tokens[index].equals("改变心法等级")) {
                                        short id = TextUtil.parseShort(tokens[index + 1]);
                                        // Sets the level of the hero's heart through
                                        // HeartLoader.setLevel, then advances after the chain.
                                        HeartLoader.setLevel(GameScreen.instance.infoScreen.findHero(id), TextUtil.parseShort(tokens[index + 2]), TextUtil.parseInt(tokens[index + 3]));
                                    } else {
                                        if (tokens[index].equals("重置心法等级")) {
                                            // Sets every heart of every party member to level 0
                                            // and advances.
                                            for (byte i = 0; i < EventRunner.sceneObjects.length; i++) {
                                                for (byte j = 0; EventRunner.sceneObjects[i].hearts != null &&
                                                     j < EventRunner.sceneObjects[i].hearts.length; j++) {
                                                    HeartLoader.setLevel(EventRunner.sceneObjects[i], EventRunner.sceneObjects[i].hearts[j].heartId, 0);
                                                }
                                            }

                                            advanceStep(0);
                                            return;
                                        }

                                        if (tokens[index].equals("添加心法")) {
                                            short id = TextUtil.parseShort(tokens[index + 1]);
                                            // 添加心法 and 移除心法 give or take a heart through
                                            // HeartLoader, then advance after the chain.
                                            HeartLoader.learn(GameScreen.instance.infoScreen.findHero(id), TextUtil.parseShort(tokens[index + 2]));
                                        } else if (tokens[index].equals("移除心法")) {
                                            short id = TextUtil.parseShort(tokens[index + 1]);
                                            HeartLoader.forget(GameScreen.instance.infoScreen.findHero(id), TextUtil.parseShort(tokens[index + 2]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Commands whose branch does not return end here and move to the next row. So do names
            // that match no command, which are passed over, and a 走动 that threw.
            advanceStep(0);
        }
    }

    // 0: next step; 1: next step only while a 连续执行 run is active; 2 and up: count down waitTotal first
    public final void advanceStep(int mode) {
        // Mode 0 always moves on and uses up one unit of waitTotal.
        if (mode == 0) {
            stepIndex++;
            if (waitTotal > 0) {
                waitTotal--;
            }
        } else if (mode == 1) {
            if (waitCount > 0) {
                stepIndex++;
            }
        } else if (mode >= 2) {
            if (waitTotal > 0) {
                waitTotal--;
            }

            if (waitTotal == 0) {
                stepIndex++;
            }
        }

        // The step's condition outcome becomes branchAllowed for the next "{"; a step with no
        // condition keeps the old value.
        if (branchResult == 1) {
            branchAllowed = true;
        } else if (branchResult == 2) {
            branchAllowed = false;
        }

        // Cleared so the next step starts with no outcome.
        branchResult = 0;
    }

    /**
     * Draws the areas and names of scene events and exits over the scene. Completed scene events
     * use a different color from pending ones, and exits use a third.
     */
    public final void paint(Graphics graphics) {

        for (int i = 0; sceneEvents != null && i < sceneEvents.length; i++) {
            if (TextUtil.contains(completedEvents, sceneEvents[i].id)) {
                graphics.setColor(15597568);
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawRect(sceneEvents[i].area[0], sceneEvents[i].area[1], sceneEvents[i].area[2], sceneEvents[i].area[3]);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the name's top-left corner sits on the
            // area's corner; a null name is appended as "null".
            graphics.drawString(new StringBuffer().append("").append(sceneEvents[i].name).toString(), sceneEvents[i].area[0], sceneEvents[i].area[1], 20);
        }

        graphics.setColor(65280);

        for (int i = 0; mapEvents != null && i < mapEvents.length; i++) {
            graphics.drawRect(mapEvents[i].area[0], mapEvents[i].area[1], mapEvents[i].area[2], mapEvents[i].area[3]);
            graphics.drawString(new StringBuffer().append("").append(mapEvents[i].name).toString(), mapEvents[i].area[0], mapEvents[i].area[1], 20);
        }
    }

    /**
     * Fills autoEvents from /bin/autoEvent.txt, with the same eventN: … eventNEnd sections as
     * scene events but script rows split on =. No stage or prerequisite filter is applied, area is
     * null and loop is false; the first focus entry is the scene that 自动事件 switches to.
     */
    public static void loadAutoEvents() {
        // Cleared first, so a missing file leaves autoEvents null.
        autoEvents = null;
        String text;
        if ((text = TextUtil.loadResourceText("/bin/autoEvent.txt", true)) == null) {
            return;
        }

        Vector list = new Vector();
        short eventAmount = TextUtil.readShort(text, "eventAmount");

        for (int i = 0; i < eventAmount; i++) {
            String block;
            short id = TextUtil.readShort(block = TextUtil.extractSection(text,
                                    new StringBuffer().append("event").append(i + 1).append(":").toString(),
                                    new StringBuffer().append("event").append(i + 1).append("End").toString()), "id");
            String name = TextUtil.readString(block, "name");
            boolean enable = TextUtil.readBoolean(block, "enable");
            String[][] script = TextUtil.parseTable(block, "script:", "scriptEnd", "=");
            short[] focus = TextUtil.readShortArray(block, "focus");

            GameEvent ev = new GameEvent();
            ev.id = id;
            ev.name = name;
            ev.area = null;
            ev.auto = true;
            ev.loop = false;
            ev.enable = enable;
            ev.script = script;
            ev.focus = focus;

            list.addElement(ev);
        }

        if (list.size() > 0) {
            autoEvents = new GameEvent[list.size()];
            list.copyInto(autoEvents);
        }
    }

    /**
     * Checks map exits against the leader's rect. currentPath is set even when the exit is disabled.
     */
    public final void handleExitTouch(short[] leaderRect) {
        // Nothing is tested while a script runs.
        if (busy) {
            return;
        }

        if (sceneObjects[0] != null) {
            // Exits go through findHitEvent like scene events, so only enabled auto exits that
            // overlap the rect are found.
            hitEvent = findHitEvent(leaderRect, mapEvents);
            if (hitEvent != null && hitEvent.auto) {
                // The destination's entry path is stored before the exit's script starts.
                SceneData.currentPath = hitEvent.targetPath;

                if (hitEvent.enable) {
                    triggerEvent(hitEvent);
                }
            }
        }
    }

    /**
     * Turns a list such as 1,3-5 with separator "," into {1, 3, 4, 5}: each part is a single id or
     * an inclusive range split on -. Parts that give no numbers are skipped, a range whose start
     * is above its end adds nothing, and null comes back when nothing was added.
     */
    public static short[] parseIdList(String text, String separator) {
        short[] ids = null;
        String[] parts = TextUtil.splitText(text, separator);

        for (int i = 0; parts != null && i < parts.length; i++) {
            short[] range;
            if ((range = TextUtil.splitShorts(parts[i], "-")) != null) {
                // Only the first two numbers of a part are used as the range bounds.
                if (range.length > 1) {
                    for (short value = range[0]; value <= range[1]; value++) {
                        ids = TextUtil.append(ids, value);
                    }
                } else {
                    ids = TextUtil.append(ids, range[0]);
                }
            }
        }

        return ids;
    }

    /**
     * Places the hero at x, y with the given facing and shows it. A heroType 1 hero also moves the
     * main hero there, resets it, updates the followers and shows the whole party. Focus and
     * moveLock are released even when no hero has this id.
     */
    public static void moveCharacter(short id, int x, int y, int facing) {
        Hero hero;
        if ((hero = GameScreen.instance.infoScreen.findHero(id)) != null) {
            hero.setPosition(x, y);
            hero.setDirection(facing);
            hero.visible = true;

            Hero leader;
            if (hero.heroType == 1 && (leader = GameScene.getMainHero()) != null) {
                leader.setPosition(x, y);
                leader.setDirection(facing);
                leader.reset();
                RoleManager.updateFollowers();

                for (byte i = 0; EventRunner.sceneObjects != null && i < EventRunner.sceneObjects.length; i++) {
                    EventRunner.sceneObjects[i].visible = true;
                }
            }
        }

        GameScreen.instance.infoScreen.focusLocked = false;
        GameScreen.instance.infoScreen.focusOn = false;
        GameScreen.instance.infoScreen.moveLock = false;
    }

    /**
     * Loads the hero's role data and adds it to the party. Heroes with id 2 or 3 start hidden, and
     * if their stats[3] is 0 or less it is set to a tenth of getAttribute(0), so 250 gives 25.
     * Afterwards the world's party is pointed at sceneObjects.
     */
    public static void placeCharacter(Hero hero) {
        if (hero != null) {
            RoleManager.loadRoleData(hero);
            RoleManager.addRole(hero);
            hero.reset();

            if (hero.id == 2 || hero.id == 3) {
                if (hero.stats[3] <= 0) {
                    hero.stats[3] = hero.getAttribute((byte) 0) / 10;
                }

                hero.visible = false;
            }
        } else {
            // A null hero names no role, so there is no one to place.
            return;
        }

        GameScreen.instance.infoScreen.world.party = EventRunner.sceneObjects;
    }

    /**
     * Reads a walk from tokens starting at index, in the layout of 走动 without the id: direction,
     * then distance and optional speed for directions 0 to 3, or a target for 4 and up. Default
     * speed is 5; a null hero does nothing.
     */
    private static void parseCharacterAction(Hero hero, String[] tokens, int index) {
        if (hero != null) {
            byte dir = TextUtil.parseByte(tokens[index]);
            byte speed = 5;

            if (dir < 4) {
                hero.setDirection(dir);

                int distance = TextUtil.parseInt(tokens[index + 1]);

                if (index + 2 < tokens.length) {
                    speed = TextUtil.parseByte(tokens[index + 2]);
                }

                if (distance > 0) {
                    hero.walk(distance, speed);
                } else if (distance < 0) {
                    hero.walkForward = false;
                    hero.walk(distance, speed);
                }
            } else {
                if (dir == 4) {
                    hero.stepMode = true;
                } else {
                    hero.stepMode = false;
                }

                // With three or fewer tokens from the direction on there is no target, so the hero
                // walks to the leader's position with 0 as the third value; the token at index + 2
                // is the speed and the one at index + 1 is not read. Example: 加入 7 4 0 6 walks
                // hero 7 to the leader at speed 6 with stepMode on.
                if (tokens.length - index <= 3) {
                    if (index + 2 < tokens.length) {
                        speed = TextUtil.parseByte(tokens[index + 2]);
                    }

                    hero.walkTo(EventRunner.sceneObjects[0].posX, EventRunner.sceneObjects[0].posY, 0, speed);
                } else {
                    // Otherwise index + 1 to index + 3 are the target values and index + 4 is the
                    // optional speed.
                    if (index + 4 < tokens.length) {
                        speed = TextUtil.parseByte(tokens[index + 4]);
                    }

                    hero.walkTo(TextUtil.parseInt(tokens[index + 1]), TextUtil.parseInt(tokens[index + 2]),
                               TextUtil.parseInt(tokens[index + 3]), speed);
                }
            }
        }
    }
}
