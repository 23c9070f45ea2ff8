/*
 * Shows the accepted quests of one category in a list and, on selection, the chosen quest's
 * details. paintContent draws the two category tabs and, in state 1, rebuilds the list from
 * acceptedTasks when needed; in state 2 it fills a text panel from the selected quest. onKey moves
 * between the two states, switches category, moves the selection, or hands control back to owner
 * with state 9. The tasks array and the list rows are filled together, so they share indices.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TaskScreen extends SettingsPage {

	/**
	 * 1 shows the quest list and 2 the selected quest's detail; the constructor starts at 1.
	 */
	private byte state;

	private byte tabIndex;

	private Quest[] tasks;
	private String[] tabNames = { "主线任务", "支线任务" };
	private Image titleImage;
	private FoodGrid listView;
	private TextPanel detailPanel;
	private ScreenManager owner;

	private byte tabY, tabHeight, tabX;

	private short panelY, panelHeight, tabWidth; // quest list panel
	private byte inset;
	private short listWidth;

	public TaskScreen(ScreenManager screenManager) {
		owner = screenManager;

		titleImage = Draw.loadImage(titleImage, "/sys/uitoptitle07.png");

		tabIndex = 0;
		tabY = (byte) (topGap + scaleSmallHeight( 5));
		tabHeight = (byte) paddedSizeSmall(
				30, TextUtil.fontHeight);
		// The panel starts 2 pixels below the tabs and extends to 2 pixels above the footer.
		panelY = (short) (tabY + tabHeight + 2);
		panelHeight = (short) (GameScreen.instance.screenHeight - panelY - footerHeight - 2);

		tabX = (byte) scaleWidth( 10);
		tabWidth = (short) scaleWidth( 100);

		inset = (byte) scaleWidth( 6);
		listWidth = (short) (GameScreen.instance.screenWidth - (inset << 1));

		state = 1;
	}

	public final void paintContent(Graphics g) {

		paintFrame(g, titleImage);

		paintButton(g, "主线任务", tabX, tabY, tabWidth, tabHeight, tabIndex == 0);
		
		// The second tab mirrors the first about the screen center.
		paintButton(g, "支线任务", GameScreen.instance.screenWidth - tabX - tabWidth, tabY, tabWidth,
				tabHeight, tabIndex == 1);

		if (state == 1) {
			
			paintPanel(g, inset, panelY, listWidth, panelHeight, 6902323, true);
		
			// The list is rebuilt only when the grid asks for it; tasks is refilled in the same
			// order as the rows so listView.selectedIndex indexes both.
			if ((listView == null) || (listView.consumeEmptyFlag())) {
		
				if (listView == null) {
					listView = new FoodGrid(inset + 10, panelY + 10, listWidth - 20, panelHeight - 20, 5, false);
				}
				
				tasks = null;
				// Only quests with status 1 or 2 whose category equals tabIndex are kept; tasks
				// stays null when none match, which selects the empty message below.
				for (short questIndex = 0; (acceptedTasks != null) && (questIndex < acceptedTasks.length); ++questIndex) {
					if (((acceptedTasks[questIndex].status != 1)
							&& (acceptedTasks[questIndex].status != 2)) || 
							(acceptedTasks[questIndex].category != tabIndex)) continue;
					
					tasks = Quest.appendTask(tasks, acceptedTasks[questIndex]);
					listView.addTextItem(acceptedTasks[questIndex].taskName, acceptedTasks[questIndex].taskId, 16777215);
				}

				listView.clampSelection();
			}

			if (tasks != null) {
				listView.paint(g);
			} else {
				// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the message is centered
				// horizontally on the screen.
				TextUtil.drawOutlinedText(g, "当前无" + tabNames[tabIndex],
						GameScreen.instance.screenWidth / 2, GameScreen.instance.screenHeight / 2
								- TextUtil.fontHeight / 2, 13394703, 16578032, 17);

			}
		} else if (state == 2) {
			// Detail text is built once per visit: only while the panel is new or empty, and
			// extraKeyB clears it on leaving.
			if ((detailPanel == null) || (detailPanel.hasNoItems())) {
				if (detailPanel == null) {
					detailPanel = new TextPanel(inset, panelY, listWidth, panelHeight, (byte) 1);
				}
				tasks[listView.selectedIndex].draw(detailPanel);
			}

			detailPanel.setText(tasks[listView.selectedIndex].taskName);
			detailPanel.paint(g);
		}

		
		paintHint(g, "左、右（按4、6键）选择类别，按左软键或中键进行操作");

	}

	public final void onKey(int key) {
		
		if (state == 1) {
			
			if ((key == KeyMapper.extraKeyA) || (key == 8)) {
				// Detail view is entered only when the list reports real items.
				if (listView.hasRealItems()) {
					this.state = 2;
				}
				
			} else if ((key == 6) || (key == 1)) {
				
				listView.moveSelection(key, true);
				
			} else if ((key == 2) || (key == 5)) {
				
				// Left and right keys cycle tabIndex over 0 and 1; the grid is cleared before the
				// next paint.
				tabIndex = (byte) Draw.cycleIndex(tabIndex, 1, key);

				
				Draw.clearGrid(listView);

			} else if (key == KeyMapper.extraKeyB) {
				
				owner.setState((byte) 9);
			}
			
		} else if (state == 2) {
			
			if (key == KeyMapper.extraKeyB) {
				
				detailPanel.clearItems();
				
				state = 1;
				
			} else {
				
				if ((key == 1) || (key == 6))
					detailPanel.scrollByKey(key);
			}
		}
	}
}
