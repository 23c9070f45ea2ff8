/*
 * Runs a two-level title screen: a category list and, after a category is confirmed, the list of
 * titles in that category, each with a detail panel of status, description, requirements and
 * rewards. Title data is read from a tab-separated resource into static parallel arrays, and
 * indexOfTitle maps a title id to its position for every other method. paintContent builds the
 * grids lazily and refills them when they report empty, while onKey switches mode between 1 and 2.
 * Claiming a title checks meetsRequirements against player state, then grantTitle records the id
 * as owned and applies each reward.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 称号界面
public final class TitlePage extends SettingsPage {

   // 称号模式
   private byte mode;

	/**
	 * Parallel to categoryIds: entry i is the label shown for category id categoryIds[i].
	 */
	private String[] categoryNames;
	/**
	 * Each value is compared with the first number of a title's first requirement row, which
	 * serves as that title's category.
	 */
	private byte[] categoryIds;
	/**
	 * Rebuilt whenever the category grid is refilled; entry i is true when category i holds at
	 * least one unowned title whose requirements are met.
	 */
	private boolean[] categoryHasNew;
	
	private Image titleBarImage, buttonImage;
	
	private FoodGrid categoryPanel;

	private FoodGrid titlePanel;
	
	/**
	 * titleIds, titleNames, titleTips, titleRequirements, titleRewards and titleTypes are
	 * parallel, so index i describes one title in all of them; loadTitles fills them.
	 */
	public static String[] titleNames; // 称号名称

   private static short[] titleIds;
   private static String[] titleTips; // 描述
   /**
    * Each row starts with its kind; the rest is [1, event id], [2, stat 1-4, minimum], [3, money],
    * [4, quest id, count], [5, heart id, level], [6, skill 1-3, exp], [7, prestige], [8, craft
    * exp] or [9, chest count].
    */
   private static int[][][] titleRequirements; // 需求:1已拥有ID;2能力;3银两;4任务;5心法;6采集;7威望;8合成经验;9宝箱
   /**
    * Rows are [1, attribute, amount], [2, money], [3, item id, count], [4, equipment id], [5, buff
    * id, count], [6, prestige] or [7, exp].
    */
   private static int[][][] titleRewards; // 奖励:1能力;2银两;3物品;4装备;5BUFF;6威望;7经验
   /**
    * Used as the index into tierColors when the title is equipped.
    */
   private static byte[] titleTypes; // 效果分类
   
   private ScreenManager owner; // 总管
   private byte topY;
   private byte summaryHeight; // 类别高度
   private short panelY;
   private short panelHeight; 
   private byte originX;
   private short titleBarWidth;
   private short panelWidth;
   private short detailX;
   private short detailWidth;

	/**
	 * Loads title data and images, then lays the screen out top to bottom: summary bar, list panel
	 * on the left and detail panel to its right.
	 */
	public TitlePage(ScreenManager owner) {
		this.owner = owner;
		
		// 读取数据
        loadTitles();
		titleBarImage = Draw.loadImage(titleBarImage, "/sys/uitoptitle05.png");
		buttonImage = Draw.loadImage(buttonImage, "/sys/uibutton04.png");
        categoryIds = new byte[] { 7, 1, 2, 3, 4, 5, 6, 8, 9 };
		categoryNames = new String[] {
			"威望称号", "剧情称号", "能力称号", "金钱称号", 
			"历练称号", "心法称号", "采集称号", "合成称号",
		    "宝箱称号"
		};

		int contentTop = topGap + scaleSmallHeight(5);
		topY = (byte) contentTop;
		summaryHeight = (byte) paddedSizeSmall(28, TextUtil.fontHeight);
		// The list panel begins below the summary bar, with a further 2-unit gap.
		panelY = (short) (topY + summaryHeight + scaleSmallHeight(2));
		// The panel fills the screen height left between panelY and the footer, less a 3-unit
		// gap.
		panelHeight = (short) (GameScreen.instance.screenHeight - panelY - footerHeight
				- scaleSmallHeight(3));

		// 菜单面板
		originX = (byte) scaleWidth(7);
		titleBarWidth = (short) scaleWidth(226);
		panelWidth = (short) scaleWidth(124);
		
		// 展示面板
		detailX = (short) (originX + panelWidth + 3);
		detailWidth = (short) scaleWidth(100);
		
		// Starts in category mode, so the first paint builds the category grid.
		mode = 1;
	}

	public final void paintContent(Graphics g) {
		paintFrame(g, titleBarImage);
		
		// 当前称号面板
		paintCurrentTitleSummary(g, this.originX, topY, titleBarWidth, summaryHeight);
		
		paintPanel(g, this.originX, panelY, panelWidth, panelHeight, 6902323, true);
		
		// 类别面板
		if (mode == 1) {
			// The grid is filled when first created, or again when consumeEmptyFlag() returns
			// true.
			if (categoryPanel == null || categoryPanel.consumeEmptyFlag()) {
				if (categoryPanel == null) {
					categoryPanel = new FoodGrid(originX + 3, panelY + 3,
							panelWidth - 6, panelHeight - 6, 17);
					categoryPanel.markerKind = 2;
				}
				// Each rebuild puts the selection back on the first category.
				categoryPanel.selectedIndex = 0;

				// 确定有无新称号
				categoryHasNew = new boolean[categoryIds.length];
				// For each title, its category is found and that category is flagged new when the
				// title is not owned yet but its requirements are met.
				for (byte i = 0; titleIds != null && i < titleIds.length; i++) {
					short idx = indexOfTitle(titleIds[i]);
					int category = titleRequirements[idx][0][0];
					byte categoryIndex = -1;
					// If the category matches no categoryIds entry, categoryIndex stays -1.
					for (byte j = 0; j < categoryIds.length; j++) {
						if (category == categoryIds[j]) {
							categoryIndex = j;
						}
					}
					// Once a category is flagged, its remaining titles are not checked again.
					if (!categoryHasNew[categoryIndex]
					        && !TextUtil.contains(ownedTitleIds, titleIds[i])
					        && meetsRequirements(titleIds[idx])) {
						Pet.logLine("类型：" + categoryNames[categoryIndex] + " 新");
						// 不处于新字样 并且 没有获得 并且 满足条件
						categoryHasNew[categoryIndex] = true; // 对应种类 新图标显示
					}
				}

				for (byte i = 0; i < categoryIds.length; i++) {
					StringBuffer displayName = new StringBuffer();
					displayName.append(categoryNames[i]);
					if (categoryHasNew[i]) {
						displayName.append("  新"); // 进行标记
					}
					categoryPanel.addEntry(displayName.toString(), buttonImage,
							categoryIds[i], 15717240);
				}

				// 重新布局
				categoryPanel.clampSelection();
			}
			// 分类面板
			categoryPanel.paint(g);
		
		// 称号列表
		} else if (mode == 2) {
			if (titlePanel == null || titlePanel.consumeEmptyFlag()) {
				if (titlePanel == null) {
					// 初始化
					titlePanel = new FoodGrid(originX + 3, panelY + 3,
							panelWidth - 6, panelHeight - 6, 0, false);
					titlePanel.markerKind = 2;
				}
				fillTitleItems();
				// 重新布局
				titlePanel.clampSelection();
			}
			titlePanel.paint(g);
		}

		// 显示详细内容
		if (mode == 1) {
			// The detail panel is created once per grid and then reused.
			if (categoryPanel.detailPanel == null
					|| categoryPanel.detailPanel.hasNoItems()) {
				if (categoryPanel.detailPanel == null)
					categoryPanel.detailPanel = new TextPanel(detailX,
							panelY + 1, detailWidth, panelHeight - 1,
							(byte) 2);
			}
			// The same two glyphs are set before every detail paint, in both modes.
			categoryPanel.detailPanel.setGlyphs(new short[] { 17, 18 });
			categoryPanel.detailPanel.paint(g);
		} else if (mode == 2) {
			// 称号
			if (this.titlePanel.detailPanel == null
					|| titlePanel.detailPanel.hasNoItems()) {
				// The detail text is built only when the panel has no items, so status, tip,
				// requirements and rewards are added once, not on every frame.
				if (titlePanel.detailPanel == null)
					titlePanel.detailPanel = new TextPanel(detailX,
							panelY + 1, detailWidth, panelHeight - 1,
							(byte) 2);
				short idx;
				// An index below zero means the selected item id matches no title, and the panel
				// stays empty.
				if ((idx = indexOfTitle(titlePanel.getSelectedItemId())) < 0) {
					// 选中的称号不存在
				} else {
					StringBuffer msg = new StringBuffer();
					msg.append("称号状态：");
					// 不存在已获取集合中
					if (!TextUtil.contains(ownedTitleIds, titleIds[idx])) {
						if (meetsRequirements(titleIds[idx])) {
							msg.append("可领取");
						} else {
							msg.append("无能力");
						}
					} else if (!titleNames[idx].equals(equippedTitle)) {
						msg.append("已领取");
					} else {
						msg.append("已装备");
					}

					titlePanel.detailPanel.addWrappedText(msg.toString(),
							20, 0xffffff);
					titlePanel.detailPanel.addWrappedText(titleTips[idx],
							20, 0xffffff);
					showRequirements(titlePanel.getSelectedItemId(), titlePanel.detailPanel);
					showRewards(titlePanel.getSelectedItemId(), titlePanel.detailPanel);
				}
			}
			titlePanel.detailPanel.setGlyphs(new short[] { 17, 18 });
			titlePanel.detailPanel.paint(g);
		}

		// 底部文字介绍
		paintHint(
				g,
				"上、下（或2、8键）选择类别，按左软键或中键进行操作");
	}

	// 顶部显示当前装备的称号
	private void paintCurrentTitleSummary(Graphics g, byte x, byte y, short width, byte height) {
		// The inner name box loses 3 small units above and below; the shift doubles the margin, so
		// with height 28 and a unit of 3 it is 28 - 6 = 22.
		byte innerHeight = (byte) (height - (scaleSmallHeight(3) << 1));
		// The name box starts after the 8-pixel left gap, five label glyphs and a 2-pixel gap; for
		// example, with x = 7 and unitSize = 12 this gives 7 + 8 + 60 + 2 = 77.
		short textX = (short) (x + 8 + Draw.unitSize * 5 + 2);
		g.setColor(9141339);
		Draw.fillBox(g, x, y, width, height);
		Draw.drawIcons(g, new short[] { 13, 14, 15, 16, 30 }, x + 8, y + height / 2, 6);
		g.setColor(6968893);
		Draw.fillBox(g, textX, y + (height - innerHeight) / 2, width - textX - 2, innerHeight);
		g.setColor(0xffffff);
		// An empty equippedTitle shows 无 instead of a blank box.
		String name = "无";
		if (!equippedTitle.equals("")) {
			name = equippedTitle;
		}
		// Anchor 17 is HCENTER | TOP in MIDP Graphics, so the name is centred on the middle of the
		// box and vertically centred by the font-height offset.
		TextUtil.drawOutlinedText(g, name, textX + (width - textX - 2) / 2,
				y + (height - innerHeight) / 2 + (innerHeight - TextUtil.fontHeight) / 2,
				equippedTitleColor, 0xffffff, 17);
	}

	/**
	 * Keys 1 and 6 move the selection, extraKeyA or 8 confirms and extraKeyB goes back, each
	 * returning as soon as it is handled.
	 */
	public final void onKey(int key) {
		// 类别列表
		if (mode == 1) {
			if (key == 1 || key == 6) {
				// 上下移动
				categoryPanel.moveSelection(key, true);
				return;
			}
			// Only the mode changes here; the title grid is filled on the next paint from the
			// category selected at that moment.
			if (key == KeyMapper.extraKeyA || key == 8) {
				// 进入称号列表
				mode = 2;
				return;
			}
			if (key == KeyMapper.extraKeyB) {
				// 返回菜单
				owner.setState((byte) 9);
				return;
			}
			
		// 称号列表
		} else if (mode == 2) {
			if (key == 1 || key == 6) {
				// 上下移动
				titlePanel.moveSelection(key, true);
				return;
			}
			if (key == KeyMapper.extraKeyB) {
				// 返回类别列表
				Draw.clearGrid(titlePanel);
				titlePanel.clear();
				Draw.clearGrid(categoryPanel);
				mode = 1;
				return;
			}
			if (key == KeyMapper.extraKeyA || key == 8) {
				// This lookup gives -1 when no title is selected, and confirm then does nothing.
				short idx = indexOfTitle(titlePanel.getSelectedItemId());
				// An index below zero means the selected item id matches no title, and confirm
				// then does nothing.
				if (idx < 0) {
					return;
				}
				// 不存在已获得列表中就进行领取
				if (!TextUtil.contains(ownedTitleIds, titlePanel.getSelectedItemId())) {
					// 检查条件
					if (meetsRequirements(titleIds[idx])) {
						// After a claim, control falls through to the clearGrid call below, while
						// a failed check returns before it.
						grantTitle(titlePanel.getSelectedItemId());
						GameScreen.instance.showMessage("领取成功，获得称号："
								+ titleNames[idx]);
					} else {
						GameScreen.instance.showMessage("未达到领取条件，请继续努力！");
						return;
					}
				} else // 已获得列表中 装备  未装备 
				if (!titleNames[idx].equals(equippedTitle)) {
					// Titles are compared by text, so a name read back from a save still matches.
					equippedTitle = titleNames[idx];
					// The title's colour is looked up by its type.
					equippedTitleColor = tierColors[titleTypes[idx]];
					GameScreen.instance.showMessage("装备成功");
					Pet.logLine("称号 ： " + equippedTitle);
				} else { // 获得列表中 卸下
					// Unequipping stores an empty name, which paintCurrentTitleSummary shows as 无.
					equippedTitle = "";
					equippedTitleColor = 0;
					GameScreen.instance.showMessage("卸下成功");
				}
				// The title grid is cleared after a claim, equip or unequip, so its labels and
				// detail panel show the new state.
				Draw.clearGrid(titlePanel);
			}
		}
	}

	/**
	 * Adds one item per title in the selected category: an owned title shows its name with (装)
	 * when equipped, an unowned one shows its name with (领) when claimable, and ????? otherwise.
	 */
	private void fillTitleItems() {
		for (byte i = 0; titleIds != null && i < titleIds.length; i++) {
			short idx = indexOfTitle(titleIds[i]);
			// 称号所属类别与选中类别匹配
			if (titleRequirements[i][0][0] == categoryPanel.getSelectedItemId()) {
				StringBuffer msg = new StringBuffer();
				// 获取到的称号列表中没有
				if (!TextUtil.contains(ownedTitleIds, titleIds[i])) {
					// 满足条件
					if (meetsRequirements(titleIds[idx])) {
						msg.append(titleNames[idx]);
						// 添加领取标志
						msg.append("(领)");
					} else { // 不满足条件显示？？？
						msg.append("?????");
					}
				} else {
					// 已获得 已装备则拼接标志
					msg.append(titleNames[idx]);
					if (titleNames[idx].equals(equippedTitle)) {
						msg.append("(装)");
					}
				}
				// The entry is keyed by title id, which getSelectedItemId() later returns.
				titlePanel.addTextItem(msg.toString(), titleIds[i], 0xf8f4ee);
			}
		}
	}

	/**
	 * Checks the rows in order and returns false at the first unmet one; a row of an unknown kind
	 * or sub-kind passes, and a title with no rows passes.
	 */
	private static boolean meetsRequirements(short titleId) {
		short idx = indexOfTitle(titleId);
		for (byte i = 0; i < titleRequirements[idx].length; i++) {
			// Kind 1 needs the row's id to be among completedEvents.
			if (titleRequirements[idx][i][0] == 1) {
				// 不包含所需ID 不满足
                if (!TextUtil.contains(completedEvents, titleRequirements[idx][i][1])) {
					return false;
				}

			} else if (titleRequirements[idx][i][0] == 2) {
				// 能力
				// 人物等级 -- 血上限 -- 攻击力 -- 防御力
				
				if (titleRequirements[idx][i][1] == 1) {
					// 人物等级
					if (sceneObjects[0].stats[0] < titleRequirements[idx][i][2]) {
						return false;
					}
				} else if (titleRequirements[idx][i][1] == 2) {
					// 血上限
					if (sceneObjects[0].getAttribute((byte) 0) < titleRequirements[idx][i][2]) {
						return false;
					}
				} else if (titleRequirements[idx][i][1] == 3) {
					// 攻击力
					if (sceneObjects[0].getAttribute((byte) 2) < titleRequirements[idx][i][2]) {
						return false;
					}
				} else if (titleRequirements[idx][i][1] == 4) {
					// 防御力
					if (sceneObjects[0].getAttribute((byte) 3) < titleRequirements[idx][i][2]) {
						return false;
					}
				}

			} else if (titleRequirements[idx][i][0] == 3) {
				// 金钱
				if (money >= titleRequirements[idx][i][1]) {

				} else {
					return false;
				}

			} else if (titleRequirements[idx][i][0] == 4) {
				// 任务
				// 任务ID 任务进度
				short progress = 0;
				// A quest that is not in Quest.claimedIds counts as progress 0.
				if (Quest.claimedIds != null && TextUtil.contains(Quest.claimedIds, titleRequirements[idx][i][1])) {
					// 任务ID 存在已完成列表
					for (short k = 0; k < Quest.claimedIds.length; k++) {
						// This loop has no break, so the count from the last matching claimed id
						// wins; for example row [4, 12, 3] with count 2 for quest 12 fails because
						// 2 < 3.
						if (titleRequirements[idx][i][1] == Quest.claimedIds[k]) {
							progress = Quest.claimedCounts[k];
						}
					}
				}
				if (progress >= titleRequirements[idx][i][2]) {

				} else {
					return false;
				}

			} else if (titleRequirements[idx][i][0] == 5) {
				// 心法
				// 心法id , 等级
				if (HeartLoader.getLevel(sceneObjects[0],titleRequirements[idx][i][1]) >= titleRequirements[idx][i][2]) {
				} else {
					return false;
				}

			} else if (titleRequirements[idx][i][0] == 6) {
			  
			    // 采集
				if (titleRequirements[idx][i][1] == 1) {
					// 挖矿 要求 现有挖矿
					if (miningExp >= titleRequirements[idx][i][2]) {
						// 满足 继续判断下一项
					} else {
						// 需要的 大于 现有的
						return false;
					}
				} else if (titleRequirements[idx][i][1] == 2) {
					// Skill sub-kinds 1, 2 and 3 compare against miningExp, huntingExp and
					// gatheringExp in turn.
					if (huntingExp >= titleRequirements[idx][i][2]) {
					} else {
						return false;

					}
				} else if (titleRequirements[idx][i][1] == 3) {
					if (gatheringExp >= titleRequirements[idx][i][2]) {
					} else {
						return false;
					}
				}

			} else if (titleRequirements[idx][i][0] == 7) {
				// 威望
				if (prestige >= titleRequirements[idx][i][1]) {
				} else {
					return false;
				}

			} else if (titleRequirements[idx][i][0] == 8) {
				// 合成经验
				if (craftExp >= titleRequirements[idx][i][1]) {
				} else {
					return false;
				}
				
			} else if (titleRequirements[idx][i][0] == 9) {
				// 宝箱数量
				if (openedChests==null || openedChests.length < titleRequirements[idx][i][1]) {
				  return false;
				}
			}
		}
		return true;
	}

	/**
	 * Repeats the meetsRequirements checks but adds text for each row instead of returning,
	 * drawing unmet rows in grey 0x4d4d4d and met rows in white.
	 */
	private static void showRequirements(short titleId, TextPanel textPanel) {
		short idx = indexOfTitle(titleId);
		// requirementText is reset for each entry, so a kind with no text of its own (such as kind 1)
		// adds no line.
		String requirementText = "";
		for (byte i = 0; i < titleRequirements[idx].length; i++) {
			// 初始状态
			boolean metReq = true;
			requirementText = "";
			if (titleRequirements[idx][i][0] == 1) {
			} else if (titleRequirements[idx][i][0] == 2) {
				// 能力
				if (titleRequirements[idx][i][1] == 1) {
					if (sceneObjects[0].stats[0] < titleRequirements[idx][i][2]) {
						metReq = false;
					}
					// Each text holds the requirement and the current value around a | separator,
					// for example 等级要求：10|当前等级：8, which addSplitText splits on |.
					requirementText = "等级要求：" + titleRequirements[idx][i][2] + "|" + "当前等级：" + sceneObjects[0].stats[0];
				} else if (titleRequirements[idx][i][1] == 2) {
					if (sceneObjects[0].getAttribute((byte) 0) < titleRequirements[idx][i][2]) {
						metReq = false;
					}
					requirementText = "血上限要求："	+ titleRequirements[idx][i][2] + "|" + "当前血上限："	+ sceneObjects[0].getAttribute((byte) 0);
				} else if (titleRequirements[idx][i][1] == 3) {
					if (sceneObjects[0].getAttribute((byte) 2) < titleRequirements[idx][i][2]) {
						metReq = false;
					}
					requirementText = "攻击力要求："	+ titleRequirements[idx][i][2] + "|" + "当前攻击力："	+ sceneObjects[0].getAttribute((byte) 2);
				} else if (titleRequirements[idx][i][1] == 4) {
					if (sceneObjects[0].getAttribute((byte) 3) < titleRequirements[idx][i][2]) {
						metReq = false;
					}
					requirementText = "防御力要求："	+ titleRequirements[idx][i][2] + "|" + "当前防御力："	+ sceneObjects[0].getAttribute((byte) 3);
				}

			} else if (titleRequirements[idx][i][0] == 3) {
				// 金钱
				if (money >= titleRequirements[idx][i][1]) {
				} else {
					metReq = false;
				}
				requirementText = "银两要求：" + titleRequirements[idx][i][1] + "|"	+ "当前银两：" + money;

			} else if (titleRequirements[idx][i][0] == 4) {
				// 任务
				// 任务ID 任务进度
				short progress = 0;
				if (Quest.claimedIds != null && TextUtil.contains(Quest.claimedIds, titleRequirements[idx][i][1])) {
					// 任务ID 存在已完成列表
					for (short k = 0; k < Quest.claimedIds.length; k++) {
						if (titleRequirements[idx][i][1] == Quest.claimedIds[k]) {
							progress = Quest.claimedCounts[k];
							// Unlike meetsRequirements, this loop stops at the first matching
							// quest id.
							break;
						}
					}
				}
				if (progress >= titleRequirements[idx][i][2]) {

				} else {
					metReq = false;
				}
				// The quest name is found by index from findTaskIndex to label the row.
				short questIdx = Quest.findTaskIndex(titleRequirements[idx][i][1]);
				requirementText = "要求：完成任务" + Quest.taskNames[questIdx]+ titleRequirements[idx][i][2] + "次" + "|"
						+ "已完成：" + progress + "次";

			} else if (titleRequirements[idx][i][0] == 5) {
				// 心法
				// 心法id , 等级
				int lvl = HeartLoader.getLevel(sceneObjects[0],titleRequirements[idx][i][1]);
				if (lvl >= titleRequirements[idx][i][2]) {
				} else {
					metReq = false;
				}
				short heartIdx = HeartLoader.indexOfId(titleRequirements[idx][i][1]);
				requirementText = HeartLoader.heartNames[heartIdx] + "心法等级要求："
						+ titleRequirements[idx][i][2] + "|"
						+ "当前心法等级：" + lvl;

			} else if (titleRequirements[idx][i][0] == 6) {
				// 采集
				if (titleRequirements[idx][i][1] == 1) {
					// 挖矿 要求 现有挖矿
					if (miningExp >= titleRequirements[idx][i][2]) {
						// 满足 继续判断下一项
					} else {
						// 需要的 大于 现有的
						metReq = false;
					}
					requirementText = "挖矿经验要求：" + titleRequirements[idx][i][2] + "|"+ "当前挖矿经验：" + miningExp;
				} else if (titleRequirements[idx][i][1] == 2) {
					if (huntingExp >= titleRequirements[idx][i][2]) {
					} else {
						metReq = false;
					}
					requirementText = "打猎经验要求：" + titleRequirements[idx][i][2]	+ "|" + "当前打猎经验：" + huntingExp;
				} else if (titleRequirements[idx][i][1] == 3) {
					if (gatheringExp >= titleRequirements[idx][i][2]) {

					} else {
						metReq = false;
					}
					requirementText = "采集经验要求：" + titleRequirements[idx][i][2]+ "|" + "当前采集经验：" + gatheringExp;
				}

			} else if (titleRequirements[idx][i][0] == 7) {
				// 威望
				if (prestige >= titleRequirements[idx][i][1]) {
				} else {
					metReq = false;
				}
				requirementText = "威望要求：" + titleRequirements[idx][i][1] + "|"+ "当前威望：" + prestige;

			} else if (titleRequirements[idx][i][0] == 8) {
				// 合成经验
				if (craftExp >= titleRequirements[idx][i][1]) {

				} else {
					metReq = false;
				}
				requirementText = "合成经验要求：" + titleRequirements[idx][i][1] + "|"+ "当前合成经验：" + craftExp;
			} else if (titleRequirements[idx][i][0] == 9) {
				// 开宝箱
				short openedCount=0;
				if (openedChests!=null) {
				  openedCount=(short)openedChests.length;
				}
				if (openedCount >= titleRequirements[idx][i][1]) {

				} else {
					metReq = false;
				}
				requirementText = "要求：已开宝箱数达" +titleRequirements[idx][i][1]+"个"+"|"+ "当前已开宝箱："+openedCount+"个";
			}

			// Rows of kind 1 or with an unlisted kind or sub-kind leave the text empty and add
			// nothing.
			if (requirementText != null && !requirementText.equals("")) {
				int color = 0xffffff;
				if (!metReq) {
					color = 0x4d4d4d;
				}
				// 添加 颜色针对metreq
				textPanel.addSplitText(requirementText, "|",
						20, color);
			}
		}
	}

	/**
	 * Adds a 奖励 heading, then one line per reward row, with an icon for item, equipment and buff
	 * rewards.
	 */
	private static void showRewards(short titleId, TextPanel textPanel) {
		short idx = indexOfTitle(titleId);
		textPanel.addWrappedText("奖励：", 20, 0xffffff);
		String rewardText = "";
		for (byte i = 0; i < titleRewards[idx].length; i++) {
			// A non-null iconData holds the icon data used for the item line; only item, equipment
			// and buff rewards set it.
			byte[] iconData = null;
			if (titleRewards[idx][i][0] == 1) {
				// Attribute rewards take their label from Hero.attributeNames at the row's
				// attribute index.
				rewardText = Hero.attributeNames[titleRewards[idx][i][1]] + "+"+ titleRewards[idx][i][2];
			} else if (titleRewards[idx][i][0] == 2) {
				rewardText = "银两+" + titleRewards[idx][i][1];
			} else if (titleRewards[idx][i][0] == 3) {
				// 物品 ,数量
				short itemIndex = ItemManager.findIndex(titleRewards[idx][i][1]);
				rewardText = ItemManager.itemNames[itemIndex]+ "x" + titleRewards[idx][i][2];
				iconData = ItemManager.icons[itemIndex];
			} else if (titleRewards[idx][i][0] == 4) {
				// 装备
				short equipIndex = Equipment.indexOfId(titleRewards[idx][i][1]);
				rewardText = Equipment.names[equipIndex];
				iconData = Equipment.icons[equipIndex];
			} else if (titleRewards[idx][i][0] == 5) {
				// BUFF ,数量
				short buffIndex = Buff.indexOf(titleRewards[idx][i][1]);
				rewardText = Buff.names[buffIndex]+ "x" + titleRewards[idx][i][2];
				iconData = Buff.icons[buffIndex];
			} else if (titleRewards[idx][i][0] == 6) {
				rewardText = "威望+" + titleRewards[idx][i][1];
			} else if (titleRewards[idx][i][0] == 7) {
				rewardText = "经验+" + titleRewards[idx][i][1];
			}
			// 带图标
			if (iconData != null) {
				textPanel.addImageItem(iconData, 20, rewardText,0xffffff);
			} else {
				textPanel.addWrappedText(rewardText, 20, 0xffffff);
			}
		}
	}

	/**
	 * Public and static, so it loads the data itself before use; the id is added to ownedTitleIds
	 * before any reward is applied.
	 */
	public static void grantTitle(short titleId) {
		loadTitles();
		ownedTitleIds = TextUtil.append(ownedTitleIds, titleId);
		// 对应称号ID 奖励
		short idx = indexOfTitle(titleId);

		for (byte i = 0; i < titleRewards[idx].length; i++) {
			// An attribute reward adds to stats at the attribute index plus 5, so attribute 2 with
			// amount 10 adds 10 to stats[7].
			if (titleRewards[idx][i][0] == 1) {
				// 能力
				sceneObjects[0].stats[titleRewards[idx][i][1] + 5] += titleRewards[idx][i][2];
			} else if (titleRewards[idx][i][0] == 2) {
				// 银两
				money += titleRewards[idx][i][1];
			} else if (titleRewards[idx][i][0] == 3) {
				// 物品 ,数量
				ItemManager.addItem(titleRewards[idx][i][1], titleRewards[idx][i][2]);
			} else if (titleRewards[idx][i][0] == 4) {
				// 装备 ,
				Equipment.addEquip(titleRewards[idx][i][1]);
			} else if (titleRewards[idx][i][0] == 5) {
				// BUFF ,
				Buff.addStock(titleRewards[idx][i][1], titleRewards[idx][i][2]);
			} else if (titleRewards[idx][i][0] == 6) {
				// 威望
				prestige += titleRewards[idx][i][1];
			} else if (titleRewards[idx][i][0] == 7) {
				// 经验
				sceneObjects[0].stats[1] += titleRewards[idx][i][1];
			}
		}
	}

	/**
	 * Returns the position of the last entry equal to title, or -1 when title is zero or negative,
	 * when no entry matches, or when no data was loaded; with titleIds {101, 102}, title 102 gives
	 * 1.
	 */
	public static short indexOfTitle(short title) {
		loadTitles();
		short idx = -1;
		for (int i = 0; title > 0 && titleIds != null && i < titleIds.length; i++) {
			if (titleIds[i] == title) {
				idx = (short) i;
			}
		}
		return idx;
	}

	/* 列表总数据读取 */
	private static void loadTitles() {
	    // Any exception while reading or parsing is printed and swallowed, leaving the arrays with
	    // whatever rows were added before it.
	    try {
	    // The file is parsed only while titleIds is still null, so later calls do nothing once a
	    // row has been added.
	    if (titleIds == null) {
			String[][] records;
			String data=TextUtil.loadResourceText("/bin/title.txt", true);
            // Rows are taken between the title: and end markers, with tab-separated fields in the
            // order id, name, tip, requirements, rewards, type.
            if ((records = TextUtil.parseTable(data,"title:", "end", "\t")) != null) {
                titleRequirements = new int[records.length][][];
                titleRewards = new int[records.length][][];
            }
            for (int i = 0; records != null && i < records.length; i++) {
                int idx = 0;
                titleIds = TextUtil.append(titleIds,  TextUtil.parseShort(records[i][idx++]) ); // id
                titleNames = TextUtil.append(titleNames, records[i][idx++]); // 名字
                titleTips = TextUtil.append(titleTips, records[i][idx++]); // 描述
                // Requirement and reward fields are split with | and , as the row and value
                // separators, giving one int row for each entry.
                titleRequirements[i] = TextUtil.parseIntTable(records[i][idx++], "|", ","); // 需求
                titleRewards[i] = TextUtil.parseIntTable(records[i][idx++], "|", ","); // 奖励
                titleTypes = TextUtil.append(titleTypes, TextUtil.parseByte(records[i][idx++])); // 效果
            }
        }
		} catch (Exception e) {
		  e.printStackTrace();
		}
	}
}
