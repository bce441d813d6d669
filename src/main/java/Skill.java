/*
 * Draws a skill's info panel, selector icon and stat bar from its packed lists and the selected
 * SkillLevel view. drawPanel shows cost, area shape, area size and range, then fills columns with
 * damages and status chances. It reads values through the view-aware getters, which fall back to
 * the base lists or add to view 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Groups damages and status chances with alternative SkillLevel views. selected chooses the view
 * that the getters read.
 */
public class Skill {
   /**
    * A loop counter for drawStatBar, shared by all instances.
    */
   private static int rowIndex = 0;
   public static Skill[] entries = null;
   /**
    * Each entry holds a damage type in bits 16-23 and an amount in the low 16 bits.
    */
   public int[] damages = null;
   /**
    * Each entry holds a status id in bits 8-15 and a chance in the low byte, with bit 7 as the
    * sign.
    */
   public short[] statusChances = null;
   public byte level = 0;
   public byte icon = 0;
   public byte[] label = null;
   public byte selected = 0; //selected tileinfo
   public SkillLevel[] infos = null;
   public byte tier = 0;
   public byte rank = 0;
   
   /**
    * Builds a fresh view with every field zeroed and both animation indices at -1. The initializer
    * block runs after the SkillLevel constructor, so these values win. The view is not added to
    * infos.
    */
   public SkillLevel createInfo() {
      return new SkillLevel(){
         {
            effect = 0;
            hasAltEffect = false;
            altEffect = 0;
            energyCost = 0;
            blockingAilments = 0;
            pierceFlags = 0;
            drain = 0;
            levelDamages = null;
            levelChances = null;
            rangeKind = 0;
            areaSize = 0;
            impactAnimation = -1;
            projectileAnimation = -1;
         }
      };
   }
   
   public boolean isUsableWith(byte ailments) {
      // For example, blockingAilments 0x06 with ailments 0x04 gives false.
      return (currentInfo().blockingAilments&ailments) == 0;
   }
   
   public boolean hasDamageType(int type) {
      for(int i = damages.length - 1; i != -1; i--) {
         // Damage types are compared against bits 16-23. damages must be non-null here.
         if(type == ((damages[i] >> 16)&0xFF)) {
            return true;
         }
      }
      return false;
   }
   
   public boolean isHealing(int index, int limit) {
      if(index >= infos.length || index >= limit) {
         return false;
      }
      // Bit 0x80 set means harmful. Indices at or beyond limit or infos.length count as harmful.
      return (infos[index].effect&0x80) == 0;
   }

