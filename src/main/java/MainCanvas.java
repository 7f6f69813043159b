/*
 * Runs a top-down squad game on a fixed 128×128 FullCanvas: a timer-driven set of menu screens
 * chosen by screenState, plus an in-game loop. The constructor reads the save record, loads images
 * and starts the splash task. keyPressed walks the menus, and confirming a squad calls buildLevel,
 * which reads m<stage>.dat into unit, object and tile tables and prerenders the ground.
 * onTimerTick task 0 then runs every 50 ms, moving shots, the leader, followers and enemies, while
 * paint draws the sceneBuffer ring and the sprites. All state is shared through parallel slot
 * arrays chained by index links, so buildLevel must finish before screenState becomes 2.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All game data lives in fixed-size parallel arrays indexed by slot: 45 units, 20 shots, 40 map
 * objects and 30 highlight markers, each chained by byte links where -1 ends a list.
 */
class MainCanvas extends FullCanvas {
   private COD midlet;
   /**
    * True when the pound key's game action is FIRE; showScreen then shows storyTexts[7] instead of
    * the usual text for help page 105.
    */
   private final boolean altFire = getGameAction(Canvas.KEY_POUND) == Canvas.FIRE;
   /**
    * Full ammo per weapon row, reached through squadIndex: kind 0 gets 10, kinds 1 and 2 get 5.
    */
   private static final byte[] maxAmmo = new byte[]{10, 5, 5};
   /**
    * Full hp per squad kind 0–4. It also caps healing in applyPickup and boostAlly, and
    * unitMaxHp[kind] - 1 picks the armor label on the squad picker, so kind 2 shows armorTypes[2].
    */
   private static final byte[] unitMaxHp = new byte[]{2, 1, 3, 2, 3};
   private int canvasHeight;
   private int canvasWidth;
   private int centerY;
   private int centerX;
   /**
    * Line heights are the font height plus 2 px of spacing; showScreen builds every list layout
    * from them.
    */
   private short smallLineHeight;
   private short bigLineHeight;
   private Font smallFont;
   private Font bigFont;
   private Timer timer;
   private PageTimerTask pendingTask;
   /**
    * Current screen. Values used: 0 splash, 1 main menu, 2 playing, 3 help list, 4 and 5 settings
    * (from the menu and from pause), 6 stage list, 7 and 8 briefing, 9 squad picker, 10 squad
    * confirm, 11 stage result, 12 and 13 defeat, 14 reloading, 15 reset confirm, 16 exit text, and
    * 100 upward the help pages.
    */
   private short screenState;
   /**
    * Stage being played; it selects m<stage>.dat, the missionNames and missionDescriptions entries
    * and its bestTimes slot.
    */
   private byte stage;
   /**
    * Highest stage unlocked, 0–8; saved as byte 0 of the record and raised by one when the highest
    * unlocked stage is won.
    */
   private byte maxStage;
   /**
    * Set by applyPickup when the leader reaches a kind-7 object; the tick loop checks it right
    * after the leader's move.
    */
   private boolean won;
   /**
    * Strip of 16×16 tiles, one per image slot the level uses, built from the ground sheet by
    * buildLevel; tileIndex gives each tile id its slot in this strip.
    */
   private Image groundImage;
   private Image playerImage;
   /**
    * 176-px-wide vertical ring of prerendered tile rows; paint draws it twice, bufferHeight apart,
    * so rows that wrapped around still land in place.
    */
   private Image sceneBuffer;
   /**
    * Holds one large sheet at a time: splash pictures, the squad picker art, the ground sheet
    * while buildLevel runs, then the in-game sprite sheet.
    */
   private Image spriteImage;
   private Image symbolsImage;
   /**
    * 66×14 offscreen HUD, redrawn by drawSquadBar and patched by setSquadGuard, then copied to the
    * bottom-left corner on every in-game frame.
    */
   private Image hudImage;
   /**
    * In menus these hold title art and arrow frames; loadGameImages(true) swaps them for the enemy
    * sheet and the wreck and explosion sheet that paint uses in play.
    */
   private Image titleImage;
   private Image arrowsImage;
   /**
    * listTopIndex and selectedItem are 1-based item numbers while menuItems is 0-based, hence the
    * - 1 when lines are drawn.
    */
   private short listTopIndex;
   private short visibleCount;
   private short listTopY;
   /**
    * Pixel distance between list lines: the big-font height for menus, the small-font height + 5
    * for text pages.
    */
   private short lineStep;
   private short itemCount;
   private short selectedItem;
   private String[] menuItems;
   private Graphics sceneGraphics;
   /**
    * Camera top-left in map pixels. The map is 11 columns × 128 rows of 16 px, i.e. 176 × 2048,
    * and the scroll methods clamp cameraX to 0–48 and cameraY to 0–1920.
    */
   private int cameraX;
   private int cameraY;
   /**
    * bufferHeight is the ring height in pixels. bufferShift is the map y shown by buffer row 0 in
    * the copy paint draws first, and bufferRowY is the seam between freshly drawn rows and older
    * ones; scrollUp and scrollDown move the seam one tile row at a time and shift bufferShift by a
    * whole bufferHeight whenever the seam reaches an edge.
    */
   private int bufferHeight;
   private int bufferShift;
   private int bufferRowY;
   /**
    * These arrays hold shots and explosions, not units. They form a 20-slot pool with the active
    * list starting at shotHead and the free list at freeSlot. shotDir holds the direction a shot
    * travels.
    */
   private byte[] shotNext = new byte[20];
   /**
    * Heads of the active and free lists; -1 means empty. shotType picks behaviour: 0 flies 8 ticks
    * then blasts, 1 is an aimed-hit marker, 2 waits 38 ticks then blasts, 10 is an explosion, 99
    * is a bullet.
    */
   private byte shotHead;
   private byte freeSlot;
   private int[] shotX = new int[20];
   private int[] shotY = new int[20];
   private byte[] shotDir = new byte[20];
   /**
    * Ticks since the slot was allocated; for an explosion (type 10) it is also the animation
    * frame, 0–4.
    */
   private byte[] shotTimer = new byte[20];
   private byte[] shotType = new byte[20];
   /**
    * Unit slot where enemies begin in unitNextList, or -1 when the level has none; loops that stop
    * at firstEnemy then run to the end of the chain.
    */
   private byte firstEnemy;
   /**
    * unitNextList chains every unit. Squad members 0–2 come first, then enemies from firstEnemy
    * on, and the chain ends at -1. Walking from firstUnitHead until firstEnemy visits only the
    * squad; walking from firstEnemy visits only enemies. Any relinking must keep squad entries
    * ahead of firstEnemy.
    */
   private byte[] unitNextList = new byte[45];
   /**
    * First unit still in the chain. When removals make it equal firstEnemy, every squad member is
    * gone and the stage is lost.
    */
   private byte firstUnitHead;
   /**
    * Unit the keys control; it passes to the next living member on the pound key or when it dies.
    */
   private byte playerUnit;
   /**
    * When set, followers head for pathX/pathY targets chosen by findCover and otherwise hold
    * position, instead of trailing the leader.
    */
   private boolean coverMode;
   /**
    * Top-left of each unit's 16×16 box in map pixels; the block methods limit movement to y 0–2032
    * and x 0–160.
    */
   private int[] unitPxX = new int[45];
   private int[] unitPxY = new int[45];
   /**
    * Facing as a 3×3 grid, row-major: 0 up-left, 1 up, 2 up-right, 3 left, 4 none, 5 right, 6
    * down-left, 7 down, 8 down-right. So dir < 3 means up, dir > 5 down, dir % 3 == 0 left and dir
    * % 3 == 2 right.
    */
   private byte[] unitDir = new byte[45];
   /**
    * Whether the unit moved this tick; paint uses it to pick a walking frame over the standing
    * one.
    */
   private boolean[] unitMoved = new boolean[45];
   /**
    * 0 and above is alive, so an enemy at 0 still acts and dies to any hit. Below 0 is the death
    * count: damageUnit sets -1, each tick subtracts one, and at -31 the unit leaves the chain.
    */
   private byte[] unitHp = new byte[45];
   /**
    * Tick after which the unit may fire again; for a kind-4 leader it also gates boostAlly.
    */
   private int[] unitCooldown = new int[45];
   /**
    * Detour or cover target in map pixels for follower slot 0 (first after the leader) and slot 1;
    * -1 means none.
    */
   private int[] pathX = new int[2];
   private int[] pathY = new int[2];
   /**
    * Kind 0–4 per squad member, or -1 for an empty pick during selection.
    */
   private byte[] squadKind = new byte[3];
   /**
    * For kinds 0–2 the rounds left. For kind 3 it is instead the tick when its guard ends, set to
    * tick + 180 by setSquadGuard and to 0 when off; kind 4 holds 0.
    */
   private int[] squadAmmo = new int[3];
   /**
    * squadProtectedUntil is the tick until which damageUnit ignores hits on that member.
    * squadBarUntil is the tick until which its status bar is drawn.
    */
   private int[] squadProtectedUntil = new int[3];
   /**
    * squadInside flips each time a kind-3 member fully crosses into type-1 tiles or across type-5
    * tiles; see toggleSquad.
    */
   private boolean[] squadInside = new boolean[3];
   private int[] squadBarUntil = new int[3];
   /**
    * nextObject and prevObject doubly link the map objects (objectX to objectHp), so a
    * collected pickup is unlinked without a walk. An objectKind below zero marks a destroyed
    * object, stored as -1 - kind.
    */
   private byte[] nextObject = new byte[40];
   private byte[] prevObject = new byte[40];
   private byte objectHead;
   private byte destructibleHead;
   private int[] objectX = new int[40];
   private int[] objectY = new int[40];
   private byte[] objectKind = new byte[40];
   private byte[] objectHp = new byte[40];
   /**
    * Markers collected by drawHitHighlights during paint: unit, tile row and tile column where a
    * living unit sits under a type-2 tile. At most 30, reset every frame.
    */
   private byte[] hitUnit = new byte[30];
   private byte[] hitY = new byte[30];
   private byte[] hitX = new byte[30];
   private byte hitCount;
   /**
    * heldKey follows key presses and releases; lastKey is the copy the tick reads, so one tick
    * acts on one stable key.
    */
   private int lastKey;
   private int heldKey;
   /**
    * Shared counter: the highlighted kind 0–4 on the squad picker, the splash step during
    * start-up, the 0–2 cursor frame in menus and the 0–5 animation frame in play.
    */
   private byte selectedSquad;
   /**
    * Game ticks since the stage began; on the help screen it instead counts progress through the
    * unlock key sequence.
    */
   private int tick;
   /**
    * Tick until which the follow or cover label is shown.
    */
   private int modeLabelUntil;
   /**
    * Settings toggle saved as byte 1 of the record and shown as the first settings item.
    */
   private boolean hardMode;
   private Random random = new Random();
   /**
    * Best time per stage in tenths of a second, 0 for none; updated when a stage result screen
    * opens.
    */
   private int[] bestTimes = new int[9];
   private long startMillis;
   /**
    * Tile id per cell, indexed [row][column]; ids index tileIndex, tileType and tileHit.
    */
   private byte[][] tileMap = new byte[128][11];
   private byte[] tileIndex;
   /**
    * tileType per tile id. Movement treats 0 as solid, 1 as solid except for kind-3 members, 5 as
    * a crossing and 3 as slow ground, and lineClear treats anything ≤ 1 as blocking sight. paint
    * redraws type-2 tiles over units and the lower 6 px of type-3 tiles over them.
    */
   private byte[] tileType;
   /**
    * Object slot whose pickup the tile triggers, or -1; applyPickup and damageArea reset it to -1.
    */
   private byte[] tileHit;
   private Image missileArrowImage;
   /**
    * Keys are ignored until the splash sequence ends.
    */
   private boolean inputEnabled;
   /**
    * objectSrcX and objectSrcY are the source offset of each object kind in spriteImage. objectW
    * and objectH are the object's size in whole 16-px tiles, which buildLevel and damageArea also
    * use to find the cells it covers.
    */
   private static final int[] objectSrcX = new int[]{0, 80, 112, 112, 128, 128, 32};
   private static final byte[] objectSrcY = new byte[]{0, 0, 0, 32, 0, 16, 32};
   /**
    * Nine entries, one per object kind 0–8; kind 8 only marks cells during buildLevel and is never
    * stored as an object.
    */
   private static final byte[] objectW = new byte[]{64, 32, 16, 32, 16, 16, 16, 16, 32};
   private static final byte[] objectH = new byte[]{32, 32, 32, 16, 16, 16, 16, 16, 16};
   /**
    * Wreck art for a destroyed object, indexed by -1 - objectKind; paint takes it from the in-game
    * wreck sheet.
    */
   private static final byte[] wreckSrcX = new byte[]{0, 64, 96, 96};
   private static final byte[] wreckSrcY = new byte[]{0, 0, 16, 0};
   private static final byte[] wreckClipW = new byte[]{64, 32, 16, 32};
   private static final byte[] wreckClipH = new byte[]{32, 32, 32, 16};
   private static final byte[] wreckClipY = new byte[]{0, 0, 16, 0};
   /**
    * squadIndex picks the ammo and icon row for kinds 0–2. Kind 3 shares row 0 but never gets
    * ammo, and kind 4's -1 must never reach maxAmmo.
    */
   private static final byte[] squadIndex = new byte[]{0, 1, 2, 0, -1};
   /**
    * Per-tick shot motion by direction: 6 px along an axis, or 4 px on each axis for a diagonal.
    */
   private static final byte[] dxTable = new byte[]{-4, 0, 4, -6, 0, 6, -4, 0, 4};
   private static final byte[] dyTable = new byte[]{-4, -6, -4, 0, 0, 0, 4, 6, 4};
   /**
    * Bullet drawing per direction: drawOff is where the clip starts relative to the shot point,
    * clipW and clipH its size, spriteSrc the sheet offset; entry 4 is all zero.
    */
   private static final byte[] drawOffX = new byte[]{11, 1, 0, 13, 0, 0, 11, 1, 0};
   private static final byte[] drawOffY = new byte[]{11, 13, 11, 1, 0, 1, 0, 0, 0};
   private static final byte[] spriteSrcX = new byte[]{101, 86, 98, 93, 0, 80, 109, 86, 90};
   private static final byte[] spriteSrcY = new byte[]{48, 45, 48, 38, 0, 38, 37, 32, 37};
   private static final byte[] clipW = new byte[]{11, 3, 11, 13, 0, 13, 11, 3, 11};
   private static final byte[] clipH = new byte[]{11, 13, 11, 3, 0, 3, 11, 13, 11};
   /**
    * Point 11–13 px ahead of a bullet, along its direction, that is tested against walls and
    * units.
    */
   private static final byte[] hitBoxX = new byte[]{-11, 0, 11, -13, 0, 13, -11, 0, 11};
   private static final byte[] hitBoxY = new byte[]{-11, -13, -11, 0, 0, 0, 11, 13, 11};
   /**
    * Offset from the shooter's top-left where an aimed shot's marker is shown, per final facing.
    */
   private static final byte[] linkX = new byte[]{0, 8, 15, 0, 0, 15, 0, 8, 15};
   private static final byte[] linkY = new byte[]{5, 0, 5, 9, 0, 9, 10, 11, 10};

   /**
    * Order matters: the save is read before the images load, and the splash task is scheduled
    * last, once every field paint reads on screen 0 is set.
    */
   public MainCanvas(COD owner) {
      this.midlet = owner;
      this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.smallLineHeight = (short)(this.smallFont.getHeight() + 2);
      this.bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      this.bigLineHeight = (short)(this.bigFont.getHeight() + 2);
      // Fixed 128×128 layout; nothing here reads the real canvas size.
      this.canvasWidth = 128;
      this.canvasHeight = 128;
      this.centerX = this.canvasWidth >> 1;
      this.centerY = this.canvasHeight >> 1;
      this.stage = 0;
      this.maxStage = 0;
      // Default before the save is read; loadSave overwrites it.
      this.hardMode = true;

      for(int level = 0; level <= 8; ++level) {
         this.bestTimes[level] = 0;
      }

      try {
         // With no record stores at all a fresh record is written; otherwise loadSave reads it and
         // recreates it if the "cod" store is missing.
         if (RecordStore.listRecordStores() == null) {
            this.saveRecord();
         } else {
            this.loadSave();
         }
      } catch (Exception e) {
         System.out.println("mainCanvas Error 01");
      }

      try {
         this.playerImage = Image.createImage("/player.png");
         this.symbolsImage = Image.createImage("/symbols.png");
         this.spriteImage = Image.createImage("/activision.png");
         this.titleImage = Image.createImage("/title.png");
         this.arrowsImage = Image.createImage("/arrows.png");
         this.missileArrowImage = Image.createImage("/missilearrow.png");
         // Mutable image, so drawSquadBar and setSquadGuard can draw into it.
         this.hudImage = Image.createImage(66, 14);
      } catch (Exception e) {
         System.out.println("mainCanvas Error 02");
      }

      // One 16-px row more than the screen height, rounded up, so a screen scrolled partway into a
      // tile still has rows at both edges; for 128 px that is 9 rows, a bufferHeight of 144.
      int rows = (this.canvasHeight >> 4) + 1;
      if ((this.canvasHeight & 15) > 0) {
         ++rows;
      }

      this.bufferHeight = rows << 4;
      // 176 px is 11 tile columns, the whole map width.
      this.sceneBuffer = Image.createImage(176, this.bufferHeight);
      this.sceneGraphics = this.sceneBuffer.getGraphics();
      System.gc();
      this.screenState = 0;
      this.timer = new Timer();
      this.selectedSquad = 0;
      // After 2 s task 1 shows the next splash picture.
      this.scheduleTask((short)1, 2000);
   }

