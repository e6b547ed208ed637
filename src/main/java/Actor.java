/*
 * One class models many kinds of level entity, chosen by the kind byte. Among them are patrolling
 * guards, fixed sentries, beams, trigger and checkpoint zones, short-lived effects, spawners,
 * sliders, lifts, traps, sensor patrols and switches. The full constructor fills the kind-specific
 * params array, sets the start state and registers the actor with GameScreen.addActor. Each tick,
 * update dispatches by kind and, for guards, by state, while draw renders the sprite frame and
 * also advances the animation. Actors share state through GameScreen.instance (sam, visibleActors,
 * actors, objectStates, doorStates) and GameScreen.stats. Most of them read sam.alertTimer, and
 * several set it to 155.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
   byte kind;      // actor type, selects the update and draw behaviour
   int posX, posY;   // position in 1/256 pixel units
   int category;          // category tag; 50331651 (0x03000003) marks a regular enemy
   byte state;      // current state machine value
   /**
    * Bit 1 mirrors the sprite horizontally and means facing toward lower x in the sight and beam
    * code; bit 2 mirrors vertically in getBounds. Bit 4 suppresses the sprite in draw, bit 8
    * freezes the animation, and bit 16 lets it advance during pause.
    */
   int flags;
   /**
    * posX and posY are relative to the parent. Screen coordinates come from adding the posX >> 8
    * and posY >> 8 of every ancestor up the chain.
    */
   Actor parent;
   /**
    * The meaning depends on kind: for guards and spawners it is the indicator or spawned actor
    * they own; for beams it is the shooter; for zones and checkpoints it is the actor whose bounds
    * are tested.
    */
   Actor target;
   Sprite animation;
   int speedX;
   int hitTimer;
   int[] params;   // variable-length parameter array (meaning depends on actor kind)
   /**
    * Row of the sprite's action table. rowIndex[action * 2] is the frame count and rowIndex[action
    * * 2 + 1] is the first row in rowData.
    */
   int action;
   /**
    * Index of the current frame within the action, from 0 up to the frame count minus 1.
    */
   int frame;
   /**
    * Ticks spent on the current frame. It is compared against the frame's duration byte in draw
    * and isAnimationDone.
    */
   int frameTick;
   /**
    * Guards start with hp equal to difficulty and count as dead once it goes negative; sentries
    * use 1 and then 0 after being hit.
    */
   int hp;

   /**
    * Bare actor with no sprite, params or registration: it is not passed to addActor, so it is
    * never updated by the game loop through this path.
    */
   Actor(byte kind) {
      this.kind = kind;
      this.posX = 0;
      this.posY = 0;
      this.category = 0;
      this.parent = null;
      this.animation = null;
   }

   /**
    * Builds a registered actor. x and y are pixels, except for kind 6 where they are already fixed
    * point, and argA to argD fill params according to kind. Because registration happens inside,
    * callers often discard the new object.
    */
   Actor(byte kind, int spriteId, Actor parent, Actor target,
         int x, int y, int argA, int argB, int argC, int argD) {
      boolean notify = false;
      this.kind = kind;
      this.parent = parent;
      this.category = 0;
      this.target = null;
      // State 31 is the active state for most kinds; guards override it below with 17 or 22.
      this.state = 31;
      this.speedX = 0;
      this.hitTimer = 0;

      // A spriteId of -1 leaves animation null and is the only case that stores target, so only
      // kinds whose drawing and updating never touch the sprite (the beam) may use it.
      if (spriteId == -1) {
         this.target = target;
      } else {
         this.animation = Sprite.getSprite(spriteId);
         this.setAction(0);
      }

      if (this.kind == 6) {
         // Beam: the position is passed already in fixed point
         this.posX = x;
         this.posY = y;
         this.params = new int[4];
         // Initial drawn trail length in pixels; updateBeam lengthens and shortens it.
         this.params[0] = 24;
         this.params[1] = argA;    // direction
         this.params[2] = argB;
         // Screen x where the beam started, used by draw to shade the line by distance travelled.
         this.params[3] = x >> 8;  // starting screen x

         // Adds each ancestor's pixel x, turning the start x into a screen coordinate.
         for (Actor p = this.parent; p != null; p = p.parent) {
            this.params[3] += p.posX >> 8;
         }

         // From here on posX and posY are read relative to levelActor, whatever parent was passed
         // in.
         this.parent = GameScreen.instance.levelActor;
         notify = true;
         GameScreen.playSound(13);
      } else {
         // All other kinds take pixel coordinates and store them as 1/256 pixel values.
         this.posX = x << 8;
         this.posY = y << 8;

         switch (this.kind) {
            case 0:
               // Only an argB of 1 asks addActor to notify.
               notify = argB == 1;   break;
            case 2:
               // Adding 8 px and clearing the low 11 bits moves to the next 8 px tile boundary
               // below, then steps up 1 px. Example: y = 13 gives 3328 + 2048 = 5376, masked to
               // 4096, minus 256 = 3840, which is 15 px.
               this.posY = (this.posY + 2048 & ~2047) - 256;
               // Guard layout: [0] left and [1] right patrol limits in px, [2] wait ticks, [3]
               // patrol phase (1 = walk right), [4] phase tick counter, [5] dormant tick counter,
               // [6] hide deadline in seconds.
               this.params = new int[7];
               this.params[0] = argA;
               this.params[1] = argB;
               this.params[2] = argC;
               this.params[3] = 1;
               this.category = 50331651;
               // argD 1 starts the guard dormant (action 11, state 22) until an alert wakes it.
               if (argD == 1) {
                  this.setAction(11);
                  this.state = 22;
               } else {
                  this.state = 17;
               }
               // With difficulty 0 a single hit of 1 leaves hp at -1 and kills the guard; with
               // difficulty 2 it survives two hits and dies on the third.
               this.hp = GameScreen.instance.difficulty;
               break;
            case 3:
               this.category = 1;
               // Sentry layout: [0] and [1] watch lengths for the two facings, [2] phase 0 to 3,
               // [3] phase tick counter, [4] shots left, [5] firing tick counter.
               this.params = new int[6];
               // On difficulty 0 both watch phases last 10 ticks longer, giving the player more
               // time between turns.
               this.params[0] = argA + (GameScreen.instance.difficulty == 0 ? 10 : 0);
               this.params[1] = argB + (GameScreen.instance.difficulty == 0 ? 10 : 0);
               this.hp = 1;
               break;
            case 5:
               // [0] is the id used to find saved state, [1] is the restored value, [2] latches
               // the first update, and [3] is the push side.
               this.params = new int[4];
               this.params[0] = argA;
               this.category = 16777217;

               // The loop does not stop at a match, so the last of the six saved pairs with this
               // id wins; with no match [1] stays 0.
               for (int i = 0; i < 6; i++) {
                  if (GameScreen.instance.doorStates[i * 2] == argA) {
                     this.params[1] = GameScreen.instance.doorStates[i * 2 + 1];
                  }
               }
               break;
            case 7:
               this.params = new int[4];
               // Zone layout: [0] and [1] are the far corner in fixed point, with posX and posY as
               // the near corner; [2] is the trigger id and [3] marks a one-shot zone.
               this.params[0] = argA << 8;
               this.params[1] = argB << 8;
               this.params[2] = argC;
               // A trigger id of 500 always makes the zone repeatable, whatever argD says.
               this.params[3] = argC == 500 ? 0 : argD;
               break;
            case 8:
               // Checkpoint layout: [0] and [1] far corner, [2] and [3] respawn point in px, [4]
               // latch set while the target is inside.
               this.params = new int[5];
               this.params[0] = argA << 8;
               this.params[1] = argB << 8;
               this.params[2] = argC;
               this.params[3] = argD;
               this.params[4] = 0;
               break;
            case 9:
               // State 30 has no handler, so this effect is driven only by updateExpiring and its
               // animation.
               this.state = 30;
               notify = true;
               this.params = new int[1];
               this.params[0] = 0;
               if (argA == 1) {
                  this.flags |= 1;
               }
               this.flags |= 32;
               break;
            case 10:
               // [0] to [2] are handed to each spawned guard as its patrol limits and wait; action
               // 1 is the idle action the spawner waits in.
               this.params = new int[3];
               this.params[0] = argA;
               this.params[1] = argB;
               this.params[2] = argC;
               this.setAction(1);
               break;
            case 11:
               // Slider layout: [0] left and [1] right limits in px, [2] phase 0 to 3, which is
               // also used as the action.
               this.params = new int[3];
               this.params[0] = argA;
               this.params[1] = argB;
               break;
            case 13:
               // Lift layout: [0] top y and [1] bottom y in px, [2] id for saved state, [3] phase,
               // [4] value carried through checkpoints.
               this.params = new int[5];
               this.params[0] = argA;
               this.params[1] = argB;
               this.params[2] = argC;

               // Restores y and [4] from the saved triples whose first entry equals the id; as
               // with doors, the last match wins.
               for (int i = 0; i < 6; i++) {
                  if (GameScreen.instance.objectStates[i * 3] == argC) {
                     this.posY = GameScreen.instance.objectStates[i * 3 + 1] << 8;
                     this.params[4] = GameScreen.instance.objectStates[i * 3 + 2];
                  }
               }

               // A lift restored at its bottom limit starts in phase 3, the bottom wait, instead
               // of phase 0 at the top.
               if (this.posY >> 8 == argB) {
                  this.params[3] = 3;
               }

               this.category = 33554432;
               this.setAction(1);
               break;
            case 16:
               // Snaps x down to its 8 px tile and moves 3 px in. Example: x = 21 px gives 5376,
               // masked to 4096, plus 768 = 4864, which is 19 px.
               this.posX &= ~2047;
               this.posX += 768;
               this.setAction(1);
               break;
            case 17:
               // Sensor layout: [0] top and [1] bottom y in px, [2] pause ticks, [3] exposure, [4]
               // patrol phase, [5] pause counter, [6] shot counter, [7] and [8] sensor span in
               // screen px.
               this.params = new int[9];
               this.params[0] = argA;
               this.params[1] = argB;
               this.params[2] = argC;
               if (argD == 1) {
                  this.flags |= 1;
               }
               break;
            case 18:
               // Switch layout: [0] trigger id (-1 disables it), [1] used flag restored from saved
               // state, [2] cooldown ticks, [3] prompt state 0 to 2.
               this.params = new int[4];
               this.params[0] = argA;
               this.params[1] = 0;

               // At each index objectStates is checked before doorStates, and the first match of
               // either ends the search.
               for (int i = 0; i < 6; i++) {
                  if (GameScreen.instance.objectStates[i * 3] == argA) {
                     this.params[1] = GameScreen.instance.objectStates[i * 3 + 2];
                     break;
                  }

                  if (GameScreen.instance.doorStates[i * 2] == argA) {
                     this.params[1] = GameScreen.instance.doorStates[i * 2 + 1];
                     break;
                  }
               }
               break;
            case 20:
               // argA chooses the displayed action and [0] is the trigger fired when the player
               // touches it.
               this.setAction(argA);
               this.params = new int[1];
               this.params[0] = argB;
         }
      }

      // Every kind reaches this call, including kinds with no case above, so every full
      // construction adds the actor to the game.
      GameScreen.instance.addActor(this, notify);
   }

   /**
    * Kinds 0 and 12, and any other kind without a case here, have no per-tick behaviour and are
    * only drawn.
    */
   void update() {
      switch (this.kind) {
         case 2:
            this.updateGuard();   break;
         case 3:
            this.updateFiring();   break;
         case 5:
            this.pushPlayer();   break;
         case 6:
            this.updateBeam();   break;
         case 7:
            this.updateZone();   break;
         case 8:
            this.saveCheckpoint();   break;
         case 9:
            this.updateExpiring();   break;
         case 10:
            this.updateSpawner();   break;
         case 11:
            this.updateSliding();   break;
         case 13:
            this.updateHitPlayer();   break;
         case 16:
            this.updateTrap();   break;
         case 17:
            this.updateAmbush();   break;
         case 18:
            this.updateProximity();   break;
         case 20:
            this.updateReturn();   break;
      }
   }

   /**
    * Guard states: 10 recovers from a hit, 17 patrols, 18 suspects, 19 shoots, 20 hides, 21 looks
    * around and 22 is dormant. Any other state, such as 30 after death, does nothing.
    */
   void updateGuard() {
      switch (this.state) {
         case 10:
            this.updateSettle();     break;
         case 17:
            this.updatePatrolChase();   break;
         case 18:
            this.updateWait();   break;
         case 19:
            this.updateBlast();     break;
         case 20:
            this.updateHide();   break;
         case 21:
            this.updateSpawnTimer();   break;
         case 22:
            this.updateDormant();
      }
   }

   /**
    * A sentry cycles through phases 0 to 3 in state 31: turn, watch facing lower x, turn, watch
    * facing higher x. Seeing the player switches to firing state 35, and a hit moves it through 36
    * to the idle state 30.
    */
   void updateFiring() {
      switch (this.state) {
         case 31:
            switch (this.params[2]) {
               // Phases 0 and 2 play the turn action 2 and move on once its last frame finishes.
               case 0:
                  this.setAction(2);
                  if (this.isAnimationDone()) {
                     this.params[3] = 0;
                     this.params[2] = 1;
                  }
                  break;
               case 1:
                  // Phase 1 faces lower x; the sight check below uses this facing.
                  this.flags |= 1;
                  this.setAction(0);
                  int limit = this.params[0];
                  // Both phase lengths are halved while Sam's alertTimer is non-zero.
                  if (GameScreen.instance.sam.alertTimer != 0) {
                     limit /= 2;
                  }

                  // The test comes before the increment, so a phase lasts limit + 1 ticks.
                  // Example: params[0] = 20 gives 21 ticks, or 11 while alerted.
                  if (this.params[3] >= limit) {
                     this.params[2] = 2;
                  }

                  ++this.params[3];
                  if (this.isPathClear(this.posY - 768)) {
                     this.state = 35;
                     this.params[4] = 10;
                     this.params[3] = 0;
                  }
                  break;
               case 2:
                  this.setAction(2);
                  if (this.isAnimationDone()) {
                     this.params[3] = 0;
                     this.params[2] = 3;
                  }
                  break;
               case 3:
                  // Clearing bit 1 faces the sentry toward higher x for phase 3.
                  this.flags &= -2;
                  this.setAction(0);
                  limit = this.params[1];
                  if (GameScreen.instance.sam.alertTimer != 0) {
                     limit /= 2;
                  }

                  if (this.params[3] >= limit) {
                     this.params[2] = 0;
                  }

                  ++this.params[3];
                  if (this.isPathClear(this.posY - 768)) {
                     this.state = 35;
                     this.params[4] = 10;
                     this.params[3] = 0;
                  }
            }
            break;
         case 35:
            this.setAction(1);
            int offset;
            ++this.params[5];
            // fire only on every other tick, cycling through four heights
            switch(this.params[5] - 1 & 7) {
               case 0:
                  offset = 1280;   break;
               case 2:
                  offset = 512;    break;
               case 4:
                  offset = 768;    break;
               case 6:
                  offset = 256;    break;
               default:
                  return;
            }

            // The beam starts 16 px ahead on the facing side. argA carries the facing as the
            // beam's direction, and argB 1 marks it as a shot that can hit the player; spriteId -1
            // stores this sentry as the beam's target.
            new Actor((byte) 6, -1, GameScreen.instance.levelActor, this, this.posX + ((this.flags & 1) != 0 ? -4096 : 4096), this.posY - offset, this.flags & 1, 1, 0, 0);
            GameScreen.instance.sam.alertTimer = 155;
            ++GameScreen.stats[3];
            // Only firing ticks decrement the shot count, so 10 shots span about 20 ticks before
            // the sentry returns to watching.
            --this.params[4];
            if (this.params[4] == 0) {
               this.state = 31;
            }
            break;
         // Reached after takeDamage; state 30 has no case, so the sentry stops acting after
         // showing action 3.
         case 36:
            this.setAction(3);
            this.state = 30;
      }
   }

   /**
    * Returns whether the player is seen along the horizontal line lineY. The line must cross the
    * player's vertical bounds, pass the kind's distance rules, and have no blocked tile between
    * the actor and the player.
    */
   boolean isPathClear(int lineY) {
      if (GameScreen.instance.sam.state == 12) {
         return false;
      }

      int[] bounds = GameScreen.instance.sam.getBounds();
      // The line must lie within the player's top and bottom edges; otherwise the player is not
      // seen at all.
      if (bounds[1] <= lineY && bounds[3] >= lineY) {
         int dist;
         checkRange: {
            // Sentries measure to the player's centre with no upper range limit, but the centre
            // must be at least 4 px ahead on the facing side.
            if (this.kind == 3) {
               int mid = (bounds[0] + bounds[2]) / 2;
               if ((this.flags & 1) != 0) {
                  dist = this.posX - mid;
               } else {
                  dist = mid - this.posX;
               }

               if (dist < 1024) {
                  return false;
               }
            } else {
               // Other kinds measure to the player's near edge on the facing side; a negative
               // distance means the player is behind.
               if ((this.flags & 1) != 0) {
                  dist = this.posX - bounds[2];
               } else {
                  dist = bounds[0] - this.posX;
               }

               if (dist < 0) {
                  return false;
               }

               // Within 4 px, a player who acted this tick is seen regardless of lightLevel, and no
               // wall check is made.
               if (dist < 1024 && GameScreen.instance.sam.actedThisTick) {
                  return true;
               }

               // lower values fall through to the shorter range limits
               switch (GameScreen.instance.sam.lightLevel) {
                  case 0:
                     return false;
                  // Case 1 falls into case 2, so lightLevel 1 must pass the 25 px and 50 px limits
                  // and then the 75 px limit below. A value of 3 faces only the 75 px limit, and
                  // any value above 3 skips every range limit.
                  case 1:
                     if (dist > 6400) {
                        return false;
                     }
                  case 2:
                     if (dist > 12800) {
                        return false;
                     }
                     break;
                  case 3:
                     break;
                  default:
                     break checkRange;
               }

               if (dist > 19200) {
                  return false;
               }
            }
         }

         // Number of 8 px cells to scan, rounded up. Example: dist = 5000 is 19 px, and (19 + 7)
         // >> 3 = 3 cells, starting with the actor's own tile.
         int cells = (dist >> 8) + 7 >> 3;
         // Facing higher x scans tiles to the right of the actor's tile; the loop below handles
         // facing lower x by scanning to the left.
         if ((this.flags & 1) == 0) {
            for (int k = 0; k < cells; ++k) {
               if (Player2.isBlocked(GameScreen.instance.tileAt((this.posX >> 11) + k, lineY >> 11))) {
                  return false;
               }
            }

            return true;
         }

         for (int k = 0; k < cells; ++k) {
            if (Player2.isBlocked(GameScreen.instance.tileAt((this.posX >> 11) - k, lineY >> 11))) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Pushes the player out of this actor's box while its animation runs. Vertical overlap is
    * required, and the push side comes from where the player stood on the previous update.
    */
   void pushPlayer() {
      // params[2] only latches that the first update has run; the side set here is recomputed
      // again at the end of the same call.
      if (this.params[2] == 0) {
         if (GameScreen.instance.sam.posX > this.posX) {
            this.params[3] = 1;
         } else {
            this.params[3] = 0;
         }

         this.params[2] = 1;
      }

      // With a saved value of 0 the frame is held at 0 each tick, so the push only happens while
      // that frame is not the finished last frame.
      if (this.params[1] == 0) {
         this.frame = 0;
      }

      if (!this.isAnimationDone()) {
         int[] bounds = this.getBounds();
         int[] playerBounds = GameScreen.instance.sam.getBounds();
         if (bounds[1] <= playerBounds[3] && bounds[3] >= playerBounds[1]) {
            if (this.params[3] != 0) {
               if (bounds[2] > playerBounds[0]) {
                  // Moves the player right by the overlap. Example: our right edge at 10240 and
                  // the player's left edge at 9728 moves the player 512 units, which is 2 px.
                  GameScreen.instance.sam.posX += bounds[2] - playerBounds[0];
               }
            } else if (bounds[0] < playerBounds[2]) {
               GameScreen.instance.sam.posX += bounds[0] - playerBounds[2];
            }
         }
      }

      // The side for the next update: 1 when the player is to the right of posX.
      if (GameScreen.instance.sam.posX > this.posX) {
         this.params[3] = 1;
      } else {
         this.params[3] = 0;
      }

   }

   /**
    * Moves the beam head in 8 px steps each tick, testing the player, visible actors and walls at
    * each step. A hit stops it in state 32, and the next tick replaces it with a spark. params[0]
    * is the trail length that draw renders behind the head.
    */
   void updateBeam() {
      int cx = this.posX >> 8;
      int cy = this.posY >> 8;
      int range = this.params[0];
      Actor ancestor = this.parent;
      switch (this.state) {
         case 31:
            for (; ancestor != null; ancestor = ancestor.parent) {
               cx += ancestor.posX >> 8;
               cy += ancestor.posY >> 8;
            }

            int edge = cx + (this.params[1] == 1 ? range : -range);
            // Player and beam are compared by 128 px screen cell; once the beam is not on the
            // player's screen it raises an alert and is removed.
            int pcx = GameScreen.instance.sam.posX >> 8 >> 7;
            int pcy = GameScreen.instance.sam.posY >> 8 >> 7;
            if (pcx == this.posX >> 8 >> 7 && pcy == this.posY >> 8 >> 7) {
               if (this.params[1] == 1) {
                  // Direction 1 travels toward lower x. The head first steps back one tile so that
                  // the first of the five steps below re-tests the current tile.
                  this.posX += 2048;
               } else {
                  this.posX -= 2048;
               }

               // The trail shrinks by 2 here and grows by 2 per step, so five clear steps move the
               // head 32 px and lengthen the trail by 8 px per tick.
               range -= 2;
               int[] box = GameScreen.instance.sam.getBounds();
               // Widens the player's box to at least 8 px, alternating left and right, so an 8 px
               // step cannot jump past it. Example: a width of 1280 grows to 1536, 1792 and then
               // 2048.
               while (box[2] - box[0] < 2048) {
                  box[0] -= 256;
                  if (box[2] - box[0] < 2048) {
                     box[2] += 256;
                  }
               }

               for (int step = 0; step < 5; ++step) {
                  // Only beams created with argB 1 can hit the player.
                  if (this.params[2] == 1 && box[0] <= this.posX && box[2] > this.posX && box[1] <= this.posY && box[3] > this.posY) {
                     this.state = 32;
                     GameScreen.instance.sam.takeDamage(1);
                     this.alertNeighbors(GameScreen.instance.sam);
                     // Steps not taken are removed from the trail. A hit on step 0 cuts 32 px, and
                     // a trail under 8 px drops to 0.
                     range -= (4 - step) * 8;
                     if (range < 8) {
                        range = 0;
                     }

                     this.params[0] = range;
                     return;
                  }

                  for (int k = 0; k < 5; ++k) {
                     if (GameScreen.instance.visibleActors[k] != null) {
                        Actor other = GameScreen.instance.visibleActors[k];
                        // Targets must be alive. For player-hostile beams, direction 1 only hits
                        // actors with facing bit 1 clear and direction 0 only those with it set.
                        // Actors of category 16777217 are only hit while their animation is
                        // unfinished.
                        if (other.hp >= 0 && (this.params[2] != 1 || (this.params[1] != 1 || (other.flags & 1) == 0) && (this.params[1] != 0 || (other.flags & 1) != 0)) && (other.category != 16777217 || !other.isAnimationDone())) {
                           int[] otherBox = other.getBounds();
                           if (otherBox[0] <= this.posX && otherBox[2] > this.posX && otherBox[1] <= this.posY && otherBox[3] > this.posY) {
                              // Sets the hit actor's facing bit to the side the beam came from:
                              // direction 0 travels toward higher x, so the actor turns toward
                              // lower x.
                              if (this.params[1] == 0) {
                                 other.flags |= 1;
                              } else {
                                 other.flags &= -2;
                              }

                              other.takeDamage(1);
                              // takeDamage has already counted this kill in stats[1].
                              // A params[2] == 1 beam takes that count back.
                              if (other.category == 50331651 && other.hp < 0 && this.params[2] == 1) {
                                 --GameScreen.stats[1];
                              }

                              this.alertNeighbors(other);
                              this.state = 32;
                              range -= (4 - step) * 8;
                              if (range < 8) {
                                 range = 0;
                              }

                              this.params[0] = range;
                              return;
                           }
                        }
                     }
                  }

                  // A wall stops the head. Adding 7 px before clearing the low 11 bits puts a
                  // direction 1 head on the wall tile's edge toward higher x, the face it reached.
                  if (GameScreen.isWallTile(GameScreen.instance.tileAt(this.posX >> 11, this.posY >> 11))) {
                     if (this.params[1] == 1) {
                        this.posX += 1792;
                     }

                     this.posX &= -2048;
                     this.state = 32;
                     this.alertNeighbors((Actor) null);
                     range -= (4 - step) * 8;
                     if (range < 8) {
                        range = 0;
                     }

                     this.params[0] = range;
                     return;
                  }

                  // The step moves the head away from the start: toward lower x for direction 1,
                  // toward higher x for direction 0.
                  if (this.params[1] == 1) {
                     this.posX -= 2048;
                  } else {
                     this.posX += 2048;
                  }

                  range += 2;
               }
               break;
            }

            // Reached when the beam is not on the player's screen. Neighbours are alerted with
            // nothing excluded except the shooter, and the beam is removed.
            this.alertNeighbors((Actor) null);
            GameScreen.instance.delActor(this);
            return;
         case 32:
            // cx and cy are not shifted by ancestors in this state, so the spark is placed at the
            // head relative to levelActor; the direction sets the spark's mirror flag.
            GameScreen.instance.delActor(this);
            Actor spark = new Actor((byte) 9, 5, GameScreen.instance.levelActor, null, cx, cy, this.params[1], 0, 0, 0);
      }

      // The five-step loop ends here without a hit, and the grown trail is stored for draw.
      this.params[0] = range;
   }

   /**
    * Fires trigger params[2] every tick that the target's box overlaps the rectangle from (posX,
    * posY) to (params[0], params[1]); touching edges count.
    */
   void updateZone() {
      int[] box = new int[4];
      int[] targetBounds = this.target.getBounds();
      // The overlap is the intersection of the two boxes; it is non-empty when the left side does
      // not exceed the right and the top does not exceed the bottom.
      box[0] = targetBounds[0] > this.posX ? targetBounds[0] : this.posX;
      box[1] = targetBounds[1] > this.posY ? targetBounds[1] : this.posY;
      box[2] = targetBounds[2] < this.params[0] ? targetBounds[2] : this.params[0];
      box[3] = targetBounds[3] < this.params[1] ? targetBounds[3] : this.params[1];
      // A one-shot zone removes itself before firing, so onTrigger still runs once for it.
      if (box[0] <= box[2] && box[1] <= box[3]) {
         if (this.params[3] == 1) {
            GameScreen.instance.delActor(this);
         }

         GameScreen.instance.onTrigger(this.params[2]);
      }
   }

   /**
    * Saves the respawn point and progress the first tick the target is inside the rectangle.
    * params[4] latches while it stays inside, so re-entering after leaving saves again.
    */
   void saveCheckpoint() {
      int[] box = new int[4];
      int[] targetBounds = this.target.getBounds();
      box[0] = targetBounds[0] > this.posX ? targetBounds[0] : this.posX;
      box[1] = targetBounds[1] > this.posY ? targetBounds[1] : this.posY;
      box[2] = targetBounds[2] < this.params[0] ? targetBounds[2] : this.params[0];
      box[3] = targetBounds[3] < this.params[1] ? targetBounds[3] : this.params[1];
      if (box[0] <= box[2] && box[1] <= box[3]) {
         if (this.params[4] == 1) {
            return;
         }

         this.params[4] = 1;
         GameScreen.instance.spawnX = this.params[2] << 8;
         GameScreen.instance.spawnY = this.params[3] << 8;
         // Only the facing bit of the player is kept for the respawn.
         GameScreen.instance.savedSamFlags = GameScreen.instance.sam.flags & 1;

         for (int i = 0; i < 6; ++i) {
            GameScreen.instance.savedStats[i] = GameScreen.stats[i];
         }

         for (int i = 0; i < 3; ++i) {
            GameScreen.instance.savedObjectives[i] = GameScreen.instance.objectives[i];
         }

         int triggerCount = 0;
         int spawnCount = 0;

         // Scans all 64 actor slots. Lifts (category 33554432) are stored as id, y and value
         // triples in objectStates, and actors of category 16777217 as id and value pairs in
         // doorStates. The kind 13 and kind 5 constructors read these back by id.
         for (int i = 0; i < 64; ++i) {
            if (GameScreen.instance.actors[i] != null) {
               if (GameScreen.instance.actors[i].category == 33554432) {
                  Actor ac = GameScreen.instance.actors[i];
                  GameScreen.instance.objectStates[triggerCount * 3 + 0] = (short) ac.params[2];
                  GameScreen.instance.objectStates[triggerCount * 3 + 1] = (short) (ac.posY >> 8);
                  GameScreen.instance.objectStates[triggerCount * 3 + 2] = (short) ac.params[4];
                  ++triggerCount;
               } else if (GameScreen.instance.actors[i].category == 16777217) {
                  Actor ac = GameScreen.instance.actors[i];
                  GameScreen.instance.doorStates[spawnCount * 2 + 0] = (short) ac.params[0];
                  GameScreen.instance.doorStates[spawnCount * 2 + 1] = (short) ac.params[1];
                  ++spawnCount;
               }
            }
         }

      } else {
         // Leaving the rectangle clears the latch so the checkpoint can save again.
         this.params[4] = 0;
      }
   }

   /**
    * Removal takes two updates: the first sees the finished animation and sets the latch, and the
    * next removes the actor, so the last frame stays visible for one more tick.
    */
   void updateExpiring() {
      if (this.params[0] != 0) {
         GameScreen.instance.delActor(this);
      } else if (this.isAnimationDone()) {
         this.params[0] = 1;
      }
   }

   /**
    * State 31 with action 1 waits; action 0 plays the opening, creating a guard on the frame's
    * event, and then the spawner cools down in state 32 until the alert level falls.
    */
   void updateSpawner() {
      switch (this.state) {
         case 31:
            if (this.action == 1) {
               try {
                  // The spawner reopens only when alertTimer is exactly 154 and the previous spawn
                  // is absent or dead. A dead spawn is removed and its visible slot cleared first.
                  if (GameScreen.instance.sam.alertTimer == 154 && (this.target == null || this.target.hp < 0)) {
                     if (this.target != null && this.target.hp < 0) {
                        GameScreen.instance.delActor(this.target);

                        for (int i = 0; i < 5; ++i) {
                           if (this.target == GameScreen.instance.visibleActors[i]) {
                              GameScreen.instance.visibleActors[i] = null;
                           }
                        }

                        this.target = null;
                     }

                     this.setAction(0);
                  }
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            } else {
               // Any event code other than 255 spawns a patrolling guard at the spawner's position
               // with the spawner's limits and wait.
               if (this.getFrameCode() != 255) {
                  this.target = new Actor((byte) 2, 8, this.parent, null, this.posX >> 8, this.posY >> 8, this.params[0], this.params[1], this.params[2], 0);

                  // The guard takes the first free slot of the 5 visibleActors; with none free it
                  // still exists but is not in that list.
                  for (int i = 0; i < 5; ++i) {
                     if (GameScreen.instance.visibleActors[i] == null) {
                        GameScreen.instance.visibleActors[i] = this.target;
                        break;
                     }
                  }
               }

               // After the opening ends, the spawner returns to action 1 and starts its cooldown.
               if (this.isAnimationDone()) {
                  this.setAction(1);
                  this.state = 32;
               }
            }
            break;
         case 32:
            // It returns to spawning once alertTimer drops below 38 on difficulty 0, or below 77
            // otherwise.
            if (GameScreen.instance.sam.alertTimer < (GameScreen.instance.difficulty == 0 ? 38 : 77)) {
               this.state = 31;
            }

            if (GameScreen.instance.sam.alertTimer != 0)
            {
            }
      }

   }

   /**
    * State 31 cycles the phases: 0 slides left 1 px per tick to params[0], 1 plays its action to
    * the end, 2 slides right to params[1], and 3 plays its action. Touching the player raises an
    * alert.
    */
   void updateSliding() {
      switch (this.state) {
         case 31: {
            this.setAction(this.params[2]);
            switch (this.params[2]) {
               case 0:
                  this.posX -= 256;
                  if (this.posX > this.params[0] << 8) {
                     break;
                  }

                  this.posX = this.params[0] << 8;
                  this.params[2] = 1;
                  break;
               case 1:
                  if (!this.isAnimationDone()) {
                     break;
                  }

                  this.params[2] = 2;
                  break;
               case 2:
                  this.posX += 256;
                  if (this.posX < this.params[1] << 8) {
                     break;
                  }

                  this.posX = this.params[1] << 8;
                  this.params[2] = 3;
                  break;
               case 3:
                  if (!this.isAnimationDone()) {
                     break;
                  }

                  this.params[2] = 0;
            }

            // The hit box stretches from the current box to the limit it is moving toward or
            // resting at: the left limit in phases 0 and 1, the right limit in phases 2 and 3.
            int[] box = this.getBounds();
            if (this.params[2] < 2) {
               box[0] = this.params[0] << 8;
            } else {
               box[2] = this.params[1] << 8;
            }

            if (GameScreen.collision(box, GameScreen.instance.sam.getBounds())) {
               // The spark and the counter bump happen only when alertTimer was 0 before this hit.
               if (GameScreen.instance.sam.alertTimer == 0) {
                  (new Actor((byte) 9, 5, this.parent, null, this.posX >> 8, this.posY >> 8, 0, 0, 0, 0)).setAction(5);
               }

               if (GameScreen.instance.sam.alertTimer == 0) {
                  ++GameScreen.stats[3];
               }

               GameScreen.instance.sam.alertTimer = 155;
            }
            break;
         }
         // State 32 covers the whole span with action 4 and returns to 31 as soon as the player is
         // outside it.
         case 32: {
            this.setAction(4);
            int[] box = this.getBounds();
            box[0] = this.params[0] << 8;
            box[2] = this.params[1] << 8;
            if (GameScreen.collision(box, GameScreen.instance.sam.getBounds())) {
               if (GameScreen.instance.sam.alertTimer == 0) {
                  GameScreen.instance.sam.alertTimer = 155;
                  ++GameScreen.stats[3];
               }
            } else {
               this.state = 31;
            }
         }
      }

   }

   /**
    * Lift: carries the player while they stand within 24 px to its right and within 8 px
    * vertically. It judges fall damage on landing and moves between params[0] and params[1]
    * through phases 0 to 5.
    */
   void updateHitPlayer() {
      int hit = 0;
      if (this.posX <= GameScreen.instance.sam.posX &&
              this.posX + 6144 >= GameScreen.instance.sam.posX &&
              this.posY - 2048 <= GameScreen.instance.sam.posY &&
              this.posY + 2048 >= GameScreen.instance.sam.posY) {
         // Standing on the lift sets bit 8 of moveFlags and zeroes the player's hitTimer every
         // tick they are in range.
         GameScreen.instance.sam.moveFlags |= 8;
         GameScreen.instance.sam.hitTimer = 0;
         hit = 1;
         if ((GameScreen.instance.sam.moveFlags & 16) != 0) {
            GameScreen.instance.sam.moveFlags &= -17;
            // drop is the fall height in 8-pixel cells. Twelve or more cells gives action 25 and
            // state 16, and 8 to 11 cells costs 1 hp. moveFlags bit 16 is cleared, so each landing is
            // judged once.
            int drop = GameScreen.instance.sam.posY - GameScreen.instance.sam.fallStartY >> 11;
            if (drop > 11) {
               GameScreen.instance.sam.setAction(25);
               GameScreen.instance.sam.state = 16;
               return;
            }

            if (drop > 7) {
               if (GameScreen.instance.sam.takeDamage(1)) {
                  GameScreen.instance.sam.setAction(14);
                  GameScreen.instance.sam.state = 10;
               }

               return;
            }
         }
      }

      // Phases: 0 waits at the top, 1 descends, 2 waits at the bottom for the player to step off,
      // 3 waits at the bottom, 4 ascends and 5 waits at the top for the player to step off.
      switch (this.params[3]) {
         // The player must stand still (state 0) in the middle band, 12 to 20 px right of posX;
         // state 15 is held during the ride.
         case 0:
            if (hit != 0 && GameScreen.instance.sam.state == 0) {
               if (this.posX + 3072 <= GameScreen.instance.sam.posX &&
                       this.posX + 5120 >= GameScreen.instance.sam.posX) {
                  GameScreen.instance.sam.state = 15;
                  this.params[3] = 1;
               }
            }
            break;
         // Descends 4 px per tick; flag 32 is set while moving and cleared in the waiting phases.
         case 1:
            this.flags |= 32;
            this.posY += 1024;
            if (this.posY < this.params[1] << 8) {
               break;
            }

            // On arrival a riding player returns to state 0, unless they are in state 16.
            if (hit != 0) {
               if (GameScreen.instance.sam.state != 16) {
                  GameScreen.instance.sam.state = 0;
               }
            }

            this.posY = this.params[1] << 8;
            this.params[3] = 2;
            break;
         // Stays in phase 2 until the player leaves the lift, so a ride cannot start again at
         // once.
         case 2:
            this.flags &= -33;
            if (hit == 0) {
               this.params[3] = 3;
            }
            break;
         // Same start rule as phase 0, for the trip up from the bottom.
         case 3:
            if (hit != 0 && GameScreen.instance.sam.state == 0) {
               if (this.posX + 3072 <= GameScreen.instance.sam.posX &&
                       this.posX + 5120 >= GameScreen.instance.sam.posX) {
                  GameScreen.instance.sam.state = 15;
                  this.params[3] = 4;
               }
            }
            break;
         // Ascends 4 px per tick and stops exactly at params[0].
         case 4:
            this.flags |= 32;
            this.posY -= 1024;
            if (this.posY >= this.params[0] << 8) {
               break;
            }

            if (hit != 0) {
               if (GameScreen.instance.sam.state != 16) {
                  GameScreen.instance.sam.state = 0;
               }
            }

            this.posY = this.params[0] << 8;
            this.params[3] = 5;
            break;
         case 5:
            this.flags &= -33;
            if (hit == 0) {
               this.params[3] = 0;
            }
      }

      // Pins the player's y to the lift each tick they are on it, after the lift has moved.
      if (hit != 0) {
         GameScreen.instance.sam.posY = this.posY;
      }

   }

   /**
    * State 31 waits until the player is near, then state 32 plays the trap animation, holds its
    * final frame and strikes once when the player's box contains the trap's position. After
    * striking, the trap removes itself.
    */
   void updateTrap() {
      switch (this.state) {
         case 31:
            // Arming window: player x between 16 px left and 24 px right of the trap, and y within
            // 32 px.
            if (GameScreen.instance.sam.posX < this.posX + 6144 &&
                    GameScreen.instance.sam.posX > this.posX - 4096 &&
                    GameScreen.instance.sam.posY < this.posY + 8192 &&
                    GameScreen.instance.sam.posY > this.posY - 8192) {
               this.setAction(0);
               this.state = 32;
            }
            break;
         case 32:
            // After the animation finishes the frame is forced to 2.
            if (this.isAnimationDone()) {
               this.frame = 2;
            }

            // A player in state 0 has the box widened by 3 px left and 2 px right, so standing
            // still near the trap is caught more easily.
            int[] box = GameScreen.instance.sam.getBounds();
            if (GameScreen.instance.sam.state == 0) {
               box[0] -= 768;
               box[2] += 512;
            }

            if (box[0] <= this.posX &&
                    box[2] > this.posX &&
                    box[1] <= this.posY &&
                    box[3] > this.posY) {
               int cx = this.posX >> 8;
               int cy = this.posY >> 8;
               // Difficulty 0 costs 2 hp; other difficulties cost 1000, which is meant to kill in
               // one strike.
               if (GameScreen.instance.difficulty == 0) {
                  GameScreen.instance.sam.takeDamage(2);
               } else {
                  GameScreen.instance.sam.takeDamage(1000);
               }

               // A killing strike throws the player away from the trap at 3 px per tick, facing
               // back toward it.
               if (GameScreen.instance.sam.hp <= 0) {
                  GameScreen.instance.sam.setAction(37);
                  if (GameScreen.instance.sam.posX < this.posX) {
                     GameScreen.instance.sam.speedX = -768;
                     GameScreen.instance.sam.flags &= -2;
                  } else {
                     GameScreen.instance.sam.speedX = 768;
                     GameScreen.instance.sam.flags |= 1;
                  }

                  GameScreen.instance.sam.hitTimer = -2048;
               }

               GameScreen.playSound(12);
               (new Actor((byte) 9, 17, GameScreen.instance.levelActor, null, cx, cy, 0, 0, 0, 0)).setAction(1);
               // Removal follows the effect spawn, so the trap strikes only once.
               GameScreen.instance.delActor(this);
            }
      }

   }

   /**
    * Sensor patrol: moves up and down, drawing a sight line whose span computeBounds keeps in
    * params[7] and params[8]. Exposure builds while the player acts on that line; passing the
    * difficulty threshold fires a burst in state 35.
    */
   void updateAmbush() {
      switch (this.state) {
         case 31:
            boolean hit = GameScreen.instance.sam.actedThisTick;
            int[] bounds = GameScreen.instance.sam.getBounds();
            // The player is on the line when the line's y is within their vertical bounds and
            // their horizontal span, converted to screen px by adding the parent's x, overlaps
            // params[7] to params[8].
            if (hit &&
                    this.posY >= bounds[1] &&
                    this.posY < bounds[3] &&
                    this.params[7] < bounds[2] + this.parent.posX >> 8 &&
                    this.params[8] > bounds[0] + this.parent.posX >> 8) {
               hit = true;
            } else {
               hit = false;
            }

            // Exposure rises by 1 per tick, or by 2 while alertTimer is non-zero. Leaving the line
            // resets it, and any exposure freezes the patrol below.
            if (hit) {
               ++this.params[3];
               if (GameScreen.instance.sam.alertTimer != 0) {
                  ++this.params[3];
               }
            } else {
               this.params[3] = 0;
            }

            // The threshold is 4 on difficulty 0 and 2 otherwise. Example: on difficulty 1 during
            // an alert, one tick adds 2 and fires at once.
            if (this.params[3] >= (GameScreen.instance.difficulty == 0 ? 4 : 2) && hit) {
               this.state = 35;
               GameScreen.instance.sam.alertTimer = 155;
               ++GameScreen.stats[3];
            }

            // Any exposure freezes the patrol and skips computeBounds, so the line keeps its last
            // span.
            if (this.params[3] >= 1) {
               return;
            }

            // Phase 0 descends 2 px per tick to params[1], 1 pauses params[2] ticks, 2 rises to
            // params[0], and 3 pauses again.
            switch (this.params[4]) {
               case 0:
                  this.posY += 512;
                  if (this.posY < this.params[1] << 8) {
                     break;
                  }

                  this.posY = this.params[1] << 8;
                  this.params[4] = 1;
                  break;
               case 1:
                  ++this.params[5];
                  if (this.params[5] >= this.params[2]) {
                     this.params[5] = 0;
                     this.params[4] = 2;
                  }
                  break;
               case 2:
                  this.posY -= 512;
                  if (this.posY >= this.params[0] << 8) {
                     break;
                  }

                  this.posY = this.params[0] << 8;
                  this.params[4] = 3;
                  break;
               case 3:
                  ++this.params[5];
                  if (this.params[5] >= this.params[2]) {
                     this.params[5] = 0;
                     this.params[4] = 0;
                  }
            }

            // The span is recomputed after each patrol move, since walls and the player's position
            // along the line may have changed.
            this.computeBounds();
            break;
         case 35:
            // Shots fire only on ticks where params[6] is odd, 10 px to the facing side and 1 px
            // below; argB 1 makes them able to hit the player.
            if ((this.params[6] & 1) != 0) {
               if ((this.flags & 1) != 0) {
                  new Actor((byte) 6, -1, GameScreen.instance.levelActor, this, this.posX - 2560, this.posY + 256, 1, 1, 0, 0);
               } else {
                  new Actor((byte) 6, -1, GameScreen.instance.levelActor, this, this.posX + 2560, this.posY + 256, 0, 1, 0, 0);
               }
            }

            // The burst ends when params[6] reaches 5; from 0 that gives shots at counts 1 and 3.
            // The count is not reset here.
            ++this.params[6];
            if (this.params[6] >= 5) {
               this.state = 31;
            }
      }

   }

   // Computes the screen span of the sensor line (params[7]..params[8]),
   // stopping at walls and at the player.
   void computeBounds() {
      int rightX;
      int leftX;
      // Works in screen-local pixels (x & 127). Facing lower x, the span ends at the actor and
      // leftX starts at the tile edge below it, then steps left 8 px at a time until a solid tile
      // or the screen edge. Example: x = 45 gives leftX = 48 - 8 = 40.
      if ((this.flags & 1) != 0) {
         rightX = this.posX >> 8 & 127;
         leftX = (rightX + 7) / 8 * 8 - 8;

         // scanX starts one tile before the actor inside its 128 px screen; the loop has no body
         // and only advances leftX and scanX.
         for (int scanX = (this.posX & -32768) + (rightX << 8) - 2048;
              leftX > 0 && !GameScreen.isSolidTile(GameScreen.instance.tileAt(scanX >> 11, this.posY >> 11));
              scanX -= 2048, leftX -= 8) {
         }

         // Trims the ends so the line stops short of the wall and the actor's own sprite.
         leftX -= 4;
         rightX -= 14;
      } else {
         // Facing higher x, the span starts at the actor and rightX is rounded up to a multiple of
         // 8, then extended until a solid tile or x 128. Example: x = 45 gives rightX = 48.
         leftX = this.posX >> 8 & 127;
         rightX = (leftX + 7) / 8 * 8;

         for (int scanX = (this.posX & -32768) + (leftX << 8) + 2048;
              rightX < 128 && !GameScreen.isSolidTile(GameScreen.instance.tileAt(scanX >> 11, this.posY >> 11));
              scanX += 2048, rightX += 8) {
         }

         leftX += 5;
         rightX -= 5;
      }

      // When the player is on the line, their box is shifted by the parent's x less 4 px and
      // converted to screen pixels, so the line can be cut at them.
      int[] box = GameScreen.instance.sam.getBounds();
      if (box[1] <= this.posY && box[3] > this.posY) {
         box[0] += this.parent.posX - 1024;
         box[2] += this.parent.posX - 1024;
         box[0] >>= 8;
         box[2] >>= 8;
         if ((this.flags & 1) != 0) {
            if (box[0] > leftX && box[0] <= rightX) {
               // The line ends at the middle of the part of the player that it overlaps. Example:
               // player 60 to 70 and span 20 to 80 give leftX = 65.
               leftX = (box[0] + (box[2] < rightX ? box[2] : rightX)) / 2;
            }
         } else if (box[0] < rightX && box[2] > leftX) {
            rightX = ((box[0] > leftX ? box[0] : leftX) + box[2]) / 2;
         }
      }
      // updateAmbush reads these bounds for detection, and draw uses them for the line.
      this.params[7] = leftX;
      this.params[8] = rightX;
   }

   /**
    * Switch: while the player stands 1 to 16 px to its right and within 8 px vertically, it shows
    * a prompt. A key press in the mask 65568 from player state 0, 1 or 2 fires the trigger and
    * starts a 20-tick cooldown.
    */
   void updateProximity() {
      if (this.params[2] != 0) {
         --this.params[2];
         // During the cooldown every flag except bit 4 is cleared and the player is not checked.
         this.flags &= 4;
      } else if (this.params[0] != -1 &&
              this.posX + 256 <= GameScreen.instance.sam.posX &&
              this.posX + 4096 >= GameScreen.instance.sam.posX &&
              this.posY - 2048 <= GameScreen.instance.sam.posY &&
              this.posY + 2048 >= GameScreen.instance.sam.posY) {
         if (this.params[3] == 0) {
            this.params[3] = 1;
         }

         // Once a key is pressed, params[3] stays 2 while the player remains in range, so the
         // prompt label is hidden until they leave.
         if ((GameScreen.keysJustPressed & 65568) != 0) {
            this.params[3] = 2;
            if (GameScreen.instance.sam.state == 0 ||
                    GameScreen.instance.sam.state == 1 ||
                    GameScreen.instance.sam.state == 2) {
               GameScreen.instance.sam.setAction(23);
               GameScreen.instance.sam.state = 10;
               GameScreen.instance.onTrigger(this.params[0]);
               this.params[1] = 1;
               this.params[2] = 20;
            }
         }
      } else {
         this.params[3] = 0;
      }
   }

   /**
    * Fires trigger params[0] and removes itself the first tick its box overlaps the player's, so
    * it acts once.
    */
   void updateReturn() {
      if (GameScreen.collision(this.getBounds(), GameScreen.instance.sam.getBounds())) {
         GameScreen.instance.onTrigger(this.params[0]);
         GameScreen.instance.delActor(this);
      }
   }

   /**
    * Draws sprite kinds at their screen position and advances their animation, so finishing an
    * animation depends on draw being called. It also draws the sensor line for kind 17, the sight
    * line for kind 3 and the beam for kind 6.
    */
   void draw(Graphics graphics) {
      int x = this.posX >> 8;
      int y = this.posY >> 8;
      switch (this.kind) {
         case 0:
         case 2:
         case 3:
         case 5:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 16:
         case 17:
         case 18:
         case 20:
            // Flag bit 4 hides the sprite, but the animation still advances below.
            if ((this.flags & 4) == 0) {
               for (Actor ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
                  x += ancestor.posX >> 8;
                  y += ancestor.posY >> 8;
               }

               // rowData holds 4 bytes per frame: image index, duration in ticks, event tick and
               // event code. The image index times 6 locates the frame in frameData.
               int frameOffset = (this.animation.rowData[(this.animation.rowIndex[this.action * 2 + 1] + this.frame) * 4] & 255) * 6;
               frameOffset &= 4095;
               this.animation.drawFrame(graphics, frameOffset, x, y, this.flags);
            }

            // Advances when not paused (or when flag bit 16 allows it), when flag bit 8 is clear
            // and when the frame's duration is non-zero. A duration of 0 holds the frame.
            if ((!GameScreen.isPause || (this.flags & 16) != 0) && (this.flags & 8) == 0 &&
                    this.animation.rowData[(this.animation.rowIndex[this.action * 2 + 1] + this.frame) * 4 + 1] != 0) {
               ++this.frameTick;
               if ((this.animation.rowData[(this.animation.rowIndex[this.action * 2 + 1] + this.frame) * 4 + 1] & 255) <= this.frameTick) {
                  this.frameTick = 0;
                  ++this.frame;
                  // Wraps to frame 0 after the last frame, so animations loop until the code
                  // changes the action.
                  if (this.animation.rowIndex[this.action * 2] <= this.frame) {
                     this.frame = 0;
                  }
               }
            }

            // A switch in prompt state 1 asks the screen to show its label.
            if (this.kind == 18) {
               if (this.params[3] == 1) {
                  GameScreen.showLabel = true;
               }
            } else if (this.kind == 17) {
               // The sensor line is hidden during a burst. It is green normally, orange with
               // exposure or an active alert, and red once exposure passes the threshold.
               if (this.state != 35) {
                  int x2 = this.params[8] + 4;
                  int x1 = this.params[7];
                  int yp = this.posY >> 8 & 127;
                  graphics.setColor(65280);
                  if (this.params[3] > 0 || GameScreen.instance.sam.alertTimer != 0) {
                     graphics.setColor(16744448);
                  }

                  if (this.params[3] > (GameScreen.instance.difficulty == 0 ? 4 : 2)) {
                     graphics.setColor(16711680);
                  }

                  // The clip is a single 128 px row, so the line cannot spill onto other rows.
                  graphics.setClip(0, yp + 2, 128, 1);
                  graphics.drawLine(x1, yp + 2, x2, yp + 2);
               }
            } else if (this.kind == 3 && this.state == 31 &&
                    this.animation.rowIndex[this.action * 2] == 1) {
               // sight line, cut off at the first wall
               int cx = this.posX >> 8;
               int cy = this.posY >> 8;

               for (Actor ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
                  cx += ancestor.posX >> 8;
                  cy += ancestor.posY >> 8;
               }

               int beamRight;
               int beamLeft;
               // Facing lower x, the line starts 16 px left of the sentry, is floored to a
               // multiple of 8 and then grows left 8 px per tile until a wall or x 0. Tiles are
               // tested 3 px above posY, the same height isPathClear uses for sentries.
               if ((this.flags & 1) != 0) {
                  beamRight = cx - 16;
                  beamLeft = beamRight / 8 * 8;
                  int scanX = (this.posX & -2048) - 6144;

                  while (beamLeft > 0) {
                     if (GameScreen.isWallTile(GameScreen.instance.tileAt(scanX >> 11, this.posY - 768 >> 11))) {
                        break;
                     }

                     beamLeft -= 8;
                     scanX -= 2048;
                  }
               } else {
                  // Facing higher x, the line starts 16 px right of the sentry and its end is
                  // rounded up to a multiple of 8 before growing right. A wall adds 3 px, and the
                  // scan stops at 136.
                  beamLeft = cx + 16;
                  beamRight = (beamLeft + 7) / 8 * 8;
                  int scanX = (this.posX & -2048) + 6144 - 2048;

                  while (beamRight < 136) {
                     if (GameScreen.isWallTile(GameScreen.instance.tileAt(scanX >> 11, this.posY - 768 >> 11))) {
                        beamRight += 3;
                        break;
                     }

                     beamRight += 8;
                     scanX += 2048;
                  }
               }

               // Drawn 2 px above the sentry and shifted 4 px left, matching the beam drawing
               // offset.
               graphics.setClip(0, cy - 3 + 1, 128, 1);
               graphics.setColor(65280);
               graphics.drawLine(beamLeft - 4, cy - 3 + 1, beamRight - 4, cy - 3 + 1);
            }
            break;
         // Draws the beam from its head along the trail of params[0] px, clamped to the screen and
         // stopped at the shooter's box widened by 2 px, so the line never covers the shooter.
         case 6: {
            for (Actor ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
               x += ancestor.posX >> 8;
               y += ancestor.posY >> 8;
            }

            // The shooter's box is converted to screen px through the shooter's own parent chain,
            // which can differ from the beam's.
            int[] targetBounds = this.target.getBounds();
            targetBounds[0] >>= 8;
            targetBounds[2] >>= 8;

            for (Actor ancestor = this.target.parent; ancestor != null; ancestor = ancestor.parent) {
               targetBounds[0] += ancestor.posX >> 8;
               targetBounds[2] += ancestor.posX >> 8;
            }

            targetBounds[0] -= 2;
            targetBounds[2] += 2;
            // colour shifts from red to yellow with distance from the start
            int shade = 2 * (this.params[3] - x);
            if (shade < 0) {
               shade = -shade;
            }

            if (shade > 255) {
               shade = 255;
            }

            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(255, shade, 0);
            int lineEnd;
            // Direction 1 travels toward lower x, so the trail extends toward higher x behind the
            // head.
            if (this.params[1] == 1) {
               lineEnd = x + this.params[0];
               if (lineEnd > 127) {
                  lineEnd = 127;
               }

               if (x < 0) {
                  x = 0;
               }

               if (lineEnd > targetBounds[0]) {
                  lineEnd = targetBounds[0];
               }

               graphics.drawLine(x - 4, y, lineEnd - 4, y);
            } else {
               // Direction 0 travels toward higher x, so the trail lies toward lower x and stops
               // at the shooter's right edge.
               lineEnd = x - this.params[0];
               if (x > 127) {
                  x = 127;
               }

               if (lineEnd < 0) {
                  lineEnd = 0;
               }

               if (lineEnd < targetBounds[2]) {
                  lineEnd = targetBounds[2];
               }

               graphics.drawLine(lineEnd - 4, y, x - 4, y);
            }
         }
      }

   }

   /**
    * Drops every reference; update, draw and getBounds would then fail, so the actor must not be
    * used again.
    */
   void clearReferences() {
      this.params = null;
      this.animation = null;
      this.target = null;
      this.parent = null;
   }

   /**
    * Beams, zones and checkpoints always count as on screen. Others must be within 50 px of the
    * 128 px screen by position, and their box must overlap it.
    */
   boolean isOnScreen() {
      if (this.kind != 6 && this.kind != 7 && this.kind != 8) {
         int offsetX = 0;
         int offsetY = 0;

         for (Actor actor = this.parent; actor != null; actor = actor.parent) {
            offsetX += actor.posX >> 8;
            offsetY += actor.posY >> 8;
         }

         // Compares the parent-relative position against screen limits shifted by the parent
         // offset. Example: with offset 0, x 180 is rejected and x 170 passes this test.
         if (this.posX >> 8 > 178 - offsetX) {
            return false;
         } else if (this.posX >> 8 < -50 - offsetX) {
            return false;
         } else if (this.posY >> 8 > 178 - offsetY) {
            return false;
         } else if (this.posY >> 8 < -50 - offsetY) {
            return false;
         } else {
            // Subtracting 128 from the left and top edges turns "left edge at most 128" into a
            // test against 0, and the right and bottom edges must be at least 0.
            int[] box = this.getBounds();
            box[0] = (box[0] >> 8) + offsetX - 128;
            box[1] = (box[1] >> 8) + offsetY - 128;
            box[2] = (box[2] >> 8) + offsetX;
            box[3] = (box[3] >> 8) + offsetY;
            return box[0] <= 0
                    && box[1] <= 0
                    && box[2] >= 0
                    && box[3] >= 0;
         }
      } else {
         return true;
      }
   }

   /**
    * Applies a hit according to kind and always returns true.
    */
   boolean takeDamage(int amount) {
      switch (this.kind) {
         case 2:
            // A negative amount on a guard makes it hide: state 20 with a deadline 30 wall-clock
            // seconds ahead.
            if (amount < 0) {
               this.setAction(6);
               this.params[6] = (int)(System.currentTimeMillis() / 1000L) + 30;
               this.state = 20;
            } else {
               // A surviving guard plays action 5 if it was in action 3 or 8, otherwise action 4,
               // and recovers in state 10.
               this.hp -= amount;
               if (this.hp >= 0) {
                  if (this.action != 3 && this.action != 8) {
                     this.setAction(4);
                  } else {
                     this.setAction(5);
                  }

                  this.state = 10;
               } else {
                  ++GameScreen.stats[1];
                  this.setAction(6);
                  GameScreen.instance.delActor(this.target);
                  // A dead guard loses the top byte of its flags, removes its indicator and goes
                  // to state 30, where nothing updates it; stats[1] counts the kill.
                  this.flags &= 16777215;
                  this.state = 30;
               }
            }
            break;
         // A sentry only reacts to positive damage, and only while hp is still positive, so it is
         // disabled once and raises an alert.
         case 3:
            if (amount <= 0) {
               break;
            }

            if (this.hp > 0) {
               this.hp = 0;
               GameScreen.instance.sam.alertTimer = 155;
               ++GameScreen.stats[3];
               Actor spark = new Actor((byte) 9, 17, this.parent, null, this.posX >> 8, this.posY >> 8, 0, 0, 0, 0);
               spark.setAction(1);
               this.state = 36;
            }
            break;
         // Clearing all flags also drops the facing bit.
         case 5:
            this.flags = 0;
      }

      return true;
   }

   void setAction(int newAction) {
      // Requests beyond half the rowIndex length are ignored and the current action stays.
      if (newAction <= this.animation.rowIndex.length / 2) {
         if (newAction != this.action) {
            this.action = newAction;
            // Setting the current action again does nothing, so calling this every tick does not
            // restart the animation; action 36 starts at frame 1.
            if (newAction == 36) {
               this.frame = 1;
            } else {
               this.frame = 0;
            }

            this.frameTick = 0;
         }
      }
   }

   /**
    * True on the last frame when it is a hold frame (duration 0) or when frameTick has reached
    * duration - 1, which is the last tick before draw would wrap. Example: duration 3 is done at
    * frameTick 2.
    */
   boolean isAnimationDone() {
      if (this.frame != this.animation.rowIndex[this.action * 2] - 1) {
         return false;
      } else if (this.animation.rowData[
              (this.animation.rowIndex[this.action * 2 + 1] + this.frame) * 4 + 1] == 0) {
         return true;
      } else {
         return this.frameTick == (
                 this.animation.rowData[
                         (this.animation.rowIndex[this.action * 2 + 1] + this.frame) * 4 + 1] - 1 & 255);
      }
   }

   /**
    * Returns the frame's event code only on the tick equal to its event byte; an event byte of
    * 255, or any other tick, gives 255. Callers use this to act once per frame, such as spawning
    * or shooting.
    */
   short getFrameCode() {
      if (this.animation.rowData[(this.animation.rowIndex[this.action * 2 + 1] + this.frame) * 4 + 2] == 255 ?
              false :
              this.animation.rowData[(this.animation.rowIndex[this.action * 2 + 1] + this.frame) * 4 + 2] == this.frameTick) {
         return (short)(this.animation.rowData[(this.animation.rowIndex[this.action * 2 + 1] + this.frame) * 4 + 3] & 255);
      } else {
         return 255;
      }
   }

   /**
    * Returns [left, top, right, bottom] in fixed point from the frame's width, height and anchor
    * bytes in frameData.
    */
   int[] getBounds() {
      int[] box = new int[4];
      int frameOffset = (this.animation.rowData[(this.animation.rowIndex[this.action * 2 + 1] + this.frame) * 4] & 255) * 6;
      frameOffset &= 4095;
      int width = this.animation.frameData[frameOffset + 0] << 8;
      int height = this.animation.frameData[frameOffset + 1] << 8;
      int anchorX = this.animation.frameData[frameOffset + 2] << 8;
      int anchorY = this.animation.frameData[frameOffset + 3] << 8;
      // Flag bit 1 mirrors about the anchor. Example: posX 100 px, width 16 and anchor 4 give 96
      // to 112 normally, or 88 to 104 when mirrored.
      if ((this.flags & 1) != 0) {
         box[0] = this.posX + anchorX - width;
         box[2] = this.posX + anchorX;
      } else {
         box[0] = this.posX - anchorX;
         box[2] = this.posX - anchorX + width;
      }

      // Flag bit 2 mirrors vertically in the same way.
      if ((this.flags & 2) != 0) {
         box[1] = this.posY + anchorY - height;
         box[3] = this.posY + anchorY;
      } else {
         box[1] = this.posY - anchorY;
         box[3] = this.posY - anchorY + height;
      }

      return box;
   }

   /**
    * Wakes visible patrolling or dormant actors to state 17, skipping this actor's target and the
    * given actor. When any actor wakes, it raises a fresh alert.
    */
   void alertNeighbors(Actor other) {
      boolean alerted = false;

      for (int i = 0; i < 5; ++i) {
         // The state is read before it is overwritten, so only actors in state 17 or 22 qualify
         // and the dormant test below still sees 22.
         if (GameScreen.instance.visibleActors[i] != null
                 && GameScreen.instance.visibleActors[i] != this.target
                 && GameScreen.instance.visibleActors[i] != other
                 && (GameScreen.instance.visibleActors[i].state == 17 || GameScreen.instance.visibleActors[i].state == 22)) {
            // The alert icon is shown only when alertTimer is below 116 or the actor was dormant.
            // Every matching actor is switched to state 17.
            if (GameScreen.instance.sam.alertTimer < 116 || GameScreen.instance.visibleActors[i].state == 22) {
               (new Actor((byte) 9, 7, this.parent, null,
                       (GameScreen.instance.visibleActors[i].posX >> 8) - 1, (GameScreen.instance.visibleActors[i].posY >> 8) - 25, 0, 0, 0, 0)).setAction(1);
            }

            GameScreen.instance.visibleActors[i].state = 17;
            alerted = true;
         }
      }

      // The alert and stats[3] change once per call, however many actors woke.
      if (alerted) {
         GameScreen.instance.sam.alertTimer = 155;
         ++GameScreen.stats[3];
      }

   }

   /**
    * Patrol between params[0] and params[1] at 1 px per tick, waiting params[2] ticks at each end.
    * The player is checked at heights 20 px and 8 px above the guard only when its 128 px screen
    * cell matches the view's.
    */
   void updatePatrolChase() {
      int gx = this.posX & -32768;
      int gy = this.posY & -32768;
      // The view's screen cell comes from the negated levelActor position plus 4 px, masked to 128
      // px cells.
      int px = -(GameScreen.instance.levelActor.posX - 1024) & -32768;
      int py = -(GameScreen.instance.levelActor.posY - 1024) & -32768;
      switch (this.params[3]) {
         // Phase 0 waits at the left end, 1 walks right, 2 waits at the right end and 3 walks
         // left.
         case 0:
            this.setAction(0);
            ++this.params[4];
            if (GameScreen.instance.sam.alertTimer != 0) {
               if (this.params[4] < 5) {
                  break;
               }

               this.flags &= -2;
               this.params[3] = 1;
            } else {
               // The actor turns at two thirds of the wait and leaves at the full wait: 30 gives
               // 20 and 30. While alertTimer is non-zero it leaves after 5 ticks.
               if (this.params[4] >= this.params[2] * 2 / 3) {
                  if ((this.flags & 1) != 0) {
                     this.setAction(10);
                  }

                  this.flags &= -2;
               }

               if (this.params[4] >= this.params[2]) {
                  this.params[3] = 1;
               }
            }
            break;
         // Walking resets the wait counter, so each wait starts from 0.
         case 1:
            this.params[4] = 0;
            this.setAction(1);
            this.posX += 256;
            if (this.posX < this.params[1] << 8) {
               break;
            }

            this.posX = this.params[1] << 8;
            this.params[3] = 2;
            break;
         // Mirrors phase 0 at the right end, turning toward lower x.
         case 2:
            this.setAction(0);
            ++this.params[4];
            if (GameScreen.instance.sam.alertTimer != 0) {
               if (this.params[4] < 5) {
                  break;
               }

               this.flags |= 1;
               this.params[3] = 3;
            } else {
               if (this.params[4] >= this.params[2] * 2 / 3) {
                  if ((this.flags & 1) == 0) {
                     this.setAction(10);
                  }

                  this.flags |= 1;
               }

               if (this.params[4] >= this.params[2]) {
                  this.params[3] = 3;
               }
            }
            break;
         case 3:
            this.params[4] = 0;
            this.setAction(1);
            this.posX -= 256;
            if (this.posX > this.params[0] << 8) {
               break;
            }

            // The left limit goes through a short cast before conversion to fixed point.
            this.posX = (short) this.params[0] << 8;
            this.params[3] = 0;
      }

      // only react while on the same screen as the level view
      if (gx == px && gy == py) {
         // Either sight line is enough. With an active alert the guard faces the player and
         // shoots; otherwise it becomes suspicious.
         if (this.isPathClear(this.posY - 5120) || this.isPathClear(this.posY - 2048)) {
            if (GameScreen.instance.sam.alertTimer != 0) {
               if (this.target != null) {
                  GameScreen.instance.delActor(this.target);
                  this.target = null;
               }

               this.target = new Actor((byte) 9, 7, this.parent, null, (this.posX >> 8) - 1, (this.posY >> 8) - 25, 0, 0, 0, 0);
               this.target.setAction(1);
               if (this.posX > GameScreen.instance.sam.posX) {
                  this.flags |= 1;
               } else {
                  this.flags &= -2;
               }

               this.state = 19;
            } else {
               // Suspicion starts a fresh count in updateWait, and its indicator sits 2 px higher
               // than the shooting one.
               this.state = 18;
               this.params[4] = 0;
               this.setAction(7);
               if (this.target != null) {
                  GameScreen.instance.delActor(this.target);
                  this.target = null;
               }

               this.target = new Actor((byte) 9, 7, this.parent, null, (this.posX >> 8) - 1, (this.posY >> 8) - 27, 0, 0, 0, 0);
               this.target.setAction(0);
            }
         }
      }
   }

   /**
    * Counts ticks the player is seen, not necessarily consecutive ones. Reaching 11 on difficulty
    * 0 or 6 otherwise makes the guard shoot; if action 7 ends first, it returns to patrol.
    */
   void updateWait() {
      if (this.isPathClear(this.posY - 5120) || this.isPathClear(this.posY - 2048)) {
         ++this.params[4];
      }

      if (this.params[4] >= (GameScreen.instance.difficulty == 0 ? 11 : 6)) {
         this.target = new Actor((byte) 9, 7, this.parent, null, (this.posX >> 8) - 1, (this.posY >> 8) - 25, 0, 0, 0, 0);
         this.target.setAction(1);
         if (this.posX > GameScreen.instance.sam.posX) {
            this.flags |= 1;
         } else {
            this.flags &= -2;
         }

         this.state = 19;
      } else if (this.isAnimationDone()) {
         this.target = new Actor((byte) 9, 7, this.parent, null, (this.posX >> 8) - 1, (this.posY >> 8) - 26, 0, 0, 0, 0);
         this.target.setAction(2);
         this.state = 17;
      }

   }

   /**
    * Fires one beam on each frame whose event code is 0. The shot starts 10 px ahead, 19 px up, or
    * 12 px up in action 3; argB 1 lets it hit the player.
    */
   void updateBlast() {
      if (this.getFrameCode() == 0) {
         if (this.action != 3) {
            new Actor((byte) 6, -1, GameScreen.instance.levelActor, this, this.posX + ((this.flags & 1) != 0 ? -2560 : 2560), this.posY - 4864, this.flags & 1, 1, 0, 0);
         } else {
            new Actor((byte) 6, -1, GameScreen.instance.levelActor, this, this.posX + ((this.flags & 1) != 0 ? -2560 : 2560), this.posY - 3072, this.flags & 1, 1, 0, 0);
         }
      }

      // Action 3 is kept once chosen, so the lower shot height repeats until the action changes.
      if (this.action != 3) {
         this.setAction(2);
      }

      if (GameScreen.instance.difficulty != 0 && this.getFrameCode() == 1) {
         this.frame += 30;
      }

      // At the end of each shot the guard looks again both ways. If it sees the player it picks
      // action 3 when the player's top is below 20 px above the guard, otherwise action 2.
      if (this.isAnimationDone()) {
         if (!this.isPathClear(this.posY - 5120) && !this.isPathClear(this.posY - 2048)) {
            // try the other direction before giving up
            this.flags ^= 1;
            if (!this.isPathClear(this.posY - 5120) && !this.isPathClear(this.posY - 2048)) {
               this.flags ^= 1;
               // When it sees the player neither way, the original facing is restored. With
               // alertTimer at 0 it goes to state 21; otherwise it waits, then resumes patrol the
               // way it faces.
               if (GameScreen.instance.sam.alertTimer == 0) {
                  this.state = 21;
               } else {
                  this.params[4] = 0;
                  this.state = 18;
                  this.setAction(0);
                  if ((this.flags & 1) != 0) {
                     this.params[3] = 3;
                  } else {
                     this.params[3] = 1;
                  }
               }
            } else {
               // Seen after turning: the guard keeps the new facing and keeps shooting.
               if (GameScreen.instance.sam.getBounds()[1] > this.posY - 5120) {
                  this.setAction(3);
               } else {
                  this.setAction(2);
               }

            }
         } else {
            if (GameScreen.instance.sam.getBounds()[1] > this.posY - 5120) {
               this.setAction(3);
            } else {
               this.setAction(2);
            }

         }
      }
   }

   /**
    * Waits for the hit animation to end. With modeFlags bit 1 or an active alert the guard turns
    * to the player and shoots; only the alert path refreshes the alert.
    */
   void updateSettle() {
      if (this.isAnimationDone()) {
         if ((GameScreen.instance.modeFlags & 1) != 0) {
            if (this.posX > GameScreen.instance.sam.posX) {
               this.flags |= 1;
            } else {
               this.flags &= -2;
            }

            this.state = 19;
         } else if (GameScreen.instance.sam.alertTimer == 0) {
            this.state = 21;
         } else {
            GameScreen.instance.sam.alertTimer = 155;
            ++GameScreen.stats[3];
            if (this.posX > GameScreen.instance.sam.posX) {
               this.flags |= 1;
            } else {
               this.flags &= -2;
            }

            this.state = 19;
         }
      }
   }

   /**
    * Keeps flag 32 set while hiding, and on event code 0 places an indicator 8 px to the facing
    * side and 8 px up.
    */
   void updateHide() {
      this.flags |= 32;
      if (this.getFrameCode() == 0) {
         if (this.target != null) {
            GameScreen.instance.delActor(this.target);
            this.target = null;
         }

         this.target = new Actor((byte) 9, 7, this.parent, null, (this.posX >> 8) + ((this.flags & 1) != 0 ? -8 : 8), (this.posY >> 8) - 8, 0, 0, 0, 0);
         this.target.setAction(3);
      }

      // The guard leaves hiding only while off screen and after the deadline, so it stays hidden
      // while visible even after time runs out.
      if (!this.isOnScreen()) {
         if ((int)(System.currentTimeMillis() / 1000L) >= this.params[6]) {
            this.flags &= -33;
            this.state = 17;
         }
      }
   }

   /**
    * Plays action 8 and replaces the indicator every tick. When the action ends it raises an alert
    * and resumes patrol walking the way it faces.
    */
   void updateSpawnTimer() {
      this.setAction(8);
      if (this.target != null) {
         GameScreen.instance.delActor(this.target);
         this.target = null;
      }

      this.target = new Actor((byte) 9, 7, this.parent, null, (this.posX >> 8) - 1, (this.posY >> 8) - 27, 0, 0, 0, 0);
      this.target.setAction(5);
      if (this.isAnimationDone()) {
         GameScreen.instance.sam.alertTimer = 155;
         ++GameScreen.stats[3];
         this.state = 17;
         // Facing lower x resumes at phase 3, walking left; otherwise it resumes at phase 1,
         // walking right.
         if ((this.flags & 1) != 0) {
            this.params[3] = 3;
         } else {
            this.params[3] = 1;
         }
      }

   }

   /**
    * Any non-zero alertTimer wakes the guard into patrol; params[5] starts at 0, so the first
    * quiet tick already shows the indicator.
    */
   void updateDormant() {
      if (GameScreen.instance.sam.alertTimer != 0) {
         this.state = 17;
      } else {
         // The indicator is respawned every 6 ticks while alertTimer stays 0.
         if (this.params[5] % 6 == 0) {
            if (this.target != null) {
               GameScreen.instance.delActor(this.target);
               this.target = null;
            }

            this.target = new Actor((byte) 9, 7, this.parent, null, (this.posX >> 8) - 1, (this.posY >> 8) - 27, 0, 0, 0, 0);
            this.target.setAction(4);
         }

         ++this.params[5];
      }
   }
}
