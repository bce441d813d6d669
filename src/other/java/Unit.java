import javax.microedition.lcdui.Graphics;

/**
 * In-game unit info
 */
public final class Unit {
	/**
	 * unit templates
	 */
	protected static Unit[]templates =null;
	/**
	 * this unit's type
	 */
	protected byte type =0;
	/**
	 * different unit info
	 */
	protected byte[]info=null;
	/**
	 * is this unit selected for a battle
	 */
	protected boolean selected=false;
	/**
	 * attack points
	 */
	protected byte attack=0;
	/**
	 * defense points
	 */
	protected byte defense=0;
	/**
	 * agility points
	 */
	protected byte agility=0;
	/**
	 * speed points
	 */
	protected byte speed=0;
	/**
	 * max hit points
	 */
	protected byte maxHitPoints=100;
	/**
	 * max magic points
	 */
	protected byte maxMagicPoints=100;
	/**
	 * max attack points
	 */
	protected byte maxAttack=100;
	/**
	 * max defense points
	 */
	protected byte maxDefense=100;
	/**
	 * max agility points
	 */
	protected byte maxAgility=100;
	/**
	 * level
	 */
	protected byte level=0;
	/**
	 * experience points
	 */
	protected byte exp=0;
	/**
	 * this unit's icon, 0 for the default one
	 */
	protected byte icon=0;
 protected byte state=0;
	/**
	 * this unit's rank
	 */
	protected byte rank=0;
	/**
	 * stars
	 */
	protected byte stars =0;
	/**
	 * cost
	 */
	protected byte cost=0;
	/**
	 * local. used for animation
	 */
	private byte frame=0;
 /**
  * local. used for animation
  */
 private byte frameStep=1;

	/**
	 * things this unit carries
	 */
	protected short[]items=null;
	/**
	 * Draws at a fixed x of 158; the x argument is not used.
	 */
	protected final void paintAnimated(final Graphics graphics,final int x,final int y){
	 paintIcon(graphics,158,y);
	 // Advances the frame every fourth tick and reverses direction on any frame other than 1, so
	 // it swings back and forth around frame 1.
	 if((GameCanvas.tick&0x3)==0){frame+=frameStep;if(frame!=1)frameStep=(byte)-frameStep;}
	 GameCanvas.repaintNeeded=true;}
	protected final void paintIcon(final Graphics g,final int x,final int y){if(icon==0)GameCanvas.drawRegion(g,GameCanvas.iconsImage,240,0,16,16,x,y,20);
 else{g.setClip(x,y,16,16);
  // Icons sit in columns of seven, each group three frames wide: icon 9 gives source x
  // 96+48+frame*16 and y 16.
  GameCanvas.drawRegion(g,GameCanvas.iconsImage,96+(icon-1)/7*48+(frame<<4),(icon-1)%7<<4,16,16,x,y,20);
 }
	}
	/**
	 * adds a skill or updates its state
	 * @param id skill id to add
	 * @param list array of skill ids and states
	 * @return upgraded list of skill ids and states
	 */
	protected static short[]addSkill(final int id,short[]list){
	 // A null array is treated as empty, so the result is never null.
	 if(list==null)list=new short[0];
 	for(int i=list.length-1;i !=-1;i--){
	  // Each entry packs the skill id in the high byte and the template's attack in the low byte;
	  // an id already present only has its state refreshed.
	  if(((list[i]>>8)&0xff)==id){list[i]=(short)((((id<<8)&0xff00)|(templates[id].attack&0xff)));return list;}
 	}
 	final short[]copy=new short[list.length + 1];
	 System.arraycopy(list,0,copy,0,list.length);
	 copy[copy.length-1]=(short)((((id<<8)&0xff00)|(templates[id].attack&0xff)));
	 return copy;}
	/**
	 * randomly prunes array of skill ids and states
	 * @param list array of skill ids and states
	 * @return pruned list of skill ids and states
	 */
	protected static short[]pruneSkills(short[]list){if(list==null)return null;
	 // Each skill is dropped when its template's agility beats a roll of 0 to 99, so agility 100
	 // or more always drops it.
	 for(int i=list.length-1;i !=-1;i--) if(templates[(list[i]>>8)&0xff].agility>GameCanvas.random.nextInt(100)){short[]copy;
 	 if((copy=new short[list.length-1]).length>0){
 	  if(i>0)System.arraycopy(list,0,copy,0,i);
 	  if(i<copy.length)System.arraycopy(list,i+1,copy,i,copy.length-i);
 	 }else copy=null;
 	 list=copy;
   }
	 return list;}
	/**
	 * removes a skill. 
	 * @param skill skill id to remove
	 * @param list array of skill ids and states
	 * @return pruned list of skill ids and states
	 */
	protected static short[]removeSkill(final int skill,short[]list){if(list==null)return new short[0];
	 // Only the last matching entry is removed.
	 for(int i=list.length-1;i !=-1;i--) if(((list[i]>>8)&0xff)==skill){short[]copy;
 	 if((copy=new short[list.length-1]).length>0){
 	  if(i>0)System.arraycopy(list,0,copy,0,i);
 	  if(i<copy.length)System.arraycopy(list,i+1,copy,i,copy.length-i);
 	 }else copy=null;
 	 return copy;
 	}
	 return list;}
}
