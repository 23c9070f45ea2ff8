/**
 * A party member's progress kept for the save: role id, stats, hearts, skills, equipment and the leader's position.
 */
public final class SpriteData {
   public short roleId;
   public int[] stats;
   public int[] animY;
   public int[] animZ;
   public HeartLoader[] hearts;
   public SkillData[] skills;
   public Equipment[] equipment;
   public short originX;
   public short originY;
   public byte flags;
}
