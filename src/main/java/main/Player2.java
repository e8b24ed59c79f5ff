/*
 * Drives one actor per tick through update, which does nothing when boolFlags[3] is clear, frameId
 * is -1 or the game is paused. While isPauseFrozen holds, the row GameScreen.storyRows[actionRow]
 * scripts the motion, and each action closes its row by writing 99 to column 7 and setting
 * actionRow to -1. Otherwise, or after the script step for a stationary actor, update advances
 * state, skill cooldowns and timed MP gain, then runs the movement or input logic chosen by type
 * and state. updatePhysics turns velocities into position in 8.8 fixed point through tile-sized
 * substeps with collision checks, then copies the result onto the actor in shieldSlot when one is
 * set.
 */
package main;

import unnamed.Flags;
import unnamed.SkillStore;
import unnamed.Stage;
import unnamed.TileMap;
import unnamed.TransitionEffect;

/**
 * Actor2 subclass whose update and updatePhysics share the inherited position, velocity, flag and
 * state fields with the scripted story rows in GameScreen and with the attached actor in
 * shieldSlot.
 */
public final class Player2 extends Actor2
{

    /**
     * Wall-clock time in milliseconds of the last MP gain; starting at zero means the first
     * processed tick that reaches the regeneration test already passes the 3500 ms check.
     */
    private long lastRegenTime;
    static boolean active = true;

    public Player2()
    {
        lastRegenTime = 0;
    }

