/**
 * Holds the per-state overrides for one Skill; null value arrays mean the base values are used.
 */
public class SkillLevel {
  public byte    kindCode     = 0;
  public boolean blocked      = false;
  public short   strength     = 0;
  public byte    sprite       = 0;
  public byte    palette      = 0;
  public byte    flipFlags    = 0;
  public byte    shade        = 0;
  public short[] scaledTiles  = null;
  public byte[]  scaledBytes  = null;
  public byte    offsetA      = 0;
  public byte    offsetB      = 0;
  /**
   * -1 is the default for both limits.
   */
  public short   moveCost     = (short)-1;
  public short   rangeCost    = (short)-1;
}
