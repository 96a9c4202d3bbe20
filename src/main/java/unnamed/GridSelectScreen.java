/*
 * Runs a five-stage look and name picker as a Menu. Stages 0-3 each choose one index in selection
 * from GameData.ownerLookTable, and stage 4 edits a name in choiceField. acceptSprite keeps the
 * layout entities it drives by typeId, load builds the 2x4 body and hair sprite grids while
 * loading, and refreshView updates headings, texts, visibility and the indicator after each
 * change. refreshView also queues pendingUpdate, which update works off over two frames before
 * handleInput takes keys again. Confirming a non-empty name writes the looks and name into PetGame
 * and calls clearScenes with pendingAction 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GridSelectScreen extends Menu {

	private AnimatedSprite[] sideButtons;
	private AnimatedSprite[][] bodySprites;
	private AnimatedSprite[][] hairSprites;
	private AnimatedSprite indicator;
	private AnimatedSprite[] stageMarkers;
	private int anchorX;
	private int anchorY;
	/**
	 * Bounds of the typeId 101 entity as left, top, right, bottom, filled in acceptSprite.
	 */
	private int[] slotRects;
	private int loadProgress;
	private int stage;
	/**
	 * One index per stage 0-3: index 0 is the row of both sprite grids, 1 the body column, 2 the
	 * hair animation sequence, 3 the hair column.
	 */
	private int[] selection;
	/**
	 * 0 when idle. refreshView sets 1; update then builds the body sprite at 1 and the hair sprite
	 * at 2 before going back to 0.
	 */
	private int pendingUpdate;
	/**
	 * Name kept while the player steps back from stage 4, and put back into choiceField when stage
	 * 4 shows again.
	 */
	private byte[] savedName;
	private TextField candidatesField;
	private TextField headingField;
	private StyledShape candidatesBox;
	private TextField choiceField;

	public GridSelectScreen() {
		super(67);
		slotRects = new int[4];
		sideButtons = new AnimatedSprite[4];
		bodySprites = new AnimatedSprite[2][4];
		hairSprites = new AnimatedSprite[2][4];
		stageMarkers = new AnimatedSprite[5];
		selection = new int[4];
	}

	private final void advanceStage() {
		if(stage < 4) {
			stage++;
			refreshView();
		}
	}

	private final void retreatStage() {
		if(stage > 0) {
			// Leaving the name stage copies the typed text, so returning to stage 4 shows it
			// again.
			if(stage == 4 && choiceField.text != null)
				savedName = GameEngine.copyString(choiceField.text);
			stage--;
			refreshView();
		}
	}

	private final void refreshView() {
		// Stage 4 has no look table entry, so no choice text is loaded there.
		int textId = -1;
		if(stage != 4)
			textId = GameData.ownerLookTable[stage][selection[stage]][1];
		// flags caches the loaded heading page id, so the page is reloaded only when the stage's
		// heading changes.
		if(headingField != null && headingField.flags != GameData.ownerStepHeadings[stage]) {
			headingField.loadPage(GameData.ownerStepHeadings[stage]);
			headingField.flags = GameData.ownerStepHeadings[stage];
		}
		if(textId > -1 && choiceField != null)
			choiceField.loadPage(textId);
		// Only the body sprite at (selection[0], selection[1]) and the hair sprite at
		// (selection[0], selection[3]) stay visible, and the hair sprite plays sequence
		// selection[2]. Cells not built yet are null here and are built on the next update.
		for(int row = 0; row < 2; row++)
			for(int col = 0; col < 4; col++) {
				if(bodySprites[row][col] != null) {
					bodySprites[row][col].visible = row == selection[0] && col == selection[1];
				}
				if(hairSprites[row][col] != null) {
					if(row == selection[0] && col == selection[3]) {
						hairSprites[row][col].visible = true;
						hairSprites[row][col].setSequence(selection[2], 0, false);
					} else {
						hairSprites[row][col].visible = false;
					}
				}
		}
		if(indicator != null) {
			if(stageMarkers[stage] != null) {
				indicator.setPosition(stageMarkers[stage].x, stageMarkers[stage].y);
				indicator.visible = true;
			} else indicator.visible = false;
		}
		// Buttons 0 and 2 hide on the name stage, button 1 shows only when an earlier stage
		// exists, and button 3 only when a later one does.
		if(sideButtons[0] != null) {
			sideButtons[0].visible = stage != 4;
		}
		if(sideButtons[2] != null) {
			sideButtons[2].visible = stage != 4;
		}
		if(sideButtons[1] != null) {
			sideButtons[1].visible = stage > 0;
		}
		if(sideButtons[3] != null) {
			sideButtons[3].visible = stage < 4;
		}
		if(stage == 4) {
			setPanelVisible(true);
		} else {
			setPanelVisible(false);
		}
		pendingUpdate = 1;
	}

	/**
	 * Builds a body cell once. The animation bank comes from ownerLookTable[1][col] and the sheet
	 * from ownerLookTable[0][row]; a negative value in either leaves the cell empty. The sprite is
	 * placed on the anchor taken from entity 100.
	 */
	private final void buildBodySprite(int row, int col) {
		AnimatedSprite sprite = null;
		if(bodySprites[row][col] != null) return;
		int animId = GameData.ownerLookTable[1][col][0];
		int bankIdx = GameData.ownerLookTable[0][row][0];
		if(animId < 0 || bankIdx < 0) return;
		sprite = new AnimatedSprite();
		sprite.bankIndex = animId;
		sprite.loadSheet(bankIdx);
		addChild(sprite);
		sprite.setSequence(2, 0, false);
		sprite.setPosition(anchorX, anchorY);
		bodySprites[row][col] = sprite;
	}

	/**
	 * Works like buildBodySprite but reads tables 3 and 2, starts on sequence selection[2] and
	 * gets depth 5, which takes effect when update calls sortChildren.
	 */
	private final void buildHairSprite(int row, int col) {
		AnimatedSprite sprite = null;
		if(hairSprites[row][col] != null) return;
		int animId = GameData.ownerLookTable[3][col][0];
		int bankIdx = GameData.ownerLookTable[2][row][0];
		if(animId < 0 || bankIdx < 0) return;
		sprite = new AnimatedSprite();
		sprite.bankIndex = animId;
		sprite.loadSheet(bankIdx);
		addChild(sprite);
		sprite.setSequence(selection[2], 0, false);
		sprite.setPosition(anchorX, anchorY);
		sprite.setDepth(5);
		hairSprites[row][col] = sprite;
	}

	/**
	 * true makes choiceField a bordered input with a cursor, at most 10 characters, seeded with
	 * savedName and with the cursor at its end. false removes that styling and hides the candidate
	 * list and its box.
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
	 * Called for each layout entity. It stores the ones this screen drives by typeId, sets shape
	 * entities 100-103 to style 5, and always passes the entity on to Menu.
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
				// Centre of entity 100: left 20 and right 100 give anchorX 60, because + binds
				// tighter than >>, so the sum is halved.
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
				((TextField)ref).loadPage(268);
				break;
			case 202:
				choiceField = (TextField)ref;
				break;
			case 310:
			case 311:
			case 312:
			case 313:
			case 314:
				// typeIds 310-314 become the markers for stages 0-4, where refreshView places the
				// indicator.
				stageMarkers[ref.typeId - 310] = (AnimatedSprite)ref;
				break;
			case 300:
			case 301:
			case 302:
			case 303:
				sideButtons[ref.typeId - 300] = (AnimatedSprite)ref;
				break;
			case 0xbb9:
				candidatesField = (TextField)ref;
				candidatesField.visible = false;
				break;
			case 0xbba:
				candidatesBox = (StyledShape)ref;
				candidatesBox.style = 2;
				candidatesBox.visible = false;
				break;
			default:
				break;
			}
		return super.acceptSprite(ref);
	}

	public final void update(int dt) {
		if(pendingUpdate != 0) {
			if(pendingUpdate == 1) {
				buildBodySprite(selection[0], selection[1]);
				pendingUpdate++;
			} else if(pendingUpdate == 2) {
				buildHairSprite(selection[0], selection[3]);
				// Sorting after the hair sprite is added lets its depth 5 order it among the
				// children.
				sortChildren();
				pendingUpdate = 0;
			}
		}
		super.update(dt);
	}

	/**
	 * Works on this frame's keysPressed bitmask. On stage 4, keys go to choiceField first, and bit
	 * 0x40000 is passed on as 0x20000. A 0x60000 press while the field holds text clears
	 * textEmpty, so that press does not leave the stage.
	 */
	public final void handleInput() {
		PetGame game = (PetGame)GameEngine.instance;
		int keys = game.keysPressed;
		boolean textEmpty = true;
		// Keys wait until the sprites queued by refreshView are built.
		if(pendingUpdate != 0) return;
		if(stage == 4 && choiceField != null) {
			if((keys & 0x60000) != 0 && choiceField.getTextLength() > 0)
				textEmpty = false;
			if((keys & 0x40000) != 0)
				choiceField.pressKey(0x20000);
			else
				choiceField.pressKey(keys);
			if(candidatesField != null)
				game.updateKeyCandidates(choiceField, candidatesField);
			// Clears bits 0-9 once the text field has taken them, so those bits no longer drive
			// the navigation below; the higher bits still do.
			keys &= 0xfffffc00;
		}
		// On stage 0 this leaves the screen with pendingAction 0. On other stages it steps back
		// one stage, and the checks below still run on the same keys.
		if(textEmpty && (keys & 0x60000) != 0) {
			if(stage == 0) {
				game.clearScenes();
				game.pendingAction = 0;
				return;
			} else {
				retreatStage();
			}
		}
		if((keys & 0x90020) != 0) {
			if(stage == 4) {
				byte[] str = null;
				if(stage == 4) str = choiceField.text;
				else str = savedName;
				// A non-empty name stores the four look indices and a copy of the name, and resets
				// any pet name and pet looks. An empty name pushes a MapScene with item 0xd
				// instead.
				if(str != null && GameEngine.stringLength(str) > 0) {
					for(int i = 0; i < 4; i++)
						game.ownerLooks[i] = selection[i];
					game.pendingOwnerName = GameEngine.copyString(str);
					if(game.pendingPetName != null)
						game.pendingPetName = null;
					for(int i = 0; i < 2; i++)
						game.petLooks[i] = 0;
					game.clearScenes();
					game.pendingAction = 2;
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
		} else if(stage != 4) {
			// 0x4010 steps the current stage's choice back and 0x8040 steps it forward, wrapping
			// round. Stages 1 and 3 cycle over four columns, skipping entries whose table value is
			// -1; stage 2 cycles over three sequences and stage 0 over two rows. For example,
			// stage 2 at 0 stepping back wraps to 2.
			if((keys & 0x4010) != 0) {
				int cur = selection[stage];
				switch(stage) {
				case 1:
				case 3:
					do {
						cur--;
						if(cur < 0) cur = 3;
					} while(GameData.ownerLookTable[stage][cur][0] == -1);
					break;
				case 2:
					cur--;
					if(cur < 0) cur = 2;
					break;
				case 0:
					cur--;
					if(cur < 0) cur = 1;
					break;
				}
				selection[stage] = cur;
				refreshView();
			} else if((keys & 0x8040) != 0) {
				int cur = selection[stage];
				switch(stage) {
				case 1:
				case 3:
					do {
						cur++;
						if(cur >= 4) cur = 0;
					} while(GameData.ownerLookTable[stage][cur][0] == -1);
					break;
				case 2:
					cur++;
					if(cur >= 3) cur = 0;
					break;
				case 0:
					cur++;
					if(cur >= 2) cur = 0;
					break;
				}
				selection[stage] = cur;
				refreshView();
			}
		}
		super.handleInput();
	}

	/**
	 * If an owner name is already pending, the screen reopens on stage 4 with that name and the
	 * stored looks, ready to edit.
	 */
	public final int open() {
		PetGame game = (PetGame)GameEngine.instance;
		if(game.pendingOwnerName != null) {
			savedName = GameEngine.copyString(game.pendingOwnerName);
			for(int i = 0; i < 4; i++)
				selection[i] = game.ownerLooks[i];
			stage = 4;
		}
		refreshView();
		return super.open();
	}

	/**
	 * Loads in two phases. While progress is 0, Menu.load runs on its own counter, and progress
	 * jumps to 9 once that counter reaches 100. Each later call adds 10, capped at 100, and builds
	 * the cells that fall in the matching slice of 0-15.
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
			from = ((progress - 9) * 15) / 90;
			// Cells 0-7 are hair rows 0-1 and cells 8-15 are body rows 0-1 after subtracting 2.
			// Example: 9 to 19 gives from 0 and to 150/90 = 1, which builds cell 0. At 99 to 100,
			// from is 90*15/90 = 15 and to is forced to 16, so the last cell is built.
			to = ((next - 9) * 15) / 90;
			if(from + 1 >= 16) to = 16;
			for(int i = from; i < to; i++) {
				int row = i / 4;
				int col = i % 4;
				if(row >= 2) {
					row -= 2;
					buildBodySprite(row, col);
				} else {
					buildHairSprite(row, col);
				}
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
	 * The candidate list is hidden whenever choiceField's repeatKey is 0, and otherwise left as
	 * updateKeyCandidates set it. The box always follows the list.
	 */
	public final void paintChildren(javax.microedition.lcdui.Graphics g) {
		if(candidatesField != null) {
			if(choiceField == null || choiceField.repeatKey == 0) candidatesField.visible = false;
			if(candidatesBox != null) candidatesBox.visible = candidatesField.visible;
		}
		super.paintChildren(g);
	}
}
