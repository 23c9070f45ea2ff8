/**
 * Loads the item table once from a tab-separated resource into static arrays that share one index
 * per item, then applies items to heroes and edits the bag inherited from ItemBag. findIndex maps
 * an item id to that shared index, and describe, checkUse, useItem and countUsableKinds read the
 * arrays through it. useItem calls loadItems first and carries out one effect per item. After a
 * successful use it removes one unit through removeItem when the item is marked consumable.
 * addItem and removeItem keep itemBag as rows of id and quantity, adding or dropping rows as kinds
 * appear or run out.
 */
public final class ItemManager extends ItemBag
{
	
	/**
	 * Entry i of each of these arrays describes the same item, because loadItems appends one value
	 * per column for every table row.
	 */
	public static short[] itemIds;
	public static String[] itemNames;
	public static byte[][] icons;
	public static byte[] categories;
	public static short[][] effects;
	public static byte[] prices;
	public static byte[] targetModes;
	/**
	 * Only useItem reads this: a value of 1 means a successful use takes one unit out of the bag.
	 */
	private static byte[] consumable;
	public static short[] buyPrices;
	public static short[] sellPrices;
	public static String[] descriptions;

	
	
	/**
	 * Runs the load only while itemNames is null. If the table yields no rows, itemNames stays
	 * null and the next call tries again. Every row needs at least eleven tab-separated columns.
	 */
	public static void loadItems()
	{
		if(itemNames==null) //如果尚未加载
		{
			String text=TextUtil.loadResourceText("/bin/item.txt", true);
			// Only the text between the "item:" and "end" markers is split into rows.
			String[][] rows=TextUtil.parseTable(text, "item:", "end", "\t");
			for(int i=0; rows!=null && i<rows.length; i++)
			{
				itemIds=TextUtil.append(itemIds, TextUtil.parseShort(rows[i][0]));
				itemNames=TextUtil.append(itemNames, rows[i][1]);
				icons=TextUtil.append(icons, TextUtil.splitBytes(rows[i][2], ","));  //道具的图标
				categories=TextUtil.append(categories, TextUtil.parseByte(rows[i][3])); //道具的类别，1为人物可用道具
				effects=TextUtil.append(effects, TextUtil.splitShorts(rows[i][4], ",")); //道具的效果
				prices=TextUtil.append(prices, TextUtil.parseByte(rows[i][5]));             //单个道具出售的价格
				targetModes=TextUtil.append(targetModes, TextUtil.parseByte(rows[i][6]));    //道具的使用目标方式，2为不选人物直接使用
				consumable=TextUtil.append(consumable, TextUtil.parseByte(rows[i][7]));   //是否可消耗
				buyPrices=TextUtil.append(buyPrices, TextUtil.parseShort(rows[i][8]));          //道具买入的价格
				sellPrices=TextUtil.append(sellPrices, TextUtil.parseShort(rows[i][9]));        //道具卖出的价格
				descriptions=TextUtil.append(descriptions, rows[i][10]);	                      //道具的描述文字
			}
		}
	}
	
	
	//根据道具的id返回该道具在相应数组中的下标索引
	public static short findIndex(int id)
	{
		short idx=-1;
		// An id of zero or less, or a table that is not loaded, skips the scan so -1 is returned;
		// otherwise the first matching position is returned.
		for(int i=0; id>0 && itemIds!=null && i<itemIds.length; i++)
		{
			if(itemIds[i]==id)
			{	
				idx=(short)i;
				break;
			}
		}
		
		return idx;
	}
	

