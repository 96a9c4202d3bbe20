package unnamed;

/**
 * A menu screen that presents a vertical list of slots.
 *
 * <p>SlotMenu manages an ordered list of selectable entries, each
 * backed by a child entity whose position marks the slot location
 * and whose {@code flags} field identifies the action associated
 * with that slot.  During initialization it collects all entities
 * flagged as selectable into an internal {@link NodeList} and
 * positions a cursor sprite (the "target") over the currently
 * selected entry.</p>
 *
 * <p>The menu handles standard navigation commands -- selecting the
 * next or previous entry, activating the current selection, and
 * exiting -- on every frame with a key pressed.  Some entries are hidden and removed
 * depending on the game state and on {@link PetGame#moreGamesMode}.</p>
 *
 * <p>For scene kind&nbsp;77 the menu also updates two description-text
 * controls as the selection changes.</p>
 */
public class SlotMenu extends Menu {
	/** Cursor sprite that tracks the position of the selected slot. */
	protected AnimatedSprite target;
	/** Ordered list of selectable child entities. */
	protected NodeList items;
	/** Currently selected entity in the items list. */
	protected Entity selected;
	/** Text control with type-id 200 (scene 77). */
	private TextField descriptionText;
	/** Text control with type-id 201 (scene 77). */
	private TextField languageText;
	
	
	/**
	 * Constructs a slot menu with the specified scene id.
	 *
	 * @param kind scene type identifier
	 */
	public SlotMenu(int kind) {
		super(kind);
	}
	
	/**
	 * Accepts a child entity during initialization.
	 * Flagged entities (flags &gt; 0) are appended to {@link #items}.
	 * An entity with a type-id of 100 is stored as the cursor target.
	 * For scene type 77, text-field controls with type-ids 200 and 201
	 * are captured for description display.
	 *
	 * @param entity child entity to accept
	 * @return the result of the superclass call
	 */
	public boolean acceptSprite(Entity entity) {
		// The superclass call comes first, and its result is returned unchanged whatever happens
		// below.
		boolean placed = super.acceptSprite(entity);
		// Only entities with positive flags are navigable. The flags value is the action later
		// passed to activate.
		if (entity.flags > 0) {
			if (items == null) {
				items = new NodeList();
			}
			int count = items.count;
			int index = 0;
			// This is a sorted insert by typeId. Using <= places an entity after existing ones
			// with the same typeId, so ties keep acceptance order.
			while (index < count) {
				Entity e = (Entity) items.items[index];
				if (e.typeId <= entity.typeId)
					++index;
				else
					break;
			}
			items.insertAt(index, entity);
		}
		// The entity with type-id 100 must be an AnimatedSprite, or the cast fails.
		if (entity.typeId == 100) {
			target = (AnimatedSprite) entity;
		}
		// The selection is reset on every call, so after loading it is the item with the lowest
		// typeId.
		if (items != null && items.count > 0) {
			selected = (Entity) items.items[0];
		} else {
			selected = null;
		}
		if (menuId == 77) {
			if (entity.typeId == 200) {
				descriptionText = (TextField) entity;
			} else if (entity.typeId == 201) {
				languageText = (TextField) entity;
			}
		}
		return placed;
	}
	
	/**
	 * Handles input for the slot menu on each frame with a key pressed.
	 * Processes navigation keys (previous/next), activation, and
	 * exit commands.
	 */
	public void handleInput() {
		PetGame game;
		int keys;
		// The checks run in this order, so when previous and next keys are both down, previous
		// wins.
		if (((keys = (game = (PetGame) GameEngine.instance).keysPressed) & 0x1004) != 0) {
			this.selectPrevious();
			this.updateSelection();
		} else if ((keys & 0x2100) != 0) {
			this.selectNext();
			this.updateSelection();
		} else if ((keys & 0x90020) != 0) {
			// Activation and back return before super.handleInput. Navigation still falls through
			// to it.
			if (this.selected != null) {
				this.activate(this.selected.flags);
				return;
			}
			// With nothing selected, -1 leaves the screen, except in scene 70 where the key is
			// ignored.
			if (this.menuId != 70) {
				this.activate(-1);
			}
			return;
		} else if ((keys & 0x60000) != 0) {
			// In scene 68, back asks question 37 instead of discarding the menu.
			if (this.menuId == 68) {
				game.showQuestion(37);
				return;
			} else {
				game.discardScene(this);
				return;
			}
		}
		super.handleInput();
	}
	
