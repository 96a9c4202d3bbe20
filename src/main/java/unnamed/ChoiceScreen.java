/*
 * Runs a two-level shop: level 0 lists the categories from GameData.CATEGORIES, and confirming one
 * opens level 1, which lists that group's items from GameData.ITEMS with their prices and the
 * player's coins. refresh fills rowTable for the current level, and updateSlots draws a window of
 * slotCount rows starting at pageOffset; each level keeps its own cursor and offset. handleInput
 * switches on mode between the list, a message popup, a quantity picker for repeatable items and a
 * yes/no confirmation. A "yes" calls engine.buyItem once per unit and then rebuilds the list.
 * Widgets are bound in acceptSprite as the layout loads, so each widget field may be null and
 * every use checks it.
 */
package unnamed;

public final class ChoiceScreen extends SlotMenu {
	/**
	 * Per-slot widgets, indexed 0..5 by the layout ids 1000+i, 1100+i, 1500+i and 2000+i bound in
	 * acceptSprite.
	 */
	private AnimatedSprite[] icons = new AnimatedSprite[6];
	private StyledShape[] rowBoxes = new StyledShape[6];
	private TextField[] labels = new TextField[6];
	private TextField[] priceTexts = new TextField[6];
	private Entity upArrow;
	private Entity downArrow;
	private Entity leftArrow;
	private TextField statusText;
	private TextField coinsText;
	private Entity popupBox;
	private TextField infoText;
	private TextField messageOkText;
	private Entity quantityCaption;
	private Entity upMark;
	private Entity downMark;
	private Entity quantityLabels;
	private TextField quantityText;
	private StyledShape sumLine;
	private TextField budgetText;
	private TextField totalCostText;
	private TextField remainingText;
	private Entity cancelButton;
	private Entity okButton;
	private Entity question;
	private TextField yesText;
	private TextField noText;
	/**
	 * One more than the highest slot index bound in acceptSprite, so the layout decides how many
	 * rows fit on a page.
	 */
	private int slotCount;
	/**
	 * Each row is {label text page, icon sequence or -1, id}. The id is the category's column 1 at
	 * level 0 and an ITEMS index at level 1; rows past 23 are dropped.
	 */
	private int[][] rowTable = new int[23][3];
	private int rowCount;
	/**
	 * cursorIndex, pageOffset and groupId are indexed by level, and cursorIndex is a position on
	 * the page, so the row under the cursor is pageOffset + cursorIndex.
	 */
	private int[] cursorIndex = new int[2];
	private int[] pageOffset = new int[2];
	/**
	 * groupId[1] holds the row id of the category confirmed at level 0, which filters the items
	 * shown at level 1.
	 */
	private int[] groupId = new int[2];
	private int level;
	private int mode;
	private int selectedItemId;
	/**
	 * Quantity picker state: totalCost is unitCount * unitCost and remaining is budget -
	 * totalCost, both recomputed in updateCounter.
	 */
	private int unitCost;
	private int maxUnits;
	private int unitCount;
	private int budget;
	private int totalCost;
	private int remaining;
	private boolean yesChosen;
	/**
	 * Set from engine.completeGoal after buying an item whose ITEMS column 7 is nonzero. Once
	 * true, no further goal is completed and such items are left out of the list.
	 */
	private boolean unlocked;

	public ChoiceScreen(int kind) {
		super(76);
		// Option 1 is handled in onOption, which adds a coin bonus of 1000.
		addSlot(1, GameData.OPTION_ADD_COINS);
	}

	/**
	 * Arguments arrive as (sequence, label, id) but are stored as [label, sequence, id]. Calls
	 * made once 23 rows exist are ignored.
	 */
	private final void addRow(int sequence, int label, int id) {
		if (this.rowCount >= 23) { return; }
		this.rowTable[this.rowCount][0] = label;
		this.rowTable[this.rowCount][1] = sequence;
		this.rowTable[this.rowCount][2] = id;
		++this.rowCount;
	}

