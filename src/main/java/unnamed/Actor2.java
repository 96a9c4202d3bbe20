/*
 * Runs a two-page info screen. One page shows the pet's sprite and name, with text built from its
 * current action and four goal slots. The other shows the owner's layered body and hair sprites
 * and name, with stage titles and a coin count. acceptSprite collects the screen's widgets by
 * typeId and builds the pet page once the name field arrives. load is a step function that builds
 * the owner and pet sprites. handleInput switches pages, using which arrow is visible as the
 * record of the current page.
 */
package unnamed;

public final class Actor2 extends Menu {

    /**
     * Created in load step 0x50; shown only on the pet page.
     */
    private AnimatedSprite petSprite;

    /**
     * Set by acceptSprite; its box centres both the pet and owner sprites, so it must be accepted
     * before load steps 0x3c and 0x50 run.
     */
    private StyledShape portraitArea;
    private TextField view;
    private TextField panel;

    /**
     * The arrows double as the page flag: downArrow visible means the pet page is showing, upArrow
     * visible means the owner page is.
     */
    private AnimatedSprite upArrow;
    private AnimatedSprite downArrow;
    /**
     * Four slots, but only 0 (body) and 1 (hair) are filled; every loop over all four skips the
     * null ones.
     */
    private AnimatedSprite[] ownerSprites;
    /**
     * Progress fed back into super.load across repeated calls in state 0, kept apart from the
     * state the caller passes.
     */
    private int loadProgress;

    public Actor2() {
        super(0x45);
        ownerSprites = new AnimatedSprite[4];
    }

    /**
     * Each widget is null-checked, so this works with any subset of them accepted so far.
     */
    private void showPetPage() {
        PetGame gameState = (PetGame) GameEngine.instance;

        if (downArrow != null && upArrow != null) {
            downArrow.visible = true;
            upArrow.visible = false;
        }

        for (int i = 0; i < 4; i++) {
            if (ownerSprites[i] != null) {
                ownerSprites[i].visible = false;
            }
        }

        if (petSprite != null) {
            petSprite.visible = true;
        }

        if (view != null) {
            view.setText(gameState.getPetName(), false);
        }

        if (panel != null) {
            // Slots for the template: 0 pet name, 1 action text, 2 to 5 the goal slots; any slot
            // not filled stays null.
            byte[][] parts = new byte[6][];

            int currentAction = gameState.getCurrentAction();

            for (int i = 1; i < 6; i++) {
                parts[i] = null;
            }

            parts[0] = gameState.getPetName();

            byte[] template;
            // A positive action id doubles as the string id of its text and selects template 272;
            // zero or less selects 274 and leaves slot 1 null.
            if (currentAction > 0) {
                template = GameEngine.getString(272);
                parts[1] = GameEngine.getString(currentAction);
            } else {
                template = GameEngine.getString(274);
            }

            // the 4 goal slots
            byte[][] itemParts = new byte[1][];
            // itemParts is one shared slot, overwritten for each goal; each formatString call uses
            // it before the next goal rewrites it.
            for (int i = 0; i < 4; i++) {
                // A slot packs a group above bit 16 and goal bits below, e.g. 0x00010014 gives
                // group 1 and goal bits 0x14.
                int packed = gameState.getGoalSlot(i);
                int group = packed >> 16;
                int goalBits = packed & 0xFFFF;

                // index of the highest set bit of the low 16 bits
                int bit = -1;
                int mask = goalBits;
                // For 0x14 (binary 10100) the loop runs five times, leaving bit 4; zero goal bits
                // leave -1 and the slot stays null.
                while (mask != 0) {
                    bit++;
                    mask >>= 1;
                }

                if (bit >= 0) {
                    // goalNames is indexed by bit then group; groups 0 and 1 wrap the name in
                    // template 275 or 276, groups 2 and 3 use it bare, and any other group leaves
                    // the slot null.
                    switch (group) {
                        case 0:
                            byte[] itemTemplate = GameEngine.getString(275);
                            itemParts[0] = GameEngine.getString(GameData.goalNames[bit][group]);
                            parts[i + 2] = GameEngine.formatString(itemTemplate, itemParts, 1);
                            break;
                        case 1:
                            byte[] toyTemplate = GameEngine.getString(276);
                            itemParts[0] = GameEngine.getString(GameData.goalNames[bit][group]);
                            parts[i + 2] = GameEngine.formatString(toyTemplate, itemParts, 1);
                            break;
                        case 2:
                        case 3:
                            parts[i + 2] = GameEngine.getString(GameData.goalNames[bit][group]);
                            break;
                    }
                }
            }

            // When formatting yields null the panel keeps its previous text.
            byte[] result = GameEngine.formatString(template, parts, 6);

            if (result != null) {
                panel.setText(result, true);
            }
        }
    }

