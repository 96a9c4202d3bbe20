package unnamed;

public final class Actor2 extends Menu {

    private AnimatedSprite idleSprite;

    private StyledShape level;
    private TextField view;
    private TextField panel;

    private AnimatedSprite forwardSprite;
    private AnimatedSprite backSprite;
    private AnimatedSprite[] sprites;
    private int counter;

    public Actor2() {
        super(0x45);
        sprites = new AnimatedSprite[4];
    }

    private void updateLayout() {
        PetGame gameState = (PetGame) GameEngine.instance;

        if (backSprite != null && forwardSprite != null) {
            backSprite.visible = true;
            forwardSprite.visible = false;
        }

        for (int i = 0; i < 4; i++) {
            if (sprites[i] != null) {
                sprites[i].visible = false;
            }
        }

        if (idleSprite != null) {
            idleSprite.visible = true;
        }

        if (view != null) {
            view.setText(gameState.getOwnerName(), false);
        }

        if (panel != null) {
            PetGame gs = (PetGame) GameEngine.instance;

            byte[][] parts = new byte[6][];

            int currentAction = gs.getCurrentAction();

            for (int i = 1; i < 6; i++) {
                parts[i] = null;
            }

            parts[0] = gs.getOwnerName();

            byte[] template;
            if (currentAction > 0) {
                template = GameEngine.getString(272);
                parts[1] = GameEngine.getString(currentAction);
            } else {
                template = GameEngine.getString(274);
            }

            // 4 слота
            byte[][] itemParts = new byte[1][];
            for (int i = 0; i < 4; i++) {
                int packed = gs.getTrickSlot(i);
                int resourceIndex = packed >> 16;
                int configIndex = packed & 0xFFFF;

                // index of the highest set bit of the low 16 bits
                int itemId = -1;
                int mask = configIndex;
                while (mask != 0) {
                    itemId++;
                    mask >>= 1;
                }

                if (itemId >= 0) {
                    switch (resourceIndex) {
                        case 0:
                            byte[] weapTemplate = GameEngine.getString(275);
                            itemParts[0] = GameEngine.getString(GameData.itemTable[itemId][resourceIndex]);
                            parts[i + 2] = GameEngine.formatString(weapTemplate, itemParts, 1);
                            break;
                        case 1:
                            byte[] eggTemplate = GameEngine.getString(276);
                            itemParts[0] = GameEngine.getString(GameData.itemTable[itemId][resourceIndex]);
                            parts[i + 2] = GameEngine.formatString(eggTemplate, itemParts, 1);
                            break;
                        case 2:
                        case 3:
                            parts[i + 2] = GameEngine.getString(GameData.itemTable[itemId][resourceIndex]);
                            break;
                    }
                }
            }

            byte[] result = GameEngine.formatString(template, parts, 6);

            if (result != null) {
                panel.setText(result, true);
            }
        }
    }

    @Override
    public final int getOriginX() {
        return super.getOriginX();
    }

    @Override
    public final int tick() {
        return super.tick();
    }