	// Level 0 lists the groups, level 1 the entries of the chosen group.
	private final void refresh() {
		PetGame engine = (PetGame) GameEngine.instance;
		this.rowCount = 0;

		if (this.level == 0) {
			// The loop stops at the first category whose icon entry is negative, or after four
			// categories. Column 1 serves as both the label page and the row id.
			for (int i = 0; i < 4 && GameData.CATEGORIES[i][0] >= 0; ++i) {
				this.addRow(GameData.CATEGORIES[i][0], GameData.CATEGORIES[i][1], GameData.CATEGORIES[i][1]);
			}
			if (this.leftArrow != null) { this.leftArrow.visible = false; }
			if (this.statusText != null) { this.statusText.visible = false; }
			if (this.coinsText != null) { this.coinsText.visible = false; }
		} else {
			for (int i = 0; i < 23; ++i) {
				// Items outside the chosen group, or with a price of 0, are skipped.
				if (GameData.ITEMS[i][1] != this.groupId[this.level] || GameData.ITEMS[i][2] == 0) { continue; }
				int decoration = -1;
				// Items with a nonzero column 4 are one-time buys: they disappear once owned. If
				// they carry a goal slot, they also disappear when unlocked is true or the goal is
				// not present.
				if (GameData.ITEMS[i][4] != 0) {
					if (engine.hasItemFlag(GameData.ITEMS[i][4])) { continue; }
					int slotId = GameData.ITEMS[i][7];
					if (slotId != 0 && (this.unlocked || !engine.hasGoal(slotId))) { continue; }
				} else {
					// Repeatable items show icon sequence 8 when the count stored at their column
					// 5 slot is positive; otherwise they get no icon (-1).
					int count = engine.getSlot(GameData.ITEMS[i][5]);
					if (count > 0) { decoration = 8; }
				}
				this.addRow(decoration, GameData.ITEMS[i][0], i);
			}
			if (this.leftArrow != null) { this.leftArrow.visible = true; }
			if (this.statusText != null) { this.statusText.visible = true; }
			if (this.coinsText != null) { this.coinsText.visible = true; }
		}

		// a bought one-time item leaves the list: the cursor stays on the rows that are left
		if (this.pageOffset[this.level] > 0 && this.pageOffset[this.level] > this.rowCount - this.slotCount) { this.pageOffset[this.level] = Math.max(0, this.rowCount - this.slotCount); }
		// Example: slotCount 3, pageOffset 2, cursor 2, and rowCount drops from 5 to 4. The offset
		// clamps to 1, and then 2 + 1 = 3 < 4, so the cursor stays on the last row.
		if (this.cursorIndex[this.level] > 0 && this.cursorIndex[this.level] + this.pageOffset[this.level] >= this.rowCount) { this.cursorIndex[this.level] = Math.max(0, this.rowCount - this.pageOffset[this.level] - 1); }
		this.updateSlots();
		this.selected = null;
		// The base list is indexed by on-screen slot, so the cursor's slot index is used here, not
		// the row index.
		if (this.items != null && this.cursorIndex[this.level] >= 0) {
			this.selected = (Entity) this.items.items[this.cursorIndex[this.level]];
		}
		this.updateSelection();
		if (this.upArrow != null) { this.upArrow.visible = this.rowCount > 1; }
		if (this.downArrow != null) { this.downArrow.visible = this.rowCount > 1; }
	}

