package unnamed;

public final class ChoiceScreen extends SlotMenu {
	private AnimatedSprite[] slots = new AnimatedSprite[6];
	private StyledShape[] toggles = new StyledShape[6];
	private TextField[] labels = new TextField[6];
	private TextField[] buttons = new TextField[6];
	private Entity upArrow;
	private Entity downArrow;
	private Entity leftArrow;
	private TextField statusText;
	private TextField titleText;
	private Entity selector;
	private TextField infoText;
	private TextField detailText;
	private Entity minusButton;
	private Entity plusButton;
	private Entity maxButton;
	private Entity resetButton;
	private TextField confirmText;
	private StyledShape progressBar;
	private TextField costText;
	private TextField countText;
	private TextField totalText;
	private Entity cancelButton;
	private Entity okButton;
	private Entity modeButton;
	private TextField yesText;
	private TextField noText;
	private int slotCount;
	private int[][] slotTable = new int[23][3];
	private int visibleCount;
	private int[] cursorIndex = new int[2];
	private int[] pageOffset = new int[2];
	private int[] groupId = new int[2];
	private int level;
	private int mode;
	private int selectedItemId;
	private int unitCost;
	private int maxUnits;
	private int unitCount;
	private int budget;
	private int totalCost;
	private int remaining;
	private boolean quantityMode;
	private boolean unlocked;

	public ChoiceScreen(int kind) {
		super(76);
		addSlot(1, GameData.startLevel);
	}

	private final void addSlot(int kind, int label, int id) {
		if (this.visibleCount >= 23) { return; }
		this.slotTable[this.visibleCount][0] = label;
		this.slotTable[this.visibleCount][1] = kind;
		this.slotTable[this.visibleCount][2] = id;
		++this.visibleCount;
	}

	// Level 0 lists the groups, level 1 the entries of the chosen group.
	private final void refresh() {
		PetGame engine = (PetGame) GameEngine.instance;
		this.visibleCount = 0;

		if (this.level == 0) {
			for (int i = 0; i < 4 && GameData.CATEGORIES[i][0] >= 0; ++i) {
				this.addSlot(GameData.CATEGORIES[i][0], GameData.CATEGORIES[i][1], GameData.CATEGORIES[i][1]);
			}
			if (this.leftArrow != null) { ((Entity) this.leftArrow).visible = false; }
			if (this.statusText != null) { ((Entity) this.statusText).visible = false; }
			if (this.titleText != null) { ((Entity) this.titleText).visible = false; }
		} else {
			for (int i = 0; i < 23; ++i) {
				if (GameData.ITEMS[i][1] != this.groupId[this.level] || GameData.ITEMS[i][2] == 0) { continue; }
				int decoration = -1;
				if (GameData.ITEMS[i][4] != 0) {
					if (engine.hasTrickFlag(GameData.ITEMS[i][4])) { continue; }
					int slotId = GameData.ITEMS[i][7];
					if (slotId != 0 && (this.unlocked || !engine.hasTrickSlot(slotId))) { continue; }
				} else {
					int count = engine.getSlot(GameData.ITEMS[i][5]);
					if (count > 0) { decoration = 8; }
				}
				this.addSlot(decoration, GameData.ITEMS[i][0], i);
			}
			if (this.leftArrow != null) { ((Entity) this.leftArrow).visible = true; }
			if (this.statusText != null) { ((Entity) this.statusText).visible = true; }
			if (this.titleText != null) { ((Entity) this.titleText).visible = true; }
		}

		// a bought one-time item leaves the list: the cursor stays on the rows that are left
		if (this.pageOffset[this.level] > 0 && this.pageOffset[this.level] > this.visibleCount - this.slotCount) { this.pageOffset[this.level] = Math.max(0, this.visibleCount - this.slotCount); }
		if (this.cursorIndex[this.level] > 0 && this.cursorIndex[this.level] + this.pageOffset[this.level] >= this.visibleCount) { this.cursorIndex[this.level] = Math.max(0, this.visibleCount - this.pageOffset[this.level] - 1); }
		this.updateSlots();
		this.selected = null;
		if (this.items != null && this.cursorIndex[this.level] >= 0) {
			this.selected = (Entity) this.items.items[this.cursorIndex[this.level]];
		}
		this.updateSelection();
		if (this.upArrow != null) { ((Entity) this.upArrow).visible = this.visibleCount > 1; }
		if (this.downArrow != null) { ((Entity) this.downArrow).visible = this.visibleCount > 1; }
	}

