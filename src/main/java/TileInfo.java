/**
 * Holds the per-state overrides for one Unit3; null value arrays mean the base values are used.
 */
final class UnitState {
  protected byte    flags        = 0;
  protected boolean visible      = false;
  protected short   id           = 0;
  protected byte    level        = 0;
  protected byte    mask         = 0;
  protected byte    bonus        = 0;
  protected byte    cost         = 0;
  protected short[] itemValues   = null;
  protected byte[]  effectValues = null;
  protected byte    type         = 0;
  protected byte    power        = 0;
  /**
   * -1 is the default for both limits.
   */
  protected short   limitA       = (short)-1;
  protected short   limitB       = (short)-1;
  
  public UnitState(Unit3 owner) {}
}
