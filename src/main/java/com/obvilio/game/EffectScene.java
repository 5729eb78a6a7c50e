/*
 * Runs one battle effect at a time as a small particle system, with positions and speeds shifted
 * left 10 bits and shifted back right for drawing. setup stores the caller's effect and action
 * arrays, then runs the init for the scene id in params[4]; update and paint are then called each
 * frame and dispatch on the same id. Scenes keep per-slot state in actorTable, particleTable or
 * the three-phase pattern array. Each scene ends in two steps: once its slots go idle it sets
 * activeCount to -1 and calls releaseActors, which applies the action to every target and resets
 * the host, and a later update calls resetSlots, which drops all references and stops the scene.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.RandomUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Holds at most one effect; a new setup call clears both tables and replaces the stored arrays,
 * units and scene id.
 */
public class EffectScene {
   /**
    * When this equals 1, update does nothing and paint calls clearState instead of drawing; setup
    * sets it to 0.
    */
   private int state;
   /**
    * The caller's effect array, kept by reference, so every write here also changes the caller's
    * copy. Index 4 selects the scene, 10 the start event and 13 is passed as the last drawFrame
    * argument by some scenes. Inits reuse 0 and 1 for an animation id and sequence, 5 for a slot
    * count and 6 and 7 for a center point.
    */
   private int[] params;
   /**
    * The caller's action array: 7 and 8 give the animation id and sequence, 19 and 20 a position
    * offset, and releaseActors passes the whole array to each target's applyAction.
    */
   private int[] config;
   /**
    * The acting unit. Many inits compare its posX with a fixed threshold to choose left-side or
    * right-side coordinates, and releaseActors resets it when the effect ends.
    */
   private BattleUnit2 host;
   /**
    * Target units, indexed in parallel with the first rows of actorTable or with blocks of 60
    * particleTable rows; null entries are skipped.
    */
   private BattleUnit2[] actors;
   // Per-slot data; positions and speeds use 10 fractional bits: [0] active, [1] timer,
   // [2]/[3] position, [5]/[7] speed, [9] frame, [10] frame count, [12] animation, [13] sequence
   private int[][] actorTable = new int[300][14];
   /**
    * Uses the same 14-field layout as actorTable. Scenes also use [1] as remaining ticks, [6] as a
    * radius, [8] as a vertical speed step or radius step, [11] as an angle in degrees or a life
    * timer, and [12]/[13] as a per-particle animation id and sequence.
    */
   private int[][] particleTable = new int[300][14];
   /**
    * Scene-dependent: the number of rows released so far in ring, swarm, spiral, swirl and
    * fountain, or the number of rows filled in wave.
    */
   private int count;
   /**
    * Scene-dependent release pointer: grows by a fixed step each tick in dust, flash, stars,
    * comet, trail and glow, and counts finished rows in ring and swarm.
    */
   private int cursor;
   /**
    * Number of actorTable rows spawned by the actor scenes; every scene sets it to -1 at the
    * moment it calls releaseActors, which marks the release as done so the next update clears
    * instead of releasing again.
    */
   private int activeCount;
   /**
    * True from setup until clearState; update and paint read it first so they never touch the
    * nulled arrays.
    */
   private boolean running;
   /**
    * Only reset by setup, which marks every row unused by storing -1 in column 0.
    */
   private int[][] records = new int[300][5];
   /**
    * Only cleared by resetRecords.
    */
   private boolean dirty;
   /**
    * 23 (x, y) pairs in whole units. The bonus scene drops one item per pair and paintHud draws a
    * mark at each, shifted by (+10, +30) on one side or by (+130, +130) on the other.
    */
   private static int[][] anchors = new int[][]{{2, 104}, {10, 97}, {18, 113}, {18, 56}, {27, 72}, {27, 72}, {27, 72}, {26, 72}, {35, 78}, {35, 103}, {42, 48}, {35, 103}, {50, 80}, {58, 67}, {59, 96}, {66, 133}, {74, 65}, {82, 52}, {83, 80}, {98, 48}, {99, 89}, {90, 120}, {114, 80}};
   /**
    * Turned on when the bonus scene finishes on the side where host.posX is past 120 << 10; setup
    * does not reset it, so paintHud keeps drawing the marks across later effects.
    */
   private boolean leftMarksShown;
   /**
    * Same as leftMarksShown for the other side.
    */
   private boolean rightMarksShown;
   /**
    * Which of three stages are live: for spread and rain they gate both updating and drawing of
    * pattern[i]; spiral, swirl and chain use them as a stage sequence.
    */
   private boolean[] phaseFlags = new boolean[3];
   /**
    * Number of used rows in each pattern stage.
    */
   private int[] phaseCounts = new int[3];
   /**
    * Release threshold for rain; grows by a tenth of the row count per tick.
    */
   private int step;
   /**
    * Three stages of up to 100 rows each, in the same 14-field layout as the tables; cleared by
    * resetPattern, not by clearTables.
    */
   private int[][][] pattern = new int[3][100][14];
   /**
    * Wave and fountain pick one of these as a particle's sequence at random.
    */
   public static final int[] frameIds = new int[]{32, 33, 34};
   /**
    * Start angles in degrees for the 12 burst orbiters: 2 on the inner ring 180 apart, 4 on the
    * middle ring 90 apart, 6 on the outer ring 60 apart.
    */
   private int[] angles = new int[]{0, 180, 0, 90, 180, 270, 0, 60, 120, 180, 240, 300};
   /**
    * Degrees subtracted per tick from each burst orbiter's angle, so the inner ring turns fastest
    * (30) and the outer slowest (10).
    */
   private int[] angleSteps = new int[]{30, 30, 20, 20, 20, 20, 10, 10, 10, 10, 10, 10};
   /**
    * Burst orbit radius per row in whole units: 20, 50 or 80, matching the three ring groups in
    * angles.
    */
   private int[] radii = new int[]{20, 20, 50, 50, 50, 50, 80, 80, 80, 80, 80, 80};
   /**
    * Start angle for each of the four orbit groups, indexed by row / 6.
    */
   private int[] quadrantAngles = new int[]{0, 90, 180, 270};
   /**
    * Degrees added per tick to the angle of each orbit group.
    */
   private int[] spinSteps = new int[]{20, 20, 20, 20};
   /**
    * Orbit radius per group in whole units.
    */
   private int[] orbitRadii = new int[]{60, 60, 60, 60};
   /**
    * paintFlash picks one of these sequences at random for each particle on each frame.
    */
   private static final int[] colorIds = new int[]{9, 10, 11, 12};
   /**
    * paintMotes picks a sequence from here at random; updateFlash also uses its length as the
    * bound for a random speed factor.
    */
   private static final int[] spriteIds = new int[]{1, 6, 9, 10, 11, 12};
   /**
    * Waves still to play in the targets scene; set to 3 before the first wave spawns.
    */
   private int wavesLeft;
   /**
    * initStars gives every 20th star the first sequence and the rest the second.
    */
   public static final int[] starIds = new int[]{3, 11};


   /**
    * Advances the running scene by one tick. Id 0 ends at once through exitScene, and an id with
    * no case leaves this method doing nothing.
    */
   public final void update() {
      if(this.running) {
         if(this.state != 1) {
            // The id setup passed to startScene; 119 and 120 share updateFlash but are drawn by
            // different paint methods.
            switch(this.params[4]) {
            case 0:
               this.exitScene();
               break;
            case 1:
            case 3:
               this.updateActors();
               break;
            case 4:
               this.updateBoss();
               break;
            case 5:
               this.updateCircle();
               break;
            case 101:
               this.updateBonus();
               break;
            case 102:
               this.updateSpread();
               break;
            case 103:
               this.updateRain();
               break;
            case 104:
               this.updateWave();
               break;
            case 105:
               this.updateRing();
               break;
            case 106:
               this.updateSpiral();
               break;
            case 107:
               this.updateSparks();
               break;
            case 108:
               this.updateBurst();
               break;
            case 109:
               this.updateOrbit();
               break;
            case 110:
               this.updateDust();
               break;
            case 112:
               this.updateSwarm();
               break;
            case 113:
               this.updateFountain();
               break;
            case 114:
               this.updateGrid();
               break;
            case 115:
               this.updateGlow();
               break;
            case 116:
               this.updateChain();
               break;
            case 117:
               this.updateRainDrops();
               break;
            case 118:
               this.updatePillars();
               break;
            case 119:
               this.updateFlash();
               break;
            case 120:
               this.updateFlash();
               break;
            case 121:
               this.updateStars();
               break;
            case 122:
               this.updateComet();
               break;
            case 123:
               this.updateSwirl();
               break;
            case 124:
               this.updateFlare();
               break;
            case 126:
               this.updateTrail();
               break;
            case 127:
               this.updateTargets();
            }

         }
      }
   }

   /**
    * Draws the current scene; when state is 1 it drops the scene instead, so nothing is drawn from
    * then on.
    */
   public final void paint(Graphics g) {
      if(this.running) {
         if(this.state == 1) {
            this.clearState();
         } else {
            switch(this.params[4]) {
            case 0:
               this.paintEmpty(g);
               break;
            case 1:
            case 3:
               this.paintActors(g);
               break;
            case 4:
               this.paintBoss(g);
               break;
            case 5:
               this.paintCircle(g);
               break;
            case 101:
               this.paintBonus(g);
               break;
            case 102:
               this.paintSpread(g);
               break;
            case 103:
               this.paintRain(g);
               break;
            case 104:
               this.paintWave(g);
               break;
            case 105:
               this.paintRing(g);
               break;
            case 106:
               this.paintSpiral(g);
               break;
            case 107:
               this.paintSparks(g);
               break;
            case 108:
               this.paintBurst(g);
               break;
            case 109:
               this.paintOrbit(g);
               break;
            case 110:
               this.paintDust(g);
               break;
            case 112:
               this.paintSwarm(g);
               break;
            case 113:
               this.paintFountain(g);
               break;
            case 114:
               this.paintGrid(g);
               break;
            case 115:
               this.paintGlow(g);
               break;
            case 116:
               this.paintChain(g);
               break;
            case 117:
               this.paintRainDrops(g);
               break;
            case 118:
               this.paintPillars(g);
               break;
            case 119:
               this.paintFlash(g);
               break;
            case 120:
               this.paintMotes(g);
               break;
            case 121:
               this.paintStars(g);
               break;
            case 122:
               this.paintComet(g);
               break;
            case 123:
               this.paintSwirl(g);
               break;
            case 124:
               this.paintFlare(g);
               break;
            case 126:
               this.paintTrail(g);
               break;
            case 127:
               this.paintTargets(g);
            }

         }
      }
   }

   /**
    * Starts a new effect. The tables are wiped first because the inits only write the fields they
    * use and rely on the rest being zero. The clamp of params[5] to 300, the row count of both
    * tables, happens before the init runs, though most inits then replace it with their own count.
    */
   public final void setup(int[] effectParams, int[] actionParams, BattleUnit2 host, BattleUnit2[] targets) {
      this.clearTables();
      this.state = 0;
      this.resetRecords();
      this.params = effectParams;
      this.config = actionParams;
      this.host = host;
      this.actors = targets;
      this.running = true;
      // params refers to the caller's array, so this clamp changes the caller's value too.
      effectParams[5] = Math.min(effectParams[5], 300);
      // Event 1 shakes the screen once before the scene starts; any other value does nothing.
      this.handleEvent(this.params[10]);
      // Must run after params, config, host and actors are set, since every init reads at least
      // one of them.
      this.startScene(this.params[4]);
   }

   /**
    * Case 1 falls into an empty default, so only event 1 has an effect.
    */
   private final void handleEvent(int index) {
      switch(index) {
      case 1:
         this.shakeScreen();
      default:
      }
   }

   /**
    * Shared by the start event and by the actor scenes, which shake once per slot that ends while
    * their sequence is 14 or 15.
    */
   private final void shakeScreen() {
      GameWorld.getInstance().shake(6, 1);
   }

