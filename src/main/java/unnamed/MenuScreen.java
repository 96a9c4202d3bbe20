package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends SlotMenu {
    private StyledShape leftSprite;
    private StyledShape rightSprite;
    // UI button overlays
    private TextField topButton;
    private TextField bottomButton;
    private TextField centerButton;
    private int timer;

    public MenuScreen() {
        super(68);
    }

    public final boolean acceptSprite(Entity entity) {
        PetGame pet = (PetGame) GameEngine.instance;
        switch(entity.typeId) {
            case 200:
                leftSprite = (StyledShape) entity;
                break;
            case 201:
                rightSprite = (StyledShape) entity;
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
                // Top button: owner name
                topButton = (TextField) entity;
                break;
            case 301:
                bottomButton = (TextField) entity;
                break;
            case 302:
                // Center button: pet name
                centerButton = (TextField) entity;
                break;
        }
        return super.acceptSprite(entity);
    }

    public final int getPriority(int action) {
        PetGame pet = (PetGame) GameEngine.instance;
        switch(action) {
            case 0:
                timer = super.getPriority(timer);
                if(timer >= 100) action = 9;
                break;
            case 29:
				// Two layered sprites built from the pet's stats, centered on leftSprite
                if(pet.isInitialized()) {
                    AnimatedSprite[] sprites = new AnimatedSprite[4];
                    int pet_stat_life = pet.getStat(0);
                    int pet_stat_eye = pet.getStat(1);
                    int pet_stat_mouth = pet.getStat(2);
                    int pet_stat_hair = pet.getStat(3);
					int spriteX = leftSprite.screenX + (leftSprite.offsetX >> 1);
					int spriteY = leftSprite.screenY + (leftSprite.offsetY >> 1);
                    int depth    = leftSprite.depth;
                    AnimatedSprite baseSprite = new AnimatedSprite();
					baseSprite.bankIndex = GameData.gridTable[1][pet_stat_eye][0];
					baseSprite.isReady(GameData.gridTable[0][pet_stat_life][0]);
					baseSprite.setDepth(depth);
					baseSprite.setSequence(2, 0, false);
					sprites[0] = baseSprite;
					AnimatedSprite overlaySprite = new AnimatedSprite();
					overlaySprite.bankIndex = GameData.gridTable[3][pet_stat_hair][0];
					overlaySprite.isReady(GameData.gridTable[2][pet_stat_life][0]);
					overlaySprite.setDepth(depth + 4096);
					overlaySprite.setSequence(pet_stat_mouth, 0, false);
					sprites[1] = overlaySprite;
					for(int i = 0; i < 2; i++) {
						if(sprites[i] != null) {
							sprites[i].setPosition(spriteX, spriteY);
							addChild(sprites[i]);
						}
					}
                }
                action = 39;
                break;
            case 59:
				// Sprite chosen by the pet's counters, placed at the bottom center of rightSprite
                if(pet.isInitialized()) {
					AnimatedSprite counterSprite = new AnimatedSprite();
					int firstCounter = pet.getCounter(0);
					int secondCounter = pet.getCounter(1);
					counterSprite.paletteIndex = 0;
					counterSprite.bankIndex = GameData.stageTable[firstCounter][secondCounter + 2][0];
					counterSprite.isReady(GameData.stageTable[firstCounter][1][0]);
					addChild(counterSprite);
					counterSprite.setSequence(1, 0, false);
					counterSprite.setPosition(rightSprite.x + (rightSprite.offsetX >> 1), rightSprite.y + rightSprite.offsetY);
                }
                action = 69;
                break;
            default:
                action += 5;
                if(action > 100) action = 100;
                break;
        }
        return action;
    }

    public final int getOriginX() {
        boolean init = ((PetGame) GameEngine.instance).isInitialized();
		PetGame pet = (PetGame) GameEngine.instance;
		if(init) {

			if(topButton != null) {
				topButton.setText(pet.getOwnerName(), false);
			}
			if(centerButton != null) {
				centerButton.setText(pet.getName(), false);
			}
		}
		if(topButton != null) {
			topButton.visible = init;
		}

		if(bottomButton != null) {
			bottomButton.visible = init;
		}
        return super.getOriginX();
    }

    public final void paintLayer(Graphics g, int layer) {
        PetGame pet = (PetGame) GameEngine.instance;
        pet.drawScene(g, layer);
        super.paintLayer(g, layer);
    }
}