	private final void updateSlots() {
		PetGame engine = (PetGame) GameEngine.instance;
		int energy = engine.getEnergy();
		for (int i = 0; i < this.slotCount; ++i) {
			if (this.slots[i] != null) {
				if (this.pageOffset[this.level] + i < this.visibleCount && this.slotTable[this.pageOffset[this.level] + i][1] >= 0) {
					this.slots[i].setSequence(this.slotTable[this.pageOffset[this.level] + i][1], 0, false);
					((Entity) this.slots[i]).visible = true;
				} else {
					((Entity) this.slots[i]).visible = false;
				}
			}
			if (this.labels[i] != null) {
				if (this.pageOffset[this.level] + i < this.visibleCount) {
					this.labels[i].loadPage(this.slotTable[this.pageOffset[this.level] + i][0]);
					((Entity) this.labels[i]).visible = true;
				} else {
					((Entity) this.labels[i]).visible = false;
				}
			}
			if (this.toggles[i] != null) {
				if (this.pageOffset[this.level] + i < this.visibleCount) {
					((Entity) this.toggles[i]).visible = true;
				} else {
					((Entity) this.toggles[i]).visible = false;
				}
			}
			if (this.buttons[i] != null) {
				if (this.level == 1 && this.pageOffset[this.level] + i < this.visibleCount) {
					int index = this.slotTable[this.pageOffset[this.level] + i][2];
					this.buttons[i].setNumber(GameEngine.abs(GameData.ITEMS[index][2]), true);
					this.buttons[i].insertChar(0, (byte) 32);
					this.buttons[i].insertChar(0, (byte) 126);
					((Entity) this.buttons[i]).visible = true;
				} else {
					((Entity) this.buttons[i]).visible = false;
				}
			}
		}
		if (this.titleText != null) {
			this.titleText.setNumber(energy, true);
			this.titleText.insertChar(0, (byte) 32);
			this.titleText.insertChar(0, (byte) 126);
		}
	}

	private final void setPanelOne(boolean active) {
		if (active) {
			this.mode = 1;
		} else {
			this.mode = 0;
		}
		if (this.infoText != null) { ((Entity) this.infoText).visible = active; }
		if (this.detailText != null) { ((Entity) this.detailText).visible = active; }
		if (this.selector != null) { ((Entity) this.selector).visible = active; }
	}

	private final void openItem(int textId) {
		byte[] text = GameEngine.getString(textId);
		if (text != null) {
			this.setPanelOne(true);
			if (this.infoText != null) { this.infoText.setText(text, true); }
		}
	}

	private final void setPanelTwo(boolean active) {
		if (active) {
			this.mode = 2;
		} else {
			this.mode = 0;
		}
		if (this.minusButton != null) { ((Entity) this.minusButton).visible = active; }
		if (this.plusButton != null) { ((Entity) this.plusButton).visible = active; }
		if (this.maxButton != null) { ((Entity) this.maxButton).visible = active; }
		if (this.selector != null) { ((Entity) this.selector).visible = active; }
		if (this.resetButton != null) { ((Entity) this.resetButton).visible = active; }
		if (this.confirmText != null) { ((Entity) this.confirmText).visible = active; }
		if (this.progressBar != null) { ((Entity) this.progressBar).visible = active; }
		if (this.costText != null) { ((Entity) this.costText).visible = active; }
		if (this.countText != null) { ((Entity) this.countText).visible = active; }
		if (this.totalText != null) { ((Entity) this.totalText).visible = active; }
		if (this.cancelButton != null) { ((Entity) this.cancelButton).visible = active; }
		if (this.okButton != null) { ((Entity) this.okButton).visible = active; }
	}

	private final void updateCounter() {
		if (this.confirmText != null) { this.confirmText.setNumber(this.unitCount, false); }
		this.totalCost = this.unitCount * this.unitCost;
		this.remaining = this.budget - this.totalCost;
		if (this.countText != null) { this.countText.setNumber(this.totalCost, true); }
		if (this.totalText != null) { this.totalText.setNumber(this.remaining, true); }
		if (this.plusButton != null) { ((Entity) this.plusButton).visible = this.unitCount < this.maxUnits; }
		if (this.maxButton != null) { ((Entity) this.maxButton).visible = this.unitCount > 1; }
	}

	private final void setPanelThree(boolean active) {
		if (active) {
			this.mode = 3;
		} else {
			this.mode = 0;
		}
		if (this.modeButton != null) { ((Entity) this.modeButton).visible = active; }
		if (this.yesText != null) { ((Entity) this.yesText).visible = active; }
		if (this.noText != null) { ((Entity) this.noText).visible = active; }
		if (this.selector != null) { ((Entity) this.selector).visible = active; }
	}