	/**
	 * Slot i shows row pageOffset + i; widgets for slots past rowCount are hidden. Icons are also
	 * hidden for rows with sequence -1, and prices appear only at level 1.
	 */
	private final void updateSlots() {
		PetGame engine = (PetGame) GameEngine.instance;
		int coins = engine.getCoins();
		for (int i = 0; i < this.slotCount; ++i) {
			if (this.icons[i] != null) {
				if (this.pageOffset[this.level] + i < this.rowCount && this.rowTable[this.pageOffset[this.level] + i][1] >= 0) {
					this.icons[i].setSequence(this.rowTable[this.pageOffset[this.level] + i][1], 0, false);
					this.icons[i].visible = true;
				} else {
					this.icons[i].visible = false;
				}
			}
			if (this.labels[i] != null) {
				if (this.pageOffset[this.level] + i < this.rowCount) {
					this.labels[i].loadPage(this.rowTable[this.pageOffset[this.level] + i][0]);
					this.labels[i].visible = true;
				} else {
					this.labels[i].visible = false;
				}
			}
			if (this.rowBoxes[i] != null) {
				if (this.pageOffset[this.level] + i < this.rowCount) {
					this.rowBoxes[i].visible = true;
				} else {
					this.rowBoxes[i].visible = false;
				}
			}
			if (this.priceTexts[i] != null) {
				if (this.level == 1 && this.pageOffset[this.level] + i < this.rowCount) {
					int index = this.rowTable[this.pageOffset[this.level] + i][2];
					// Shows the absolute price. The two inserts at position 0 run in reverse
					// order, so the text begins with byte 126, then byte 32, then the number.
					this.priceTexts[i].setNumber(GameEngine.abs(GameData.ITEMS[index][2]), true);
					this.priceTexts[i].insertChar(0, (byte) 32);
					this.priceTexts[i].insertChar(0, (byte) 126);
					this.priceTexts[i].visible = true;
				} else {
					this.priceTexts[i].visible = false;
				}
			}
		}
		if (this.coinsText != null) {
			this.coinsText.setNumber(coins, true);
			this.coinsText.insertChar(0, (byte) 32);
			this.coinsText.insertChar(0, (byte) 126);
		}
	}

	/**
	 * mode is set here and by the other two panel methods. popupBox is shared by all three, and
	 * closing any panel returns to list mode 0.
	 */
	private final void setMessagePanel(boolean active) {
		if (active) {
			this.mode = 1;
		} else {
			this.mode = 0;
		}
		if (this.infoText != null) { this.infoText.visible = active; }
		if (this.messageOkText != null) { this.messageOkText.visible = active; }
		if (this.popupBox != null) { this.popupBox.visible = active; }
	}

	private final void showMessage(int textId) {
		byte[] text = GameEngine.getString(textId);
		// If the string lookup returns null, no panel opens and mode is unchanged.
		if (text != null) {
			this.setMessagePanel(true);
			if (this.infoText != null) { this.infoText.setText(text, true); }
		}
	}

	private final void setQuantityPanel(boolean active) {
		if (active) {
			this.mode = 2;
		} else {
			this.mode = 0;
		}
		if (this.quantityCaption != null) { this.quantityCaption.visible = active; }
		if (this.upMark != null) { this.upMark.visible = active; }
		if (this.downMark != null) { this.downMark.visible = active; }
		if (this.popupBox != null) { this.popupBox.visible = active; }
		if (this.quantityLabels != null) { this.quantityLabels.visible = active; }
		if (this.quantityText != null) { this.quantityText.visible = active; }
		if (this.sumLine != null) { this.sumLine.visible = active; }
		if (this.budgetText != null) { this.budgetText.visible = active; }
		if (this.totalCostText != null) { this.totalCostText.visible = active; }
		if (this.remainingText != null) { this.remainingText.visible = active; }
		if (this.cancelButton != null) { this.cancelButton.visible = active; }
		if (this.okButton != null) { this.okButton.visible = active; }
	}

	/**
	 * Example: budget 100 and unitCost 30 give maxUnits 3. At unitCount 3, the total is 90 and
	 * remaining is 10. upMark hides at maxUnits and downMark hides at 1.
	 */
	private final void updateCounter() {
		if (this.quantityText != null) { this.quantityText.setNumber(this.unitCount, false); }
		this.totalCost = this.unitCount * this.unitCost;
		this.remaining = this.budget - this.totalCost;
		if (this.totalCostText != null) { this.totalCostText.setNumber(this.totalCost, true); }
		if (this.remainingText != null) { this.remainingText.setNumber(this.remaining, true); }
		if (this.upMark != null) { this.upMark.visible = this.unitCount < this.maxUnits; }
		if (this.downMark != null) { this.downMark.visible = this.unitCount > 1; }
	}

