import javax.microedition.lcdui.Graphics;

/**
 * Item data stored by character or map.
 */
public final class Item {
  
  /* Item table */
  protected static Item items[] = null;

  /* Item data */
  protected byte kind = 0;
  protected byte bytes[] = null;
  protected boolean ready = false;

  /* Item fields */
  protected byte icon = 0;
  protected byte cost = 0;
  protected byte dropChance = 0;
  protected byte range = 0;
  protected byte accuracy = 100;
  protected byte evasion = 100;
  protected byte critRate = 100;
  protected byte dodge = 100;
  protected byte resist = 100;
  protected byte attack = 0;
  protected byte defense = 0;
  /**
   * 0 draws the fixed cell at (240,0). Otherwise frame-1 picks a row (mod 7) and a 48-pixel column
   * of three 16-pixel animation cells. Frame 9 gives x 144 plus the animation frame times 16, and
   * y 16.
   */
  protected byte frame = 0;
  protected byte wait = 0;
  protected byte bonus = 0;
  protected byte bonusValue = 0;
  protected byte extra = 0;
  protected short[] skills = null;

  /* Item animation */
  private byte animFrame = 0;
  private byte animStep = 1;

  /**
   * Draw animated icon.
   */
  protected final void drawAnimated(final Graphics g, final int x, final int y) {
    //Draw active icon
    drawFrame(g, 110, y);

    //Animate active icon
    if ((GameScreen.frameTicks&0x3) == 0) {
      // Every fourth tick the frame moves 0,1,2,1,0 and repeats: the step flips whenever it lands
      // on 0 or 2.
      animFrame += animStep;
      if (animFrame != 1) {
        animStep = (byte) -animStep;
      }
    }

    //Mark screen dirty for animation update
    GameScreen.dirty = true;
  }

  /**
   * Draw item icon.
   */
  protected final void drawFrame(final Graphics g,
      final int x, final int y) {
    //Check if no animation
    if (frame == 0) {
      //Draw item frame
      GameScreen.drawRegion(g, GameScreen.iconSheet,
          240, 0, 16, 16,
          x, y, Graphics.LEFT|Graphics.TOP);
    } else {
      //Set animation clip
      g.setClip(x, y, 16, 16);

      //Draw item frame
      GameScreen.drawRegion(g, GameScreen.iconSheet,
          96 + ((frame - 1)/7*48) + (animFrame<<4),
          ((frame - 1)%7)<<4, 16, 16,
          x, y, Graphics.LEFT|Graphics.TOP);
    }
  }
  /**
   * Add item in list.
   */
  protected static short[] addItem(final int id,
      final short[] list) {
    //Check if list was empty
    short newList[] = list;
    // A null list is treated as empty. Each entry packs the item id in the high byte and its icon
    // in the low byte, so id 5 with icon 3 gives 0x0503.
    if (newList == null) {
      newList = new short[0];
    }

    //Search for item in list
    for (int i=newList.length-1; i != -1; i--) {
      //Check if item found in list
      if (((newList[i]>>8)&0xff) == id) {
        //Update item entry
        newList[i] = (short) ((0xff&items[id].icon)
            |((0xff&id)<<8));

        //Return list
        return newList;
      }
    }

    //Add item in list
    final short addList[] = new short[newList.length + 1];
    // Reached only when the id is not yet listed. A listed id has its entry refreshed in place in
    // the caller's array and is never added twice.
    System.arraycopy(newList, 0, addList, 0, newList.length);
    newList = addList;

    //Return list
    newList[newList.length - 1] = (short) ((0xff&items[id].icon)
        |((0xff&id)<<8));
    return newList;
  }

  /**
   * Check chance of dropping item.
   */
  protected static short[] dropItems(final short[] list) {
    //Check if list is empty
    if (list == null) {
      return null;
    }

    //Search for item
    short newList[] = list;
    // Walking backwards means removing entry i never shifts an entry still to be visited. An item
    // drops when its dropChance exceeds a roll of 0 to 99, so a chance of 25 drops about one time
    // in four.
    for (int i=newList.length-1; i != -1; i--) {
      //Check if item dropped
      if (items[(newList[i]>>8)&0xff].dropChance
          <= GameScreen.random.nextInt(100)) {
        // Roll failed, so the item stays in the list.
        continue;
      }

      //Create resized list
      short shrinkList[] = new short[newList.length - 1];
      if (shrinkList.length > 0) {
        //Copy before item data
        if (i > 0) {
          System.arraycopy(newList, 0, shrinkList, 0, i);
        }

        //Copy after item data
        if (i < shrinkList.length) {
          System.arraycopy(newList, i + 1, shrinkList, i,
              shrinkList.length - i);
        }
      } else {
        // Dropping the only entry returns null rather than an empty array.
        shrinkList = null;
      }

      //Return resized list
      newList = shrinkList;
    }

    //Return list
    return newList;
  }

  /**
   * Remove item from list.
   */
  protected static short[] removeItem(final int id,
      final short[] list) {
    //Check if list is empty
    if (list == null) {
      // A null list yields an empty array, while removing the last entry below yields null.
      // Callers must accept both.
      return new short[0];
    }

    //Search for item in list
    for (int i=list.length-1; i != -1; i--) {
      //Check if item found in list
      if (((list[i]>>8)&0xff) == id) {
        //Create resized list
        short newList[] = new short[list.length - 1];
        if (newList.length > 0) {
          //Copy before item data
          if (i > 0) {
            System.arraycopy(list, 0, newList, 0, i);
          }

          //Copy after item data
          if (i < newList.length) {
            System.arraycopy(list, i + 1, newList, i,
                newList.length - i);
          }
        } else {
          newList = null;
        }

        //Return resized list
        return newList;
      }
    }

    //Return list
    return list;
  }
}