   /**
    * Drops the old sheet and collects garbage first, so only one large sheet is held at a time; on
    * failure spriteImage stays null.
    */
   private void loadImage(String name) {
      this.spriteImage = null;
      System.gc();

      try {
         this.spriteImage = Image.createImage("/" + name + ".png");
      } catch (Exception e) {
         System.out.println(name + ".png not found");
         System.out.println("mainCanvas Error 03");
      }

   }

   /**
    * true loads the in-game enemy and explosion sheets, false restores the title and arrow art for
    * the menus.
    */
   private void loadGameImages(boolean inGame) {
      this.titleImage = null;
      this.arrowsImage = null;
      System.gc();

      try {
         if (inGame) {
            this.titleImage = Image.createImage("/axis.png");
            this.arrowsImage = Image.createImage("/bang.png");
         } else {
            this.titleImage = Image.createImage("/title.png");
            this.arrowsImage = Image.createImage("/arrows.png");
         }
      } catch (Exception e) {
         System.out.println("GetGameImages failed");
         System.out.println("mainCanvas Error 04");
      }

   }

   /**
    * Sets up a stage from m<stage>.dat: resets the shot pool and squad, reads enemies, objects,
    * the start point, tile definitions and the packed map, gives object cells private tile ids,
    * renders groundImage and fills sceneBuffer. squadKind must hold three kinds 0–4 first. On
    * return spriteImage is the in-game sheet and titleImage and arrowsImage hold the in-game art.
    */
   private void buildLevel() {
      this.shotHead = -1;
      this.freeSlot = 0;

      // Free list 0 → 1 → … → 19 → -1.
      for(int slot = 18; slot >= 0; --slot) {
         this.shotNext[slot] = (byte)(slot + 1);
      }

      this.shotNext[19] = -1;
      this.cameraX = 0;

      for(int member = 0; member < 3; ++member) {
         // Kinds 3 and 4 carry no ammo; for kind 3 squadAmmo later holds a guard deadline instead.
         if (this.squadKind[member] != 4 && this.squadKind[member] != 3) {
            this.squadAmmo[member] = maxAmmo[squadIndex[this.squadKind[member]]];
         } else {
            this.squadAmmo[member] = 0;
         }

         // For example kind 2 starts with unitMaxHp[2] = 3.
         this.unitHp[member] = unitMaxHp[this.squadKind[member]];
         this.unitCooldown[member] = 0;
         this.unitDir[member] = 1;
         this.unitMoved[member] = false;
         this.squadProtectedUntil[member] = 0;
         this.squadInside[member] = false;
         // Bars show for the first 60 ticks.
         this.squadBarUntil[member] = 60;
      }

      Vector objectTypes = new Vector();
      Vector objectXs = new Vector();
      Vector objectYs = new Vector();
      Vector tileImages = new Vector();
      Vector tileTypes = new Vector();
      Vector tileHits = new Vector();

      try {
         // Each record is a byte with the kind in its high nibble and the column in its low
         // nibble, followed by a row byte. Records of kind 0 or 1 are enemies; the first record of
         // a higher kind starts the object section, which runs to the byte 240 (kind 15, column 0)
         // that has no row. Tile definitions follow, and the one with image 63 starts the packed
         // map.
         InputStream input = this.getClass().getResourceAsStream("m" + this.stage + ".dat");
         DataInputStream data = new DataInputStream(input);
         int entry = data.read();

         while(true) {
            int kind = entry >>> 4 & 15;
            int column = entry & 15;
            if (kind > 1) {
               // enemies read so far take the unit slots after the squad
               byte unit = 3;

               // Enemies go in reverse file order: with two enemies the last one read takes slot 3
               // and the first takes slot 4, leaving unit = 5.
               for(int index = objectXs.size() - 1; index >= 0; --index) {
                  this.unitPxX[unit] = ((Integer)objectXs.elementAt(index)).intValue() << 4;
                  this.unitPxY[unit] = ((Integer)objectYs.elementAt(index)).intValue() << 4;
                  this.unitCooldown[unit] = 0;
                  int maxArmor;
                  // Random starting hp from 0 to maxArmor: stages 0–2 give 0, stages 3–5 give 0–1,
                  // stages 6–8 give 0–2.
                  if (this.stage == 9) {
                     maxArmor = 2;
                  } else {
                     maxArmor = this.stage / 3;
                  }

                  if (maxArmor == 0) {
                     this.unitHp[unit] = 0;
                  } else {
                     this.unitHp[unit] = (byte)(Math.abs(this.random.nextInt()) % (maxArmor + 1));
                  }

                  this.unitDir[unit] = 7;
                  ++unit;
               }

               // Chains every unit 0 → 1 → … → unit - 1 → -1, so the squad leads straight into the
               // enemies.
               this.unitNextList[unit - 1] = -1;

               for(int index = unit - 2; index >= 0; --index) {
                  this.unitNextList[index] = (byte)(index + 1);
               }

               // unit > 3 only when at least one enemy was read.
               if (unit > 3) {
                  this.firstEnemy = 3;
               } else {
                  this.firstEnemy = -1;
               }

               // Fresh vectors for the object section; the enemy positions are already copied into
               // the unit slots.
               objectXs = new Vector();
               objectYs = new Vector();

               // The current record's row byte is read first, then the next record, so the loop
               // ends on 240 without reading a row for it.
               while(entry != 240) {
                  int row = data.read();
                  if (kind == 7) {
                     // Kind 7 is the squad start. The camera centres on the start column and is
                     // clamped to 0–48: column 10 gives 168 - 64 = 104, clamped to 48.
                     this.cameraX = (column << 4) + 8 - this.canvasWidth / 2;
                     if (this.cameraX < 0) {
                        this.cameraX = 0;
                     } else if (this.cameraX + this.canvasWidth > 176) {
                        this.cameraX = 176 - this.canvasWidth;
                     }

                     this.playerUnit = 0;
                     this.firstUnitHead = 0;
                     this.coverMode = false;
                     // Leader on the start cell, the other two one row lower on the columns either
                     // side.
                     this.unitPxX[0] = column << 4;
                     this.unitPxY[0] = row << 4;
                     this.unitPxX[1] = column - 1 << 4;
                     this.unitPxY[1] = row + 1 << 4;
                     this.unitPxX[2] = column + 1 << 4;
                     this.unitPxY[2] = this.unitPxY[1];
                  } else {
                     objectTypes.addElement(new Integer(kind));
                     objectXs.addElement(new Integer(column));
                     objectYs.addElement(new Integer(row));
                  }

                  entry = data.read();
                  kind = entry >>> 4 & 15;
                  column = entry & 15;
               }

               // A tile definition byte holds image + 1 in its high six bits and a type code in
               // the low two; definitions are numbered from 0 in file order to form the tile ids.
               int tileEntry = data.read();

               while(true) {
                  int image = tileEntry >>> 2 & 63;
                  int type = tileEntry & 3;
                  if (image == 63) {
                     // run-length packed map, four 6-bit values per three bytes
                     int shift = -1;
                     int bits = 0;
                     boolean inRun = false;
                     int current = -1;
                     int cell = 0;

                     while(true) {
                        // shift counts down the four 6-bit fields of the current 24-bit group,
                        // high field first; at -1 the next three bytes are read.
                        if (shift < 0) {
                           bits = 0;

                           for(int part = 2; part >= 0; --part) {
                              bits += data.read() << part * 8;
                           }

                           shift = 3;
                        }

                        if (current == -1) {
                           current = bits >>> shift * 6 & 63;
                           if (current == 63) {
                              data.close();
                              input.close();
                              break;
                           }
                        } else {
                           int value = bits >>> shift * 6 & 63;
                           if (!inRun) {
                              if (value == 63) {
                                 inRun = true;
                              } else {
                                 // Cells fill row by row, 11 per row: cell 23 is row 2, column 1.
                                 this.tileMap[cell / 11][cell % 11] = (byte)(current - 1);
                                 ++cell;
                                 current = value;
                              }
                           } else {
                              if (value == 0) {
                                 this.tileMap[cell / 11][cell % 11] = (byte)(current - 1);
                                 ++cell;
                                 data.close();
                                 input.close();
                                 break;
                              }

                              for(int count = value; count > 0; --count) {
                                 this.tileMap[cell / 11][cell % 11] = (byte)(current - 1);
                                 ++cell;
                              }

                              inRun = false;
                              current = -1;
                           }
                        }

                        --shift;
                     }

                     break;
                  }

                  tileImages.addElement(new Integer(image - 1));
                  // Type codes map to tileType: 0 → 4 open, 1 → 0 solid, 2 → 2, 3 → 3.
                  switch(type) {
                  case 0:
                     tileTypes.addElement(new Integer(4));
                     break;
                  case 1:
                     tileTypes.addElement(new Integer(0));
                     break;
                  case 2:
                     tileTypes.addElement(new Integer(2));
                     break;
                  case 3:
                     tileTypes.addElement(new Integer(3));
                     break;
                  default:
                     break;
                  }

                  tileHits.addElement(new Integer(-1));
                  tileEntry = data.read();
               }

               break;
            }

            int row = data.read();
            objectXs.addElement(new Integer(column));
            objectYs.addElement(new Integer(row));
            entry = data.read();
         }
      } catch (Exception e) {
         System.out.println("mainCanvas Error 05");
         System.out.println("Exception: " + e.toString());
      }

      // tileCount doubles as the next free tile id when object cells get their own copies.
      byte objectCount = 0;
      byte tileCount = (byte)tileImages.size();
      this.destructibleHead = -1;
      byte[] oldTiles = new byte[16];
      byte[] newTiles = new byte[16];

      // Objects are taken in reverse file order. destructibleHead marks the first with type 6 or
      // lower, so walks starting there skip objects chained ahead of it.
      for(int index = objectTypes.size() - 1; index >= 0; --index) {
         int type = ((Integer)objectTypes.elementAt(index)).intValue();
         if (this.destructibleHead < 0 && type <= 6) {
            this.destructibleHead = objectCount;
         }

         int kind;
         int tileKind;
         // Maps the file type to an object kind and the tile type its cells get: types 2, 3, 4 and
         // 6 become solid kinds 3, 0, 1 and 2 (kind 3 on type-1 tiles), types 8–11 become open
         // pickup kinds 7, 5, 4 and 6, and type 12 marks crossing cells (type 5) without storing
         // an object.
         switch(type) {
         case 2:
            kind = 3;
            tileKind = 1;
            break;
         case 3:
            kind = 0;
            tileKind = 0;
            break;
         case 4:
            kind = 1;
            tileKind = 0;
            break;
         case 6:
            kind = 2;
            tileKind = 0;
            break;
         case 8:
            kind = 7;
            tileKind = 4;
            break;
         case 9:
            kind = 5;
            tileKind = 4;
            break;
         case 10:
            kind = 4;
            tileKind = 4;
            break;
         case 11:
            kind = 6;
            tileKind = 4;
            break;
         case 12:
            kind = 8;
            tileKind = 5;
            break;
         default:
            kind = -1;
            tileKind = -1;
            break;
         }

         if (kind >= 0) {
            int column = ((Integer)objectXs.elementAt(index)).intValue();
            int row = ((Integer)objectYs.elementAt(index)).intValue();
            byte copied = 0;

            // give the tiles under the object their own copies
            for(int dx = (objectW[kind] >> 4) - 1; dx >= 0; --dx) {
               // Cells of one object that share a source tile share one copy. A kind-0 object
               // covers 64×32 px, 4 × 2 cells, so it adds at most 8 new ids; oldTiles and newTiles
               // hold 16.
               for(int dy = (objectH[kind] >> 4) - 1; dy >= 0; --dy) {
                  byte match;
                  for(match = 0; match < copied; ++match) {
                     if (oldTiles[match] == this.tileMap[row + dy][column + dx]) {
                        this.tileMap[row + dy][column + dx] = newTiles[match];
                        break;
                     }
                  }

                  if (match == copied) {
                     oldTiles[copied] = this.tileMap[row + dy][column + dx];
                     newTiles[copied] = tileCount;
                     ++copied;
                     // The copy keeps the source image but takes the object's tile type and,
                     // except for crossings, the object's slot in tileHit, so a pickup or
                     // destruction changes only these cells.
                     tileImages.addElement(tileImages.elementAt(this.tileMap[row + dy][column + dx]));
                     tileTypes.addElement(new Integer(tileKind));
                     if (tileKind == 5) {
                        tileHits.addElement(new Integer(-1));
                     } else {
                        tileHits.addElement(new Integer(objectCount));
                     }

                     this.tileMap[row + dy][column + dx] = tileCount;
                     ++tileCount;
                  }
               }
            }

            // Kind 8 only retypes cells and gets no object slot.
            if (kind != 8) {
               this.objectX[objectCount] = column << 4;
               this.objectY[objectCount] = row << 4;
               this.objectKind[objectCount] = (byte)kind;
               // Two points: one strength-2 blast or two strength-1 blasts destroy it.
               this.objectHp[objectCount] = 2;
               ++objectCount;
            }
         }
      }

      this.tileIndex = new byte[tileCount];
      this.tileType = new byte[tileCount];
      this.tileHit = new byte[tileCount];

      for(int tile = 0; tile < tileCount; ++tile) {
         this.tileIndex[tile] = (byte)((Integer)tileImages.elementAt(tile)).intValue();
         this.tileType[tile] = (byte)((Integer)tileTypes.elementAt(tile)).intValue();
         this.tileHit[tile] = (byte)((Integer)tileHits.elementAt(tile)).intValue();
      }

      // The ground sheet has 28 images, 7 per row of 16 px. This first pass sizes groundImage from
      // the images in use.
      byte[] remap = new byte[28];
      byte used = 0;

      for(int image = 0; image < 28; ++image) {
         remap[image] = 0;
      }

      for(int tile = 0; tile < tileCount; ++tile) {
         if (remap[this.tileIndex[tile]] == 0) {
            remap[this.tileIndex[tile]] = used;
            ++used;
         }
      }

      objectTypes = null;
      objectXs = null;
      objectYs = null;
      tileImages = null;
      tileTypes = null;
      tileHits = null;
      this.groundImage = null;
      System.gc();
      // The ground sheet replaces spriteImage only while the strip is built; it is dropped right
      // after.
      this.loadImage("ground");
      this.groundImage = Image.createImage(used << 4, 16);
      Graphics ground = this.groundImage.getGraphics();

      for(int image = 0; image < 28; ++image) {
         remap[image] = 0;
      }

      byte slot = 0;

      // The second pass copies each used image into the next strip slot and rewrites tileIndex to
      // that slot. Image 9 sits at sheet column 2, row 1, so it is drawn at x = (slot - 2) × 16, y
      // = -16 into the slot's clip.
      for(int tile = 0; tile < tileCount; ++tile) {
         if (remap[this.tileIndex[tile]] == 0) {
            ground.setClip(slot << 4, 0, 16, 16);
            ground.drawImage(this.spriteImage, slot - this.tileIndex[tile] % 7 << 4, -(this.tileIndex[tile] / 7) << 4, Graphics.TOP | Graphics.LEFT);
            remap[this.tileIndex[tile]] = slot;
            this.tileIndex[tile] = slot;
            ++slot;
         } else {
            this.tileIndex[tile] = remap[this.tileIndex[tile]];
         }
      }

      this.spriteImage = null;
      System.gc();
      // Objects are linked both ways in slot order; applyPickup unlinks from this list.
      if (objectCount > 0) {
         this.objectHead = 0;
         this.nextObject[objectCount - 1] = -1;
         this.prevObject[0] = -1;
         if (objectCount > 1) {
            for(int index = objectCount - 2; index >= 0; --index) {
               this.nextObject[index] = (byte)(index + 1);
               this.prevObject[index + 1] = (byte)index;
            }
         }
      } else {
         this.objectHead = -1;
      }

      // No follower detours at the start.
      this.pathY[1] = -1;
      this.pathY[0] = -1;
      this.pathX[1] = -1;
      this.pathX[0] = -1;
      // Camera placed so the leader's box ends 22 px above the screen bottom, capped at the map
      // end. For leader y 1984: bottom 2022, cameraY 1894, bufferBottom 2032, bufferShift 1888,
      // and buffer rows 8 to 0 get map rows 126 to 118.
      int bottom = Math.min(this.unitPxY[this.playerUnit] + 16 + 22, 2048);
      this.cameraY = bottom - this.canvasHeight;
      int bufferBottom = bottom + 15 >> 4 << 4;
      this.bufferShift = bufferBottom - this.bufferHeight;
      this.bufferRowY = this.bufferHeight;
      int mapRow = bufferBottom >> 4;

      // Fills the whole ring from the bottom up, each cell drawn from its groundImage slot through
      // a 16×16 clip.
      for(int bufferRow = (this.bufferHeight >> 4) - 1; bufferRow >= 0; --bufferRow) {
         --mapRow;

         for(int column = 10; column >= 0; --column) {
            this.sceneGraphics.setClip(column << 4, bufferRow << 4, 16, 16);
            byte image = this.tileIndex[this.tileMap[mapRow][column]];
            this.sceneGraphics.drawImage(this.groundImage, column - image << 4, bufferRow << 4, Graphics.TOP | Graphics.LEFT);
         }
      }

      // The in-game sheet loads last, after the ground sheet has been released.
      this.loadImage("special");
      this.loadGameImages(true);
   }

