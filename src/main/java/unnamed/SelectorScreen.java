/*
 * Runs a menu with two toggles and a sound test. As the layout loads, acceptSprite binds the text
 * sprites that show each toggle's state. Selecting a slot runs handleSelection, which toggles game
 * flags 1 and 2 or opens or closes screens. The two option slots either play the next sound or
 * switch a play-all mode, which update then advances one sound at a time.
 */
package unnamed;

public final class SelectorScreen extends SlotMenu {
  private TextField[] onOffTexts = new TextField[2];
  private int soundIndex = -1;
  private boolean playingAll;

  public SelectorScreen(int param) {
    super(74);
    this.addSlot(1, GameData.OPTION_NEXT_SOUND);
    this.addSlot(2, GameData.OPTION_PLAY_ALL_SOUNDS);
  }

  private final void handleSelection() {
    PetGame game = (PetGame) GameEngine.instance;
    // Slot flags 1 to 5 map to cases 0 to 4. Cases 0 and 1 use onOffTexts, so acceptSprite must
    // have bound them first.
    switch (this.selected.flags - 1) {
      case 0:
        if (game.hasFlag(1)) {
          this.onOffTexts[0].loadPage(17);
          game.clearFlag(1);
          game.stopMusic();
        } else {
          this.onOffTexts[0].loadPage(16);
          game.setFlag(1);
          // Turning flag 1 on plays music while game.inMenu is set, and plays sound 0 otherwise.
          if (game.inMenu) {
            game.playMusic();
          } else {
            game.playSound(0);
          }
        }
        break;
      case 1:
        if (game.hasFlag(2)) {
          this.onOffTexts[1].loadPage(17);
          game.clearFlag(2);
        } else {
          this.onOffTexts[1].loadPage(16);
          game.setFlag(2);
          game.vibrate();
        }
        break;
      case 2:
        break;
      case 3:
        // Case 3 opens menu 77 on top of this screen, and case 4 removes this screen.
        game.pushScene(new SlotMenu(77));
        break;
      case 4:
        game.discardScene(this);
      default:
    }
  }

  /**
   * In play-all mode, a sound is tried each frame before the base update runs.
   */
  public final void update(int delta) {
    if (this.playingAll) {
      this.playNextSound();
    }

    super.update(delta);
  }

  public final boolean acceptSprite(Entity sprite) {
    if (sprite != null) {
      int id = sprite.typeId;
      PetGame game = (PetGame) GameEngine.instance;
      if (this.menuId == 74) {
        if (id == 2001) {
          this.onOffTexts[0] = (TextField) sprite;
          // The page is 16 when the flag is set and 17 when it is clear, matching the pages that
          // handleSelection loads when toggling.
          this.onOffTexts[0].loadPage(17 - (game.hasFlag(1) ? 1 : 0));
        }

        if (id == 2002) {
          this.onOffTexts[1] = (TextField) sprite;
          this.onOffTexts[1].loadPage(17 - (game.hasFlag(2) ? 1 : 0));
          // The second toggle's text is hidden when game.enabled is false.
          if (!game.enabled) {
            this.onOffTexts[1].visible = false;
          }
        }

        // The sprite with type 100 becomes the menu's target. Every sprite, including null, is
        // still passed to the base class.
        if (sprite.typeId == 100) {
          super.target = (AnimatedSprite) sprite;
        }
      }
    }

    return super.acceptSprite(sprite);
  }

  /**
   * Each of the three key masks triggers the same selection handling, and this happens before
   * super.handleInput processes the keys.
   */
  public final void handleInput() {
    PetGame game = (PetGame) GameEngine.instance;
    int keys = game.keysPressed;
    if ((keys & 589856) != 0) {
      this.handleSelection();
    } else if ((keys & 16400) != 0) {
      this.handleSelection();
    } else if ((keys & 32832) != 0) {
      this.handleSelection();
    }

    super.handleInput();
  }

  private final void playNextSound() {
    PetGame game = (PetGame) GameEngine.instance;
    SoundManager manager = game.getSound();
    // Does nothing while an effect is still playing, so play-all mode moves on only after the
    // current sound ends.
    if (!manager.isEffectPlaying()) {
      int count = manager.getCount();
      if (count <= 0) {
        this.playingAll = false;
        return;
      }

      int soundId;
      // Steps soundIndex around the list and skips ids of -1 and id 93. Play-all stops instead of
      // looping when id 93 is the only sound.
      do {
        ++this.soundIndex;
        if (this.soundIndex >= count) {
          this.soundIndex = 0;
        }

        soundId = manager.getSoundId(this.soundIndex);
        if (soundId != -1 && soundId == 93) {
          if (count <= 1) {
            this.playingAll = false;
            return;
          }

          soundId = -1;
        }
      } while (soundId == -1);

      manager.play(soundId);
      // Play-all ends after the last index has played. With count 3, the sequence starting from -1
      // plays indexes 0, 1 and 2 and then stops.
      if (this.soundIndex + 1 >= count) {
        this.playingAll = false;
      }
    }
  }

  /**
   * Option 1 plays a single sound and cancels play-all. Option 2 turns play-all on or off, and
   * playback starts on the next update.
   */
  public final void onOption(int index) {
    switch (index) {
      case 1:
        this.playingAll = false;
        this.playNextSound();
        break;
      case 2:
        this.playingAll = !this.playingAll;
    }

    super.onOption(index);
  }
}