	//往道具包中添加道具
	public static void addItem(int itemId, int quantity)
	{
		// Ids of zero or less are ignored, and the quantity is added exactly as given.
		if(itemId<=0) return;

		// An empty bag starts with a single row holding this item.
		if(itemBag==null)
		{
			itemBag=new short[1][2];
			itemBag[0][0]=(short)itemId;
			itemBag[0][1]=(short)quantity;
			return;
		}

		//包中已有相同的道具时叠加数量
		boolean added=false;
		for(int i=0; itemBag!=null && i<itemBag.length; i++)
		{
			if(itemBag[i][0]==itemId) //添加相同的道具
			{
				itemBag[i][1]+=quantity; //数量叠加
				added=true;
				break;
			}
		}

		if(!added) //包中尚无此种道具，新增一格
		{
			// The bag grows by one row per new item kind. A new row's quantity is also not checked
			// against any stack limit.
			short[][] grown=new short[itemBag.length+1][2];
			System.arraycopy(itemBag, 0, grown, 0, itemBag.length);
			grown[grown.length-1][0]=(short)itemId;
			grown[grown.length-1][1]=(short)quantity;
			itemBag=grown;
		}
	}

	//从道具包中移除指定数量的指定道具
	public static void removeItem(int itemId, int quantity)
	{
		if(itemBag==null) return;

		//移除道具
		for(short i=0; quantity>0 && i<itemBag.length; i++)
		{
			if(itemBag[i][0]==itemId)
			{
				if(itemBag[i][1]>=quantity)
				{
					itemBag[i][1]-=quantity;
					quantity=0;
					break;
				}
				else
				{
					quantity-=itemBag[i][1];
					itemBag[i][1]=0;
				}
			}
		}

		//清除数量为0的道具格
		for(int i=itemBag.length-1; i>=0; i--)
		{
			if(itemBag[i][1]<=0)
				itemBag=TextUtil.removeIdAt(itemBag, i);
		}
	}

	//返回一个描述道具使用效果的字串
	public static String describe(int itemId, boolean withDescription, boolean splitByComma)
	{
		// Reads the tables without calling loadItems, so they must already be loaded. The effect
		// code is at effects[idx][0] and the amounts are at [1] and [2]; for example, effect 1
		// with amount 50 gives "回复50点生命值".
		short idx=findIndex(itemId);
		byte effect=(byte)effects[idx][0];
		String str=null;

		if(categories[idx]==1) //是药品
		{
			if(effect==1)
				str="回复"+effects[idx][1]+"点生命值";
			else if(effect==5)
				str="回复"+effects[idx][1]+"%生命值";
			else if(effect==2)
				str="回复"+effects[idx][1]+"点气力值";
			else if(effect==6)
				str="回复"+effects[idx][1]+"%气力值";
			else if(effect==3)
				str="回复"+effects[idx][1]+"点生命值和 "+effects[idx][2]+"点气力值";
			else if(effect==7)
				str="回复"+effects[idx][1]+"%生命值和 "+effects[idx][2]+"%气力值";
			else if(effect==4)
				str="复活，并回复 "+effects[idx][1]+"% 生命值";
			else if(effect==8)
				str="增加"+effects[idx][1]+"经验值";
			else if(effect==9)
				str="增加"+effects[idx][1]+"个包裹空间";
			else if(effect==10)
			{
				// For effect 10, the first amount is a hero id and the second is a heart id; both
				// are looked up only for their names.
				String heroName=GameScreen.instance.infoScreen.findHero(effects[idx][1]).name;
				String skillName=HeartLoader.heartNames[HeartLoader.indexOfId(effects[idx][2])];
				str="使用此心法秘籍，可让"+heroName+"习得心法“"+skillName+"”";
			}
		}

		// Items outside category 1 contribute only their description. The "|" separator is
		// inserted only when splitByComma is true.
		if(withDescription)
			return (str!=null? str : "")+(splitByComma? "|" : "")+descriptions[idx];
		else
			return str!=null? str : "";
	}

