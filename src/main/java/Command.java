/**
 * Holds one script command as a set of public fields and runs it with execute, which reads and
 * writes static game state in StoryScene, PlayerCharacter, Npc, MapScriptLoader and the stage's
 * tile map. Each opcode uses only a few of the fields as its parameters. Examples are minPos and
 * maxPos for the progress window, targetId for a dialog, index and value for an NPC, and
 * direction, amount and steps for a camera pan. Most opcodes set finished in a single call.
 * Walking opcodes and camera pans can leave it false, so they need repeated execute calls until
 * finished turns true.
 */
public class Command {
    /**
     * Selects the case in execute; a value with no case does nothing and leaves finished as it
     * was.
     */
    public byte opcode;
    /**
     * Direction handed to setDirection, for the hero by opcode 0x01 and for an NPC by opcode 0x0c.
     */
    public byte argument;
    public byte remaining;
    /**
     * NPC id used by opcodes 0x02, 0x03 and 0x0c. It is the slot in Npc.shown and Npc.npcRedirect
     * and the npcId matched on the tile map.
     */
    public short index;
    /**
     * Tile index that opcode 0x02 stores in Npc.npcRedirect and applies to the matching NPC.
     */
    public short value;
    public byte mode;
    public byte state;
    public byte phase;
    /**
     * Camera pan parameters for opcode 0x05. Direction picks the axis and sign through GameData.dy
     * or GameData.dx, amount is the pixels moved per call, and steps counts down the calls left.
     */
    public byte direction;
    public byte amount;
    public short steps;
    /**
     * Lowest progress value that opcode 0x06 lets the hero keep, applied only inside the window.
     */
    public short minX;
    public short limit;
    public short speed;
    public boolean active = false;
    public byte priority;
    /**
     * Set by execute once the command has done its work or been skipped.
     */
    public boolean finished = false;
    /**
     * Inclusive hero progress window checked by most opcodes; with minPos above maxPos no progress
     * value passes.
     */
    public short minPos;
    public short maxPos;
    /**
     * Dialog id searched for in MapScriptLoader.dialogs by opcodes 0x00, 0x10 and 0x0a.
     */
    public short targetId;
    /**
     * Item that opcode 0x11 adds count times.
     */
    public short itemId;
    public short count;
    /**
     * Written to StoryScene.spare by opcode 0x12 after narrowing to a byte.
     */
    public short code;

