/*
 * Menu scene that pages through a string resource inside a text box taken from its layout.
 * acceptSprite picks out the title, the text box and two arrow sprites by type id. open loads the
 * string and runs a measuring pass that fills current with where the first page stops. A stack of
 * page start offsets lets input page forward, by pushing current, or back, by popping, and
 * paintChildren draws the page that starts at the top offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ResourcePanel extends Menu {

	private int					resourceId, titlePage;
	private TextRenderer				textRenderer;
	private byte[]					data;
	/**
	 * Start offsets of the pages shown so far; entry 0 is the start of the string, and the array
	 * doubles when paging forward fills it.
	 */
	private int[]					history = new int[16];
	private int historyIndex, historyDepth;
	private TextField				titleText;
	private StyledShape				textBox;
	private AnimatedSprite downArrow, upArrow;
	private int						total, current;

	public ResourcePanel(int resourceId, int titlePage) {
		super(73);
		this.resourceId = resourceId;
		this.titlePage = titlePage;
		total = current = historyIndex = 0;
		history[historyIndex] = 0;
		historyDepth = 1;
	}

	/**
	 * Each arrow is optional: down shows while text remains past the current page, up while an
	 * earlier page exists.
	 */
	private final void updateScrollButtons() {
		if (null != downArrow)
			downArrow.visible = (current < total) ? true : false;
		
		if (null != upArrow)
			upArrow.visible = (historyIndex > 0) ? true : false;
		
	}

	/**
	 * Measuring pass with no Graphics; its return value becomes the start offset of the next page,
	 * and box positions are shifted down by 12 bits first.
	 */
	private final void refreshView() {
		if (	null != textRenderer
		&&		null != textBox
		&&		null != data)
			current = textRenderer.drawText(	null,
									textBox.screenX >> 12,
									textBox.screenY >> 12,
									textBox.offsetX >> 12,
									textBox.offsetY >> 12,
									257,
									data,
									history[historyIndex],
									0,
									-1,
									true,
									null);
	}

	/**
	 * The base Menu handling runs first, and its result is returned unchanged.
	 */
	public final boolean acceptSprite(Entity e) {
		int typeId = e.typeId;
		boolean retval = super.acceptSprite(e);

		switch (typeId) {
			case 7000:
				titleText = (TextField) e;
				titleText.loadPage(titlePage);
				titleText.visible = true;
				break;

			case 7001:
				textBox = (StyledShape) e;
				textBox.visible = false;
				break;

			case 7005:
				downArrow = (AnimatedSprite) e;
				break;

			case 7004:
				upArrow = (AnimatedSprite) e;
				break;

		}
		return retval;
	}

	public final void handleInput() {
		GameEngine engine = GameEngine.instance;
		int keys = engine.keysPressed;
		// One key group closes the scene, another pages back, another pages forward, and every
		// other key goes to Menu.
		if (0 != (keys & 0x60000)) {
			engine.discardScene(this);
		} else if (0 != (keys & 0x1004)) {
			if (historyIndex != 0) {
				historyIndex--;
				refreshView();
				updateScrollButtons();
			}
		} else if (0 != (keys & 0x2100)) {
			if (current != total) {
				// The copy takes historyIndex entries, which are exactly the filled ones before
				// the new slot.
				if (++historyIndex == history.length) {
					int[] longer = new int[history.length * 2];
					System.arraycopy(history, 0, longer, 0, historyIndex);
					history = longer;
				}
				if (historyIndex > historyDepth - 1)
					historyDepth = historyIndex + 1;
				
				// The end of the page just shown becomes the start of the new one, and refreshView
				// then measures where that page ends.
				history[historyIndex] = current;
				refreshView();
				updateScrollButtons();
			}
		}	else
			super.handleInput();
	}

	public final void paintChildren(Graphics graphics) {
		super.paintChildren(graphics);
		if (null != textRenderer && null != data && null != textBox) {
				textRenderer.drawText(	graphics,
								textBox.screenX >> 12,
								textBox.screenY >> 12,
								textBox.offsetX >> 12,
								textBox.offsetY >> 12,
								257,
								data,
								history[historyIndex],
								0,
								-1,
								false,
								null);
		}

	}

	/**
	 * Without data, total and current stay 0, so neither arrow shows.
	 */
	public final int open() {
		GameEngine game = GameEngine.instance;
		data = GameEngine.getString(resourceId);
		textRenderer = game.textRenderer;

		if (null != data) {
			total = GameEngine.stringLength(data);
			refreshView();
			if (current < total)
				historyDepth = 2;
			
		}
		updateScrollButtons();
		return super.open();
	}

}
