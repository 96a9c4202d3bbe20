package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ResourcePanel extends Menu {

	private int					resourceId, mode;
	private TextRenderer				map;
	private byte[]					data;
	private int[]					history = new int[16];
	private int historyIndex, historyDepth;
	private TextField				cursor;
	private StyledShape				selection;
	private AnimatedSprite upButton, downButton;
	private int						total, current;

	public ResourcePanel(int resourceId, int mode) {
		super(73);
		this.resourceId = resourceId;
		this.mode = mode;
		total = current = historyIndex = 0;
		history[historyIndex] = 0;
		historyDepth = 1;
	}

	private final void updateScrollButtons() {
		if (null != upButton)
			upButton.visible = (current < total) ? true : false;
		
		if (null != downButton)
			downButton.visible = (historyIndex > 0) ? true : false;
		
	}

	private final void refreshView() {
		if (	null != map
		&&		null != selection
		&&		null != data)
			current = map.drawText(	null,
									selection.screenX >> 12,
									selection.screenY >> 12,
									selection.offsetX >> 12,
									selection.offsetY >> 12,
									257,
									data,
									history[historyIndex],
									0,
									-1,
									true,
									null);
	}

	public final boolean acceptSprite(Entity e) {
		int typeId = e.typeId;
		boolean retval = super.acceptSprite(e);

		switch (typeId) {
			case 7000:
				cursor = (TextField) e;
				cursor.loadPage(mode);
				cursor.visible = true;
				break;

			case 7001:
				selection = (StyledShape) e;
				selection.visible = false;
				break;

			case 7005:
				upButton = (AnimatedSprite) e;
				break;

			case 7004:
				downButton = (AnimatedSprite) e;
				break;

		}
		return retval;
	}

	public final void onReset() {
		GameEngine engine = GameEngine.instance;
		int keys = engine.keysPressed;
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
				if (++historyIndex == history.length) {
					int[] longer = new int[history.length * 2];
					System.arraycopy(history, 0, longer, 0, historyIndex);
					history = longer;
				}
				if (historyIndex > historyDepth - 1)
					historyDepth = historyIndex + 1;
				
				history[historyIndex] = current;
				refreshView();
				updateScrollButtons();
			}
		}	else
			super.onReset();
	}

	public final void paintChildren(Graphics graphics) {
		super.paintChildren(graphics);
		if (null != map && null != data && null != selection) {
				map.drawText(	graphics,
								selection.screenX >> 12,
								selection.screenY >> 12,
								selection.offsetX >> 12,
								selection.offsetY >> 12,
								257,
								data,
								history[historyIndex],
								0,
								-1,
								false,
								null);
		}

	}

	public final int getOriginX() {
		GameEngine game = (PetGame) GameEngine.instance;
		data = GameEngine.getString(resourceId);
		map = game.mapLayer;

		if (null != data) {
			total = GameEngine.stringLength(data);
			refreshView();
			if (current < total)
				historyDepth = 2;
			
		}
		updateScrollButtons();
		return super.getOriginX();
	}

}
