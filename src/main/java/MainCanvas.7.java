import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MainCanvas extends Canvas implements Runnable
{
  public static int gameState;
  public static boolean running = true;
  public static boolean paused;
  public static DirectGraphics directGraphics;
  public static int scrollX;
  public static int scrollY;
  public static int screenWidth;
  public static int screenHeight;
  public static int frameTick;
  public static byte[] levelData;
  public static Vector sprites;
  public static short[] currentEntity;
  public static int carriedIndex;
  public static boolean facingRight;
  public static int difficulty;
  public static int bonusTimer;
  public static int actionTimer;
  public static boolean fireRequested;
  public static int difficulty2;
  public static boolean landed;
  public static int entryCount;
  public static byte[] collisionMap;
  public static int targetX;
  public static int targetY;
  public static int cameraTop;
  public static int playerX;
  public static int playerY;
  public static int playerXFixed;
  public static int playerYFixed;
  public static int velocityX;
  public static int animFrame;
  public static int velocityY;
  public static int gravity;
  public static int playerState;
  public static int activeCount;
  public static boolean invulnerable;
  public static int pendingDamage;
  public static int shotX;
  public static int bonusState;
  public static int animTick;
  public static int checkpointX;
  public static int idleTicks;
  public static int bulletIndex;
  public static int ammo;
  public static int lockedTarget;
  public static int activeIndex;
  public static int checkpointType;
  public static boolean isPaused;
  public static int hitCount;
  public static int inputFlags;
  public static int countdown;
  public static int groundFlag;
  public static int stepCounter;
  public static int probe;
  public static boolean inTransition;
  public static boolean exiting;
  public static boolean dying;
  public static int globalTick;
  public static byte[] counters;
  public static int objectTimestamp;
  public static int actionFrames;
  public static int activeIndex2 = -1;
  public static boolean isHolding;
  public static int difficultyMode;
  public static short[] objectData;
  public static int currentIndex;
  public static short[] enemies;
  public static int delayStart;
  public static int levelWidth;
  public static int lastHeight;

  // Advances the player state machine by one frame.
  public static final void updateState() {
    // playerX/playerY are written directly elsewhere, for example by the edge clamp at the end of
    // this method. When they no longer match the fixed-point copy, the fixed value is rebuilt from
    // them, and the fractional part is dropped.
    if(playerYFixed >> 16 != playerY) {
      playerYFixed = playerY << 16;
    }
    if(playerXFixed >> 16 != playerX) {
      playerXFixed = playerX << 16;
    }
    if(landed) {
      landed = false;
      // Landing starts an item action only from state 0, below 4 px/frame (262144). It also needs
      // a nonzero count in collisionMap for the selected entryCount. Those counts are decremented
      // by states 14, 21, 36 and 35.
      if(playerState == 0 && abs(velocityX) < 262144 && collisionMap[entryCount] > 0) {
        switch(entryCount) {
          case 0: // '\0'
            int i1;
            // Checks enemy slots at offsets 36..84, 12 shorts each. A slot whose [0] is negative
            // is empty. A hit needs [3] within 15 px of the point 20 px ahead and a vertical
            // offset between -10 and 20.
            for(i1 = 36; i1 < 96; i1 += 12) {
              if(enemies[i1 + 0] < 0) {
                continue;
              }
              if(abs(playerX + difficulty * 20 - enemies[i1 + 3]) > 15) {
                continue;
              }
              int j1 = playerY - 26 - (enemies[i1 + 2] - 18);
              if(j1 < -10 || j1 > 20) {
                continue;
              }
              setState(25);
              break;
            }

            // Falls back to state 14 only when the scan above left the state at 0.
            if(playerState == 0) {
              setState(14);
            }
            break;

          case 1: // '\001'
            setState(21);
            break;

          case 2: // '\002'
            setState(36);
            break;

          case 3: // '\003'
            setState(35);
            break;

          default:
            setState(20);
            break;
        }
      }
    }
    globalTick++;
    // Fires once per countdown expiry. Setting groundFlag to -1 blocks a repeat until state 37
    // raises it again.
    if(countdown <= 0 && groundFlag >= 0) {
      groundFlag = -1;
      delayStart = 33;
      if(playerState != 16 && playerState != 27 && playerState != 17 && playerState != 15) {
        setState(16);
      }
    }
    else if(exiting && playerState == 0) {
      if(playerY < ((short[]) sprites.elementAt(0))[2]) {
        setState(47);
      }
      else if(abs(playerX - ((short[]) sprites.elementAt(0))[1]) < 98) {
        bonusTimer = difficulty;
      }
      else {
        bonusTimer = 0;
      }
    }
    switch(playerState) {
      case 0: // '\0'
        // The sign of bonusTimer is the wanted direction. Facing only flips once velocityX is 0;
        // until then updateVelocity(65536) is applied.
        if(bonusTimer != 0 && bonusTimer > 0 != facingRight) {
          if(velocityX == 0) {
            facingRight = bonusTimer > 0;
          }
          else {
            updateVelocity(65536);
          }
          updateAnimation();
        }
        else {
          if(actionTimer < 0) {
            setState(2);
          }
          else {
            if(bonusTimer != 0) {
              updateVelocity(0);
            }
            else {
              updateVelocity(32768);
            }
          }
          if(velocityX == 0 && velocityY == 0 && !exiting) {
            idleTicks++;
            // After 40 motionless frames, an idle action is chosen by entryCount. It needs no
            // pending action, groundFlag 0 and a nonzero item count.
            if(idleTicks >= 40 && actionTimer == 0 && groundFlag == 0 && collisionMap[entryCount] > 0) {
              if(entryCount == 0) {
                setState(12);
              }
              else if(entryCount == 1) {
                setState(39);
              }
              else if(entryCount == 2) {
                if(activeCount == 0) {
                  setState(45);
                }
              }
              else if(entryCount == 3) {
                setState(38);
              }
              else {
                setState(44);
              }
            }
          }
          updateAnimation();
        }
        break;

      case 2: // '\002'
        if(bonusTimer != 0) {
          if(bonusTimer > 0 != facingRight) {
            if(velocityX == 0 && (inputFlags & 1) == 0) {
              facingRight = !facingRight;
            }
            else {
              updateVelocity(32768);
            }
          }
          else
          if((inputFlags & 1) == 0) {
            playerXFixed += difficulty * 196608;
          }
          else {
            playerXFixed += velocityX;
          }
        }
        else {
          updateVelocity(16384);
        }
        if(actionFrames == 0 && (inputFlags & 1) == 0) {
          actionFrames++;
          animFrame = 56;
        }
        else {
          updateScroll();
        }
        if(actionFrames <= 1) {
          actionFrames = 2;
          animFrame = 57;
        }
        else {
          animFrame = 58;
          // Ends in state 47 while still rising, with actionTimer nonnegative and inputFlags below
          // 2.
          if(actionTimer >= 0 && velocityY < 0 && inputFlags < 2) {
            setState(47);
          }
        }
        break;

      case 5: // '\005'
        // Arrival test for both axes. x has reached pendingDamage in the facing direction, and y
        // has reached shotX in the direction gravity pulls.
        if(facingRight == playerXFixed >= pendingDamage && gravity > 0 == playerYFixed >= shotX) {
          playerYFixed = shotX;
          if(gravity < 0) {
            setState(6);
            // With negative gravity the jump turns into a walk back 24 px (1572864) in state 6.
            // Otherwise the jump ends in state 0.
            pendingDamage -= difficulty * 1572864;
            facingRight = !facingRight;
            velocityX = -velocityX;
            bonusState = 2;
          }
          else {
            playerState = 0;
            bonusState = 0;
            velocityY = 0;
          }
        }
        else {
          updateVelocity(0);
          velocityY += gravity;
          playerYFixed += velocityY;
        }
        updateAnimation();
        break;

      case 6: // '\006'
        if(facingRight == playerXFixed >= pendingDamage) {
          setState(7);
          bonusTimer = 0;
          actionTimer = 0;
        }
        else {
          playerXFixed += velocityX;
          updateAnimation();
        }
        break;

      case 7: // '\007'
        animFrame = 58;
        if(bonusTimer != 0 || actionTimer != 0) {
          // States 5 to 8 form a loop. State 7 waits for input, then moves the target 24 px
          // forward, and state 8 turns and jumps back toward a target 24 px behind.
          pendingDamage += difficulty * 1572864;
          velocityY = 0;
          setState(8);
        }
        break;

      case 8: // '\b'
        if(facingRight == playerXFixed >= pendingDamage) {
          facingRight = !facingRight;
          pendingDamage -= difficulty * 1572864;
          velocityX = -velocityX;
          computeJump(true);
          bonusState = 1;
          playerState = 5;
        }
        else {
          updateVelocity(0);
          updateAnimation();
        }
        break;

      case 9: // '\t'
        updateScroll();
        if(velocityY < 0) {
          if(playerYFixed <= shotX) {
            velocityY = 0;
            // bonusState cycles 0, 2, 1, 0 at each top of the climb. The climb target moves 20 px
            // (1310720) down every time.
            if(bonusState == 0) {
              bonusState += 2;
            }
            else {
              bonusState--;
            }
            shotX += 1310720;
          }
        }
        else
        if(playerYFixed >= shotX) {
          // Landing with bonusState 1 leaves the climb for state 2. Any other value waits in state
          // 10 until input raises the target 20 px again.
          if(bonusState == 1) {
            actionFrames = 2;
            playerState = 2;
            inTransition = false;
          }
          else {
            setState(10);
            playerYFixed = shotX;
            actionTimer = 0;
          }
        }
        animFrame = 58;
        break;

      case 10: // '\n'
        animFrame = 58;
        if(bonusTimer != 0 || actionTimer != 0) {
          shotX -= 1310720;
          setState(9);
        }
        break;

      case 11: // '\013'
        if(velocityX != 0) {
          updateVelocity(65536);
          updateAnimation();
        }
        else {
          animFrame = 94 + actionFrames / 3 % 2;
          actionFrames++;
          if(actionFrames >= 30) {
            setState(0);
          }
          else
          if(actionFrames == 1) {
            SoundManager.pendingCommand = 11;
          }
        }
        break;

      case 12: // '\f'
      case 13: // '\r'
        if(actionFrames < 14) {
          if(actionFrames == 6) {
            spawnEntity(12, playerX, playerY, true);
          }
          animFrame = 60 + actionFrames / 2;
        }
        actionFrames++;
        if(actionFrames >= 26) {
          actionFrames = 0;
        }
        break;

      case 14: // '\016'
        animFrame = 66 + actionFrames / 2;
        actionFrames++;
        if(actionFrames >= 6) {
          setState(0);
        }
        else
        if(actionFrames == 5) {
          spawnEntity(9, playerX, playerY, true);
          collisionMap[0]--;
        }
        break;

      case 15: // '\017'
        if(actionFrames > 0) {
          actionFrames++;
          animFrame = 179;
          if(actionFrames == 44) {
            spawnEntity(15, playerX + difficulty * 9, playerY - 15, true);
          }
          else
          if(actionFrames >= 49) {
            setState(0);
          }
        }
        else {
          animFrame = 48;
        }
        break;

      case 16: // '\020'
        if(velocityX != 0) {
          if(velocityX * difficulty > 0) {
            updateVelocity(32768);
          }
          else {
            updateVelocity(-32768);
          }
        }
        if(isPaused) {
          // A pending isPaused pushes the player 8 px (524288) against the facing direction once.
          playerXFixed -= difficulty * 524288;
          isPaused = false;
        }
        // While checkpointType <= 0 and not invulnerable, actionFrames is reset to 0 and then
        // incremented to 1. The state therefore holds its first frames. Once actionFrames passes
        // 3, recovery at frame 19 needs countdown > 0; otherwise frames 462/463 loop.
        if(actionFrames < 4) {
          animFrame = 460 + actionFrames / 2;
          if(checkpointType <= 0 && !invulnerable) {
            updateScroll();
            actionFrames = 0;
            hitCount = 0;
            lastHeight = playerYFixed >> 16;
          }
        }
        else
        if(actionFrames >= 16 && countdown > 0) {
          if(actionFrames < 19) {
            animFrame = 464;
          }
          else {
            setState(0);
          }
        }
        else {
          animFrame = 462 + (actionFrames - 4) / 2 % 2;
        }
        actionFrames++;
        break;

      case 17: // '\021'
        if(velocityY == 0) {
          actionFrames++;
          // ammo tracks the vertical offset in 5 px steps. It rises here as the player sinks 5 px
          // (327680) per frame, and state 23 takes it back.
          ammo += 5;
          playerYFixed += 327680;
          // Sinking stops 40 px below checkpointX. The player is then moved there and switched to
          // state 34.
          if(playerYFixed >> 16 > checkpointX + 40) {
            moveTo(false, playerX, checkpointX);
            setState(34);
          }
        }
        else {
          setState(34);
        }
        animFrame = 114;
        break;

      case 18: // '\022'
        animFrame = 53 + actionFrames / 2;
        actionFrames++;
        if(actionFrames >= 6) {
          SoundManager.pendingCommand = 5;
          if(lockedTarget >= 0) {
            if(objectData[lockedTarget + 0] == 50) {
              objectData[lockedTarget + 8]++;
              // Type 50 objects need two hits before they release spawns. The counter in [8] is
              // then cleared and the time is stored in [9].
              if(objectData[lockedTarget + 8] >= 2) {
                spawnEntity(16, objectData[lockedTarget + 1], objectData[lockedTarget + 2], true);
                for(int k = 0; k < 3; k++) {
                  spawnEntity(6, objectData[lockedTarget + 1] + (objectData[lockedTarget + 3] >> 1), objectData[lockedTarget + 2] - 25, true);
                }

                objectData[lockedTarget + 9] = (short) objectTimestamp;
                objectData[lockedTarget + 8] = 0;
                triggerSpawns(playerX, playerY);
              }
              else {
                spawnEntity(13, objectData[lockedTarget + 1] + 12, objectData[lockedTarget + 2] - 19, true);
              }
            }
            else
            if(objectData[lockedTarget + 0] == 44) {
              clearSlot(9, 0, currentIndex);
              counters[4]++;
              currentIndex = lockedTarget;
              spawnEntity(16, objectData[lockedTarget + 1], objectData[lockedTarget + 2], true);
              triggerSpawns(playerX, playerY);
            }
            else {
              objectData[lockedTarget + 9] = (short) objectTimestamp;
              spawnEntity(13, objectData[lockedTarget + 1] + 7, objectData[lockedTarget + 2] - 33 - 3, true);
            }

            lockedTarget = -1;
          }
          setState(0);
        }
        break;

      case 19: // '\023'
        animFrame = 51 + actionFrames / 2;
        actionFrames++;
        if(actionFrames >= 4) {
          SoundManager.pendingCommand = 5;
          if(activeIndex >= 0) {
            currentEntity = (short[]) sprites.elementAt(activeIndex);
            currentEntity[10] = (short) difficulty;
            currentEntity[8] = 6144;
            currentEntity[20] = -10240;
            currentEntity[9] = 4;
            currentEntity[7]++;
            currentEntity[6]--;
            activeIndex = -1;
            setState(22);
            clearSlot(8, 2, 0);
          }
          else
          if(lockedTarget >= 0) {
            if(objectData[lockedTarget + 0] >= 32 && objectData[lockedTarget + 0] <= 37) {
              clearSlot(2, 0, lockedTarget);
              initObject(lockedTarget, (short) 20, objectData[lockedTarget + 1], objectData[lockedTarget + 2]);
              counters[3]++;
              setState(0);
            }
            else
            if(objectData[lockedTarget + 0] == 28) {
              clearSlot(4, 0, lockedTarget);
              counters[5]++;
              initObject(lockedTarget, (short) 38, objectData[lockedTarget + 1], objectData[lockedTarget + 2]);
              setState(0);
            }
            else {
              clearSlot(0, 0);
              clearSlot(6, 0, lockedTarget);
              initObject(lockedTarget, (short) 57, objectData[lockedTarget + 1], objectData[lockedTarget + 2]);
              counters[1]++;
              // Column index of the object's x in 176 px cells.
              sortCellRow(objectData[lockedTarget + 1] / 176);
              if(facingRight) {
                // After this shift, objectData[lockedTarget] on the next use reads field 6 of the
                // slot when facing right, and field 1 (x) when facing left.
                lockedTarget += 6;
              }
              else {
                lockedTarget++;
              }
              int spawnIndex;
              // Half the time spawnIndex is 26. Otherwise difficultyMode 10 and up chooses 20 over
              // 19.
              if(randomInRange(0, 1) == 0) {
                spawnIndex = 26;
              }
              else
              if(difficultyMode >= 10) {
                spawnIndex = 20;
              }
              else {
                spawnIndex = 19;
              }
              spawnObject(spawnIndex, objectData[lockedTarget] - 9, playerY);
              setState(0);
            }
            lockedTarget = -1;
          }
        }
        break;

      case 20: // '\024'
        animFrame = 104;
        if(actionFrames < 6) {
          animFrame += actionFrames / 2;
        }
        else
        if(actionFrames < 8) {
          animFrame += 3 + (actionFrames - 6);
        }
        actionFrames++;
        if(actionFrames == 7) {
          SoundManager.pendingCommand = 5;
          spawnEntity(3, playerX + difficulty * 24 - 7, playerY - 15, true);
        }
        else
        if(actionFrames >= 10) {
          setState(0);
        }
        break;

      case 21: // '\025'
        animFrame = 69 + actionFrames / 3;
        if(actionFrames == 0) {
          activeIndex2 = randomFrame();
        }
        else
        if(actionFrames == 3) {
          spawnEntity(1, playerX + difficulty * 15, playerY - 18, true);
          collisionMap[1]--;
          activeIndex2 = -1;
        }
        else
        if(actionFrames >= 3) {
          setState(0);
        }
        actionFrames++;
        break;

      case 22: // '\026'
        animFrame = 96 + actionFrames / 2 % 2;
        actionFrames++;
        if(actionFrames >= 18) {
          setState(0);
        }
        break;

      case 23: // '\027'
        if(actionFrames < 5) {
          animFrame = 98 + actionFrames;
          if(actionFrames > 0) {
            playerXFixed += velocityX;
            // Frames 1-2 lift the player 5 px each and frames 3-4 lower them again. ammo mirrors
            // this, and frame 4 adds one more lift while ammo is positive.
            if(actionFrames <= 2) {
              ammo -= 5;
              playerYFixed -= 327680;
            }
            else {
              ammo += 5;
              playerYFixed += 327680;
            }
          }
          if(actionFrames == 4) {
            if(ammo > 0) {
              ammo -= 5;
              playerYFixed -= 327680;
            }
            currentEntity = (short[]) sprites.elementAt(bulletIndex);
            // The sprite at bulletIndex must lie ahead of the player and no more than 18 px in
            // front, measured in the facing direction.
            if(difficulty * (currentEntity[1] - (playerXFixed >> 16)) > 0 && difficulty * ((playerXFixed >> 16) + difficulty * 18 - currentEntity[1]) >= 0) {
              currentEntity[1] = (short) (playerX + difficulty * 20);
              currentEntity[8] = 0;
              setState(24);
              currentEntity[1] = (short) ((playerXFixed >> 16) + difficulty * 18);
              velocityX = 0;
              currentEntity[8] = 0;
            }
          }
          actionFrames++;
        }
        else {
          if(actionFrames == 5) {
            // Caps speed at 6 px/frame and gives it the sign of difficulty.
            velocityX = difficulty * Math.min(393216, abs(velocityX));
            actionFrames++;
          }
          if(velocityX == 0) {
            setState(11);
          }
          else {
            updateAnimation();
            updateVelocity(65536);
          }
        }
        break;

      case 24: // '\030'
        actionFrames++;
        currentEntity = (short[]) sprites.elementAt(bulletIndex);
        if(actionFrames == 2) {
          animFrame = 103;
          currentEntity[9] = 4;
          currentEntity[1] = (short) (playerX + 16 * difficulty);
        }
        else
        if(actionFrames >= 16) {
          setState(0);
        }
        break;

      case 25: // '\031'
        animFrame = 83 + actionFrames / 2 % 2;
        actionFrames++;
        if(actionFrames >= 6) {
          setState(0);
        }
        else
        if(actionFrames >= 2) {
          spawnEntity(2, playerX + difficulty * 20, playerY - 26, true);
        }
        break;

      case 26: // '\032'
        animFrame = 80 + actionFrames / 2;
        actionFrames++;
        if(actionFrames >= 6) {
          currentEntity = (short[]) sprites.elementAt(activeIndex);
          die(difficultyMode != 6);
          activeIndex = -1;
        }
        break;

      case 27: // '\033'
        if(isPaused) {
          playerXFixed -= difficulty * 524288;
          isPaused = false;
        }
        if(actionFrames < 4) {
          animFrame = 460 + actionFrames / 2;
          if(actionFrames < 2 && checkpointType <= 0) {
            updateScroll();
            actionFrames = 1;
            lastHeight = playerYFixed >> 16;
          }
          else {
            actionFrames++;
          }
        }
        else {
          actionFrames++;
          animFrame = 464;
          if(actionFrames >= 20) {
            setState(0);
          }
        }
        break;

      case 28: // '\034'
        animFrame = 48;
        break;

      case 29: // '\035'
        currentEntity = (short[]) sprites.elementAt(activeIndex);
        // Rides the sprite at activeIndex. Its [8] is a whole-pixel x speed, and both fall 3 px
        // per frame.
        playerXFixed += currentEntity[8] << 16;
        playerYFixed += 196608;
        currentEntity[2] += 3;
        if(checkpointType > 0) {
          // animTick wraps 0..3, giving frames 110..113.
          if(animTick >= 4) {
            animTick = 0;
          }
          animFrame = 110 + animTick;
          animTick++;
        }
        else {
          animFrame = 109;
        }
        if(checkpointType == 2) {
          playerYFixed = cameraTop << 16;
          playerState = 0;
          activeIndex = -1;
        }
        break;

      case 30: // '\036'
        currentEntity = (short[]) sprites.elementAt(activeIndex);
        if(actionFrames < 2 || actionFrames >= 8) {
          if(actionFrames == 8) {
            currentEntity[2] = (short) playerY;
            currentEntity[20] = 1;
            carriedIndex = -1;
            releaseSprite();
            clearSlot(0, 0);
          }
          else
          if(actionFrames >= 10) {
            currentEntity[9] = 1;
            setState(48);
            idleTicks = 40;
            clearSlot(15, 2, activeIndex);
            // The count for item 0 is capped at 20.
            if(collisionMap[0] < 20) {
              collisionMap[0]++;
            }
            activeIndex = -1;
          }
          animFrame = 49;
        }
        else {
          if(actionFrames == 2) {
            currentEntity[1] = (short) (playerX + difficulty * 16);
            currentEntity[2] = (short) (playerY - 7);
            // Stored as activeIndex + 1. Frame 8 resets it to -1 when the sprite is dropped.
            carriedIndex = activeIndex + 1;
          }
          animFrame = 50;
        }
        actionFrames++;
        break;

      case 31: // '\037'
        animFrame = 75 + actionFrames / 3;
        actionFrames++;
        if(actionFrames >= 15) {
          setState(0);
          setTimer(15);
        }
        else
        if(actionFrames == 13) {
          spawnEntity(8, playerX, playerY, true);
        }
        break;

      case 32: // ' '
        // Values of 255 and up are a separate phase. The spawn happens at 257 and the reset after
        // 267, so this counter never overlaps the frames used by the dying animation below.
        if(actionFrames >= 255) {
          actionFrames++;
          if(actionFrames == 257) {
            spawnEntity(17, playerX, playerY, true);
          }
          else
          if(actionFrames > 267) {
            globalTick = 0;
            setState(0);
          }
        }
        else {
          if(actionTimer < 0 && !dying) {
            dying = true;
            // Initial upward speed of about 9.7 px/frame.
            velocityY = -636631;
            actionFrames = 0;
          }
          if(bonusTimer != 0) {
            if(bonusTimer > 0 != facingRight) {
              facingRight = bonusTimer > 0;
            }
            else {
              playerXFixed += bonusTimer * 2 << 16;
              animFrame = 120 + (animTick >> 1);
              animTick++;
              if(animTick >= 12) {
                animTick = 0;
              }
            }
          }
          else {
            animFrame = 125;
          }
        }
        if(dying) {
          updateScroll();
          switch(actionFrames) {
            default:
              animFrame = 387;
              break;

            case 0: // '\0'
              animFrame = 385;
              break;

            case 1: // '\001'
              animFrame = 386;
              break;
          }
          actionFrames++;
          if(actionTimer >= 0 && velocityY < 0) {
            velocityY = 0;
          }
        }
        else {
          hitCount = 0;
        }
        break;

      case 33: // '!'
        animFrame = 48;
        actionFrames++;
        if(actionFrames >= 30) {
          globalTick = 0;
          idleTicks = 0;
          setState(0);
        }
        break;

      case 35: // '#'
        animFrame = 90 + actionFrames / 2;
        actionFrames++;
        if(actionFrames >= 8) {
          setState(0);
          collisionMap[3]--;
          setTimer(35 - difficulty2 * 5);
        }
        else
        if(actionFrames == 7) {
          spawnEntity(7, playerX, playerY, true);
        }
        break;

      case 36: // '$'
        animFrame = 85 + actionFrames / 2;
        actionFrames++;
        if(actionFrames == 5) {
          spawnEntity(5, playerX + difficulty * 16 - 6, playerY - 6, true);
          collisionMap[2]--;
        }
        else
        if(actionFrames >= 6) {
          setState(0);
        }
        break;

      case 37: // '%'
        actionFrames++;
        if(actionFrames >= 5 && actionFrames < 23) {
          animFrame = (short) (389 + (actionFrames - 5) / 3 % 2);
        }
        else {
          animFrame = 48;
          if(actionFrames == 28) {
            stepCounter = 0;
            groundFlag++;
          }
        }
        break;

      case 38: // '&'
      case 39: // '\''
        if(actionFrames >= 3 && actionFrames < 8) {
          isHolding = false;
          animFrame = 89;
        }
        else
        if(actionFrames >= 11) {
          animFrame = 48;
          activeIndex2 = -1;
          if(actionFrames >= 21) {
            // -1 is incremented to 0 below, so the 21-frame cycle restarts with a fresh
            // activeIndex2.
            actionFrames = -1;
          }
        }
        else {
          if(actionFrames == 0) {
            if(playerState == 38) {
              // State 38 always uses 7, which is outside both ranges randomFrame returns.
              activeIndex2 = 7;
            }
            else {
              activeIndex2 = randomFrame();
            }
          }
          isHolding = true;
          animFrame = 88;
        }
        actionFrames++;
        break;

      case 40: // '('
        animFrame = 426 + actionFrames / 2;
        actionFrames++;
        if(actionFrames >= 8) {
          setState(41);
        }
        else
        if(actionFrames == 1) {
          objectData[lockedTarget] = -1;
          lockedTarget = -1;
        }
        break;

      case 41: // ')'
        animFrame = 429 + actionFrames / 3 % 3;
        actionFrames++;
        playerYFixed -= 131072;
        if(bonusTimer == difficulty) {
          playerXFixed += difficulty * 65536;
        }
        // Climbs 2 px/frame until y is at most 38 px (2490368) or fire is requested.
        if(playerYFixed <= 2490368 || fireRequested) {
          setState(42);
          spawnEntity(13, playerX, playerY - 23, true);
        }
        break;

      case 42: // '*'
        animFrame = 429 + actionFrames / 3 % 3;
        if(actionFrames >= 9) {
          int savedY = playerYFixed;
          probe = 1;
          // Steps updateScroll until probeCollision returns a nonnegative value. probe counts the
          // steps, and the loop has no other exit. playerYFixed is restored afterwards, so only
          // cameraTop and probe carry the result.
          while(true) {
            updateScroll();
            if(probeCollision(playerX, playerYFixed >> 16, cameraTop, true, exiting) >= 0) {
              break;
            }
            probe++;
            cameraTop = playerYFixed >> 16;
          }
          playerYFixed = savedY;
          setState(43);
          velocityY = 0;
        }
        else {
          actionFrames++;
        }
        break;

      case 43: // '+'
        if(probe < 6) {
          animFrame = 460;
        }
        else
        if(probe > 8 && probe - actionFrames > 8) {
          animFrame = 453;
        }
        else {
          animFrame = 453 + actionFrames + (8 - probe);
        }
        actionFrames++;
        updateScroll();
        break;

      case 44: // ','
        animFrame = 465 + actionFrames / 2;
        actionFrames++;
        if(actionFrames >= 14) {
          animFrame = 48;
          if(actionFrames >= 24) {
            actionFrames = 0;
          }
        }
        break;

      case 45: // '-'
        animFrame = 436 + actionFrames / 2;
        actionFrames++;
        if(actionFrames >= 14) {
          animFrame = 48;
          if(actionFrames >= 24) {
            actionFrames = 0;
          }
        }
        break;

      case 46: // '.'
        animFrame = 432 + actionFrames / 3;
        actionFrames++;
        if(actionFrames >= 12) {
          setState(16);
        }
        break;
    }
    playerX = playerXFixed >> 16;
    playerY = playerYFixed >> 16;
    // The clamp writes playerX only. The fixed-point copy is corrected from it at the top of the
    // next call. Hitting either edge from state 0 at 4 px/frame or more starts state 16.
    if(playerX < 6) {
      playerX = 6;
      bonusTimer = 0;
      if(playerState == 0 && velocityX <= -262144) {
        setState(16);
      }
    }
    else
    if(playerX >= levelWidth) {
      playerX = (levelWidth - 6) - 1;
      bonusTimer = 0;
      if(playerState == 0 && velocityX >= 262144) {
        setState(16);
      }
    }
    // difficulty carries the facing sign and is negated whenever it disagrees with facingRight.
    if(facingRight != difficulty > 0) {
      difficulty = -difficulty;
      if(activeCount > 0) {
        // Mirrors the first three enemy slots to the new side. Each one is shifted by 18 px plus 2
        // px per slot index, and [3] is kept within 12 px of [1]. The loop stops at the first
        // empty slot.
        for(int l1 = 0; l1 < 3 * 12; l1 += 12) {
          if(enemies[l1 + 0] < 0) {
            break;
          }
          enemies[l1 + 1] += difficulty * 18 + difficulty * (l1 / 12 << 1);
          if(abs(enemies[l1 + 3] - enemies[l1 + 1]) > 12) {
            enemies[l1 + 3] = (short) (enemies[l1 + 1] - difficulty * 12);
          }
          enemies[l1 + 10] = (short) -enemies[l1 + 10];
        }

      }
    }
  }

  /**
   * The range depends on difficultyMode: (0,2) from 10 up, (3,6) below.
   */
  public static final int randomFrame() {
    if(difficultyMode >= 10) {
      return randomInRange(0, 2);
    }
    else {
      return randomInRange(3, 6);
    }
  }

  /**
   * Sets up a jump toward the target x in pendingDamage. Values are 16.16 fixed point, so 65536 is
   * one pixel. It picks a flight time in frames, called speed, and a gravity that covers 14 px
   * vertically in that time.
   */
  public static final void computeJump(boolean upward) {
    // Frames needed to reach 6 px/frame (393216) while gaining 0.5 px/frame each frame. For
    // example, at velocityX 2 px (131072) this is (393216-131072)/32768 = 8.
    int steps = (393216 - abs(velocityX)) / 32768;
    int gap;
    int excess;
    int speed;
    // excess is the gap left after the acceleration phase, which covers v*steps + 0.5*steps²/2.
    // With v = 2 px and steps = 8 that is 16 px + 16 px = 32 px, so a 40 px gap gives an excess of
    // 8 px.
    if((excess = (gap = abs(pendingDamage - playerXFixed)) - (abs(velocityX) * steps + 32768 * (steps * steps) / 2)) <= 0) {
      // The whole gap fits inside the acceleration phase, so the time comes from the gap in
      // quarter pixels. A 16 px gap gives isqrt(64).
      speed = isqrt(gap / 16384);
    }
    else {
      // Remaining distance at the 6 px/frame top speed. An 8 px excess adds 524288/393216 = 1
      // frame, so speed becomes 9.
      speed = steps + excess / 393216;
    }
    // Since 28 px = 2*14 px, gravity*speed²/2 equals the 14 px offset applied to shotX. It is
    // capped at 1 px/frame². For example, speed 9 gives 1835008/81 = 22654.
    gravity = Math.min(1835008 / (speed * speed), 65536);
    if(upward) {
      // shotX is the landing y. upward lands 14 px lower in screen space with positive gravity.
      // Otherwise it lands 14 px higher with the sign flipped.
      shotX = playerYFixed + 917504;
    }
    else {
      shotX = playerYFixed - 917504;
      gravity = -gravity;
    }
  }

}