   public void drawPanel(Graphics g, int x, int y, int width, int height, boolean hideCost, boolean arrowUp) {
      g.setClip(x, y, width, height);
      g.setColor(0);
      int orgX = x;
      int orgY = y;
      if(!hideCost) {
         // arrowUp picks between two adjacent 8-pixel icons.
         Battlefield.drawRegion(g, Battlefield.iconSheet, 32+(arrowUp?0:8), 16*3, 8, 16, 0, x, y+(Battlefield.fontHeight>>1), Graphics.VCENTER|Graphics.LEFT);
         x += 12;
         g.drawString(Battlefield.formatDigits(getEnergyCost(),1000),x,y,Graphics.TOP|Graphics.LEFT);
         x += Battlefield.menuFont.stringWidth(Battlefield.formatDigits(getEnergyCost(),1000))+4;
         y += (Battlefield.fontHeight>>1)-4;
      }
      // The cases fall through to build a grid of dots 3 pixels apart. Kinds 2 and 3 draw a
      // four-dot shape, kind 4 adds a right arm for five, and kinds 0 and 1 add four corners for
      // all nine. Other kinds draw no dots.
      switch(getKind()) {
         case 0:
         case 1: Battlefield.drawRegion(g, Battlefield.spriteSheet, 16, 0, 2, 2, 0, x, y, Graphics.TOP|Graphics.LEFT);
                 Battlefield.drawRegion(g, Battlefield.spriteSheet, 16, 0, 2, 2, 0, x+6, y, Graphics.TOP|Graphics.LEFT);
                 Battlefield.drawRegion(g, Battlefield.spriteSheet, 16, 0, 2, 2, 0, x, y+6, Graphics.TOP|Graphics.LEFT);
                 Battlefield.drawRegion(g, Battlefield.spriteSheet, 16, 0, 2, 2, 0, x+6, y+6, Graphics.TOP|Graphics.LEFT);
         case 4: 
                 Battlefield.drawRegion(g, Battlefield.spriteSheet, 16, 0, 2, 2, 0, x+6, y+3, Graphics.TOP|Graphics.LEFT);
         case 2: 
         case 3: Battlefield.drawRegion(g, Battlefield.spriteSheet, 16, 0, 2, 2, 0, x+3, y, Graphics.TOP|Graphics.LEFT);
                 Battlefield.drawRegion(g, Battlefield.spriteSheet, 16, 0, 2, 2, 0, x, y+3, Graphics.TOP|Graphics.LEFT);
                 Battlefield.drawRegion(g, Battlefield.spriteSheet, 16, 0, 2, 2, 0, x+3, y+3, Graphics.TOP|Graphics.LEFT);
                 Battlefield.drawRegion(g, Battlefield.spriteSheet, 16, 0, 2, 2, 0, x+3, y+6, Graphics.TOP|Graphics.LEFT);
                 break;
         default: 
                 break;
      }
      x += 10;
      y = orgY;
      // The larger of area width and depth is shown, plus one.
      g.drawString(Battlefield.formatDigits(getAreaWidth() > getAreaDepth() ? getAreaWidth()+1 : getAreaDepth()+1,0xA), x, y, Graphics.TOP|Graphics.LEFT);
      x += 4+Battlefield.menuFont.stringWidth("1");
      y += (Battlefield.fontHeight>>1)-4;
      Battlefield.drawRegion(g, Battlefield.iconSheet, 80, 16*3, 16, 8, 0, x, y, Graphics.TOP|Graphics.LEFT);
      y = orgY;
      x += 18;
      g.drawString(Battlefield.formatDigits(getRange(),0x64), x, y, Graphics.TOP|Graphics.LEFT);
      y = y+16;
      x = orgX;
      // The colour follows only the first effect of view 0: green when it is not harmful, red
      // otherwise.
      if(isHealing(0,1)) {
         g.setColor(0x5E8F4B);
      } else {
         g.setColor(0xA70B0B);
      }
      Status status;
      int damageType = -1;
      if(damages != null) {
         for(int i = 0; i < damages.length; i++) {
            if(getDamage(i) != 0) {
               damageType = (damages[i] >> 16)&0xFF;
               // Icons come seven to a 16-pixel column starting at x 240, indexed by type+2, so
               // type 5 gives column 1 at x 256, row 0.
               Battlefield.drawRegion(g, Battlefield.iconSheet, 240+((damageType+2)/7)*16,
                  ((damageType+2)%7)*16, 16, 16, 0, x, y+(Battlefield.fontHeight>>1), Graphics.VCENTER|Graphics.LEFT);
               g.drawString(Battlefield.formatDigits(getDamage(i),100), x+16, y, Graphics.TOP|Graphics.LEFT);
               y += 17;
               // When the next 17-pixel row would cross the bottom, a new column starts one line
               // down and to the right. If that column would pass the right edge the method
               // returns, so no status chances are drawn.
               if(y+8 >= orgY + height) {
                  y = orgY + (Battlefield.fontHeight < 16 ? 16 : Battlefield.fontHeight);
                  x += Battlefield.menuFont.stringWidth("99") + 16;
                  if(x + 16 > orgX + width) {
                     return;
                  }
               }
            }
         }
      }
      status = null;
      if(statusChances != null) {
         for(int i = 0; i < statusChances.length; i++) {
            if(getStatusChance(i) != 0) {
               // The id comes from the base entry, while the chance goes through the selected
               // view.
               status = Status.types[(statusChances[i] >> 8)&0xFF];
               status.drawFrame(g, x, y+(Battlefield.fontHeight>>1)-8);
               g.setClip(orgX, orgY, width, height);
               // Positive chances are red and negative ones green.
               if(getStatusChance(i) > 0) {
                  g.setColor(0xA70B0B);
                  g.drawString(Battlefield.formatDigits(getStatusChance(i),0x64), x+16, y, Graphics.TOP|Graphics.LEFT);
               } else {
                  g.setColor(0x5E8F4B);
                  g.drawString(Battlefield.formatDigits(getStatusChance(i),0x64), x+16, y, Graphics.TOP|Graphics.LEFT);
               }
               y += 17;
               if(y+8 >= orgY + height) { //tile must be able to fit in box
                  y = orgY + (Battlefield.fontHeight < 16 ? 16 : Battlefield.fontHeight);
                  x += Battlefield.menuFont.stringWidth("99") + 16;
                  if(x + 16 > orgX + width) {
                     // Here running out of width stops only the status loop.
                     break;
                  }
               }
            }
         }
      }
      status = null;
   }
   
