/*
 * Holds the game's level state in static fields and fills it from packed binary resources. Item
 * definitions go into Item.items, and a level record from /m.dat plus its tile set becomes the map
 * grid, dialog and hint text tables, placed objects (THUMP) and monsters, which are then handed to
 * setMap. Every parser reads from the shared dataBuffer that loadResource fills, so each must
 * finish reading before the next load replaces it. loadProgress climbs from 0 to 100 during
 * loadLevel. Options and save-slot summaries go through readRecord and writeRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Battlefield extends GameCanvas implements Runnable {  

    private static byte gameState						= 0;

    private static byte[][] dialogTexts				= null;
    private static byte[][] hintTexts					= null;
	    
	public static Vector effects = new Vector();
	public static Effect2 activeActor = null;
	public static Effect2 activeEffect2 = null;
	public static Vector eventQueue = new Vector();
    public static int failReason = 0;

    //Данные по картам
    public static short currentStage						= 0;
    public static byte buffer[];
    public static int	gridCells[][]					= null;

    public static short currentBank						= -1;
    									
    public static Resources THUMP[]						= null;   		// Резиденты текущей карты
    	    
    public static Image buff;
	private static Image buff2					= null;

	private static int idx;
	
	//Таймер 
	private long frameStart;
	public static boolean fullRedraw=false;
	public static int frameRate=60;
    
    public static byte currentPack = -1;
    
	private static byte[] dataBuffer				= null;		//..Содержимое последнего загруженного ресурса

	private static int loopIndex  			= 0;
	
	public static boolean musicEnabled = true;
		
    public static byte loadProgress					    = 0;				//...Процент выполнения загрузки
	
	private static boolean initialized					= false;
					
	public static Unit[] monsters=null;

    /**
     * Byte 0 is the item count (0..255). Each record's last field is read in place without
     * advancing mPointer, and the increment at the top of the next iteration steps past it. On the
     * first pass that same increment skips the count byte, so flags start at offset 1.
     */
    private static void loadItemData() {
        int mPointer=0;
        int i, k;
        Item I;
        loadResource("/item.dat");
        Item.items = new Item[dataBuffer[0]&0xFF];
        for (i=0; i<Item.items.length; i++) {
            mPointer++;
            I=new Item();
            Item.items[i]=I;
            // power is just the item's position in the table.
            I.power = (short) i;
            I.flags = dataBuffer[mPointer];
            mPointer++;
            I.nameId = new byte[dataBuffer[mPointer]&0xFF];
            mPointer++;
            System.arraycopy(dataBuffer, mPointer, I.nameId, 0, I.nameId.length);
            mPointer+=I.nameId.length;
            // Types 12 and 8 have no 16-bit big-endian value or icon byte. The icon takes only the
            // low 7 bits and mPointer is not advanced, because bit 7 of that same byte is the flag
            // tested just below.
            if ((I.getType() != 12) && (I.getType() != 8)) {
                I.value = (short) (((dataBuffer[mPointer]&0xFF)<<8)
                				|(dataBuffer[mPointer+1]&0xFF));
                mPointer += 2;
				I.iconIndex = (byte) (dataBuffer[mPointer]&0x7F);
            }
            
            // If bit 7 of the icon byte is set, a length byte and that many class bytes follow.
            // Otherwise the pointer just steps past the icon byte. Type 0 stops here, with its
            // icon byte consumed by the next loop's increment.
            if ((I.getType()!=0) && (I.getType()!=12) && (I.getType()!=8)) {
                if ((dataBuffer[mPointer]&0x80)!=0) {
                    mPointer++;
                    I.allowedClasses = new byte[dataBuffer[mPointer]&0xFF];
                    mPointer++;
                    System.arraycopy(dataBuffer, mPointer, I.allowedClasses, 0, I.allowedClasses.length);
                    mPointer+=I.allowedClasses.length;
                }
                else mPointer++;
            }
            // For types 1 to 7, a mask byte selects optional fields. They appear in the stream in
            // the order the bits are tested (0x10, 0x08, 0x04, 0x02, 0x01, 0x80, 0x40, 0x20), so
            // reordering these checks breaks parsing.
            if ((I.getType()>0) && (I.getType()<8)) {
                k=dataBuffer[mPointer];
                mPointer++;
                if ((k&0x10)!=0) {
                    I.statsA = (short)( ((dataBuffer[mPointer]&0xff)<<8)
                                      |  (dataBuffer[mPointer+1]&0xff));
                    mPointer+=2;
                }
                if ((k&0x8)!=0) {
                    I.statsB = (short)( ((dataBuffer[mPointer]&0xff)<<8)
                                       |  (dataBuffer[mPointer+1]&0xff));
                    mPointer+=2;
                }
                if ((k&0x4)!=0) {
                    I.statsC = (short)( ((dataBuffer[mPointer]&0xff)<<8)
                                       |  (dataBuffer[mPointer+1]&0xff));
                    mPointer+=2;
                }
                if ((k&0x2)!=0) {
                    I.statsD = (short)( ((dataBuffer[mPointer]&0xff)<<8)
                                       |  (dataBuffer[mPointer+1]&0xff));
                    mPointer+=2;
                }
                if ((k&0x1)!=0) {
					I.statsE = dataBuffer[mPointer++];
                }
                if ((k&0x80)!=0) {
                    // A count byte, then that many 3-byte values. Only type 7 is followed by a
                    // second such list.
                    I.entries = new int[dataBuffer[mPointer++]&0xff];
                    mPointer=readMediumIntArray(I.entries, mPointer);
                    if (I.getType()==7) {
                        I.extraEntries = new int[dataBuffer[mPointer++]&0xff];
                        mPointer=readMediumIntArray(I.extraEntries, mPointer);
                    }
                }
                if ((k&0x40)!=0) {
                    I.effectRefs = new short[dataBuffer[mPointer++]&0xff];
                    mPointer=readShortArray(I.effectRefs, mPointer);
                }
                if ((k&0x20)!=0) {
                    I.effects = new short[dataBuffer[mPointer]&0xff];
                    mPointer++;
                    mPointer=readShortArray(I.effects, mPointer);
				}
            }
            // Three values are packed into two bytes as 6, 6 and 4 bits. For example, bytes 0xA7,
            // 0x5C give unusedE=41, unusedF=(3<<4)|5=53 and unusedG=12. The second byte is left
            // unadvanced as the record's last byte.
            if ((I.getType()==1) || (I.getType()==2) || (I.getType()==4)) {
				k=dataBuffer[mPointer++];
                I.unusedE =(byte) ((k>>2)&0x3F);
				I.unusedF=(byte) (((k&3)<<4)|((dataBuffer[mPointer]>>4)&0xf));
                I.unusedG =(byte) (dataBuffer[mPointer] & 0xF);
			}
			else if (I.getType()==3) {
				// Three 6-bit fields span two and a half bytes. The next byte's top 3 bits give
				// unusedG, then comes unusedN. unusedO is present only when unusedD's low nibble
				// exceeds 1.
				k=dataBuffer[mPointer++];
                I.unusedE =(byte) ((k>>2)&0x3F);
                I.unusedA=(byte) (((k&3)<<4)|((dataBuffer[mPointer]>>4)&0xf));
                k=dataBuffer[mPointer++];
                I.unusedB =(byte) (((k & 0xF)<<2)|((dataBuffer[mPointer]>>6)&3));
                I.unusedC =(byte) ((dataBuffer[mPointer]&0x3F));
                mPointer++;
                I.unusedD =dataBuffer[mPointer];
                I.unusedG =(byte) ((I.unusedD>>5)&0x7);
				mPointer++;
				I.unusedN = dataBuffer[mPointer];
                if ((I.unusedD&0xF)>1) {
                    mPointer++;
					I.unusedO = dataBuffer[mPointer];
                }
            }
            else if (I.getType()==5) {
                // lockFlags moves bit 3 of k to bit 7 and puts k's high nibble in the low bits.
                // For example, k=0x5C gives 0x80|5=0x85. Each optional 16-bit field advances only
                // onto its second byte, keeping the last-byte-in-place rule.
                k=dataBuffer[mPointer];
                I.lockFlags = (byte) ((((k&8)<<4)|((k>>4)&0xF)));
                if ((k&4)!=0) {
					mPointer++;
                    I.gold = (short)(((dataBuffer[mPointer]&0xFF)<<8) | (dataBuffer[mPointer+1]&0xFF));
					mPointer++;
				}
                if ((k&2)!=0) {
					mPointer++;
                    I.crystals = (short)(((dataBuffer[mPointer]&0xFF)<<8) | (dataBuffer[mPointer+1]&0xFF));
					mPointer++;
				}
                if ((k&1)!=0) {
					mPointer++;
					I.unusedH = dataBuffer[mPointer];
				}
                // unusedN follows only when bit 3 of the flag byte is clear.
                if ((k&8)==0) {
					mPointer++;
					I.unusedN = dataBuffer[mPointer];
				}
            }
            else if (I.getType() == 6) {
                I.lockFlags = (byte)((dataBuffer[mPointer]>>4)&0xF); 
            }
            else if (I.getType()==7) {
                I.slotCounts = dataBuffer[mPointer];
            }
            else if (I.getType()==8) {
                // Java evaluates the two post-increments left to right, so the length is read
                // big-endian. The icon byte sits right after the image bytes.
                I.imageData = new byte[ ((dataBuffer[mPointer++]&0xff)<<8)
                                             |   (dataBuffer[mPointer++]&0xff)
                                        ];
                System.arraycopy(dataBuffer, mPointer, I.imageData, 0, I.imageData.length);
                mPointer+=I.imageData.length;
                I.iconIndex = (byte) (dataBuffer[mPointer] & 0xFF);
            }
            else if ((I.getType()==9) || (I.getType()==10)) {
                I.skillIndex = dataBuffer[mPointer];
                mPointer++;
				I.skillLevel = dataBuffer[mPointer];
            }
            else if (I.getType()==12) {
                // unusedK is a signed byte, so a raw value of 0x80 or above counts as not positive
                // and the last two bytes are absent.
                I.spareList = new short[dataBuffer[mPointer]&0xff];
                mPointer++;
                mPointer=readShortArray(I.spareList, mPointer);
                I.unusedI = dataBuffer[mPointer];
                mPointer++;
				I.unusedJ = dataBuffer[mPointer];
                mPointer++;
				I.unusedK = dataBuffer[mPointer];
                if (I.unusedK>0) {
                    mPointer++;
					I.unusedL = dataBuffer[mPointer];
                    mPointer++;
					I.unusedM = dataBuffer[mPointer];
				}
			}
		}	
        System.gc();
	}

    /**
     * Fills every slot of a with big-endian 16-bit values starting at ofs. It returns the offset
     * just past the last pair, or ofs unchanged for an empty array.
     */
    private static int readShortArray(short[] a, int ofs) {
        int i;
        for (i=0; i<a.length; i++) {
            a[i] = (short)(((dataBuffer[ofs]&0xFF)<<8) | (dataBuffer[ofs+1]&0xFF) );
            ofs+=2;
        }
        return ofs;
    }

    /**
     * Each entry is an unsigned big-endian 24-bit value (0..16777215). For example, bytes 01 02 03
     * give 66051. Returns the offset past the last triple.
     */
    private static int readMediumIntArray(int[] a, int ofs) {
        int i;
        for (i=0; i<a.length; i++) {
            a[i] = (int) ( ( (dataBuffer[ofs]&0xFF)<<16)
                 | (int) ( ( (dataBuffer[ofs+1]&0xFF)<<8)
                 | (int) (  (dataBuffer[ofs+2]&0xFF)
                                                           )));
            ofs+=3;
        }
        return ofs;
    }
    
    
    // Загрузка карты level; при runningFight монстры не расставляются
    public static void loadLevel(int level, boolean runningFight) {
        int mPointer=0;
		loadProgress = 0;
        int width, height, objCount, tileCount, n, p;
        byte bt;
        Resources Mi=null;
        currentBank = (short) level;
		
        // The shared image for pack 0 is loaded only when switching from another pack, so repeated
        // level loads reuse it.
        if (currentPack!=0) {
            currentPack = 0;
            buff = null;
            buff = getImage(0); 
        }
		
        loadProgress=10;

        clearMapData();
        loadProgress=12;
        // This temporary table is indexed by each object's index byte and trimmed to size further
        // down.
        THUMP = new Resources[255];
        // Вынимаем данные о новой карте:
        loadResource("/m.dat");

        mPointer=0;
        // /m.dat is a sequence of records: an id byte, a 16-bit length and a body. Records are
        // skipped by 3+length until the id matches. For example, length bytes 0x01, 0x20 skip
        // 3+288=291 bytes.
        while ((dataBuffer[mPointer]&0xff)!=level) {
            mPointer+=3+((dataBuffer[mPointer+1]<<8)|(dataBuffer[mPointer+2]&0xFF));
        }

        loadProgress=20;

		// The body is copied out so the whole /m.dat buffer can be dropped before the tile set
		// loads into dataBuffer.
		byte[] b = new byte[(dataBuffer[mPointer+1]<<8)|(dataBuffer[mPointer+2]&0xFF)];
        System.arraycopy(dataBuffer, mPointer+3, b, 0, b.length);
		loadProgress=25;
		dataBuffer = null;
		System.gc();

        // Both dimensions are stored divided by 8. For example, a stored byte of 4 becomes 32.
        width=(b[1]&0xff)<<3;   // Ширина карты в ячейках !!!
        height=(b[2]&0xff)<<3; // Высота карты в ячейках !!!
		
		objCount=b[3]&0xff;
        // b[0] names the tile set resource. For example, 3 loads "/3.rts".
        loadResource("/"+(b[0]&0xff)+".rts");
		byte[] block=dataBuffer;
		loadProgress=27;
        tileCount=block[0]&0xff;

        // The tile bytes start at offset 3 and number block[0]+block[2]. tileCount is passed to
        // setMap separately so it can tell the two parts apart.
        byte[] tiles = new byte[tileCount+(block[2]&0xff)];
        System.arraycopy(block, 3, tiles, 0, tiles.length);
		loadProgress=30;
		block=null;
		dataBuffer = null;
		System.gc();

        // maped is indexed [x][y], while the data below is stored row by row.
        short[][] maped= new short[width][height];

        gridCells = new int[width][height];

        loadProgress=32;
        
			// After the tile set, size and object count bytes, the body holds two text tables.
			// Each is a count byte followed by length-prefixed byte strings of up to 255 bytes.
			mPointer=4;

			n=b[mPointer++]; p=0;
            dialogTexts=new byte[n][0];
            while (p<n) {
                bt=b[mPointer];
                mPointer++;
                dialogTexts[p] = new byte[bt&0xff];
                System.arraycopy(b, mPointer, dialogTexts[p], 0, bt&0xFF);
                mPointer+=bt&0xFF;
                p++;
            }

			loadProgress=35;
						
            n=b[mPointer++]; p=0;
            hintTexts=new byte[n][0];
            while (p<n) {
                bt=b[mPointer];
                mPointer++;
                hintTexts[p] = new byte[bt&0xff];
                System.arraycopy(b, mPointer, hintTexts[p], 0, bt&0xFF);
                mPointer+=bt&0xFF;
                p++;
            }
            
		loadProgress=37;

        int j=0;
        while (j<height) {
            int l=0;
            while (l<width) {
                // A cell is one byte holding 7 bits. If bit 7 is set, the next byte supplies the
                // bits from 8 up. For example, 0x85, 0x02 gives 5|0x200=517.
                maped[l][j]=(short)(b[mPointer]&0x7F);
                if ((b[mPointer]&0x80)!=0) {
                    mPointer++;
                    maped[l][j] |= b[mPointer]<<8;
                }
                mPointer++;
                l++;
            }
			j++;
        }
        
		loadProgress=50;
        if (objCount>0) {
            loopIndex=0;
        // Each object record starts with index, x, y and a flag byte. Bits 7 and 6 of the flag
        // choose one of three layouts.
        while (loopIndex<objCount) {
            int index=b[mPointer++]&0xFF;
			int x=b[mPointer++]&0xFF;
            int y=b[mPointer++]&0xFF;
						
			bt=b[mPointer++];
                Mi = new Resources(x, y, (byte) (index+1));
            // Visible layout: bit 6 sets big, bits 5-4 the tile mark, and the low nibble plus the
            // next byte a 12-bit baseFrame. An image byte of 0x80 means -1 (none).
            if ((bt&0x80)!=0) {
                Mi.visible=true;
                Mi.big=(bt&0x40)!=0;
                Mi.markTile((bt>>4)&0x3);
                Mi.baseFrame = (short) (((bt&0xF)<<8)|(b[mPointer++]&0xFF));
                Mi.imageIndex=(b[mPointer]&0xFF)==0x80?-1:(b[mPointer]&0xFF);
                mPointer++;
                    THUMP[index] = Mi;
            }
            else {
                // Hidden layout with a target: bit 5 sets big and the low 5 bits give a path
                // length of 0..31. tileIndex is a byte shifted left 4 plus the high nibble of the
                // next byte, whose low nibble starts baseFrame.
                if ((bt&0x40)!=0) {
                    Mi.visible=false;
                    Mi.hasTarget=true;
                    Mi.big=(bt&0x20)!=0;
                    Mi.pathData = new byte[(int)(bt&0x1F)];
                    Mi.markTile(1);
                    Mi.tileIndex = (b[mPointer++]&0xFF)<<4;
                    bt=b[mPointer++];
                    Mi.tileIndex |= (bt>>4)&0xF;
                    Mi.baseFrame = (short) ((bt&0xF)<<8);
                    Mi.baseFrame = (short) (Mi.baseFrame|((int)(b[mPointer++])&0xFF));
                    Mi.imageIndex=(b[mPointer]&0xFF)==0x80?-1:(b[mPointer]&0xFF);
                    mPointer++;
                    for (int f=0; f<Mi.pathData.length; f++) {
                        Mi.pathData[f] = (byte)(b[mPointer++]&0xFF);
                    }
                    THUMP[index] = Mi;
                }
                else {
                    // Hidden layout without a target: bits 4-3 give the tile mark and bits 2-0 the
                    // behavior. baseFrame takes only the low nibble of the next byte as its high
                    // bits.
                    Mi.visible=false;
                    Mi.hasTarget=false;
                    Mi.big=(bt&0x20)!=0;
                    Mi.markTile((bt>>3)&0x3);
                    Mi.behavior= (byte)(bt&0x7);
                    Mi.baseFrame = (short) ((b[mPointer++]&0xF)<<8);
                    Mi.baseFrame = (short) (Mi.baseFrame|((int)(b[mPointer++])&0xFF));
                    Mi.imageIndex=(b[mPointer]&0xFF)==0x80?-1:(b[mPointer]&0xFF);
                    mPointer++;
                    THUMP[index] = Mi;
                }
            }
                // Called after every field is set, so it sees the final baseFrame and image.
                Mi.resetToBase();
            loopIndex++;
			}
        }
		loadProgress=75;
        // THUMP is trimmed to the highest occupied index plus one, leaving gaps as null. For
        // example, a highest index of 6 gives length 7. With no objects the result is empty.
        Resources[] THUMP2 = new Resources[0];
			
        loopIndex=THUMP.length-1;
        while (loopIndex>=0) {
            if (THUMP[loopIndex]!=null) {
				THUMP2 = new Resources[loopIndex+1];
                System.arraycopy(THUMP, 0, THUMP2, 0, THUMP2.length);
            	break;
			}
            loopIndex--;
		}
        
        THUMP = null;
        THUMP=THUMP2;
        Mi=null;
        loadProgress=80;
        
        // The monster section is read only here. With runningFight nothing after the objects is
        // read from b, and monsters keeps its previous array.
        if (!runningFight) {
            int maxSize=0;
            int u=0;

            // Each monster is 4 bytes: pool index, then a byte whose top 2 bits become flags 1, 2,
            // 4 or 8 and whose low 6 bits give pixelX, then tileX and tileY, each multiplied by
            // 16.
            monsters=new Unit[b[mPointer++]&0xFF];
            while (u<monsters.length) {
                monsters[u]=Unit.pool[b[mPointer]&0xff].copy();
                if (maxSize<monsters[u].getSize()) {
                    maxSize=monsters[u].getSize();
					}
                mPointer++;
                bt=b[mPointer++];
                monsters[u].setFlags((byte) (1<<((bt>>6)&3)) );
                monsters[u].pixelX=(short)(bt&0x3f);
                monsters[u].tileX = (b[mPointer++]&0xFF)<<4;
                monsters[u].tileY = (b[mPointer++]&0xFF)<<4;
                // reset runs before the slot count is sized to Unit2.activeUnits.length.
                monsters[u].reset();
                monsters[u].setSlotCount(Unit2.activeUnits.length);
                u++;
			}
        Resources.images[1] = null;
        // Image slot 1 is chosen by the largest monster size: image 29 when it is 2, otherwise 30.
        Resources.images[1] = getImage((maxSize==2)?29:30);
        System.gc();
		}


        loadProgress=90;
		// gridCells was allocated above at the map size before setMap runs.
		setMap(tiles,tileCount,maped);
        loadProgress=99;
		dataBuffer = null;
		loadProgress=100;
		System.gc();
	}
	
	/**
	 * The VDOPTIONS record holds a boolean and then a short. If the read or stream setup throws,
	 * the defaults apply (music on, 30, no full redraw). A short stream ends in the inner catch,
	 * keeping whatever was already read.
	 */
	public static void loadOptions() {
		ByteArrayInputStream bai=null;
		DataInputStream dis=null;
		byte[] b=null;
		try {
			b=readRecord("VDOPTIONS", 0);
			bai=new ByteArrayInputStream(b);
			dis=new DataInputStream(bai);
			try {
				musicEnabled = dis.readBoolean();
				frameRate=dis.readShort();
                // A frame rate of zero or below switches to full redraws.
                fullRedraw = frameRate<=0;
			} catch (IOException e) {
			}
		} catch (Exception e) {
			musicEnabled=true;
			frameRate = 30;
            fullRedraw = false;
		}
		dis=null;
		bai=null;
	}
	
	public static void saveOptions() {
		ByteArrayOutputStream bao=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(bao);
		try {
				// Writes the same 3-byte layout that loadOptions reads.
				dos.writeBoolean(musicEnabled);
				dos.writeShort(frameRate);
			dos.flush();
			dos.close();
		} catch (IOException e) {
               }                             
		writeRecord("VDOPTIONS", bao.toByteArray(), 0, -1, true);
		try {
			dos.close();
			bao.close();
			dos=null;
			bao=null;
			System.gc();
		} catch (Exception e) {
                }
	}
	
	/**
	 * available holds three longs per slot, and the slot count is available.length/3. A missing
	 * VD_M record leaves that slot's entries untouched.
	 */
	public static void loadSaveSlots(long[] available) {
		ByteArrayInputStream bai=null;
		DataInputStream dis=null;
		byte[] b=null;
		for (int i=0; i<available.length/3; i++) {
			b=readRecord("VD_M"+i, 0);
			if (b==null) continue;
			bai=new ByteArrayInputStream(b);
			dis=new DataInputStream(bai);
			try {
				// A count byte precedes 8-byte entries, of which only the first byte is kept. Each
				// kept byte, plus 1, is placed in byte j of the first long, so zero means empty.
				// For example, first bytes 4 and 9 give 5|(10<<8)=2565.
				byte bi=dis.readByte();
				available[i*3]=0;
				for (int j=0; j<bi; j++) {
					available[i*3]|=(long)(((dis.readByte()&0xFF)+1)<<(j<<3));
					dis.skipBytes(7);
				}
				// One byte is skipped, then an int and a long fill the slot's other two entries.
				// An IOException leaves the slot partly filled.
				dis.skipBytes(1);
				available[i*3+1]=(int)dis.readInt();
				available[i*3+2]=(long)dis.readLong();
			} catch (IOException e) {
                }
			dis=null;
			bai=null;
			System.gc();
		}
	}
}