    @Override
    public final int open() {
        return super.open();
    }

    @Override
    public final int close() {
        return super.close();
    }

    /**
     * The caller passes the current state and gets the next one back. State 0 feeds loadProgress
     * to the base loader and, once it reaches 100, moves to 0x32 if the game is initialized and to
     * 0x60 otherwise. 0x3c builds the owner sprites and hands on to 0x50, which builds the pet and
     * hands on to 0x60.
     */
    @Override
    public final int load(int state) {
        PetGame gs = (PetGame) GameEngine.instance;
        switch (state) {
            case 0:
                loadProgress = super.load(loadProgress);
                if (loadProgress >= 100) {
                    if (gs.isInitialized()) {
                        return 0x32;
                    }
                    return 0x60;
                }
                // Below 100 the state stays 0, so the next call loads more.
                break;
            case 0x3c:
                int gender = gs.getOwnerLook(0);
                int clothes = gs.getOwnerLook(1);
                int hairStyle = gs.getOwnerLook(2);
                int hairColour = gs.getOwnerLook(3);

                // Positions and sizes are fixed point with 12 fractional bits; halving the size
                // gives the centre of the portrait box.
                int centerX = portraitArea.screenX + (portraitArea.offsetX >> 1);
                int centerY = portraitArea.screenY + (portraitArea.offsetY >> 1);
                int depth = portraitArea.depth;

                AnimatedSprite body = new AnimatedSprite();
                // bankIndex must be set before loadSheet, which passes it to SpriteSheet.load; the
                // clothes row gives the bank and the gender row gives the sheet.
                body.bankIndex = GameData.ownerLookTable[1][clothes][0];
                body.loadSheet(GameData.ownerLookTable[0][gender][0]);
                body.setDepth(depth);
                // The body's sequence follows the current mood through PetGame.moodFrame.
                body.setSequence(PetGame.moodFrame(gs.getMood()), 0, false);
                ownerSprites[0] = body;


                AnimatedSprite hair = new AnimatedSprite();
                hair.bankIndex = GameData.ownerLookTable[3][hairColour][0];
                hair.loadSheet(GameData.ownerLookTable[2][gender][0]);
                // A depth 4096 higher sorts the hair after the body in the ascending depth sort,
                // so it is painted over it.
                hair.setDepth(depth + 4096);
                hair.setSequence(hairStyle, 0, false);
                ownerSprites[1] = hair;


                // Added hidden; they become visible only when the owner page opens.
                for (int i = 0; i < 2; i++) {
                    if (ownerSprites[i] != null) {
                        ownerSprites[i].setPosition(centerX, centerY);
                        addChild(ownerSprites[i]);
                        ownerSprites[i].visible = false;
                    }
                }

                return 0x50;

            case 0x50:
                petSprite = new AnimatedSprite();
                if (petSprite != null) {
                    int species = gs.getPetLook(0);
                    int colour = gs.getPetLook(1);

                    // Palette and bank are set before loadSheet because it reads both; column 1 of
                    // the species row gives the sheet and column colour+2 the bank.
                    petSprite.paletteIndex = 0;
                    petSprite.bankIndex = GameData.petLookTable[species][colour + 2][0];
                    petSprite.loadSheet(GameData.petLookTable[species][1][0]);

                    addChild(petSprite);

                    // offsetY holds the frame height set during loadSheet, so the pet sits half
                    // its height below the portrait centre.
                    petSprite.setPosition(portraitArea.screenX + (portraitArea.offsetX >> 1),
                            portraitArea.screenY + (portraitArea.offsetY >> 1) + (petSprite.offsetY >> 1));
                }
                return 0x60;

            default:
                // Other states climb by 2 per call and stop at 100, e.g. 97, 99, 100, 100.
                state += 2;
                if (state > 100) {
                    state = 100;
                }
                return state;
        }
        return state;
    }