	private final void setConfirmPanel(boolean active) {
		if (active) {
			this.mode = 3;
		} else {
			this.mode = 0;
		}
		if (this.question != null) { this.question.visible = active; }
		if (this.yesText != null) { this.yesText.visible = active; }
		if (this.noText != null) { this.noText.visible = active; }
		if (this.popupBox != null) { this.popupBox.visible = active; }
	}

	private final void openConfirmation() {
		this.setConfirmPanel(true);
		// Every confirmation opens with "yes" highlighted; updateYesNoLabels marks the highlighted
		// answer by setting filled.
		this.yesChosen = true;
		this.updateYesNoLabels();
	}

	private final void updateYesNoLabels() {
		if (this.yesText != null) { this.yesText.filled = this.yesChosen; }
		if (this.noText != null) { this.noText.filled = !this.yesChosen; }
	}

	/**
	 * Moves down within the page. From the last slot it scrolls one row, keeping the cursor at the
	 * bottom; on the last page it wraps to row 0. Example: 8 rows and 6 slots, cursor 5: offset 0
	 * goes to 1, then 2, then wraps to offset 0 and cursor 0.
	 */
	public final Entity selectNext() {
		this.selected = null;
		// Returns null when there are no slots or no rows.
		if (this.slotCount <= 0) { return this.selected; }
		if (this.rowCount <= 0) { return this.selected; }
		int next = this.cursorIndex[this.level] + 1;
		if (next >= this.slotCount) {
			if (this.pageOffset[this.level] < this.rowCount - this.slotCount) {
				++this.pageOffset[this.level];
				next = this.cursorIndex[this.level];
			} else {
				this.pageOffset[this.level] = 0;
				next = 0;
			}
			this.updateSlots();
		} else if (next >= this.rowCount) {
			next = 0;
		}
		this.cursorIndex[this.level] = next;
		if (this.items != null && this.cursorIndex[this.level] >= 0) {
			this.selected = (Entity) this.items.items[this.cursorIndex[this.level]];
		}
		return this.selected;
	}

	/**
	 * Mirror of selectNext. From slot 0 it scrolls up one row; at offset 0 it jumps to the last
	 * page with the cursor on the last slot (8 rows, 6 slots → offset 2, cursor 5, row 7). If all
	 * rows fit on one page, it jumps to the last row.
	 */
	public final Entity selectPrevious() {
		this.selected = null;
		if (this.slotCount <= 0) { return this.selected; }
		if (this.rowCount <= 0) { return this.selected; }
		int prev = this.cursorIndex[this.level] - 1;
		if (prev < 0) {
			if (this.pageOffset[this.level] > 0) {
				--this.pageOffset[this.level];
				prev = this.cursorIndex[this.level];
				this.updateSlots();
			} else if (this.rowCount > this.slotCount) {
				this.pageOffset[this.level] = this.rowCount - this.slotCount;
				prev = this.slotCount - 1;
				this.updateSlots();
			} else {
				prev = this.rowCount - 1;
			}
		}
		this.cursorIndex[this.level] = prev;
		if (this.items != null && this.cursorIndex[this.level] >= 0) {
			this.selected = (Entity) this.items.items[this.cursorIndex[this.level]];
		}
		return this.selected;
	}

	public final void updateSelection() {
		super.updateSelection();
		if (this.rowCount > 0) {
			// At level 1, string 113 is filled with the item's availability number and its label
			// text. With no rows, page 167 is shown instead.
			if (this.statusText != null && this.level == 1) {
				PetGame engine = (PetGame) GameEngine.instance;
				int row = this.cursorIndex[this.level] + this.pageOffset[this.level];
				byte[] format = GameEngine.getString(113);
				byte[] text = GameEngine.formatString(format, new byte[][]{GameEngine.intToString(engine.getAvailability(this.rowTable[row][2])), GameEngine.getString(this.rowTable[row][0])}, 2);
				this.statusText.setText(text, true);
			}
		} else if (this.statusText != null) {
			this.statusText.loadPage(167);
		}
	}