   /**
    * Runs the init for a scene id. Ids 1 and 3 both play through updateActors but are placed
    * differently: by target units or by layout slots.
    */
   private final void startScene(int id) {
      switch(id) {
      case 0:
         this.startEmpty();
         break;
      case 1:
         this.initActors();
         break;
      case 3:
         this.initFormation();
         break;
      case 4:
         this.initBoss();
         break;
      case 5:
         this.initCircle();
         break;
      case 101:
         this.initBonus();
         break;
      case 102:
         this.initSpread();
         break;
      case 103:
         this.initRain();
         break;
      case 104:
         this.initWave();
         break;
      case 105:
         this.initRing();
         break;
      case 106:
         this.initSpiral();
         break;
      case 107:
         this.initSparks();
         break;
      case 108:
         this.initBurst();
         break;
      case 109:
         this.initOrbit();
         break;
      case 110:
         this.initDust();
         break;
      case 112:
         this.initSwarm();
         break;
      case 113:
         this.initFountain();
         break;
      case 114:
         this.initGrid();
         break;
      case 115:
         this.initGlow();
         break;
      case 116:
         this.initChain();
         break;
      case 117:
         this.initRainDrops();
         break;
      case 118:
         this.initPillars();
         break;
      case 119:
         this.initFlash();
         break;
      case 120:
         this.initFlash();
         break;
      case 121:
         this.initStars();
         break;
      case 122:
         this.initComet();
         break;
      case 123:
         this.initSwirl();
         break;
      case 124:
         this.initFlare();
         break;
      case 126:
         this.initTrail();
         break;
      // The wave counter has to be set before the first spawn, because updateTargets counts it
      // down each time a wave ends.
      case 127:
         this.resetWavesLeft();
         this.spawnTargets();
      }

   }

   /**
    * Turns false only in clearState, which runs after releaseActors, so a caller that waits for
    * false sees the action already applied.
    */
   public final boolean isRunning() {
      return this.running;
   }

   /**
    * Called on the update after release; after it returns running is false and update and paint do
    * nothing.
    */
   private void resetSlots() {
      this.clearState();
   }

   /**
    * Applies the action array to each non-null target, then returns the host to its position, ends
    * its turn and clears its message. Each scene sets activeCount to -1 just before calling this,
    * so it runs once per effect.
    */
   private final void releaseActors() {
      int index = this.actors.length;

      for(int i = 0; i < index; ++i) {
         if(this.actors[i] != null) {
            this.actors[i].applyAction(this.config);
         }
      }

      // Skipped when there is no host, but the inits that read host.posX need one before this
      // point.
      if(this.host != null) {
         this.host.resetPosition();
         this.host.endTurn();
         this.host.clearMessage();
      }

   }

   /**
    * Drops every reference to caller data and stops the scene. Any later update or paint returns
    * at the running check, so the nulled params is not read.
    */
   private final void clearState() {
      this.params = null;
      this.config = null;
      this.host = null;
      this.actors = null;
      this.running = false;
   }

   /**
    * Column 0 of each row is set to -1; the other columns are left as they are.
    */
   private final void resetRecords() {
      this.dirty = false;
      int len = this.records.length;

      for(int i = 0; i < len; ++i) {
         this.records[i][0] = -1;
      }

   }

   /**
    * Zeroes all 300 × 14 cells of both tables, so every row starts inactive with zero speed and
    * frame 0; pattern is cleared separately by resetPattern. Public, so a caller can wipe the
    * tables without starting a scene.
    */
   public void clearTables() {
      for(int x = 0; x < 300; ++x) {
         for(int i = 0; i < 14; ++i) {
            this.actorTable[x][i] = 0;
         }
      }

      for(int row = 0; row < 300; ++row) {
         for(int col = 0; col < 14; ++col) {
            this.particleTable[row][col] = 0;
         }
      }

      // Also resets the spawned-row count that the actor scenes use as their loop bound.
      this.activeCount = 0;
   }

   /**
    * Scene 0 draws nothing and on its first update applies the action and clears at once, with no
    * waiting tick.
    */
   private final void exitScene() {
      this.releaseActors();
      this.clearState();
   }

   private final void paintEmpty(Graphics g) {
   }

   private final void startEmpty() {
   }

   /**
    * Plays one animation per target, at the target's position plus the action's offset. params[5]
    * is set to actors.length, so a null entry leaves its row inactive. The frame index starts at
    * -1 because updateActors increments it before checking it, so the first update shows frame 0.
    */
   private void initActors() {
      this.params[5] = 0;
      // Overrides the value clamped in setup.
      this.params[5] = this.actors.length;
      this.activeCount = 0;
      // Copied into params because updateActors and paintActors read the animation id and sequence
      // from there, not from config.
      this.params[0] = this.config[7];
      this.params[1] = this.config[8];

      for(int i = 0; i < this.params[5]; ++i) {
         if(this.actors[i] != null) {
            this.actorTable[i][0] = 1;
            // The unit position is added without shifting, so it is already in the 10-bit
            // fixed-point form, while the config offset is in whole units and is shifted.
            this.actorTable[i][2] = this.actors[i].getPosX() + (this.config[19] << 10);
            this.actorTable[i][3] = this.actors[i].getPosYValue() + (this.config[20] << 10);
            this.actorTable[i][9] = -1;
            // Every row gets the same frame count and starts on the same tick, so all rows end
            // together.
            this.actorTable[i][10] = Animation.get(this.params[0]).getFrameLength(this.params[1]);
            ++this.activeCount;
         }
      }

   }