    @Override
    public final int getPriority(int state) {
        PetGame gs = (PetGame) GameEngine.instance;
        switch (state) {
            case 0:
                counter = super.getPriority(counter);
                if (counter >= 100) {
                    if (gs.isInitialized()) {
                        return 0x32;
                    }
                    return 0x60;
                }
                break;
            case 0x3c:
                int skin = gs.getStat(0);
                int hairStyle = gs.getStat(1);
                int headType = gs.getStat(2);
                int bodyType = gs.getStat(3);

                int centerX = level.screenX + (level.offsetX >> 1);
                int centerY = level.screenY + (level.offsetY >> 1);
                int depth = level.depth;

                AnimatedSprite avatar = new AnimatedSprite();
                avatar.bankIndex = GameData.gridTable[1][hairStyle][0];
                avatar.isReady(GameData.gridTable[0][skin][0]);
                avatar.setDepth(depth);
                avatar.setSequence(PetGame.moodFrame(gs.getMoney()), 0, false);
                sprites[0] = avatar;


                AnimatedSprite head = new AnimatedSprite();
                head.bankIndex = GameData.gridTable[3][bodyType][0];
                head.isReady(GameData.gridTable[2][skin][0]);
                head.setDepth(depth + 4096);
                head.setSequence(headType, 0, false);
                sprites[1] = head;


                for (int i = 0; i < 2; i++) {
                    if (sprites[i] != null) {
                        sprites[i].setPosition(centerX, centerY);
                        addChild(sprites[i]);
                        sprites[i].visible = false;
                    }
                }

                return 0x50;

            case 0x50:
                idleSprite = new AnimatedSprite();
                if (idleSprite != null) {
                    int eyes = gs.getCounter(0);
                    int brows = gs.getCounter(1);

                    idleSprite.paletteIndex = 0;
                    idleSprite.bankIndex = GameData.stageTable[eyes][brows + 2][0];
                    idleSprite.isReady(GameData.stageTable[eyes][1][0]);

                    addChild(idleSprite);

                    idleSprite.setPosition(level.screenX + (level.offsetX >> 1),
                            level.screenY + (level.offsetY >> 1) + (idleSprite.offsetY >> 1));
                }
                return 0x60;

            default:
                state += 2;
                if (state > 100) {
                    state = 100;
                }
                return state;
        }
        return state;
    }


    @Override
    public final boolean acceptSprite(Entity entity) {
        if (entity != null) {
            switch (entity.typeId) {
                case 0x25e: // 606
                    backSprite = (AnimatedSprite) entity;
                    backSprite.visible = true;
                    break;

                case 0x25d: // 605
                    forwardSprite = (AnimatedSprite) entity;
                    break;

                case 0x25a: // 602
                    level = (StyledShape) entity;
                    break;

                case 0x25f: // 607
                    ((StyledShape) entity).style = 5;
                    break;

                case 0x258: // 600
                    panel = (TextField) entity;
                    break;

                case 0x25b: // 603
                    view = (TextField) entity;
                    updateLayout();
                    break;
            }
        }
        return super.acceptSprite(entity);
    }

    @Override
    public final void onReset() {
        PetGame gs = (PetGame) GameEngine.instance;
        int input = gs.keysPressed;

        if ((input & 0x20000) != 0 || (input & 0x40000) != 0) {
            gs.discardScene(this);
            return;
        }

        if ((input & 0x1000) != 0 || (input & 0x4) != 0) {
            if (forwardSprite.visible) {
                updateLayout();
            }
            return;
        }

        if ((input & 0x2000) != 0 || (input & 0x100) != 0) {
            if (backSprite.visible) {
                PetGame gs2 = (PetGame) GameEngine.instance;

                if (backSprite != null && forwardSprite != null) {
                    backSprite.visible = false;
                    forwardSprite.visible = true;
                }

                if (idleSprite != null) {
                    idleSprite.visible = false;
                }

                for (int i = 0; i < 4; i++) {
                    if (sprites[i] != null) {
                        sprites[i].visible = true;
                    }
                }

                if (view != null) {
                    view.setText(gs2.getName(), false);
                }

                if (panel != null) {
                    PetGame gs3 = (PetGame) GameEngine.instance;

                    byte[][] args = new byte[3][];

                    int levelIdx = gs3.getStage();
                    args[0] = null;
                    args[1] = null;

                    int requiredStage = GameData.titleTable[levelIdx][0];
                    if (requiredStage > 0) {
                        args[0] = GameEngine.getString(requiredStage);
                    }

                    int currentStage = GameData.titleTable[levelIdx + 1][0];
                    byte[] template;
                    if (currentStage > 0) {
                        template = GameEngine.getString(273);
                        args[1] = GameEngine.getString(currentStage);
                    } else {
                        template = GameEngine.getString(202);
                    }

                    args[2] = GameEngine.intToString(gs3.getEnergy());

                    byte[] result = GameEngine.formatString(template, args, 3);
                    if (result != null) {
                        panel.setText(result, false);
                    }
                }
            }
            return;
        }


        super.onReset();
    }
}