    // Per-tick update: scripted actions, MP regeneration and control dispatch
    final boolean update()
    {
        // These three exits return false before any timer, physics or input is touched, so a
        // paused tick neither moves the actor nor advances stunTime.
        if(!boolFlags[3])
        {
            return false;
        }
        if(frameId == -1)
        {
            return false;
        }
        if(GameScreen.paused)
        {
            return false;
        }
        // stun timer, if > 0
        if(stunTime > 0)
        {
            // stunTime counts down on every tick that passes the three exits above, frozen or not,
            // and stops at zero.
            stunTime--;
        }
        // In this branch the scripted row, not player input, moves the actor: column 0 of
        // GameScreen.storyRows[actionRow] picks the action kind, and each kind closes the row
        // itself when its end condition is met.
        if(isPauseFrozen())
        {
            if(!stationary)
            {
                // Acceleration is added here only for a non-stationary actor; updatePhysics adds
                // it once more on the same tick when frozen is false.
                velX += accelX;
                velY += accelY;
            }
            // no scripted action pending
            if(actionRow < 0)
            {
                // With no scripted action, a frozen actor that is not stationary stops here and
                // skips the control logic below.
                if(!stationary)
                {
                    return true;
                }
            } else
            if(GameScreen.storyRows[actionRow][0] == 6)
            {
                // Action 6 keeps moving with the velocities already set and closes its row as soon
                // as isFinished reports true.
                updatePhysics(false);
                if(isFinished())
                {
                    // mark the action as done
                    GameScreen.storyRows[actionRow][7] = 99;
                    actionRow = -1;
                }
            } else
            if(GameScreen.storyRows[actionRow][0] == 7)
            {
                // Example for the end test below: walkTargetX 40 and velX 512 give a window of
                // 9728 to 10752, which is 40 pixels plus or minus two.
                updatePhysics(false);
                // Action 7 ends once posX is within one frame's horizontal travel of walkTargetX
                // scaled by 256, so a fast mover cannot step over the target. States 4 to 7 map
                // back to 0 to 3 here.
                if((posX >= ((walkTargetX << 8) - Math.abs(velX))) && (posX <= ((walkTargetX << 8) + Math.abs(velX))))
                {
                    if(state >= 4 && state <= 7)
                    {
                        setStateWithReset(state - 4, true);
                    }
                    GameScreen.storyRows[actionRow][7] = 99;
                    actionRow = -1;
                }
            } else
            if(GameScreen.storyRows[actionRow][0] == 8)
            {
                updatePhysics(false);
                // In state 0 the z offset is driven toward zero and velY is set to move toward
                // smaller y, the same motion as type 0 state 0 with no fire press.
                if(state == 0)
                {
                    if(getZ() < 0)
                    {
                        velZ = TileMap.speedY;
                    } else
                    if(getZ() > 0)
                    {
                        velZ = -TileMap.speedY;
                    }
                    // Unary minus binds before the shift, so speedY 2 gives -512, equal to -(2 <<
                    // 8); the same form is used for every velY and velX assignment below.
                    velY = -TileMap.speedY << 8;
                }
                // Action 8 uses the same window test on the y axis against walkTargetY scaled by
                // 256; a target of 10 at velY 300 accepts 2260 to 2860.
                if((getY() >= ((walkTargetY << 8) - Math.abs(velY))) && (getY() <= ((walkTargetY << 8) + Math.abs(velY))))
                {
                    // Action 8 closes on the y window alone, whatever state the actor is in.
                    GameScreen.storyRows[actionRow][7] = 99;
                    actionRow = -1;
                }
            } else
            if(GameScreen.storyRows[actionRow][0] == 33)
            {
                // Action 33 never calls updatePhysics, so the actor holds its position while the
                // sequence plays; the row stays open until the last table entry is used.
                if(isFinished())
                {
                    short slot;
                    // A slot code that is a multiple of ten maps straight to code/10, so 30 gives
                    // slot 3. Any other code is offset by bScriptStart, so 31 gives 3 plus
                    // bScriptStart.
                    if((GameScreen.storyRows[actionRow][1] % 10) == 0)
                    {
                        slot = (short) (GameScreen.storyRows[actionRow][1] / 10);
                    } else
                    {
                        slot = (short) ((GameScreen.storyRows[actionRow][1] / 10) + StoryScript.bScriptStart);
                    }
                    // Column 3 of the story row selects the row of the default table and
                    // sequenceStep the entry in it; column 4 and actionRow are passed through to
                    // setSpriteState.
                    StoryScript.setSpriteState(slot, StoryScript.buildDefaultTable()[GameScreen.storyRows[actionRow][3]][StoryScript.sequenceStep], true, GameScreen.storyRows[actionRow][4], actionRow);
                    StoryScript.sequenceStep++;
                    // sequenceStep steps through one row of the default table per finished
                    // animation. It wraps to zero and completes the action only after the last
                    // entry of that row.
                    if(StoryScript.sequenceStep >= StoryScript.buildDefaultTable()[ GameScreen.storyRows[actionRow][3]].length)
                    {
                        StoryScript.sequenceStep = 0;
                        GameScreen.storyRows[actionRow][7] = 99;
                        actionRow = -1;
                    }
                }
            }else if(GameScreen.storyRows[actionRow][0] == 69)
            {
                // Action 69 replays type 0 states 3 and 4 without input or skill casts: state 3
                // runs until isFinished and then moves to state 4, and only state 4 reaching a
                // wall closes the row.
                updatePhysics(false);
                if(state == 3)
                {
                    velY = -TileMap.speedY << 8;
                    // boolFlags[0] set means travel toward smaller x; every velX assignment in
                    // this class takes its sign from it.
                    if(boolFlags[0])
                    {
                        if((getX() >> 8) < (GameMenu.screenWidth/2))
                        {
                            velZ = TileMap.speedY;
                            gravity = 1;
                        }
                        velX = -TileMap.speedX << 8;
                    }else
                    {
                        // Facing toward larger x, velZ is negative in the left half of the screen
                        // and positive from the middle on, so posZ, clamped at zero, only leaves
                        // zero in the left half.
                        if((getX() >> 8) < (GameMenu.screenWidth/2))
                        {
                            velZ = -TileMap.speedY;
                        }else
                        {
                            velZ = TileMap.speedY;
                        }
                        velX =  TileMap.speedX << 8;
                    }
                    if(isFinished())
                    {
                        changeState(0, 4);
                        velY = -TileMap.speedY << 8;
                        if(boolFlags[0])
                        {
                            velX = -TileMap.speedX << 8;
                        }else
                        {
                            velX =  TileMap.speedX << 8;
                        }
                    }
                }else if(state == 4)
                {
                    velY = -TileMap.speedY << 8;
                    if(boolFlags[0])
                    {
                        velX = -TileMap.speedX << 8;
                        if((getX() >> 8) > (GameMenu.screenWidth/2))
                        {
                            velZ = -TileMap.speedY;
                        }else
                        {
                            velZ = TileMap.speedY;
                        }
                        // The left edge limit is wallWidth plus the hitbox width, in 8.8 fixed
                        // point. Crossing it snaps x to wallWidth, flips facing and restarts state
                        // 0.
                        if(getX() <= ((TileMap.wallWidth + (getHitBox(true)[2] - getHitBox(true)[0])) <<  8))
                        {
                            // For wallWidth 16 and a hitbox 20 wide the test fires at 9216, that
                            // is 36 << 8, and x snaps to 4096, 16 << 8, past the point that
                            // triggered it.
                            setX(TileMap.wallWidth << 8);
                            boolFlags[0] = !boolFlags[0];
                            changeState(0,0);
                            velY = -TileMap.speedY << 8;
                            // Reaching the wall here closes the story row, while the same wall
                            // test in type 0 state 4 only turns the actor and restarts state 0.
                            GameScreen.storyRows[actionRow][7] = 99;
                            actionRow = -1;
                        }
                    }else
                    {
                        velX = TileMap.speedX << 8;
                        if((getX() >> 8) < (GameMenu.screenWidth/2))
                        {
                            velZ = -TileMap.speedY;
                        }else
                        {
                            velZ = TileMap.speedY;
                        }
                        // The mirror test for the right edge subtracts the hitbox width from
                        // screenWidth minus wallWidth before the snap.
                        if(getX() >= ((GameMenu.screenWidth - TileMap.wallWidth - (getHitBox(true)[2] - getHitBox(true)[0])) <<  8))
                        {
                            // For screenWidth 240, wallWidth 16 and a hitbox 20 wide the test
                            // fires at 52224, that is 204 << 8, and x snaps to 57344, 224 << 8.
                            setX((GameMenu.screenWidth - TileMap.wallWidth) << 8);
                            boolFlags[0] = !boolFlags[0];
                            changeState(0,0);
                            velY = -TileMap.speedY << 8;
                            GameScreen.storyRows[actionRow][7] = 99;
                            actionRow = -1;
                        }
                    }
                }
            }else if(GameScreen.storyRows[actionRow][0] == 72)
            {
                // Action 72 moves like action 69 but closes its row once x passes a point 10
                // pixels to one side of the screen middle; with screenWidth 240 that is x below
                // 130 for state 3 facing toward smaller x.
                updatePhysics(false);
                if(state == 3)
                {
                    velY = -TileMap.speedY << 8;
                    if(boolFlags[0])
                    {
                        if((getX() >> 8) < ((GameMenu.screenWidth/2) + 10))
                        {
                            velZ = TileMap.speedY;
                            gravity = 1;
                            // Closing the row does not end the block: velX and the isFinished
                            // check below still run this tick, and none of them read storyRows.
                            GameScreen.storyRows[actionRow][7] = 99;
                            actionRow = -1;
                        }
                        velX = -TileMap.speedX << 8;
                    }else
                    {
                        if((getX() >> 8) < ((GameMenu.screenWidth/2) - 10))
                        {
                            velZ = -TileMap.speedY;
                        }else
                        {
                            velZ = TileMap.speedY;
                            GameScreen.storyRows[actionRow][7] = 99;
                            actionRow = -1;
                        }
                        velX =  TileMap.speedX << 8;
                    }
                    if(isFinished())
                    {
                        changeState(0, 4);
                        velY = -TileMap.speedY << 8;
                        if(boolFlags[0])
                        {
                            velX = -TileMap.speedX << 8;
                        }else
                        {
                            velX =  TileMap.speedX << 8;
                        }
                    }
                }else if(state == 4)
                {
                    velY = -TileMap.speedY << 8;
                    if(boolFlags[0])
                    {
                        velX = -TileMap.speedX << 8;
                        if((getX() >> 8) > ((GameMenu.screenWidth/2) - 10))
                        {
                            velZ = -TileMap.speedY;
                        }else
                        {
                            velZ = TileMap.speedY;
                            GameScreen.storyRows[actionRow][7] = 99;
                            actionRow = -1;
                        }
                    }else
                    {
                        velX = TileMap.speedX << 8;
                        if((getX() >> 8) < ((GameMenu.screenWidth/2) + 10))
                        {
                            velZ = -TileMap.speedY;
                        }else
                        {
                            velZ = TileMap.speedY;
                            GameScreen.storyRows[actionRow][7] = 99;
                            actionRow = -1;
                        }
                    }
                }
            }else if(GameScreen.storyRows[actionRow][0] == 73)
            {
                // Action 73 skips state checks and z changes, walking toward the faced wall at
                // full speed and closing its row with the same snap, turn and state 0 restart as
                // action 69 state 4.
                updatePhysics(false);
                velY = -TileMap.speedY << 8;
                if(boolFlags[0])
                {
                    velX = -TileMap.speedX << 8;
                    if(getX() <= ((TileMap.wallWidth + (getHitBox(true)[2] - getHitBox(true)[0])) <<  8))
                    {
                        setX(TileMap.wallWidth << 8);
                        boolFlags[0] = !boolFlags[0];
                        changeState(0,0);
                        velY = -TileMap.speedY << 8;
                        GameScreen.storyRows[actionRow][7] = 99;
                        actionRow = -1;
                    }
                }else
                {
                    velX = TileMap.speedX << 8;
                    if(getX() >= ((GameMenu.screenWidth - TileMap.wallWidth - (getHitBox(true)[2] - getHitBox(true)[0])) <<  8))
                    {
                        setX((GameMenu.screenWidth - TileMap.wallWidth) << 8);
                        boolFlags[0] = !boolFlags[0];
                        changeState(0,0);
                        velY = -TileMap.speedY << 8;
                        GameScreen.storyRows[actionRow][7] = 99;
                        actionRow = -1;
                    }
                }
            }
            // Script handling ends the tick unless stationary is set; a stationary actor falls
            // through to the normal update.
            if(!stationary)
            {
                return true;
            }
        }
        // Reached by an actor that is not pause-frozen, or by a stationary one after its script
        // step, so both share state updates, cooldowns and MP gain.
        updateState();
        SkillStore.tickCooldowns();
        // periodic MP regeneration
        if(System.currentTimeMillis() - lastRegenTime > 3500)
        {
            // The timestamp is taken anew rather than advanced by fixed steps, so a long stall
            // yields one gain rather than one per missed interval.
            lastRegenTime = System.currentTimeMillis();
            // roleIndex 0 gains 1 percent of max MP and roles 1 and 2 gain 2 percent, after
            // integer division; max MP 250 gives 2 and 5, and any other role gains nothing.
            switch(GameMenu.roleIndex)
            {
                case 0:
                    SkillStore.addMp(0, SkillStore.getMaxMp(0) / 100);
                    break;
                case 1:
                    SkillStore.addMp(0, (SkillStore.getMaxMp(0) * 2) / 100);
                    break;
                case 2:
                    SkillStore.addMp(0, (SkillStore.getMaxMp(0) * 2) / 100);
                    break;
            }
        }
        // While EffectLayer.isHeld(actorId) is true the actor skips physics, input, the bonus
        // countdown and the HP check, and the tick still returns true.
        if(!EffectLayer.isHeld(actorId))
        {
            updatePhysics(false);
            GameMenu.setKeySequence(-1, -1);
            // These three exits come after updatePhysics, so the actor keeps moving with its
            // current velocity while a transition, overlay or menu blocks control.
            if(Stage.isTransitioning())
            {
                return false;
            }
            if(Stage.isOverlayOpen())
            {
                return false;
            }
            if(Flags.isMenuOpen())
            {
                return false;
            }
            // While doubleScore is set, bonusTimer works as a countdown. On reaching zero it clears
            // doubleScore and the HUD pulse.
            if(doubleScore)
            {
                // Example: bonusTimer 3 keeps doubleScore for three more ticks, counting 2, 1, 0,
                // and the flags clear on the fourth tick, when it already reads 0.
                if(bonusTimer > 0)
                {
                    bonusTimer--;
                }else
                {
                    bonusTimer = 0;
                    doubleScore = false;
                    GameMenu.pulseFalling = false;
                    GameMenu.pulseCount = 0;
                }
            }
            // type chooses the control scheme: 0 runs a wall-to-wall movement cycle with skill
            // casts, 39 scrolls the z offset out and back, and 66 turns direction keys into states
            // 1 to 4; other types get no control logic here.
            switch(type)
            {
                case 0:
                {
                    Actor2 follower;
                    switch(state)
                    {
                        case 0:
                            // States 0, 3, 4 and 5 first give SkillStore.tryCastSkill the tick;
                            // when it returns true the state's own motion and input are skipped
                            // for that tick.
                            if(!SkillStore.tryCastSkill())
                            {
                                // A negative posZ pushes velZ up toward zero and a
                                // positive one pushes it down, pulling the offset back toward
                                // rest.
                                if (getZ() < 0)
                                    velZ = TileMap.speedY;
                                else if (getZ() > 0)
                                    velZ = -TileMap.speedY;
                                velY = -TileMap.speedY << 8;
                                // Fire moves state 0 into state 3 with full speed toward the
                                // facing side and plays sound effect 0; both facing branches set
                                // the same velZ and gravity.
                                if (GameMenu.isFirePressed(true)) {
                                    changeState(0, 3);
                                    velY = -TileMap.speedY << 8;
                                    if (boolFlags[0]) {
                                        velX = -TileMap.speedX << 8;
                                        velZ = -TileMap.speedY;
                                        gravity = 1;
                                    } else {
                                        velX = TileMap.speedX << 8;
                                        velZ = -TileMap.speedY;
                                        gravity = 1;
                                    }
                                    GameMenu.soundEffects[0].play(false);
                                }
                            }
                            break;

                        case 1:
                            // States 1, 2 and 9 advance only on isFinished: 1 leads to 2, 2 leads
                            // to 9 and calls StageManager.setStage(1), and 9 opens the die screen
                            // through GameMenu.initDieScreen.
                            if(isFinished())
                            {
                                changeState(0, 2);
                            }
                            break;

                        case 2:
                            if(isFinished())
                            {
                                changeState(0, 9);
                                StageManager.setStage(1);
                            }
                            break;

                        case 3:
                            // State 3 repeats the motion of scripted action 69 state 3, moving
                            // into state 4 when isFinished reports true.
                            if(!SkillStore.tryCastSkill())
                            {
                                velY = -TileMap.speedY << 8;
                                if(boolFlags[0])
                                {
                                    if((getX()>>8) < (GameMenu.screenWidth/2))
                                    {
                                        velZ = TileMap.speedY;
                                        gravity = 1;
                                    }
                                    velX = -TileMap.speedX << 8;
                                } else
                                {
                                    if((getX()>>8) < (GameMenu.screenWidth/2))
                                    {
                                        velZ = -TileMap.speedY;
                                    }else
                                    {
                                        velZ = TileMap.speedY;
                                    }
                                    velX =  TileMap.speedX << 8;
                                }
                                if(isFinished())
                                {
                                    changeState(0, 4);
                                    velY = -TileMap.speedY << 8;
                                    if(boolFlags[0])
                                    {
                                        velX = -TileMap.speedX << 8;
                                    }else
                                    {
                                        velX =  TileMap.speedX << 8;
                                    }
                                }
                            }
                        break;
                        case 4:
                            if(!SkillStore.tryCastSkill())
                            {
                                velY = -TileMap.speedY << 8;
                                // Fire in state 4 flips facing, enters state 5 at full speed the
                                // new way and plays sound effect 0; with no fire the actor keeps
                                // walking and turns to state 0 at the faced wall.
                                if(GameMenu.isFirePressed(true))
                                {
                                    changeState(0, 5);
                                    boolFlags[0] = !boolFlags[0];
                                    velY = -TileMap.speedY << 8;
                                    if(boolFlags[0])
                                    {
                                        velX = -TileMap.speedX << 8;
                                    }else
                                    {
                                        velX = TileMap.speedX << 8;
                                    }
                                    GameMenu.soundEffects[0].play(false);
                                }else
                                {
                                    if(boolFlags[0])
                                    {
                                        velX = -TileMap.speedX << 8;
                                        if((getX() >> 8) > (GameMenu.screenWidth/2))
                                        {
                                            velZ = -TileMap.speedY;
                                        }else
                                        {
                                            velZ = TileMap.speedY;
                                        }
                                        // Wall handling matches scripted action 69 state 4 except
                                        // that no story row is closed.
                                        if(getX() <= ((TileMap.wallWidth + (getHitBox(true)[2] - getHitBox(true)[0])) <<  8))
                                        {
                                            setX(TileMap.wallWidth << 8);
                                            boolFlags[0] = !boolFlags[0];
                                            changeState(0,0);
                                            velY = -TileMap.speedY << 8;
                                        }
                                    }else
                                    {
                                        velX = TileMap.speedX << 8;
                                        if((getX() >> 8) < (GameMenu.screenWidth/2))
                                        {
                                            velZ = -TileMap.speedY;
                                        }else
                                        {
                                            velZ = TileMap.speedY;
                                        }
                                        if(getX() >= ((GameMenu.screenWidth - TileMap.wallWidth - (getHitBox(true)[2] - getHitBox(true)[0])) <<  8))
                                        {
                                            setX((GameMenu.screenWidth - TileMap.wallWidth) << 8);
                                            boolFlags[0] = !boolFlags[0];
                                            changeState(0,0);
                                            velY = -TileMap.speedY << 8;
                                        }
                                    }
                                }
                            }
                            break;

                        case 5:
                            // State 5 runs toward the faced wall with no z changes and, on
                            // reaching it, snaps, turns and restarts state 0 like state 4.
                            if(!SkillStore.tryCastSkill())
                            {
                                velY = -TileMap.speedY << 8;
                                if(boolFlags[0])
                                {
                                    velX = -TileMap.speedX << 8;
                                    if(getX() <= ((TileMap.wallWidth + (getHitBox(true)[2] - getHitBox(true)[0])) <<  8))
                                    {
                                        setX(TileMap.wallWidth << 8);
                                        boolFlags[0] = !boolFlags[0];
                                        changeState(0,0);
                                        velY = -TileMap.speedY << 8;
                                    }
                                } else
                                {
                                    velX = TileMap.speedX << 8;
                                    if(getX() >= ((GameMenu.screenWidth - TileMap.wallWidth - (getHitBox(true)[2] - getHitBox(true)[0])) <<  8))
                                    {
                                        setX((GameMenu.screenWidth - TileMap.wallWidth) << 8);
                                        boolFlags[0] = !boolFlags[0];
                                        changeState(0,0);
                                        velY = -TileMap.speedY << 8;
                                    }
                                }
                            }
                            break;

                        case 7:
                            // State 7 walks to the faced wall like state 4 but takes no fire
                            // input, and on arrival also stops the TileMap scrolling that state 8
                            // turned on.
                            if(boolFlags[0])
                            {
                                velX = -TileMap.speedX << 8;
                                if((getX() >> 8) > (GameMenu.screenWidth/2))
                                {
                                    velZ = -TileMap.speedY;
                                }else
                                {
                                    velZ = TileMap.speedY;
                                }
                                if(getX() <= ((TileMap.wallWidth + (getHitBox(true)[2] - getHitBox(true)[0])) <<  8))
                                {
                                    setX(TileMap.wallWidth << 8);
                                    boolFlags[0] = !boolFlags[0];
                                    changeState(0,0);
                                    velY = -TileMap.speedY << 8;
                                    TileMap.setScrolling(false);
                                }
                            }else
                            {
                                velX = TileMap.speedX << 8;
                                if((getX() >> 8) < (GameMenu.screenWidth/2))
                                {
                                    velZ = -TileMap.speedY;
                                }else
                                {
                                    velZ = TileMap.speedY;
                                }
                                if(getX() >= ((GameMenu.screenWidth - TileMap.wallWidth - (getHitBox(true)[2] - getHitBox(true)[0])) <<  8))
                                {
                                    setX((GameMenu.screenWidth - TileMap.wallWidth) << 8);
                                    boolFlags[0] = !boolFlags[0];
                                    changeState(0,0);
                                    velY = -TileMap.speedY << 8;
                                    TileMap.setScrolling(false);
                                }
                            }
                            break;
                        case 8:
                            // State 8 lasts one tick: it hands over to state 7, places the actor
                            // at the wall behind its facing so state 7 crosses the whole width,
                            // spawns effects, starts scrolling and plays sound effect 1.
                            changeState(0, 7);
                            spawnWithPower(actorId, false, 32, 0, 101, boolFlags[0], 0, 0, power);
                            if(boolFlags[0])
                            {
                                setX((GameMenu.screenWidth - TileMap.wallWidth) << 8);
                            }else
                            {
                                setX(TileMap.wallWidth << 8);
                            }
                            spawnWithPower(actorId, false, 37, 0, 101, boolFlags[0], 0, 0, power);
                            // Seven effects sit at y minus 25 through y minus 175 pixels in steps
                            // of 25, split between the two walls; the two branches mirror which
                            // wall each offset uses.
                            if(!boolFlags[0])
                            {
                                spawnEffect(-1, false, 0, 7, !boolFlags[0], 
                                        (GameMenu.screenWidth - TileMap.wallWidth) + GameScreen.cameraX, (getY() >> 8) - 50);
                                
                                 spawnEffect(-1, false, 0, 7, boolFlags[0], 
                                        TileMap.wallWidth + GameScreen.cameraX, (getY() >> 8) - 100);
                                 
                                 spawnEffect(-1, false, 0, 7, !boolFlags[0], 
                                        (GameMenu.screenWidth - TileMap.wallWidth) + GameScreen.cameraX, (getY() >> 8) - 150);
                                 
                                 spawnEffect(-1, false, 36, 0, boolFlags[0], 
                                        (GameMenu.screenWidth - TileMap.wallWidth) + GameScreen.cameraX, (getY() >> 8) - 25);
                                 
                                 spawnEffect(-1, false, 36, 0, !boolFlags[0], 
                                        TileMap.wallWidth + GameScreen.cameraX, (getY() >> 8) - 75);
                                 
                                 spawnEffect(-1, false, 36, 0, boolFlags[0], 
                                        (GameMenu.screenWidth - TileMap.wallWidth) + GameScreen.cameraX, (getY() >> 8) - 125);
                                 
                                 spawnEffect(-1, false, 36, 0, !boolFlags[0], 
                                        TileMap.wallWidth + GameScreen.cameraX, (getY() >> 8) - 175);
                            }else
                            {
                                spawnEffect(-1, false, 0, 7, !boolFlags[0], 
                                        TileMap.wallWidth + GameScreen.cameraX, (getY() >> 8) - 50);
                                
                                 spawnEffect(-1, false, 0, 7, boolFlags[0], 
                                        (GameMenu.screenWidth - TileMap.wallWidth) + GameScreen.cameraX, (getY() >> 8) - 100);
                                 
                                 spawnEffect(-1, false, 0, 7, !boolFlags[0], 
                                        TileMap.wallWidth + GameScreen.cameraX, (getY() >> 8) - 150);
                                 
                                 spawnEffect(-1, false, 36, 0, boolFlags[0], 
                                        TileMap.wallWidth + GameScreen.cameraX, (getY() >> 8) - 25);
                                 
                                 spawnEffect(-1, false, 36, 0, !boolFlags[0], 
                                        (GameMenu.screenWidth - TileMap.wallWidth) + GameScreen.cameraX, (getY() >> 8) - 75);
                                 
                                 spawnEffect(-1, false, 36, 0, boolFlags[0], 
                                        TileMap.wallWidth + GameScreen.cameraX, (getY() >> 8) - 125);
                                 
                                 spawnEffect(-1, false, 36, 0, !boolFlags[0], 
                                        (GameMenu.screenWidth - TileMap.wallWidth) + GameScreen.cameraX, (getY() >> 8) - 175);
                            }
                            TileMap.setScrolling(true);
                            GameMenu.soundEffects[1].play(false);
                            break;
                            
                            case 9:
                            if(isFinished())
                            {
                                GameMenu.initDieScreen();
                            }
                            break;
                    }
                    // keep the attached actor in sync with this one
                    if(shieldSlot != -1)
                    {
                        // Runs after the state switch, so the attached actor copies the position
                        // this tick's state logic left; followOffsetX and followOffsetY are whole
                        // pixels and are scaled by 256 when added.
                        follower = GameScreen.actors[shieldSlot];
                        if(follower != null)
                        {
                            follower.posX = getX();
                            follower.posY = getY();
                            follower.posZ = getZ();
                            follower.posX += (follower.followOffsetX << 8);
                            follower.posY += (follower.followOffsetY << 8);
                            follower.boolFlags[0] = boolFlags[0];
                        }
                    }
                    break;
                }

                case 39:
                {
                    switch(state)
                    {
                        case 0:
                            // Each tick sets velZ afresh after updatePhysics has used it, so the
                            // gravity added there never builds up in this case.
                            TileMap.setScrolling(true);
                            velZ = -TileMap.speedY;
                            // Case 39 scrolls until posZ drops below -240 pixels, then
                            // reverses velZ until the offset comes back to zero.
                            if((getZ() >>8) < -240)
                            {
                                setStateWithReset(1, true);
                                velY = -TileMap.speedY << 8;
                                velZ = TileMap.speedY;
                            }
                            break;
                        case 1:
                            // On returning to a zero offset it hands over to state 4 with
                            // scrolling off and full speed toward the facing side.
                            velZ = TileMap.speedY;
                            if((getZ() >>8) >= 0)
                            {
                                changeState(0, 4);
                                TileMap.setScrolling(false);
                                velY = -TileMap.speedY << 8;
                                if(boolFlags[0])
                                {
                                    velX = -TileMap.speedX << 8;
                                }else
                                {
                                    velX = TileMap.speedX << 8;
                                }
                            }
                            break;
                    }
                    break;
                }
                case 66:
                {
                    switch(state)
                    {
                        case 0:
                            // A direction counts when newly pressed or while its GameCanvas
                            // released flag is false; the state guards read the state field as
                            // left by earlier dispatchAction calls in the same tick.
                            if(GameMenu.isUpPressed(false) || (!GameCanvas.upReleased && state != 2))
                            {
                                dispatchAction(0);
                            }
                            if(GameMenu.isDownPressed(false) || (!GameCanvas.downReleased && state != 3))
                            {
                                dispatchAction(1);
                            }
                            if(GameMenu.isLeftPressed(false) || (!GameCanvas.leftReleased && state != 1))
                            {
                                dispatchAction(2);
                            }
                            if(GameMenu.isRightPressed(false) || (!GameCanvas.rightReleased && state != 1))
                            {
                                dispatchAction(3);
                            }
                            break;
                        case 1:
                            // States 1 to 4 each wait until their own direction is neither pressed
                            // nor marked held, then resetCombo returns to state 0; 1 is right, 2
                            // up, 3 down and 4 left, matching dispatchAction.
                            if (!GameMenu.isRightPressed(false) && GameCanvas.rightReleased)
                            {
                                resetCombo();
                            }
                            break;
                        case 2:
                            if (!GameMenu.isUpPressed(false) && GameCanvas.upReleased)
                            {
                                resetCombo();
                            }
                            break;
                        case 3:
                            if (!GameMenu.isDownPressed(false) && GameCanvas.downReleased)
                            {
                                resetCombo();
                            }
                            break;
                        case 4:
                            if (!GameMenu.isLeftPressed(false) && GameCanvas.leftReleased)
                            {
                                resetCombo();
                            }
                            break;
                    }
                    break;
                }
            }
            // HP at or below zero moves the actor to state 14; the state check keeps changeState
            // from being called again on later ticks while it stays there.
            if(SkillStore.clampHp(0) <= 0 && state != 14)
            {
                changeState(0,14);
            }
        }
        // Reached after control logic and also when EffectLayer holds the actor, so true means the
        // tick was not cut short by an early exit.
        return true;
    }