	/**
	 * Adjusts the slot list before delegating to the superclass,
	 * depending on scene type:
	 *
	 * <ul>
	 * <li>Scene 68 -- if the game is not initialized, the first entry
	 *     with flags==2 is hidden and removed and the following entries
	 *     are moved up to fill the gap.</li>
	 * <li>Scene 74 -- if the game is not enabled, the same removal is
	 *     done, and unflagged children with type-ids 2 to 5 are hidden
	 *     or moved up as well.</li>
	 * <li>Scene 77 -- loads page 5 into the text control when the saved
	 *     mode is 0, and selects the entry matching the current mode.</li>
	 * </ul>
	 *
	 * When {@link PetGame#moreGamesMode} is 0, the entry with flags==6
	 * is hidden and removed.  Updates the selection cursor before
	 * returning.
	 *
	 * @return the result of the superclass call
	 */
	public int open() {
		PetGame game = (PetGame) GameEngine.instance;
		// A value above -1 requests removal of the flags==2 entry. The same value is used later as
		// the type-id of unflagged children to hide when moreGamesMode is 0.
		int pivotIndex = -1;
		int lastMovedTypeId = -1;
		int i;
		if (this.menuId == 68) {
			if (!game.isInitialized()) {
				pivotIndex = 2;
			}
			game.playMusic();
		} else if (this.menuId == 74) {
			if (!game.enabled) {
				pivotIndex = 2;
				lastMovedTypeId = 5;
			}
		} else if (this.menuId == 77) {
			if (game.getSavedLanguage() == 0 && this.rightSoftkeyLabel != null) {
				((TextField) this.rightSoftkeyLabel).loadPage(5);
			}
			int count = (items != null) ? items.count : 0;
			for (i = 0; i < count; i++) {
				Entity entity;
				if ((entity = (Entity) items.items[i]) != null) {
					// If no entry's flags match the current language, the first-item default
					// stays.
					if (entity.flags == game.getLanguage()) {
						selected = entity;
						break;
					}
				}
			}
		}
		if (pivotIndex > -1) {
			Entity found = null;
			int foundIdx = -1;
			int shift = 0;
			int count = (items != null) ? items.count : 0;
			for (i = 0; i < count && found == null; i++) {
				Entity item;
				if ((item = (Entity) items.items[i]) != null) {
					if (item.flags == 2) {
						found = item;
						foundIdx = i;
					}
				}
			}
			if (found != null) {
				found.visible = false;
				// Removal shifts later entries down one index, so foundIdx now names the entry
				// that followed the removed one.
				items.removeAt(foundIdx);
				Entity previous;
				if ((previous = (Entity) items.items[foundIdx - 1]) != null)
					shift = found.y - previous.y;
				for (i = foundIdx; i < items.count; i++) {
					Entity item;
					if ((item = (Entity) items.items[i]) != null) {
						item.setPosition(item.x, item.y - shift);
					}
				}
				if (lastMovedTypeId > -1) {
					// Unflagged children with type-id 2 are hidden, and those from 3 to
					// lastMovedTypeId shift by the same gap, keeping them aligned with the moved
					// entries.
					for (i = 0; i < super.children.count; i++) {
						Entity item;
						if ((item = (Entity) super.children.items[i]) != null) {
							if ((item.typeId == 2) && (item.flags == 0)) {
								item.visible = false;
							} else if ((item.typeId > 2) && (item.typeId <= lastMovedTypeId) && (item.flags == 0)) {
								item.setPosition(item.x, item.y - shift);
							}
						}
					}
				}
			}
		}
		if (PetGame.moreGamesMode == 0) {
			int count = (items != null) ? items.count : 0;
			for (i = 0; i < count; i++) {
				Entity item;
				if ((item = (Entity) items.items[i]) != null) {
					if (item.flags == 6) {
						item.visible = false;
						// The loop stops after the first match because removeAt shifts the
						// remaining indices. The entries below are not moved up here.
						items.removeAt(i);
						break;
					}
				}
			}
			for (i = 0; i < super.children.count; i++) {
				Entity item;
				if ((item = (Entity) super.children.items[i]) != null) {
					if ((item.typeId == pivotIndex) && (item.flags == 0)) {
						item.visible = false;
					}
				}
			}
		}
		// This runs after all removals, so the cursor lands on the final selection before the
		// screen opens.
		this.updateSelection();
		return super.open();
	}
	
	/**
	 * Initializes the slot menu and hides the cursor target.
	 * The cursor is made visible again in {@link #update(int)}.
	 */
	public final void onInit() {
		super.onInit();
		if (this.target != null) {
			// The cursor stays hidden until the first update, after open has placed it.
			this.target.visible = false;
		}
	}
	
	/**
	 * Updates the slot menu for one time-slice.
	 * Makes the cursor target visible and delegates the update to
	 * the parent menu.
	 *
	 * @param delta elapsed time since the last update, in milliseconds
	 */
	public void update(int delta) {
		if (this.target != null) {
			this.target.visible = true;
		}
		super.update(delta);
	}
	
