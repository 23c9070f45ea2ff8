/**
 * Holds an id, text and selected flag; the constructor ignores its screen.
 */
final class ItemRecord
{
	int id;
	String text;
	boolean selected;

	ItemRecord(GameUpdateScreen screen)
	{
	}
}
