/*
 * A slot menu (SlotMenu id 68) whose content depends on whether the current PetGame is
 * initialized. acceptSprite keeps the two portraits and three text fields. Load stages 29 and 59
 * read those portraits, so acceptSprite must have seen them first. open fills in the names.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends SlotMenu {
    private StyledShape ownerPortrait;
    private StyledShape petPortrait;
    // Name texts and their caption
    private TextField petNameText;
    private TextField familyCaption;
    private TextField ownerNameText;
    private int progress;

    public MenuScreen() {
        super(68);
    }

    /**
     * Casts by type id, so ids 200 to 202 must be StyledShapes and 300 to 302 TextFields. 202 is
     * shown only once the pet is initialized, 400 only before. Every entity, matched or not, still
     * goes to SlotMenu.
     */
    public final boolean acceptSprite(Entity entity) {
        PetGame pet = (PetGame) GameEngine.instance;
        switch(entity.typeId) {
            case 200:
                ownerPortrait = (StyledShape) entity;
                break;
            case 201:
                petPortrait = (StyledShape) entity;
                break;
            case 202: {
                StyledShape shape = (StyledShape) entity;
                shape.style = 8;
                entity.visible = pet.isInitialized();
                break;
            }
            case 400:
                entity.visible = !pet.isInitialized();
                break;
            case 300:
                // Pet name
                petNameText = (TextField) entity;
                break;
            case 301:
                familyCaption = (TextField) entity;
                break;
            case 302:
                // Owner name
                ownerNameText = (TextField) entity;
                break;
        }
        return super.acceptSprite(entity);
    }

    /**
     * Each call takes a stage and returns the next. Stage 0 stays 0 until SlotMenu's progress
     * reaches 100, then jumps to 9. The default adds 5, so 9, 14, 19, 24 lead to 29, which returns
     * 39. Then 44 to 59 returns 69, and 74 up to 104 is capped at 100.
     */
    public final int load(int stage) {
        PetGame pet = (PetGame) GameEngine.instance;
        switch(stage) {
            case 0:
                progress = super.load(progress);
                if(progress >= 100) stage = 9;
                break;
            case 29:
				// Two layered sprites built from the owner's looks, centered on ownerPortrait
                if(pet.isInitialized()) {
                    AnimatedSprite[] sprites = new AnimatedSprite[4];
                    int gender = pet.getOwnerLook(0);
                    int clothes = pet.getOwnerLook(1);
                    int hairStyle = pet.getOwnerLook(2);
                    int hairColour = pet.getOwnerLook(3);
					// Halving the shape's offsets centres both sprites in the portrait.
					int spriteX = ownerPortrait.screenX + (ownerPortrait.offsetX >> 1);
					int spriteY = ownerPortrait.screenY + (ownerPortrait.offsetY >> 1);
                    int depth    = ownerPortrait.depth;
                    AnimatedSprite baseSprite = new AnimatedSprite();
					// Each sprite gets its bank index before its sheet is loaded; in SpriteSheet a
					// bank index above 0 picks a colour variant image.
					baseSprite.bankIndex = GameData.ownerLookTable[1][clothes][0];
					baseSprite.loadSheet(GameData.ownerLookTable[0][gender][0]);
					baseSprite.setDepth(depth);
					baseSprite.setSequence(2, 0, false);
					sprites[0] = baseSprite;
					AnimatedSprite overlaySprite = new AnimatedSprite();
					overlaySprite.bankIndex = GameData.ownerLookTable[3][hairColour][0];
					overlaySprite.loadSheet(GameData.ownerLookTable[2][gender][0]);
					// The overlay's depth is 4096 above the base's, so the two layers keep a fixed
					// order.
					overlaySprite.setDepth(depth + 4096);
					overlaySprite.setSequence(hairStyle, 0, false);
					sprites[1] = overlaySprite;
					for(int i = 0; i < 2; i++) {
						if(sprites[i] != null) {
							sprites[i].setPosition(spriteX, spriteY);
							addChild(sprites[i]);
						}
					}
                }
                stage = 39;
                break;
            case 59:
				// Sprite chosen by the pet's looks, placed at the bottom center of petPortrait
                if(pet.isInitialized()) {
					AnimatedSprite counterSprite = new AnimatedSprite();
					int firstCounter = pet.getPetLook(0);
					int secondCounter = pet.getPetLook(1);
					counterSprite.paletteIndex = 0;
					counterSprite.bankIndex = GameData.petLookTable[firstCounter][secondCounter + 2][0];
					counterSprite.loadSheet(GameData.petLookTable[firstCounter][1][0]);
					addChild(counterSprite);
					counterSprite.setSequence(1, 0, false);
					// Horizontal centre and bottom edge of petPortrait, taken from x and y rather
					// than screenX and screenY.
					counterSprite.setPosition(petPortrait.x + (petPortrait.offsetX >> 1), petPortrait.y + petPortrait.offsetY);
                }
                stage = 69;
                break;
            default:
                stage += 5;
                if(stage > 100) stage = 100;
                break;
        }
        return stage;
    }

    public final int open() {
        // Names are written only for an initialized pet. Visibility is set every time, so a menu
        // with no pet hides them.
        boolean init = ((PetGame) GameEngine.instance).isInitialized();
		PetGame pet = (PetGame) GameEngine.instance;
		if(init) {

			if(petNameText != null) {
				petNameText.setText(pet.getPetName(), false);
			}
			if(ownerNameText != null) {
				ownerNameText.setText(pet.getOwnerName(), false);
			}
		}
		if(petNameText != null) {
			petNameText.visible = init;
		}

		if(familyCaption != null) {
			familyCaption.visible = init;
		}
        return super.open();
    }

    public final void paintLoading(Graphics g, int layer) {
        PetGame pet = (PetGame) GameEngine.instance;
        // The scene is drawn first so SlotMenu's loading layer lies on top.
        pet.drawScene(g, layer);
        super.paintLoading(g, layer);
    }
}