	public final void onShow() {
		// Redraws slot contents and coins before the base class shows the screen.
		this.updateSlots();
		super.onShow();
	}

	public final int open() {
		// Rebuilds the rows for the current level before the base class opens the screen.
		this.refresh();
		return super.open();
	}

	// Sprites are bound to fields by their layout id.
	public final boolean acceptSprite(Entity sprite) {
		int id = sprite.typeId;
		if (id == 3000) {
			this.coinsText = (TextField) sprite;
		} else if (id == 2102) {
			this.upArrow = sprite;
		} else if (id == 2103) {
			this.downArrow = sprite;
		} else if (id == 2500) {
			this.leftArrow = sprite;
		} else if (id == 2501) {
			this.statusText = (TextField) sprite;
		} else if (id == 4000) {
			this.popupBox = sprite;
		} else if (id == 4001) {
			this.infoText = (TextField) sprite;
		} else if (id == 4002) {
			this.messageOkText = (TextField) sprite;
			this.messageOkText.spanMode = true;
			this.messageOkText.filled = true;
		} else if (id == 4101) {
			this.quantityCaption = sprite;
		} else if (id == 4102) {
			this.upMark = sprite;
		} else if (id == 4103) {
			this.downMark = sprite;
		} else if (id == 4104) {
			this.quantityLabels = sprite;
		} else if (id == 4105) {
			this.quantityText = (TextField) sprite;
		} else if (id == 4106) {
			this.sumLine = (StyledShape) sprite;
			// Gives the sum line a fixed level value; rowBoxes get their own values below.
			this.sumLine.level = 3264000;
		} else if (id == 4107) {
			this.budgetText = (TextField) sprite;
		} else if (id == 4108) {
			this.totalCostText = (TextField) sprite;
		} else if (id == 4109) {
			this.remainingText = (TextField) sprite;
		} else if (id == 4110) {
			this.cancelButton = sprite;
		} else if (id == 4111) {
			this.okButton = sprite;
		} else if (id == 4201) {
			this.question = sprite;
		} else if (id == 4202) {
			this.yesText = (TextField) sprite;
			this.yesText.spanMode = true;
		} else if (id == 4203) {
			this.noText = (TextField) sprite;
			this.noText.spanMode = true;
		} else if (1000 <= id && id < 1006) {
			int idx = id - 1000;
			this.icons[idx] = (AnimatedSprite) sprite;
			// slotCount is the largest index plus one across all four slot ranges, whichever range
			// the id belongs to.
			if (idx + 1 > this.slotCount) { this.slotCount = idx + 1; }
		} else if (1100 <= id && id < 1106) {
			int idx = id - 1100;
			this.rowBoxes[idx] = (StyledShape) sprite;
			this.rowBoxes[idx].style = 6;
			this.rowBoxes[idx].level = 5463451;
			if (idx + 1 > this.slotCount) { this.slotCount = idx + 1; }
		} else if (1500 <= id && id < 1506) {
			int idx = id - 1500;
			this.labels[idx] = (TextField) sprite;
			if (idx + 1 > this.slotCount) { this.slotCount = idx + 1; }
		} else if (2000 <= id && id < 2006) {
			int idx = id - 2000;
			this.priceTexts[idx] = (TextField) sprite;
			if (idx + 1 > this.slotCount) { this.slotCount = idx + 1; }
		} else if (id == 5000 || id == 5001 || id == 5002) {
			((StyledShape) sprite).style = 5;
		}
		// Every sprite, bound or not, is also passed to the base class, whose result is returned.
		return super.acceptSprite(sprite);
	}