	//检查道具是否可以使用，返回null代表无误；否则返回不能使用的原因
	public static String checkUse(Hero hero, int itemId)
	{
		// Returns null for effects 8, 9 and 10 and for items outside category 1, because only the
		// healing and revival effects are checked.
		loadItems();
		
		String error=null;
		short idx=findIndex(itemId);
		byte effect=0;

		if(categories[idx]==1) //是药品类
		{
			effect=(byte)effects[idx][0];
			Pet.logLine("道具类型："+effect);
			
			if(effect==1 || effect==5) //补血
			{
				// A stats[3] value at or below zero counts as dead for every check here.
				if(hero.stats[3]<=0)
					error="无效，目标为死亡状态";
			}
			else if(effect==2 || effect==6) //补气
			{
				if(hero.stats[3]<=0)
					error="无效，目标为死亡状态";
			}
			else if(effect==3 || effect==7) //补血补气
			{
				if(hero.stats[3]<=0)
					error="无效，目标为死亡状态";
			}
			else if(effect==4)
			{
				if(hero.stats[3]>0)
					error="无效，目标为正常状态";
			}
		}

		return error;
	}
	
	//使用一次道具，并返回使用结果和操作是否成功
	public static String[] useItem(Hero hero, int itemId)
	{
		loadItems();
		
		short idx=findIndex(itemId);
		// str[0] holds "1" for success or "0" for failure, and str[1] holds the message. The
		// default stays in place when no branch applies.
		String[] str=new String[]{"0", "无效"};
		
		byte effect=0;
		int hpValue=0, qiValue=0;

		if(categories[idx]==1) //是药品类
		{
			effect=(byte)effects[idx][0];
			Pet.logLine("道具类型："+effect);
			
			if(effect==1 || effect==5) //补血
			{
				if(hero.stats[3]>0)
				{
					// A percentage effect scales attribute 0 with integer division: 25 on 200
					// gives 50, and 7 on 150 gives 10 (10.5 truncated).
					hpValue=(effect==1)? effects[idx][1] : (hero.getAttribute((byte)0)*effects[idx][1]/100);
					healHp(hero, hpValue);
					str[0]="1";
					str[1]=hero.name+" "+Hero.attributeNames[0]+"+"+hpValue;
				}
				else
				{
					str[0]="0";
					str[1]="无效，目标为死亡状态";
				}
			}
			else if(effect==2 || effect==6) //补气
			{
				if(hero.stats[3]>0)
				{
					qiValue=(effect==2)? effects[idx][1] : (hero.getAttribute((byte)1)*effects[idx][1]/100);
					restoreEnergy(hero, qiValue);
					str[0]="1";
					str[1]=hero.name+" "+Hero.attributeNames[1]+"+"+qiValue;
				}
				else
				{
					str[0]="0";
					str[1]="无效，目标为死亡状态";
				}
			}
			else if(effect==3 || effect==7) //补血补气
			{
				if(hero.stats[3]>0)
				{
					hpValue=(effect==3)? effects[idx][1] : (hero.getAttribute((byte)0)*effects[idx][1]/100);
					qiValue=(effect==3)? effects[idx][2] : (hero.getAttribute((byte)1)*effects[idx][2]/100);
					healHp(hero, hpValue);
					restoreEnergy(hero, qiValue);
					str[0]="1";
					str[1]=hero.name+" "+Hero.attributeNames[0]+"+"+hpValue+Hero.attributeNames[1]+"+"+qiValue;
				}
				else
				{
					str[0]="0";
					str[1]="无效，目标为死亡状态";
				}
			}
			else if(effect==4)
			{
				if(hero.stats[3]<=0)
				{
					// Revival heals a percentage of attribute 0, starting from stats[3] at or
					// below zero. The message reports no amount.
					healHp(hero, hero.getAttribute((byte)0)*effects[idx][1]/100);
					str[0]="1";
					str[1]="人物复活";
				}
				else
				{
					str[0]="0";
					str[1]="无效，目标为正常状态";
				}
			}
			else if(effect==8)
			{
				// Experience is added straight to stats[1], with no cap.
				hero.stats[1]+=effects[idx][1];
				str[0]="1";
				str[1]=hero.name+"经验+"+effects[idx][1];
			}
			else if(effect==9)
			{
				// bagCapacity is the bag capacity, and 20 is the base. The effect value is the extra
				// space, so capacity becomes 20 + value. For example, a value of 10 gives 30.
				short currentExtra=(short)(bagCapacity-20);
				// With capacity 30 the current extra is 10. An item value of 5 would shrink the
				// bag, so hasEnough(25) must pass first. A value of 15 sets capacity 35 without
				// that check.
				boolean shrinking=currentExtra>effects[idx][1]? true : false;
				boolean canIncrease=true;
				if(shrinking) //空间变小时需确认现有道具仍能放下
					if(hasEnough((short)(effects[idx][1]+20))==false)
						canIncrease=false;
				
				if(canIncrease)
				{
					//返回原包裹空间道具
					if(bagExpanderId>0)
						addItem(bagExpanderId, 1);
					
					bagExpanderId=(short)itemId;
					bagCapacity=(byte)(20+effects[idx][1]);
					str[0]="1";
					str[1]="当前包裹空间为"+bagCapacity;
				}
				else
				{
					str[0]="0";
					str[1]="请确认背包有足够空间后替换！";
				}
			}
			else if(effect==10)
			{
				Hero learner=GameScreen.instance.infoScreen.findHero(effects[idx][1]);
				// A hero with no hearts learns it at once; if findHero returns null, the loop never
				// runs and the use fails with the default result.
				for(byte i=0; learner!=null && i<(learner.hearts!=null? learner.hearts.length : 1); i++)
				{
					if(learner.hearts!=null && learner.hearts[i].heartId==effects[idx][2])
					{
						str[0]="0";
						str[1]="已学习过此心法。";
						break;
					}

					if(learner.hearts==null || i>=learner.hearts.length-1) //未学习过此心法
					{
						HeartLoader.learn(learner, effects[idx][2]);
						short heartIndex=HeartLoader.indexOfId(effects[idx][2]);
						str[0]="1";
						str[1]=learner.name+" 习得心法 "+HeartLoader.heartNames[heartIndex];
						break;
					}
				}
			}
		}
		else //非药品类
		{
			str[0]="0";
			str[1]="不是人物道具，不可用于人物！";
		}
		
		// One unit is consumed only when the item is consumable and the use succeeded.
		if(consumable[idx]==1 && str[0].equals("1"))
			removeItem(itemId, 1);
		
		Pet.logLine("使用道具结果："+str[1]);
		return str;
	}
	
