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
	public short[] targetPath;
	public short[] focus;

	/** 标记事件为"已完成" */
	public static void markCompleted(int eventId){
		// Ids of 0 or below are ignored and each id is stored once, so isCompleted stays false for
		// them.
		if (eventId > 0) 
			if (!TextUtil.contains(completedEvents, eventId)) {
				completedEvents = TextUtil.append(completedEvents, eventId);
			}
	}

	/** 标记事件为"未完成" */
	public static void clearCompleted(int eventId){
		if (eventId > 0) {
			if (TextUtil.contains(completedEvents, eventId)) {
				completedEvents = TextUtil.remove(completedEvents, eventId);
			}
		}
	}

	/** 判断事件是否已标记为完成 */
	public static boolean isCompleted(int eventId)
	{
		if (TextUtil.contains(completedEvents, eventId)) {
			return true;
		}
		return false;
	}
}