    // Apply acceleration, gravity, and jump forces to velocity and posZ
    final boolean updatePhysics(boolean force)
    {
        // Integration and the collision pass are separate: frozen stops velocity and z changes,
        // while zero velocity without force skips movement and collision altogether and returns
        // false.
        if(!frozen)
        {
            velX += accelX;
            velY += accelY;
            // posZ moves by velZ before gravity is added: with velZ -3 and gravity 1, posZ changes
            // by -768, then -512, then -256, then 0 over four ticks.
            posZ += (velZ << 8);
            velZ += gravity;
            
            // posZ is clamped at zero, so it only reaches upward or negative values.
            if(posZ > 0)
            {
                    posZ = 0;
            }
        }
        if(!force && velX == 0 && velY == 0)
        {
            return false;
        }
        // Local copies let slowed halve vertical travel for this tick without changing the stored
        // velY.
        int xVel = velX;
        int yVel = velY;

        if(slowed)
        {
            // When slowed is set, vertical travel is halved for this tick.
            yVel /= 2;
        }
        // split the movement into steps no larger than one tile
        int steps = Math.max(Math.abs(xVel / TileMap.tileWidth) >> 8, Math.abs(yVel / TileMap.tileHeight) >> 8) + 1;
        // Example: velX 5000, about 19.5 pixels, with tileWidth 16 and velY 0: 5000/16 is 312,
        // shifted down 8 gives 1, so steps is 2 and xStep 2500; integer division means velX 5001
        // also moves only 5000.
        int xStep = xVel / steps;
        int yStep = yVel / steps;

        // A frozen actor runs the loop with zero steps, so it still gets its edge probes but does
        // not move.
        if(isPauseFrozen())
        {
            xStep = 0;
            yStep = 0;
        }
        // The four tile fields start at -1 on every call; any still -1 after the loop gets a
        // separate collide call with true as its second argument for that side.
        leftTile = -1;
        rightTile = -1;
        ceilingTile = -1;
        floorTile = -1;
        boolean blocked;
        for(int step = 0; step < steps; step++)
        {
            // Within each step x moves and is checked before y, so against a corner the horizontal
            // test runs first.
            posX += xStep;
            if(xVel != 0)
            {
                if(xVel > 0)
                {
                    blocked = collideX(1, false);
                } else
                {
                    blocked = collideX(-1, false);
                }
                if(blocked)
                {
                    // A hit zeroes only that axis's step for the remaining substeps; the other
                    // axis keeps moving, and the check still runs because xVel itself is
                    // unchanged.
                    xStep = 0;
                }
            }
            posY += yStep;
            if(yVel != 0)
            {
                if(yVel > 0)
                {
                    blocked = collideY(1, false);
                } else
                {
                    blocked = collideY(-1, false);
                }
                if(blocked)
                {
                    yStep = 0;
                }
            }
        }

        if(leftTile == -1)
        {
            collideX(-1, true);
        }
        if(rightTile == -1)
        {
            collideX(1, true);
        }
        if(ceilingTile == -1)
        {
            collideY(-1, true);
        }
        if(floorTile == -1)
        {
            collideY(1, true);
        }
        // Same follower copy as in type 0 control, here so the attached actor also follows moves
        // made through scripted actions and other types.
        if(shieldSlot != -1)
        {
            Actor2 follower = GameScreen.actors[shieldSlot];
            if(follower != null)
            {
                follower.posX = getX();
                follower.posY = getY();
                follower.posZ = getZ();
                follower.posX += (follower.followOffsetX << 8);
                follower.posY += (follower.followOffsetY << 8);
                follower.boolFlags[0] = boolFlags[0];
            }
        }
        return true;
    }

    /**
     * Ends a type 66 combo: resets TransitionEffect, calls clearHitTimer(0) and changeState(66,
     * 0); called by states 1 to 4 once their key is released.
     */
    private void resetCombo() {
        TransitionEffect.reset();
        clearHitTimer(0);
        changeState(66, 0);
    }

    /**
     * Maps a direction index from the state 0 checks to a changeState(66, n) call: 0 (up) to 2, 1
     * (down) to 3, 2 (left) to 4 and 3 (right) to 1; any other index does nothing.
     */
    private void dispatchAction(int action) {
        switch (action) {
            case 0:
                changeState(66, 2);
                break;
            case 1:
                changeState(66, 3);
                break;
            case 2:
                changeState(66, 4);
                break;
            case 3:
                changeState(66, 1);
                break;
            default:
                break;
        }
    }
}