   public final void notifyPausedExit() {
      this.midlet.notifyPaused();
   }

   /**
    * Record 1 layout: byte 0 is the highest unlocked stage and byte 1 the settings toggle
    * (hardMode). Then comes one 4-byte big-endian best time per stage 0..maxStage, in tenths of a
    * second, with 0 meaning none.
    */
   private final void loadSave() {
      try {
         RecordStore store = RecordStore.openRecordStore("cod", false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         this.maxStage = record[0];
         this.hardMode = record[1] > 0;

         for(int level = 0; level <= this.maxStage; ++level) {
            this.bestTimes[level] = 0;

            for(int part = 0; part < 4; ++part) {
               // Big-endian: bytes 0, 0, 1, 44 give 300, i.e. 30.0 s.
               this.bestTimes[level] = (this.bestTimes[level] << 8) + (record[2 + 4 * level + part] & 255);
            }
         }
      } catch (RecordStoreNotFoundException e) {
         System.out.println("mainCanvas Error 06");
         this.saveRecord();
      } catch (Exception e) {
         System.out.println("mainCanvas Error 07");
      }

   }

   private final void saveRecord() {
      try {
         // 2 header bytes plus 4 per stage 0..maxStage: maxStage 2 gives 14 bytes.
         byte[] record = new byte[4 * this.maxStage + 6];
         record[0] = this.maxStage;
         record[1] = (byte)(this.hardMode ? 1 : 0);

         for(int level = 0; level <= this.maxStage; ++level) {
            for(int part = 0; part < 4; ++part) {
               // Writes each time high byte first, matching loadSave.
               record[2 + 4 * level + part] = (byte)(this.bestTimes[level] >>> (3 - part) * 8 & 255);
            }
         }

         RecordStore store = RecordStore.openRecordStore("cod", true);
         // A new store gets the record as id 1; later saves overwrite record 1.
         if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("mainCanvas Error 08");
      }

   }

   public final void exitGame() {
      this.midlet.quit();
   }

   protected void showNotify() {
   }

   protected void hideNotify() {
      // Clears the held key when the screen is hidden mid-game, so the leader does not keep
      // walking on return.
      if (this.screenState == 2) {
         this.heldKey = 0;
      }

   }

   /**
    * In play, draws in layers: ground ring, map objects except kind 3, bullets and timed charges,
    * units with marker collection, markers, kind-3 objects over the units, flying shots and
    * explosions, status bars, HUD and labels. Any other screen gets a black background and the
    * content for screenState.
    */
   public final void paint(Graphics graphics) {
      if (this.screenState == 2) {
         // The second copy, one ring height higher, covers rows that wrapped past the seam.
         graphics.drawImage(this.sceneBuffer, -this.cameraX, this.bufferShift - this.cameraY, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.sceneBuffer, -this.cameraX, this.bufferShift - this.cameraY - this.bufferHeight, Graphics.TOP | Graphics.LEFT);

         // Destroyed objects show their wreck, culled by y; kind 3 waits until after the units.
         for(byte object = this.objectHead; object >= 0; object = this.nextObject[object]) {
            byte kind = this.objectKind[object];
            if (kind < 0) {
               byte wreck = (byte)(-1 - kind);
               int y = this.objectY[object] - this.cameraY + wreckClipY[wreck];
               if (y < this.canvasHeight && y + wreckClipH[wreck] >= 0) {
                  graphics.setClip(this.objectX[object] - this.cameraX, y, wreckClipW[wreck], wreckClipH[wreck]);
                  graphics.drawImage(this.arrowsImage, this.objectX[object] - this.cameraX - wreckSrcX[wreck], y - wreckSrcY[wreck], Graphics.TOP | Graphics.LEFT);
               }
            } else if (kind != 3) {
               graphics.setClip(this.objectX[object] - this.cameraX, this.objectY[object] - this.cameraY, objectW[kind], objectH[kind]);
               if (kind == 7) {
                  // Kind 7 alternates between two 16-px frames on the animation counter's low bit.
                  graphics.drawImage(this.spriteImage, this.objectX[object] - this.cameraX - ((this.selectedSquad & 1) << 4), this.objectY[object] - this.cameraY - 32, Graphics.TOP | Graphics.LEFT);
               } else {
                  graphics.drawImage(this.spriteImage, this.objectX[object] - this.cameraX - objectSrcX[kind], this.objectY[object] - this.cameraY - objectSrcY[kind], Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         for(byte shot = this.shotHead; shot >= 0; shot = this.shotNext[shot]) {
            switch(this.shotType[shot]) {
            case 2: {
               int x = this.shotX[shot] - this.cameraX - 8;
               int y = this.shotY[shot] - this.cameraY - 8;
               graphics.setClip(x, y, 16, 16);
               // A timed charge (type 2) blinks the same way.
               graphics.drawImage(this.spriteImage, x - ((this.selectedSquad & 1) << 4) - 48, y - 32, Graphics.TOP | Graphics.LEFT);
               break;
            }
            case 99: {
               int x = this.shotX[shot] - this.cameraX;
               int y = this.shotY[shot] - this.cameraY;
               byte dir = this.shotDir[shot];
               graphics.setClip(x - drawOffX[dir], y - drawOffY[dir], clipW[dir], clipH[dir]);
               graphics.drawImage(this.spriteImage, x - spriteSrcX[dir], y - spriteSrcY[dir], Graphics.TOP | Graphics.LEFT);
               // Type-2 tiles are redrawn over the bullet; unit -1 records no marker.
               this.drawHitHighlights(graphics, this.shotX[shot] - drawOffX[dir], this.shotY[shot] - drawOffY[dir], clipW[dir], clipH[dir], (byte)-1);
               break;
            }
            default:
               break;
            }
         }

         this.hitCount = 0;
         byte unit = this.firstUnitHead;
         Image image = this.playerImage;
         // Enemies use the enemy sheet; the switch happens when the walk reaches firstEnemy.
         if (unit == this.firstEnemy) {
            image = this.titleImage;
         }

         while(unit >= 0) {
            int y = this.unitPxY[unit];
            // Only vertical culling; the canvas clip takes care of horizontal overdraw.
            if (y <= this.cameraY + this.canvasHeight && y + 16 >= this.cameraY) {
               int x = this.unitPxX[unit];
               graphics.setClip(x - this.cameraX, y - this.cameraY, 16, 16);
               // Sprite row per facing: 0–3 stay, 5–8 become 4–7, as there is no row for 4.
               byte row = this.unitDir[unit];
               if (row > 4) {
                  --row;
               }

               if (this.unitHp[unit] < 0) {
                  // dying units blink through the death frames
                  byte dying = (byte)(-this.unitHp[unit]);
                  // Drawn only on odd counts. frame = (count >> 1) & 7, skipping row 4: hp -5
                  // gives count 5, frame 2; hp -9 gives count 9, frame 4, drawn from row 5.
                  if ((dying & 1) == 1) {
                     byte frame = (byte)(dying >> 1 & 7);
                     if (frame > 3) {
                        ++frame;
                     }

                     graphics.drawImage(image, x - this.cameraX - 16, y - this.cameraY - (frame << 4), Graphics.TOP | Graphics.LEFT);
                  }
               } else {
                  // Walking frames come from columns 0–2 as the 0–5 counter is halved; a standing
                  // unit uses column 1.
                  graphics.drawImage(image, x - this.cameraX - (this.unitMoved[unit] ? this.selectedSquad >> 1 << 4 : 16), y - this.cameraY - (row << 4), Graphics.TOP | Graphics.LEFT);
               }

               // Redraws type-2 tiles over the unit and notes a marker for it.
               this.drawHitHighlights(graphics, x, y, 15, 15, unit);
               // On a type-3 tile the ground's lower 6 px are drawn again over the unit, hiding
               // its lower part.
               if (this.tileType[this.tileMap[y + 8 >> 4][x + 8 >> 4]] == 3) {
                  graphics.setClip(x - this.cameraX, y - this.cameraY + 10, 16, 6);
                  graphics.drawImage(this.sceneBuffer, -this.cameraX, this.bufferShift - this.cameraY, Graphics.TOP | Graphics.LEFT);
                  graphics.drawImage(this.sceneBuffer, -this.cameraX, this.bufferShift - this.cameraY - this.bufferHeight, Graphics.TOP | Graphics.LEFT);
               }
            }

            // Reaching firstEnemy switches to the enemy sheet for the rest of the walk.
            unit = this.unitNextList[unit];
            if (unit == this.firstEnemy) {
               image = this.titleImage;
            }
         }

         for(byte hit = 0; hit < this.hitCount; ++hit) {
            // Each marker is a 6×6 square at the unit's centre, clipped to the covering tile so
            // only the hidden part shows: green for squad, red for enemies.
            graphics.setClip((this.hitX[hit] << 4) - this.cameraX, (this.hitY[hit] << 4) - this.cameraY, 16, 16);
            byte target = this.hitUnit[hit];
            if (target < 3) {
               graphics.setColor(65280);
            } else {
               graphics.setColor(16711680);
            }

            graphics.fillRect(this.unitPxX[target] - this.cameraX + 5, this.unitPxY[target] - this.cameraY + 5, 6, 6);
         }

         // Kind-3 objects are drawn after the units so they cover them.
         for(byte object = this.destructibleHead; object >= 0; object = this.nextObject[object]) {
            byte kind = this.objectKind[object];
            if (kind == 3) {
               graphics.setClip(this.objectX[object] - this.cameraX, this.objectY[object] - this.cameraY, objectW[kind], objectH[kind]);
               graphics.drawImage(this.spriteImage, this.objectX[object] - this.cameraX - objectSrcX[kind], this.objectY[object] - this.cameraY - objectSrcY[kind], Graphics.TOP | Graphics.LEFT);
            }
         }

         for(byte shot = this.shotHead; shot >= 0; shot = this.shotNext[shot]) {
            switch(this.shotType[shot]) {
            case 0: {
               int x = this.shotX[shot] - this.cameraX - 3;
               int y = this.shotY[shot] - this.cameraY - 5;
               graphics.setClip(x, y, 7, 10);
               graphics.drawImage(this.spriteImage, x - 1 - 64, y, Graphics.TOP | Graphics.LEFT);
               break;
            }
            case 1: {
               int x = this.shotX[shot] - this.cameraX - 2;
               int y = this.shotY[shot] - this.cameraY - 2;
               graphics.setClip(x, y, 5, 5);
               graphics.drawImage(this.spriteImage, x - 74, y - 15, Graphics.TOP | Graphics.LEFT);
               break;
            }
            case 10: {
               int x = this.shotX[shot] - this.cameraX - 16;
               int y = this.shotY[shot] - this.cameraY - 16;
               graphics.setClip(x, y, 32, 32);
               // Explosions step through 32-px frames by shotTimer.
               graphics.drawImage(this.arrowsImage, x - (this.shotTimer[shot] << 5), y - 32, Graphics.TOP | Graphics.LEFT);
               break;
            }
            default:
               break;
            }
         }

         // Status bars show only while squadBarUntil is ahead of tick and the member lives. The hp
         // bar is 4 px per point.
         for(byte member = this.firstUnitHead; member != this.firstEnemy; member = this.unitNextList[member]) {
            if (this.squadBarUntil[member] > this.tick && this.unitHp[member] >= 0) {
               int x = this.unitPxX[member] - this.cameraX;
               int y = this.unitPxY[member] - this.cameraY;
               graphics.setClip(x - 3, y + 16, 21, 7);
               graphics.setColor(0);
               graphics.fillRect(x - 3, y + 16, 21, 7);
               graphics.setColor(16711680);
               // The hp bar is 4 px per point; the kind icon sits on its left and the leader or
               // member label after it.
               graphics.fillRect(x + 5, y + 18, this.unitHp[member] * 4, 3);
               graphics.setClip(x - 2, y + 17, 5, 5);
               graphics.drawImage(this.symbolsImage, x - 2 - this.squadKind[member] * 5, y + 17, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(x + 4, y + 17, 13, 5);
               if (member == this.playerUnit) {
                  graphics.drawImage(this.symbolsImage, x - 35, y + 17, Graphics.TOP | Graphics.LEFT);
               } else {
                  graphics.drawImage(this.symbolsImage, x - 22, y + 17, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
         graphics.drawImage(this.hudImage, 1, this.canvasHeight - 14 - 1, Graphics.TOP | Graphics.LEFT);
         // Protection icon while the leader's protection lasts.
         if (this.squadProtectedUntil[this.playerUnit] > this.tick) {
            graphics.setClip(67, this.canvasHeight - 14 - 1, 12, 14);
            graphics.drawImage(this.symbolsImage, -15, this.canvasHeight - 17, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
         }

         // Mode label for 50 ticks after a follow or cover change.
         if (this.modeLabelUntil > this.tick) {
            graphics.setColor(16777215);
            graphics.setFont(this.smallFont);
            if (this.coverMode) {
               graphics.drawString(GameText.coverCommand, this.canvasWidth - 2, this.canvasHeight - this.smallLineHeight, Graphics.TOP | Graphics.RIGHT);
            } else {
               graphics.drawString(GameText.followCommand, this.canvasWidth - 2, this.canvasHeight - this.smallLineHeight, Graphics.TOP | Graphics.RIGHT);
            }
         }

         return;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.setColor(16777215);
      graphics.setFont(this.bigFont);
      // Help pages 100 upward: title from menuTitles, text from menuItems as filled by setText.
      if (this.screenState >= 100) {
         graphics.drawString(GameText.menuTitles[this.screenState - 100], this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
         this.drawSoftKeys(graphics, null, GameText.backCommand);
         graphics.setFont(this.smallFont);
         this.drawListSimple(graphics);
      } else {
         switch(this.screenState) {
         case 0:
            // Splash: on the third step the title art is drawn over the backdrop.
            if (this.selectedSquad == 2) {
               graphics.drawImage(this.spriteImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
               graphics.drawImage(this.titleImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
            } else {
               graphics.drawImage(this.spriteImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
            }
            break;
         case 1:
            graphics.drawImage(this.titleImage, this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
            this.drawListWithScrollbar(graphics);
            break;
         case 3:
            graphics.drawString(GameText.helpCommand, this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
            this.drawSoftKeys(graphics, GameText.selectCommand, GameText.backCommand);
            this.drawListWithScrollbar(graphics);
            break;
         case 4:
         case 5:
         case 14:
            graphics.drawString("设置", this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
            this.drawSoftKeys(graphics, GameText.selectCommand, GameText.backCommand);
            this.drawListWithScrollbar(graphics);
            break;
         case 6:
            graphics.drawImage(this.titleImage, this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
            this.drawSoftKeys(graphics, GameText.selectCommand, GameText.backCommand);
            this.drawListWithScrollbar(graphics);
            break;
         case 7:
         case 8:
            graphics.drawString(GameText.missionNames[this.stage], this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
            // Briefing 7 (from the menu) offers back, briefing 8 (after a win) offers the menu.
            this.drawSoftKeys(graphics, GameText.continueCommand, this.screenState != 7 ? GameText.menuCommand : GameText.backCommand);
            graphics.setFont(this.smallFont);
            this.drawListSimple(graphics);
            break;
         case 9: {
            // Squad picker: three slot icons 12 px wide, an empty slot drawn from offset 60, then
            // the highlighted kind's 31-px portrait and its arrow art.
            int x = this.centerX - 22;
            int y = 23;

            for(int member = 0; member < 3; ++member) {
               graphics.setClip(x, y, 12, 12);
               if (this.squadKind[member] >= 0) {
                  graphics.drawImage(this.symbolsImage, x - 12 * this.squadKind[member], y - 5, Graphics.TOP | Graphics.LEFT);
               } else {
                  graphics.drawImage(this.symbolsImage, x - 60, y - 5, Graphics.TOP | Graphics.LEFT);
               }

               x += 16;
            }

            int portraitX = 10;
            y += 16;
            graphics.setClip(portraitX, y, 32, 48);
            graphics.drawImage(this.spriteImage, portraitX - 31 * this.selectedSquad, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(portraitX + 4, y + 56, 5, 9);
            graphics.drawImage(this.arrowsImage, portraitX + 4, y + 52, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(portraitX + 22, y + 56, 5, 9);
            graphics.drawImage(this.arrowsImage, portraitX + 18, y + 52, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            graphics.drawString("选择队伍", this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
            // The left label is cancel when the highlighted kind is already picked and select
            // while a slot is free; the right label appears once all three are filled, matching
            // keyPressed.
            if (this.squadKind[0] == this.selectedSquad || this.squadKind[1] == this.selectedSquad || this.squadKind[2] == this.selectedSquad) {
               graphics.drawString(GameText.cancelCommand, 4, this.canvasHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            } else if (this.squadKind[0] < 0 || this.squadKind[1] < 0 || this.squadKind[2] < 0) {
               graphics.drawString(GameText.selectLabel, 4, this.canvasHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (this.squadKind[0] >= 0 && this.squadKind[1] >= 0 && this.squadKind[2] >= 0) {
               graphics.drawString(GameText.continueCommand, this.canvasWidth - 4, this.canvasHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
            }

            graphics.setFont(this.smallFont);
            int textX = this.centerX + 16 - 4;
            int textY = this.centerY - 20;
            graphics.drawString(GameText.unitTypes[this.selectedSquad], textX, textY, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("装甲: ", textX, textY + this.smallLineHeight + 4, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(GameText.armorTypes[unitMaxHp[this.selectedSquad] - 1], textX, textY + 2 * this.smallLineHeight + 4, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("技能: ", textX, textY + 3 * this.smallLineHeight + 4, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(GameText.skillNames[this.selectedSquad], textX, textY + 4 * this.smallLineHeight + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         }
         case 10:
            graphics.drawString("选择队伍", this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
            this.drawSoftKeys(graphics, GameText.confirmCommand, "改变");

            for(int member = 0; member < 3; ++member) {
               graphics.setClip(this.centerX - 50 + 34 * member, this.centerY - 24, 32, 48);
               graphics.drawImage(this.spriteImage, this.centerX - 50 + 34 * member - 31 * this.squadKind[member], this.centerY - 24, Graphics.TOP | Graphics.LEFT);
            }
            break;
         case 11:
            graphics.drawString(GameText.missionNames[this.stage], this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
            // Stage 8 is the last, so no continue is offered.
            if (this.stage < 8) {
               this.drawSoftKeys(graphics, GameText.continueCommand, GameText.menuCommand);
            } else {
               this.drawSoftKeys(graphics, null, GameText.menuCommand);
            }

            graphics.setFont(this.smallFont);
            this.drawListSimple(graphics);
            break;
         case 12:
         case 13:
            this.drawSoftKeys(graphics, GameText.restartCommand, GameText.menuCommand);
            graphics.drawString("失败！！！", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);
            break;
         case 15:
            graphics.drawString("重新安排", this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("是否确定？", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);
            this.drawSoftKeys(graphics, GameText.confirmCommand, GameText.backCommand);
            break;
         case 16:
            graphics.drawImage(this.titleImage, this.centerX, 4, Graphics.TOP | Graphics.HCENTER);
            this.drawSoftKeys(graphics, GameText.exitCommand, null);
            graphics.setFont(this.smallFont);
            this.drawListSimple(graphics);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Centred list with a cursor on each side from missileArrowImage, framed by the 0–2 counter
    * (the right side uses frames 4–6). Scroll arrows appear only when the list does not fit, each
    * picking one of two frames by whether more items lie that way.
    */
   private void drawListWithScrollbar(Graphics graphics) {
      for(int line = 0; line < this.visibleCount; ++line) {
         graphics.drawString(this.menuItems[this.listTopIndex + line - 1], this.centerX, this.listTopY + 1 + this.lineStep * line, Graphics.TOP | Graphics.HCENTER);
      }

      int cursorY = this.listTopY + this.lineStep * (this.selectedItem - this.listTopIndex);
      graphics.setClip(4, cursorY, 22, 12);
      graphics.drawImage(this.missileArrowImage, 4 - this.selectedSquad * 22, cursorY, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(this.canvasWidth - 4 - 22, cursorY, 22, 12);
      graphics.drawImage(this.missileArrowImage, this.canvasWidth - 4 - (this.selectedSquad + 4) * 22, cursorY, Graphics.TOP | Graphics.LEFT);
      if (this.listTopIndex > 1 || this.listTopIndex + this.visibleCount <= this.itemCount) {
         graphics.setClip(this.centerX - 3, this.canvasHeight - 4 - 9, 7, 4);
         graphics.drawImage(this.arrowsImage, this.centerX - 4, this.canvasHeight - 4 - (this.listTopIndex == 1 ? 9 : 13), Graphics.TOP | Graphics.LEFT);
         graphics.setClip(this.centerX - 3, this.canvasHeight - 4 - 4, 7, 4);
         graphics.drawImage(this.arrowsImage, this.centerX - 4, this.canvasHeight - 4 - (this.listTopIndex + this.visibleCount > this.itemCount ? 17 : 13), Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Left-aligned text page with a scrollbar when it does not fit.
    */
   private void drawListSimple(Graphics graphics) {
      for(int line = 0; line < this.visibleCount; ++line) {
         graphics.drawString(this.menuItems[this.listTopIndex + line - 1], 4, this.listTopY + 1 + this.lineStep * line, Graphics.TOP | Graphics.LEFT);
      }

      if (this.listTopIndex > 1 || this.listTopIndex + this.visibleCount <= this.itemCount) {
         int listHeight = this.visibleCount * this.lineStep;
         graphics.drawRect(this.canvasWidth - 4 - 7, this.listTopY + 5, 6, listHeight - 11);
         if (this.visibleCount >= this.itemCount) {
            graphics.fillRect(this.canvasWidth - 4 - 5, this.listTopY + 7, 3, listHeight - 14);
         } else {
            // Thumb offset and length are shares of the track, 14 px shorter than the list: 10
            // items, 4 visible and lineStep 15 give a 60-px list and a 46-px track; with the top
            // at item 3 the thumb starts 2 × 46 / 10 = 9 px down and is 4 × 46 / 10 = 18 px long.
            graphics.fillRect(this.canvasWidth - 4 - 5, this.listTopY + (this.listTopIndex - 1) * (listHeight - 14) / this.itemCount + 7, 3, this.visibleCount * (listHeight - 14) / this.itemCount);
         }

         graphics.setClip(this.canvasWidth - 4 - 7, this.listTopY, 7, 4);
         graphics.drawImage(this.arrowsImage, this.canvasWidth - 4 - 8, this.listTopIndex == 1 ? this.listTopY : this.listTopY - 4, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(this.canvasWidth - 4 - 7, this.listTopY + listHeight - 4, 7, 4);
         graphics.drawImage(this.arrowsImage, this.canvasWidth - 4 - 8, this.listTopY + listHeight - (this.listTopIndex + this.visibleCount > this.itemCount ? 17 : 13), Graphics.TOP | Graphics.LEFT);
      }

   }

   private void drawSoftKeys(Graphics graphics, String left, String right) {
      if (left != null) {
         graphics.drawString(left, 4, this.canvasHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
      }

      if (right != null) {
         graphics.drawString(right, this.canvasWidth - 4, this.canvasHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   /**
    * Scrolls a text page with no cursor; down is allowed while at least one item lies below the
    * window.
    */
   private void scrollListBy(int action) {
      if (action == Canvas.UP && this.listTopIndex > 1) {
         --this.listTopIndex;
      } else if (action == Canvas.DOWN && this.listTopIndex + this.visibleCount <= this.itemCount) {
         ++this.listTopIndex;
      }

   }

   /**
    * Moves the cursor within 1..itemCount and scrolls one line when it leaves the window.
    */
   private void moveSelection(int action) {
      if (action == Canvas.UP && this.selectedItem > 1) {
         --this.selectedItem;
         if (this.selectedItem < this.listTopIndex) {
            --this.listTopIndex;
         }

         this.repaint();
      } else if (action == Canvas.DOWN && this.selectedItem < this.itemCount) {
         ++this.selectedItem;
         if (this.selectedItem >= this.listTopIndex + this.visibleCount) {
            ++this.listTopIndex;
         }

         this.repaint();
      }

   }

   /**
    * Redraws the HUD: kind icon, three hp boxes filled red per point, and for kinds 0–2 the weapon
    * icon and ammo count. It reads spriteImage, so it must run while the in-game sheet is loaded.
    */
   private void drawSquadBar() {
      Graphics graphics = this.hudImage.getGraphics();
      graphics.setColor(0);
      graphics.fillRect(0, 0, 66, 14);
      graphics.setClip(1, 1, 12, 12);
      graphics.drawImage(this.symbolsImage, 1 - 12 * this.squadKind[this.playerUnit], -4, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 66, 14);

      for(int point = 0; point < 3; ++point) {
         graphics.setColor(16777215);
         graphics.drawRect(14 + point * 9, 1, 9, 11);
         if (this.unitHp[this.playerUnit] > point) {
            graphics.setColor(16711680);
            graphics.fillRect(15 + point * 9, 2, 8, 10);
         }
      }

      graphics.setColor(16777215);
      graphics.fillRect(43, 1, 22, 12);
      if (this.squadKind[this.playerUnit] != 4 && this.squadKind[this.playerUnit] != 3) {
         graphics.setClip(43, 2, 10, 10);
         graphics.drawImage(this.spriteImage, -21, 2 - 10 * squadIndex[this.squadKind[this.playerUnit]], Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 66, 14);
         graphics.setColor(0);
         graphics.setFont(this.smallFont);
         graphics.drawString("" + this.squadAmmo[this.playerUnit], 64, 2, Graphics.TOP | Graphics.RIGHT);
      }

   }

   /**
    * Turning a guard on stores tick + 180 in squadAmmo and shows its icon if the member leads;
    * turning it off stores 0 and blanks the icon box.
    */
   private void setSquadGuard(byte member, boolean active) {
      if (active) {
         if (member == this.playerUnit) {
            Graphics graphics = this.hudImage.getGraphics();
            graphics.setClip(43, 2, 10, 10);
            graphics.drawImage(this.symbolsImage, -29, -4, Graphics.TOP | Graphics.LEFT);
         }

         this.squadAmmo[member] = this.tick + 180;
      } else {
         if (member == this.playerUnit) {
            Graphics graphics = this.hudImage.getGraphics();
            graphics.setClip(43, 2, 10, 10);
            graphics.setColor(16777215);
            graphics.fillRect(43, 2, 10, 10);
         }

         this.squadAmmo[member] = 0;
      }

   }

   /**
    * Visits every tile cell that the rectangle x..x + width by y..y + height in map pixels
    * touches; cells off the map are skipped.
    */
   private void drawHitHighlights(Graphics graphics, int x, int y, int width, int height, byte unit) {
      for(int row = y >> 4; row <= y + height >> 4; ++row) {
         if (row >= 0 && row < 128) {
            for(int column = x >> 4; column <= x + width >> 4; ++column) {
               if (column >= 0 && column < 11 && this.tileType[this.tileMap[row][column]] == 2) {
                  graphics.setClip((column << 4) - this.cameraX, (row << 4) - this.cameraY, 16, 16);
                  graphics.drawImage(this.groundImage, (column - this.tileIndex[this.tileMap[row][column]] << 4) - this.cameraX, (row << 4) - this.cameraY, Graphics.TOP | Graphics.LEFT);
                  // Markers only for living units, up to 30 per frame.
                  if (unit >= 0 && this.unitHp[unit] >= 0 && this.hitCount < 30) {
                     this.hitUnit[this.hitCount] = unit;
                     this.hitY[this.hitCount] = (byte)row;
                     this.hitX[this.hitCount] = (byte)column;
                     ++this.hitCount;
                  }
               }
            }
         }
      }

   }

   /**
    * In play only the key code is stored and the tick acts on it. Elsewhere -6 and -7 serve as
    * select and back, and FIRE also selects.
    */
   protected void keyPressed(int keyCode) {
      if (!this.inputEnabled) {
         return;
      }

      if (this.screenState == 2) {
         this.heldKey = keyCode;
      } else {
         int action = this.getGameAction(keyCode);
         if (this.screenState >= 100) {
            if (keyCode == -7) {
               // Back from page 100 + n - 1 reselects help item n; page 100 returns to item 1.
               short topic = (short)(this.screenState - 99);
               this.showScreen((short)3);
               this.scheduleTask((short)2, 100);
               this.resetListSelection(topic);
            } else {
               this.scrollListBy(action);
            }
         } else {
            switch(this.screenState) {
            case 0:
               this.pendingTask.cancel();
               this.goToMenu(true);
               break;
            case 1:
               if (keyCode != -6 && action != Canvas.FIRE) {
                  this.moveSelection(action);
                  break;
               }

               // Main menu items 1–4: start, settings, help, exit. With stages unlocked the stage
               // list opens; otherwise stage 0's briefing, which has no cursor, so the cursor task
               // is cancelled.
               switch(this.selectedItem) {
               case 1:
                  if (this.maxStage > 0) {
                     this.showScreen((short)6);
                  } else {
                     this.pendingTask.cancel();
                     this.showScreen((short)7);
                  }
                  break;
               case 2:
                  this.showScreen((short)4);
                  break;
               case 3:
                  this.showScreen((short)3);
                  break;
               case 4:
                  this.pendingTask.cancel();
                  this.showScreen((short)16);
                  break;
               default:
                  break;
               }
               break;
            case 3:
               if (keyCode == -6 || action == Canvas.FIRE) {
                  this.pendingTask.cancel();
                  // Item n opens help page 99 + n.
                  this.showScreen((short)(99 + this.selectedItem));
               } else if (keyCode == -7) {
                  this.goToMenu(false);
                  this.resetListSelection((short)3);
               } else if (keyCode == Canvas.KEY_NUM1) {
                  // key sequence 1-9-3-9 unlocks every stage
                  if (this.tick == 0) {
                     ++this.tick;
                  }
               } else if (keyCode == Canvas.KEY_NUM3) {
                  if (this.tick == 2) {
                     ++this.tick;
                  } else {
                     this.tick = 0;
                  }
               } else if (keyCode == Canvas.KEY_NUM9) {
                  if (this.tick == 1) {
                     ++this.tick;
                  } else if (this.tick == 3) {
                     // Unlocks every stage in memory; it is written out on the next save.
                     this.maxStage = 8;
                  } else {
                     this.tick = 0;
                  }
               } else {
                  this.moveSelection(action);
               }
               break;
            case 4:
               if (keyCode != -6 && action != Canvas.FIRE) {
                  if (keyCode == -7) {
                     this.goToMenu(false);
                     this.resetListSelection((short)2);
                  } else {
                     this.moveSelection(action);
                  }
               } else {
                  switch(this.selectedItem) {
                  case 1:
                     // Toggles and saves at once, updating the first item's label.
                     this.hardMode = !this.hardMode;
                     this.menuItems[0] = this.hardMode ? GameText.hardLabel : GameText.easyLabel;
                     this.saveRecord();
                     break;
                  case 2:
                     this.pendingTask.cancel();
                     this.screenState = 15;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 5:
               if (keyCode != -6 && action != Canvas.FIRE) {
                  if (keyCode == -7) {
                     // Back from the pause menu resumes play by restarting the tick task.
                     this.pendingTask.cancel();
                     this.selectedSquad = 0;
                     this.scheduleTask((short)0, 50);
                     this.screenState = 2;
                  } else {
                     this.moveSelection(action);
                  }
               } else {
                  switch(this.selectedItem) {
                  case 1:
                     this.hardMode = !this.hardMode;
                     this.menuItems[0] = this.hardMode ? GameText.hardLabel : GameText.easyLabel;
                     this.saveRecord();
                     break;
                  case 2:
                     // Restart: frees the art and shows the reload screen; task 4 then brings the
                     // picker art back and opens the squad confirm screen with the same squad.
                     this.pendingTask.cancel();
                     this.groundImage = null;
                     this.spriteImage = null;
                     this.titleImage = null;
                     this.arrowsImage = null;
                     System.gc();
                     this.screenState = 14;
                     this.scheduleTask((short)4, 400);
                     break;
                  case 3:
                     this.loadGameImages(false);
                     this.goToMenu(false);
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 6:
               if (keyCode != -6 && action != Canvas.FIRE) {
                  if (keyCode == -7) {
                     this.goToMenu(false);
                  } else {
                     this.moveSelection(action);
                  }
               } else {
                  this.pendingTask.cancel();
                  // The list is newest first: with maxStage 3, item 1 is stage 3 and item 2 is
                  // stage 2.
                  this.stage = (byte)(this.maxStage - this.selectedItem + 1);
                  this.showScreen((short)7);
               }
               break;
            case 7:
            case 8:
               if (keyCode == -6 || action == Canvas.FIRE) {
                  // Starts the picker with all slots empty.
                  this.loadImage("select");
                  this.squadKind[2] = -1;
                  this.squadKind[1] = -1;
                  this.squadKind[0] = -1;
                  this.selectedSquad = 0;
                  this.screenState = 9;
               } else if (keyCode == -7) {
                  // Back from briefing 7 returns to the stage list when stages are unlocked;
                  // otherwise, and from briefing 8, to the main menu.
                  if (this.screenState != 8 && this.maxStage != 0) {
                     this.scheduleTask((short)2, 100);
                     this.showScreen((short)6);
                  } else {
                     this.goToMenu(true);
                  }
               } else {
                  this.scrollListBy(action);
               }
               break;
            case 9:
               if (keyCode != -6 && action != Canvas.FIRE) {
                  // Back continues to the confirm screen only once all three slots are filled.
                  if (keyCode == -7 && this.squadKind[0] >= 0 && this.squadKind[1] >= 0 && this.squadKind[2] >= 0) {
                     this.screenState = 10;
                  } else if (action == Canvas.LEFT || action == Canvas.UP) {
                     --this.selectedSquad;
                     if (this.selectedSquad < 0) {
                        this.selectedSquad = 4;
                     }
                  } else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
                     this.selectedSquad = (byte)((this.selectedSquad + 1) % 5);
                  }
               } else {
                  // Toggles the highlighted kind: if picked it is removed and later slots shift
                  // left, so filled slots stay at the front; [2, 0, 4] minus kind 0 gives [2, 4,
                  // -1]. Otherwise it fills the first free slot and the highlight moves on.
                  int freeIndex = -1;
                  int chosenIndex = -1;

                  for(int member = 0; member < 3; ++member) {
                     if (this.squadKind[member] < 0 && freeIndex < 0) {
                        freeIndex = member;
                     }

                     if (this.squadKind[member] == this.selectedSquad) {
                        chosenIndex = member;
                        break;
                     }
                  }

                  if (chosenIndex >= 0) {
                     this.squadKind[chosenIndex] = -1;

                     for(; chosenIndex < 2; ++chosenIndex) {
                        this.squadKind[chosenIndex] = this.squadKind[chosenIndex + 1];
                        this.squadKind[chosenIndex + 1] = -1;
                     }
                  } else if (freeIndex >= 0) {
                     this.squadKind[freeIndex] = this.selectedSquad;
                     this.selectedSquad = (byte)((this.selectedSquad + 1) % 5);
                  }
               }
               break;
            case 10:
               if (keyCode != -6 && action != Canvas.FIRE) {
                  if (keyCode == -7) {
                     this.selectedSquad = 0;
                     this.screenState = 9;
                  }
               } else {
                  // Frees the menu and picker art before buildLevel, which loads its own sheets.
                  this.menuItems = null;
                  this.spriteImage = null;
                  this.titleImage = null;
                  this.arrowsImage = null;
                  System.gc();
                  this.buildLevel();
                  System.gc();
                  this.selectedSquad = 0;
                  this.modeLabelUntil = 0;
                  // The HUD is drawn after buildLevel so it uses the in-game sheet.
                  this.drawSquadBar();
                  this.tick = 0;
                  this.won = false;
                  this.screenState = 2;
                  this.startMillis = System.currentTimeMillis();
                  this.scheduleTask((short)0, 50);
               }
               break;
            case 11:
               // On the result screen, continue advances to the next stage's briefing.
               if ((keyCode == -6 || action == Canvas.FIRE) && this.stage < 8) {
                  ++this.stage;
                  this.loadGameImages(false);
                  this.showScreen((short)8);
               } else if (keyCode == -7) {
                  this.loadGameImages(false);
                  this.goToMenu(true);
               } else {
                  this.scrollListBy(action);
               }
               break;
            case 12:
               if (keyCode == -6 || action == Canvas.FIRE) {
                  this.groundImage = null;
                  this.spriteImage = null;
                  this.titleImage = null;
                  this.arrowsImage = null;
                  System.gc();
                  this.screenState = 13;
                  this.scheduleTask((short)4, 400);
               } else if (keyCode == -7) {
                  this.loadGameImages(false);
                  this.goToMenu(true);
               }
               break;
            case 15:
               if (keyCode != -6 && action != Canvas.FIRE) {
                  if (keyCode == -7) {
                     this.scheduleTask((short)2, 100);
                     this.screenState = 4;
                  }
               } else {
                  // A confirmed reset clears progress and best times and saves them.
                  this.maxStage = 0;
                  this.stage = 0;

                  for(int level = 0; level <= 8; ++level) {
                     this.bestTimes[level] = 0;
                  }

                  this.saveRecord();
                  this.goToMenu(true);
               }
               break;
            case 16:
               if (keyCode == -6 || action == Canvas.FIRE) {
                  this.midlet.quit();
               } else {
                  this.scrollListBy(action);
               }
               break;
            default:
               break;
            }
         }

         this.repaint();
      }
   }

   private void goToMenu(boolean animate) {
      this.showScreen((short)1);
      this.selectedSquad = 0;
      if (animate) {
         this.scheduleTask((short)2, 100);
      }

   }

   /**
    * Brings item into the window: with 4 visible and item 6, the window starts at item 3.
    */
   private void resetListSelection(short item) {
      this.listTopIndex = 1;
      this.selectedItem = item;
      if (this.selectedItem >= this.listTopIndex + this.visibleCount) {
         this.listTopIndex = (short)(this.selectedItem - this.visibleCount + 1);
      }

   }

   protected void keyReleased(int keyCode) {
      if (!this.inputEnabled) {
         return;
      }

      if (this.heldKey == keyCode) {
         this.heldKey = 0;
      }
   }

   /**
    * Each task is one-shot and the running task schedules its successor; pendingTask keeps the
    * latest, so cancel() stops the chain.
    */
   private void scheduleTask(short task, int delay) {
      this.pendingTask = new PageTimerTask(this, task);
      this.timer.schedule(this.pendingTask, delay);
   }

   /**
    * Task 0 is one game tick, 1 a splash step, 2 a cursor frame and 4 the reload after a restart;
    * task 3 has no branch and only leads to the final repaint.
    */
   public void onTimerTick(short task) {
      if (task == 0) {
         ++this.tick;
         // Animation counter cycles 0–5.
         if (this.selectedSquad == 5) {
            this.selectedSquad = 0;
         } else {
            ++this.selectedSquad;
         }

         this.lastKey = this.heldKey;
         byte previous = -1;

         // drop units whose death animation has finished
         for(byte unit = this.firstUnitHead; unit >= 0; unit = this.unitNextList[unit]) {
            if (this.unitHp[unit] < 0) {
               --this.unitHp[unit];
               if (this.unitHp[unit] + 30 < 0) {
                  if (previous >= 0) {
                     this.unitNextList[previous] = this.unitNextList[unit];
                  } else {
                     this.firstUnitHead = this.unitNextList[unit];
                     // The squad is fully removed: defeat screen.
                     if (this.firstUnitHead == this.firstEnemy) {
                        this.screenState = 12;
                        this.scheduleTask((short)3, 750);
                        this.repaint();
                        return;
                     }
                  }

                  // Keep firstEnemy on a live link when the first enemy is removed.
                  if (unit == this.firstEnemy) {
                     this.firstEnemy = this.unitNextList[unit];
                  }
               } else {
                  previous = unit;
               }
            } else {
               previous = unit;
            }
         }

         for(byte member = this.firstUnitHead; member != this.firstEnemy; member = this.unitNextList[member]) {
            // A kind-3 guard ends when tick reaches its deadline.
            if (this.squadKind[member] == 3 && this.tick == this.squadAmmo[member]) {
               this.setSquadGuard(member, false);
            }
         }

         byte previousShot = -1;
         byte nextShot;

         for(byte shot = this.shotHead; shot >= 0; shot = nextShot) {
            boolean finished = false;
            byte dir = this.shotDir[shot];
            ++this.shotTimer[shot];
            // Read the successor first: a finished slot goes on the free list and its shotNext is
            // overwritten.
            nextShot = this.shotNext[shot];
            switch(this.shotType[shot]) {
            case 0: {
               // A type-0 shot flies 8 ticks (48 px straight) then blasts with strength 1; leaving
               // the map ends it.
               if (this.shotTimer[shot] > 8) {
                  this.damageArea(shot, 1);
                  break;
               }

               this.shotX[shot] += dxTable[dir];
               this.shotY[shot] += dyTable[dir];
               int x = this.shotX[shot];
               int y = this.shotY[shot];
               if (x >= -3 && x <= 179 && y >= -4 && y <= 2053) {
                  break;
               }

               finished = true;
               break;
            }
            case 1:
               // An aimed shot (type 1) already did its damage in fireShot; it is only shown
               // for 2 ticks.
               if (this.shotTimer[shot] > 2) {
                  finished = true;
               }
               break;
            case 2:
               // A timed charge blasts with strength 2 on its 39th tick; damageArea turns it into
               // an explosion, which ends 5 ticks later.
               if (this.shotTimer[shot] > 38) {
                  this.damageArea(shot, 2);
               }
               break;
            case 10:
               if (this.shotTimer[shot] > 4) {
                  finished = true;
               }
               break;
            case 99: {
               // Bullets live 10 ticks, up to 60 px.
               if (this.shotTimer[shot] > 10) {
                  finished = true;
                  break;
               }

               this.shotX[shot] += dxTable[dir];
               this.shotY[shot] += dyTable[dir];
               int x = this.shotX[shot] + hitBoxX[dir];
               int y = this.shotY[shot] + hitBoxY[dir];
               // The hit point must be on the map and on a tile of type above 1, so walls and map
               // edges end the bullet. A unit is hit when the point lies inside its 16×16 box,
               // squad members included, for 1 damage.
               if (x >= 0 && x < 176 && y >= 0 && y < 2048 && this.tileType[this.tileMap[y >> 4][x >> 4]] > 1) {
                  finished = this.hitUnitsInBox(x, x - 16, y, y - 16, (byte)1);
                  break;
               }

               finished = true;
               break;
            }
            default:
               break;
            }

            if (finished) {
               // Unlinks the slot and pushes it on the free list.
               if (previousShot >= 0) {
                  this.shotNext[previousShot] = nextShot;
               } else {
                  this.shotHead = nextShot;
               }

               this.shotNext[shot] = this.freeSlot;
               this.freeSlot = shot;
            } else {
               previousShot = shot;
            }
         }

         this.unitMoved[this.playerUnit] = false;
         if (this.lastKey != 0) {
            int action = this.getGameAction(this.lastKey);
            // FIRE or key 5 shoots a bullet (the else branch); the star key uses the leader's
            // special.
            if (action != Canvas.FIRE && this.lastKey != Canvas.KEY_NUM5) {
               if (this.lastKey == Canvas.KEY_STAR) {
                  byte kind = this.squadKind[this.playerUnit];
                  // A kind-3 leader on guard kills every living enemy within 16 px on each axis;
                  // heldKey is cleared so one press acts once.
                  if (kind == 3 && this.tick < this.squadAmmo[this.playerUnit]) {
                     int x = this.unitPxX[this.playerUnit];
                     int y = this.unitPxY[this.playerUnit];

                     for(byte enemy = this.firstEnemy; enemy >= 0; enemy = this.unitNextList[enemy]) {
                        if (this.unitHp[enemy] >= 0 && this.unitPxX[enemy] <= x + 16 && this.unitPxX[enemy] >= x - 16 && this.unitPxY[enemy] <= y + 16 && this.unitPxY[enemy] >= y - 16) {
                           this.unitHp[enemy] = -1;
                        }
                     }

                     this.heldKey = 0;
                  } else if (this.tick > this.unitCooldown[this.playerUnit] && this.squadAmmo[this.playerUnit] > 0) {
                     --this.squadAmmo[this.playerUnit];
                     this.drawSquadBar();
                     switch(kind) {
                     case 0:
                        this.fireShot(this.playerUnit, (byte)0);
                        this.unitCooldown[this.playerUnit] = this.tick + 10;
                        break;
                     case 1:
                        this.fireShot(this.playerUnit, (byte)1);
                        this.unitCooldown[this.playerUnit] = this.tick + 10;
                        break;
                     case 2:
                        this.fireShot(this.playerUnit, (byte)2);
                        this.unitCooldown[this.playerUnit] = this.tick + 10;
                        break;
                     default:
                        break;
                     }
                  }
               } else {
                  // The right soft key pauses into the in-game settings menu; returning here stops
                  // the tick chain.
                  if (this.lastKey == -7) {
                     this.showScreen((short)5);
                     this.selectedSquad = 0;
                     this.scheduleTask((short)2, 100);
                     this.repaint();
                     return;
                  }

                  if (this.lastKey == Canvas.KEY_POUND) {
                     // Pound passes control to the next living member. A kind-4 leader forces
                     // cover mode; cover targets are recomputed around the new leader and all bars
                     // show for 60 ticks.
                     this.playerUnit = this.nextUnit(this.playerUnit);
                     this.unitDir[this.playerUnit] = 1;
                     this.heldKey = 0;
                     if (this.squadKind[this.playerUnit] == 4) {
                        this.coverMode = true;
                        this.modeLabelUntil = this.tick + 50;
                     }

                     if (this.coverMode) {
                        this.updateCoverTargets(this.playerUnit);
                     }

                     this.drawSquadBar();

                     for(byte member = this.firstUnitHead; member != this.firstEnemy; member = this.unitNextList[member]) {
                        this.squadBarUntil[member] = this.tick + 60;
                     }
                  } else if (this.lastKey == Canvas.KEY_NUM0) {
                     // Key 0 toggles cover and follow; follow clears both targets.
                     this.coverMode = !this.coverMode;
                     if (this.coverMode) {
                        this.updateCoverTargets(this.playerUnit);
                     } else {
                        this.pathY[1] = -1;
                        this.pathY[0] = -1;
                        this.pathX[1] = -1;
                        this.pathX[0] = -1;
                     }

                     this.modeLabelUntil = this.tick + 50;
                     this.heldKey = 0;
                  } else {
                     byte dir = 4;
                     switch(action) {
                     case Canvas.UP:
                        dir = 1;
                        break;
                     case Canvas.LEFT:
                        dir = 3;
                        break;
                     case Canvas.RIGHT:
                        dir = 5;
                        break;
                     case Canvas.DOWN:
                        dir = 7;
                        break;
                     default:
                        // Keys 1–9 give directions 0–8 on the keypad grid; key 5 never reaches
                        // here.
                        if (this.lastKey >= Canvas.KEY_NUM1 && this.lastKey <= Canvas.KEY_NUM9) {
                           dir = (byte)(this.lastKey - Canvas.KEY_NUM1);
                        }
                        break;
                     }

                     if (dir != 4) {
                        this.unitDir[this.playerUnit] = dir;
                        // Speed 2, or 1 when the leader's centre is on a type-3 tile.
                        int speed = this.tileType[this.tileMap[this.unitPxY[this.playerUnit] + 8 >> 4][this.unitPxX[this.playerUnit] + 8 >> 4]] != 3 ? 2 : 1;
                        // Vertical part first, then horizontal; a blocked part is dropped by
                        // moving dir toward the middle row or column. For example dir 0 with a
                        // wall above becomes 3 and only moves left.
                        if (dir < 3) {
                           int step = this.blockUp(this.playerUnit, speed);
                           if (step > 0) {
                              this.unitPxY[this.playerUnit] -= step;
                           } else {
                              dir += 3;
                           }
                        } else if (dir > 5) {
                           int step = this.blockDown(this.playerUnit, speed);
                           if (step > 0) {
                              this.unitPxY[this.playerUnit] += step;
                           } else {
                              dir -= 3;
                           }
                        }

                        if (dir % 3 == 0) {
                           int step = this.blockLeft(this.playerUnit, speed);
                           if (step > 0) {
                              this.unitPxX[this.playerUnit] -= step;
                           } else {
                              ++dir;
                           }
                        } else if (dir % 3 == 2) {
                           int step = this.blockRight(this.playerUnit, speed);
                           if (step > 0) {
                              this.unitPxX[this.playerUnit] += step;
                           } else {
                              --dir;
                           }
                        }
                     }

                     if (dir != 4) {
                        this.unitMoved[this.playerUnit] = true;
                     }

                     // Win is checked after the move, so a pickup touched this tick ends the
                     // stage; winning the highest unlocked stage unlocks the next, up to 8.
                     if (this.won) {
                        if (this.stage == this.maxStage && this.maxStage < 8) {
                           ++this.maxStage;
                           this.saveRecord();
                        }

                        this.showScreen((short)11);
                        this.scheduleTask((short)3, 750);
                        this.repaint();
                        return;
                     }
                  }
               }
            } else {
               this.fireShot(this.playerUnit, (byte)99);
               if (this.squadKind[this.playerUnit] == 3 && this.tick < this.squadAmmo[this.playerUnit]) {
                  this.setSquadGuard(this.playerUnit, false);
               }

               this.heldKey = 0;
            }
         }

         // The camera follows the facing: moving up, it scrolls so the leader's box sits 22 px
         // above the bottom edge, leaving room ahead; cameraY 1000 and y 1060 give distance 30,
         // scrolled 3 px per tick. Moving down keeps the leader 22 px below the top.
         if (this.unitDir[this.playerUnit] < 3) {
            int distance = this.cameraY + this.canvasHeight - this.unitPxY[this.playerUnit] - 16 - 22;
            if (distance > 0) {
               this.scrollUp(distance);
            } else if (distance < 0) {
               this.scrollDown(-distance);
            }
         } else if (this.unitDir[this.playerUnit] > 5) {
            int distance = this.unitPxY[this.playerUnit] - this.cameraY - 22;
            if (distance > 0) {
               this.scrollDown(distance);
            } else if (distance < 0) {
               this.scrollUp(-distance);
            }
         }

         // The same rule across, with cameraX limited to 0–48.
         if (this.unitDir[this.playerUnit] % 3 == 0) {
            int distance = this.cameraX + this.canvasWidth - this.unitPxX[this.playerUnit] - 16 - 22;
            if (distance > 0) {
               this.scrollLeft(distance);
            } else if (distance < 0) {
               this.scrollRight(-distance);
            }
         } else if (this.unitDir[this.playerUnit] % 3 == 2) {
            int distance = this.unitPxX[this.playerUnit] - this.cameraX - 22;
            if (distance > 0) {
               this.scrollRight(distance);
            } else if (distance < 0) {
               this.scrollLeft(-distance);
            }
         }

         // squad members: shoot at visible enemies, otherwise follow the leader
         byte member = this.nextUnit(this.playerUnit);
         // slot counts followers in ring order and selects pathX/pathY entry 0 or 1.
         byte slot = 0;
         boolean pathWasSet = false;

         while(member != this.playerUnit) {
            if (this.unitHp[member] >= 0) {
               byte facing = this.unitDir[member];
               boolean follow = true;
               // Followers shoot only while on screen, at on-screen enemies in front of them
               // (facesToward) with clear sight.
               if (this.unitPxY[member] >= this.cameraY && this.unitPxY[member] <= this.cameraY + this.canvasHeight - 16 && this.unitPxX[member] >= this.cameraX && this.unitPxX[member] <= this.cameraX + this.canvasWidth - 16) {
                  byte enemy = this.firstEnemy;
                  boolean searching = enemy >= 0;

                  while(searching) {
                     if (this.unitHp[enemy] >= 0 && this.unitPxY[enemy] >= this.cameraY && this.unitPxY[enemy] <= this.cameraY + this.canvasHeight - 16 && this.unitPxX[enemy] >= this.cameraX && this.unitPxX[enemy] <= this.cameraX + this.canvasWidth - 16) {
                        int dx = this.unitPxX[enemy] - this.unitPxX[member];
                        int dy = this.unitPxY[enemy] - this.unitPxY[member];
                        if (this.facesToward(facing, dx, dy) && this.lineClear(this.unitPxX[member] + 8, this.unitPxY[member] + 8, dx, dy)) {
                           byte aim = this.dirFromDelta(dx, dy);
                           byte other = this.nextUnit(member);
                           boolean clear = true;

                           // do not shoot through another squad member
                           for(; clear && other != member; other = this.nextUnit(other)) {
                              int ox = this.unitPxX[other] - this.unitPxX[member];
                              int oy = this.unitPxY[other] - this.unitPxY[member];
                              // Blocks the shot when another member is within 8 px of the ray on
                              // the shot's side: for aim 1 any member with oy ≤ 0 and |ox| ≤ 8,
                              // for aim 0 any with ox ≤ 0 and oy within 8 of ox.
                              switch(aim) {
                              case 0:
                                 clear = !(ox <= 0 && oy <= ox + 8 && oy >= ox - 8);
                                 break;
                              case 1:
                                 clear = !(oy <= 0 && ox <= 8 && ox >= -8);
                                 break;
                              case 2:
                                 clear = !(ox >= 0 && ox + oy <= 8 && ox + oy >= -8);
                                 break;
                              case 3:
                                 clear = !(ox <= 0 && oy <= 8 && oy >= -8);
                                 break;
                              case 5:
                                 clear = !(ox >= 0 && oy <= 8 && oy >= -8);
                                 break;
                              case 6:
                                 clear = !(ox <= 0 && ox + oy <= 8 && ox + oy >= -8);
                                 break;
                              case 7:
                                 clear = !(oy >= 0 && ox <= 8 && ox >= -8);
                                 break;
                              case 8:
                                 clear = !(ox >= 0 && oy <= ox + 8 && oy >= ox - 8);
                                 break;
                              default:
                                 break;
                              }
                           }

                           if (clear) {
                              // On cooldown the member still walks, since follow stays true.
                              if (this.tick > this.unitCooldown[member]) {
                                 this.unitDir[member] = aim;
                                 this.fireShot(member, (byte)99);
                                 this.unitCooldown[member] = this.tick + 10;
                                 follow = false;
                              }

                              break;
                           }
                        }
                     }

                     enemy = this.unitNextList[enemy];
                     if (enemy < 0) {
                        searching = false;
                     }
                  }
               }

               if (follow) {
                  int speed = this.tileType[this.tileMap[this.unitPxY[member] + 8 >> 4][this.unitPxX[member] + 8 >> 4]] != 3 ? 2 : 1;
                  int targetX;
                  int targetY;
                  // With no detour, followers trail one tile diagonally behind the leader, on
                  // opposite sides for slots 0 and 1. While coverMode they stay put unless
                  // updateCoverTargets gave them a target.
                  if (slot == 0) {
                     if (this.pathX[0] >= 0) {
                        targetX = this.pathX[0];
                        targetY = this.pathY[0];
                     } else if (this.coverMode) {
                        targetX = this.unitPxX[member];
                        targetY = this.unitPxY[member];
                     } else if (this.unitDir[this.playerUnit] == 3) {
                        targetX = this.unitPxX[this.playerUnit] + 16;
                        targetY = this.unitPxY[this.playerUnit] + 16;
                     } else if (this.unitDir[this.playerUnit] == 5) {
                        targetX = this.unitPxX[this.playerUnit] - 16;
                        targetY = this.unitPxY[this.playerUnit] - 16;
                     } else if (this.unitDir[this.playerUnit] < 3) {
                        targetX = this.unitPxX[this.playerUnit] - 16;
                        targetY = this.unitPxY[this.playerUnit] + 16;
                     } else {
                        targetX = this.unitPxX[this.playerUnit] + 16;
                        targetY = this.unitPxY[this.playerUnit] - 16;
                     }
                  } else if (this.pathX[1] >= 0) {
                     targetX = this.pathX[1];
                     targetY = this.pathY[1];
                  } else if (this.coverMode) {
                     targetX = this.unitPxX[member];
                     targetY = this.unitPxY[member];
                  } else if (this.unitDir[this.playerUnit] == 3) {
                     targetX = this.unitPxX[this.playerUnit] + 16;
                     targetY = this.unitPxY[this.playerUnit] - 16;
                  } else if (this.unitDir[this.playerUnit] == 5) {
                     targetX = this.unitPxX[this.playerUnit] - 16;
                     targetY = this.unitPxY[this.playerUnit] + 16;
                  } else if (this.unitDir[this.playerUnit] < 3) {
                     targetX = this.unitPxX[this.playerUnit] + 16;
                     targetY = this.unitPxY[this.playerUnit] + 16;
                  } else {
                     targetX = this.unitPxX[this.playerUnit] - 16;
                     targetY = this.unitPxY[this.playerUnit] - 16;
                  }

                  // moved starts at 4 and gains ±3 per vertical step and ±1 per horizontal step
                  // taken, ending as the direction actually moved.
                  byte moved = 4;
                  if (targetY < this.unitPxY[member]) {
                     // Steps are capped at the distance left, so the member stops exactly on the
                     // target.
                     int step = this.blockUp(member, Math.min(speed, this.unitPxY[member] - targetY));
                     if (step > 0) {
                        moved -= 3;
                        this.unitPxY[member] -= step;
                     }
                  } else if (targetY > this.unitPxY[member]) {
                     int step = this.blockDown(member, Math.min(speed, targetY - this.unitPxY[member]));
                     if (step > 0) {
                        moved += 3;
                        this.unitPxY[member] += step;
                     }
                  }

                  if (targetX < this.unitPxX[member]) {
                     int step = this.blockLeft(member, Math.min(speed, this.unitPxX[member] - targetX));
                     if (step > 0) {
                        --moved;
                        this.unitPxX[member] -= step;
                     }
                  } else if (targetX > this.unitPxX[member]) {
                     int step = this.blockRight(member, Math.min(speed, targetX - this.unitPxX[member]));
                     if (step > 0) {
                        ++moved;
                        this.unitPxX[member] += step;
                     }
                  }

                  // Not moved: in cover it faces up; otherwise it faces as the leader, drops a
                  // reached target or, if stuck, looks for a detour.
                  if (moved == 4) {
                     if (this.coverMode) {
                        this.unitDir[member] = 1;
                     } else {
                        this.unitDir[member] = this.unitDir[this.playerUnit];
                        if (targetX == this.unitPxX[member] && targetY == this.unitPxY[member]) {
                           this.pathY[slot] = -1;
                           this.pathX[slot] = -1;
                        } else if (pathWasSet && slot == 1 && this.pathX[1] >= 0) {
                           this.pathY[1] = -1;
                           this.pathY[0] = -1;
                           this.pathX[1] = -1;
                           this.pathX[0] = -1;
                        } else {
                           // stuck: look for a way around the obstacle
                           pathWasSet = this.pathX[slot] >= 0;
                           int x = this.unitPxX[member];
                           int y = this.unitPxY[member];
                           // Detours are planned only when the member is aligned to the tile grid
                           // on that axis and the target is more than a tile away; y ≥ 16, x ≥ 16,
                           // x ≤ 144 and y ≤ 2016 keep the next cell on the map.
                           if (targetY < y - 16 && y >= 16) {
                              if ((y & 15) == 0) {
                                 this.pathVertical(x >> 4, y >> 4, -1, slot);
                              }
                           } else if (targetX < x - 16 && x >= 16) {
                              if ((x & 15) == 0) {
                                 this.pathHorizontal(x >> 4, y >> 4, -1, slot);
                              }
                           } else if (targetX > x + 16 && x <= 144) {
                              if ((x & 15) == 0) {
                                 this.pathHorizontal(x >> 4, y >> 4, 1, slot);
                              }
                           } else if (targetY > y + 16 && y <= 2016 && (y & 15) == 0) {
                              this.pathVertical(x >> 4, y >> 4, 1, slot);
                           }
                        }
                     }

                     this.unitMoved[member] = false;
                  } else {
                     this.unitDir[member] = moved;
                     this.unitMoved[member] = true;
                  }
               }
            }

            member = this.nextUnit(member);
            ++slot;
         }

         // enemies: shoot at a visible squad member or wander
         for(byte enemy = this.firstEnemy; enemy >= 0; enemy = this.unitNextList[enemy]) {
            // Only living enemies on screen act; the rest wait.
            if (this.unitHp[enemy] >= 0 && this.unitPxY[enemy] >= this.cameraY && this.unitPxY[enemy] <= this.cameraY + this.canvasHeight - 16 && this.unitPxX[enemy] >= this.cameraX && this.unitPxX[enemy] <= this.cameraX + this.canvasWidth - 16) {
               byte facing = this.unitDir[enemy];
               boolean searching = true;
               boolean sawTarget = false;
               // Targets are tried from the leader round the ring of living members; the first in
               // sight and in front is shot at, or approached while the enemy is on cooldown.
               byte target = this.playerUnit;

               while(searching) {
                  // A kind-3 member on guard (squadAmmo ≥ tick) is not targeted.
                  if (this.unitHp[target] >= 0 && (this.squadKind[target] != 3 || this.squadAmmo[target] < this.tick) && this.unitPxY[target] >= this.cameraY && this.unitPxY[target] <= this.cameraY + this.canvasHeight - 16 && this.unitPxX[target] >= this.cameraX && this.unitPxX[target] <= this.cameraX + this.canvasWidth - 16) {
                     int dx = this.unitPxX[target] - this.unitPxX[enemy];
                     int dy = this.unitPxY[target] - this.unitPxY[enemy];
                     sawTarget = true;
                     if (this.facesToward(facing, dx, dy) && this.lineClear(this.unitPxX[enemy] + 8, this.unitPxY[enemy] + 8, dx, dy)) {
                        byte aim = this.dirFromDelta(dx, dy);
                        if (this.tick > this.unitCooldown[enemy]) {
                           this.unitDir[enemy] = aim;
                           this.fireShot(enemy, (byte)99);
                           // Enemies reload in 20 ticks, squad members in 10.
                           this.unitCooldown[enemy] = this.tick + 20;
                           break;
                        }

                        this.tryMove(enemy, aim);
                        break;
                     }
                  }

                  target = this.nextUnit(target);
                  if (target == this.playerUnit) {
                     // After a full round with a target on screen but none engaged, the enemy
                     // steps on in its facing and takes a random step one time in ten or when that
                     // step fails. Rolls 0–3 reverse (8 - dir), 4–5 go down, 6 and 7 give 6 and 8,
                     // 8 and 9 give 3 and 5. Enemies with no target on screen stay put.
                     if (sawTarget && (Math.abs(this.random.nextInt()) % 10 < 1 || !this.tryMove(enemy, this.unitDir[enemy]))) {
                        int roll = Math.abs(this.random.nextInt()) % 10;
                        if (roll < 4) {
                           this.tryMove(enemy, (byte)(8 - this.unitDir[enemy]));
                        } else if (roll < 6) {
                           this.tryMove(enemy, (byte)7);
                        } else if (roll < 8) {
                           this.tryMove(enemy, (byte)(roll * 2 - 6));
                        } else {
                           this.tryMove(enemy, (byte)(roll * 2 - 13));
                        }
                     }

                     searching = false;
                  }
               }
            }
         }

         // Next tick 50 ms after this one ends.
         this.scheduleTask((short)0, 50);
      } else if (task == 1) {
         // Splash steps: 1 and 2 load the next picture; 3 frees it, enables input and opens the
         // menu.
         ++this.selectedSquad;
         if (this.selectedSquad == 1) {
            this.loadImage("nGame");
            this.scheduleTask((short)1, 2000);
         } else if (this.selectedSquad == 2) {
            this.loadImage("backdrop");
            this.scheduleTask((short)1, 2000);
         } else {
            System.out.println("aaaaaaaaaa");
            this.spriteImage = null;
            this.inputEnabled = true;
            this.goToMenu(true);
         }
      } else if (task == 2) {
         // Cursor frame cycles 0–2 every 100 ms.
         if (this.selectedSquad == 2) {
            this.selectedSquad = 0;
         } else {
            ++this.selectedSquad;
         }

         this.scheduleTask((short)2, 100);
      } else if (task == 4) {
         // Reload after a restart: picker art and menu images come back, then the squad confirm
         // screen.
         this.loadImage("select");
         this.loadGameImages(false);
         this.screenState = 10;
      }

      this.repaint();
   }

   /**
    * Next living squad member after unit in ring order; if no other is alive, unit itself.
    */
   private byte nextUnit(byte unit) {
      return this.nextUnitChain(unit, unit);
   }

   /**
    * Follows unitNextList, wrapping from firstEnemy (or -1 with no enemies) to firstUnitHead, and
    * skips dying units until back at start. With member 1 dying, nextUnit(0) gives 2 and
    * nextUnit(2) gives 0.
    */
   private byte nextUnitChain(byte unit, byte start) {
      byte next = this.unitNextList[unit];
      if (next == this.firstEnemy) {
         next = this.firstUnitHead;
      }

      return this.unitHp[next] < 0 && next != start ? this.nextUnitChain(next, start) : next;
   }

   /**
    * Does nothing when all 20 slots are busy. Types other than 1 start at the shooter's centre in
    * its facing.
    */
   private void fireShot(byte unit, byte type) {
      if (this.freeSlot >= 0) {
         byte shot = this.allocShot(type);
         this.shotDir[shot] = this.unitDir[unit];
         if (type == 1) {
            // aimed shot: pick the nearest visible enemy in line of sight
            byte best = -1;
            // Nearest by |dx| + |dy| among living on-screen enemies with clear sight; it takes 2
            // damage at once and the shooter turns to it. With none, the marker still shows in the
            // old facing.
            int bestDistance = 99999999;
            int x = this.unitPxX[unit];
            int y = this.unitPxY[unit];

            for(byte enemy = this.firstEnemy; enemy >= 0; enemy = this.unitNextList[enemy]) {
               if (this.unitHp[enemy] >= 0 && this.unitPxY[enemy] >= this.cameraY && this.unitPxY[enemy] <= this.cameraY + this.canvasHeight - 16 && this.unitPxX[enemy] >= this.cameraX && this.unitPxX[enemy] <= this.cameraX + this.canvasWidth - 16) {
                  int dx = this.unitPxX[enemy] - x;
                  int dy = this.unitPxY[enemy] - y;
                  int absX;
                  if (dx > 0) {
                     absX = dx;
                  } else {
                     absX = -dx;
                  }

                  int distance;
                  if (dy > 0) {
                     distance = absX + dy;
                  } else {
                     distance = absX - dy;
                  }

                  if (distance < bestDistance && this.lineClear(x + 8, y + 8, dx, dy)) {
                     best = enemy;
                     bestDistance = distance;
                  }
               }
            }

            if (best >= 0) {
               this.unitDir[unit] = this.dirFromDelta(this.unitPxX[best] - x, this.unitPxY[best] - y);
               this.damageUnit(best, (byte)2);
            }

            // Marker placed at the link point for the final facing.
            this.shotX[shot] = this.unitPxX[unit] + linkX[this.unitDir[unit]];
            this.shotY[shot] = this.unitPxY[unit] + linkY[this.unitDir[unit]];
            return;
         }

         this.shotX[shot] = this.unitPxX[unit] + 8;
         this.shotY[shot] = this.unitPxY[unit] + 8;
      }

   }

   /**
    * Pops the free head and pushes it on the active list; freeSlot must be ≥ 0.
    */
   private byte allocShot(byte type) {
      byte slot = this.freeSlot;
      this.freeSlot = this.shotNext[slot];
      this.shotNext[slot] = this.shotHead;
      this.shotHead = slot;
      this.shotType[slot] = type;
      this.shotTimer[slot] = 0;
      return slot;
   }

   /**
    * Whether (dx, dy) lies in the half-plane ahead of dir, edge included; dir 0 accepts dx + dy ≤
    * 0, and direction 4 faces nowhere.
    */
   private boolean facesToward(byte dir, int dx, int dy) {
      switch(dir) {
      case 0:
         return dx <= -dy;
      case 1:
         return dy <= 0;
      case 2:
         return dx >= dy;
      case 3:
         return dx <= 0;
      case 5:
         return dx >= 0;
      case 6:
         return dy >= dx;
      case 7:
         return dy >= 0;
      case 8:
         return dx >= -dy;
      default:
         return false;
      }
   }

   /**
    * Whether every tile cell on the segment from (x, y) to (x + dx, y + dy) has type above 1. The
    * segment is reversed when dx < 0 so columns are walked left to right.
    */
   private boolean lineClear(int x, int y, int dx, int dy) {
      if (dx < 0) {
         x += dx;
         y += dy;
         dx = -dx;
         dy = -dy;
      }

      int column = x >> 4;
      int row = y >> 4;
      int rowStep;
      if (dy >= 0) {
         rowStep = 1;
      } else {
         rowStep = -1;
      }

      if (dx == 0) {
         int endRow = y + dy >> 4;
         if (this.tileType[this.tileMap[row][column]] <= 1) {
            return false;
         }

         for(; row != endRow; row += rowStep) {
            if (this.tileType[this.tileMap[row][column]] <= 1) {
               return false;
            }
         }

         return true;
      }

      // fixed-point slope, walked one tile column at a time
      int slope = (dy << 10) / dx;
      // offset is y·1024 at x = 0, so (X·slope + offset) >> 14 is the tile row at pixel X. From
      // (8, 8) with dx 40, dy 20: slope 512, offset 4096; column 0 stays in row 0 up to x 16,
      // column 1 reaches row 1 by x 32, and column 2 ends at row 28 >> 4 = 1.
      int offset = (y << 10) - slope * x;
      int endX = x + dx;
      boolean more = true;

      scan:
      while(more) {
         // The row limit is where the line leaves this column, or the end row in the last column.
         int nextX = column + 1 << 4;
         int rowLimit;
         if (nextX >= endX) {
            rowLimit = y + dy >> 4;
            more = false;
         } else {
            rowLimit = nextX * slope + offset >> 14;
         }

         if (this.tileType[this.tileMap[row][column]] <= 1) {
            return false;
         }

         // Steps along the column to the limit, failing on any blocking cell.
         do {
            if (row == rowLimit) {
               column = nextX >> 4;
               continue scan;
            }

            row += rowStep;
         } while(this.tileType[this.tileMap[row][column]] > 1);

         return false;
      }

      return true;
   }

   /**
    * Maps a delta to a facing 0–8 by slope × 1024 in five bands split at ±424 and ±2472 (about
    * 0.41 and 2.41), mirrored with 8 - dir when dx < 0. dx 10, dy 30 gives 3072, dir 7; dx -10, dy
    * 5 gives -512, band 2, mirrored to 6.
    */
   private byte dirFromDelta(int dx, int dy) {
      if (dx == 0) {
         return dy <= 0 ? (byte)1 : (byte)7;
      }

      int slope = (dy << 10) / dx;
      int dir;
      if (slope > 2472) {
         dir = 7;
      } else if (slope > 424) {
         dir = 8;
      } else if (slope > -424) {
         dir = 5;
      } else if (slope > -2472) {
         dir = 2;
      } else {
         dir = 1;
      }

      if (dx > 0) {
         return (byte)dir;
      }

      return (byte)(8 - dir);
   }

   /**
    * Moves unit one step in dir the way the leader moves; on success it sets the facing to the
    * part actually moved and returns true, else clears unitMoved and returns false.
    */
   private boolean tryMove(byte unit, byte dir) {
      int speed = this.tileType[this.tileMap[this.unitPxY[unit] + 8 >> 4][this.unitPxX[unit] + 8 >> 4]] != 3 ? 2 : 1;
      if (dir < 3) {
         int step = this.blockUp(unit, speed);
         if (step > 0) {
            this.unitPxY[unit] -= step;
         } else {
            dir = (byte)(dir + 3);
         }
      } else if (dir > 5) {
         int step = this.blockDown(unit, speed);
         if (step > 0) {
            this.unitPxY[unit] += step;
         } else {
            dir = (byte)(dir - 3);
         }
      }

      if (dir % 3 == 0) {
         int step = this.blockLeft(unit, speed);
         if (step > 0) {
            this.unitPxX[unit] -= step;
         } else {
            dir = (byte)(dir + 1);
         }
      } else if (dir % 3 == 2) {
         int step = this.blockRight(unit, speed);
         if (step > 0) {
            this.unitPxX[unit] += step;
         } else {
            dir = (byte)(dir - 1);
         }
      }

      if (dir == 4) {
         this.unitMoved[unit] = false;
         return false;
      } else {
         this.unitDir[unit] = dir;
         this.unitMoved[unit] = true;
         return true;
      }
   }

   /**
    * Followers get alternating sides: the first looks left into slot 0, the second right into slot
    * 1.
    */
   private void updateCoverTargets(byte leader) {
      byte member = this.nextUnit(leader);
      byte side = -1;

      while(member != leader) {
         this.findCover(side, member);
         member = this.nextUnit(member);
         side = (byte)(-side);
      }

   }

   /**
    * Finds a passable cell just below a type-0 cell on one side: first the unit's edge column at
    * its row and one up, then the next column out, then up to four columns further, scanning rows
    * row - 3..row + 3. A column ending covered stops the scan. Then the other side. With nothing
    * found the slot is cleared.
    */
   private void findCover(byte side, byte unit) {
      int slot = (side + 1) / 2;
      int row = this.unitPxY[unit] >> 4;

      for(int attempt = 0; attempt <= 1; ++attempt) {
         int column;
         if (side == -1) {
            int edge = this.unitPxX[unit] >> 4;
            if (row >= 1 && this.tileType[this.tileMap[row - 1][edge]] == 0 && this.tryPath(slot, row << 4, edge << 4)) {
               return;
            }

            if (row >= 2 && this.tileType[this.tileMap[row - 2][edge]] == 0 && this.tryPath(slot, row - 1 << 4, edge << 4)) {
               return;
            }

            column = edge - 1;
         } else {
            int edge = this.unitPxX[unit] + 15 >> 4;
            if (row >= 1 && this.tileType[this.tileMap[row - 1][edge]] == 0 && this.tryPath(slot, row << 4, edge << 4)) {
               return;
            }

            if (row >= 2 && this.tileType[this.tileMap[row - 2][edge]] == 0 && this.tryPath(slot, row - 1 << 4, edge << 4)) {
               return;
            }

            column = edge + 1;
         }

         if (row >= 1 && column >= 0 && column < 11 && this.tileType[this.tileMap[row - 1][column]] == 0 && this.tryPath(slot, row << 4, column << 4)) {
            return;
         }

         if (row >= 2 && column >= 0 && column < 11 && this.tileType[this.tileMap[row - 2][column]] == 0 && this.tryPath(slot, row - 1 << 4, column << 4)) {
            return;
         }

         int steps = 0;

         while(steps < 4 && column >= 0 && column < 11) {
            int count = 0;
            int scanRow = row - 3;
            if (scanRow < 0) {
               scanRow = 0;
            }

            boolean covered = false;

            // covered marks a type-0 cell just passed; the next cell of another type below it is a
            // candidate.
            for(; count < 7 && scanRow < 128; ++count, ++scanRow) {
               if (this.tileType[this.tileMap[scanRow][column]] == 0) {
                  covered = true;
               } else if (covered) {
                  if (this.tryPath(slot, scanRow << 4, column << 4)) {
                     return;
                  }

                  covered = false;
               }
            }

            ++steps;
            column += side;
            if (covered) {
               steps = 99;
            }
         }

         side = (byte)(-side);
      }

      this.pathX[slot] = -1;
      this.pathY[slot] = -1;
   }

   /**
    * Refuses slot 1 the spot slot 0 already holds.
    */
   private boolean tryPath(int slot, int y, int x) {
      if (slot == 1 && this.pathX[0] == x && this.pathY[0] == y) {
         return false;
      } else {
         this.pathX[slot] = x;
         this.pathY[slot] = y;
         return true;
      }
   }

   /**
    * Sets a target one row on in direction step. If that cell blocks, searches outward by column
    * for one where both the current and next row are passable, each side stopping at its first
    * blocked cell in the current row; left is checked before right at each distance, so when both
    * match the right side's write stands. Both sides closed leaves the path as it was.
    */
   private void pathVertical(int column, int row, int step, byte slot) {
      int nextRow = row + step;
      if (this.tileType[this.tileMap[nextRow][column]] <= 1) {
         boolean[] open = new boolean[]{true, true};
         boolean searching = true;
         int offset = 1;

         while(searching) {
            if (open[0]) {
               if (column >= offset && this.tileType[this.tileMap[row][column - offset]] > 1) {
                  if (this.tileType[this.tileMap[nextRow][column - offset]] > 1) {
                     this.pathX[slot] = column - offset << 4;
                     this.pathY[slot] = nextRow << 4;
                     searching = false;
                  }
               } else {
                  open[0] = false;
                  if (!open[1]) {
                     searching = false;
                  }
               }
            }

            if (open[1]) {
               if (column < 11 - offset && this.tileType[this.tileMap[row][column + offset]] > 1) {
                  if (this.tileType[this.tileMap[nextRow][column + offset]] > 1) {
                     this.pathX[slot] = column + offset << 4;
                     this.pathY[slot] = nextRow << 4;
                     searching = false;
                  }
               } else {
                  open[1] = false;
                  if (!open[0]) {
                     searching = false;
                  }
               }
            }

            ++offset;
         }

         return;
      }

      this.pathX[slot] = column << 4;
      this.pathY[slot] = nextRow << 4;
   }

   /**
    * As pathVertical with rows and columns swapped: searches up and down for a row where both
    * columns are passable.
    */
   private void pathHorizontal(int column, int row, int step, byte slot) {
      int nextColumn = column + step;
      if (this.tileType[this.tileMap[row][nextColumn]] <= 1) {
         boolean[] open = new boolean[]{true, true};
         boolean searching = true;
         int offset = 1;

         while(searching) {
            if (open[0]) {
               if (row >= offset && this.tileType[this.tileMap[row - offset][column]] > 1) {
                  if (this.tileType[this.tileMap[row - offset][nextColumn]] > 1) {
                     this.pathX[slot] = nextColumn << 4;
                     this.pathY[slot] = row - offset << 4;
                     searching = false;
                  }
               } else {
                  open[0] = false;
                  if (!open[1]) {
                     searching = false;
                  }
               }
            }

            if (open[1]) {
               if (row < 128 - offset && this.tileType[this.tileMap[row + offset][column]] > 1) {
                  if (this.tileType[this.tileMap[row + offset][nextColumn]] > 1) {
                     this.pathX[slot] = nextColumn << 4;
                     this.pathY[slot] = row + offset << 4;
                     searching = false;
                  }
               } else {
                  open[1] = false;
                  if (!open[0]) {
                     searching = false;
                  }
               }
            }

            ++offset;
         }

         return;
      }

      this.pathX[slot] = nextColumn << 4;
      this.pathY[slot] = row << 4;
   }

   /**
    * Moves the camera up at most 3 px, not past 0, and draws the map row at the camera top into
    * the ring when the camera rises past the rows already drawn above the seam.
    */
   private void scrollUp(int amount) {
      if (this.cameraY > 0) {
         if (amount > 3) {
            amount = 3;
         }

         this.cameraY -= amount;
         if (this.cameraY < 0) {
            this.cameraY = 0;
         }

         // Seam at the top: wrap it to the bottom and move the ring a full height up the map.
         if (this.bufferRowY == 0) {
            this.bufferRowY += this.bufferHeight;
            this.bufferShift -= this.bufferHeight;
         }

         if (this.bufferHeight - this.bufferRowY < this.bufferShift - this.cameraY) {
            this.bufferRowY -= 16;
            int mapRow = this.cameraY >> 4;

            for(int column = 10; column >= 0; --column) {
               this.sceneGraphics.setClip(column << 4, this.bufferRowY, 16, 16);
               this.sceneGraphics.drawImage(this.groundImage, column - this.tileIndex[this.tileMap[mapRow][column]] << 4, this.bufferRowY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   /**
    * Mirror of scrollUp: draws the map row at the screen bottom into the ring as the camera goes
    * down.
    */
   private void scrollDown(int amount) {
      if (this.cameraY < 2048 - this.canvasHeight) {
         if (amount > 3) {
            amount = 3;
         }

         this.cameraY += amount;
         if (this.cameraY > 2048 - this.canvasHeight) {
            this.cameraY = 2048 - this.canvasHeight;
         }

         if (this.bufferRowY == this.bufferHeight) {
            this.bufferRowY -= this.bufferHeight;
            this.bufferShift += this.bufferHeight;
         }

         if (this.bufferRowY < this.cameraY + this.canvasHeight - this.bufferShift) {
            this.bufferRowY += 16;
            int mapRow = this.cameraY + this.canvasHeight >> 4;

            for(int column = 10; column >= 0; --column) {
               this.sceneGraphics.setClip(column << 4, this.bufferRowY - 16, 16, 16);
               this.sceneGraphics.drawImage(this.groundImage, column - this.tileIndex[this.tileMap[mapRow][column]] << 4, this.bufferRowY - 16, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   /**
    * Horizontal scrolling only moves the camera, as the ring already spans the full map width.
    */
   private void scrollLeft(int amount) {
      if (this.cameraX > 0) {
         if (amount > 3) {
            amount = 3;
         }

         this.cameraX -= amount;
         if (this.cameraX < 0) {
            this.cameraX = 0;
         }
      }

   }

   private void scrollRight(int amount) {
      if (this.cameraX < 176 - this.canvasWidth) {
         if (amount > 3) {
            amount = 3;
         }

         this.cameraX += amount;
         if (this.cameraX > 176 - this.canvasWidth) {
            this.cameraX = 176 - this.canvasWidth;
         }
      }

   }

   /**
    * Returns how far unit may move up, at most amount. When the step crosses into the next tile
    * row, the cells above its left and right edges are checked: type 0, or type 1 for anything but
    * a kind-3 member, stops it flush with the row (y & 15). For a kind-3 member, both cells type 1
    * or both type 5 call toggleSquad. Other cells give the leader their pickup. Then any living
    * unit in the way shortens the step to the gap and may receive a boost.
    */
   private int blockUp(byte unit, int amount) {
      if (this.unitPxY[unit] >= amount) {
         // With y 34 and amount 2, 34 & 15 = 2, so no crossing. At y 32 the row above is checked,
         // and a wall returns 0, which callers treat as blocked.
         if ((this.unitPxY[unit] & 15) < amount) {
            boolean waterSeen = false;
            boolean exitSeen = false;

            for(int offset = 0; offset <= 15; offset += 15) {
               byte tile = this.tileMap[(this.unitPxY[unit] >> 4) - 1][this.unitPxX[unit] + offset >> 4];
               if (this.tileType[tile] == 1) {
                  if (unit >= 3 || this.squadKind[unit] != 3) {
                     return this.unitPxY[unit] & 15;
                  }

                  if (waterSeen) {
                     this.toggleSquad(unit, true);
                  } else {
                     waterSeen = true;
                  }
               } else {
                  if (this.tileType[tile] == 0) {
                     return this.unitPxY[unit] & 15;
                  }

                  if (this.tileType[tile] == 5) {
                     if (unit < 3 && this.squadKind[unit] == 3) {
                        if (exitSeen) {
                           this.toggleSquad(unit, false);
                        } else {
                           exitSeen = true;
                        }
                     }
                  } else if (unit == this.playerUnit) {
                     byte pickup = this.tileHit[tile];
                     if (pickup >= 0) {
                        this.applyPickup(unit, pickup);
                     }
                  }
               }
            }
         }

         for(byte other = this.firstUnitHead; other >= 0 && amount > 0; other = this.unitNextList[other]) {
            if (other != unit && this.unitHp[other] >= 0) {
               int dx = this.unitPxX[unit] - this.unitPxX[other];
               if (dx > -16 && dx < 16) {
                  int dy = this.unitPxY[unit] - amount - this.unitPxY[other];
                  if (dy > -16 && dy < 16) {
                     amount = this.unitPxY[unit] - this.unitPxY[other] - 16;
                     this.boostAlly(unit, other);
                  }
               }
            }
         }

         return amount;
      }

      // Within amount of the top edge the unit moves straight to y 0.
      return this.unitPxY[unit];
   }

   /**
    * Like blockUp, toward larger y. The unit's top may reach 2032, the last row of the 2048-px
    * map, and the cell checked is under its bottom edge after the step.
    */
   private int blockDown(byte unit, int amount) {
      if (this.unitPxY[unit] + amount <= 2032) {
         // (1 - y) & 15 is the distance before the bottom edge crosses into the next row, plus 1:
         // y 31 gives 2 and y 32 gives 1, so a 2-px step is checked, while y 30 gives 3 and needs
         // no check. When blocked, -y & 15 is the gap to the boundary.
         if ((1 - this.unitPxY[unit] & 15) <= amount) {
            boolean waterSeen = false;
            boolean exitSeen = false;

            for(int offset = 0; offset <= 15; offset += 15) {
               byte tile = this.tileMap[this.unitPxY[unit] + amount + 15 >> 4][this.unitPxX[unit] + offset >> 4];
               if (this.tileType[tile] == 1) {
                  if (unit >= 3 || this.squadKind[unit] != 3) {
                     return -this.unitPxY[unit] & 15;
                  }

                  if (waterSeen) {
                     this.toggleSquad(unit, true);
                  } else {
                     waterSeen = true;
                  }
               } else {
                  if (this.tileType[tile] == 0) {
                     return -this.unitPxY[unit] & 15;
                  }

                  if (this.tileType[tile] == 5) {
                     if (unit < 3 && this.squadKind[unit] == 3) {
                        if (exitSeen) {
                           this.toggleSquad(unit, false);
                        } else {
                           exitSeen = true;
                        }
                     }
                  } else if (unit == this.playerUnit) {
                     byte pickup = this.tileHit[tile];
                     if (pickup >= 0) {
                        this.applyPickup(unit, pickup);
                     }
                  }
               }
            }
         }

         for(byte other = this.firstUnitHead; other >= 0 && amount > 0; other = this.unitNextList[other]) {
            if (other != unit && this.unitHp[other] >= 0) {
               int dx = this.unitPxX[unit] - this.unitPxX[other];
               if (dx > -16 && dx < 16) {
                  int dy = this.unitPxY[other] - this.unitPxY[unit] - amount;
                  if (dy > -16 && dy < 16) {
                     amount = this.unitPxY[other] - this.unitPxY[unit] - 16;
                     this.boostAlly(unit, other);
                  }
               }
            }
         }

         return amount;
      }

      return 2032 - this.unitPxY[unit];
   }

   /**
    * Like blockUp, toward smaller x, checking the cells under the top and bottom edges.
    */
   private int blockLeft(byte unit, int amount) {
      if (this.unitPxX[unit] >= amount) {
         if ((this.unitPxX[unit] & 15) < amount) {
            boolean waterSeen = false;
            boolean exitSeen = false;

            for(int offset = 0; offset <= 15; offset += 15) {
               byte tile = this.tileMap[this.unitPxY[unit] + offset >> 4][(this.unitPxX[unit] >> 4) - 1];
               if (this.tileType[tile] == 1) {
                  if (unit >= 3 || this.squadKind[unit] != 3) {
                     return this.unitPxX[unit] & 15;
                  }

                  if (waterSeen) {
                     this.toggleSquad(unit, true);
                  } else {
                     waterSeen = true;
                  }
               } else {
                  if (this.tileType[tile] == 0) {
                     return this.unitPxX[unit] & 15;
                  }

                  if (this.tileType[tile] == 5) {
                     if (unit < 3 && this.squadKind[unit] == 3) {
                        if (exitSeen) {
                           this.toggleSquad(unit, false);
                        } else {
                           exitSeen = true;
                        }
                     }
                  } else if (unit == this.playerUnit) {
                     byte pickup = this.tileHit[tile];
                     if (pickup >= 0) {
                        this.applyPickup(unit, pickup);
                     }
                  }
               }
            }
         }

         for(byte other = this.firstUnitHead; other >= 0 && amount > 0; other = this.unitNextList[other]) {
            if (other != unit && this.unitHp[other] >= 0) {
               int dy = this.unitPxY[unit] - this.unitPxY[other];
               if (dy > -16 && dy < 16) {
                  int dx = this.unitPxX[unit] - amount - this.unitPxX[other];
                  if (dx > -16 && dx < 16) {
                     amount = this.unitPxX[unit] - this.unitPxX[other] - 16;
                     this.boostAlly(unit, other);
                  }
               }
            }
         }

         return amount;
      }

      return this.unitPxX[unit];
   }

   /**
    * Like blockDown, toward larger x. The limit 160 is the 176-px map width less one tile.
    */
   private int blockRight(byte unit, int amount) {
      if (this.unitPxX[unit] + amount <= 160) {
         if ((1 - this.unitPxX[unit] & 15) <= amount) {
            boolean waterSeen = false;
            boolean exitSeen = false;

            for(int offset = 0; offset <= 15; offset += 15) {
               byte tile = this.tileMap[this.unitPxY[unit] + offset >> 4][this.unitPxX[unit] + amount + 15 >> 4];
               if (this.tileType[tile] == 1) {
                  if (unit >= 3 || this.squadKind[unit] != 3) {
                     return -this.unitPxX[unit] & 15;
                  }

                  if (waterSeen) {
                     this.toggleSquad(unit, true);
                  } else {
                     waterSeen = true;
                  }
               } else {
                  if (this.tileType[tile] == 0) {
                     return -this.unitPxX[unit] & 15;
                  }

                  if (this.tileType[tile] == 5) {
                     if (unit < 3 && this.squadKind[unit] == 3) {
                        if (exitSeen) {
                           this.toggleSquad(unit, false);
                        } else {
                           exitSeen = true;
                        }
                     }
                  } else if (unit == this.playerUnit) {
                     byte pickup = this.tileHit[tile];
                     if (pickup >= 0) {
                        this.applyPickup(unit, pickup);
                     }
                  }
               }
            }
         }

         for(byte other = this.firstUnitHead; other >= 0 && amount > 0; other = this.unitNextList[other]) {
            if (other != unit && this.unitHp[other] >= 0) {
               int dy = this.unitPxY[unit] - this.unitPxY[other];
               if (dy > -16 && dy < 16) {
                  int dx = this.unitPxX[other] - this.unitPxX[unit] - amount;
                  if (dx > -16 && dx < 16) {
                     amount = this.unitPxX[other] - this.unitPxX[unit] - 16;
                     this.boostAlly(unit, other);
                  }
               }
            }
         }

         return amount;
      }

      return 160 - this.unitPxX[unit];
   }

   /**
    * A kind-4 leader off cooldown that bumps a squad ally adds its own hp to the ally's, capped at
    * the ally's maximum, then waits 60 ticks; its own hp is unchanged.
    */
   private void boostAlly(byte unit, byte ally) {
      if (unit == this.playerUnit && this.squadKind[unit] == 4 && ally < 3 && this.unitHp[unit] > 0 && this.tick > this.unitCooldown[unit]) {
         this.unitHp[ally] += this.unitHp[unit];
         this.unitCooldown[unit] = this.tick + 60;
         if (this.unitHp[ally] > unitMaxHp[this.squadKind[ally]]) {
            this.unitHp[ally] = unitMaxHp[this.squadKind[ally]];
         }

         this.squadBarUntil[ally] = this.tick + 60;
      }

   }

   /**
    * Kind 4 gives 180 ticks of protection, kind 5 one hp when below maximum, kind 6 a refill when
    * not full, and kind 7 the win. A used pickup clears tileHit on its cell's tile and leaves the
    * object list, so it is no longer drawn; one not needed stays for later.
    */
   private void applyPickup(byte unit, byte item) {
      switch(this.objectKind[item]) {
      case 4:
         this.squadProtectedUntil[unit] = this.tick + 180;
         break;
      case 5:
         if (this.unitHp[unit] < unitMaxHp[this.squadKind[unit]]) {
            this.squadBarUntil[unit] = this.tick + 60;
            ++this.unitHp[unit];
            this.drawSquadBar();
            break;
         }

         return;
      case 6:
         if (this.squadKind[unit] != 4 && this.squadKind[unit] != 3 && this.squadAmmo[unit] < maxAmmo[squadIndex[this.squadKind[unit]]]) {
            this.squadAmmo[unit] = maxAmmo[squadIndex[this.squadKind[unit]]];
            this.drawSquadBar();
            break;
         }

         return;
      case 7:
         this.won = true;
         return;
      default:
         break;
      }

      // Pickups are one tile, so clearing the top-left cell's tile covers all of it.
      this.tileHit[this.tileMap[this.objectY[item] >> 4][this.objectX[item] >> 4]] = -1;
      byte before = this.prevObject[item];
      if (before < 0) {
         this.objectHead = this.nextObject[item];
      } else {
         this.nextObject[before] = this.nextObject[item];
      }

      byte after = this.nextObject[item];
      if (after >= 0) {
         this.prevObject[after] = this.prevObject[item];
      }

   }

   /**
    * squadInside flips on each full crossing. Turning on starts a guard only when entering type-1
    * tiles; turning off ends a running guard.
    */
   private void toggleSquad(byte unit, boolean entering) {
      // Leaving ends an active guard; entering type-1 tiles starts one.
      if (this.squadInside[unit]) {
         this.squadInside[unit] = false;
         if (this.tick < this.squadAmmo[unit]) {
            this.setSquadGuard(unit, false);
         }
      } else {
         this.squadInside[unit] = true;
         if (entering) {
            this.setSquadGuard(unit, true);
         }
      }

   }

   /**
    * Deals 2 damage to every unit, squad included, whose top-left lies in (x - 32, x + 16] × (y -
    * 32, y + 16], i.e. centres within 24 px. Objects from destructibleHead within 24 px of their
    * rectangle lose strength points. At 0 their cells become open ground with no pickup and the
    * object turns into a wreck. The shot slot then becomes a five-frame explosion.
    */
   private void damageArea(byte shot, int strength) {
      int x = this.shotX[shot];
      int y = this.shotY[shot];
      // Box (x - 32, x + 16] by (y - 32, y + 16] on top-left corners, 2 damage.
      this.hitUnitsInBox(x + 16, x - 32, y + 16, y - 32, (byte)2);

      for(byte target = this.destructibleHead; target >= 0; target = this.nextObject[target]) {
         byte kind = this.objectKind[target];
         if (kind >= 0 && y + 24 >= this.objectY[target] && y - 24 <= this.objectY[target] + objectH[kind] && x + 24 >= this.objectX[target] && x - 24 <= this.objectX[target] + objectW[kind]) {
            this.objectHp[target] -= strength;
            if (this.objectHp[target] <= 0) {
               int column = this.objectX[target] >> 4;
               int row = this.objectY[target] >> 4;

               for(int dx = (objectW[kind] >> 4) - 1; dx >= 0; --dx) {
                  for(int dy = (objectH[kind] >> 4) - 1; dy >= 0; --dy) {
                     byte tile = this.tileMap[row + dy][column + dx];
                     this.tileHit[tile] = -1;
                     this.tileType[tile] = 4;
                  }
               }

               // Stored as a wreck; paint draws it from the wreck tables.
               this.objectKind[target] = (byte)(-1 - kind);
            }
         }
      }

      // The slot stays active as an explosion for 5 ticks.
      this.shotType[shot] = 10;
      this.shotTimer[shot] = 0;
   }

   /**
    * Damages every living unit whose top-left lies in (left, right] × (top, bottom] and returns
    * whether any was hit.
    */
   private boolean hitUnitsInBox(int right, int left, int bottom, int top, byte damage) {
      boolean hit = false;
      byte unit = this.firstUnitHead;

      while(unit >= 0) {
         if (this.unitHp[unit] >= 0 && this.unitPxX[unit] <= right && this.unitPxX[unit] > left && this.unitPxY[unit] <= bottom && this.unitPxY[unit] > top) {
            this.damageUnit(unit, damage);
            hit = true;
         }

         unit = this.unitNextList[unit];
         // enemies get a slightly larger hit box
         if (unit == this.firstEnemy) {
            right += 2;
            left -= 2;
            bottom += 2;
            top -= 2;
         }
      }

      return hit;
   }

   /**
    * Squad members ignore damage while squadProtectedUntil ≥ tick. hp floors at -1, so every death
    * animation starts from the same count.
    */
   private void damageUnit(byte unit, byte damage) {
      // When the leader dies, control moves to the next living member, or stays if none is left;
      // the HUD is redrawn whenever the leader takes damage.
      if (unit >= 3 || this.tick > this.squadProtectedUntil[unit]) {
         this.unitHp[unit] -= damage;
         if (this.unitHp[unit] < -1) {
            this.unitHp[unit] = -1;
         }

         if (unit < 3) {
            this.squadBarUntil[unit] = this.tick + 60;
         }

         if (unit == this.playerUnit) {
            if (this.unitHp[unit] < 0) {
               this.playerUnit = this.nextUnit(unit);
               this.unitDir[this.playerUnit] = 1;
            }

            this.drawSquadBar();
         }

      }
   }

   /**
    * Prepares menuItems and the list layout for state, then sets screenState. Text pages (help,
    * briefings, results, exit) come from setText with small-font spacing; menus use big-font
    * spacing and start with item 1 selected.
    */
   private void showScreen(short state) {
      this.listTopY = (short)(4 + this.bigLineHeight + 3);
      this.lineStep = (short)(this.smallLineHeight + 5);
      int bottomMargin = this.bigLineHeight + 4;
      if (state >= 100) {
         if (this.altFire && state == 105) {
            this.setText(GameText.storyTexts[7]);
         } else {
            this.setText(GameText.storyTexts[state - 100]);
         }
      } else if (state != 7 && state != 8) {
         if (state == 11) {
            // Elapsed time in tenths: 123456 ms gives 1234, shown as 123.4; a new best is saved at
            // once.
            int time = (int)((System.currentTimeMillis() - this.startMillis) / 100L);
            if (this.bestTimes[this.stage] == 0 || time < this.bestTimes[this.stage]) {
               this.bestTimes[this.stage] = time;
               this.saveRecord();
               this.setText(GameText.missionResults[this.stage] + GameText.newTimeLabel + time / 10 + "." + time % 10);
            } else {
               this.setText(GameText.missionResults[this.stage] + GameText.timeLabel + time / 10 + "." + time % 10);
            }
         } else if (state == 16) {
            this.listTopY = (short)(4 + this.titleImage.getHeight() + 3);
            this.setText("感谢您使用！ ~再见！");
         } else {
            this.lineStep = this.bigLineHeight;
            if (state == 3) {
               this.menuItems = GameText.menuTitles;
               this.tick = 0;
            } else if (state == 1) {
               this.menuItems = new String[]{"开始", "设置", GameText.helpCommand, GameText.exitCommand};
               bottomMargin = 4;
               this.listTopY = (short)(4 + this.titleImage.getHeight() + 3);
            } else if (state == 6) {
               this.menuItems = new String[this.maxStage + 1];

               for(int level = 0; level <= this.maxStage; ++level) {
                  this.menuItems[level] = GameText.missionNames[this.maxStage - level];
               }

               this.listTopY = (short)(4 + this.titleImage.getHeight() + 3);
            } else if (state == 4) {
               this.menuItems = new String[]{this.hardMode ? GameText.hardLabel : GameText.easyLabel, "重新安排"};
            } else if (state == 5) {
               this.menuItems = new String[]{this.hardMode ? GameText.hardLabel : GameText.easyLabel, GameText.restartCommand, GameText.mainMenuCommand};
            }

            this.selectedItem = 1;
         }
      } else if (this.bestTimes[this.stage] > 0) {
         this.setText(GameText.missionDescriptions[this.stage] + GameText.bestTimeLabel + this.bestTimes[this.stage] / 10 + "." + this.bestTimes[this.stage] % 10);
      } else {
         this.setText(GameText.missionDescriptions[this.stage]);
      }

      this.itemCount = (short)this.menuItems.length;
      this.screenState = state;
      this.listTopIndex = 1;
      // Lines that fit between listTopY and the margin, centred by half the spare room: with 78 px
      // of room, lineStep 15 and 10 items, 5 lines fit and 1 px is added on top.
      this.visibleCount = (short)Math.min((this.canvasHeight - this.listTopY - bottomMargin) / this.lineStep, this.itemCount);
      int spare = this.canvasHeight - this.listTopY - bottomMargin - this.visibleCount * this.lineStep >> 1;
      if (spare > 0) {
         this.listTopY += spare;
      }

   }

   private void setText(String text) {
      Vector starts = this.wrapText(text);
      // starts holds one more entry than there are lines, the closing offset.
      this.menuItems = new String[starts.size() - 1];

      for(int line = starts.size() - 2; line >= 0; --line) {
         // A line stops one character short of the next start when that drops the '~' of a forced
         // break, the space of a wrap, or the end + 1 after the last line; a line broken with no
         // space keeps its last character, which stands just before the next start.
         int end = ((Integer)starts.elementAt(line + 1)).intValue();
         if (end > text.length() || text.charAt(end - 1) == '~' || text.charAt(end - 1) == ' ') {
            --end;
         }

         this.menuItems[line] = text.substring(((Integer)starts.elementAt(line)).intValue(), end);
      }

      // Text pages have no cursor.
      this.selectedItem = 0;
   }

   // line start offsets; '~' forces a break, long lines break at the last space
   private Vector wrapText(String text) {
      Vector starts = new Vector();
      int position = 0;
      int length = text.length();
      // maxWidth is 128 - 22 = 106 px.
      int maxWidth = this.canvasWidth - 14 - 8;

      while(position < length) {
         starts.addElement(new Integer(position));
         int lineStart = position;

         int width;
         // Adds character widths until the line is full, the text ends or a '~' is reached.
         for(width = 0; width < maxWidth && position < length && text.charAt(position) != '~'; ++position) {
            width += this.smallFont.charWidth(text.charAt(position));
         }

         // Full line: step back one character, then back to the last space after lineStart; with a
         // space the next line starts after it, without one it starts at the character that did
         // not fit.
         if (width >= maxWidth) {
            --position;

            int space;
            for(space = position; space > lineStart && text.charAt(space) != ' '; --space) {
            }

            if (space > lineStart) {
               position = space + 1;
            }
            continue;
         }

         // Steps past the '~', or past the end, so the next line starts after it.
         ++position;
      }

      // Closing offset, usually length + 1, which setText trims.
      starts.addElement(new Integer(position));
      return starts;
   }
}