   public void drawSelector(Graphics g, int x, int y) {
      // Icons above 26 draw nothing. The rest use the damage-type layout, so icon 12 is column 2
      // at x 272, row 0.
      if(icon > 16+10) {
         return;
      }
      Battlefield.drawRegion(g, Battlefield.iconSheet, 240+(((icon+2)/7)<<4),
              ((icon+2)%7)<<4, 16, 16, 0, x, y, Graphics.TOP|Graphics.LEFT);
   }
   
   public void drawStatBar(Graphics g, int x, int y, int attack, int defense, int count, int width) {
      g.drawString(Battlefield.decodeText(label),x,y,Graphics.TOP|Graphics.LEFT);
      // The first pip is always drawn, and more go 6 pixels apart up to defense and infos.length.
      // Attack pips then overdraw from the first position, so defense 3 with attack 1 shows one
      // attack pip followed by two defense pips.
      Battlefield.drawRegion(g,Battlefield.iconSheet,2*16,16,8,8,0,x+width-40,y+(Battlefield.fontHeight>>1),Graphics.VCENTER|Graphics.LEFT);
      rowIndex = 1;
      while(rowIndex < defense && rowIndex < infos.length) {
         Battlefield.drawRegion(g,Battlefield.iconSheet,2*16,16,8,8,0,x+width-40+rowIndex*6,y+(Battlefield.fontHeight>>1),Graphics.VCENTER|Graphics.LEFT);
         rowIndex++;
      }
      rowIndex = 0;
      while(rowIndex < attack && rowIndex < infos.length) {
         Battlefield.drawRegion(g,Battlefield.iconSheet,16*2+8,16,8,8,0,x+width-40+rowIndex*6,y+(Battlefield.fontHeight>>1),Graphics.VCENTER|Graphics.LEFT);
         rowIndex++;
      }
      drawSelector(g,x+width-16,y+(Battlefield.fontHeight>>1)-8);
   }
   
   public void setSelected(int index) {
      // An index at or past infos.length leaves selected unchanged.
      if(index < infos.length) {
         selected = (byte)index;
      }
   }
   
   public SkillLevel currentInfo() {
      return infos[selected];
   }
   
   public int getDamage(int index) {
      // Only the low 16 bits count. View 0, or a view without values, falls back to the base
      // damages.
      if(selected == 0) {
         return (damages[index]&0xFFFF);
      } else {
         if(infos[selected].levelDamages == null) {
            return (damages[index]&0xFFFF);
         } else {
            // levelDamages is read at the same index as damages.
            return (infos[selected].levelDamages[index]&0xFFFF);
         }
      }
   }
   
   public int getStatusId(int index) {
      // It reads the base entry only, whatever view is selected.
      return (statusChances[index] >> 8)&0xFF;
   }
   
   public int getStatusChance(int index) {
      if(selected == 0) {
         // The low byte is read as signed, so 0x85 gives -123 and 0x05 gives 5. View 0, or a view
         // without counts, returns from the base chances. Only a view with counts reaches the end.
         if((statusChances[index]&0x80) == 0x80) {
            return -(-statusChances[index]&0x7F);
         } else {
            return (statusChances[index]&0x7F);
         }
      } else {
         if(infos[selected].levelChances == null) {
            if((statusChances[index]&0x80) == 0x80) {
               return -(-statusChances[index]&0x7F);
            } else {
               return (statusChances[index]&0x7F);
            }
         }
      }
      if((infos[selected].levelChances[index]&0x80) == 0x80) {
         return -(-infos[selected].levelChances[index]&0x7F);
      } else {
         return (infos[selected].levelChances[index]&0x7F);
      }
   }
   
   public int getRange() {
      // rangeKind packs the level in bits 0-3 and the kind in bits 4-6.
      return infos[selected].rangeKind&0xF;
   }
   
   public int getKind() {
      return (infos[selected].rangeKind >> 4)&7;
   }
   
   public int getAreaWidth() {
      // Bit 7 of rangeKind makes the selected view add to view 0. A base of 0x32 and a selected
      // 0x11 give width 4 and depth 3.
      if(selected > 0 && (infos[selected].rangeKind&0x80) != 0) {
         return ((infos[0].areaSize >> 4)&0xF) + ((infos[selected].areaSize >> 4)&0xF);
      } else {
         return (infos[selected].areaSize >> 4)&0xF;
      }
   }
   
   public int getAreaDepth() {
      if(selected > 0 && (infos[selected].rangeKind&0x80) != 0) {
         return (infos[0].areaSize&0xF) + (infos[selected].areaSize&0xF);
      } else {
         return infos[selected].areaSize&0xF;
      }
   }
   
   /**
    * Cost and drain come from the selected view alone, with no fallback to view 0.
    */
   public byte getEnergyCost() {
      return infos[selected].energyCost;
   }
   
   public byte getDrain() {
      return infos[selected].drain;
   }

}
