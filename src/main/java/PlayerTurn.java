/** Battle command menu (stage 1): each living hero picks attack, skill, item, defend, flee or auto, then the round plays. */
import javax.microedition.lcdui.Graphics;

public final class PlayerTurn
extends ItemBag {
    private static final String[] COMMANDS = {"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9632\u5fa1", "\u9003\u8dd1", "\u81ea\u52a8"};
    private Battle battle;
    private Hero[] heroes;
    private Hero[] enemies;
    private byte heroIndex;
    // 0 command row, 1 skill or item list, 2 target choice
    private byte mode;
    private byte command;
    private byte actionType;
    private short[] listIds;
    private byte listCursor;
    private byte[] targetChoices;
    private byte targetCursor;

    public final void init(Battle battle, Hero[] heroes, Hero[] enemies) {
        this.battle = battle;
        this.heroes = heroes;
        this.enemies = enemies;
        this.openMenu();
    }

    /**
     * A new round begins: the menu stays closed until openMenu, so an auto round shows none.
     */
    public final void closeMenu() {
        // heroIndex -1 means no menu: handleInput and render then do nothing.
        this.heroIndex = -1;
    }

    /**
     * Puts the menu on the first living hero.
     */
    public final void openMenu() {
        this.heroIndex = -1;
        this.nextHero();
    }

    // Moves to the next living hero, or starts the round when every hero has a command.
    private void nextHero() {
        byte[] alive = Battle.collectLiving(this.heroes);
        for (byte i = 0; i < alive.length; ++i) {
            // Takes the first listed living index above the current one; from -1 that is the first
            // living hero.
            if (alive[i] > this.heroIndex) {
                this.heroIndex = alive[i];
                this.mode = 0;
                this.command = 0;
                return;
            }
        }
        this.heroIndex = -1;
        // heroIndex is cleared first so no menu shows while the round plays.
        this.battle.turns.processTurn();
    }

    public final void handleInput(int key) {
        if (this.heroIndex < 0) {
            return;
        }
        // Keys 1 and 2 move back, 6 and 5 forward, 8 or extraKeyA confirm.
        boolean back = key == 1 || key == 2;
        boolean next = key == 6 || key == 5;
        boolean fire = key == 8 || key == KeyMapper.extraKeyA;
        Hero hero = this.heroes[this.heroIndex];
        if (this.mode == 0) {
            if (back) {
                // Adding length - 1 before the modulo keeps it non-negative, so 0 wraps to the
                // last command.
                this.command = (byte)((this.command + COMMANDS.length - 1) % COMMANDS.length);
            } else if (next) {
                this.command = (byte)((this.command + 1) % COMMANDS.length);
            } else if (fire) {
                this.choose(hero);
            }
        } else if (key == KeyMapper.extraKeyB) {
            // extraKeyB leaves a list or target choice for the command row; on the command row it
            // does nothing.
            this.mode = 0;
        } else if (this.mode == 1) {
            if (back) {
                this.listCursor = (byte)((this.listCursor + this.listIds.length - 1) % this.listIds.length);
            } else if (next) {
                this.listCursor = (byte)((this.listCursor + 1) % this.listIds.length);
            } else if (fire) {
                this.chooseFromList(hero, this.listIds[this.listCursor]);
            }
        } else if (this.mode == 2) {
            if (back) {
                this.targetCursor = (byte)((this.targetCursor + this.targetChoices.length - 1) % this.targetChoices.length);
            } else if (next) {
                this.targetCursor = (byte)((this.targetCursor + 1) % this.targetChoices.length);
            } else if (fire) {
                hero.actionType = this.actionType;
                hero.targets = new byte[]{this.targetChoices[this.targetCursor]};
                this.nextHero();
            }
        }
    }

    private void choose(Hero hero) {
        // actionType is the command index: 0 attack, 1 skill, 2 item.
        this.actionType = this.command;
        this.listIds = null;
        this.listCursor = 0;
        if (this.command == 0) {
            this.chooseTarget(Battle.collectLiving(this.enemies));
        } else if (this.command == 1) {
            for (byte i = 0; hero.skills != null && i < hero.skills.length; ++i) {
                this.listIds = TextUtil.append(this.listIds, hero.skills[i].skillId);
            }
        } else if (this.command == 2) {
            ItemManager.loadItems();
            for (short i = 0; itemBag != null && i < itemBag.length; ++i) {
                short index = ItemManager.findIndex(itemBag[i][0]);
                // Only known items of category 1 with a count above zero are listed.
                if (index >= 0 && ItemManager.categories[index] == 1 && itemBag[i][1] > 0) {
                    this.listIds = TextUtil.append(this.listIds, itemBag[i][0]);
                }
            }
        } else if (this.command == 3 || this.command == 4) {
            // defend spends the turn; flee is type 5
            hero.actionType = (byte)(this.command == 3 ? 3 : 5);
            // Defend and flee take no target and move straight to the next hero.
            hero.targets = null;
            this.nextHero();
            return;
        } else {
            // auto battle: every hero attacks until a key is pressed during playback
            this.battle.autoBattle = true;
            for (byte i = 0; i < this.heroes.length; ++i) {
                this.heroes[i].actionType = 0;
                // Target 10 is enemies[0], under the same numbering render uses.
                this.heroes[i].targets = new byte[]{10};
            }
            this.heroIndex = -1;
            // Starts the round at once; heroes not yet asked get no menu.
            this.battle.turns.processTurn();
            return;
        }
        if (this.command == 1 || this.command == 2) {
            if (this.listIds == null) {
                // An empty list keeps the command row and shows a half-second message.
                GameScreen.instance.showTimedMessage(this.command == 1 ? "\u6ca1\u6709\u53ef\u7528\u7684\u6280\u80fd" : "\u6ca1\u6709\u53ef\u7528\u7684\u7269\u54c1", 500);
            } else {
                this.mode = 1;
            }
        }
    }

    private void chooseFromList(Hero hero, short id) {
        // skillId also carries the item id for item actions.
        hero.skillId = id;
        if (this.actionType == 2) {
            // items go to one hero, living or not (revive items need a dead one)
            byte[] all = new byte[this.heroes.length];
            for (byte i = 0; i < all.length; ++i) {
                // Every hero slot is offered, so dead heroes can be chosen.
                all[i] = i;
            }
            this.chooseTarget(all);
            return;
        }
        short index = SkillData.indexOf(id);
        boolean damage = SkillData.getSkillEffect(id)[0] == 1;
        byte[] side = Battle.collectLiving(damage ? this.enemies : this.heroes);
        // Target type 2 hits the whole living side with no choice; a damaging skill takes the
        // enemies.
        if (index >= 0 && SkillData.skillTargets[index] == 2) {
            hero.actionType = 1;
            hero.targets = side;
            this.nextHero();
        } else {
            this.chooseTarget(side);
        }
    }

    private void chooseTarget(byte[] choices) {
        this.targetChoices = choices;
        this.targetCursor = 0;
        this.mode = 2;
    }

    public final void render(Graphics g) {
        if (this.heroIndex < 0) {
            return;
        }
        int width = GameScreen.instance.screenWidth;
        int lineHeight = g.getFont().getHeight();
        int barY = GameScreen.instance.screenHeight - lineHeight - 6;
        Hero hero = this.heroes[this.heroIndex];
        this.drawCursor(g, hero, 16764802);
        g.setColor(3289652);
        g.fillRect(0, barY, width, lineHeight + 6);
        g.setColor(16764802);
        g.drawRect(0, barY, width - 1, lineHeight + 5);
        // Commands share the width equally; anchor 17 is TOP|HCENTER at each cell's middle.
        int cell = width / COMMANDS.length;
        for (byte i = 0; i < COMMANDS.length; ++i) {
            g.setColor(i == this.command ? 16764802 : 16313833);
            g.drawString(COMMANDS[i], cell * i + cell / 2, barY + 3, 17);
        }
        g.setColor(16313833);
        // Anchor 36 is BOTTOM|LEFT, putting the name just above the bar.
        g.drawString(hero.name, 2, barY - 2, 36);
        if (this.mode == 1) {
            // up to four rows of the list, scrolled to keep the cursor in view
            int rows = this.listIds.length < 4 ? this.listIds.length : 4;
            // Past the first rows the cursor stays on the last visible row; e.g. 6 entries, cursor
            // 5 shows entries 2 to 5.
            int first = this.listCursor < rows ? 0 : this.listCursor - rows + 1;
            // The list sits above the bar with a gap of one line.
            int top = barY - lineHeight - 4 - rows * (lineHeight + 2);
            g.setColor(3289652);
            g.fillRect(width / 4, top, width / 2, rows * (lineHeight + 2) + 2);
            g.setColor(16764802);
            g.drawRect(width / 4, top, width / 2 - 1, rows * (lineHeight + 2) + 1);
            for (int r = 0; r < rows; ++r) {
                short id = this.listIds[first + r];
                String text;
                if (this.actionType == 1) {
                    text = SkillData.skillNames[SkillData.indexOf(id)] + " " + Hero.attributeNames[1] + SkillData.getSkillCost(hero, id);
                } else {
                    text = ItemManager.itemNames[ItemManager.findIndex(id)] + " x" + ItemManager.countItem(id);
                }
                g.setColor(first + r == this.listCursor ? 16764802 : 16313833);
                g.drawString(text, width / 4 + 4, top + 2 + r * (lineHeight + 2), 20);
            }
        } else if (this.mode == 2) {
            byte target = this.targetChoices[this.targetCursor];
            this.drawCursor(g, target < 10 ? this.heroes[target] : this.enemies[target - 10], 16711680);
        }
    }

    // a small triangle above the unit
    private void drawCursor(Graphics g, Hero unit, int rgb) {
        int x = unit.posX;
        // The triangle points down to 10 pixels above the unit's top, with posY taken as its foot.
        int y = unit.posY - unit.height - 10;
        g.setColor(rgb);
        g.fillTriangle(x - 4, y - 6, x + 4, y - 6, x, y);
    }

    public final void release() {
        this.battle = null;
        this.heroes = null;
        this.enemies = null;
        this.listIds = null;
        this.targetChoices = null;
    }
}
