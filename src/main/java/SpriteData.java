/**
 * Plain data holder whose parallel arrays are indexed together by part.
 */
public final class SpriteData {
   public short roleId;
   public int[] stats;
   public int[] animY;
   public int[] animZ;
   public HeartLoader[] parts;
   public SkillData[] actions;
   public Equipment[] effects;
   public short originX;
   public short originY;
   public byte flags;
}
