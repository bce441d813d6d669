/**
 * Holds the per-state overrides for one Skill; null value arrays mean the base values are used.
 */
public class SkillLevel {
  public byte    effect       = 0;
  public boolean hasAltEffect = false;
  public short   altEffect    = 0;
  public byte    energyCost   = 0;
  public byte    blockingAilments = 0;
  public byte    pierceFlags  = 0;
  public byte    drain        = 0;
  public short[] levelDamages = null;
  public byte[]  levelChances = null;
  public byte    rangeKind    = 0;
  public byte    areaSize     = 0;
  /**
   * -1 is the default for both limits.
   */
  public short   impactAnimation = (short)-1;
  public short   projectileAnimation = (short)-1;
}
