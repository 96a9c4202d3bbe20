/*
 * Runs a three-stage pet picker as a Menu. Stage 0 chooses a row of GameData.petLookTable, stage 1
 * a column in that row, and stage 2 edits a name in choiceField. acceptSprite keeps layout
 * entities by typeId and kills surplus markers, load builds the eight pet sprites, and refreshView
 * redraws headings, texts, visibility and the indicator after each change. Each refreshView queues
 * one sprite build, which update performs before handleInput takes keys again. Confirming a
 * non-empty name stores the looks and name in PetGame, resets its state and issues command 0x3d.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageSelectScreen extends Menu {

	private AnimatedSprite[] sideButtons;
	private AnimatedSprite[][] petSprites;
	private AnimatedSprite indicator;
	private AnimatedSprite[] stageMarkers;
	private int anchorX;
	private int anchorY;
	/**
	 * Bounds of the typeId 101 entity as left, top, right, bottom, filled in acceptSprite.
	 */
	private int[] slotRects;
	private int stage;
	/**
	 * Set to 1 by refreshView. The next update builds the selected pet sprite and clears it, and
	 * handleInput ignores keys until then.
	 */
	private int pendingUpdate;
	/**
	 * Index 0 is the petLookTable row and index 1 a column, read at petLookTable[row][2 + column].
	 */
	private int[] selection;
	private byte[] savedName;
	private int loadProgress;
	private TextField candidatesField;
	private TextField headingField;
	private StyledShape candidatesBox;
	private TextField choiceField;


	public StageSelectScreen() {
		super(67);
		slotRects = new int[4];
		sideButtons = new AnimatedSprite[4];
		petSprites = new AnimatedSprite[2][4];
		stageMarkers = new AnimatedSprite[3];
		selection = new int[3];
		resource = GameEngine.getString(19);
		stage = 0;
	}

	private final void advanceStage() {
		if(stage < 2) {
			stage++;
			refreshView();
		}
	}

	private final void retreatStage() {
		if(stage > 0) {
			// Leaving the name stage copies the typed text so stage 2 can show it again.
			if(stage == 2 && choiceField.text != null)
				savedName = GameEngine.copyString(choiceField.text);
			stage--;
			refreshView();
		}
	}

	private final void refreshView() {
		int textId = -1;
		if(headingField != null && headingField.flags != GameData.petStepHeadings[stage]) {
			headingField.loadPage(GameData.petStepHeadings[stage]);
			headingField.flags = GameData.petStepHeadings[stage];
		}
		// Stage 0 text comes from entry [row][0] and stage 1 text from [row][2 + column]; stage 2
		// loads none.
		switch(stage) {
		case 0: textId = GameData.petLookTable[selection[0]][0][1]; break;
		case 1: textId = GameData.petLookTable[selection[0]][2 + selection[1]][1]; break;
		}
		if(textId != -1 && choiceField != null)
			choiceField.loadPage(textId);
		if(indicator != null) {
			if(stageMarkers[stage] != null) {
				indicator.setPosition(stageMarkers[stage].x, stageMarkers[stage].y);
				indicator.visible = true;
			} else indicator.visible = false;
		}
		// Only the sprite at (selection[0], selection[1]) is shown. An unbuilt cell stays null
		// until update builds it.
		for(int row = 0; row < 2; row++)
			for(int col = 0; col < 4; col++)
				if(petSprites[row][col] != null) {
					petSprites[row][col].visible = row == selection[0] && col == selection[1];
				}
		// Buttons 0 and 2 hide on the name stage, button 1 needs an earlier stage and button 3 a
		// later one.
		if(sideButtons[0] != null) {
			sideButtons[0].visible = stage != 2;
		}
		if(sideButtons[2] != null) {
			sideButtons[2].visible = stage != 2;
		}
		if(sideButtons[1] != null) {
			sideButtons[1].visible = stage > 0;
		}
		if(sideButtons[3] != null) {
			sideButtons[3].visible = stage < 2;
		}
		if(stage == 2) {
			setPanelVisible(true);
		} else {
			setPanelVisible(false);
		}
		pendingUpdate = 1;
	}

	/**
	 * Builds a cell once. The animation bank comes from petLookTable[row][col + 2] and the sheet
	 * from petLookTable[row][1]; negative values leave the cell empty. The position is set after
	 * loadSheet, so it uses the loaded offsetY, halved, added to the anchor.
	 */
	private final void buildPetSprite(int row, int col) {
		AnimatedSprite sprite = null;
		if(petSprites[row][col] != null) return;
		int animId = GameData.petLookTable[row][col + 2][0];
		int bankIdx = GameData.petLookTable[row][1][0];
		if(animId < 0 || bankIdx < 0) return;
		sprite = new AnimatedSprite();
		sprite.paletteIndex = 0;
		sprite.bankIndex = animId;
		sprite.loadSheet(bankIdx);
		addChild(sprite);
		sprite.setPosition(anchorX, anchorY + (sprite.offsetY >> 1));
		petSprites[row][col] = sprite;
	}

	/**
	 * true makes choiceField a bordered input with a cursor, at most 10 characters, seeded with
	 * savedName with the cursor at its end. false removes that styling and hides the candidate
	 * list and box.
	 */
	private final void setPanelVisible(boolean flag) {
		if(flag) {
			if(choiceField != null) {
				choiceField.filled = true;
				choiceField.bgColor = 0xffffff;
				choiceField.showCursor = true;
				choiceField.bordered = true;
				choiceField.highlighted = true;
				choiceField.alignment = 0;
				choiceField.borderColor = 0x4d8c;
				choiceField.highlightColor = 0x4d8c;
				choiceField.maxLength = 10;
				choiceField.setText(savedName, true);
				if(choiceField.getTextLength() > 0)
					choiceField.setCursor(choiceField.getTextLength());
			}
		} else {
			if(choiceField != null) {
				choiceField.filled = false;
				choiceField.showCursor = false;
				choiceField.bordered = false;
				choiceField.highlighted = false;
			}
			if(candidatesField != null) candidatesField.visible = false;
			if(candidatesBox != null) candidatesBox.visible = false;
		}
	}

	/**
	 * Stores the entities this screen drives and passes every entity on to Menu. typeIds 300-303
	 * fill sideButtons and 310-312 become stage markers. 313-319 and 323-329 are hidden and marked
	 * dead, while 320-322 pass through unchanged.
	 */
	public final boolean acceptSprite(Entity ref) {
		if(ref != null)
			switch(ref.typeId) {
			case 101:
				slotRects[0] = ref.screenX;
				slotRects[1] = ref.screenY;
				slotRects[2] = ref.screenRight;
				slotRects[3] = ref.screenBottom;
				((StyledShape)ref).style = 5;
				break;
			case 100:
				// Centre of entity 100: the sum is halved, so left 20 and right 100 give 60.
				anchorX = ref.screenX + ref.screenRight >> 1;
				anchorY = ref.screenY + ref.screenBottom >> 1;
				((StyledShape)ref).style = 5;
				ref.setDepth(ref.depth - 1);
				break;
			case 103:
				((StyledShape)ref).style = 5;
				break;
			case 102:
				((StyledShape)ref).style = 5;
				break;
			case 304:
				indicator = (AnimatedSprite)ref;
				break;
			case 201:
				headingField = (TextField)ref;
				break;
			case 200:
				((TextField)ref).loadPage(19);
				break;
			case 202:
				choiceField = (TextField)ref;
				break;
			default:
				if(300 <= ref.typeId && ref.typeId < 304)
					sideButtons[ref.typeId - 300] = (AnimatedSprite)ref;
				else if(310 <= ref.typeId && ref.typeId < 0x140) {
					int idx = ref.typeId - 310;
					if(idx < 3)
						stageMarkers[idx] = (AnimatedSprite)ref;
					else {
						ref.visible = false;
						ref.dead = true;
					}
				} else if(320 <= ref.typeId && ref.typeId < 0x14a) {
					int idx = ref.typeId - 320;
					if(idx >= 3) {
						ref.visible = false;
						ref.dead = true;
					}
				} else if(ref.typeId == 0xbb9) {
					candidatesField = (TextField)ref;
					candidatesField.visible = false;
				} else if(ref.typeId == 0xbba) {
					candidatesBox = (StyledShape)ref;
					candidatesBox.style = 2;
					candidatesBox.visible = false;
				}
			}
		return super.acceptSprite(ref);
	}

	public final void update(int dt) {
		// Reduces to pendingUpdate == 1. One frame builds the sprite and clears the flag.
		if(pendingUpdate != 0 && pendingUpdate == 1) {
			buildPetSprite(selection[0], selection[1]);
			pendingUpdate = 0;
		}
		super.update(dt);
	}

	public final void handleInput() {
		PetGame game = (PetGame)GameEngine.instance;
		int keys = game.keysPressed;
		boolean textEmpty = true;
		// Keys wait until the queued sprite is built.
		if(pendingUpdate != 0) return;
		if(stage == 2 && choiceField != null) {
			if((keys & 0x60000) != 0 && choiceField.getTextLength() > 0)
				textEmpty = false;
			if((keys & 0x40000) != 0)
				choiceField.pressKey(0x20000);
			else
				choiceField.pressKey(keys);
			if(candidatesField != null)
				game.updateKeyCandidates(choiceField, candidatesField);
			// Bits 0-9 were used by the text field; clearing them stops those bits from driving
			// navigation below.
			keys &= 0xfffffc00;
		}
		// Backing out of stage 0 calls clearScenes with pendingAction 1; other stages step back
		// one stage.
		if(textEmpty && (keys & 0x60000) != 0) {
			if(stage <= 0) {
				game.clearScenes();
				game.pendingAction = 1;
				return;
			} else {
				retreatStage();
			}
		}
		if((keys & 0x90020) != 0) {
			if(stage == 2) {
				byte[] str = null;
				if(stage == 2) str = choiceField.text;
				else str = savedName;
				// A non-empty name copies both look indices and the name, then calls resetState
				// and handleCommand(0, 0x3d). An empty name pushes a MapScene with item 0xd.
				if(str != null && GameEngine.stringLength(str) > 0) {
					for(int i = 0; i < 2; i++)
						game.petLooks[i] = selection[i];
					game.pendingPetName = GameEngine.copyString(str);
					game.resetState();
					game.handleCommand(0, 0x3d);
					return;
				} else {
					MapScene map = new MapScene(161, 161, null);
					map.addItem(0xd, -1);
					map.leftSoftkeyPage = 0xd;
					map.rightSoftkeyPage = -1;
					game.pushScene(map);
					return;
				}
			} else {
				advanceStage();
			}
		} else if((keys & 0x1004) != 0) {
			retreatStage();
		} else if((keys & 0x2100) != 0) {
			advanceStage();
		} else if(stage != 2) {
			// Stage 0 toggles the row between 0 and 1, and resets the column to 0 if the current
			// column is -1 in the new row. Stage 1 cycles columns 0-3, skipping -1 entries, for at
			// most 4 tries. If all others are -1, it ends on the column it started from: starting
			// at 2 it visits 1, 0, 3, then 2.
			if((keys & 0x4010) != 0) {
				int row = selection[0];
				int cur = selection[stage];
				int tries = 0;
				boolean loop = true;
				switch(stage) {
				case 0:
					cur--;
					if(cur < 0) cur = 1;
					if(GameData.petLookTable[cur][2 + selection[1]][0] == -1)
						selection[1] = 0;
					break;
				case 1:
					do {
						tries++;
						cur--;
						if(cur < 0) cur = 3;
						loop = GameData.petLookTable[row][cur + 2][0] == -1;
					} while(loop && tries < 4);
					break;
				}
				selection[stage] = cur;
				refreshView();
			} else if((keys & 0x8040) != 0) {
				int row = selection[0];
				int cur = selection[stage];
				int tries = 0;
				boolean loop = true;
				switch(stage) {
				case 0:
					cur++;
					if(cur >= 2) cur = 0;
					if(GameData.petLookTable[cur][2 + selection[1]][0] == -1)
						selection[1] = 0;
					break;
				case 1:
					do {
						tries++;
						cur++;
						if(cur >= 4) cur = 0;
						loop = GameData.petLookTable[row][cur + 2][0] == -1;
					} while(loop && tries < 4);
					break;
				}
				selection[stage] = cur;
				refreshView();
			}
		}
		super.handleInput();
	}

	/**
	 * Shows the current stage and selection; no pending name is restored here.
	 */
	public final int open() {
		refreshView();
		return super.open();
	}

	/**
	 * Same two-phase loading as above, spread over 8 cells, one per pet sprite: rows 0-1, columns
	 * 0-3.
	 */
	public final int load(int progress) {
		int from;
		int to;
		int next = progress;
		switch(progress) {
		case 0:
			loadProgress = super.load(loadProgress);
			if(loadProgress >= 100) next = 9;
			break;
		default:
			next += 10;
			if(next > 100) next = 100;
			// builds the grid cells that fall between the previous and the new progress
			from = ((progress - 9) * 7) / 90;
			// Example: 9 to 19 gives to 70/90 = 0, so nothing is built, and 19 to 29 gives to
			// 140/90 = 1, which builds cell 0. At 99 to 100, from is 630/90 = 7 and to is forced
			// to 8.
			to = ((next - 9) * 7) / 90;
			if(from + 1 >= 8) to = 8;
			for(int i = from; i < to; i++) {
				int row = i / 4;
				int col = i % 4;
				buildPetSprite(row, col);
			}
			break;
		}
		return next;
	}

	/**
	 * Draws the game's scene first, then the Menu's loading paint over it.
	 */
	public final void paintLoading(javax.microedition.lcdui.Graphics g, int layer) {
		((PetGame)GameEngine.instance).drawScene(g, layer);
		super.paintLoading(g, layer);
	}

	/**
	 * The candidate list hides whenever choiceField's repeatKey is 0, and its box follows the
	 * list.
	 */
	public final void paintChildren(javax.microedition.lcdui.Graphics g) {
		if(candidatesField != null) {
			if(choiceField == null || choiceField.repeatKey == 0) candidatesField.visible = false;
			if(candidatesBox != null) candidatesBox.visible = candidatesField.visible;
		}
		super.paintChildren(g);
	}
}