   /**
    * Advances each live row by one frame; a row whose frame reaches its count turns off, and with
    * sequence 14 each row that ends shakes the screen.
    */
   private void updateActors() {
      int[][] entities = this.actorTable;

      for(int index = 0; index < this.activeCount; ++index) {
         if(entities[index][0] == 1) {
            ++entities[index][9];
            if(entities[index][9] >= this.actorTable[index][10]) {
               entities[index][0] = 0;
               if(this.params[1] == 14) {
                  this.shakeScreen();
               }
            }
         }
      }

      // Only row 0 is tested for completion; this works because all rows share a frame count and
      // start frame, so row 0 ends on the same tick as the rest. The first time it is idle the
      // scene releases; on the next update it clears.
      if(this.activeCount != -1) {
         if(entities[0][0] == 0) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else if(entities[0][0] == 0) {
         this.resetSlots();
      }

   }

   /**
    * Draws live rows at their pixel positions (fixed point shifted right 10) with the shared
    * animation and sequence from params.
    */
   private void paintActors(Graphics g) {
      for(int index = 0; index < this.activeCount; ++index) {
         if(this.actorTable[index][0] == 1) {
            Animation.get(this.params[0]).drawFrame(g, this.actorTable[index][2] >> 10, this.actorTable[index][3] >> 10, this.params[1], this.actorTable[index][9], 0);
         }
      }

   }

   /**
    * Like initActors, but positions come from the layout's slot table instead of target units. A
    * host engine id above 3 gives 2 slots and passes true to pickSlotCoords; otherwise 3 slots
    * with false.
    */
   private void initFormation() {
      GameConfig2 layout = GameConfig2.getGameConfig();
      this.params[5] = 0;
      boolean partyFlag = false;
      // The same flag chooses both the slot count and the side passed to pickSlotCoords.
      if(this.host.engine.getId() > 3) {
         partyFlag = true;
         this.params[5] = 2;
      } else {
         partyFlag = false;
         this.params[5] = 3;
      }

      this.activeCount = 0;
      this.params[0] = this.config[7];
      this.params[1] = this.config[8];

      for(int i = 0; i < this.params[5]; ++i) {
         this.actorTable[i][0] = 1;
         // + binds tighter than <<, so the sum is shifted: a slot x of 40 with offset 5 becomes 45
         // << 10 = 46080.
         this.actorTable[i][2] = layout.pickSlotCoords(partyFlag, i, 0)[0] + this.config[19] << 10;
         this.actorTable[i][3] = layout.pickSlotCoords(partyFlag, i, 0)[1] + this.config[20] << 10;
         this.actorTable[i][9] = -1;
         this.actorTable[i][10] = Animation.get(this.params[0]).getFrameLength(this.params[1]);
         ++this.activeCount;
      }

   }

   /**
    * Sets up 15 hits that updateBoss spawns one per tick around a center in whole units.
    */
   private void initBoss() {
      this.params[5] = 15;
      this.activeCount = 0;
      this.params[0] = this.config[7];
      this.params[1] = this.config[8];
      // 163840 is 160 << 10: a host past it uses center (80, 160), any other host uses (180, 240).
      if(this.host.posX > 163840) {
         this.params[6] = 80;
         this.params[7] = 160;
      } else {
         this.params[6] = 180;
         this.params[7] = 240;
      }

   }

   /**
    * Spawns the next hit each tick until params[5] hits exist, then plays them all like
    * updateActors, shaking once per hit that ends while the sequence is 15.
    */
   private void updateBoss() {
      // The -1 test stops spawning after release, since activeCount is then no longer a row index.
      if(this.activeCount != -1 && this.activeCount < this.params[5]) {
         this.actorTable[this.activeCount][0] = 1;
         // Each hit goes to a random point: 10 × nextInt(4) units along 150 degrees plus 10 ×
         // nextInt(7) units along 60 degrees. The sin and cos results are divided by 1024 to bring
         // the product back to fixed-point scale.
         int distance = 10 * RandomUtil.nextInt(4, false);
         int offsetX = (distance << 10) * RandomUtil.cos(150) / 1024;
         int offsetY = (distance << 10) * RandomUtil.sin(150) / 1024;
         distance = 10 * RandomUtil.nextInt(7, false);
         offsetX += (distance << 10) * RandomUtil.cos(60) / 1024;
         offsetY += (distance << 10) * RandomUtil.sin(60) / 1024;
         // The X offset is subtracted, mirroring both directions horizontally, and center plus
         // config offset is shifted as one sum.
         this.actorTable[this.activeCount][2] = -offsetX + (this.params[6] + this.config[19] << 10);
         this.actorTable[this.activeCount][3] = offsetY + (this.params[7] + this.config[20] << 10);
         this.actorTable[this.activeCount][9] = -1;
         this.actorTable[this.activeCount][10] = Animation.get(this.params[0]).getFrameLength(this.params[1]);
         ++this.activeCount;
      }

      int[][] entities = this.actorTable;

      int i;
      // Unlike the actor scenes, hits start on different ticks, so completion cannot be judged
      // from row 0 alone.
      for(i = 0; i < this.activeCount; ++i) {
         if(entities[i][0] == 1) {
            ++entities[i][9];
            if(entities[i][9] >= this.actorTable[i][10]) {
               entities[i][0] = 0;
               if(this.params[1] == 15) {
                  this.shakeScreen();
               }
            }
         }
      }

      // Release waits until every one of the params[5] rows reads idle; rows not yet spawned also
      // read 0 from clearTables, so the scan also depends on the newest hit still being live.
      if(this.activeCount != -1) {
         for(i = 0; i < this.params[5] && entities[i][0] == 0; ++i) {
            ;
         }

         if(i >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else if(entities[0][0] == 0) {
         this.resetSlots();
      }

   }

   /**
    * activeCount caps the loop at the number of hits spawned so far.
    */
   private void paintBoss(Graphics g) {
      for(int index = 0; index < this.activeCount; ++index) {
         if(this.actorTable[index][0] == 1) {
            Animation.get(this.params[0]).drawFrame(g, this.actorTable[index][2] >> 10, this.actorTable[index][3] >> 10, this.params[1], this.actorTable[index][9], 0);
         }
      }

   }

   /**
    * Public so a caller can hide the marks that the bonus scene turns on.
    */
   public void setLeftMarksShown(boolean shown) {
      this.leftMarksShown = shown;
   }

   /**
    * Counterpart of setLeftMarksShown for the other side.
    */
   public void setRightMarksShown(boolean shown) {
      this.rightMarksShown = shown;
   }

   /**
    * Two stages. Row 0 is a single item that rises from 10 units right of the host; once it leaves
    * the top, rows 1 to 23 drop one item onto each anchor. In this scene column 9 is passed to
    * drawFrame as the sequence, with frame 0.
    */
   private void initBonus() {
      this.params[5] = anchors.length;
      this.activeCount = 0;
      this.params[0] = 107;
      this.params[1] = 8;
      this.actorTable[0][0] = 1;
      // host.posX is already fixed point, so only the 10-unit shift is scaled.
      this.actorTable[0][2] = this.host.posX + (10 << 10);
      this.actorTable[0][3] = this.host.posY;
      // Starts on sequence 4; column 10 holds 7, the value that updateBonus copies into column 9.
      this.actorTable[0][9] = 4;
      this.actorTable[0][10] = 7;
      // Rises 50 units per tick, since negative Y is up.
      this.actorTable[0][7] = -50 << 10;
   }

   /**
    * Moves the rising item until it leaves the screen, then drops the 23 items, lets each one step
    * through three sequences after landing, and finally releases and turns on the HUD marks.
    */
   private void updateBonus() {
      int[][] entities = this.actorTable;
      int index;
      if(entities[0][0] == 1) {
         // Y below zero means row 0 has passed the top. It turns off and all 23 items are placed
         // in this same tick, which then returns without moving them.
         if(entities[0][3] < 0) {
            entities[0][0] = 0;

            for(index = 1; index < anchors.length + 1; ++index) {
               this.actorTable[index][0] = 1;
               // 122880 is 120 << 10. The side decides where the items fall and, later, which
               // marks are shown.
               if(this.host.posX > 122880) {
                  this.actorTable[index][2] = anchors[index - 1][0] + 10 << 10;
                  // The landing line is anchorY + 30; items start 120 units above it plus a random
                  // multiple of 15, so they arrive on different ticks. For the anchor (2, 104) the
                  // line is 134 and the start is 14 minus 15k.
                  this.actorTable[index][3] = -RandomUtil.nextInt(24, true) * 15 - 120 + anchors[index - 1][1] + 30 << 10;
               } else {
                  this.actorTable[index][2] = anchors[index - 1][0] + 10 + 120 << 10;
                  this.actorTable[index][3] = -RandomUtil.nextInt(24, true) * 15 - 120 + anchors[index - 1][1] + 30 + 100 << 10;
               }

               // Sequence 8 while falling at 30 units per tick; after landing it steps 8, 9, 10,
               // and column 10 holds the final sequence.
               this.actorTable[index][9] = 8;
               this.actorTable[index][10] = 10;
               this.actorTable[index][7] = 30 << 10;
               ++this.activeCount;
            }

            return;
         }

         // Moves row 0 before its sequence is checked, so the item always moves at least once.
         entities[0][3] += entities[0][7];
         // 4 is not above 7, so the first update switches row 0 to sequence 7 and it keeps it from
         // then on.
         if(this.actorTable[0][9] <= this.actorTable[0][10]) {
            this.actorTable[0][9] = this.actorTable[0][10];
         }
      } else {
         // Only reached after the drop starts; row 0 stays off here.
         for(index = 1; index < anchors.length + 1; ++index) {
            if(entities[index][0] == 1) {
               if(this.host.posX > 122880) {
                  // Moves while above the line, then snaps onto it, because the step of 30 can
                  // overshoot. Each tick on the line advances the sequence by one, and at 10 the
                  // item turns off.
                  if(entities[index][3] < anchors[index - 1][1] + 30 << 10) {
                     entities[index][3] += entities[index][7];
                  }

                  if(entities[index][3] >= anchors[index - 1][1] + 30 << 10) {
                     entities[index][3] = anchors[index - 1][1] + 30 << 10;
                     ++entities[index][9];
                     if(entities[index][9] >= entities[index][10]) {
                        entities[index][9] = entities[index][10];
                        entities[index][0] = 0;
                     }
                  }
               } else {
                  // Moving continues while Y is below line + 120, but the clamp at line + 100 runs
                  // after the move in the same tick, so an item rests at anchorY + 130.
                  if(entities[index][3] < anchors[index - 1][1] + 30 + 120 << 10) {
                     entities[index][3] += entities[index][7];
                  }

                  if(entities[index][3] >= anchors[index - 1][1] + 30 + 100 << 10) {
                     entities[index][3] = anchors[index - 1][1] + 30 + 100 << 10;
                     ++entities[index][9];
                     if(entities[index][9] >= entities[index][10]) {
                        entities[index][9] = entities[index][10];
                        entities[index][0] = 0;
                     }
                  }
               }
            }
         }

         // The scan includes row 0, which is already off by now.
         if(this.activeCount != -1) {
            for(index = 0; index < anchors.length + 1 && entities[index][0] == 0; ++index) {
               ;
            }

            // All items have landed and finished. The scene releases and turns on the permanent
            // marks for the side they fell on; paintHud draws those marks from then on.
            if(index >= anchors.length + 1) {
               this.activeCount = -1;
               this.releaseActors();
               if(this.host.posX > 122880) {
                  this.setLeftMarksShown(true);
               } else {
                  this.setRightMarksShown(true);
               }
            }
         } else if(entities[anchors.length - 1][0] == 0) {
            this.resetSlots();
         }
      }

   }

   /**
    * Draws only row 0 while it rises. After that it draws all 23 drop rows until release,
    * including items already turned off, using column 9 as the sequence.
    */
   private void paintBonus(Graphics g) {
      if(this.actorTable[0][0] == 1) {
         Animation.get(this.params[0]).drawFrame(g, this.actorTable[0][2] >> 10, this.actorTable[0][3] >> 10, this.actorTable[0][9], 0, 0);
      } else {
         // Tested per item but independent of the item, so once released, none are drawn.
         for(int index = 1; index < anchors.length + 1; ++index) {
            if(this.activeCount != -1) {
               Animation.get(this.params[0]).drawFrame(g, this.actorTable[index][2] >> 10, this.actorTable[index][3] >> 10, this.actorTable[index][9], 0, 0);
            }
         }
      }

   }

   /**
    * Public, called from outside the scene cycle. It draws sequence 10 of animation 107 at each
    * anchor in whole pixels, for each side whose flag is on, whether or not an effect is running.
    */
   public void paintHud(Graphics g) {
      int i;
      if(this.leftMarksShown) {
         for(i = 0; i < anchors.length; ++i) {
            Animation.get(107).drawFrame(g, anchors[i][0] + 10, anchors[i][1] + 30, 10, 0, 0);
         }
      }

      if(this.rightMarksShown) {
         for(i = 0; i < anchors.length; ++i) {
            Animation.get(107).drawFrame(g, anchors[i][0] + 10 + 120, anchors[i][1] + 30 + 100, 10, 0, 0);
         }

      }
   }

   /**
    * Clears stage flags, step, activeCount and the pattern rows before a scene that uses stages.
    */
   private void resetPattern() {
      for(int index = 0; index < this.phaseFlags.length; ++index) {
         this.phaseFlags[index] = false;
      }

      this.step = 0;
      this.activeCount = 0;

      int row;
      int col;
      for(row = 0; row < this.pattern.length; ++row) {
         for(col = 0; col < this.pattern[row].length; ++col) {
            for(int i = 0; i < this.pattern[row][i].length; ++i) {
               this.pattern[row][col][i] = 0;
            }
         }
      }

   }

   /**
    * Three stages around a center chosen by side: ten pieces fly in toward the center in pairs,
    * one piece sits at the center, and one leaves the center along 150 degrees.
    */
   private void initSpread() {
      this.resetPattern();
      if(this.host.posX > 122880) {
         this.params[6] = 180;
         this.params[7] = 200;
      } else {
         this.params[6] = 60;
         this.params[7] = 106;
      }

      this.params[0] = 107;
      this.params[1] = 3;

      this.phaseCounts[0] = 10;
      for(int index = 0; index < this.phaseCounts[0]; ++index) {
         int angle;
         // Odd pieces come from 60 degrees and even pieces from 210, the opposite direction; each
         // pair is 30 × (pair + 1) units out: 30, 60 and so on up to 150.
         if(index % 2 > 0) {
            angle = 60;
         } else {
            angle = 210;
         }

         // The distance is shifted into fixed point before multiplying by the trig value and
         // dividing by 1024.
         int offsetX = (30 * (index / 2 + 1) << 10) * RandomUtil.cos(angle) / 1024;
         int offsetY = (30 * (index / 2 + 1) << 10) * RandomUtil.sin(angle) / 1024;
         this.pattern[0][index][0] = 1;
         this.pattern[0][index][2] = offsetX + (this.params[6] << 10);
         this.pattern[0][index][3] = -offsetY + (this.params[7] << 10);
         // The life is 4 × (pair + 1) ticks and the speed is the offset divided by it, with the
         // sign reversed, so every piece heads for the center; pair 0 lives 4 ticks and covers 30
         // units at 7.5 per tick.
         this.pattern[0][index][1] = 4 * (index / 2 + 1);
         this.pattern[0][index][5] = -offsetX / this.pattern[0][index][1];
         this.pattern[0][index][7] = offsetY / this.pattern[0][index][1];
         this.pattern[0][index][9] = 0;
      }

      // A single still piece at the center, drawn only while stage 1's flag is on.
      this.phaseCounts[1] = 1;
      for(int index = 0; index < this.phaseCounts[1]; ++index) {
         this.pattern[1][index][0] = 1;
         this.pattern[1][index][2] = this.params[6] << 10;
         this.pattern[1][index][3] = this.params[7] << 10;
         this.pattern[1][index][5] = 0;
         this.pattern[1][index][7] = 0;
         this.pattern[1][index][9] = 0;
      }

      // 327680 is 320 << 10: the outgoing piece covers 320 units along 150 degrees over 5 ticks,
      // mirrored by side.
      this.phaseCounts[2] = 1;
      for(int index = 0; index < this.phaseCounts[2]; ++index) {
         int speedX = 327680 * RandomUtil.cos(150) / 1024;
         int speedY = 327680 * RandomUtil.sin(150) / 1024;
         this.pattern[2][index][0] = 1;
         this.pattern[2][index][1] = 5;
         this.pattern[2][index][2] = this.params[6] << 10;
         this.pattern[2][index][3] = this.params[7] << 10;
         // Mirrors the direction: one side moves along +cos and -sin, the other along -cos and
         // +sin.
         if(this.host.posX > 122880) {
            this.pattern[2][index][5] = speedX / this.pattern[2][index][1];
            this.pattern[2][index][7] = -speedY / this.pattern[2][index][1];
         } else {
            this.pattern[2][index][5] = -speedX / this.pattern[2][index][1];
            this.pattern[2][index][7] = speedY / this.pattern[2][index][1];
         }

         this.pattern[2][index][9] = 0;
      }

      // Only the incoming stage starts; updateSpread turns on the other two.
      this.phaseFlags[0] = true;
   }

   /**
    * Runs the incoming pieces; their first and last arrivals switch the center piece and the
    * outgoing piece on and off; the scene ends when the outgoing piece expires.
    */
   private void updateSpread() {
      int x;
      if(this.phaseFlags[0]) {
         for(x = 0; x < this.phaseCounts[0]; ++x) {
            if(this.pattern[0][x][0] == 1) {
               --this.pattern[0][x][1];
               if(this.pattern[0][x][1] > 0) {
                  this.pattern[0][x][2] += this.pattern[0][x][5];
                  this.pattern[0][x][3] += this.pattern[0][x][7];
               } else {
                  this.pattern[0][x][0] = 0;
                  // Piece 0 has the shortest life (4 ticks), so it arrives first and shows the
                  // center piece.
                  if(x == 0) {
                     this.phaseFlags[1] = true;
                  }

                  // The last piece has the longest life (20 ticks), so it arrives last; it hides
                  // the center piece and launches the outgoing one.
                  if(x == this.phaseCounts[0] - 1) {
                     this.phaseFlags[1] = false;
                     this.phaseFlags[2] = true;
                  }
               }
            }
         }

         // Stage 0 stops when every incoming piece has ended.
         for(x = 0; x < this.phaseCounts[0] && this.pattern[0][x][0] <= 0; ++x) {
            ;
         }

         if(x >= this.phaseCounts[0]) {
            this.phaseFlags[0] = false;
         }
      }

      // Stage 1 has no movement or timer, so it is only shown or hidden by the flags set above.
      if(this.phaseFlags[2]) {
         for(x = 0; x < this.phaseCounts[2]; ++x) {
            if(this.pattern[2][x][0] == 1) {
               --this.pattern[2][x][1];
               if(this.pattern[2][x][1] > 0) {
                  this.pattern[2][x][2] += this.pattern[2][x][5];
                  this.pattern[2][x][3] += this.pattern[2][x][7];
               } else {
                  this.pattern[2][x][0] = 0;
               }
            }
         }

         // Release happens when the outgoing piece expires.
         if(this.activeCount != -1) {
            for(x = 0; x < this.phaseCounts[2] && this.pattern[2][x][0] == 0; ++x) {
               ;
            }

            if(x >= this.phaseCounts[2]) {
               this.activeCount = -1;
               this.releaseActors();
            }
         } else {
            // Unlike the actor scenes, the clear here does not wait for any row; it happens on the
            // next update.
            this.resetSlots();
         }
      }

   }

   /**
    * Draws each live piece of each stage whose flag is on, with the shared animation and sequence.
    */
   private void paintSpread(Graphics g) {
      for(int i = 0; i < this.pattern.length; ++i) {
         if(this.phaseFlags[i]) {
            for(int index = 0; index < this.phaseCounts[i]; ++index) {
               if(this.pattern[i][index][0] > 0) {
                  Animation animation = Animation.get(this.params[0]);
                  int xPos = this.pattern[i][index][2] >> 10;
                  int yPos = this.pattern[i][index][3] >> 10;
                  if(this.host.posX > 122880) {
                     animation.drawFrame(g, xPos, yPos, this.params[1], this.pattern[i][index][9], 0);
                  } else {
                     // On the side where host.posX is not past the threshold, the top two bits are
                     // ORed into the sequence argument; drawFrame decides what they do.
                     animation.drawFrame(g, xPos, yPos, this.params[1] | -2147483648 | 1073741824, this.pattern[i][index][9], 0);
                  }
               }
            }
         }
      }

   }

   /**
    * A field of 100 drops in a 60 × 30 box at a side-dependent corner; each lives 25 ticks on
    * sequence 13 from a random start frame.
    */
   private void initRain() {
      this.resetPattern();
      if(this.host.posX > 122880) {
         this.params[6] = 160;
         this.params[7] = 200;
      } else {
         this.params[6] = 60;
         this.params[7] = 120;
      }

      this.params[0] = 107;
      this.params[1] = 13;

      this.phaseCounts[0] = 100;
      for(int i = 0; i < this.phaseCounts[0]; ++i) {
         this.pattern[0][i][0] = 0;
         // nextInt is added before the shift, so the random offset is in whole units.
         this.pattern[0][i][2] = this.params[6] + RandomUtil.nextInt(60, false) << 10;
         this.pattern[0][i][3] = this.params[7] + RandomUtil.nextInt(30, false) << 10;
         // The life that updateRain counts down; a drop moves only in its last three ticks.
         this.pattern[0][i][1] = 25;
         this.pattern[0][i][5] = 0;
         this.pattern[0][i][7] = 0;
         this.pattern[0][i][13] = 13;
         this.pattern[0][i][10] = Animation.get(this.params[0]).getFrameLength(this.pattern[0][i][13]);
         // Random start frames keep the drops from animating in step.
         this.pattern[0][i][9] = RandomUtil.nextInt(this.pattern[0][i][10], true);
      }

      this.phaseFlags[0] = true;
   }

   /**
    * Turns on 10 more drops per tick, plays each for its life and ends once all 100 are idle.
    */
   private void updateRain() {
      for(int i = 0; i < this.phaseCounts[0]; ++i) {
         // step grows by 10 per tick, so rows below step + 10 are turned on: 10 on the first tick,
         // 20 on the second, all 100 by the tenth. A row turned on again after it expired goes off
         // in the same pass, since its timer is already spent.
         if(i - this.step < this.phaseCounts[0] / 10) {
            this.pattern[0][i][0] = 1;
         }

         if(this.pattern[0][i][0] == 1) {
            --this.pattern[0][i][1];
            if(this.pattern[0][i][1] > 0) {
               int speedX;
               int speedY;
               // At 3 ticks left a drop gets a speed of 320 units along 150 degrees divided by 3,
               // mirrored by side, so it hovers and animates for 22 ticks and then streaks away.
               if(this.pattern[0][i][1] == 3) {
                  if(this.host.posX > 122880) {
                     speedX = 327680 * RandomUtil.cos(150) / 1024;
                     speedY = 327680 * RandomUtil.sin(150) / 1024;
                     this.pattern[0][i][5] = speedX / 3;
                     this.pattern[0][i][7] = -speedY / 3;
                  } else {
                     speedX = 327680 * RandomUtil.cos(150) / 1024;
                     speedY = 327680 * RandomUtil.sin(150) / 1024;
                     this.pattern[0][i][5] = -speedX / 3;
                     this.pattern[0][i][7] = speedY / 3;
                  }
               }

               this.pattern[0][i][2] += this.pattern[0][i][5];
               this.pattern[0][i][3] += this.pattern[0][i][7];
               ++this.pattern[0][i][9];
               if(this.pattern[0][i][9] >= this.pattern[0][i][10]) {
                  this.pattern[0][i][9] = 0;
               }
            } else {
               this.pattern[0][i][0] = 0;
            }
         }
      }

      // Stops at 100, the row count.
      if(this.step < this.phaseCounts[0]) {
         this.step += this.phaseCounts[0] / 10;
      }

      // Release when all 100 rows read idle; clear on the following update.
      if(this.activeCount != -1) {
         int index;
         for(index = 0; index < this.phaseCounts[0] && this.pattern[0][index][0] == 0; ++index) {
            ;
         }

         if(index >= this.phaseCounts[0]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Like paintSpread, but each drop uses its own sequence from column 13.
    */
   private void paintRain(Graphics g) {
      for(int i = 0; i < this.pattern.length; ++i) {
         if(this.phaseFlags[i]) {
            for(int index = 0; index < this.phaseCounts[i]; ++index) {
               if(this.pattern[i][index][0] > 0) {
                  Animation animation = Animation.get(this.params[0]);
                  int xPos = this.pattern[i][index][2] >> 10;
                  int yPos = this.pattern[i][index][3] >> 10;
                  if(this.host.posX > 122880) {
                     animation.drawFrame(g, xPos, yPos, this.pattern[i][index][13], this.pattern[i][index][9], 0);
                  } else {
                     animation.drawFrame(g, xPos, yPos, this.pattern[i][index][13] | -2147483648 | 1073741824, this.pattern[i][index][9], 0);
                  }
               }
            }
         }
      }

   }

   /**
    * Spawns 60 particles above each target. They are thrown upward with a random speed, pulled
    * back down and live a random number of ticks.
    */
   private void initWave() {
      this.params[5] = 0;

      // 60 particles for each slot up to the last actor; an empty slot's particles stay off
      for(int i = 0; i < this.actors.length; ++i) {
         if(this.actors[i] != null) {
            // For targets {a, null, c} this gives 180 rows, and rows 60 to 119 stay off because
            // their target is null.
            this.params[5] = (i + 1) * 60;
         }
      }

      this.activeCount = 0;
      this.params[0] = this.config[7];
      this.params[1] = this.config[8];
      this.count = 0;
      // RandomUtil is reseeded before any random value is drawn for this scene.
      RandomUtil.reseed();

      // Row index / 60 picks the target, so rows 0 to 59 belong to actors[0] and so on.
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.actors[index / 60] == null) {
            continue;
         }
         this.particleTable[index][0] = 1;
         this.particleTable[index][1] = 0;
         // posX is fixed point and only the random offset is shifted; particles start 60 units
         // above the target.
         this.particleTable[index][2] = this.actors[index / 60].posX + (RandomUtil.nextInt(12, false) << 10);
         this.particleTable[index][3] = this.actors[index / 60].posY - (60 << 10);
         this.particleTable[index][4] = 0;
         // Negative Y speed means upward.
         this.particleTable[index][7] = -(RandomUtil.nextInt(6, true) << 10);
         // Added to the Y speed each tick, so a particle rises, slows and falls back.
         this.particleTable[index][8] = 1 << 10;
         this.particleTable[index][9] = 0;
         // Ticks of life for each particle.
         this.particleTable[index][11] = RandomUtil.nextInt(15, true);
         // Ends as the last filled row + 1, the bound that updateWave and paintWave use.
         this.count = index + 1;
      }

      // Left at 0 after filling, so this scene relies on count instead.
      this.params[5] = 0;
   }

   /**
    * Moves every live particle one tick and ends the scene once all rows below count are idle.
    */
   private void updateWave() {
      int index;
      for(index = 0; index < this.count; ++index) {
         if(this.particleTable[index][0] == 1) {
            // The particle still moves on the tick its life runs out.
            --this.particleTable[index][11];
            if(this.particleTable[index][11] <= 0) {
               this.particleTable[index][0] = 0;
            }

            this.particleTable[index][7] += this.particleTable[index][8];
            this.particleTable[index][2] += this.particleTable[index][5];
            this.particleTable[index][3] += this.particleTable[index][7];
         }
      }

      // With count 0 (all targets null) this scan ends at once and the scene releases on its first
      // update.
      if(this.activeCount != -1) {
         for(index = 0; index < this.count && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.count) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else if(this.particleTable[0][0] == 0) {
         this.resetSlots();
      }

   }

   /**
    * Picks a random sequence from frameIds for each particle on every frame, and passes params[13]
    * as the last argument.
    */
   private void paintWave(Graphics g) {
      for(int index = 0; index < this.count; ++index) {
         if(this.particleTable[index][0] == 1) {
            // Frame column 9 stays 0 here, so only the random sequence changes.
            Animation.get(this.params[0]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, frameIds[RandomUtil.nextInt(frameIds.length, true)], this.particleTable[index][9], this.params[13]);
         }
      }

   }

   /**
    * Places 100 particles at random grid points, 50 plus a multiple of 10 across and 160 plus a
    * multiple of 10 down; updateRing releases them in batches.
    */
   private void initRing() {
      this.params[5] = 100;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      RandomUtil.reseed();

      for(int index = 0; index < this.params[5]; ++index) {
         this.particleTable[index][0] = 0;
         // Fixed screen spots, independent of host and targets.
         this.particleTable[index][2] = (50 + 10 * RandomUtil.nextInt(10, false)) << 10;
         this.particleTable[index][3] = (160 + 10 * RandomUtil.nextInt(5, false)) << 10;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
      }

   }

   /**
    * Releases 5 more particles per tick. Each one jumps to a point offset from its spot and slides
    * back along a diagonal, then plays sequence 2 in place and turns off.
    */
   private void updateRing() {
      // Reaches all 100 after 20 ticks.
      this.count += 5;
      // The same value serves for both axes, 320 units scaled by sin 45, giving an equal diagonal.
      int r = 327680 * RandomUtil.sin(45) / 1024;
      if(this.count > this.params[5]) {
         this.count = this.params[5];
      }

      int index;
      // Rows from cursor to count that are not live get started: moved r right and r up, with a
      // speed of r / 5 back toward their spot.
      for(index = this.cursor; index < this.count; ++index) {
         if(this.particleTable[index][0] != 1) {
            this.particleTable[index][0] = 1;
            this.particleTable[index][1] = 5;
            // Offsets are added to the stored spot, so the particle ends near where initRing put
            // it.
            this.particleTable[index][2] += r;
            this.particleTable[index][3] -= r;
            this.particleTable[index][5] = -r / this.particleTable[index][1];
            this.particleTable[index][7] = r / this.particleTable[index][1];
            this.particleTable[index][9] = 0;
            this.particleTable[index][10] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
         }
      }

      // Each tick moves a particle and advances its frame, wrapping at the sequence length.
      for(index = this.cursor; index < this.count; ++index) {
         if(this.particleTable[index][0] == 1) {
            --this.particleTable[index][1];
            if(this.particleTable[index][1] > 0) {
               this.particleTable[index][2] += this.particleTable[index][5];
               this.particleTable[index][3] += this.particleTable[index][7];
               ++this.particleTable[index][9];
               if(this.particleTable[index][9] >= this.particleTable[index][10]) {
                  this.particleTable[index][9] = 0;
               }
            } else if(this.particleTable[index][13] != 2) {
               this.particleTable[index][5] = 0;
               this.particleTable[index][7] = 0;
               this.particleTable[index][13] = 2;
               this.particleTable[index][9] = 0;
               this.particleTable[index][1] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
               this.particleTable[index][10] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
            } else {
               // Each finished row moves cursor forward, so later passes start further along the
               // table.
               this.particleTable[index][0] = 0;
               ++this.cursor;
            }
         }
      }

      // Scans all 100 rows, not just count, so rows not released yet also read idle here.
      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Each row draws with its own animation and sequence, and params[13] is passed as the last
    * argument.
    */
   private void paintRing(Graphics g) {
      for(int index = 0; index < this.count; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], this.params[13]);
         }
      }

   }

   /**
    * Nine pieces on a diagonal starting at (110, 220), each 12 right and 8 up from the last; they
    * appear one per tick, then animate in a staggered wave.
    */
   private void initSpiral() {
      this.resetPattern();
      this.params[5] = 9;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      RandomUtil.reseed();

      for(int index = 0; index < 9; ++index) {
         this.particleTable[index][0] = 0;
         // + binds before <<, so the whole pixel value is shifted.
         this.particleTable[index][2] = 110 + 12 * index << 10;
         this.particleTable[index][3] = 220 - 8 * index << 10;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
         this.particleTable[index][9] = 0;
         this.particleTable[index][10] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
      }

      this.phaseFlags[0] = true;
   }

   /**
    * Stage 0 turns on one piece per tick, stage 1 starts their animations one per tick, and stage
    * 2 ends the scene.
    */
   private void updateSpiral() {
      int index;
      if(this.phaseFlags[0]) {
         // count is clamped to 9, so count - 1 stays a valid row.
         ++this.count;
         if(this.count > this.params[5]) {
            this.count = this.params[5];
         }

         // Fires on the tick after the ninth piece is turned on: the last row is already live, so
         // stage 1 begins with count reset to 0.
         if(this.particleTable[this.count - 1][0] == 1) {
            this.phaseFlags[0] = false;
            this.phaseFlags[1] = true;
            this.count = 0;
         }

         for(index = 0; index < this.count; ++index) {
            if(this.particleTable[index][0] != 1) {
               this.particleTable[index][0] = 1;
            }
         }
      }

      // Can start in the same tick that stage 0 hands over.
      if(this.phaseFlags[1]) {
         ++this.count;
         if(this.count > this.params[5]) {
            this.count = this.params[5];
         }

         // Checked before frames advance: the stage ends once the last piece to start is on its
         // final frame.
         if(this.particleTable[this.count - 1][9] == this.particleTable[this.count - 1][10] - 1) {
            this.phaseFlags[1] = false;
            this.phaseFlags[2] = true;
         }

         for(index = 0; index < this.count; ++index) {
            ++this.particleTable[index][9];
            if(this.particleTable[index][9] >= this.particleTable[index][10]) {
               this.particleTable[index][9] = this.particleTable[index][10] - 1;
            }
         }
      }

      // Releases on the first tick of stage 2 and clears on the next, without checking any rows.
      if(this.phaseFlags[2]) {
         if(this.activeCount != -1) {
            this.activeCount = -1;
            this.releaseActors();
         } else {
            this.resetSlots();
         }
      }

   }

   /**
    * Drawn from the highest row down to row 0, so lower rows are painted over higher ones; the
    * loop includes row params[5], one past the last piece.
    */
   private void paintSpiral(Graphics g) {
      for(int index = this.params[5]; index >= 0; --index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * Six sparks in a column at x = 180, starting at y = 200 and going up by 40, all moving the
    * same way for 20 ticks.
    */
   private void initSparks() {
      this.params[5] = 6;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      // 163840 is 160 << 10; spread over 20 ticks, each spark covers 160 units along 150 degrees.
      int speedX = 163840 * RandomUtil.cos(150) / 1024;
      int speedY = 163840 * RandomUtil.sin(150) / 1024;

      for(int index = 0; index < this.params[5]; ++index) {
         this.particleTable[index][0] = 1;
         this.particleTable[index][2] = 180 << 10;
         // Row 5 sits at y = 0.
         this.particleTable[index][3] = 200 - 40 * index << 10;
         this.particleTable[index][1] = 20;
         this.particleTable[index][5] = speedX / this.particleTable[index][1];
         this.particleTable[index][7] = -speedY / this.particleTable[index][1];
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
         this.particleTable[index][9] = 0;
         this.particleTable[index][10] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
      }

   }

   /**
    * Plays and moves each live spark; release once all six are idle.
    */
   private void updateSparks() {
      int index;
      for(index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] != 0) {
            --this.particleTable[index][1];
            if(this.particleTable[index][1] > 0) {
               ++this.particleTable[index][9];
               if(this.particleTable[index][9] >= this.particleTable[index][10]) {
                  this.particleTable[index][9] = 0;
               }

               this.particleTable[index][2] += this.particleTable[index][5];
               this.particleTable[index][3] += this.particleTable[index][7];
            } else {
               this.particleTable[index][0] = 0;
            }
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Drawn back to front, including row params[5], one past the last spark.
    */
   private void paintSparks(Graphics g) {
      for(int index = this.params[5]; index >= 0; --index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * Row 12 is a moving center; rows 0 to 11 circle it on three rings. All live 50 ticks.
    */
   private void initBurst() {
      this.params[5] = 12;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      // 108544 is 106 << 10, the distance the center covers over its 50-tick life.
      int speedX = 108544 * RandomUtil.cos(150) / 1024;
      int speedY = 108544 * RandomUtil.sin(150) / 1024;
      int centerX;
      int centerY;
      // 122880 is 120 << 10. The side sets the center's start and mirrors its direction.
      if(this.host.posX > 122880) {
         centerX = 150;
         centerY = 140;
      } else {
         centerX = 100;
         centerY = 75;
      }

      // The center lives one row past the orbiters, so params[5] is both the orbiter count and the
      // center's row.
      this.particleTable[this.params[5]][0] = 1;
      this.particleTable[this.params[5]][12] = this.config[7];
      this.particleTable[this.params[5]][13] = this.config[8];
      this.particleTable[this.params[5]][1] = 50;
      if(this.host.posX > 122880) {
         this.particleTable[this.params[5]][2] = centerX << 10;
         this.particleTable[this.params[5]][3] = centerY << 10;
         this.particleTable[this.params[5]][5] = speedX / this.particleTable[this.params[5]][1];
         this.particleTable[this.params[5]][7] = -speedY / this.particleTable[this.params[5]][1];
      } else {
         this.particleTable[this.params[5]][2] = centerX << 10;
         this.particleTable[this.params[5]][3] = centerY << 10;
         this.particleTable[this.params[5]][5] = -speedX / this.particleTable[this.params[5]][1];
         this.particleTable[this.params[5]][7] = speedY / this.particleTable[this.params[5]][1];
      }

      this.particleTable[this.params[5]][9] = 0;
      this.particleTable[this.params[5]][10] = Animation.get(this.particleTable[this.params[5]][12]).getFrameLength(this.particleTable[this.params[5]][13]);

      // Orbiter starting positions are computed from the center already set above, so the center
      // has to be filled first.
      for(int i = 0; i < this.params[5]; ++i) {
         this.particleTable[i][11] = this.angles[i];
         this.particleTable[i][0] = 1;
         // Position is center + radius × (cos, -sin); sin is negated because screen Y grows
         // downward.
         this.particleTable[i][2] = this.particleTable[this.params[5]][2] + (this.radii[i] << 10) * RandomUtil.cos(this.particleTable[i][11]) / 1024;
         this.particleTable[i][3] = this.particleTable[this.params[5]][3] + (this.radii[i] << 10) * -RandomUtil.sin(this.particleTable[i][11]) / 1024;
         this.particleTable[i][1] = 50;
         this.particleTable[i][12] = this.config[7];
         this.particleTable[i][13] = this.config[8];
         this.particleTable[i][9] = 0;
         this.particleTable[i][10] = Animation.get(this.particleTable[i][12]).getFrameLength(this.particleTable[i][13]);
      }

   }

   /**
    * Moves the center, then places each orbiter at its new angle around it; everything ends after
    * 50 ticks.
    */
   private void updateBurst() {
      int index;
      // Runs from the highest row down, so the center (row 12) moves first and the orbiters use
      // its new position in the same tick.
      for(index = this.params[5]; index >= 0; --index) {
         if(this.particleTable[index][0] != 0) {
            --this.particleTable[index][1];
            if(this.particleTable[index][1] > 0) {
               ++this.particleTable[index][9];
               if(this.particleTable[index][9] >= this.particleTable[index][10]) {
                  this.particleTable[index][9] = 0;
               }

               // Only the center moves by speed; orbiters are recomputed from angle and radius.
               if(index == this.params[5]) {
                  this.particleTable[index][2] += this.particleTable[index][5];
                  this.particleTable[index][3] += this.particleTable[index][7];
               } else {
                  // Angles go down each tick and wrap by adding 360 once they reach 0 or less,
                  // keeping them in 1 to 360.
                  this.particleTable[index][11] -= this.angleSteps[index];
                  if(this.particleTable[index][11] <= 0) {
                     this.particleTable[index][11] += 360;
                  }

                  this.particleTable[index][2] = this.particleTable[this.params[5]][2] + (this.radii[index] << 10) * RandomUtil.cos(this.particleTable[index][11]) / 1024;
                  this.particleTable[index][3] = this.particleTable[this.params[5]][3] + (this.radii[index] << 10) * -RandomUtil.sin(this.particleTable[index][11]) / 1024;
               }
            } else {
               this.particleTable[index][0] = 0;
            }
         }
      }

      // The scan covers orbiters only; the center has the same 50-tick life, so it ends on the
      // same tick.
      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws orbiters only; the center row is never drawn.
    */
   private void paintBurst(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * A center at (180, 200) moves along 150 degrees for 40 ticks, carrying 24 orbiters: six rings
    * stacked 40 units apart, each with four orbiters 90 degrees apart.
    */
   private void initOrbit() {
      this.params[5] = 24;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      int speedX = 108544 * RandomUtil.cos(150) / 1024;
      int speedY = 108544 * RandomUtil.sin(150) / 1024;
      // The center sits in row 24, one past the orbiters.
      this.particleTable[this.params[5]][0] = 1;
      this.particleTable[this.params[5]][12] = this.config[7];
      this.particleTable[this.params[5]][13] = this.config[8];
      this.particleTable[this.params[5]][2] = 180 << 10;
      this.particleTable[this.params[5]][3] = 200 << 10;
      this.particleTable[this.params[5]][1] = 40;
      this.particleTable[this.params[5]][5] = speedX / this.particleTable[this.params[5]][1];
      this.particleTable[this.params[5]][7] = -speedY / this.particleTable[this.params[5]][1];
      this.particleTable[this.params[5]][9] = 0;
      this.particleTable[this.params[5]][10] = Animation.get(this.particleTable[this.params[5]][12]).getFrameLength(this.particleTable[this.params[5]][13]);

      // Row / 6 picks the group (start angle, spin step, radius) and row % 6 picks the ring
      // height, so rows 0 to 5 share angle 0 at six heights.
      for(int i = 0; i < this.params[5]; ++i) {
         // Group 0 starts at 0 degrees, group 1 at 90 and so on.
         this.particleTable[i][11] = this.quadrantAngles[i / 6];
         this.particleTable[i][0] = 1;
         this.particleTable[i][2] = this.particleTable[this.params[5]][2] + (this.orbitRadii[i / 6] << 10) * RandomUtil.cos(this.particleTable[i][11]) / 1024;
         // Each ring's center is lifted 40 × (row % 6) units, so row 5 circles 200 units above the
         // moving center.
         this.particleTable[i][3] = this.particleTable[this.params[5]][3] - (40 * (i % 6) << 10) + (this.orbitRadii[i / 6] << 10) * -RandomUtil.sin(this.particleTable[i][11]) / 1024;
         this.particleTable[i][1] = 40;
         this.particleTable[i][12] = this.config[7];
         this.particleTable[i][13] = this.config[8];
         this.particleTable[i][9] = 0;
         this.particleTable[i][10] = Animation.get(this.particleTable[i][12]).getFrameLength(this.particleTable[i][13]);
      }

   }

   /**
    * Same flow as updateBurst, but the angles increase.
    */
   private void updateOrbit() {
      int index;
      for(index = this.params[5]; index >= 0; --index) {
         if(this.particleTable[index][0] != 0) {
            --this.particleTable[index][1];
            if(this.particleTable[index][1] > 0) {
               ++this.particleTable[index][9];
               if(this.particleTable[index][9] >= this.particleTable[index][10]) {
                  this.particleTable[index][9] = 0;
               }

               if(index == this.params[5]) {
                  this.particleTable[index][2] += this.particleTable[index][5];
                  this.particleTable[index][3] += this.particleTable[index][7];
               } else {
                  // Adds the group's spin step and wraps at 360, keeping angles in 0 to 359.
                  this.particleTable[index][11] += this.spinSteps[index / 6];
                  if(this.particleTable[index][11] >= 360) {
                     this.particleTable[index][11] -= 360;
                  }

                  this.particleTable[index][2] = this.particleTable[this.params[5]][2] + (this.orbitRadii[index / 6] << 10) * RandomUtil.cos(this.particleTable[index][11]) / 1024;
                  this.particleTable[index][3] = this.particleTable[this.params[5]][3] - (40 * (index % 6) << 10) + (this.orbitRadii[index / 6] << 10) * -RandomUtil.sin(this.particleTable[index][11]) / 1024;
               }
            } else {
               this.particleTable[index][0] = 0;
            }
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws orbiters only; the center row is not drawn.
    */
   private void paintOrbit(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * 100 cells on a 16-unit grid, 6 cells wide and 3 tall, in a block chosen by side; each starts
    * at a random frame.
    */
   private void initDust() {
      this.params[5] = 100;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      RandomUtil.reseed();

      for(int index = 0; index < this.params[5]; ++index) {
         this.particleTable[index][0] = 0;
         // 122880 is 120 << 10. One side uses cells 4 to 9 across and 9 to 11 down, the other 11
         // to 16 across and 14 to 16 down, times 16.
         if(this.host.posX > 122880) {
            this.particleTable[index][2] = (4 + RandomUtil.nextInt(6, false)) * 16 << 10;
            this.particleTable[index][3] = (9 + RandomUtil.nextInt(3, false)) * 16 << 10;
         } else {
            this.particleTable[index][2] = (11 + RandomUtil.nextInt(6, false)) * 16 << 10;
            this.particleTable[index][3] = (14 + RandomUtil.nextInt(3, false)) * 16 << 10;
         }

         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
         this.particleTable[index][10] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
         // The random start frame decides how long each cell plays before turning off.
         this.particleTable[index][9] = RandomUtil.nextInt(this.particleTable[index][10], true);
      }

   }

   /**
    * Releases 6 more cells per tick; each plays from its start frame to the end once and turns
    * off.
    */
   private void updateDust() {
      // All 100 are released after 17 ticks (6 × 17 = 102, clamped to 100).
      this.cursor += 6;
      if(this.cursor >= this.params[5]) {
         this.cursor = this.params[5];
      }

      int i;
      for(i = 0; i < this.cursor; ++i) {
         if(this.particleTable[i][0] > 0) {
            ++this.particleTable[i][9];
            if(this.particleTable[i][9] >= this.particleTable[i][10]) {
               this.particleTable[i][0] = 0;
            }
         } else if(this.particleTable[i][9] < this.particleTable[i][10]) {
            this.particleTable[i][0] = 1;
         }
      }

      if(this.activeCount != -1) {
         for(i = 0; i < this.params[5] && this.particleTable[i][0] == 0; ++i) {
            ;
         }

         if(i >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   private void paintDust(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * Moves each live pillar particle up or down by its speed inside a 50-unit band above its
    * layout slot, wrapping at the band edges.
    */
   private void updatePillars() {
      GameConfig2 layout = GameConfig2.getGameConfig();
      boolean useAlternate = false;
      // Must match the flag initPillars used, so both compute the same slot positions.
      if(this.host.engine.getId() > 3) {
         useAlternate = true;
      }

      int index;
      for(index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] > 0) {
            // Post-decrement keeps the value from before the step: a start of 10 gives 10 moves,
            // and the particle turns off on the eleventh tick.
            int remaining = this.particleTable[index][1]--;
            if(remaining > 0) {
               this.particleTable[index][3] += this.particleTable[index][7];
               // Odd rows move down and jump back 50 units once below the slot's y; even rows move
               // up and jump down 50 once above slot y - 50.
               if(index % 2 > 0) {
                  // Row / 60 picks the layout slot, as in initPillars.
                  if(this.particleTable[index][3] > layout.pickSlotCoords(useAlternate, index / 60, 0)[1] << 10) {
                     this.particleTable[index][3] -= 50 << 10;
                  }
               } else if(this.particleTable[index][3] < layout.pickSlotCoords(useAlternate, index / 60, 0)[1] - 50 << 10) {
                  this.particleTable[index][3] += 50 << 10;
               }
            } else {
               this.particleTable[index][0] = 0;
            }
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws live pillar particles with their own animation and sequence.
    */
   private void paintPillars(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * 300 streaks, each with 10 ticks of life. On the side below the threshold they start at x = 0
    * with random y and move right; otherwise at x = 240 with y counted up from 320, moving the
    * opposite way.
    */
   private void initFlash() {
      this.params[5] = 300;
      this.cursor = 0;

      for(int index = 0; index < 300; ++index) {
         this.particleTable[index][0] = 0;
         this.particleTable[index][1] = 10;
         // Uses < where the other scenes use >, so a host exactly at 120 << 10 takes the x = 240
         // branch here as well.
         if(this.host.posX < 122880) {
            this.particleTable[index][2] = 0;
            this.particleTable[index][3] = RandomUtil.nextInt(106, true) << 10;
            // 8192 is 8 << 10: the base speed is 8 units along the mirrored 150-degree direction.
            this.particleTable[index][5] = 8192 * -RandomUtil.cos(150) / 1024;
            this.particleTable[index][7] = 8192 * RandomUtil.sin(150) / 1024;
         } else {
            // y is 320 minus a random value, shifted as one number.
            this.particleTable[index][2] = 240 << 10;
            this.particleTable[index][3] = 320 - RandomUtil.nextInt(106, true) << 10;
            this.particleTable[index][5] = 8192 * RandomUtil.cos(150) / 1024;
            this.particleTable[index][7] = 8192 * -RandomUtil.sin(150) / 1024;
         }

         this.particleTable[index][12] = this.config[7];
      }

   }

   /**
    * Releases 8 more streaks per tick and moves each with a random speed factor; ids 119 and 120
    * both use it.
    */
   private void updateFlash() {
      // All 300 are released after 38 ticks (8 × 38 = 304, clamped).
      this.cursor += 8;
      if(this.cursor > this.params[5]) {
         this.cursor = this.params[5];
      }

      int index;
      for(index = 0; index < this.cursor; ++index) {
         if(this.particleTable[index][0] > 0) {
            int remaining = this.particleTable[index][1]--;
            if(remaining > 0) {
               // The base speed is multiplied by a fresh random factor on each axis every tick, so
               // streaks move in uneven jumps.
               this.particleTable[index][2] += this.particleTable[index][5] * RandomUtil.nextInt(spriteIds.length, true);
               this.particleTable[index][3] += this.particleTable[index][7] * RandomUtil.nextInt(spriteIds.length, true);
            } else {
               this.particleTable[index][0] = 0;
            }
         } else if(this.particleTable[index][1] > 0) {
            this.particleTable[index][0] = 1;
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Scene 119: each streak draws a random sequence from colorIds on every frame.
    */
   private void paintFlash(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, colorIds[RandomUtil.nextInt(colorIds.length, true)], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * Scene 120: same as paintFlash but picks from spriteIds.
    */
   private void paintMotes(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, spriteIds[RandomUtil.nextInt(spriteIds.length, true)], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * 100 stars start at the right edge (x from 240 up) with y counted up from 320 and fly along
    * 150 degrees with Y negated. Rows 0, 20, 40, 60 and 80 move at 50 units per tick with
    * starIds[0]; the rest at 120 with starIds[1].
    */
   public void initStars() {
      this.params[5] = 100;
      this.cursor = 0;

      for(int index = 0; index < 100; ++index) {
         this.particleTable[index][0] = 0;
         this.particleTable[index][1] = 10;
         // Shifted as one sum, so x is 240 plus a whole-unit random offset.
         this.particleTable[index][2] = 240 + RandomUtil.nextInt(20, false) << 10;
         this.particleTable[index][3] = 320 - RandomUtil.nextInt(160, true) << 10;
         // The magnitude is set first and then replaced by its trig-scaled component.
         this.particleTable[index][5] = (index % 20 == 0?50:120) << 10;
         this.particleTable[index][5] = this.particleTable[index][5] * RandomUtil.cos(150) / 1024;
         this.particleTable[index][7] = (index % 20 == 0?50:120) << 10;
         this.particleTable[index][7] = -this.particleTable[index][7] * RandomUtil.sin(150) / 1024;
         this.particleTable[index][12] = this.config[7];
         // Must match the speed choice above, since the same index % 20 test picks both.
         this.particleTable[index][13] = index % 20 == 0?starIds[0]:starIds[1];
      }

   }

   /**
    * Releases 5 stars per tick (all 100 after 20 ticks); each moves 10 times and then turns off.
    */
   public void updateStars() {
      this.cursor += 5;
      if(this.cursor > this.params[5]) {
         this.cursor = this.params[5];
      }

      int index;
      for(index = 0; index < this.cursor; ++index) {
         if(this.particleTable[index][0] > 0) {
            // Post-decrement: the value from before the step, so a life of 10 gives 10 moves.
            int remaining = this.particleTable[index][1]--;
            if(remaining > 0) {
               this.particleTable[index][2] += this.particleTable[index][5];
               this.particleTable[index][3] += this.particleTable[index][7];
            } else {
               this.particleTable[index][0] = 0;
            }
         } else if(this.particleTable[index][1] > 0) {
            this.particleTable[index][0] = 1;
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Column 9 is never advanced in this scene, so each star draws frame 0.
    */
   public void paintStars(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * Same layout as initStars, but every particle moves at 120 units per tick and uses the
    * action's sequence.
    */
   public void initComet() {
      this.params[5] = 100;
      this.cursor = 0;

      for(int index = 0; index < 100; ++index) {
         this.particleTable[index][0] = 0;
         this.particleTable[index][1] = 10;
         this.particleTable[index][2] = 240 + RandomUtil.nextInt(20, false) << 10;
         this.particleTable[index][3] = 320 - RandomUtil.nextInt(160, true) << 10;
         // The magnitude is set first and then replaced by its trig component, as in initStars.
         this.particleTable[index][5] = 120 << 10;
         this.particleTable[index][5] = this.particleTable[index][5] * RandomUtil.cos(150) / 1024;
         this.particleTable[index][7] = 120 << 10;
         this.particleTable[index][7] = -this.particleTable[index][7] * RandomUtil.sin(150) / 1024;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
      }

   }

   /**
    * Same release and movement as updateStars.
    */
   public void updateComet() {
      this.cursor += 5;
      if(this.cursor > this.params[5]) {
         this.cursor = this.params[5];
      }

      int index;
      for(index = 0; index < this.cursor; ++index) {
         if(this.particleTable[index][0] > 0) {
            int remaining = this.particleTable[index][1]--;
            if(remaining > 0) {
               this.particleTable[index][2] += this.particleTable[index][5];
               this.particleTable[index][3] += this.particleTable[index][7];
            } else {
               this.particleTable[index][0] = 0;
            }
         } else if(this.particleTable[index][1] > 0) {
            this.particleTable[index][0] = 1;
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws live comet particles at frame 0, since column 9 is never advanced.
    */
   public void paintComet(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * Nine pieces in a zigzag around (110, 105): row 0 at the center, odd rows 12 left and 8 down
    * per step out, even rows 12 right and 8 up.
    */
   public void initSwirl() {
      this.resetPattern();
      this.params[5] = 9;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      RandomUtil.reseed();

      for(int index = 0; index < 9; ++index) {
         this.particleTable[index][0] = 0;
         // (index + 1) / 2 is the step out from the center: rows 1 and 2 are one step, rows 3 and
         // 4 two.
         this.particleTable[index][2] = 110 + (index + 1) / 2 * (index % 2 > 0?-12:12) << 10;
         this.particleTable[index][3] = 105 + (index + 1) / 2 * (index % 2 > 0?8:-8) << 10;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
         this.particleTable[index][9] = 0;
         this.particleTable[index][10] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
      }

      this.phaseFlags[0] = true;
   }

   /**
    * Stage 0 raises the pieces one by one, then moves the whole zigzag to a point high on the
    * right; stage 1 drops them one by one and plays sequence 7, and stage 2 ends the scene.
    */
   public void updateSwirl() {
      int index;
      if(this.phaseFlags[0]) {
         ++this.count;
         if(this.count > this.params[5]) {
            this.count = this.params[5];
         }

         // Fires once the last piece is live and its rise timer has run out.
         if(this.particleTable[this.count - 1][0] == 1 && this.particleTable[this.count - 1][1] <= 0) {
            for(index = 0; index < this.params[5]; ++index) {
               // Same zigzag around (210, -40), above the top edge, with a downward speed of 30,
               // an 8-tick timer and sequence 0.
               this.particleTable[index][2] = 210 + (index + 1) / 2 * (index % 2 > 0?-12:12) << 10;
               this.particleTable[index][3] = -40 + (index + 1) / 2 * (index % 2 > 0?8:-8) << 10;
               this.particleTable[index][7] = 30 << 10;
               this.particleTable[index][1] = 8;
               this.particleTable[index][13] = 0;
            }

            this.phaseFlags[0] = false;
            this.phaseFlags[1] = true;
            this.count = 0;
         }

         // Each tick one more piece turns on with a 10-tick rise at 30 units per tick; a live
         // piece keeps rising until its timer ends.
         for(index = 0; index < this.count; ++index) {
            if(this.particleTable[index][0] != 1) {
               this.particleTable[index][0] = 1;
               this.particleTable[index][7] = -30 << 10;
               this.particleTable[index][1] = 10;
            } else if(this.particleTable[index][1] > 0) {
               --this.particleTable[index][1];
               this.particleTable[index][3] += this.particleTable[index][7];
            }
         }
      }

      // Can start in the same tick that stage 0 hands over.
      if(this.phaseFlags[1]) {
         ++this.count;
         if(this.count > this.params[5]) {
            this.count = this.params[5];
         }

         // Stage 1 ends when the last piece to start is on sequence 7 and on its final frame.
         if(this.particleTable[this.count - 1][13] == 7 && this.particleTable[this.count - 1][9] == this.particleTable[this.count - 1][10] - 1) {
            this.phaseFlags[1] = false;
            this.phaseFlags[2] = true;
         }

         // While its timer runs, a piece falls and animates, holding its last frame; column 10 is
         // still the length of the sequence it started with.
         for(index = 0; index < this.count; ++index) {
            if(this.particleTable[index][1] > 0) {
               --this.particleTable[index][1];
               this.particleTable[index][3] += this.particleTable[index][7];
               ++this.particleTable[index][9];
               if(this.particleTable[index][9] >= this.particleTable[index][10]) {
                  this.particleTable[index][9] = this.particleTable[index][10] - 1;
               }
            } else if(this.particleTable[index][13] != 7) {
               this.particleTable[index][13] = 7;
               this.particleTable[index][9] = 0;
               this.particleTable[index][7] = 0;
               this.particleTable[index][1] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
               this.particleTable[index][10] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
            } else {
               this.particleTable[index][7] = 0;
            }
         }
      }

      // Releases on the first tick of stage 2 and clears on the next.
      if(this.phaseFlags[2]) {
         if(this.activeCount != -1) {
            this.activeCount = -1;
            this.releaseActors();
         } else {
            this.resetSlots();
         }
      }

   }

   /**
    * Back to front from row params[5], passing params[13] as the last argument.
    */
   public void paintSwirl(Graphics g) {
      for(int index = this.params[5]; index >= 0; --index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], this.params[13]);
         }
      }

   }

   /**
    * A single flare that moves along the 150-degree direction mirrored horizontally, covering 320
    * units in 6 moves.
    */
   private void initFlare() {
      this.params[5] = 1;
      int speedX = 327680 * RandomUtil.cos(150) / 1024;
      int speedY = 327680 * RandomUtil.sin(150) / 1024;

      for(int index = 0; index < this.params[5]; ++index) {
         this.particleTable[index][0] = 1;
         // -20480 is -20 << 10, which starts the flare 20 units left of x = 0.
         this.particleTable[index][2] = -20480;
         // 72 × 1280 = 92160, which is 90 << 10, so y starts at 90.
         this.particleTable[index][3] = 72*1280;
         this.particleTable[index][1] = 6;
         // With 6 moves of a sixth each, the full 320 units are covered before the flare turns off
         // on the seventh tick.
         this.particleTable[index][5] = -speedX / this.particleTable[index][1];
         this.particleTable[index][7] = speedY / this.particleTable[index][1];
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
         this.particleTable[index][9] = 0;
      }

   }

   /**
    * Moves the flare while its post-decremented timer is positive; release once it is off.
    */
   private void updateFlare() {
      int index;
      for(index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] > 0) {
            int remaining = this.particleTable[index][1]--;
            if(remaining > 0) {
               this.particleTable[index][2] += this.particleTable[index][5];
               this.particleTable[index][3] += this.particleTable[index][7];
            } else {
               this.particleTable[index][0] = 0;
            }
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Loops from row params[5] down, one past the single flare.
    */
   private void paintFlare(Graphics g) {
      for(int index = this.params[5]; index >= 0; --index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], this.params[13]);
         }
      }

   }

   /**
    * 100 particles start at the right edge (x from 240 up) with y at 160 minus a random value and
    * move straight left.
    */
   private void initTrail() {
      this.params[5] = 100;
      this.cursor = 0;

      for(int index = 0; index < 100; ++index) {
         this.particleTable[index][0] = 0;
         this.particleTable[index][1] = 10;
         this.particleTable[index][2] = 240 + RandomUtil.nextInt(20, false) << 10;
         this.particleTable[index][3] = 160 - RandomUtil.nextInt(106, false) << 10;
         // -40960 is -40 << 10, so 40 units left per tick; the Y speed stays 0 from clearTables.
         this.particleTable[index][5] = -40960;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
      }

   }

   /**
    * Releases 5 per tick; each moves 10 times and turns off.
    */
   private void updateTrail() {
      this.cursor += 5;
      if(this.cursor > this.params[5]) {
         this.cursor = this.params[5];
      }

      int index;
      for(index = 0; index < this.cursor; ++index) {
         if(this.particleTable[index][0] > 0) {
            int remaining = this.particleTable[index][1]--;
            if(remaining > 0) {
               this.particleTable[index][2] += this.particleTable[index][5];
               this.particleTable[index][3] += this.particleTable[index][7];
            } else {
               this.particleTable[index][0] = 0;
            }
         } else if(this.particleTable[index][1] > 0) {
            this.particleTable[index][0] = 1;
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws live trail particles at frame 0, since column 9 is never advanced.
    */
   private void paintTrail(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * 100 particles drop from a band near (192, 160) at 5 units per tick plus a random amount, each
    * living until it reaches y = 280.
    */
   private void initFountain() {
      this.params[5] = 100;
      this.count = 0;
      this.activeCount = 0;
      RandomUtil.reseed();

      for(int index = 0; index < 100; ++index) {
         this.particleTable[index][0] = 0;
         this.particleTable[index][2] = 192 + RandomUtil.nextInt(50, false) << 10;
         this.particleTable[index][3] = 160 + RandomUtil.nextInt(10, false) << 10;
         this.particleTable[index][7] = 5 + RandomUtil.nextInt(5, true) << 10;
         // 286720 is 280 << 10. The life is the whole ticks needed to fall from the start y to
         // 280: from y = 165 at 6 units per tick that is 115 / 6 = 19.
         this.particleTable[index][1] = (286720 - this.particleTable[index][3]) / this.particleTable[index][7];
         this.particleTable[index][9] = 0;
         this.particleTable[index][12] = this.config[7];
         // Each particle keeps the random sequence chosen here for its whole life.
         this.particleTable[index][13] = frameIds[RandomUtil.nextInt(frameIds.length, true)];
      }

   }

   /**
    * Releases 8 per tick and drops each live particle by its speed until its life runs out.
    */
   private void updateFountain() {
      this.count += 8;
      if(this.count > this.params[5]) {
         this.count = this.params[5];
      }

      int index;
      for(index = 0; index < this.count; ++index) {
         if(this.particleTable[index][0] == 1) {
            --this.particleTable[index][1];
            if(this.particleTable[index][1] > 0) {
               this.particleTable[index][3] += this.particleTable[index][7];
            } else {
               this.particleTable[index][0] = 0;
            }
         } else if(this.particleTable[index][1] > 0) {
            this.particleTable[index][0] = 1;
         }
      }

      if(this.activeCount != -1) {
         // The scan is bounded by count, so only released rows are checked; rows released this
         // tick have just been turned on.
         for(index = 0; index < this.count && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.count) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws released particles with their own sequence, passing params[13] as the last argument.
    */
   private void paintFountain(Graphics g) {
      for(int index = 0; index < this.count; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], this.params[13]);
         }
      }

   }

   /**
    * Nine pieces at random points on a 15-unit lattice near (80, 160); pieces can share a point.
    * Each rises 2 units per tick during stage 0.
    */
   private void initChain() {
      this.resetPattern();
      this.params[5] = 9;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      RandomUtil.reseed();

      for(int index = 0; index < 9; ++index) {
         this.particleTable[index][0] = 0;
         this.particleTable[index][1] = 6;
         // + binds before <<, so the random lattice offset is shifted together with the base.
         this.particleTable[index][2] = 80 + RandomUtil.nextInt(3, false) * 15 << 10;
         this.particleTable[index][3] = 160 + RandomUtil.nextInt(3, false) * 15 << 10;
         this.particleTable[index][7] = -2 << 10;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
         this.particleTable[index][9] = 0;
      }

      this.phaseFlags[0] = true;
   }

   /**
    * Stage 0 turns on one piece per tick and raises each for five moves; stage 1 launches them one
    * per tick along 150 degrees, switched to sequence 3, until each timer runs out.
    */
   private void updateChain() {
      // 320 units scaled by cos and sin of 150 degrees; only used when stage 1 sets the speeds.
      int speedX = 327680 * RandomUtil.cos(150) / 1024;
      int speedY = 327680 * RandomUtil.sin(150) / 1024;
      int index;
      if(this.phaseFlags[0]) {
         // Clamped to 9, the piece count.
         ++this.cursor;
         if(this.cursor >= this.params[5]) {
            this.cursor = this.params[5];
         }

         for(index = 0; index < this.cursor; ++index) {
            if(this.particleTable[index][0] > 0) {
               --this.particleTable[index][1];
               if(this.particleTable[index][1] > 0) {
                  this.particleTable[index][3] += this.particleTable[index][7];
               }
            } else if(this.particleTable[index][1] > 0) {
               this.particleTable[index][0] = 1;
            }
         }

         // Stage 0 ends when the last piece's timer has run out, which is after every earlier
         // piece's.
         if(this.particleTable[this.params[5] - 1][1] <= 0) {
            this.phaseFlags[0] = false;
            this.phaseFlags[1] = true;

            // Every piece gets a 10-tick timer and a speed of a tenth of the 320-unit move along
            // the mirrored direction.
            for(index = 0; index < this.cursor; ++index) {
               this.particleTable[index][1] = 10;
               this.particleTable[index][5] = -speedX / this.particleTable[index][1];
               this.particleTable[index][7] = speedY / this.particleTable[index][1];
            }

            this.cursor = 0;
         }
      }

      // Can start in the same tick that stage 0 hands over.
      if(this.phaseFlags[1]) {
         ++this.cursor;
         if(this.cursor >= this.params[5]) {
            this.cursor = this.params[5];
         }

         for(index = 0; index < this.cursor; ++index) {
            if(this.particleTable[index][0] > 0) {
               --this.particleTable[index][1];
               if(this.particleTable[index][1] <= 0) {
                  this.particleTable[index][0] = 0;
               } else {
                  // Set on every move, so a piece shows sequence 3 only once it is launched.
                  this.particleTable[index][13] = 3;
                  this.particleTable[index][2] += this.particleTable[index][5];
                  this.particleTable[index][3] += this.particleTable[index][7];
               }
            }
         }

         // Completion is judged by timers, not live flags: release once every piece's timer is at
         // or below 0.
         if(this.activeCount != -1) {
            // Pieces not yet launched in stage 1 still have a timer of 10, so the scan stops
            // there.
            for(index = 0; index < this.params[5] && this.particleTable[index][1] <= 0; ++index) {
               ;
            }

            if(index >= this.params[5]) {
               this.activeCount = -1;
               this.releaseActors();
            }
         } else {
            this.resetSlots();
         }
      }

   }

   /**
    * Draws live chain pieces with their own sequence.
    */
   private void paintChain(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * 20 glows on a 20-unit grid, 4 cells across by 3 down, in a block chosen by side; all start at
    * frame 0.
    */
   private void initGlow() {
      this.params[5] = 20;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      RandomUtil.reseed();

      for(int index = 0; index < this.params[5]; ++index) {
         this.particleTable[index][0] = 0;
         if(this.host.posX > 122880) {
            this.particleTable[index][2] = 64 + RandomUtil.nextInt(4, false) * 20 << 10;
            this.particleTable[index][3] = 144 + RandomUtil.nextInt(3, false) * 20 << 10;
         } else {
            this.particleTable[index][2] = 176 + RandomUtil.nextInt(4, false) * 20 << 10;
            this.particleTable[index][3] = 224 + RandomUtil.nextInt(3, false) * 20 << 10;
         }

         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
         this.particleTable[index][10] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
         this.particleTable[index][9] = 0;
      }

   }

   /**
    * Turns on 3 glows per tick; each plays once and holds its last frame, and none turns off.
    */
   private void updateGlow() {
      this.cursor += 3;
      if(this.cursor >= this.params[5]) {
         this.cursor = this.params[5];
      }

      int index;
      for(index = 0; index < this.cursor; ++index) {
         if(this.particleTable[index][0] > 0) {
            ++this.particleTable[index][9];
            if(this.particleTable[index][9] >= this.particleTable[index][10]) {
               this.particleTable[index][9] = this.particleTable[index][10] - 1;
            }
         } else if(this.particleTable[index][9] < this.particleTable[index][10]) {
            this.particleTable[index][0] = 1;
         }
      }

      if(this.activeCount != -1) {
         // Completion is judged by frames: release once every glow sits on its last frame; the
         // glows stay drawn until the clear.
         for(index = 0; index < this.params[5] && this.particleTable[index][9] >= this.particleTable[index][10] - 1; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws every glow that is on, including ones holding their last frame.
    */
   private void paintGlow(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * A single piece at (180, 150) that moves 320 units along 150 degrees over a 6-tick timer.
    */
   private void initGrid() {
      this.params[5] = 1;
      this.count = 0;
      this.activeCount = 0;
      this.params[6] = 180;
      this.params[7] = 150;

      for(int index = 0; index < this.params[5]; ++index) {
         int speedX = 327680 * RandomUtil.cos(150) / 1024;
         int speedY = 327680 * RandomUtil.sin(150) / 1024;
         this.particleTable[index][0] = 1;
         this.particleTable[index][1] = 6;
         this.particleTable[index][2] = this.params[6] << 10;
         this.particleTable[index][3] = this.params[7] << 10;
         this.particleTable[index][5] = speedX / this.particleTable[index][1];
         this.particleTable[index][7] = -speedY / this.particleTable[index][1];
         this.particleTable[index][9] = 0;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
      }

   }

   /**
    * Pre-decrement: a timer of 6 gives 5 moves, and the piece turns off on the sixth tick.
    */
   private void updateGrid() {
      int index;
      for(index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            --this.particleTable[index][1];
            if(this.particleTable[index][1] > 0) {
               this.particleTable[index][2] += this.particleTable[index][5];
               this.particleTable[index][3] += this.particleTable[index][7];
            } else {
               this.particleTable[index][0] = 0;
            }
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws the piece while it is live.
    */
   private void paintGrid(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }

   /**
    * Like updateRing, but releases 3 per tick and offsets only vertically: each particle jumps r
    * up and drops back toward its spot, then plays sequence 4 and turns off.
    */
   private void updateSwarm() {
      // 320 units scaled by sin 45, used as a vertical offset only.
      int r = 327680 * RandomUtil.sin(45) / 1024;
      this.count += 3;
      if(this.count > this.params[5]) {
         this.count = this.params[5];
      }

      int index;
      // Newly released rows are raised by r and given a downward speed of r / 5.
      for(index = this.cursor; index < this.count; ++index) {
         if(this.particleTable[index][0] != 1) {
            this.particleTable[index][0] = 1;
            this.particleTable[index][1] = 5;
            this.particleTable[index][3] -= r;
            this.particleTable[index][7] = r / this.particleTable[index][1];
            this.particleTable[index][9] = 0;
            this.particleTable[index][10] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
         }
      }

      for(index = this.cursor; index < this.count; ++index) {
         if(this.particleTable[index][0] == 1) {
            --this.particleTable[index][1];
            if(this.particleTable[index][1] > 0) {
               this.particleTable[index][3] += this.particleTable[index][7];
               ++this.particleTable[index][9];
               if(this.particleTable[index][9] >= this.particleTable[index][10]) {
                  this.particleTable[index][9] = 0;
               }
            } else if(this.particleTable[index][13] != 4) {
               this.particleTable[index][7] = 0;
               this.particleTable[index][13] = 4;
               this.particleTable[index][9] = 0;
               this.particleTable[index][1] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
               this.particleTable[index][10] = Animation.get(this.particleTable[index][12]).getFrameLength(this.particleTable[index][13]);
            } else {
               // Each finished row moves cursor forward, as in updateRing.
               this.particleTable[index][0] = 0;
               ++this.cursor;
            }
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws released particles, passing params[13] as the last argument.
    */
   private void paintSwarm(Graphics g) {
      for(int index = 0; index < this.count; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], this.params[13]);
         }
      }

   }

   /**
    * 36 points every 10 degrees on a ring of radius 30 around actors[0] plus the action's offset;
    * each lives 10 ticks.
    */
   private void initCircle() {
      this.params[5] = 36;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      RandomUtil.reseed();

      for(int index = 0; index < this.params[5]; ++index) {
         this.particleTable[index][0] = 1;
         // Angle in degrees; updateCircle turns it by 6 per tick.
         this.particleTable[index][11] = index * 10;
         this.particleTable[index][6] = 30;
         // Position is center + radius × (cos, -sin), with the ring centered on the first target.
         this.particleTable[index][2] = this.actors[0].posX + this.config[19] + (this.particleTable[index][6] << 10) * RandomUtil.cos(this.particleTable[index][11]) / 1024;
         this.particleTable[index][3] = this.actors[0].posY + this.config[20] - (this.particleTable[index][6] << 10) * RandomUtil.sin(this.particleTable[index][11]) / 1024;
         this.particleTable[index][1] = 10;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
         this.particleTable[index][9] = 0;
      }

   }

   /**
    * Turns each point 6 degrees per tick while the radius pulses, and follows actors[0] as it
    * moves.
    */
   private void updateCircle() {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] > 0) {
            int remaining = this.particleTable[index][1]--;
            if(remaining > 0) {
               this.particleTable[index][11] += 6;
               if(this.particleTable[index][11] >= 360) {
                  this.particleTable[index][11] -= 360;
               }

               // [8] starts at 0 from clearTables. At radius 30 it becomes +2 and at 40 it becomes
               // -2, so over 10 ticks the radius goes 32, 34 up to 40, then 38 down to 30, while
               // the ring turns 60 degrees.
               if(this.particleTable[index][6] == 30) {
                  this.particleTable[index][8] = 2;
               }

               if(this.particleTable[index][6] == 40) {
                  this.particleTable[index][8] = -2;
               }

               this.particleTable[index][6] += this.particleTable[index][8];
               // Recomputed from the target's current position each tick, so the ring follows the
               // target.
               this.particleTable[index][2] = this.actors[0].posX + this.config[19] + (this.particleTable[index][6] << 10) * RandomUtil.cos(this.particleTable[index][11]) / 1024;
               this.particleTable[index][3] = this.actors[0].posY + this.config[20] - (this.particleTable[index][6] << 10) * RandomUtil.sin(this.particleTable[index][11]) / 1024;
            } else {
               this.particleTable[index][0] = 0;
            }
         }
      }

      if(this.activeCount != -1) {
         int i;
         for(i = 0; i < this.params[5] && this.particleTable[i][0] == 0; ++i) {
            ;
         }

         if(i >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws live ring points, passing params[13] as the last argument.
    */
   private void paintCircle(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], this.params[13]);
         }
      }

   }

   /**
    * 60 particles at random grid points like initRing; updateSwarm releases them in batches.
    */
   private void initSwarm() {
      this.params[5] = 60;
      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      RandomUtil.reseed();

      for(int index = 0; index < this.params[5]; ++index) {
         this.particleTable[index][0] = 0;
         this.particleTable[index][2] = (50 + 10 * RandomUtil.nextInt(10, false)) << 10;
         this.particleTable[index][3] = (160 + 10 * RandomUtil.nextInt(5, false)) << 10;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
      }

   }

   /**
    * Plays a wave of three slot animations like updateActors; when it ends, the next wave starts
    * until wavesLeft runs out.
    */
   private void updateTargets() {
      int[][] entities = this.actorTable;

      for(int index = 0; index < this.activeCount; ++index) {
         if(entities[index][0] == 1) {
            ++entities[index][9];
            if(entities[index][9] >= this.actorTable[index][10]) {
               entities[index][0] = 0;
               if(this.params[1] == 14) {
                  this.shakeScreen();
               }
            }
         }
      }

      // Row 0 ends on the same tick as the other rows of its wave, since all share a frame count
      // and start together.
      if(this.activeCount != -1) {
         if(entities[0][0] == 0) {
            // With 3 at the start: after the first wave it is 2 and a new wave spawns, after the
            // second 1, and after the third 0, which releases, giving three waves in all.
            --this.wavesLeft;
            if(this.wavesLeft <= 0) {
               this.activeCount = -1;
               this.releaseActors();
            } else {
               this.spawnTargets();
            }
         }
      } else if(entities[0][0] == 0) {
         this.resetSlots();
      }

   }

   /**
    * Draws the current wave's live rows with the shared animation and sequence.
    */
   private void paintTargets(Graphics g) {
      for(int index = 0; index < this.activeCount; ++index) {
         if(this.actorTable[index][0] == 1) {
            Animation.get(this.params[0]).drawFrame(g, this.actorTable[index][2] >> 10, this.actorTable[index][3] >> 10, this.params[1], this.actorTable[index][9], 0);
         }
      }

   }

   /**
    * Called by startScene before the first wave spawns.
    */
   private void resetWavesLeft() {
      this.wavesLeft = 3;
   }

   /**
    * Fills rows 0 to 2 from layout slots, with mode 3 as the third argument; both branches use 3
    * slots and differ only in the side flag.
    */
   private void spawnTargets() {
      GameConfig2 layout = GameConfig2.getGameConfig();
      this.params[5] = 0;
      boolean useAlternate = false;
      // A host engine id above 3 selects the other side of the layout.
      if(this.host.engine.getId() > 3) {
         useAlternate = true;
         this.params[5] = 3;
      } else {
         useAlternate = false;
         this.params[5] = 3;
      }

      this.activeCount = 0;
      this.params[0] = this.config[7];
      this.params[1] = this.config[8];

      for(int index = 0; index < this.params[5]; ++index) {
         this.actorTable[index][0] = 1;
         // + binds before <<, so slot x plus offset is shifted together.
         this.actorTable[index][2] = layout.pickSlotCoords(useAlternate, index, 3)[0] + this.config[19] << 10;
         this.actorTable[index][3] = layout.pickSlotCoords(useAlternate, index, 3)[1] + this.config[20] << 10;
         // Starts at frame 0, not -1 as in initActors, so the first update already shows frame 1.
         this.actorTable[index][9] = 0;
         this.actorTable[index][10] = Animation.get(this.params[0]).getFrameLength(this.params[1]);
         ++this.activeCount;
      }

   }

   /**
    * Spawns 60 particles per layout slot: 120 for 2 slots when the host engine id is above 3,
    * otherwise 180 for 3.
    */
   private void initPillars() {
      GameConfig2 layout = GameConfig2.getGameConfig();
      this.params[5] = 0;
      boolean useAlternate = false;
      // The same flag must be used by updatePillars so both place particles by the same slots.
      if(this.host.engine.getId() > 3) {
         useAlternate = true;
         this.params[5] = 120;
      } else {
         useAlternate = false;
         this.params[5] = 180;
      }

      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      RandomUtil.reseed();

      for(int index = 0; index < this.params[5]; ++index) {
         this.particleTable[index][0] = 1;
         // Row / 60 picks the slot; x falls within a random 20 units right of the slot, y within
         // 50 above it.
         this.particleTable[index][2] = layout.pickSlotCoords(useAlternate, index / 60, 0)[0] + RandomUtil.nextInt(20, false) << 10;
         this.particleTable[index][3] = layout.pickSlotCoords(useAlternate, index / 60, 0)[1] - RandomUtil.nextInt(50, true) << 10;
         this.particleTable[index][5] = 0;
         // Odd rows move down 3 units per tick and even rows up 3 (-3072 is -3 << 10), matching
         // the wrap rules in updatePillars.
         this.particleTable[index][7] = index % 2 > 0?3 << 10:-3072;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
         this.particleTable[index][1] = 10;
      }

   }

   /**
    * Spawns 60 drops per target, placed like pillars but around the actual target units; null
    * targets leave their block of rows off.
    */
   private void initRainDrops() {
      this.params[5] = 0;

      // 60 particles for each slot up to the last actor; an empty slot's particles stay off
      for(int i = 0; i < this.actors.length; ++i) {
         if(this.actors[i] != null) {
            this.params[5] = (i + 1) * 60;
         }
      }

      this.activeCount = 0;
      this.cursor = 0;
      this.count = 0;
      RandomUtil.reseed();

      for(int index = 0; index < this.params[5]; ++index) {
         if(this.actors[index / 60] == null) {
            continue;
         }
         this.particleTable[index][0] = 1;
         // getPosX is already fixed point, so only the random offset is shifted.
         this.particleTable[index][2] = this.actors[index / 60].getPosX() + (RandomUtil.nextInt(20, false) << 10);
         this.particleTable[index][3] = this.actors[index / 60].getPosYValue() - (RandomUtil.nextInt(50, true) << 10);
         this.particleTable[index][5] = 0;
         // 3072 is 3 << 10: odd rows move down, even rows move up.
         this.particleTable[index][7] = index % 2 > 0?3072:-3072;
         this.particleTable[index][12] = this.config[7];
         this.particleTable[index][13] = this.config[8];
         this.particleTable[index][1] = 10;
      }

   }

   /**
    * Same as updatePillars, but the band is re-read each tick from the target's current Y, so the
    * drops follow the target.
    */
   private void updateRainDrops() {
      int index;
      for(index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] > 0) {
            int remaining = this.particleTable[index][1]--;
            if(remaining > 0) {
               this.particleTable[index][3] += this.particleTable[index][7];
               if(index % 2 > 0) {
                  // getPosYValue is compared directly with the fixed-point position, so it is in
                  // the same units.
                  if(this.particleTable[index][3] > this.actors[index / 60].getPosYValue()) {
                     this.particleTable[index][3] -= 50 << 10;
                  }
               } else if(this.particleTable[index][3] < this.actors[index / 60].getPosYValue() - (50 << 10)) {
                  this.particleTable[index][3] += 50 << 10;
               }
            } else {
               this.particleTable[index][0] = 0;
            }
         }
      }

      if(this.activeCount != -1) {
         for(index = 0; index < this.params[5] && this.particleTable[index][0] == 0; ++index) {
            ;
         }

         if(index >= this.params[5]) {
            this.activeCount = -1;
            this.releaseActors();
         }
      } else {
         this.resetSlots();
      }

   }

   /**
    * Draws live drops with their own animation and sequence.
    */
   private void paintRainDrops(Graphics g) {
      for(int index = 0; index < this.params[5]; ++index) {
         if(this.particleTable[index][0] == 1) {
            Animation.get(this.particleTable[index][12]).drawFrame(g, this.particleTable[index][2] >> 10, this.particleTable[index][3] >> 10, this.particleTable[index][13], this.particleTable[index][9], 0);
         }
      }

   }
}