    /**
     * Each entity is cast to the type its id implies. Every entity, known or not, is still passed
     * to super.acceptSprite, whose result is returned.
     */
    @Override
    public final boolean acceptSprite(Entity entity) {
        if (entity != null) {
            switch (entity.typeId) {
                case 0x25e: // 606
                    downArrow = (AnimatedSprite) entity;
                    // The pet page is shown first, so the down arrow starts visible.
                    downArrow.visible = true;
                    break;

                case 0x25d: // 605
                    upArrow = (AnimatedSprite) entity;
                    break;

                case 0x25a: // 602
                    portraitArea = (StyledShape) entity;
                    break;

                // This shape is only restyled, not kept.
                case 0x25f: // 607
                    ((StyledShape) entity).style = 5;
                    break;

                case 0x258: // 600
                    panel = (TextField) entity;
                    break;

                case 0x25b: // 603
                    view = (TextField) entity;
                    // If panel has not been accepted yet, this call fills only the name and the
                    // panel text waits for a later showPetPage.
                    showPetPage();
                    break;
            }
        }
        return super.acceptSprite(entity);
    }

    /**
     * Only the first matching pair of key bits acts: one pair closes the scene, one shows the pet
     * page, one shows the owner page. A page key always returns without reaching
     * super.handleInput, even when it changes nothing.
     */
    @Override
    public final void handleInput() {
        PetGame gs = (PetGame) GameEngine.instance;
        int input = gs.keysPressed;

        if ((input & 0x20000) != 0 || (input & 0x40000) != 0) {
            gs.discardScene(this);
            return;
        }

        if ((input & 0x1000) != 0 || (input & 0x4) != 0) {
            // Acts only while the owner page is showing.
            if (upArrow.visible) {
                showPetPage();
            }
            return;
        }

        if ((input & 0x2000) != 0 || (input & 0x100) != 0) {
            // Acts only while the pet page is showing; the steps mirror showPetPage for the owner.
            if (downArrow.visible) {
                if (downArrow != null && upArrow != null) {
                    downArrow.visible = false;
                    upArrow.visible = true;
                }

                if (petSprite != null) {
                    petSprite.visible = false;
                }

                for (int i = 0; i < 4; i++) {
                    if (ownerSprites[i] != null) {
                        ownerSprites[i].visible = true;
                    }
                }

                if (view != null) {
                    view.setText(gs.getOwnerName(), false);
                }

                if (panel != null) {
                    // Slots: 0 current stage title, 1 next stage title, 2 the coin count as text.
                    byte[][] args = new byte[3][];

                    int stage = gs.getStage();
                    args[0] = null;
                    args[1] = null;

                    int stageTitle = GameData.titleTable[stage][0];
                    // A title id of zero or less leaves its slot null.
                    if (stageTitle > 0) {
                        args[0] = GameEngine.getString(stageTitle);
                    }

                    // Reads the row after the current stage, so stage must be below the last row
                    // of titleTable; a titled next stage selects template 273, otherwise 202 is
                    // used.
                    int nextStageTitle = GameData.titleTable[stage + 1][0];
                    byte[] template;
                    if (nextStageTitle > 0) {
                        template = GameEngine.getString(273);
                        args[1] = GameEngine.getString(nextStageTitle);
                    } else {
                        template = GameEngine.getString(202);
                    }

                    args[2] = GameEngine.intToString(gs.getCoins());

                    byte[] result = GameEngine.formatString(template, args, 3);
                    if (result != null) {
                        panel.setText(result, false);
                    }
                }
            }
            return;
        }


        super.handleInput();
    }
}