	public static short countItem(int itemId)
	{
		short count=0;
		for(short i=0; itemBag!=null && i<itemBag.length; i++)
		{
			// Adds up every row holding this id and skips null rows.
			if(itemBag[i]!=null && itemBag[i][0]==itemId)
				count+=itemBag[i][1];
		}
		
		return count;
	}
	
	/**
	 * Adds the value, then caps it at attribute 0. The timed message appears only when an info
	 * screen exists and it has no battle info.
	 */
	private static void healHp(Hero hero, int hpValue)
	{
		hero.stats[3]+=hpValue;
		int max=hero.getAttribute((byte)0);
		if(hero.stats[3]>max)
			hero.stats[3]=max;
		
		if(GameScreen.instance.infoScreen!=null && GameScreen.instance.infoScreen.battleInfo==null)
			GameScreen.instance.showTimedMessage(Hero.attributeNames[0]+"+"+hpValue, 500);
	}
	
	private static void restoreEnergy(Hero hero, int qiValue)
	{
		hero.stats[4]+=qiValue;
		int max=hero.getAttribute((byte)1);
		if(hero.stats[4]>max)
			hero.stats[4]=max;
		
		if(GameScreen.instance.infoScreen!=null && GameScreen.instance.infoScreen.battleInfo==null)
			GameScreen.instance.showTimedMessage(Hero.attributeNames[1]+"+"+qiValue, 500);
	}
	
	public static short countUsableKinds()
	{
		short total=0;
		for(short i=0; itemBag!=null && i<itemBag.length; i++)
		{
			short idx=-1;
			// Rows whose id is not in the table are not counted, and neither are items of category
			// 3.
			if((idx=findIndex(itemBag[i][0]))>=0 && categories[idx]!=3)
				total++;
		}
		
		return total;
	}
}
