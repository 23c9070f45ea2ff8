import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Quest log with main and side tabs; state 1 shows the list, state 2 the selected quest's details.
 */
public final class TaskScreen extends SettingsPage {

	private byte state;

	private byte tabIndex;

	private Quest[] tasks;
	private String[] tabNames = { "主线任务", "支线任务" };
	private Image titleImage;
	private FoodGrid listView;
	private TextPanel detailPanel;
	private ScreenManager manager;

	private byte listTop, itemHeight, marginX;

	private short panelY, panelHeight, panelWidth; // quest list panel
	private byte inset;
	private short listWidth;

	public TaskScreen(ScreenManager paramScreenManager) {
		manager = paramScreenManager;

		titleImage = Draw.loadImage(titleImage, "/sys/uitoptitle07.png");

		tabIndex = 0;
		listTop = (byte) (topGap + scaleSmallHeight( 5));
		itemHeight = (byte) paddedSizeSmall(
				30, TextUtil.fontHeight);
		panelY = (short) (listTop + itemHeight + 2);
		panelHeight = (short) (GameScreen.instance.screenHeight - panelY - footerY - 2);

		marginX = (byte) scaleWidth( 10);
		panelWidth = (short) scaleWidth( 100);

		inset = (byte) scaleWidth( 6);
		listWidth = (short) (GameScreen.instance.screenWidth - (inset << 1));

		state = 1;
	}

	public final void paintContent(Graphics paramGraphics) {

		paintFrame(paramGraphics, titleImage);

		TaskScreen lbs = this;
		int i = lbs.marginX;
		int j = lbs.listTop;
		int k = lbs.panelWidth;
		int m = lbs.itemHeight;
		
		paintButton(paramGraphics, "主线任务", i, j, k, m, tabIndex == 0);
		
		paintButton(paramGraphics, "支线任务", GameScreen.instance.screenWidth - i - k, j, k,
				m, tabIndex == 1);

		int i1 = lbs.inset;
		int i2 = lbs.panelY;
		int i3 = lbs.listWidth;
		int i4 = lbs.panelHeight;

		int i5 = i1;
		int i6 = i2;
		int i7 = i3;
		int i8 = i4;
		if (lbs.state == 1) {
			
			lbs.paintPanel(paramGraphics, i5, i6, i7, i8, 6902323, true);
		
			// The list is rebuilt only when the grid asks for it; tasks is refilled in the same
			// order as the rows so listView.selectedIndex indexes both.
			if ((lbs.listView == null) || (lbs.listView.consumeEmptyFlag())) {
		
				if (lbs.listView == null) {
					lbs.listView = new FoodGrid(i5 + 10, i6 + 10, i7 - 20, i8 - 20, 5, false);
				}
				
				lbs.tasks = null;
				for (short i9 = 0; (acceptedTasks != null) && (i9 < acceptedTasks.length); ++i9) {
					// Only quests with status 1 or 2 in the current tab's category are listed.
					if (((acceptedTasks[i9].status != 1)
							&& (acceptedTasks[i9].status != 2)) || 
							(acceptedTasks[i9].category != lbs.tabIndex)) continue;
					
					lbs.tasks = Quest.appendTask(lbs.tasks, acceptedTasks[i9]);
					lbs.listView.addTextItem(acceptedTasks[i9].taskName, acceptedTasks[i9].taskId, 16777215);
				}

				lbs.listView.clampSelection();
			}

			// With no matching quests tasks stays null and a "none" message replaces the grid.
			if (lbs.tasks != null) {
				lbs.listView.paint(paramGraphics);
			} else {
				TextUtil.drawOutlinedText(paramGraphics, "当前无" + lbs.tabNames[lbs.tabIndex],
						GameScreen.instance.screenWidth / 2, GameScreen.instance.screenHeight / 2
								- TextUtil.fontHeight / 2, 13394703, 16578032, 17);

			}
		} else if (lbs.state == 2) {
			if ((lbs.detailPanel == null) || (lbs.detailPanel.hasNoItems())) {
				if (lbs.detailPanel == null) {
					lbs.detailPanel = new TextPanel(i5, i6, i7, i8, (byte) 1);
				}
				// The selected row's quest must exist here; state 2 is only entered when the grid
				// has a selection.
				lbs.tasks[lbs.listView.selectedIndex].draw(lbs.detailPanel);
			}

			lbs.detailPanel.setText(lbs.tasks[lbs.listView.selectedIndex].taskName);
			lbs.detailPanel.paint(paramGraphics);
		}

		
		paintTitle(paramGraphics, "左、右（按4、6键）选择类别，按左软键或中键进行操作");

	}

	public final void onKey(int paramInt) {
		
		if (state == 1) {
			
			if ((paramInt == KeyMapper.extraKeyA) || (paramInt == 8)) {
				if (listView.hasPricedFirst()) {
					this.state = 2;
				}
				
			} else if ((paramInt == 6) || (paramInt == 1)) {
				
				listView.moveSelection(paramInt, true);
				
			} else if ((paramInt == 2) || (paramInt == 5)) {
				
				// Left/right toggles between the two tabs and resets the list so the next paint
				// rebuilds it.
				tabIndex = (byte) Draw.cycleIndex(tabIndex, 1, paramInt);

				
				Draw.clearGrid(listView);

			} else if (paramInt == KeyMapper.extraKeyB) {
				
				TaskScreen lbs = this;
				
				lbs.manager.setState((byte) 9);
			}
			
		} else if (state == 2) {
			
			if (paramInt == KeyMapper.extraKeyB) {
				
				// The details panel is reset so the next quest opened refills it instead of
				// keeping the old text.
				detailPanel.clearItems();
				
				state = 1;
				
			} else {
				
				if ((paramInt == 1) || (paramInt == 6))
					detailPanel.scrollByKey(paramInt);
			}
		}
	}
}
