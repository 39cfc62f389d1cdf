/*
 * Loads one scene's event script and dialog text from packed resource files into static arrays,
 * then steps through the events as the hero's progress changes. The constructor clears all shared
 * static state and must run its four steps in order. Each load fills a raw byte buffer that the
 * matching parse decodes into Command or TextHolder objects and then drops. updateEvents is called
 * repeatedly afterwards. It walks the events by the shared eventIndex and sets eventsDone once the
 * index passes the last event. Because everything is static, constructing a new loader replaces
 * the previous scene's data for every user of these fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

class MapScriptLoader {
  /**
   * Raw bytes of this scene's event block, one count byte followed by 11-byte records; set by
   * loadEventData and cleared by parseEvents once decoded.
   */
  public static byte[] eventData;
  /**
   * Raw dialog block for the scene, held only between loadDialogData and parseDialogs.
   */
  public static byte[] dialogData;
  public static Command[] events;
  /**
   * Decoded dialogs of the scene in file order; each holds its text as pages of lines.
   */
  static TextHolder[] dialogs;
  /**
   * Position of the next event updateEvents tests. It only moves forward, so an event once passed
   * is never revisited within the scene.
   */
  public static short eventIndex;
  /**
   * Set when eventIndex reaches the end of events. With an empty events array it stays false,
   * because the scan loop never runs.
   */
  public static boolean eventsDone;
  
  /**
   * The static fields are reset first so no data from a previous scene survives, and each parse
   * reads the buffer its load just filled.
   */
  public MapScriptLoader (int sceneId) {
    MapScriptLoader.eventData = null;
    MapScriptLoader.dialogData = null;
    MapScriptLoader.events = null;
    MapScriptLoader.dialogs = null;
    MapScriptLoader.eventIndex = 0;
    MapScriptLoader.eventsDone = false;
    loadEventData(sceneId);
    parseEvents();
    loadDialogData(sceneId);
    parseDialogs();
  }
  
  public void loadEventData (int sceneId) {
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/event.bin"));

    try {
      // Header: entry count followed by a table of end indices; each event record is 11 bytes.
      short entryCount = stream.readShort();
      short startEntry;
      short endEntry;

      // The table holds each scene's end index, so a scene's start is the previous entry and scene
      // 0 starts at 0. For sceneId 2 with table 3, 5, 9 the range is entries 5 to 9.
      if (sceneId > 0) {
        stream.skipBytes((sceneId - 1) * 2);
        startEntry = stream.readShort();
        endEntry = stream.readShort();
      } else {
        startEntry = 0;
        endEntry = stream.readShort();
      }

      // Both branches have read sceneId+1 table entries, so skipping the rest leaves the stream at
      // the first data byte.
      stream.skipBytes((entryCount - sceneId - 1) * 2);
      // Each earlier scene's block is its records plus one leading count byte, hence the extra
      // sceneId bytes. In the example, 5*11+2 = 57, which equals blocks of 34 and 23 bytes for
      // scenes 0 and 1.
      stream.skipBytes(startEntry * 11 + sceneId);
      // One count byte plus 11 bytes per event, so 4 events give 45 bytes.
      MapScriptLoader.eventData = new byte[(endEntry - startEntry) * 11 + 1];
      stream.readFully(MapScriptLoader.eventData, 0, MapScriptLoader.eventData.length);
      stream.close();
    } catch (Exception e) {
      ;
    }

    stream = null;
  }

  public void parseEvents () {
    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(MapScriptLoader.eventData));

    PlayerCharacter.stepTotal = StoryScene.hero.tileIndex;

    try {
      // The first byte is the event count, and as a signed byte it allows at most 127 records.
      MapScriptLoader.events = new Command[stream.readByte()];

      for (int i = 0; i < MapScriptLoader.events.length; ++i) {
        MapScriptLoader.events[i] = new Command();
        // Each record is the opcode (1 byte), minPos and maxPos (2 bytes each) and three 2-byte
        // operands. Every listed case reads exactly three shorts, discarding the operands it has
        // no use for, so the next record starts 11 bytes later.
        MapScriptLoader.events[i].opcode = stream.readByte();
        MapScriptLoader.events[i].minPos = stream.readShort();
        MapScriptLoader.events[i].maxPos = stream.readShort();
        byte remaining;

        switch (MapScriptLoader.events[i].opcode) {
        case 0:
        case 16:
          MapScriptLoader.events[i].targetId = stream.readShort();
          stream.readShort();
          stream.readShort();
          break;

        case 1:
          // The casts to byte keep only the low 8 bits of the stored short.
          MapScriptLoader.events[i].argument = (byte) stream.readShort();

          // Remap direction codes from file order to in-game order.
          if (MapScriptLoader.events[i].argument == 1) {
            MapScriptLoader.events[i].argument = 3;
          } else if (MapScriptLoader.events[i].argument == 2) {
            MapScriptLoader.events[i].argument = 1;
          } else if (MapScriptLoader.events[i].argument == 3) {
            MapScriptLoader.events[i].argument = 2;
          }

          MapScriptLoader.events[i].remaining = (byte) stream.readShort();
          stream.readShort();
          break;

        case 2:
          MapScriptLoader.events[i].index = stream.readShort();
          MapScriptLoader.events[i].value = stream.readShort();
          stream.readShort();
          break;

        case 3:
          MapScriptLoader.events[i].index = stream.readShort();
          stream.readShort();
          stream.readShort();
          break;

        case 4:
          MapScriptLoader.events[i].state = (byte) stream.readShort();
          MapScriptLoader.events[i].phase = (byte) stream.readShort();
          stream.readShort();
          break;

        case 5:
          // Direction gets the same remap as argument: 1 becomes 3, 2 becomes 1, 3 becomes 2, and
          // any other value, such as 0, is kept.
          MapScriptLoader.events[i].direction = (byte) stream.readShort();

          if (MapScriptLoader.events[i].direction == 1) {
            MapScriptLoader.events[i].direction = 3;
          } else if (MapScriptLoader.events[i].direction == 2) {
            MapScriptLoader.events[i].direction = 1;
          } else if (MapScriptLoader.events[i].direction == 3) {
            MapScriptLoader.events[i].direction = 2;
          }

          MapScriptLoader.events[i].amount = (byte) stream.readShort();
          MapScriptLoader.events[i].steps = stream.readShort();
          break;

        case 6:
          MapScriptLoader.events[i].minX = stream.readShort();
          stream.readShort();
          stream.readShort();
          break;

        case 7:
          stream.readShort();
          stream.readShort();
          stream.readShort();
          break;

        case 8:
          // limit, argument and speed fill all three operand slots, so nothing is discarded here.
          MapScriptLoader.events[i].limit = stream.readShort();
          MapScriptLoader.events[i].argument = (byte) stream.readShort();

          if (MapScriptLoader.events[i].argument == 1) {
            MapScriptLoader.events[i].argument = 3;
          } else if (MapScriptLoader.events[i].argument == 2) {
            MapScriptLoader.events[i].argument = 1;
          } else if (MapScriptLoader.events[i].argument == 3) {
            MapScriptLoader.events[i].argument = 2;
          }

          MapScriptLoader.events[i].speed = stream.readShort();
          break;

        case 9:
          MapScriptLoader.events[i].priority = (byte) stream.readShort();
          stream.readShort();
          stream.readShort();
          break;

        case 10:
          MapScriptLoader.events[i].targetId = stream.readShort();
          stream.readShort();
          stream.readShort();
          break;

        case 11:
          stream.readShort();
          stream.readShort();
          stream.readShort();
          break;

        case 12:
          MapScriptLoader.events[i].argument = (byte) stream.readShort();

          if (MapScriptLoader.events[i].argument == 1) {
            MapScriptLoader.events[i].argument = 3;
          } else if (MapScriptLoader.events[i].argument == 2) {
            MapScriptLoader.events[i].argument = 1;
          } else if (MapScriptLoader.events[i].argument == 3) {
            MapScriptLoader.events[i].argument = 2;
          }

          // The count is read before index because that is their order in the record.
          remaining = (byte) stream.readShort();
          MapScriptLoader.events[i].index = stream.readShort();
          MapScriptLoader.events[i].remaining = remaining;
          break;

        case 13:
        case 14:
        case 15:
          stream.readShort();
          stream.readShort();
          stream.readShort();
          break;

        case 17:
          MapScriptLoader.events[i].itemId = stream.readShort();
          MapScriptLoader.events[i].count = stream.readShort();
          stream.readShort();
          break;

        case 18:
          MapScriptLoader.events[i].code = stream.readShort();
          stream.readShort();
          stream.readShort();
          break;

        case 19:
          MapScriptLoader.events[i].mode = (byte) stream.readShort();
          stream.readShort();
          stream.readShort();
          break;
        }
      }

      stream.close();
    } catch (Exception e) {
      ;
    }

    stream = null;
    // Dropping the buffer leaves events as the only copy of the scene script.
    MapScriptLoader.eventData = null;
  }

  public void loadDialogData (int sceneId) {
    DataInputStream stream;

    // Scenes are split across three dialog files by sceneId: below 62, 62 to 171, and 172 and up.
    // The unchanged sceneId then indexes the chosen file's table.
    if (sceneId < 62) {
      stream = new DataInputStream(getClass().getResourceAsStream("/dialog.bin"));
    } else if (sceneId < 172) {
      stream = new DataInputStream(getClass().getResourceAsStream("/dialog2.bin"));
    } else {
      stream = new DataInputStream(getClass().getResourceAsStream("/dialog3.bin"));
    }

    try {
      // headerSize is the byte length of the table of 4-byte end offsets that follows it.
      short headerSize = stream.readShort();
      int offset;
      int length;

      // Entries are end offsets, so length is this entry minus the previous one. For example,
      // entries 100 and 250 give offset 100 and length 150 for sceneId 1.
      if (sceneId > 0) {
        stream.skipBytes((sceneId - 1) * 4);
        offset = stream.readInt();
        length = stream.readInt() - offset;
      } else {
        offset = 0;
        length = stream.readInt();
      }

      MapScriptLoader.dialogData = new byte[length];
      // sceneId+1 table entries have been read, so this reaches the end of the table before
      // skipping offset bytes into the text area.
      stream.skipBytes(headerSize - (sceneId + 1) * 4);
      stream.skipBytes(offset);
      stream.readFully(MapScriptLoader.dialogData, 0, length);
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    stream = null;
  }

  public void parseDialogs () {
    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(MapScriptLoader.dialogData));

    try {
      // The layout is a count byte, then for each dialog an id byte and a page count, and for each
      // page a line count followed by that many readUTF strings (a 2-byte length plus modified
      // UTF-8).
      MapScriptLoader.dialogs = new TextHolder[stream.readByte()];

      for (int i = 0; i < MapScriptLoader.dialogs.length; ++i) {
        MapScriptLoader.dialogs[i] = new TextHolder(this);
        MapScriptLoader.dialogs[i].id = stream.readByte();
        byte pageCount = stream.readByte();
        // lines is jagged: each page gets its own array, sized by its line count.
        MapScriptLoader.dialogs[i].lines = new String[pageCount][];

        for (int page = 0; page < pageCount; ++page) {
          byte lineCount = stream.readByte();
          MapScriptLoader.dialogs[i].lines[page] = new String[lineCount];

          for (int line = 0; line < lineCount; ++line) {
            MapScriptLoader.dialogs[i].lines[page][line] = stream.readUTF();
          }
        }
      }

      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    stream = null;
    MapScriptLoader.dialogData = null;
  }

  public void updateEvents () {
    // Nothing happens until the constructor has decoded events.
    if (MapScriptLoader.events != null) {
      while (MapScriptLoader.eventIndex < MapScriptLoader.events.length) {
        // The range is inclusive at both ends. This loop does not advance past a matching event,
        // so it runs again on each call while hero.progress stays in range. An event whose range does
        // not hold is passed over for good.
        if (StoryScene.hero.progress >= MapScriptLoader.events[MapScriptLoader.eventIndex].minPos && StoryScene.hero.progress <= MapScriptLoader.events[MapScriptLoader.eventIndex].maxPos) {
          MapScriptLoader.events[MapScriptLoader.eventIndex].execute();
          break;
        }

        ++MapScriptLoader.eventIndex;

        if (MapScriptLoader.eventIndex == MapScriptLoader.events.length) {
          MapScriptLoader.eventsDone = true;
        }
      }

    }
  }
}