	private final void enterQuantityMode() {
		this.setPanelThree(true);
		this.quantityMode = true;
		this.updateModeLabels();
	}

	private final void updateModeLabels() {
		if (this.yesText != null) { this.yesText.filled = this.quantityMode; }
		if (this.noText != null) { this.noText.filled = !this.quantityMode; }
	}

	public final Entity selectNext() {
		this.selected = null;
		if (this.slotCount <= 0) { return this.selected; }
		if (this.visibleCount <= 0) { return this.selected; }
		int next = this.cursorIndex[this.level] + 1;
		if (next >= this.slotCount) {
			if (this.pageOffset[this.level] < this.visibleCount - this.slotCount) {
				++this.pageOffset[this.level];
				next = this.cursorIndex[this.level];
			} else {
				this.pageOffset[this.level] = 0;
				next = 0;
			}
			this.updateSlots();
		} else if (next >= this.visibleCount) {
			next = 0;
		}
		this.cursorIndex[this.level] = next;
		if (this.items != null && this.cursorIndex[this.level] >= 0) {
			this.selected = (Entity) this.items.items[this.cursorIndex[this.level]];
		}
		return this.selected;
	}

	public final Entity selectPrevious() {
		this.selected = null;
		if (this.slotCount <= 0) { return this.selected; }
		if (this.visibleCount <= 0) { return this.selected; }
		int prev = this.cursorIndex[this.level] - 1;
		if (prev < 0) {
			if (this.pageOffset[this.level] > 0) {
				--this.pageOffset[this.level];
				prev = this.cursorIndex[this.level];
				this.updateSlots();
			} else if (this.visibleCount > this.slotCount) {
				this.pageOffset[this.level] = this.visibleCount - this.slotCount;
				prev = this.slotCount - 1;
				this.updateSlots();
			} else {
				prev = this.visibleCount - 1;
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
		if (this.visibleCount > 0) {
			if (this.statusText != null && this.level == 1) {
				PetGame engine = (PetGame) GameEngine.instance;
				int row = this.cursorIndex[this.level] + this.pageOffset[this.level];
				byte[] format = GameEngine.getString(113);
				byte[] text = GameEngine.formatString(format, new byte[][]{GameEngine.intToString(engine.getAvailability(this.slotTable[row][2])), GameEngine.getString(this.slotTable[row][0])}, 2);
				this.statusText.setText(text, true);
			}
		} else if (this.statusText != null) {
			this.statusText.loadPage(167);
		}
	}

	public final void onShow() {
		this.updateSlots();
		super.onShow();
	}

	public final int getOriginX() {
		this.refresh();
		return super.getOriginX();
	}

	// Sprites are bound to fields by their layout id.
	public final boolean acceptSprite(Entity sprite) {
		int id = sprite.typeId;
		if (id == 3000) {
			this.titleText = (TextField) sprite;
		} else if (id == 2102) {
			this.upArrow = sprite;
		} else if (id == 2103) {
			this.downArrow = sprite;
		} else if (id == 2500) {
			this.leftArrow = sprite;
		} else if (id == 2501) {
			this.statusText = (TextField) sprite;
		} else if (id == 4000) {
			this.selector = sprite;
		} else if (id == 4001) {
			this.infoText = (TextField) sprite;
		} else if (id == 4002) {
			this.detailText = (TextField) sprite;
			this.detailText.spanMode = true;
			this.detailText.filled = true;
		} else if (id == 4101) {
			this.minusButton = sprite;
		} else if (id == 4102) {
			this.plusButton = sprite;
		} else if (id == 4103) {
			this.maxButton = sprite;
		} else if (id == 4104) {
			this.resetButton = sprite;
		} else if (id == 4105) {
			this.confirmText = (TextField) sprite;
		} else if (id == 4106) {
			this.progressBar = (StyledShape) sprite;
			this.progressBar.level = 3264000;
		} else if (id == 4107) {
			this.costText = (TextField) sprite;
		} else if (id == 4108) {
			this.countText = (TextField) sprite;
		} else if (id == 4109) {
			this.totalText = (TextField) sprite;
		} else if (id == 4110) {
			this.cancelButton = sprite;
		} else if (id == 4111) {
			this.okButton = sprite;
		} else if (id == 4201) {
			this.modeButton = sprite;
		} else if (id == 4202) {
			this.yesText = (TextField) sprite;
			this.yesText.spanMode = true;
		} else if (id == 4203) {
			this.noText = (TextField) sprite;
			this.noText.spanMode = true;
		} else if (1000 <= id && id < 1006) {
			int idx = id - 1000;
			this.slots[idx] = (AnimatedSprite) sprite;
			if (idx + 1 > this.slotCount) { this.slotCount = idx + 1; }
		} else if (1100 <= id && id < 1106) {
			int idx = id - 1100;
			this.toggles[idx] = (StyledShape) sprite;
			this.toggles[idx].style = 6;
			this.toggles[idx].level = 5463451;
			if (idx + 1 > this.slotCount) { this.slotCount = idx + 1; }
		} else if (1500 <= id && id < 1506) {
			int idx = id - 1500;
			this.labels[idx] = (TextField) sprite;
			if (idx + 1 > this.slotCount) { this.slotCount = idx + 1; }
		} else if (2000 <= id && id < 2006) {
			int idx = id - 2000;
			this.buttons[idx] = (TextField) sprite;
			if (idx + 1 > this.slotCount) { this.slotCount = idx + 1; }
		} else if (id == 5000 || id == 5001 || id == 5002) {
			((StyledShape) sprite).style = 5;
		}
		return super.acceptSprite(sprite);
	}

	// mode 0: list, 1: message, 2: quantity picker, 3: confirmation
	public final void onReset() {
		PetGame engine = (PetGame) GameEngine.instance;
		int diff = engine.keysPressed;
		switch (this.mode) {
			case 0:
				break;
			case 1:
				if ((diff & 983072) != 0) { this.setPanelOne(false); }
				return;
			case 2:
				if ((diff & 4100) != 0) {
					if (this.unitCount < this.maxUnits) {
						++this.unitCount;
						this.updateCounter();
					}
					return;
				}
				if ((diff & 8448) != 0) {
					if (this.unitCount > 1) {
						--this.unitCount;
						this.updateCounter();
					}
					return;
				}
				if ((diff & 589856) != 0) {
					this.setPanelTwo(false);
					this.enterQuantityMode();
					return;
				}
				if ((diff & 393216) != 0) { this.setPanelTwo(false); }
				return;
			case 3:
				if ((diff & 49232) != 0) {
					this.quantityMode = !this.quantityMode;
					this.updateModeLabels();
				} else if ((diff & 589856) != 0) {
					if (this.quantityMode) {
						while (this.unitCount > 0) {
							engine.setSelection(this.selectedItemId);
							--this.unitCount;
						}
						int slotId;
						if (!this.unlocked && (slotId = GameData.ITEMS[this.selectedItemId][7]) != 0) { this.unlocked = engine.removeTrickSlot(slotId); }
						this.refresh();
					}
					this.setPanelThree(false);
				} else if ((diff & 393216) != 0) { this.setPanelThree(false); }
				return;
			default:
				this.mode = 0;
				break;
		}
		if ((diff & 589856) != 0) {
			engine = (PetGame) GameEngine.instance;
			int row = this.cursorIndex[this.level] + this.pageOffset[this.level];
			if (this.level == 0) {
				++this.level;
				this.cursorIndex[this.level] = 0;
				this.pageOffset[this.level] = 0;
				this.groupId[this.level] = this.slotTable[row][2];
				this.refresh();
			} else if (this.items != null && row < this.visibleCount) {
				this.selectedItemId = this.slotTable[row][2];
				if (GameData.ITEMS[this.selectedItemId][4] != 0 && engine.hasTrickFlag(GameData.ITEMS[this.selectedItemId][4])) {
					this.openItem(93);
					return;
				}
				this.unitCost = GameData.ITEMS[this.selectedItemId][2];
				if (this.unitCost <= 0) {
					this.openItem(186);
					return;
				}
				if (engine.getEnergy() < this.unitCost) {
					this.openItem(94);
					return;
				}
				this.maxUnits = 1;
				if (GameData.ITEMS[this.selectedItemId][4] == 0) { this.maxUnits = engine.getEnergy() / this.unitCost; }
				this.unitCount = 1;
				if (GameData.ITEMS[this.selectedItemId][4] != 0) {
					this.enterQuantityMode();
				} else {
					this.budget = ((PetGame) GameEngine.instance).getEnergy();
					this.setPanelTwo(true);
					if (this.costText != null) { this.costText.setNumber(this.budget, true); }
					this.updateCounter();
				}
			}
		} else if ((diff & 393216) != 0 && this.level > 0) {
			--this.level;
			this.refresh();
		} else {
			super.onReset();
		}
	}

	public final void onOption(int option) {
		PetGame engine = (PetGame) GameEngine.instance;
		switch (option) {
			default:
				break;
			case 1:
				engine.addEnergyBonus(1000);
				this.updateSlots();
		}
		super.onOption(option);
	}
}
