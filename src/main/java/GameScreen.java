/*
 * Runs the front end of the game before play starts: a splash and title logo sequence, a
 * seven-entry title menu, a three-slot load screen, sound on/off choices, and two text pages.
 * sceneState selects the key handler in handleKeyPress and the drawer in render. The key handlers
 * only change sceneState and cursor, and render draws the matching screen on each frame. cursor is
 * shared by the menu screens; when a sub-screen returns to the title menu, cursor is set back to
 * the entry that opened it. Save slot status comes from the record store through loadRecords,
 * which both the constructor and the load entry call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import calvatec.SNS.calvatecSNSCenter;

public class GameScreen extends BaseScreen {
	public byte cursor = 0;
	public int frameCount = 0;
	/**
	 * reset sets this to 1.
	 */
	public byte mode = -1;
	/**
	 * Read from the fourth record as a big-endian int; a freshly created store writes 1 there.
	 */
	public static int savedGold = 1;
	/**
	 * Per slot, the big-endian int in bytes 1 to 4 of that slot's record, minus one; left
	 * unchanged for one-byte (empty) records.
	 */
	public static int[] slotOffsets = new int[3];
	public Image background;
	public Image menuLabels;
	public Image arrowIcon;
	public Image glowIcon;
	Image splashLogo = null;
	Image titleLogo = null;
	/**
	 * A value of -1 marks an empty slot, and handleSlotKey loads only slots above -1; loadRecords
	 * fills this array.
	 */
	static byte[] slotStatus = new byte[3];

	public GameScreen() {
		this.sceneState = -1;
		this.listItems = new Vector();
		this.selectedIndex = 0;
		// Slot status is read at construction, so slotStatus is filled before the slot screen
		// first draws.
		loadRecords();
		this.statusFlag = 1;
	}

	/**
	 * Keys 9, 3, 5, 7, 4 and 6 each route to their own screen handler; the logo phases 0 and 1 and
	 * states 2 and 8 ignore keys.
	 */
	public void handleKeyPress(int key) {
		switch (this.sceneState) {
		case 9:
			handleConfirmKey(key);
			break;
		case 0:
		case 1:
		case 2:
		case 8:
		default:
			break;
		case 3:
			handleTitleKey(key);
			break;
		case 5:
			handleSlotKey(key);
			break;
		case 7:
			handleOptionKey(key);
			break;
		case 4:
			handleIntroKey(key);
			break;
		case 6:
			handleAboutKey(key);
		}
	}

	public void handleKeyRelease(int key) {
	}//空函数

	/**
	 * Must run before render, because every drawer uses the graphics taken from the scene here.
	 */
	public void setScene(GameCanvas scene) {
		sceneRef = scene;
		this.graphics = sceneRef.graphics;
	}

	public void update() {
		sceneRef.update();

        background = null;
        menuLabels = null;
        arrowIcon = null;
        glowIcon = null;

	}

	/**
	 * Sets mode to 1 and clears the list, both logos and the counter. If sendMessage throws, the
	 * screen switches to the sound prompt (state 9) with cursor set to temp.
	 */
	public void reset(byte temp) {
	     mode = 1;
	        this.listItems.removeAllElements();
	         splashLogo = null;
	         titleLogo = null;
	         this.counter = 0;
	         try {
	             sendMessage((MessageConnection) null, (TextMessage) null);
	         }catch (Throwable t) {
	             cursor = temp;
	             this.sceneState = 9;
	         }

	}

	public void render() {
		this.frameCount += 1;
		if (this.frameCount > 2147483647) {
			this.frameCount = 0;
		}
		// Phase 1 shows splashLogo for 40 frames, then phase 0 shows titleLogo for 40 frames
		// before handing off to menuScreen.
		switch (this.sceneState) {
		case 0:
			this.graphics.setColor(16777215);
			this.graphics.fillRect(0, 0, 240, 320);
	        this.graphics.drawImage(titleLogo, (240 - titleLogo.getWidth()) / 2, (320 - titleLogo.getHeight()) / 2, 0);
	         
	       if(++this.counter == 40) {
	        sceneRef.load( textBuffer, this.lastText);
	          // cachedSprite is cleared only when messageSent is true; the other hand-off steps
	          // always run.
	          if(messageSent == true)
	          sceneRef.cachedSprite =null;
	           this .resetState();
	          this.counter =0;
	        sceneRef.menuScreen.reset(( byte )0);
	         sceneRef.transition.enter(this ,sceneRef.menuScreen);
	         }
	            break;

		case 1:
			this.graphics.setColor(16777215);
			this.graphics.fillRect(0, 0, 240, 320);
	         
	        this.graphics.drawImage(splashLogo, (240 - splashLogo.getWidth()) / 2, (320 - splashLogo.getHeight()) / 2, 0);
	        if(++this.counter == 40)
	        {
	        this.counter=0;
	        this.sceneState=0;
	        sceneRef.transition.enter(null, this);
	        }
	            break;

		case 2:
			break;
		case 3:
			drawTitle();
			break;
		case 5:
			drawSlotScreen();
			break;
		case 7:
		case 9:
			drawSoundOptions();
			break;
		case 4:
			drawHelp();
			break;
		case 6:
			drawAbout();
			break;
		}
		// statusCounter is cleared after every frame, whatever state was drawn.
		this.statusCounter = 0;
	}

	/**
	 * Starts the logo sequence by setting state 1 with counter at 0, so it must run before render
	 * shows either logo.
	 */
	public void loadLogos() {
		try {
			this.splashLogo = Image.createImage("/spLogo.png");
			this.titleLogo = Image.createImage("/logo.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		this.counter = 0;
		this.sceneState = 1;
	}

	/**
	 * Codes -5 and -6 activate the entry under cursor, and -1 and -2 move the cursor over seven
	 * entries with wraparound. For example, pressing -1 at entry 0 gives -1, which wraps to 6.
	 */
	private void handleTitleKey(int key) {
		switch (key) {
		case -5:
		case -6:
			this.counter = 0;
			switch (this.cursor) {
			// Records are reloaded so that the slot screen reflects saves made since construction.
			case 1:
				loadRecords();
				this.cursor = 0;
				this.sceneState = 5;
				return;
			case 2:
				this.cursor = 0;
				this.sceneState = 7;
				return;
			case 3:
				this.sceneState = 4;
				return;
			case 4:
				this.sceneState = 6;
				return;
			case 5:
				sceneRef.exitRequested = true;
				return;
			case 6:
				calvatecSNSCenter.show(sceneRef.midlet, sceneRef, "西游伏魔录", 2, "YOUR_APP_ID", false);
				return;
			// New game: entries 0 to 3 fill StoryScene.pendingItems and entries 4 and 5 fill
			// StoryScene.eventList. Starting items, a new hero and the current page's stage
			// follow, then the story scene opens in DIALOG mode at stage 0.
			case 0:
				loadEventSprites();
                addPartyMember(0);
                addPartyMember(1);
                addPartyMember(2);
                addPartyMember(3);
                addPartyMember(4);
                addPartyMember(5);
                this.addStartingItems();
                StoryScene.hero=new PlayerCharacter();
                this.createStage(this.currentPage);
                
                sceneRef.storyScene.resetStage((short)0);
                sceneRef.transition.enterWithMode(this, sceneRef.storyScene, StoryScene.DIALOG);
				return;
			}
			break;
		case -1:
			this.cursor = (byte) (this.cursor - 1);
			if (this.cursor < 0) {
				this.cursor = 6;
			}
			break;
		case -2:
			this.cursor = (byte) (this.cursor + 1);
			if (this.cursor >= 7) {
				this.cursor = 0;
			}
			break;
		}
	}

	/**
	 * (cursor + 2) % 3 moves up with wrap, so 0 becomes 2. Code -7 returns to the title with
	 * cursor on entry 1, the load entry.
	 */
	private void handleSlotKey(int key) {
		switch (key) {
		case -5:
		case -6:
			// Event sprites are loaded on every confirm, even when the chosen slot is empty and
			// nothing else happens.
			loadEventSprites();
			if (slotStatus[this.cursor] > -1) {
				this.loadGame(this.cursor);
				sceneRef.transition.enterWithMode(this, sceneRef.mapScreen,(byte) 0);
			}
			return;
		case -7:
			this.cursor = 1;
			this.sceneState = 3;
			break;
		case -1:
			this.cursor = (byte) ((this.cursor + 2) % 3);
			break;
		case -2:
			this.cursor = (byte) ((this.cursor + 1) % 3);
		}
	}

	/**
	 * Cursor 0 turns sound on and starts sound 0; cursor 1 turns sound off. The screen stays in
	 * state 7 until -7 returns to title entry 2.
	 */
	private void handleOptionKey(int key) {
		switch (key) {
		case -5:
		case -6:
			if (this.cursor == 0) {
				soundEnabled = true;
				playSound(0, -1);
			} else {
				soundEnabled = false;
				stopAllSounds();
			}
			break;
		case -7:
			this.cursor = 2;
			this.sceneState = 3;
			break;
		case -2:
		case -1:
			// With two entries, both up and down just toggle between 0 and 1.
			this.cursor = (byte) ((this.cursor + 1) % 2);
			break;
		}
	}

	private void handleIntroKey(int key) {
		switch (key) {
		case -5:
		case -6:
		case -7:
			this.cursor = 3;
			this.sceneState = 3;
			break;
		}
	}

	private void handleAboutKey(int key) {
		switch (key) {
		case -5:
		case -6:
		case -7:
			this.cursor = 4;
			this.sceneState = 3;
			break;
		}
	}

	/**
	 * Works like the options screen, but confirming also leaves for the title menu with cursor on
	 * entry 1.
	 */
	private void handleConfirmKey(int key) {
		switch (key) {
		case -5:
		case -6:
			if (this.cursor == 0) {
				soundEnabled = true;
				playSound(0, -1);
			} else {
				soundEnabled = false;
				stopAllSounds();
			}
			this.cursor = 1;
			this.sceneState = 3;
			break;
		case -2:
		case -1:
			this.cursor = (byte) ((this.cursor + 1) % 2);
			break;
		}
	}

	/**
	 * Every slot starts as -1, so if the store cannot be opened, all slots read as empty. A new
	 * store gets three one-byte -1 slot records and a fourth record holding int 1, and the method
	 * then returns without reading them back.
	 */
	public static void loadRecords() {
		for (int i = 0; i < slotStatus.length; i++) {
			slotStatus[i] = -1;
		}

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
			if (rs.getNumRecords() == 0) {
				byte[] d = { -1 };
				for (int i = 0; i < 3; i++) {
					rs.addRecord(d, 0, d.length);
				}
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				DataOutputStream b = new DataOutputStream(bs);
				b.writeInt(1);
				byte[] buf = bs.toByteArray();
				bs.close();
				b.close();
				rs.addRecord(buf, 0, buf.length);
				rs.closeRecordStore();
				return;
			}
		} catch (Exception ex) {
			return;
		}

		try {
			for (int i = 0; i < 3; i++) {
				byte[] buf = rs.getRecord(i + 1);
				ByteArrayInputStream bs = new ByteArrayInputStream(buf);
				DataInputStream b = new DataInputStream(bs);
				// Records longer than one byte hold a full save. Only slot 0's stage arrays are
				// kept; the other slots are read only to move past them. Each full record
				// overwrites the five pending flags, so the last full slot wins. phase keeps the
				// largest saved value.
				if (buf.length > 1) {
					for (int j = 0; j < GameData.stageCleared.length; j++) {
						if (i == 0) {
							GameData.stageCleared[j] = b.readBoolean();
							GameData.stageProgress[j] = b.readByte();
						} else {
							b.readBoolean();
							b.readByte();
						}
					}
					bonusPending = b.readBoolean();
					tutorialPending = b.readBoolean();
					hintPending = b.readBoolean();
					introPending = b.readBoolean();
					clickPending = b.readBoolean();
					slotStatus[i] = b.readByte();
					b.skip(6L);
					int saved = b.readInt();
					phase = saved > phase ? saved : phase;
				} else {
					slotStatus[i] = b.readByte();
				}
				if (buf.length != 1) {
					// Example: bytes 1 to 4 of 00 00 01 00 give 256, and 255 is stored.
					slotOffsets[i] = ((buf[1] << 24) | ((buf[2] & 255) << 16)
							| ((buf[3] & 255) << 8) | (buf[4] & 255)) - 1;
				}
			}

			byte[] temp = rs.getRecord(4);
			// Same big-endian decode. The initial writeInt(1) bytes 00 00 00 01 give 1.
			savedGold = temp[0] << 24 | (temp[1] & 255) << 16 | (temp[2] & 255) << 8
					| temp[3] & 255;
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	private void drawTitle() {

        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(background, 0, 0, 0);
        
        // The glow slides right by 8px every 4 frames, from x -200 to 272, and then repeats. Each
        // step shows one of four 48px rows of glowIcon. Example: frameCounter 40 gives step 10, x
        // -120, row 2, so the image is drawn at y 120 and row 2 falls inside the clip at 216.
        graphics.setClip(-200 + GameCanvas.frameCounter/4 % 60 *8, 216, 185, 48);
        graphics.drawImage(glowIcon, -200 + GameCanvas.frameCounter/4 % 60 *8, 216 - (GameCanvas.frameCounter/4 % 4 )*48 , 0);
        
       
        graphics.setColor(0x186dff);
        // Highlight bar rows are 18px apart, starting at 161; cursor 6 puts the bar at 269.
        graphics.setClip(0, 161 + 18 * cursor, 240, 20);
        graphics.fillRect(0, 161 + 18 * cursor, 240, 20);
         
        graphics.setClip(9,298, 14, 18);
        graphics.drawImage(arrowIcon,9,298,0);
        graphics.setClip(217,298, 14, 18);
        graphics.drawImage(arrowIcon,203,298,0);
     
        // menuLabels is a strip of 13px labels; the image is shifted so label k lands in row k
        for(int k = 0;k<6;k++)
        {
     	// The clip sits at 165+18k and the image at 165+5k, so the strip offset is 13k. Row k
     	// therefore shows label k.
     	graphics.setClip(95,165+18*k, 49, 13);
     	graphics.drawImage(menuLabels,95,165+5*k,0);
        }
        // Clip 273 with image at 169 gives offset 104, which is label 8, shown in the seventh row.
        graphics.setClip(95,273, 49, 13);
       	graphics.drawImage(menuLabels,95,169,0);
	}

	private void drawSlotScreen()
	{
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(background, 0, 0, 0);
        
        graphics.setClip(-200 + GameCanvas.frameCounter/4 % 60 *8, 216, 185, 48);
        graphics.drawImage(glowIcon, -200 + GameCanvas.frameCounter/4 % 60 *8, 216 - (GameCanvas.frameCounter/4 % 4 )*48 , 0);
       
        graphics.setClip(9,298, 14, 18);
        graphics.drawImage(arrowIcon,9,298,0);
        graphics.setClip(217,298, 14, 18);
        graphics.drawImage(arrowIcon,203,298,0);
        
        drawSlotList( cursor );
	}

	private void drawSoundOptions() {
		
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(background, 0, 0, 0);
        
        graphics.setClip(-200 + GameCanvas.frameCounter/4 % 60 *8, 216, 185, 48);
        graphics.drawImage(glowIcon, -200 + GameCanvas.frameCounter/4 % 60 *8, 216 - (GameCanvas.frameCounter/4 % 4 )*48 , 0);
       
        graphics.setColor(0x186dff);
        // The two option rows start lower than the title rows, at 217.
        graphics.setClip(0, 217 + 18 * cursor, 240, 20);
        graphics.fillRect(0, 217 + 18 * cursor, 240, 20);
        
        graphics.setClip(9,298, 14, 18);
        graphics.drawImage(arrowIcon,9,298,0);
        graphics.setClip(217,298, 14, 18);
        graphics.drawImage(arrowIcon,203,298,0);
        
        for(int k = 0;k<2;k++)
        {
     	graphics.setClip(95,221+18*k, 49, 13);
     	// Clip 221+18k with image 143+5k gives offset 78+13k, which shows labels 6 and 7.
     	graphics.drawImage(menuLabels,95,143+5*k,0);
        }
   
	}

	private void drawHelp() {
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 240, 320);
		this.graphics.setColor(16777215);
		this.graphics.setFont(GameData.font);
		for (int i = 0; i < GameData.introText.length; i++) {
			// The lines are centred vertically with a pitch of hanCharWidth+1. Example: 10 lines
			// with width 12 start at (320-130)/2 = 95.
			this.graphics.drawString(GameData.introText[i], StoryScene.textStartX,
					(320 - GameData.introText.length * (GameData.hanCharWidth + 1)) / 2 + i
							* (GameData.hanCharWidth + 1), 0);
		}
	}

	private void drawAbout() {
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 240, 320);
		this.graphics.setColor(16777215);
		this.graphics.setFont(GameData.font);
		for (int i = 0; i < GameData.contactInfo.length; i++) {
			// Anchor 17 is HCENTER|TOP, so each line is centred on x 120. Lines start at
			// 160-(width+2) and are spaced width+4 apart.
			this.graphics.drawString(GameData.contactInfo[i], 120, 160
					- (GameData.hanCharWidth + 2) + i * (GameData.hanCharWidth + 4), 17);
		}
	}

	/**
	 * Ids 0 to 3 are appended to StoryScene.pendingItems and ids 4 and 5 to StoryScene.eventList.
	 * Both vectors are created on first use. For any other id, the stats object is built and then
	 * dropped. attack, defense and speed equal the id.
	 */
	public void addPartyMember(int memberId)
    {
		if (StoryScene.pendingItems == null) {
	        StoryScene.pendingItems = new Vector();
	    }
	    if (StoryScene.eventList == null) {
	    	StoryScene.eventList = new Vector();
	    }
	     CharacterStats stat=new CharacterStats();
	     switch(memberId)
	     {
	        case 0:
	        stat.attack = 0;
	        stat.defense = 0;
	        stat.speed = 0;
	        stat.luck = 28; stat.mana = 1;
	        stat.hp = 90; stat.maxMp = 70; stat.mp = 70; stat.exp = 68; stat.gold = 60; stat.nextExp = 55; stat.skillPoints = 50; stat.armor =5;
	        stat.weaponId = 2; stat.armorId = 0; stat.rank = 13; stat.elementType = 2;
	        stat.statusFlags = 1; stat.critRate = 12;
	        stat.evade = 2;
	        StoryScene.pendingItems.addElement(stat);
	        break;
	        case 1:
	        	stat.attack = 1;
	            stat.defense = 1;
	            stat.speed = 1;
	            stat.luck = 23; stat.mana = 1;
	            stat.hp=55; stat.maxMp = 80; stat.mp=45; stat.exp = 70; stat.gold = 40; stat.nextExp = 75; stat.skillPoints =15; stat.armor = 3;
	            stat.weaponId = 3; stat.armorId = 15; stat.rank = 4; stat.elementType = 12;
	            stat.statusFlags = 3; stat.critRate = -1;
	            stat.evade = 1;
	            StoryScene.pendingItems.addElement(stat);
	            break;
	        case 2: 
	            stat.attack = 2;
	            stat.defense = 2;
	            stat.speed = 2;
	            stat.luck = 24; stat.mana = 1;
	            stat.hp=80; stat.maxMp = 45; stat.mp=63;   stat.exp = 60; stat.gold = 55; stat.nextExp = 50; stat.skillPoints = 25; stat.armor = 4;
	            stat.weaponId = 1; stat.armorId = 5; stat.rank = 13; stat.elementType = 14;
	            stat.statusFlags = 12; stat.critRate = -1;
	            stat.evade = 1;
	            StoryScene.pendingItems.addElement(stat);
	            break;
	        case 3: 
	            stat.attack = 3;
	            stat.defense = 3;
	            stat.speed = 3;
	            stat.luck = 25; stat.mana = 1;
	            stat.hp=75; stat.maxMp = 50; stat.mp=58;   stat.exp = 60; stat.gold = 50; stat.nextExp = 48; stat.skillPoints = 25; stat.armor = 3;
	            stat.weaponId = 1; stat.armorId = 7; stat.rank = 6; stat.elementType = 14;
	            stat.statusFlags = 12; stat.critRate = -1;
	            stat.evade = 1;
	            StoryScene.pendingItems.addElement(stat);
	            break;
	        case 4:
	            stat.attack = 4;
	            stat.defense = 4;
	            stat.speed = 4;
	            stat.luck = 26; stat.mana = 2;
	            stat.hp = 70; stat.maxMp = 70; stat.mp = 65;  stat.exp = 60; stat.gold = 40; stat.nextExp = 80; stat.skillPoints = 25; stat.armor = 4;
	            stat.weaponId = 2; stat.armorId = 29; stat.rank = 14; stat.elementType = 8;
	            stat.statusFlags = -1; stat.critRate = -1;
	            stat.evade = 1;
	            StoryScene.eventList.addElement(stat);
	            break;
	        case 5:
	            stat.attack = 5;
	            stat.defense = 5;
	            stat.speed = 5;
	            stat.luck = 27; stat.mana = 3;
	            stat.hp = 65; stat.maxMp = 40; stat.mp = 60;  stat.exp = 58; stat.gold = 50; stat.nextExp = 50; stat.skillPoints = 15; stat.armor = 3;
	            stat.weaponId = 3; stat.armorId = 11; stat.rank = 9; stat.elementType = 10;
	            stat.statusFlags = -1; stat.critRate = -1;
	            stat.evade = 1;
	            StoryScene.eventList.addElement(stat);
	            break;
	     }
    }
	
	/**
	 * Adds three of item 2 to the inventory.
	 */
	private void addStartingItems() {
        for (int i = 0; i < 3; i++) {
            sceneRef.storyScene.addItem((short)2);
        }
    }
	
}