	/**
	 * Moves the cursor target to the position of the currently
	 * selected entity and, for scene type 77, updates the paired
	 * text controls with the correct description page indices.
	 */
	public void updateSelection() {
		Entity cursor;
		if ((cursor = this.selected) != null) {
			if (this.target != null)
				this.target.setPosition(cursor.x, cursor.y);
		}
		if (this.menuId == 77) {
			int descriptionPage = -1;
			int languagePage = -1;
			// Flags 1 to 5 map to description page 347 + flags and language page 342 + flags; for
			// example, flags 3 gives 350 and 345. Any other value passes -1 to both.
			switch (cursor.flags) {
				case 1:
					descriptionPage = 348;
					languagePage = 343;
					break;
				case 2:
					descriptionPage = 349;
					languagePage = 344;
					break;
				case 3:
					descriptionPage = 350;
					languagePage = 345;
					break;
				case 4:
					descriptionPage = 351;
					languagePage = 346;
					break;
				case 5:
					descriptionPage = 352;
					languagePage = 347;
					break;
				default:
					break;
			}
			if (this.descriptionText != null)
				this.descriptionText.loadPage(descriptionPage);
			if (this.languageText != null)
				this.languageText.loadPage(languagePage);
		}
	}
	
	/**
	 * Advances the selection to the next entry in the items list,
	 * wrapping around to the first entry if needed.
	 *
	 * @return the newly selected entity, or {@code null} if the
	 *         items list is empty
	 */
	public Entity selectNext() {
		if (items != null) {
			if (items.count <= 0)
				return null;
			// An indexOf result of -1 becomes 0 and selects the first entry. Moving past the last
			// entry wraps to 0.
			int index = items.indexOf(this.selected, 0) + 1;
			if (index == items.count) {
				index = 0;
			}
			this.selected = (Entity) items.items[index];
		}
		return this.selected;
	}
	
	/**
	 * Moves the selection to the previous entry in the items list,
	 * wrapping around to the last entry if needed.
	 *
	 * @return the newly selected entity, or {@code null} if the
	 *         items list is empty
	 */
	public Entity selectPrevious() {
		if (items != null) {
			if (items.count <= 0)
				return null;
			// Index 0 and a -1 result both fall below zero and wrap to the last entry.
			int index = items.indexOf(this.selected, 0) - 1;
			if (index <= -1) {
				index = items.count - 1;
			}
			this.selected = (Entity) items.items[index];
		}
		return this.selected;
	}
	
	/**
	 * Activates the entry identified by the given flags value.
	 * The action performed depends on the current scene type:
	 *
	 * <ul>
	 * <li>Scene 68 -- flag 1 shows menu 362 (directly when the game is
	 *     initialized, otherwise through command 38), flag 2 sends
	 *     command 61, flag 3 opens a selector screen (74), flag 4 opens
	 *     a slot menu (71), flag 5 opens a resource panel, and flag 6
	 *     either saves and shows menu 373 or checks for more games,
	 *     depending on {@link PetGame#moreGamesMode}.</li>
	 * <li>Scene 71 -- flags 1 and 2 open resource panels, and flag 3
	 *     opens a slot menu (70).</li>
	 * <li>Scene 77 -- any flag value sets the chosen mode, initializes
	 *     the game if no mode was saved before, and leaves this menu.</li>
	 * </ul>
	 *
	 * If the flags value is {@code -1}, this menu is discarded.
	 *
	 * @param flags action identifier from the selected entity
	 */
	public void activate(int flags) {
		// engine and the PetGame casts below are the same instance.
		GameEngine engine = GameEngine.instance;
		Menu next = null;
		switch (this.menuId) {
			case 68:
				PetGame game = (PetGame) GameEngine.instance;
				Menu selection = null;
				switch (flags) {
					case 1:
						if (game.isInitialized()) {
							game.showQuestion(362);
						} else {
							game.handleCommand(38, 362);
						}
						break;
					case 2:
						game.handleCommand(0, 61);
						break;
					case 3:
						selection = new SelectorScreen(74);
						break;
					case 4:
						selection = new SlotMenu(71);
						break;
					case 5:
						selection = new ResourcePanel(264, 11);
						break;
					case 6:
						if (PetGame.moreGamesMode == 2) {
							game.saveRecord();
							game.showQuestion(373);
						} else {
							game.checkMoreGames();
						}
						break;
				}
				// Flags 1, 2 and 6 act directly and leave next null, so no scene is pushed.
				next = selection;
				break;
			case 71:
				Menu submenu = null;
				switch (flags) {
					case 1:
						submenu = new ResourcePanel(262, 123);
						break;
					case 2:
						submenu = new ResourcePanel(263, 10);
						break;
					case 3:
						submenu = new SlotMenu(70);
						break;
				}
				next = submenu;
				break;
			case 77:
				PetGame game2;
				// The saved language is read before setLanguage, so initGame runs only when no
				// language was saved before this choice.
				int savedMode = (game2 = (PetGame) GameEngine.instance).getSavedLanguage();
				game2.setLanguage(flags);
				if (savedMode == 0)
					game2.initGame();
				game2.discardScene(this);
				next = null;
				break;
		}
		// -1 requests leaving this screen
		if (flags == -1) {
			engine.discardScene(this);
		}
		// The push comes after any discard. For flags -1, no case in 68 or 71 creates a screen, so
		// next stays null.
		if (next != null) {
			engine.pushScene(next);
		}
	}
}
