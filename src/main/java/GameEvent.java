public final class GameEvent extends ItemBag
{
	public byte type;

	public short id;

	public String name;

	public boolean auto;

	public boolean loop;

	public String[][] script;

	public Hero owner;

	public boolean enable;
	public short[] area;
	public short[] cells;
	public short[] focus;

	/** 标记事件为"已完成" */
	public static void unlock(int events){
		// Ids of 0 or below are ignored and each id is stored once, so isUnlocked stays false for
		// them.
		if (events > 0) 
			if (!TextUtil.contains(completedEvents, events)) {
				completedEvents = TextUtil.append(completedEvents, events);
			}
	}

	/** 标记事件为"未完成" */
	public static void lock(int events){
		if (events > 0) {
			if (TextUtil.contains(completedEvents, events)) {
				completedEvents = TextUtil.remove(completedEvents, events);
			}
		}
	}

	/** 判断事件是否已标记为完成 */
	public static boolean isUnlocked(int events)
	{
		if (TextUtil.contains(completedEvents, events)) {
			return true;
		}
		return false;
	}
}