	// mode 0: list, 1: message, 2: quantity picker, 3: confirmation
	public final void handleInput() {
		PetGame engine = (PetGame) GameEngine.instance;
		// keys is a bit set, and each mask below groups several keys. Within a mode, the first
		// matching test wins, so one press triggers one action.
		int keys = engine.keysPressed;
		switch (this.mode) {
			case 0:
				break;
			case 1:
				if ((keys & 983072) != 0) { this.setMessagePanel(false); }
				return;
			case 2:
				// The count stays between 1 and maxUnits; presses beyond either end do nothing.
				if ((keys & 4100) != 0) {
					if (this.unitCount < this.maxUnits) {
						++this.unitCount;
						this.updateCounter();
					}
					return;
				}
				if ((keys & 8448) != 0) {
					if (this.unitCount > 1) {
						--this.unitCount;
						this.updateCounter();
					}
					return;
				}
				// Confirming keeps unitCount for the purchase that the confirmation panel carries
				// out.
				if ((keys & 589856) != 0) {
					this.setQuantityPanel(false);
					this.openConfirmation();
					return;
				}
				if ((keys & 393216) != 0) { this.setQuantityPanel(false); }
				return;
			case 3:
				if ((keys & 49232) != 0) {
					this.yesChosen = !this.yesChosen;
					this.updateYesNoLabels();
				} else if ((keys & 589856) != 0) {
					// Calls buyItem once per unit, counting unitCount down to 0. At most one goal
					// is completed. refresh then drops one-time items that are now owned.
					if (this.yesChosen) {
						while (this.unitCount > 0) {
							engine.buyItem(this.selectedItemId);
							--this.unitCount;
						}
						int slotId;
						if (!this.unlocked && (slotId = GameData.ITEMS[this.selectedItemId][7]) != 0) { this.unlocked = engine.completeGoal(slotId); }
						this.refresh();
					}
					this.setConfirmPanel(false);
				} else if ((keys & 393216) != 0) { this.setConfirmPanel(false); }
				return;
			default:
				// An unknown mode is reset to list mode, and the key is then handled as list
				// input.
				this.mode = 0;
				break;
		}
		if ((keys & 589856) != 0) {
			engine = (PetGame) GameEngine.instance;
			int row = this.cursorIndex[this.level] + this.pageOffset[this.level];
			// Entering a group starts at row 0. The level 0 cursor is kept, so going back returns
			// to the same category.
			if (this.level == 0) {
				++this.level;
				this.cursorIndex[this.level] = 0;
				this.pageOffset[this.level] = 0;
				this.groupId[this.level] = this.rowTable[row][2];
				this.refresh();
			} else if (this.items != null && row < this.rowCount) {
				this.selectedItemId = this.rowTable[row][2];
				// Already-owned one-time items give message 93, zero or negative prices give 186,
				// and too few coins give 94.
				if (GameData.ITEMS[this.selectedItemId][4] != 0 && engine.hasItemFlag(GameData.ITEMS[this.selectedItemId][4])) {
					this.showMessage(93);
					return;
				}
				this.unitCost = GameData.ITEMS[this.selectedItemId][2];
				if (this.unitCost <= 0) {
					this.showMessage(186);
					return;
				}
				if (engine.getCoins() < this.unitCost) {
					this.showMessage(94);
					return;
				}
				// One-time items allow a single unit and go straight to confirmation. Repeatable
				// items open the picker, where maxUnits is coins / unitCost (e.g. 250 / 30 = 8).
				this.maxUnits = 1;
				if (GameData.ITEMS[this.selectedItemId][4] == 0) { this.maxUnits = engine.getCoins() / this.unitCost; }
				this.unitCount = 1;
				if (GameData.ITEMS[this.selectedItemId][4] != 0) {
					this.openConfirmation();
				} else {
					this.budget = ((PetGame) GameEngine.instance).getCoins();
					this.setQuantityPanel(true);
					if (this.budgetText != null) { this.budgetText.setNumber(this.budget, true); }
					this.updateCounter();
				}
			}
		} else if ((keys & 393216) != 0 && this.level > 0) {
			--this.level;
			this.refresh();
		} else {
			super.handleInput();
		}
	}

	public final void onOption(int option) {
		PetGame engine = (PetGame) GameEngine.instance;
		switch (option) {
			default:
				break;
			case 1:
				// Redraws the slots so coinsText shows the new balance; every option also reaches
				// the base class.
				engine.addCoinBonus(1000);
				this.updateSlots();
		}
		super.onOption(option);
	}
}
