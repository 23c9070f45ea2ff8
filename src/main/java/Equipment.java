/*
 * Equipment templates and set definitions are read once from text tables into parallel static
 * arrays, and each Equipment instance is a rolled copy of one template whose quality, attribute
 * values and set bonus come from the row found by indexOfId. Instances sit in equipBag, one list
 * per category, and move between it and a hero's equipment slots through equip and unequip, which
 * then recompute set activation with updateSuitStates. strengthen and calcStrengthenCost raise the
 * main attribute, describe and describeTemplate build "|"-separated text, and save and load write
 * and read one instance in a field order that must stay in step.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Equipment extends ItemBag {

   /**
    * Only filled when Config.version > 1; parallel to iconOffsets, which holds two byte values per
    * path, read from the same row.
    */
   public static String[] iconPaths;
   public static byte[][] iconOffsets;
   /**
    * suitIds, suitNames, suitDescriptions, suitAttributes and suitEquipIds are parallel arrays
    * indexed by suit row, as returned by findSuitIndex.
    */
   public static short[] suitIds;
   private static String[] suitNames;
   private static String[] suitDescriptions;
   /**
    * For each suit, one {attribute index, bonus} pair per entry; the constructor picks entry type
    * - 1, and describe pairs entry k with equipment slot k + 1.
    */
   private static short[][][] suitAttributes;
   /**
    * Per suit, the template ids of its pieces; describe expects piece k to be worn in hero
    * equipment slot k + 1.
    */
   public static short[][] suitEquipIds;
   /**
    * ids through templateSuitIds are parallel arrays indexed by template row, as returned by
    * indexOfId.
    */
   public static short[] ids;
   public static String[] names;
   /**
    * Category of each template; it also serves as the index into equipBag and into a hero's
    * equipment slots, and addEquip creates eight category lists, one per entry of categoryNames.
    */
   public static byte[] types;
   /**
    * Per template, {attribute index, base value} pairs; the first pair names the main attribute
    * that strengthening raises.
    */
   private static short[][][] attributes;
   public static byte[][] icons;
   private static String[] descriptions;
   public static short[] buyPrices;
   public static short[] sellPrices;
   private static byte[] levels;
   /**
    * 0 means any hero may wear it; otherwise it must equal hero.id, and for category 0 it also
    * selects the weapon type name at roleLimits - 1.
    */
   private static short[] roleLimits;
   private static short[] templateSuitIds;
   /**
    * Source of uid values; each constructor call takes the next value, starting at 1.
    */
   private static int idCounter = 1;
   public static byte maxStrengthenLevel = 5;
   // percent chances of the qualities 1 to 4
   private static byte[] qualityThresholds = new byte[]{45, 30, 20, 5};
   public static final String[] categoryNames = new String[]{"武器", "衣服", "帽子", "鞋子", "项链", "戒指", "护手", "腰饰"};
   /**
    * Per-instance identity used by findById, equip and countSuitPieces; save does not write it, so
    * a loaded item gets a fresh one.
    */
   public int uid;
   /**
    * Template id, shared by every copy rolled from the same template.
    */
   public short itemId;
   private byte itemLevel;
   public String name;
   public short suitId;
   private byte quality;
   public byte type;
   /**
    * Rolled value per hero attribute, sized Hero.attrCount; attributes the template does not name
    * stay 0.
    */
   private short[] attributeValues;
   public byte strengthenLevel;
   private short mainAttrIndex;
   /**
    * Sum of all strengthen gains, added on top of the main attribute's rolled value.
    */
   private short mainAttrBonus;
   public short suitAttrIndex;
   public short suitAttrBonus;
   /**
    * Set by updateSuitStates when another worn piece shares this suitId; it gates the set bonus in
    * getTotalAttribute.
    */
   private boolean suitActive;
   /**
    * Set by releasePendingLimit so that canEquip skips the level check for this item.
    */
   private boolean levelLimitIgnored;
   /**
    * Item whose level-limit prompt is open, held until releasePendingLimit.
    */
   private static Equipment pendingEquip;


   /**
    * Instance with zeroed attributes; used by load for unknown ids and as the placeholder in
    * equip.
    */
   public Equipment() {
      this.attributeValues = new short[Hero.attrCount];
      this.uid = nextId();
   }

   /**
    * Rolls a new item from template id. Example: a roll of 60 passes 45 but not 45 + 30 = 75,
    * giving quality 2.
    */
   private Equipment(int id) {
      this.attributeValues = new short[Hero.attrCount];
      loadEquips();
      this.itemId = (short)id;
      this.uid = nextId();
      int roll;
      if((roll = GameScreen.randomInt(1, 100)) <= qualityThresholds[0]) {
         this.quality = 1;
      } else if(roll <= qualityThresholds[0] + qualityThresholds[1]) {
         this.quality = 2;
      } else if(roll <= qualityThresholds[0] + qualityThresholds[1] + qualityThresholds[2]) {
         this.quality = 3;
      } else {
         this.quality = 4;
      }

      short index = indexOfId(this.itemId);
      this.name = names[index];
      this.type = types[index];
      if(index >= 0) {
         // The quality picks a percent band applied to every base value; a base of 200 at 110
         // percent gives 200 * 110 / 100 = 220.
         short percent;
         if(this.quality == 1) {
            percent = (short)GameScreen.randomInt(100, 105);
         } else if(this.quality == 2) {
            percent = (short)GameScreen.randomInt(105, 120);
         } else if(this.quality == 3) {
            percent = (short)GameScreen.randomInt(120, 135);
         } else {
            percent = (short)GameScreen.randomInt(135, 140);
         }

         for (byte attr = 0; attr < attributes[index].length; ++attr) {
            // The first pair of the template is taken as the main attribute.
            if (attr == 0) {
               this.mainAttrIndex = attributes[index][attr][0];
            }

            this.attributeValues[attributes[index][attr][0]] = (short) (attributes[index][attr][1] * percent / 100);
         }

         // Set templates copy the bonus entry for their own category; non-set items mark the bonus
         // index -1 so no attribute index matches it.
         this.suitId = templateSuitIds[index];
         if (templateSuitIds[index] > 0) {
            short suitIndex = findSuitIndex(templateSuitIds[index]);
            this.suitAttrIndex = suitAttributes[suitIndex][types[index] - 1][0];
            this.suitAttrBonus = suitAttributes[suitIndex][types[index] - 1][1];
            this.suitActive = false;
         } else {
            this.suitAttrIndex = -1;
         }

         this.itemLevel = levels[index];
         this.strengthenLevel = 0;
      }

   }

   /**
    * Post-increments the int counter and narrows the returned value to short.
    */
   public static short nextId() {
      return (short)(idCounter++);
   }

   /**
    * Loads /bin/suit.txt only while suitIds is still null; rows are tab-separated between "suit:"
    * and "end", holding id, name, description, "|"-separated "attr,bonus" pairs and
    * comma-separated piece ids. An exception is printed and leaves the arrays as far as they got.
    */
   public static void loadSuits() {
      if(suitIds == null) {
         try {
            String text = TextUtil.loadResourceText("/bin/suit.txt", true);
            String[][] rows;
            if((rows = TextUtil.parseTable(text, "suit:", "end", "\t")) != null) {
               suitAttributes = new short[rows.length][][];

               for (short row = 0; row < rows.length; ++row) {
                  suitIds = TextUtil.append(suitIds, TextUtil.parseShort(rows[row][0]));
                  suitNames = TextUtil.append(suitNames, rows[row][1]);
                  suitDescriptions = TextUtil.append(suitDescriptions, rows[row][2]);
                  suitAttributes[row] = TextUtil.splitShortTable(rows[row][3], "|", ",");
                  suitEquipIds = TextUtil.append(suitEquipIds, TextUtil.splitShorts(rows[row][4], ","));
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Reads /bin/equip.txt only while names is null; the same text holds an "iconPath:" section
    * split on "=" and an "equip:" section split on tabs, each ended by "end".
    */
   public static void loadEquips() {
      try {
         if(names == null) {
            String text = TextUtil.loadResourceText("/bin/equip.txt", true);
            String[][] rows = TextUtil.parseTable(text, "equip:", "end", "\t");
            String[][] iconRows;
            if((iconRows = TextUtil.parseTable(text, "iconPath:", "end", "=")) != null) {

               for (int row = 0; row < iconRows.length; ++row) {
                  // Icon path rows are parsed but only kept when Config.version > 1.
                  if (Config.version > 1) {
                     iconPaths = TextUtil.append(iconPaths, iconRows[row][0]);
                     byte[] offset = new byte[]{TextUtil.parseByte(iconRows[row][1]), TextUtil.parseByte(iconRows[row][2])};
                     iconOffsets = TextUtil.append(iconOffsets, offset);
                  }
               }
            }

            if(rows != null) {
               // Columns are id, name, category, attribute pairs, icon bytes, description, buy
               // price, sell price, level, role limit and set id; each array grows by one per row.
               attributes = new short[rows.length][][];

               for (short row = 0; row < rows.length; ++row) {
                  ids = TextUtil.append(ids, TextUtil.parseShort(rows[row][0]));
                  names = TextUtil.append(names, rows[row][1]);
                  types = TextUtil.append(types, TextUtil.parseByte(rows[row][2]));
                  attributes[row] = TextUtil.splitShortTable(rows[row][3], "|", ",");
                  icons = TextUtil.append(icons, TextUtil.splitBytes(rows[row][4], ","));
                  descriptions = TextUtil.append(descriptions, rows[row][5]);
                  buyPrices = TextUtil.append(buyPrices, TextUtil.parseShort(rows[row][6]));
                  sellPrices = TextUtil.append(sellPrices, TextUtil.parseShort(rows[row][7]));
                  levels = TextUtil.append(levels, TextUtil.parseByte(rows[row][8]));
                  roleLimits = TextUtil.append(roleLimits, TextUtil.parseShort(rows[row][9]));
                  templateSuitIds = TextUtil.append(templateSuitIds, TextUtil.parseShort(rows[row][10]));
               }

            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Linear search returning the first matching template row, or -1 when the id is not found, is 0
    * or negative, or the table did not load.
    */
   public static short indexOfId(int id) {
      if(ids == null) {
         loadEquips();
      }

      short found;
      found = -1;

      for(short index = 0; id > 0 && ids != null && index < ids.length; ++index) {
         if(ids[index] == id) {
            found = index;
            break;
         }
      }

      return found;
   }

   /**
    * Rolled value plus strengthening bonus, without the set bonus.
    */
   public final int getAttributeValue(byte attr) {
      int value = this.attributeValues[attr];
      if(this.mainAttrIndex == attr) {
         value += this.mainAttrBonus;
      }

      return value;
   }

   /**
    * Same as getAttributeValue, plus the set bonus when this piece's set is active and the bonus
    * targets attr.
    */
   public final int getTotalAttribute(byte attr) {
      int value = this.attributeValues[attr];
      if(this.mainAttrIndex == attr) {
         value += this.mainAttrBonus;
      }

      if(this.suitActive) {
         if(this.suitAttrIndex == attr) {
            value += this.suitAttrBonus;
         }

      }
      return value;
   }

   /**
    * Applies one strengthening step to the main attribute, using materials as ids looked up in
    * Buff.values. Example: base 200, no prior bonus, materials summing to 30 give percent 10, so
    * gain = 200 / 20 + 200 * 10 / 100 + 1 = 10 + 20 + 1 = 31.
    */
   public final String strengthen(short[] materials) {
      StringBuffer result = new StringBuffer();
      result.append("装备强化成功！");
      byte total = 0;

      for (byte m = 0; m < materials.length; ++m) {
         total += (byte) Buff.values[Buff.indexOf(materials[m])];
      }

      // The material sum is divided by 3 whatever the number of materials given.
      byte percent = (byte)(total / 3);
      Pet.logLine("-----------基本数据-----------");
      Pet.logLine("武器基础攻击值：" + this.attributeValues[this.mainAttrIndex]);
      Pet.logLine("本次强化前已强化加成值：" + this.mainAttrBonus);
      Pet.logLine("材料提升百分比:" + percent);
      Pet.logLine("-----------强化数据-----------");
      Pet.logLine("基础攻击值 * 5% : " + this.attributeValues[this.mainAttrIndex] / 20);
      Pet.logLine("总攻击值 * 材料百分比 : " + (this.attributeValues[this.mainAttrIndex] + this.mainAttrBonus) * percent / 100);
      Pet.logLine("基础 : " + (this.strengthenLevel + 1));
      // Gain is 5 percent of the base, the material percent of base plus bonus, and the new level
      // number; the log lines above print these same three terms.
      short gain = (short)(this.attributeValues[this.mainAttrIndex] / 20 + ((this.attributeValues[this.mainAttrIndex] + this.mainAttrBonus) * percent / 100 + (this.strengthenLevel + 1)));
      this.mainAttrBonus += gain;
      result.append(Hero.attributeNames[this.mainAttrIndex] + " +" + gain + "，");
      // The level is raised only after gain has used it, so the first step's last term is 1 and
      // the second's is 2.
      ++this.strengthenLevel;
      Pet.logLine("本次强化后总属性加成：" + this.mainAttrBonus);
      Pet.logLine("-----------------------------");
      result.append("装备强化到 " + this.strengthenLevel + "！");
      return result.toString();
   }

   /**
    * Material kind 1 costs more than kinds 2 and 3 by using level + 3 instead of level + 2; any other
    * kind costs 0.
    */
   public final short calcStrengthenCost(byte materialKind, short[] materials) {
      short cost = 0;
      byte total = 0;

      for(byte m = 0; m < materials.length; ++m) {
         total += (byte) Buff.values[Buff.indexOf(materials[m])];
      }

      // Same material percent as in strengthen.
      byte percent = (byte)(total / 3);
      Pet.logLine("加成百分比:" + percent);
      if(materialKind == 1) {
         // Example: level 0, percent 10, item level 5 give 3 * 3 * (10 / 5 * 3 = 6) * 10 / 15 =
         // 36; any percent below 5 makes percent / 5 zero and the cost 0.
         cost = (short)((this.strengthenLevel + 3) * (this.strengthenLevel + 3) * (percent / 5 * 3) * (this.itemLevel + 5) / 15);
      } else if(materialKind == 2 || materialKind == 3) {
         cost = (short)((this.strengthenLevel + 2) * (this.strengthenLevel + 2) * (percent / 5 * 3) * (this.itemLevel + 5) / 15);
      }

      Pet.logLine("money : " + cost);
      return cost;
   }

   /**
    * Text for a template row rather than an instance: each attribute is shown as the range from
    * 100 to 140 percent of its base, the outer limits of the constructor's quality bands.
    */
   public static String describeTemplate(int index) {
      StringBuffer result = new StringBuffer();

      byte attr;
      for(attr = 0; attr < attributes[index].length; ++attr) {
         result.append("|" + Hero.attributeNames[attributes[index][attr][0]] + attributes[index][attr][1] * 100 / 100 + "-" + attributes[index][attr][1] * 140 / 100);
      }

      if(index >= 0) {
         result.append("|等级：" + levels[index]);
      }

      // Category 0 also shows a weapon type chosen by roleLimits minus one.
      if(types[index] == 0) {
         String weaponType = "|武器类型：" + new String[]{"剑", "鞭", "刃"}[roleLimits[index] - 1];
         result.append(" " + weaponType);
      }

      result.append("|" + descriptions[index]);
      return result.toString();
   }

   /**
    * Builds the "|"-separated text for this instance; with a non-null hero it also lists which set
    * pieces that hero wears and the set bonuses that apply.
    */
   public final String describe(Hero hero) {
      StringBuffer result = new StringBuffer();
      short index = indexOfId(this.itemId);
      if(this.strengthenLevel > 0) {
         result.append("|强化 +" + this.strengthenLevel);
         result.append("|" + Hero.attributeNames[this.mainAttrIndex] + "+" + this.mainAttrBonus);
      }

      if(index >= 0) {
         result.append("|等级：" + levels[index]);
      }

      byte slot;
      if(types[index] == 0) {
         String[] weaponTypes = new String[]{"剑", "鞭", "刃"};
         result.append("|武器类型：" + weaponTypes[roleLimits[index] - 1]);
      }

      for (slot = 0; slot < this.attributeValues.length; ++slot) {
         if (this.attributeValues[slot] > 0) {
            result.append("|" + Hero.attributeNames[slot] + "+" + this.attributeValues[slot]);
         }
      }

      result.append("|品质：");
      if(this.quality == 1) {
         result.append("一般");
      } else if(this.quality == 2) {
         result.append("优秀");
      } else if(this.quality == 3) {
         result.append("杰出");
      } else {
         result.append("完美");
      }

      // A description of "0" means none and is left out.
      if(!descriptions[index].equals("0")) {
         result.append("|" + descriptions[index]);
      }

      if(templateSuitIds[index] > 0) {
         loadSuits();
         short suitIndex = findSuitIndex(templateSuitIds[index]);
         result.append("|" + suitNames[suitIndex]);
         if(hero != null) {
            // Piece k counts as worn only if the hero's slot k + 1 holds exactly that template id.
            for (slot = 0; slot < suitEquipIds[suitIndex].length; ++slot) {
               short pieceIndex = indexOfId(suitEquipIds[suitIndex][slot]);
               if (hero.equipment[slot + 1] != null && hero.equipment[slot + 1].itemId == suitEquipIds[suitIndex][slot]) {
                  result.append("|" + names[pieceIndex] + "(已装备)");
               } else {
                  result.append("|" + names[pieceIndex] + "(未装备)");
               }
            }

            // A bonus line is shown only for pieces worn in their slot while this item's set is
            // active.
            for (slot = 0; suitAttributes[suitIndex] != null && slot < suitAttributes[suitIndex].length; ++slot) {
               if (hero.equipment[slot + 1] != null && hero.equipment[slot + 1].itemId == suitEquipIds[suitIndex][slot] && this.suitActive) {
                  result.append("|" + Hero.attributeNames[suitAttributes[suitIndex][slot][0]] + "+" + suitAttributes[suitIndex][slot][1] + "(套装属性)");
               }
            }
         }

         result.append("|" + suitDescriptions[suitIndex]);
      }

      return result.toString();
   }

   /**
    * Writes a short id, 0 for null; for a positive id it follows with the attribute shorts and the
    * other fields in the exact order load reads them. IO errors are printed, not thrown.
    */
   public static void save(DataOutputStream out, Equipment equipment) {
      try {
         short id;
         if(equipment != null) {
            out.writeShort(equipment.itemId);
            id = equipment.itemId;
         } else {
            out.writeShort(0);
            id = 0;
         }

         if(id > 0) {

            for (byte attr = 0; attr < equipment.attributeValues.length; ++attr) {
               out.writeShort(equipment.attributeValues[attr]);
            }

            out.writeByte(equipment.itemLevel);
            out.writeUTF(equipment.name);
            out.writeShort(equipment.suitId);
            out.writeByte(equipment.quality);
            out.writeByte(equipment.type);
            out.writeByte(equipment.strengthenLevel);
            out.writeShort(equipment.mainAttrIndex);
            out.writeShort(equipment.mainAttrBonus);
            out.writeShort(equipment.suitAttrIndex);
            out.writeShort(equipment.suitAttrBonus);
            out.writeBoolean(equipment.suitActive);
            out.writeBoolean(equipment.levelLimitIgnored);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static Equipment load(DataInputStream in) {
      Equipment equipment = null;

      try {
         short id;
         // An id of 0 leaves nothing read past the id and returns null. One unknown to the table
         // has its fields read past, so the stream stays aligned, and returns null.
         short index = indexOfId(id = in.readShort());
         if(id > 0) {
            // Known ids go through the rolling constructor, but every rolled field is then
            // overwritten by the reads below.
            equipment = index >= 0 ? new Equipment(id) : new Equipment();

            for (byte attr = 0; attr < equipment.attributeValues.length; ++attr) {
               equipment.attributeValues[attr] = in.readShort();
            }

            equipment.itemLevel = in.readByte();
            equipment.name = in.readUTF();
            equipment.suitId = in.readShort();
            equipment.quality = in.readByte();
            equipment.type = in.readByte();
            equipment.strengthenLevel = in.readByte();
            equipment.mainAttrIndex = in.readShort();
            equipment.mainAttrBonus = in.readShort();
            equipment.suitAttrIndex = in.readShort();
            equipment.suitAttrBonus = in.readShort();
            equipment.suitActive = in.readBoolean();
            equipment.levelLimitIgnored = in.readBoolean();
            if(index < 0) {
               equipment = null;
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return equipment;
   }

   /**
    * Loads suits on demand and returns the first row whose id matches, or -1.
    */
   public static short findSuitIndex(short suit) {
      loadSuits();
      short found = -1;

      for(byte index = 0; index < suitIds.length; ++index) {
         if(suit == suitIds[index]) {
            found = index;
            break;
         }
      }

      return found;
   }

   /**
    * Picks tierColors entry 0 for non-set items, then 1, 2 or 3 for set items of level up to 20,
    * up to 60, or above. Example: a set item of level 40 gets entry 2.
    */
   public static int getTierColor(short id) {
      short index = indexOfId(id);
      if(templateSuitIds[index] <= 0) {
         return tierColors[0];
      } else if(levels[index] <= 20) {
         return tierColors[1];
      } else {
         return levels[index] <= 60?tierColors[2]:tierColors[3];
      }
   }

   /**
    * Returns 0 for unknown ids, the same value as the first category.
    */
   public static byte getType(int id) {
      byte result = 0;
      short index;
      if((index = indexOfId(id)) >= 0) {
         result = types[index];
      }

      return result;
   }

   /**
    * Builds an item grid shaped like idGrid; null rows stay null and unknown ids leave null cells.
    * Each filled cell is a freshly rolled item.
    */
   public static Equipment[][] createGrid(short[][] idGrid) {
      if(idGrid == null) {
         return null;
      } else {
         byte rowCount = (byte)idGrid.length;
         Equipment[][] grid = new Equipment[rowCount][];

         for(int row = 0; row < rowCount; ++row)
            if(idGrid[row] != null) {
               byte columnCount = (byte)idGrid[row].length;
               grid[row] = new Equipment[columnCount];

               for (int column = 0; column < columnCount; ++column) {
                  short index;
                  if ((index = indexOfId(idGrid[row][column])) >= 0) {
                     grid[row][column] = new Equipment(idGrid[row][column]);
                  }
               }
            }

         return grid;
      }
   }

   /**
    * Always returns a new array one longer with equipment last; a null array yields a one-element
    * array.
    */
   public static Equipment[] append(Equipment[] equipments, Equipment equipment) {
      if(equipments == null) {
         Equipment[] result = new Equipment[1];
         result[0] = equipment;
         return result;
      } else {
         Equipment[] result = new Equipment[equipments.length + 1];
         System.arraycopy(equipments, 0, result, 0, equipments.length);
         result[result.length - 1] = equipment;
         return result;
      }
   }

   /**
    * Shifts later items down inside the given array, then copies all but the last into a new
    * array. A null or one-element array yields null rather than an empty array, and callers such
    * as equip store that null back into equipBag.
    */
   public static Equipment[] removeAt(Equipment[] equipments, int position) {
      if(equipments != null && equipments.length != 1) {
         for(int index = position; index < equipments.length - 1; ++index) {
            equipments[index] = equipments[index + 1];
         }

         Equipment[] result = new Equipment[equipments.length - 1];
         System.arraycopy(equipments, 0, result, 0, equipments.length - 1);
         return result;
      } else {
         return null;
      }
   }

   /**
    * Returns an array of the same length with a rolled item for each positive, known id and null
    * elsewhere.
    */
   public static Equipment[] createArray(short[] idList) {
      if(idList == null) {
         return null;
      } else if(idList != null) {
         Equipment[] result = new Equipment[idList.length];

         for (int index = 0; index < idList.length; ++index) {
            short templateIndex = indexOfId(idList[index]);
            if (idList[index] > 0 && templateIndex >= 0) {
               result[index] = new Equipment(idList[index]);
            }
         }

         return result;
      } else {
         return null;
      }
   }

   /**
    * Total number of entries across all category lists, null entries included.
    */
   public static short countEquips() {
      short count = 0;

      for(int type = 0; equipBag != null && type < equipBag.length; ++type) {
         if(equipBag[type] != null) {
            count += equipBag[type].length;
         }
      }

      return count;
   }

   /**
    * Searches by uid, not template id, across every category list.
    */
   public static Equipment findById(int uid) {
      for(int type = 0; equipBag != null && type < equipBag.length; ++type) {
         for(int index = 0; equipBag[type] != null && index < equipBag[type].length; ++index) {
            if(equipBag[type][index] != null && equipBag[type][index].uid == uid) {
               return equipBag[type][index];
            }
         }
      }

      return null;
   }

   /**
    * Mode 0 checks the bag and then the items worn by the scene object whose id equals role; mode
    * 2 checks only the bag, mode 1 only the worn items, and any other mode returns false.
    */
   public static boolean hasEquip(int role, int id, byte mode) {
      int index;
      if(mode == 2 || mode == 0) {
         for(int type = 0; equipBag != null && type < equipBag.length; ++type) {
            for(index = 0; equipBag[type] != null && index < equipBag[type].length; ++index) {
               if(equipBag[type][index].itemId == id) {
                  return true;
               }
            }
         }
      }

      if(mode != 1 && mode != 0) {
         return false;
      } else {
         for(index = 0; sceneObjects != null && index < sceneObjects.length; ++index) {
            if(sceneObjects[index] != null && sceneObjects[index].id == role && sceneObjects[index].equipment != null) {
               Equipment[] worn = sceneObjects[index].equipment;

               for(int slot = 0; slot < worn.length; ++slot) {
                  Equipment equipment;
                  if((equipment = worn[slot]) != null && equipment.itemId == id) {
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Counts bag entries with this template id; worn items are not counted.
    */
   public static int countOwned(int id) {
      int count = 0;

      for(int type = 0; equipBag != null && type < equipBag.length; ++type) {
         for(int index = 0; equipBag[type] != null && index < equipBag[type].length; ++index) {
            if(equipBag[type][index] != null && equipBag[type][index].itemId == id) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Creates the bag with one list per category on first use and appends a freshly rolled item to
    * its category; unknown ids are ignored.
    */
   public static void addEquip(int id) {
      loadEquips();
      short index;
      if((index = indexOfId(id)) >= 0) {
         if(equipBag == null) {
            equipBag = new Equipment[8][];
         }

         Equipment equipment = new Equipment(id);
         equipBag[types[index]] = append(equipBag[types[index]], equipment);
      }

   }

   /**
    * Moves the bag item with this uid into the hero slot of its category, returning any previous
    * item to the end of that bag list, then recomputes set states. Returns false without changes
    * if no bag item has the uid or canEquip refuses.
    */
   public static boolean equip(Hero hero, int uid) {
      byte slot = -1;
      short position = -1;

      for(byte type = 0; equipBag != null && type < equipBag.length; ++type) {
         for(short index = 0; equipBag[type] != null && index < equipBag[type].length; ++index) {
            if(equipBag[type][index].uid == uid) {
               slot = type;
               position = index;
               break;
            }
         }
      }

      if(slot >= 0 && position >= 0 && canEquip(hero, equipBag[slot][position], true)) {
         Equipment previous = null;
         if(hero.equipment[slot] != null) {
            previous = hero.equipment[slot];
            // The displaced item no longer counts toward a worn set, so its bonus is switched off
            // before it goes back to the bag.
            previous.suitActive = false;
         }

         // the placeholder instance also advances the uid counter
         hero.equipment[slot] = new Equipment();
         hero.equipment[slot] = equipBag[slot][position];
         // removeAt returns null when the list had one item, and append then rebuilds the list
         // from null.
         equipBag[slot] = removeAt(equipBag[slot], position);
         if(previous != null) {
            equipBag[slot] = append(equipBag[slot], previous);
         }

         updateSuitStates(hero);
         GameScreen.instance.showTimedMessage("装备 " + hero.equipment[slot].name, 500);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the worn item to the bag list of the same index and recomputes the remaining pieces'
    * set states.
    */
   public static void unequip(Hero hero, byte slot) {
      if(hero.equipment != null && hero.equipment[slot] != null && hero.equipment[slot].itemId > 0) {
         hero.equipment[slot].suitActive = false;
         equipBag[slot] = append(equipBag[slot], hero.equipment[slot]);
         hero.equipment[slot] = null;
         updateSuitStates(hero);
      }

   }

   /**
    * Checks the role limit first, then the hero's stats[0] against the template level unless the
    * limit was released. With showMessage set, a failed level check records the item in
    * pendingEquip and opens a choice with code 10 naming the Cache item with id 1.
    */
   public static boolean canEquip(Hero hero, Equipment equipment, boolean showMessage) {
      short index = indexOfId(equipment.itemId);
      if(roleLimits[index] > 0 && roleLimits[index] != hero.id) {
         if(showMessage) {
            GameScreen.instance.showMessage("不满足装备“人物限制”条件");
         }

         return false;
      } else if(hero.stats[0] < levels[index] && !equipment.levelLimitIgnored) {
         if(showMessage) {
            pendingEquip = equipment;
            String itemName = Cache.names[Cache.indexOf((short)1)];
            GameScreen.instance.showChoice("不满足此装备“等级限制”条件，是否解除此装备限制？(需消耗" + itemName + "1个)", (byte)10);
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Must follow a canEquip call that set pendingEquip; it marks that item as free of its level
    * limit and clears the pending reference.
    */
   public static void releasePendingLimit() {
      pendingEquip.levelLimitIgnored = true;
      pendingEquip = null;
   }

   /**
    * A worn piece is active when at least one other worn piece shares its set id, so two pieces of
    * one set activate both.
    */
   public static void updateSuitStates(Hero hero) {
      for(byte slot = 0; slot < hero.equipment.length; ++slot) {
         if(hero.equipment[slot] != null) {
            byte pieces;
            if((pieces = countSuitPieces(hero, hero.equipment[slot])) > 0) {
               hero.equipment[slot].suitActive = true;
            } else {
               hero.equipment[slot].suitActive = false;
            }

            Pet.logLine("套装属性开启结果：" + hero.equipment[slot].suitActive);
         }
      }

   }

   /**
    * Counts other worn items, compared by uid so the item itself is skipped, that carry the same
    * positive set id; returns 0 for non-set items.
    */
   public static byte countSuitPieces(Hero hero, Equipment equipment) {
      byte count = 0;
      if(equipment.suitId > 0) {
         for(byte slot = 0; slot < hero.equipment.length; ++slot) {
            if(hero.equipment[slot] != null && hero.equipment[slot].suitId > 0 && equipment.uid != hero.equipment[slot].uid && equipment.suitId == hero.equipment[slot].suitId) {
               ++count;
            }
         }
      }

      return count;
   }
}