    /**
     * Runs one step of a script command. Most opcodes act only while the hero's progress lies in
     * minPos..maxPos inclusive. Outside that window they just mark the command finished and have
     * no effect.
     */
    public void execute() {
        int i;
        switch (this.opcode) {
            case 0x00:
            case 0x10:
                // The dialog is cleared before the window test, so it stays null when progress is
                // outside the window or no dialog has targetId.
                StoryScene.dialogLines = null;
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    // The first dialog whose id matches wins; later entries with the same id are
                    // never reached.
                    for (i = 0; i < MapScriptLoader.dialogs.length; i++) {
                        if (this.targetId == MapScriptLoader.dialogs[i].id) {
                            StoryScene.dialogLines = MapScriptLoader.dialogs[i].lines;
                            break;
                        }
                    }
                    this.finished = true;
                    break;
                } else {
                    this.finished = true;
                    break;
                }
            case 0x01:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    // The remaining count tested below is read from the current event in
                    // MapScriptLoader, not from this command's own remaining field.
                    StoryScene.hero.setDirection(this.argument);
                    // A count of 0 turns and stops in one step. Any other count keeps walking and
                    // leaves the command unfinished, so it stays active.
                    if (MapScriptLoader.events[MapScriptLoader.eventIndex].remaining == 0) {
                        StoryScene.hero.stopMoving();
                        StoryScene.hero.state = 0;
                        this.finished = true;
                        break;
                    } else {
                        StoryScene.hero.startMoving();
                        break;
                    }
                } else {
                    this.finished = true;
                    break;
                }
            case 0x02:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    // The shared per-id tables are updated before the map search, so they change
                    // even when no NPC with this id is on the current map.
                    Npc.shown[this.index] = true;
                    Npc.npcRedirect[this.index] = this.value;
                    for (i = 0; i < StoryScene.stageMap.tileMap.npcs.length; i++) {
                        // Only the first non-null NPC with this id is retiled.
                        if (StoryScene.stageMap.tileMap.npcs[i] != null && StoryScene.stageMap.tileMap.npcs[i].npcId == this.index) {
                            StoryScene.stageMap.tileMap.npcs[i].setTile(this.value);
                            break;
                        }
                    }
                    this.finished = true;
                    break;
                } else {
                    this.finished = true;
                    break;
                }
            case 0x03:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    // Hides the id and releases only the first matching NPC; the shown flag is
                    // cleared even if no NPC is found.
                    Npc.shown[this.index] = false;
                    for (i = 0; i < StoryScene.stageMap.tileMap.npcs.length; i++) {
                        if (StoryScene.stageMap.tileMap.npcs[i] != null && StoryScene.stageMap.tileMap.npcs[i].npcId == this.index) {
                            StoryScene.stageMap.tileMap.npcs[i].release();
                            break;
                        }
                    }
                    this.finished = true;
                    break;
                } else {
                    this.finished = true;
                    break;
                }
            // Opcodes 0x04, 0x08, 0x09 and 0x0b only mark the command finished, as does 0x07
            // whether or not progress is inside the window.
            case 0x04:
                this.finished = true;
                break;
            case 0x05:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    // Zero in both spawn fields means no pan is running, so the first call seeds
                    // them from the camera. The last step zeroes them again for the next pan.
                    if (PlayerCharacter.spawnX == 0 && PlayerCharacter.spawnY == 0) {
                        PlayerCharacter.spawnX = PlayerCharacter.cameraX;
                        PlayerCharacter.spawnY = PlayerCharacter.cameraY;
                    }
                    PlayerCharacter.facing = this.direction;
                    // Directions 0 and 1 pan vertically and 2 and 3 horizontally; any other
                    // direction changes only facing and leaves the command unfinished.
                    switch (this.direction) {
                        case 0:
                        case 1:
                            // Each call moves the pan by amount pixels. With steps 3 and amount 8,
                            // the first two calls drop steps to 2 and then 1, and the third takes
                            // the final branch, for 24 pixels in all. Steps of 1 or less finish in
                            // one call.
                            if (this.steps - 1 > 0) {
                                PlayerCharacter.spawnY += this.amount * GameData.dy[this.direction];
                                // The camera follows only while the pan position lies between 0
                                // and the map's pixel height minus 320. Outside that range the pan
                                // keeps accumulating but the camera stays at its last in-range
                                // value.
                                if (PlayerCharacter.spawnY >= 0 && PlayerCharacter.spawnY <= StoryScene.stageMap.tileMap.pixelHeight - 320) {
                                    PlayerCharacter.cameraY = PlayerCharacter.spawnY;
                                }
                                this.steps--;
                                break;
                            } else {
                                PlayerCharacter.spawnY += this.amount * GameData.dy[this.direction];
                                if (PlayerCharacter.spawnY >= 0 && PlayerCharacter.spawnY <= StoryScene.stageMap.tileMap.pixelHeight - 320) {
                                    PlayerCharacter.cameraY = PlayerCharacter.spawnY;
                                }
                                PlayerCharacter.spawnX = 0;
                                PlayerCharacter.spawnY = 0;
                                this.steps = (short) 0;
                                this.finished = true;
                                break;
                            }
                        case 2:
                        case 3:
                            if (this.steps - 1 > 0) {
                                PlayerCharacter.spawnX += this.amount * GameData.dx[this.direction];
                                // Same rule on the horizontal axis, with the map's pixel width
                                // minus 240 as the upper bound.
                                if (PlayerCharacter.spawnX >= 0 && PlayerCharacter.spawnX <= StoryScene.stageMap.tileMap.pixelWidth - 240) {
                                    PlayerCharacter.cameraX = PlayerCharacter.spawnX;
                                }
                                this.steps--;
                                break;
                            } else {
                                PlayerCharacter.spawnX += this.amount * GameData.dx[this.direction];
                                if (PlayerCharacter.spawnX >= 0 && PlayerCharacter.spawnX <= StoryScene.stageMap.tileMap.pixelWidth - 240) {
                                    PlayerCharacter.cameraX = PlayerCharacter.spawnX;
                                }
                                PlayerCharacter.spawnX = 0;
                                PlayerCharacter.spawnY = 0;
                                this.steps = (short) 0;
                                this.finished = true;
                                break;
                            }
                        default:
                            break;
                    }
                } else {
                    this.finished = true;
                    break;
                }
                break;
            case 0x06:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    // Only raises progress to minX; progress already at or above it is left alone.
                    if (StoryScene.hero.progress < this.minX) {
                        StoryScene.hero.progress = this.minX;
                    }
                    this.finished = true;
                    break;
                } else {
                    this.finished = true;
                    break;
                }
            case 0x07:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    this.finished = true;
                    break;
                } else {
                    this.finished = true;
                    break;
                }
            case 0x08:
                this.finished = true;
                break;
            case 0x09:
                this.finished = true;
                break;
            case 0x0a:
                // Behaves exactly like opcodes 0x00 and 0x10.
                StoryScene.dialogLines = null;
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    for (i = 0; i < MapScriptLoader.dialogs.length; i++) {
                        if (this.targetId == MapScriptLoader.dialogs[i].id) {
                            StoryScene.dialogLines = MapScriptLoader.dialogs[i].lines;
                            break;
                        }
                    }
                    this.finished = true;
                    break;
                } else {
                    this.finished = true;
                    break;
                }
            case 0x0b:
                this.finished = true;
                break;
            case 0x0c:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    for (i = 0; i < StoryScene.stageMap.tileMap.npcs.length; i++) {
                        // Unlike opcode 0x01, the method returns as soon as the first matching NPC
                        // is handled.
                        if (StoryScene.stageMap.tileMap.npcs[i] != null && StoryScene.stageMap.tileMap.npcs[i].npcId == this.index) {
                            StoryScene.stageMap.tileMap.npcs[i].setDirection(this.argument);
                            if (MapScriptLoader.events[MapScriptLoader.eventIndex].remaining == 0) {
                                StoryScene.stageMap.tileMap.npcs[i].stopMoving();
                                StoryScene.stageMap.tileMap.npcs[i].state = 0;
                                // When the walk stops, the NPC's current tile is stored in
                                // Npc.npcRedirect for its id.
                                Npc.npcRedirect[this.index] = StoryScene.stageMap.tileMap.npcs[i].tileIndex;
                                this.finished = true;
                                return;
                            } else {
                                StoryScene.stageMap.tileMap.npcs[i].startMoving();
                                return;
                            }
                        }
                    }
                    // With no NPC of this id on the map, the command stays unfinished and the
                    // search repeats on the next call.
                    break;
                }
                this.finished = true;
                break;
            case 0x0d:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    PlayerCharacter.drawEnabled = true;
                    this.finished = true;
                    break;
                } else {
                    this.finished = true;
                    break;
                }
            case 0x0e:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    PlayerCharacter.drawEnabled = false;
                    this.finished = true;
                    break;
                } else {
                    this.finished = true;
                    break;
                }
            case 0x0f:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    Npc npc = new Npc();
                    npc.npcId = 0;
                    npc.tileIndex = StoryScene.hero.tileIndex;
                    // The pixel position is the tile's column and row times 24. With 20 columns,
                    // tile 45 gives column 5, row 2 and pixels (120, 48).
                    npc.pixelX = (short) ((npc.tileIndex % StoryScene.stageMap.tileMap.columns) * 24);
                    npc.pixelY = (short) ((npc.tileIndex / StoryScene.stageMap.tileMap.columns) * 24);
                    // The new NPC, with id 0, overwrites the last slot of the map's NPC array,
                    // whatever that slot held.
                    StoryScene.stageMap.tileMap.npcs[StoryScene.stageMap.tileMap.npcs.length - 1] = npc;
                    Npc.shown[0] = true;
                    this.finished = true;
                    break;
                } else {
                    this.finished = true;
                    break;
                }
            case 0x11:
                // Runs regardless of progress; a count of zero or less adds nothing.
                i = 0;
                while (i < this.count) {
                    StoryScene.sceneRef.storyScene.addItem(this.itemId);
                    i++;
                }
                this.finished = true;
                break;
            case 0x12:
                // Also ignores the window; code values outside -128..127 wrap when cast.
                StoryScene.spare = (byte) this.code;
                this.finished = true;
                break;
            case 19:
                if (StoryScene.hero.progress >= this.minPos && StoryScene.hero.progress <= this.maxPos) {
                    // Both page branches move the first element of eventList to pendingItems.
                    // eventList must be non-empty and hold a CharacterStats there, or elementAt or
                    // the cast throws.
                    if (BaseScreen.currentPage == 1) {
                        for (i = 0; i < StoryScene.eventList.size(); i++) {
                        }
                        CharacterStats equipment = (CharacterStats) StoryScene.eventList.elementAt(0);
                        StoryScene.pendingItems.addElement(equipment);
                        StoryScene.eventList.removeElement(equipment);
                    } else {
                        CharacterStats equipment = (CharacterStats) StoryScene.eventList.elementAt(0);
                        StoryScene.pendingItems.addElement(equipment);
                        StoryScene.eventList.removeElement(equipment);
                    }
                    this.finished = true;
                    break;
                } else {
                    this.finished = true;
                    break;
                }
        }
    }
}
