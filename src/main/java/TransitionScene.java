/*
 * Shows a loading screen while another screen is prepared, spreading the work over frames. A
 * caller enters it with a source and a target screen, and it becomes the canvas's current screen.
 * Each render draws the black screen with its images, then performs one loading step: first one
 * record from the target's listItems per call, then the images and map data chosen by the target's
 * statusFlag. When a step reports nothing left, finishScene hands the canvas to the target and
 * starts the music that matches its statusFlag. The shared sceneRef canvas must be set, as
 * setScene does, before any entry or render.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class TransitionScene extends BaseScreen {
  /**
   * Screen that was current when the transition started; it gets one update call on entry.
   */
  BaseScreen previousScene;
  /**
   * Target screen whose records and assets are loaded; it becomes current when loading ends.
   */
  BaseScreen scene;
  /**
   * Number of target listItems captured at entry; drawFrame handles one record per step until
   * counter reaches it.
   */
  int sceneSize;
  /**
   * When false, render runs all record steps in a single call instead of one per frame.
   */
  boolean stepPerFrame = true;
  Image headerImage = null;
  Image iconImage = null;

  public TransitionScene() {
    if (this.headerImage == null) {
      this.headerImage = this.loadImage("/l.bin", 0L);
    }

    if (this.iconImage == null) {
      this.iconImage = this.loadImage("/l.bin", 888L);
    }

    // Flag 3 marks this screen, and finishScene stops all sounds when the screen made current has
    // this flag.
    this.statusFlag = 3;
  }

  public void setScene(GameCanvas canvas) {
    TransitionScene.sceneRef = canvas;
    // Caches the canvas's Graphics so drawing goes to its surface.
    this.graphics = TransitionScene.sceneRef.graphics;
  }

  /**
   * Default entry, which runs one loading step per frame.
   */
  public boolean enter(BaseScreen from, BaseScreen to) {
    return this.enterSceneWithFlag(from, to, true);
  }

  /**
   * Same as enterSceneWithFlag, but it also sets sceneState on the target and always runs one
   * step per frame.
   */
  public boolean enterWithMode(BaseScreen from, BaseScreen to, byte mode) {
    if (to == null) {
      return false;
    } else {
      this.previousScene = from;
      this.scene = to;
      this.scene.sceneState = mode;
      this.stepPerFrame = true;

      if (this.previousScene != null) {
        this.previousScene.update();
      }

      this.sceneSize = to.listItems.size();
      sceneRef.currentScene = this;
      this.counter = 0;
      return true;
    }
  }

  /**
   * Returns false and changes nothing when there is no target. Otherwise the previous screen gets
   * one last update, the record count is fixed from the target's list at this moment, and this
   * transition becomes current so the canvas calls its render until loading finishes.
   */
  public boolean enterSceneWithFlag(BaseScreen from, BaseScreen to, boolean stepPerFrame) {
    if (to == null) {
      return false;
    } else {
      this.previousScene = from;
      this.scene = to;
      this.stepPerFrame = stepPerFrame;

      if (this.previousScene != null) {
        this.previousScene.update();
      }

      this.sceneSize = to.listItems.size();
      sceneRef.currentScene = this;
      this.counter = 0;
      return true;
    }
  }

  /**
   * Returns true while more steps remain and false on the step that completes loading, which
   * render uses to call finishScene.
   */
  private boolean drawFrame() {
    this.graphics.setClip(0, 0, 240, 320);
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, 240, 320);
    this.graphics.drawImage(this.headerImage, 100, 282, 0);
    this.graphics.setColor(16711680);

    int index;

    for (index = 0; index < 3; ++index) {
      this.graphics.drawImage(this.iconImage, 184 + index * 13, 290, 0);
    }

    // Records come first: each call shows the next SaveRecord and stops, so a list of 3 records
    // takes 3 calls before any asset loading.
    if (this.counter < this.sceneSize) {
      sceneRef.showRecord((SaveRecord) this.scene.listItems.elementAt(this.counter));
      ++this.counter;
      return true;
    } else if (this.scene.statusFlag == 0) {
      if (SpriteRegistry.sprites[28] == null) {
        SpriteRegistry.sprites[28] = new SpriteAnim("/npcSpx/28.sprite", loadImage("/npcSpx/28.bin", 0L));
      }

      if (headImages[28] == null) {
        headImages[28] = this.loadImage("/head/28.bin", 0L);
      }

      sceneRef.storyScene.splitTiles(this.loadImage("/mapImg/" + GameData.mapTilesets[StoryScene.stageMap.mapId] + ".bin", 0L));
      return false;
    } else if (this.scene.statusFlag == 1) {
      if (sceneRef.menuScreen.background == null) {
        sceneRef.menuScreen.background = this.loadImage("/startUI/s.bin", 3441L);
        return true;
      } else if (sceneRef.menuScreen.menuLabels == null) {
        sceneRef.menuScreen.menuLabels = this.loadImage("/startUI/s.bin", 2417L);
        return true;
      } else if (sceneRef.menuScreen.arrowIcon == null) {
        sceneRef.menuScreen.arrowIcon = this.loadImage("/startUI/s.bin", 2162L);
        return true;
      } else if (sceneRef.menuScreen.glowIcon == null) {
        sceneRef.menuScreen.glowIcon = this.loadImage("/startUI/s.bin", 0L);
        return true;
      } else {
        return false;
      }
    } else if (this.scene.statusFlag == 4) {
      if (sceneRef.mapScreen.selectImage == null) {
        sceneRef.mapScreen.selectImage = this.loadImage("/fightImage/b.bin", 1435L);
        return true;
      } else if (sceneRef.mapScreen.cursorImage == null) {
        sceneRef.mapScreen.cursorImage = this.loadImage("/fightImage/b.bin", 1131L);
        return true;
      } else if (sceneRef.mapScreen.moveMarker == null) {
        sceneRef.mapScreen.moveMarker = this.loadImage("/fightImage/b.bin", 1694L);
        return true;
      } else if (sceneRef.mapScreen.allyMarker == null) {
        sceneRef.mapScreen.allyMarker = this.loadImage("/fightImage/b.bin", 0L);
        return true;
      } else if (sceneRef.mapScreen.enemyMarker == null) {
        sceneRef.mapScreen.enemyMarker = this.loadImage("/fightImage/b.bin", 1290L);
        return true;
      } else {
        if (Monster.shadowImage == null) {
          Monster.shadowImage = this.loadImage("/n.bin", 389L);
        }

        if (Monster.effectImage == null) {
          Monster.effectImage = this.loadImage("/n.bin", 0L);
        }

        // The map number comes from stageMapIds at stageIndex and selects both the background
        // image and the .tmx.ff map file.
        index = GameData.stageMapIds[stageIndex];
        this.tileStore = this.loadImage("/mapImg/" + GameData.mapTilesets[index] + ".bin", 0L);
        InputStream input = this.getClass().getResourceAsStream("/map/" + index + ".tmx.ff");
        DataInputStream stream = new DataInputStream(input);

        try {
          sceneRef.mapScreen.loadMap(stream);
        } catch (Exception e) {
          e.printStackTrace();
        }

        return false;
      }
    } else {
      // Any other flag has no assets, so loading ends after the records.
      return false;
    }
  }

  public void render() {
    // With stepPerFrame it runs one step per frame. Otherwise the loop runs sceneSize steps in one
    // call, which covers only the records, then finishes at once.
    if (!this.stepPerFrame) {
      for (int i = 0; i < this.sceneSize; ++i) {
        this.drawFrame();
      }

      this.finishScene();
    } else if (!this.drawFrame()) {
      this.finishScene();
    }

  }

  /**
   * Updates and key events are ignored while the transition runs.
   */
  public void update() {
  }

  public void handleKeyPress(int keyCode) {
  }

  public void handleKeyRelease(int keyCode) {
  }

  private void finishScene() {
    // If no target was ever set, the current screen is left as is and the music choice below is
    // made from it.
    if (this.scene != null) {
      this.scene.setScene(sceneRef);
      sceneRef.currentScene = this.scene;
    }

    // Music follows the new scene's statusFlag, and lastMusicId mirrors the category just
    // chosen.
    if (soundEnabled) {
      // Flag 3 stops all music. Flags 4, 0 and 1 start category 6, a category set from the stage
      // map id, or category 0. Any other flag keeps the current sound.
      if (sceneRef.currentScene.statusFlag == 3) {
        stopAllSounds();
      } else if (sceneRef.currentScene.statusFlag == 4) {
        soundCategory = 6;
        lastMusicId = soundCategory;
        playSound(soundCategory, -1);
      } else if (sceneRef.currentScene.statusFlag == 0) {
        // soundCategory is read after setSoundCategory, so the category that call leaves is what
        // gets recorded and played.
        setSoundCategory(StoryScene.stageMap.mapId);
        lastMusicId = soundCategory;
        playSound(soundCategory, -1);
      } else if (sceneRef.currentScene.statusFlag == 1) {
        soundCategory = 0;
        lastMusicId = soundCategory;
        playSound(soundCategory, -1);
      }
    }

  }
}
