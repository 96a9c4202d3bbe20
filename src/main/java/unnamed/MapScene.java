/*
 * Shows a centered popup box with a message text and up to 16 option rows. Callers register
 * options with addItem before the layout loads. acceptSprite then binds text field 50 to the
 * message and fields 1..16 to registered options, rejecting fields whose option has no page. open
 * stacks the bound fields and centers the box. An active box answers only confirm and back,
 * discarding itself, while activate passes any value other than -1 to engine.handleCommand
 * together with kind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapScene extends SlotMenu {
    private TextField messageText;
    /**
     * itemSlots, itemPages and itemCommands are parallel arrays in addItem order; entry i matches
     * the layout field with typeId i + 1.
     */
    private TextField[] itemSlots = new TextField[16];
    private int itemCount;
    private int[] itemPages = new int[16];
    private int[] itemCommands = new int[16];
    /**
     * Rows marked true are skipped by selectNext and selectPrevious.
     */
    private boolean[] disabled = new boolean[16];
    private int textPage;
    private byte[] text;
    private int cellStride;
    private int maxWidth;
    /**
     * A page value of -1 removes the softkey label, 0 keeps it as is, and a value above 0 loads
     * that text page in open.
     */
    protected int leftSoftkeyPage;
    protected int rightSoftkeyPage;
    private int kind;
    protected boolean active;

    public MapScene(int kind, int textPage, byte[] data) {
    	super(75);
    	PetGame engine = (PetGame) GameEngine.instance;
        this.kind = kind;
        this.text = data;
        this.textPage = textPage;
        // Sizes are 12-bit fixed point. Addition binds tighter than the shift, so a line height of
        // 14 gives (14 + 2) << 12 = 65536.
        this.cellStride = engine.getTextRenderer().lineHeight + 2 << 12;
        this.leftSoftkeyPage = -1;
        this.rightSoftkeyPage = 0;
        this.clipped = false;
    }

    public final void addItem(int page, int command) {
        this.itemPages[this.itemCount] = page;
        this.itemCommands[this.itemCount] = command;
        ++this.itemCount;
        // Registering any option turns the left softkey from removed to kept.
        this.leftSoftkeyPage = 0;
    }

    public final void paintChildren(Graphics g) {
    	PetGame engine = (PetGame) GameEngine.instance;
        // Draws a frame 3 pixels outside the clip box on each side, converting fixed point to
        // pixels with >> 12.
        engine.drawFrame(g, (clip[0] >> 12) - 3, (clip[1] >> 12) - 3, (this.width >> 12) + 6, (this.height >> 12) + 6);
        super.paintChildren(g);
    }

    public final void activate(int flags) {
    	PetGame engine = (PetGame) GameEngine.instance;
        if (flags != -1) {
            engine.handleCommand(flags, this.kind);
        } else {
            super.activate(flags);
        }
    }

    public final boolean acceptSprite(Entity sprite) {
        // A null sprite is accepted without being passed to the base class.
        if (sprite == null) { return true; }
        boolean accepted = super.acceptSprite(sprite);
        if (sprite.typeId != 100) {
            boolean used = false;
            // Every sprite except typeId 100 is treated as a TextField.
            TextField field = (TextField) sprite;
            if (field.typeId == 50) {
                this.messageText = field;
                used = true;
                if (this.text != null) {
                    field.setText(this.text, false);
                } else {
                    field.loadPage(this.textPage);
                }
            } else if (field.typeId > 0 && field.typeId <= 16) {
                int idx = field.typeId - 1;
                if (this.itemPages[idx] > 0) {
                    this.itemSlots[idx] = field;
                    used = true;
                    field.flags = this.itemCommands[idx];
                    field.loadPage(this.itemPages[idx]);
                } else {
                    // A field for an option with no page is rejected, so the base result is
                    // overridden to false.
                    accepted = false;
                }
            }
            // maxWidth tracks the widest bound field; open uses it as the box width.
            if (used && field.offsetX > this.maxWidth) { this.maxWidth = field.offsetX; }
        }
        return accepted;
    }

    public final void reset() {
        // For kind 2000, a text that was already set is replaced by engine.getLastScript() on each
        // reset.
        if (this.kind == 2000 && this.messageText != null && this.text != null) {
            this.text = ((PetGame) GameEngine.instance).getLastScript();
            if (this.text != null) { this.messageText.setText(this.text, false); }
        }
        super.reset();
    }

    public final void handleInput() {
    	PetGame engine = (PetGame) GameEngine.instance;
        int keys = engine.keysPressed;
        // An active box consumes all input. Back shows help and then discards the scene; confirm
        // only discards it.
        if (this.active) {
            if ((keys & 393216) != 0) {
                engine.showHelp();
                engine.discardScene(this);
                return;
            }
            if ((keys & 589856) != 0) { engine.discardScene(this); return; }
            return;
        }
        super.handleInput();
    }

    // Stacks the rows vertically and centers the box on the screen.
    public final int open() {
        PetGame engine = (PetGame) GameEngine.instance;
        int totalHeight = 0;
        // Adds a 4-pixel margin (16384 >> 12 = 4) to the width.
        this.maxWidth += 16384;
        if (this.messageText != null) {
            this.messageText.setPosition(0, 0);
            this.messageText.offsetX = this.maxWidth;
            if (this.active) {
                // The message row is a fixed 319488 (78 pixels) tall when active, otherwise three
                // line strides.
                this.messageText.offsetY = 319488;
            } else {
                this.messageText.offsetY = this.cellStride * 3;
            }
            totalHeight += this.messageText.offsetY;
        }
        if (this.active) {
            this.leftSoftkeyPage = 13;
            this.rightSoftkeyPage = 35;
        }
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.itemSlots[i] != null) {
                // Each option row starts where the previous one ended, and its own offsetY is its
                // height.
                this.itemSlots[i].setPosition(0, totalHeight);
                this.itemSlots[i].offsetX = this.maxWidth;
                totalHeight += this.itemSlots[i].offsetY;
            }
        }
        totalHeight += 16384;
        // Centers the box. Example: a 240-pixel screen and a 100-pixel width give x = -((983040 -
        // 409600) >> 1) = -286720, i.e. 70 pixels in. setClip then covers the box from -x.
        this.setPosition(-((engine.screenWidth << 12) - this.maxWidth >> 1), -((engine.screenHeight << 12) - totalHeight >> 1));
        this.setClip(-this.x, -this.y, -this.x + this.maxWidth, -this.y + totalHeight);
        // Selection always starts on the first item.
        if (this.items != null && this.items.count > 0) {
            this.selected = (Entity) this.items.items[0];
            if (this.selected == null) { this.selected = (Entity) this.items.items[0]; }
            this.updateSelection();
        }
        if (this.leftSoftkeyLabel != null) {
            if (this.leftSoftkeyPage < 0) {
                this.leftSoftkeyLabel = null;
            } else if (this.leftSoftkeyPage > 0) {
                ((TextField) this.leftSoftkeyLabel).loadPage(this.leftSoftkeyPage);
            }
        }
        if (this.rightSoftkeyLabel != null) {
            if (this.rightSoftkeyPage < 0) {
                this.rightSoftkeyLabel = null;
            } else if (this.rightSoftkeyPage > 0) {
                ((TextField) this.rightSoftkeyLabel).loadPage(this.rightSoftkeyPage);
            }
        }
        return 0;
    }

    public final int close() {
        // Clearing the text and item count lets the scene be filled again with addItem.
        if (this.text != null) { this.text = null; }
        this.itemCount = 0;
        return super.close();
    }

    /**
     * Wraps from the last registered item to the first, otherwise steps through the base class. It
     * repeats while landing on a disabled row and stops once back at the starting index.
     */
    public final Entity selectNext() {
        int index = super.items.indexOf(this.selected, 0);
        do {
            if (super.items.indexOf(this.selected, 0) >= this.itemCount - 1) {
                this.selected = (Entity) super.items.items[0];
            } else {
                super.selectNext();
            }
        } while (super.items.indexOf(this.selected, 0) != index && this.disabled[super.items.indexOf(this.selected, 0)]);
        return this.selected;
    }

    public final Entity selectPrevious() {
        int index = super.items.indexOf(this.selected, 0);
        do {
            // Wraps back to item itemCount - 1 only when the base list holds more entries than
            // registered items; otherwise the base class handles the step.
            if (super.items.indexOf(this.selected, 0) == 0 && super.items.count > this.itemCount) {
                this.selected = (Entity) super.items.items[this.itemCount - 1];
            } else {
                super.selectPrevious();
            }
        } while (super.items.indexOf(this.selected, 0) != index && this.disabled[super.items.indexOf(this.selected, 0)]);
        return this.selected;
    }
}
