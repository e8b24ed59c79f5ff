/*
 * Defines one pooled game object stored in GameScreen.actors, holding a fixed-point position
 * (pixels shifted left by 8), velocity, animation playback and cached boxes; boolFlags[3] marks
 * the slot as in use. load or init fill an actor from an 11-short record, and changeState and
 * setStateWithReset pick an animation row and copy its starting velocities. update advances one
 * step: it counts story state changes, moves the actor through updatePhysics with tile and
 * solid-actor collision, and applies per-type contact rules against actor 0. The spawn methods
 * claim free slots from three StoryScript index ranges through static cursors shared by every
 * actor, and usually copy group, team and layer from the spawning actor. Drawing is split between
 * drawAt for the sprite, drawEffect for per-actor timers and bars, and drawDeathFx for a shrinking
 * light column.
 */
package main;

import javax.microedition.media.Player;

import unnamed.Chance;
import unnamed.DrawUtil;
import unnamed.DrawUtil2;
import unnamed.SkillStore;
import unnamed.TileMap;
import unnamed.DialogUtil;

public class Actor2 {

    /**
     * Slot index of the shield effect that fire() spawns to follow actor 0, or -1 when there is
     * none. A hit from type 3 or from types 14 to 22 frees that slot instead of making actor 0
     * fall.
     */
    public int shieldSlot = -1;
    /**
     * Set by a type 35 pickup. While it is true, each hit on types 6 to 13 adds 2 points instead
     * of 1 and also counts in bonusHits.
     */
    public boolean doubleScore = false;
    /**
     * Set back to bonusDuration each time a type 35 pickup is taken, including when double scoring
     * is already on.
     */
    public int bonusTimer = 0;
    public int bonusDuration = 100;
    /**
     * Count of double-score hits. It is cleared only when doubleScore turns on from off.
     */
    public int bonusHits = 0;
    /**
     * Animation taken from GameScreen.animations for the current type. Frame ids, frame durations,
     * boxes and starting velocities all come from it.
     */
    Animation animation;
    /**
     * Index of this actor in GameScreen.actors. The spawn methods assign it, and load takes it
     * from its caller.
     */
    public int actorId;
    /**
     * Type and state exactly as read from the load record. The public type and state fields change
     * afterwards, while these keep the loaded values.
     */
    private int typeId;
    public int type;
    private int stateId;
    public int state;
    /**
     * Copied from the last record entry or from the spawn delay argument. spawnEffect always sets
     * it to 100.
     */
    public int frameDelay;
    public int targetId = -1;
    /**
     * Per-actor flags. Index 0 is horizontal flip and index 1 is vertical flip. Index 3 marks the
     * slot as active: update skips the actor while it is false, and the spawn methods reuse the
     * slot. load also fills index 2 from the record.
     */
    public boolean[] boolFlags;
    /**
     * Positions are fixed point with 8 fraction bits: a pixel value p is stored as p << 8, so 100
     * pixels is stored as 25600.
     */
    public int posX;
    public int posY;
    /**
     * Height offset added to posY for drawing and hit tests. updatePhysics keeps it at or below 0,
     * so a negative value lifts the actor.
     */
    int posZ;
    /**
     * Frame id being shown. A value of -1 makes advanceFrame, update and the box lookups treat the
     * actor as having no frame.
     */
    int frameId;
    /**
     * Ticks spent on the current frame. As a byte it holds -128 to 127, and advanceFrame stops
     * counting while it is negative.
     */
    byte frameTick;
    /**
     * Position within the current state's frame list; advanceFrame maps it to frameId.
     */
    int frameIndex;
    /**
     * When set, the last frame stays on screen after the state's frames run out, instead of
     * looping back to the first.
     */
    private boolean holdLastFrame;
    /**
     * Raised by advanceFrame once the state's frame list has played through, and cleared by
     * setStateWithReset. Several types free their slot when it is set.
     */
    private boolean finished;
    /**
     * Per-tick velocity in fixed point. updatePhysics adds it to the position in sub-steps.
     */
    int velX;
    int velY;
    /**
     * Change of posZ per physics tick, in whole pixels, because updatePhysics shifts it by 8.
     * gravity is added to it after each move.
     */
    int velZ;
    /**
     * Added to velX and velY at the start of each non-stationary update, before physics runs.
     */
    int accelX;
    int accelY;
    int gravity;
    /**
     * Each cache is a four-entry box of left, top, right and bottom offsets in pixels from the
     * actor's position. A cache is rebuilt only when its getter is called with refresh set or when
     * the state changes.
     */
    private int[] hitBoxCache;
    private int[] attackBoxCache;
    int[] collisionBoxCache;
    /**
     * Stationary actors skip movement and use the second switch in update, which handles story
     * triggers and teleport prompts.
     */
    boolean stationary;
    /**
     * Read from record flag 128. collideX and collideY return false at once for such actors.
     */
    private boolean noClip;
    /**
     * Its sign follows facing: load and setFacing make it negative while boolFlags[0] is set.
     */
    int hitBoxWidth = 32;
    int sizeW = 32;
    /**
     * load overwrites it with the top of the collision box cache as the cache stood before the new
     * state was set.
     */
    int sizeH = -44;
    /**
     * Target y in pixels of a scripted walk (story commands 8 and 68); Player2 ends the action
     * when getY reaches it.
     */
    int walkTargetY = 0;
    /**
     * Target x in pixels of a scripted walk (story command 7); Player2 ends the action when posX
     * reaches it.
     */
    int walkTargetX = 0;
    /**
     * Set to -1 by load and reset, and again when updateState finishes a story row.
     */
    int actionRow;
    /**
     * Stored shifted left by 8, and stationary types shift it back to choose their state. A record
     * value of 2 becomes 512 here.
     */
    int presetState;
    /**
     * load feeds it to MainState.calcHitPoints. Stationary types 6 and 48 to 55 also pass it to
     * StoryScript.beginScene, and it serves as the tooltip map id.
     */
    int power;
    int maxHp;
    /**
     * Actors in the solid-actor block whose teamId is 0 are ignored by collideX and collideY.
     */
    int teamId;
    /**
     * Counted down by one per update while it is positive.
     */
    int stunTime;
    private boolean locked;
    private boolean linked;
    /**
     * Last tile value found at each edge by collideX and collideY. updatePhysics sets all four to
     * -1 before moving, so any edge still at -1 afterwards gets a one-pixel probe.
     */
    byte ceilingTile;
    byte floorTile;
    byte leftTile;
    byte rightTile;
    private byte blinkState;
    private long hitTimer;
    /**
     * Two values from the load record, passed on to StoryScript.beginScene.
     */
    int[] eventParams;
    /**
     * Set to 1 on the spawning actor by each successful spawn. Once set, the distance check in
     * update no longer skips the actor.
     */
    int spawnFlag;
    /**
     * Set by story commands 32 to 34; while it is set updateState finishes the story row in
     * storyRow once stateChangesLeft has counted down to 0.
     */
    boolean targetLocked = false;
    /**
     * Type and state seen by the previous updateState call. A difference from the current values
     * counts as one state change.
     */
    private int lastState;
    private int lastType;
    /**
     * Counted down by one per observed change of type or state. updateState finishes the story row
     * only after it reaches 0.
     */
    int stateChangesLeft = 0;
    /**
     * Row of GameScreen.storyRows that this actor is running. updateState writes 99 into column 7
     * of that row when done, then sets this field to -1.
     */
    int storyRow;
    /**
     * Index of the actor this one follows, or -1. While it is set, update copies the parent's
     * position and facing instead of running physics.
     */
    private int parentIndex = -1;
    /**
     * Follow offsets are in pixels and are shifted by 8 when added to the parent's position.
     */
    int followOffsetX = 0;
    int followOffsetY = 0;
    boolean pending = false;
    private int groupId = -1;
    public boolean idleFlag = true;
    /**
     * While set, physics moves the actor at a third of its velocity, and drawEffect(2) shows the
     * time left as a bar.
     */
    boolean slowed = false;
    /**
     * Ticks left of the slow effect, and its starting length. drawEffect(2) divides by
     * slowDuration, so type 34 sets both fields together.
     */
    private int slowTimer = 0;
    private int slowDuration = 0;
    boolean dead = false;
    private int delayTimer = 0;
    private int delayLength = 0;
    /**
     * Copied to each actor that this one spawns.
     */
    private int layer;
    /**
     * True only for types 18, 20 and 29 at load time; passed to MainState.calcHitPoints.
     */
    private boolean explosive;
    /**
     * While it is positive, drawAt draws an ellipse above the sprite and counts this timer down by
     * one per draw.
     */
    private int balloonTimer = 0;
    private int frameElapsed;
    /**
     * Alternates between 0 and 1 on each advanceFrame call while slowed is set.
     */
    private int slowPhase = 0;
    /**
     * Cleared at the start of each advanceFrame call. While it is set, updatePhysics leaves posZ
     * and velZ alone.
     */
    boolean frozen = false;
    /**
     * These cursors are static, so each slot range has one cursor shared by every actor. Each
     * holds an offset from its range start, moves past occupied slots, and returns to 0 after a
     * spawn or when the range runs out.
     */
    private static int spawnCursor = 0;
    private static int npcCursor = 0;
    private static int effectCursor = 0;
    /**
     * Set to 1 at the start of each physics pass and to 3 when collideX meets a solid actor. Once
     * it is 3, every later collideX call in the same pass reports a wall.
     */
    private int contactType = 0;
    /**
     * Counted down by one per update while it is positive.
     */
    private int cooldown = 0;
    /**
     * Set once this actor has opened the save-and-teleport prompt. update then waits for
     * GameMenu.dialogResult instead of showing the tooltip again, and a result of 2 clears it.
     */
    private boolean promptShown = false;
    /**
     * Starts at maxHp after load. drawEffect(0) lifts it back to 1 while a hit pause runs.
     */
    int hp = 1;
    private int hitPause = 0;
    /**
     * State of the death column. deathFxWidth is the column width in pixels, deathFxPhase steps
     * from 0 to 1 to 2, and deathFxRise counts up to the screen height to end the effect.
     */
    private boolean deathFxActive = false;
    private byte deathFxWidth = 50; // 掉落动画宽度
    private byte deathFxPhase = 0;  // 动画阶段
    private int deathFxRise = 0;    // 上升动画计数器

    /**
     * Allocates the flag array, the three box caches and the event parameters. reset and load
     * clear or refill these arrays rather than allocating new ones.
     */
    public Actor2() {
        this.boolFlags = new boolean[8];
        this.hitBoxCache = new int[4];
        this.attackBoxCache = new int[4];
        this.collisionBoxCache = new int[4];
        this.eventParams = new int[2];
    }

    /**
     * Clears motion, flags, box caches and animation state so the slot can be reused. State -1 and
     * a null animation leave nothing to show until load or changeState runs. parentIndex, power,
     * teamId, hp and the follow offsets keep their old values.
     */
    final void reset() {
        this.animation = null;
        this.posX = 0;
        this.posY = 0;
        this.posZ = 0;
        this.walkTargetY = 0;
        this.walkTargetX = 0;
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.hitTimer = 0L;
        for (int i = 0; i < this.boolFlags.length; i++) {
            this.boolFlags[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            this.boolFlags[i] = false;
            this.hitBoxCache[i] = 0;
            this.attackBoxCache[i] = 0;
            this.collisionBoxCache[i] = 0;
        }
        this.frameId = 0;
        this.frameTick = 0;
        this.state = -1;
        this.frameIndex = 0;
        this.type = 0;
        this.blinkState = 0;
        this.layer = 0;
        this.holdLastFrame = false;
        this.finished = false;
        this.stunTime = 0;
        this.actionRow = -1;
        this.locked = false;
        this.linked = false;
        this.stationary = false;
        this.explosive = false;
        this.dead = false;
        this.slowed = false;
    }

    /**
     * X 坐标
     */
    public final int getX() {
        return this.posX;
    }

    /**
     * Y 坐标
     */
    public final int getY() {
        return this.posY;
    }

    /**
     * 跳跃高度偏移
     */
    public final int getZ() {
        return this.posZ;
    }

    /**
     * 屏幕Y坐标,考虑跳跃偏移
     */
    public final int getAbsY() {
        return posY + this.posZ;
    }

    public final void setX(int x) {
        this.posX = x;
    }

    /**
     * Builds a minimal 11-short load record: the given type, state 0, flags 20 and frameDelay 101,
     * with every other entry 0. Flags 20 sets bit 4, so boolFlags[2] is the only flag raised and
     * boolFlags[3] stays false. The zero y entry becomes posY (0 - 1) << 8 = -256.
     */
    final void init(short typeValue) {
        short[] data = new short[11];
        data[0] = typeValue;
        data[2] = 20;
        data[10] = 101;
        load(data, 0, 0);
    }

    /**
     * Reads 11 consecutive shorts starting at index i: type, state, flags, power, teamId, two
     * event parameters, x and y in pixels, preset state and frame delay. Flag bits 1, 2, 4 and 8
     * go to boolFlags[0] to [3], bit 32 to stationary and bit 128 to noClip. The type's animation
     * is loaded on demand. The final setStateWithReset sets the starting frame, boxes and
     * velocities.
     */
    final void load(short[] records, int i, int id) {
        this.actorId = id;
        this.typeId = records[i++];
        this.type = this.typeId;
        this.animation = GameScreen.animations[this.type];
        if (!GameScreen.animations[this.type].loaded) {
            GameScreen.animations[this.type].load();
        }
        this.stateId = records[i++];
        this.state = this.stateId;
        // Recording the loaded type and state here stops updateState from counting the load itself
        // as a state change.
        this.lastType = this.type;
        this.lastState = this.state;
        short flags = records[i++];
        this.boolFlags[0] = (flags & 1) != 0;
        this.boolFlags[1] = (flags & 2) != 0;
        this.boolFlags[2] = (flags & 4) != 0;
        this.boolFlags[3] = (flags & 8) != 0;
        this.stationary = (flags & 32) != 0;
        this.noClip = (flags & 128) != 0;
        if (this.boolFlags[0]) {
            this.hitBoxWidth = 0 - this.sizeW;
        } else {
            this.hitBoxWidth = this.sizeW;
        }
        this.power = records[i++];
        this.teamId = records[i++];
        this.eventParams[0] = records[i++];
        this.eventParams[1] = records[i++];
        this.posX = records[i++] << 8;
        // The y entry loses one pixel before the shift, so a record value of 100 becomes 99 << 8 =
        // 25344.
        this.posY = (records[i++] - 1) << 8;
        this.posZ = 0;
        this.presetState = records[i++] << 8;
        this.frameDelay = records[i];
        // Reads the cache before setStateWithReset refreshes it, so sizeH gets the previous
        // state's top edge.
        this.sizeH = this.collisionBoxCache[1];
        this.actionRow = -1;
        this.layer = 0;
        this.followOffsetX = 0;
        this.followOffsetY = 0;
        this.dead = false;
        this.slowed = false;
        switch (this.type) {
            case 18:
            case 20:
            case 29:
                this.explosive = true;
                break;
            default:
                this.explosive = false;
                break;
        }
        // hp starts out full.
        this.maxHp = MainState.calcHitPoints(this.power, this.explosive);
        this.hp = this.maxHp;
        setStateWithReset(this.state, true);
    }

    /**
     * cameraX and cameraY are in pixels. The fixed-point position is shifted down and made
     * relative to the camera, and getAbsY includes posZ so a jump raises the sprite. Nothing is
     * drawn unless EffectLayer.isVisible accepts the actor. Any exception while drawing is caught
     * and logged with the actor's id, type, state and frame.
     */
    final void drawAt(int cameraX, int cameraY) {
        if (EffectLayer.isVisible(this)) {
            int screenX = (this.posX >> 8) - cameraX; // 取得差值座标
            int screenY = (this.getAbsY() >> 8) - cameraY;

            try {
                this.animation.draw(screenX, screenY + 6, this.boolFlags[0], this.boolFlags[1], this.frameId);

                // 画出气球
                if (this.balloonTimer > 0) {
                    this.balloonTimer--;
                    if (this.balloonTimer <= 0) {
                        this.balloonTimer = 0;
                    }
                    // The width pulses between 36 and 40 pixels as the timer counts down; a timer
                    // of 12 gives 40 - 2 = 38.
                    int width = 40 - (this.balloonTimer % 5);

                    // An outer ellipse 70 pixels tall is drawn first in white. A second ellipse,
                    // inset by 1 pixel on each side, is drawn over it, leaving a 1-pixel outline.
                    DrawUtil.fillArc(GameScreen.screenGraphics, screenX - (width / 2), (screenY - 70) + 10, width, 70, 0, 360,
                            16777215);
                    DrawUtil.fillArc(GameScreen.screenGraphics, (screenX - (width / 2)) + 1, (screenY - 70) + 1 + 10, width - 2, 68, 0,
                            360, 14542064);
                }
            } catch (Exception e) {
                System.out.println("-----------------------------------------------");
                System.out.println("精灵" + this.actorId + "->出错");
                System.out.println("类型" + this.type);
                System.out.println("状态" + this.state);
                System.out.println("帧" + this.frameId);
                System.out.println("-----------------------------------------------");
            }
        }
    }

    public final boolean isInvincible() {
        return false;
    }

    /**
     * Advances the animation by one tick and returns the frame id to show, or -1 when frameId is
     * -1 or frameTick is negative. frameTick counts up to the current frame's duration. On
     * reaching it, the frame index moves on and finished is raised when the list runs out. The
     * index then wraps to 0, or stays on the last entry when holdLastFrame is set. With a duration
     * of 3, the first two calls return the same frame, and the third switches frames and resets
     * frameTick to 0.
     */
    final int advanceFrame(boolean updateTime) {
        this.frozen = false;

        if (this.slowed) {
            if (this.slowPhase >= 1) {
                this.slowPhase = 0;
            } else {
                this.slowPhase++;
            }
        }

        if (this.frameId == -1) {
            return -1;
        }

        if (this.frameTick < 0) {
            return -1;
        }

        int len = this.animation.getFrameDuration(this.state, this.frameIndex);
        this.frameTick++;
        if (this.frameTick < len) {
            if (this.frameTick >= len) {
                this.frozen = true;
            }
            return this.frameId;
        }

        this.frameElapsed = 0;
        this.frameIndex++;

        // 判断动画是否播放完毕
        if (this.frameIndex >= this.animation.frameCounts[this.state]) {
            // 需要停留时停在最后一帧
            if (this.holdLastFrame) {
                // Stepping back keeps the index on the last valid entry, so getFrameId below stays
                // in range.
                this.frameIndex--;
            } else {
                this.frameIndex = 0;
            }
            this.finished = true;
        }

        this.frameId = this.animation.getFrameId(this.state, this.frameIndex);
        this.frameTick = 0;
        return this.frameId;
    }

    /**
     * 动画是否已播放完毕
     */
    final boolean isFinished() {
        return this.finished;
    }

    /**
     * 产生新的精灵
     *
     * @param followId 使用跟随模式要填入跟随ID
     * @param follow   是否要使用追踪
     * @param newType  类型
     * @param newState 状态
     * @param delay    动画暂停值
     * @param facing   方向
     * @param offsetX  精灵坐标X
     * @param offsetY  精灵坐标Y
     *
     * @return 产生的精灵index,失败回传-1
     */
    final int spawn(int followId, boolean follow, int newType, int newState, int delay, boolean facing, int offsetX, int offsetY) {
        // Forwards to spawnWithPower with this actor's own power.
        return spawnWithPower(followId, follow, newType, newState, delay, facing, offsetX, offsetY, this.power);
    }

    /**
     * Takes the first free slot at or after spawnBlockStart + spawnCursor. An occupied slot
     * (boolFlags[3] set) moves the shared cursor on and retries through spawn. Running past
     * spawnBlockEnd resets the cursor and returns -1. A negative followId sets only facing and the
     * absolute pixel position offsetX, offsetY. Otherwise the new actor is placed relative to this
     * one, copies flags 1 to 3, group, team and layer, takes the power argument, and then has its
     * animation chosen by changeState.
     */
    public final int spawnWithPower(int followId, boolean follow, int newType, int newState, int delay, boolean facing, int offsetX, int offsetY, int power) {
        int slot;
        if ((slot = StoryScript.spawnBlockStart + spawnCursor) >= StoryScript.spawnBlockEnd) {
            spawnCursor = 0;
            return -1;
        }

        if (GameScreen.actors[slot].boolFlags[3]) {
            spawnCursor++;
            return spawn(followId, follow, newType, newState, delay, facing, offsetX, offsetY);
        }

        if (follow) {
            GameScreen.actors[slot].parentIndex = followId;
        } else {
            GameScreen.actors[slot].parentIndex = -1;
        }

        if (followId < 0) {
            GameScreen.actors[slot].boolFlags[0] = facing;
            GameScreen.actors[slot].posX = offsetX << 8;
            GameScreen.actors[slot].posY = offsetY << 8;
        } else {
            GameScreen.actors[slot].boolFlags[0] = facing;
            GameScreen.actors[slot].boolFlags[1] = this.boolFlags[1];
            GameScreen.actors[slot].boolFlags[2] = this.boolFlags[2];
            GameScreen.actors[slot].boolFlags[3] = this.boolFlags[3];

            // The x offset is mirrored by facing. With this actor at pixel 100 and offsetX 20,
            // facing true gives pixel 80 and facing false gives pixel 120.
            if (facing) {
                GameScreen.actors[slot].posX = this.posX - (offsetX << 8);
            } else {
                GameScreen.actors[slot].posX = this.posX + (offsetX << 8);
            }
            GameScreen.actors[slot].posY = (this.posY + (offsetY << 8));
            GameScreen.actors[slot].posZ = this.posZ;

            if (follow) {
                GameScreen.actors[slot].followOffsetX = offsetX;
                GameScreen.actors[slot].followOffsetY = offsetY;
            } else {
                GameScreen.actors[slot].followOffsetX = 0;
                GameScreen.actors[slot].followOffsetY = 0;
            }
            GameScreen.actors[slot].groupId = this.groupId;
            GameScreen.actors[slot].teamId = this.teamId;
            GameScreen.actors[slot].layer = this.layer;
            GameScreen.actors[slot].power = power;
            GameScreen.actors[slot].changeState(newType, newState);
            GameScreen.actors[slot].frameDelay = delay;

            // Resetting the cursor makes the next spawn scan from the start of the range again, so
            // slots freed earlier are found first.
            spawnCursor = 0; // 归零
            this.spawnFlag = 1;
        }
        return slot; // 回传新精灵index
    }

    /**
     * Uses the same slot search as spawnWithPower, but over StoryScript.npcStart to npcEnd with
     * its own cursor. Whether or not a follow id is given, it sets the actor id, copies flags 1 to
     * 3, group, team, layer and posZ, and calls changeState. Power comes from
     * SkillStore.getLevel(0) when the spawner is actor 0, and from the spawner otherwise. maxHp is
     * raised to at least 1.
     */
    final int spawnInNpcRange(int followId, boolean follow, int newType, int newState, int delay, boolean facing, int offsetX, int offsetY) {
        int slot;
        if ((slot = StoryScript.npcStart + npcCursor) >= StoryScript.npcEnd) {
            npcCursor = 0;
            return -1;
        }

        if (GameScreen.actors[slot].boolFlags[3]) {
            npcCursor++;
            return spawnInNpcRange(followId, follow, newType, newState, delay, facing, offsetX, offsetY);
        }

        if (follow) {
            GameScreen.actors[slot].parentIndex = followId;
        } else {
            GameScreen.actors[slot].parentIndex = -1;
        }

        if (followId < 0) {
            GameScreen.actors[slot].boolFlags[0] = facing;
            GameScreen.actors[slot].posX = offsetX << 8;
            GameScreen.actors[slot].posY = offsetY << 8;
        } else {
            GameScreen.actors[slot].boolFlags[0] = facing;

            if (facing) {
                GameScreen.actors[slot].posX = this.posX - (offsetX << 8);
            } else {
                GameScreen.actors[slot].posX = this.posX + (offsetX << 8);
            }
            GameScreen.actors[slot].posY = (this.posY + (offsetY << 8));
        }
        GameScreen.actors[slot].actorId = slot;
        GameScreen.actors[slot].boolFlags[1] = this.boolFlags[1];
        GameScreen.actors[slot].boolFlags[2] = this.boolFlags[2];
        GameScreen.actors[slot].boolFlags[3] = this.boolFlags[3];

        // 记录是否跟随主人
        if (follow) {
            GameScreen.actors[slot].followOffsetX = offsetX;
            GameScreen.actors[slot].followOffsetY = offsetY;
        } else {
            GameScreen.actors[slot].followOffsetX = 0;
            GameScreen.actors[slot].followOffsetY = 0;
        }

        GameScreen.actors[slot].groupId = this.groupId;
        GameScreen.actors[slot].posZ = this.posZ;
        GameScreen.actors[slot].teamId = this.teamId;
        GameScreen.actors[slot].layer = this.layer;

        if (this.actorId == 0) {
            GameScreen.actors[slot].power = SkillStore.getLevel(0);
        } else {
            GameScreen.actors[slot].power = this.power;
        }
        if (GameScreen.actors[slot].maxHp <= 0) {
            GameScreen.actors[slot].maxHp = 1;
        }

        GameScreen.actors[slot].changeState(newType, newState);
        GameScreen.actors[slot].frameDelay = delay;

        npcCursor = 0; // 归零
        this.spawnFlag = 1;
        return slot; // 回传新精灵index
    }

    /**
     * 产生新的特效,槽位用完时从头覆盖
     *
     * @param followId 跟随ID,不想跟随可设为 -1
     * @param follow   是否要使用追踪
     * @param newType  类型
     * @param newState 状态
     * @param facing   方向
     * @param offsetX  精灵坐标X(如有跟随则相对本精灵)
     * @param offsetY  精灵坐标Y(如有跟随则相对本精灵)
     *
     * @return 产生的特效index
     */
    final int spawnEffect(int followId, boolean follow, int newType, int newState, boolean facing, int offsetX, int offsetY) {
        // Slots come from StoryScript.effectPoolStart to effectPoolEnd. When the cursor runs past
        // the end it wraps to the first slot and clears that slot's active flag. That slot is then
        // overwritten, so a full pool reuses its first slot and the call still returns an index.
        int slot;
        if ((slot = StoryScript.effectPoolStart + effectCursor) >= StoryScript.effectPoolEnd) {
            effectCursor = 0;
            slot = StoryScript.effectPoolStart + effectCursor;
            GameScreen.actors[slot].boolFlags[3] = false;
        }

        if (GameScreen.actors[slot].boolFlags[3]) {
            effectCursor++;
            return spawnEffect(followId, follow, newType, newState, facing, offsetX, offsetY);
        }

        if (follow) {
            GameScreen.actors[slot].parentIndex = followId;
        } else {
            GameScreen.actors[slot].parentIndex = -1;
        }
        GameScreen.actors[slot].actorId = slot;

        if (followId < 0) {
            GameScreen.actors[slot].boolFlags[0] = facing;
            GameScreen.actors[slot].posX = offsetX << 8;
            // A free-standing effect gets posZ 0, and posY one fixed-point unit (1/256 pixel)
            // below the requested pixel row.
            GameScreen.actors[slot].posY = (offsetY << 8) + 1;
            GameScreen.actors[slot].posZ = 0;
        } else {
            GameScreen.actors[slot].boolFlags[0] = facing;

            if (facing) {
                GameScreen.actors[slot].posX = this.posX - (offsetX << 8);
            } else {
                GameScreen.actors[slot].posX = this.posX + (offsetX << 8);
            }
            GameScreen.actors[slot].posY = (this.posY + (offsetY << 8));
            GameScreen.actors[slot].posZ = this.posZ;
        }
        if (follow) {
            GameScreen.actors[slot].followOffsetX = offsetX;
            GameScreen.actors[slot].followOffsetY = offsetY;
        } else {
            GameScreen.actors[slot].followOffsetX = 0;
            GameScreen.actors[slot].followOffsetY = 0;
        }

        // Effects always get frameDelay 100. Facing, flags 2 and 3, power, team, layer and linked
        // are copied whether or not the effect follows. Copying flag 3 from an active spawner
        // marks the new slot as active.
        GameScreen.actors[slot].frameDelay = 100;
        GameScreen.actors[slot].groupId = this.groupId;
        GameScreen.actors[slot].boolFlags[0] = facing;
        GameScreen.actors[slot].boolFlags[2] = this.boolFlags[2];
        GameScreen.actors[slot].boolFlags[3] = this.boolFlags[3];
        GameScreen.actors[slot].power = this.power;
        GameScreen.actors[slot].teamId = this.teamId;
        GameScreen.actors[slot].layer = this.layer;
        GameScreen.actors[slot].linked = this.linked;
        GameScreen.actors[slot].changeState(newType, newState);

        effectCursor = 0;
        this.spawnFlag = 1;
        return slot;
    }

    /**
     * Plays sound 7 and puts this actor in state 1, the fall.
     */
    private void startFall() {
        GameMenu.soundEffects[7].play(false);
        setStateWithReset(1, true); // 把连段状态清为一
    }

    /**
     * 产生FireEffect
     */
    public static void fire() {
        // The shield effect (type 33, state 1, following actor 0 at zero offset) is spawned only
        // while shieldSlot is -1, so repeated calls keep a single shield. Sound 1 plays on every
        // call.
        Actor2 player = GameScreen.actors[0];
        if (player.shieldSlot == -1) {
            player.shieldSlot = player.spawnEffect(player.actorId, true, 33, 1, false, 0, 0);
        }
        GameMenu.soundEffects[1].play(false);
    }

    /**
     * Runs one step for this actor and returns false when it did nothing. It skips inactive slots,
     * frameId -1, and actors in the item-to-door range when all of these hold: spawnFlag is not 1,
     * EffectLayer.isNearby is false, the actor is not type 21, and it is not one of the listed
     * types in state 17. Otherwise it counts down stun and cooldown and lets updateState track
     * story progress. It then does one of three things: EffectLayer target ids only test contact,
     * moving actors move and apply per-type rules, and stationary actors handle story and teleport
     * triggers.
     */
    boolean update() {
        if (!this.boolFlags[3]) {
            return false;
        }

        if (this.frameId == -1) {
            return false;
        }

        // 停用判断
        if (this.actorId >= StoryScript.itemStart && this.actorId < StoryScript.doorEnd
                && (this.spawnFlag != 1)
                && ((this.type != 9) || (this.state != 17))
                && ((this.type != 16) || (this.state != 17))
                && ((this.type != 17) || (this.state != 17))
                && ((this.type != 18) || (this.state != 17))
                && ((this.type != 20) || (this.state != 17))
                && ((this.type != 29) || (this.state != 17))
                && ((this.type != 70) || (this.state != 17))
                && ((this.type != 72) || (this.state != 17))
                && ((this.type != 77) || (this.state != 17))
                && ((this.type != 78) || (this.state != 17))
                && (this.type != 21)
                && !EffectLayer.isNearby(this)) {
            return false;
        }

        // 硬直状态
        if (stunTime > 0) {
            stunTime--;
        }
        if (cooldown > 0) {
            cooldown--;
        }

        updateState();

        if (EffectLayer.isTargetId(this.actorId)) {
            Actor2 target = GameScreen.actors[0];

            if (touchesAnyTarget() || !this.overlapsActor(target)) {
                // 只做碰触检测,没有其他反应
            }
        } else if (!stationary) {
            // Acceleration is applied to velocity before the move, so an actor at rest with accelX
            // 256 moves one pixel on its first moving tick.
            this.velX += this.accelX;
            this.velY += this.accelY;

            Actor2 parent;
            // A follower ignores its own velocity: its position is rebuilt each tick from the
            // parent's position plus the pixel offsets. freeSlot and the spawn methods reset
            // parentIndex.
            if (this.parentIndex != -1 && (parent = GameScreen.actors[this.parentIndex]) != null) {
                // 跟随对象
                this.posX = parent.posX;
                this.posY = parent.posY;
                this.posZ = parent.posZ;
                this.posX += this.followOffsetX << 8;
                this.posY += this.followOffsetY << 8;
                this.boolFlags[0] = parent.boolFlags[0];
            } else if (!this.stationary) {
                updatePhysics(false);

                // noClip actors move twice per tick. Both moves skip tile collision, because
                // collideX and collideY return early when noClip is set.
                if (this.noClip) {
                    updatePhysics(false);
                }
            }

            switch (this.type) {
                // Type 0 is pushed sideways at TileMap.speedX pixels per tick in its facing
                // direction. velZ is -speedY on the half of the screen away from the wall it heads
                // to, and +speedY on the half near it. On reaching a side wall it is snapped to
                // the wall, turned around and changed to type 37.
                case 0:
                    if (this.boolFlags[0]) {
                        this.velX = -TileMap.speedX << 8;

                        if ((this.posX >> 8) > (GameMenu.screenWidth / 2)) {
                            this.velZ = -TileMap.speedY;
                        } else {
                            this.velZ = TileMap.speedY;
                        }

                        // The margin is wallWidth plus the hit box width, in pixels, shifted to
                        // fixed point before it is compared.
                        if (this.posX <= ((TileMap.wallWidth) + (getHitBox(true)[2] - getHitBox(true)[0])) << 8) {
                            this.posX = (TileMap.wallWidth) << 8;
                            this.boolFlags[0] = !this.boolFlags[0];
                            changeState(37, 0);
                        }
                    } else {
                        this.velX = TileMap.speedX << 8;

                        if ((this.posX >> 8) < (GameMenu.screenWidth / 2)) {
                            this.velZ = -TileMap.speedY;
                        } else {
                            this.velZ = TileMap.speedY;
                        }

                        // Mirror of the left test: the right limit is the screen width less
                        // wallWidth and the hit box width. For example, a 240-pixel screen,
                        // wallWidth 20 and a 30-pixel box bounce at pixel 190.
                        if (this.posX >= (((GameMenu.screenWidth) - (TileMap.wallWidth)) - (getHitBox(true)[2] - getHitBox(true)[0])) << 8) {
                            this.posX = ((GameMenu.screenWidth) - (TileMap.wallWidth)) << 8;
                            this.boolFlags[0] = !this.boolFlags[0];
                            changeState(37, 0);
                        }
                    }
                    break;

                // Type 3 reacts once, in state 0, to touching an EffectLayer target or actor 0. It
                // spawns a type 43 effect at its own position and becomes type 31, and type 31
                // frees its slot when that animation finishes.
                case 3:
                    if (this.state == 0) {
                        Actor2 player = GameScreen.actors[0];

                        if (touchesTargetOrPlayer()) {
                            if (GameMenu.soundEffects[6].getState() != Player.STARTED) {
                                GameMenu.soundEffects[6].play(false);
                            }

                            // A player standing in state 0, 3, 4 or 5 is hit: a live shield effect's
                            // slot is freed, otherwise the player falls.
                            if ((player.type == 0)
                                    && ((player.state == 0) || (player.state == 3) || (player.state == 4)
                                            || (player.state == 5))) {
                                // 连段剪断
                                if (player.shieldSlot != -1) {
                                    GameScreen.actors[player.shieldSlot].boolFlags[3] = false;
                                    player.shieldSlot = -1;
                                } else {
                                    player.startFall();
                                }
                            }

                            spawnWithPower(this.actorId, false, 43, 0, 99, player.boolFlags[0], 0,
                                    0, power);
                            changeState(31, 0);
                        }
                    }
                    break;

                // For these types the only rule here is to free the slot once the animation has
                // played through.
                case 4:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 31:
                case 32:
                case 41:
                case 42:
                case 43:
                    if (this.finished) {
                        freeSlot();
                    }
                    break;

                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                // Types 6 to 13 are hit objects: on contact the player scores 2 points while
                // doubleScore is set and 1 otherwise, and a piece, a type 4 effect and a random drop of
                // state 0 to 5 are spawned. Type 11 spawns no drop.
                case 13: {
                    if (this.state == 0) {
                        Actor2 player = GameScreen.actors[0];

                        if (touchesTargetOrPlayer()) {
                            if (GameMenu.soundEffects[2].getState() != Player.STARTED) {
                                GameMenu.soundEffects[2].play(false);
                            }

                            if (player.doubleScore) {
                                player.bonusHits++;
                                GameMenu.addScore(2);
                            } else {
                                GameMenu.addScore(1);
                            }

                            // Switching to state 1 stops this branch from firing again on later
                            // ticks. The else branch below then frees the slot once the object has
                            // dropped below the bottom of the screen.
                            setStateWithReset(1, true);
                            setFacing(player.boolFlags[0]);

                            // The state-2 copy and the type 4 effect appear at this actor's
                            // position: a follow id of 0 or more places them relative to it, here
                            // with zero offset.
                            spawnWithPower(this.actorId, false, this.type, 2, 100, player.boolFlags[0], 0, 0, power);
                            spawnWithPower(this.actorId, false, 4, 0, 101, player.boolFlags[0], 0, 0, power);

                            // 掉落物品
                            if (this.type == 6) spawnWithPower(this.actorId, false, 27, Chance.nextInt(6), 99, player.boolFlags[0], 0, 0, power);
                            else if (this.type == 7) spawnWithPower(this.actorId, false, 26, Chance.nextInt(6), 99, player.boolFlags[0], 0, 0, power);
                            else if (this.type == 8) spawnWithPower(this.actorId, false, 29, Chance.nextInt(6), 99, player.boolFlags[0], 0, 0, power);
                            else if (this.type == 9) spawnWithPower(this.actorId, false, 24, Chance.nextInt(6), 99, player.boolFlags[0], 0, 0, power);
                            else if (this.type == 10) spawnWithPower(this.actorId, false, 28, Chance.nextInt(6), 99, player.boolFlags[0], 0, 0, power);
                            else if (this.type == 12) spawnWithPower(this.actorId, false, 24, Chance.nextInt(6), 99, player.boolFlags[0], 0, 0, power);
                            else if (this.type == 13) spawnWithPower(this.actorId, false, 25, Chance.nextInt(6), 99, player.boolFlags[0], 0, 0, power);
                        }
                    }
                    // 超出画面下方时消失
                    else if ((getAbsY() >> 8) - GameScreen.cameraY > GameMenu.screenHeight) {
                        freeSlot();
                    }

                    break;
                }

                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                // Types 14 to 22 switch to state 32 when the player overlaps them in a breakable
                // state, which also uses up a shield or makes the player fall; otherwise any
                // contact switches them.
                case 22: {
                    if (this.state == 0) {
                        Actor2 player = GameScreen.actors[0];

                        // While actor 0 is type 0 in state 0, 3, 4 or 5, only actor 0's hit box
                        // against this actor's attack box is tested, and target contact is
                        // ignored. In any other case, contact with a target or with actor 0's
                        // attack box switches this actor without affecting actor 0.
                        if (player.type == 0 && (player.state == 0 || player.state == 3 || player.state == 4 || player.state == 5)) {
                            if (player.overlapsActor(this)) {
                                // 如果有连段在进行,连段判断剪断
                                if (player.shieldSlot != -1) {
                                    Actor2 shield = GameScreen.actors[player.shieldSlot];
                                    changeState(32, 0);
                                    shield.boolFlags[3] = false;
                                    player.shieldSlot = -1;
                                } else {
                                    changeState(32, 0);
                                    player.startFall();
                                }
                            }
                        } else if (touchesTargetOrPlayer()) {
                            changeState(32, 0);
                        }
                    }
                }
                    break;

                // In state 0, touching actor 0 frees this slot and calls fire. fire gives actor 0
                // a following shield of the same type in state 1, and that shield does not enter
                // this branch while it stays in state 1.
                case 33:
                    if (this.state == 0 && this.overlapsActor(GameScreen.actors[0])) {
                        freeSlot();
                        fire();
                    }
                    break;

                case 34:
                    if (this.state == 0) {
                        Actor2 player = GameScreen.actors[0];

                        if (touchesTargetOrPlayer()) {
                            freeSlot();
                            // Starts a 150-tick slow effect on the player; slowDuration keeps the
                            // start value so the bar in drawEffect can show the fraction left.
                            final int DecayTime = 150;
                            player.slowTimer = DecayTime;
                            player.slowDuration = player.slowTimer;
                            player.slowed = true;
                        }
                    }
                    break;

                // The break inside the state test means only states other than 0 reach the
                // finished check below. This actor, now in state 1, and its state-2 copy therefore
                // free themselves when their animations end.
                case 35: {
                    if (this.state == 0) {
                        Actor2 player = GameScreen.actors[0];

                        if (touchesTargetOrPlayer()) {
                            setStateWithReset(1, true);
                            setFacing(player.boolFlags[0]);
                            spawnWithPower(this.actorId, false, this.type, 2, 100, player.boolFlags[0], 0, 0, power);
                            spawnWithPower(this.actorId, false, 4, 0, 101, player.boolFlags[0], 0, 0, power);
                            // The type 41 effect is placed 100 pixels above this actor and is not
                            // flipped.
                            spawnWithPower(this.actorId, false, 41, 0, 101, false, 0, -100, power);
                            // The player's bonusHits is cleared only when the double-score mode
                            // starts fresh, so taking this again while it is already on keeps the
                            // count going.
                            if (!player.doubleScore) {
                                player.bonusHits = 0;
                            }
                            player.doubleScore = true;
                            player.bonusTimer = player.bonusDuration;
                        }
                        break;
                    }
                    if (this.finished) {
                        freeSlot();
                    }
                    break;
                }

                case 36:
                case 37:
                    if (this.finished) {
                        freeSlot();
                    }
                    break;

                case 38:
                    if (this.state == 0) {
                        Actor2 player = GameScreen.actors[0];

                        // 拉玩家过来
                        if (touchesTargetOrPlayer()) {
                            // Contact switches this actor to state 32 once. Actor 0 is thrown only
                            // if it is type 0 in state 0, 3, 4 or 5. This actor's facing then
                            // depends on which half of the screen actor 0 is on.
                            changeState(32, 0);
                            if (player.type == 0 && (player.state == 0 || player.state == 3 || player.state == 4 || player.state == 5)) {
                                player.changeState(39, 0);
                                // Launches the player upward at twice TileMap.speedY per tick, in
                                // fixed point.
                                player.velY = (-(TileMap.speedY) << 1) << 8;
                            }

                            if ((player.posX >> 8) > (GameMenu.screenWidth / 2)) {
                                setFacing(true);
                            } else {
                                setFacing(false);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        } else {
            switch (this.type) {
                case 6: {
                    Actor2 player = GameScreen.actors[0];

                    // The state is forced back to presetState >> 8 on every tick, so a record
                    // preset of 1 keeps the actor in state 1.
                    if (this.state != this.presetState >> 8) {
                        setStateWithReset(this.presetState >> 8, true);
                    }

                    // 打开剧情
                    if (this.state != 0 && this.overlapsX(20, 0) && this.overlapsY(19, 0) && player.type == 0) {
                        if (player.state == 0) {
                            // 等待一段时间后启动剧情
                            if (++MainState.waitCounter <= MainState.waitLimit) break;
                            StoryScript.beginScene(this.power, this.eventParams[0], this.eventParams[1], this.teamId);
                        }
                        MainState.waitCounter = 0;
                    }
                    break;
                }

                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 54:
                case 55: {
                    Actor2 player = GameScreen.actors[0];

                    // Teleport points keep their state inside a group of three: state / 3 * 3 is
                    // the group's first state and presetState >> 8 picks the member. State 7 with
                    // a preset of 2 is moved to 8.
                    if (this.state != this.state / 3 * 3 + (this.presetState >> 8)) {
                        setStateWithReset(this.state / 3 * 3 + (this.presetState >> 8), true);
                    }

                    // Reacts only to actor 0 of type 66 within 30 pixels horizontally and 15
                    // vertically. Offsets 0, 1 and 2 in the group set tooltipState to that same
                    // number, and only offsets 1 and 2 let the fire key open the prompt.
                    if (this.overlapsX(30, 0) && this.overlapsY(15, 0) && player.type == 66) {
                        if (!this.promptShown) {
                            switch (this.state) {
                                case 0:
                                case 3:
                                case 6:
                                case 9:
                                case 12:
                                    GameMenu.tooltipShown = true;
                                    GameMenu.tooltipX = (this.posX >> 8); // baseX
                                    GameMenu.tooltipY = (this.posY >> 8); // baseY
                                    GameMenu.tooltipMapId = this.power;
                                    GameMenu.tooltipState = 0;
                                    break;

                                case 1:
                                case 4:
                                case 7:
                                case 10:
                                case 13:
                                    GameMenu.tooltipShown = true;
                                    GameMenu.tooltipX = (this.posX >> 8); // baseX
                                    GameMenu.tooltipY = (this.posY >> 8); // baseY
                                    GameMenu.tooltipMapId = this.power;
                                    GameMenu.tooltipState = 1;

                                    if (GameMenu.isFirePressed(true)) {
                                        this.promptShown = true;
                                        GameMenu.promptOpen = true;
                                        DialogUtil.setTextMode(true);
                                        GameMenu.title = "是否存档并传送";
                                        GameMenu.promptOpen = true;
                                    }
                                    break;
                                case 2:
                                case 5:
                                case 8:
                                case 11:
                                case 14:
                                    GameMenu.tooltipShown = true;
                                    GameMenu.tooltipX = (this.posX >> 8); // baseX
                                    GameMenu.tooltipY = (this.posY >> 8); // baseY
                                    GameMenu.tooltipMapId = this.power;
                                    GameMenu.tooltipState = 2;

                                    if (GameMenu.isFirePressed(true)) {
                                        this.promptShown = true;
                                        GameMenu.promptOpen = true;
                                        DialogUtil.setTextMode(true);
                                        GameMenu.title = "是否存档并传送";
                                        GameMenu.promptOpen = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // After the prompt opens, dialogResult 1 saves to the selected slot,
                            // starts the scene and clears MainState.running. A result of 2 closes
                            // the message and lets the tooltip path run again. Any other value
                            // keeps waiting.
                            switch (GameMenu.dialogResult) {
                                case 1:
                                    MainState.saveBeforeScene(GameMenu.selectedSlot);
                                    // 产生剧情
                                    StoryScript.beginScene(this.power, this.eventParams[0], this.eventParams[1], this.teamId);
                                    MainState.running = false;
                                    GameMenu.clearMessage();
                                    break;

                                case 2:
                                    GameMenu.clearMessage();
                                    this.promptShown = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Marks the slot free for the spawn methods and drops any follow link. Other fields keep their
     * values until the slot is reused.
     */
    public final void freeSlot() {
        this.boolFlags[3] = false;
        this.parentIndex = -1;
    }

    /**
     * 是否已经不能战斗
     */
    public final boolean isPauseFrozen() {
        // While paused, every type except 4, 6, 8 and 32 is frozen.
        if (GameScreen.paused && type != 4 && type != 6
                && type != 8 && type != 32) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves horizontal contact: dir -1 checks the left edge and other
     * values the right edge. On a type 3 tile or a solid actor it snaps the actor flush against it
     * and returns true. With probe set the check looks one pixel further out.
     */
    final boolean collideX(int dir, boolean probe) {
        if (this.noClip) {
            return false;
        }
        // Pixel x of the tested edge. With the usual all-zero collision box this is the actor's
        // own x.
        int edgeX = this.posX >> 8;

        if (dir == -1) {
            edgeX = edgeX + this.collisionBoxCache[0];
            if (probe) edgeX--;
        } else {
            edgeX = edgeX + this.collisionBoxCache[2];
            if (probe) edgeX++;
        }

        int column;
        // Java division truncates toward zero, so an edge at -5 would otherwise land in column 0;
        // -1 places it left of the map instead.
        if (edgeX < 0) {
            column = -1;
        } else {
            column = edgeX / TileMap.tileWidth;
        }

        // Rows covered by the box are scanned from the bottom up. The +1 means a top edge lying on
        // the last pixel line of a row does not count that row.
        int topRow = (((this.posY >> 8) + this.collisionBoxCache[1]) + 1) / TileMap.tileHeight;
        int bottomRow = ((this.posY >> 8) + this.collisionBoxCache[3]) / TileMap.tileHeight;
        byte tile = 0;
        // A probe counts as touched from the start, so its result is stored in leftTile or
        // rightTile even when nothing is hit.
        boolean touched = probe;
        for (int row = bottomRow; row >= topRow; row--) {
            tile = TileMap.getTile(column, row);
            if (tile == 3) {
                // dir 1 puts the right edge one pixel left of the tile, dir -1 puts the left edge
                // on the tile's right side, and dir 0 chooses by facing. With 16-pixel tiles, a
                // hit in column 5 while moving right puts the right edge at pixel 79.
                if (dir != -1 && (dir != 0 || !this.boolFlags[0])) {
                    this.posX = ((column * TileMap.getTileWidth()) - 1 - this.collisionBoxCache[2]) << 8;
                } else {
                    this.posX = (((column + 1)
                            * TileMap.getTileWidth()) - this.collisionBoxCache[0]) << 8;
                }
                touched = true;
                break;
            }
        }

        // Actors below mScriptBlockStart also collide with active actors in the mScript block that
        // have a nonzero team, using the other actor's hit box. This actor is then pushed one
        // pixel clear of that box's near side.
        if (this.actorId < StoryScript.mScriptBlockStart) {
            for (int j = StoryScript.mScriptBlockStart; j < StoryScript.mScriptBlockEnd; j++) {
                Actor2 other = GameScreen.actors[j];
                if (other != null && other.boolFlags[3]
                        && other.actorId != this.actorId && other.teamId != 0
                        && overlapsRect(other.posX, other.posY, other.getHitBox(false), probe ? 1 : 0, 0, dir == -1 ? 0 : 1)) {
                    if (dir == -1) {
                        this.posX = other.posX + ((other.getHitBox(false)[2] - this.collisionBoxCache[0] + 1) << 8);
                    } else {
                        this.posX = other.posX + ((other.getHitBox(false)[0] - this.collisionBoxCache[2] - 1) << 8);
                    }
                    tile = 3;
                    contactType = 3;
                    touched = true;
                }
            }
        }

        if (contactType == 3) {
            tile = 3;
        }

        if (touched) {
            if (dir == -1)
                this.leftTile = tile;
            else if (dir == 1) this.rightTile = tile;
        }

        if (tile == 3)
            return true;
        else
            return false;
    }

    /**
     * Resolves vertical contact: dir below 0 checks the ceiling and above 0
     * the floor. The floor also stops on tile 4, but only tile 3 snaps the position.
     */
    final boolean collideY(int dir, boolean probe) {
        if (this.noClip) {
            return false;
        }
        // Columns spanned by the collision box, from its left edge to its right edge.
        int leftColumn = ((this.posX >> 8) + this.collisionBoxCache[0]) / TileMap.tileWidth;
        int rightColumn = ((this.posX >> 8) + this.collisionBoxCache[2]) / TileMap.tileWidth;

        int edgeY = this.posY >> 8;

        if (dir < 0) {
            edgeY += this.collisionBoxCache[1];
            if (probe) edgeY--;
        } else if (dir > 0) {
            edgeY += this.collisionBoxCache[3];
            if (probe) edgeY++;
        }

        int row = edgeY / TileMap.tileHeight;
        // Truncating division would put a small negative edge such as -5 in row 0; it is forced to
        // row -1, above the map.
        if (edgeY < 0 && edgeY > -16) row = -1;

        byte tile = 0;
        boolean touched = probe;
        // Only tile 3 stops the scan and snaps the edge. If no column has it, tile keeps the value
        // read from the rightmost column, and that value decides the tile 4 floor result below.
        for (int column = leftColumn; column <= rightColumn; column++) {
            tile = TileMap.getTile(column, row);

            if ((dir < 0) && (tile != 3) || (dir > 0) && tile != 3) {
                continue;
            }

            // dir -1 puts the top edge on the first pixel below the tile, and dir 1 puts the
            // bottom edge one pixel above it. With 16-pixel tiles, row 4 gives a bottom edge at
            // pixel 63.
            if (dir == -1) {
                this.posY = ((row + 1)
                        * TileMap.getTileHeight() - this.collisionBoxCache[1]) << 8;
            } else if (dir == 1) {
                this.posY = ((row * TileMap.getTileHeight()) - 1 - this.collisionBoxCache[3]) << 8;
            }
            touched = true;
            break;
        }

        // Same solid-actor check as in collideX, using the top and bottom edges of the other
        // actor's hit box.
        if (this.actorId < StoryScript.mScriptBlockStart) {
            for (int j = StoryScript.mScriptBlockStart; j < StoryScript.mScriptBlockEnd; j++) {
                Actor2 other = GameScreen.actors[j];
                if (other != null && other.boolFlags[3]
                        && other.actorId != this.actorId && other.teamId != 0
                        && overlapsRect(other.posX, other.posY, other.getHitBox(false), 0, probe ? 1 : 0, dir == -1 ? 2 : 3)) {
                    if (dir == -1) {
                        this.posY = other.posY + ((other.getHitBox(false)[3] - this.collisionBoxCache[1] + 1) << 8);
                    } else {
                        this.posY = other.posY + ((other.getHitBox(false)[1] - this.collisionBoxCache[3] - 1) << 8);
                    }
                    tile = 3;
                    touched = true;
                }
            }
        }

        if (touched) {
            if (dir < 0) {
                this.ceilingTile = tile;
            } else if (dir > 0) {
                this.floorTile = tile;
            }
        }

        if (dir < 0) {
            if (tile == 3) return true;
            return false;
        } else if (tile == 3 || tile == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the actor by one tick of velocity, resolves collisions, and returns true when a move
     * was attempted. posZ advances by velZ unless frozen is set, even when the rest returns early.
     * The move is split into equal sub-steps, steps = max(|vx / tileWidth| >> 8, |vy / tileHeight|
     * >> 8) + 1, which keeps each step shorter than one tile. With force set the pass runs even at
     * zero velocity, and the probes still refresh the edge tiles.
     */
    boolean updatePhysics(boolean force) {
        // 先处理跳跃
        if (!this.frozen) {
            this.posZ += (this.velZ << 8);
            this.velZ += this.gravity;

            // posZ never goes positive, so the actor cannot sink below posY.
            if (this.posZ > 0) this.posZ = 0;
        }

        this.contactType = 1;

        // 假如什么都没做不用执行
        if (!force && (this.velX == 0 && this.velY == 0)) {
            return false;
        }

        // Returning here leaves the edge tiles from the previous pass in place.
        if (this.frameTick >= this.animation.getFrameDuration(this.state, this.frameIndex)) {
            return false;
        }

        int speedX = this.velX;
        int speedY = this.velY;

        // 减速状态速度为三分之一
        if (this.slowed) {
            speedX /= 3;
            speedY /= 3;
        }

        // 至少都要移动一次
        int steps = Math.max(Math.abs(speedX / TileMap.tileWidth) >> 8,
                Math.abs(speedY / TileMap.tileHeight) >> 8);
        steps++;

        int stepX = speedX / steps;
        int stepY = speedY / steps;

        this.leftTile = -1;
        this.rightTile = -1;
        this.ceilingTile = -1;
        this.floorTile = -1;

        for (int i = 0; i < steps; i++) {

            this.posX += stepX; // 更新x座标
            if (speedX != 0) {
                boolean hitX;
                if (speedX > 0) {
                    hitX = collideX(1, false);
                } else {
                    hitX = collideX(-1, false);
                }
                if (hitX) {
                    // After a hit, the remaining steps add nothing on that axis, while the other
                    // axis keeps moving.
                    stepX = 0;
                }
            }

            this.posY += stepY; // 更新y座标

            if (speedY != 0) {
                boolean hitY;
                if (speedY > 0) {
                    hitY = collideY(1, false);
                } else {
                    hitY = collideY(-1, false);
                }

                if (hitY) stepY = 0;
            }
        }

        // 这一轮没有碰到的方向,再检测一次
        if (this.leftTile == -1)
            collideX(-1, true);

        if (this.rightTile == -1)
            collideX(1, true);

        if (this.ceilingTile == -1)
            collideY(-1, true);

        if (this.floorTile == -1)
            collideY(1, true);

        return true;
    }

    /**
     * 水平翻转角色
     *
     * @return 方向没有改变时回传false
     */
    public final boolean setFacing(boolean flip) {
        // 本来就这方向的话,不需改变
        if (this.boolFlags[0] == flip) {
            return false;
        }

        // Flipping negates horizontal velocity and acceleration, so an actor moving right at 2
        // pixels per tick moves left at 2 after the call.
        this.boolFlags[0] = flip;

        // 改变x轴方向
        this.velX = -this.velX;
        this.accelX = -this.accelX;

        this.hitBoxWidth = -this.hitBoxWidth;

        // 更新接触点座标
        getHitBox(true);
        getCollisionBox(true);

        return true;
    }

    /**
     * 改变目前类型
     *
     * @param unloadOld 没有其他精灵使用目前类型时,是否卸载目前类型的动画
     */
    public final void tryChangeState(int newType, int newState, boolean unloadOld) {
        // The old type's animation is unloaded only when unloadOld is set and no other entry among
        // the first actorCount actors, active or not, still has that type.
        if (this.type != newType) {
            for (int i = 0; i < GameScreen.actorCount; i++) {
                if (this.actorId != i) {
                    Actor2 other = GameScreen.actors[i];
                    if (other.type == this.type) {
                        unloadOld = false;
                        break;
                    }
                }
            }

            if (unloadOld) GameScreen.animations[this.type].unload();
        }

        changeState(newType, newState);
    }

    /**
     * Switches to newType, loading its animation on first use, then resets to newState through
     * setStateWithReset. When the type is unchanged only the state is reset, and that still
     * restarts the animation and velocities even for the same state.
     */
    public final void changeState(int newType, int newState) {
        // 同样的type,只改变状态
        if (this.type == newType) {
            setStateWithReset(newState, true);
            return;
        }
        this.type = newType;

        // 若没载入,先载入
        if (!GameScreen.animations[this.type].loaded) {
            GameScreen.animations[this.type].load();
        }

        this.animation = GameScreen.animations[this.type];
        setStateWithReset(newState, true);
    }

    /**
     * Restarts the animation at the first frame of newState and clears velZ, gravity and finished.
     * With resetVelocity it then loads velX, velY, accelX and accelY from the animation, negating
     * x values under horizontal flip and y values under vertical flip. The frame id is fetched
     * before state is assigned, so a state the animation lacks throws before state changes. The
     * exception is caught and logged, and the counters already cleared stay cleared.
     */
    public final void setStateWithReset(int newState, boolean resetVelocity) {
        try {
            velZ = 0;
            gravity = 0;
            finished = false;
            frameIndex = 0;
            frameTick = 0;
            frameElapsed = 0;
            this.frameId = animation.getFrameId(newState, this.frameIndex);

            this.state = newState;
            this.holdLastFrame = false;

            // 更新接触点座标
            getHitBox(true);
            getCollisionBox(true);

            if (!resetVelocity) {
                return;
            }

            // 载入x,y速率
            velX = animation.velocities[this.state << 2];
            if (boolFlags[0]) velX = -velX;

            velY = animation.velocities[(this.state << 2) + 1];
            if (boolFlags[1]) velY = -velY;

            // 载入x,y加速度
            accelX = animation.velocities[(this.state << 2) + 2];
            if (boolFlags[0]) accelX = -accelX;

            accelY = animation.velocities[(this.state << 2) + 3];
            if (boolFlags[1]) accelY = -accelY;
        } catch (Exception e) {
            System.out.println("-----------------------------------");
            System.out.println("转状态出错");
            System.out.println("MyID:" + actorId);
            System.out.println("MyType:" + type);
            System.out.println("MyState:" + this.state);
            System.out.println("ToState:" + newState);
        }
    }

    /**
     * Returns the cached hit box, or with refresh rebuilds it from the animation's box table. The
     * table has 8 entries per frame: hit box left, top, right and bottom, then the attack box in
     * the same order. Horizontal flip swaps left and right and negates them, so -10 to 6 becomes
     * -6 to 10. A missing table or frameId -1 gives an all-zero box. The returned array is the
     * shared cache, so callers see later refreshes.
     */
    final int[] getHitBox(boolean refresh) {
        if (!refresh) {
            return this.hitBoxCache;
        }

        for (int i = 0; i < 4; i++) {
            this.hitBoxCache[i] = 0;
        }

        short[] boxes = animation.boxes;

        if (this.frameId != -1 && boxes != null) {
            // Under vertical flip the values pass through a byte cast, which keeps only their low
            // 8 bits.
            if (this.boolFlags[1]) {
                this.hitBoxCache[1] = (byte) (-boxes[(this.frameId << 3) + 1]);
                this.hitBoxCache[3] = (byte) (-boxes[(this.frameId << 3) + 3]);
            } else {
                this.hitBoxCache[1] = boxes[(this.frameId << 3) + 1];
                this.hitBoxCache[3] = boxes[(this.frameId << 3) + 3];
            }

            // 水平翻转时左右互换
            if (this.boolFlags[0]) {
                this.hitBoxCache[0] = -boxes[(this.frameId << 3) + 2];
                this.hitBoxCache[2] = -boxes[this.frameId << 3];
            } else {
                this.hitBoxCache[0] = boxes[this.frameId << 3];
                this.hitBoxCache[2] = boxes[(this.frameId << 3) + 2];
            }
        }
        return this.hitBoxCache;
    }

    /**
     * The collision box used for tiles and solid actors is all zeros, a single point at the
     * actor's position. The exception is type 9 in states 54 and 55, whose top edge is 5 pixels
     * above that point.
     */
    final int[] getCollisionBox(boolean refresh) {
        if (!refresh) {
            return this.collisionBoxCache;
        }

        this.collisionBoxCache[0] = 0;
        this.collisionBoxCache[1] = 0;
        this.collisionBoxCache[2] = 0;
        this.collisionBoxCache[3] = 0;

        if ((this.type == 9) && ((this.state == 54) || (this.state == 55))) {
            this.collisionBoxCache[1] = -5;
        }

        return this.collisionBoxCache;
    }

    /**
     * 取得攻击范围
     */
    final int[] getAttackBox() {
        // Rebuilt on every call from entries 4 to 7 of the frame's 8-entry record and mirrored
        // like the hit box. Unlike getHitBox, the vertical flip here has no byte cast.
        short[] boxes = this.animation.boxes;

        for (int i = 0; i < 4; i++) {
            this.attackBoxCache[i] = 0;
        }

        if (this.frameId != -1 && boxes != null) {
            if (this.boolFlags[0]) {
                this.attackBoxCache[0] = -boxes[(this.frameId << 3) + 4 + 2];
                this.attackBoxCache[2] = -boxes[(this.frameId << 3) + 4];
            } else {
                this.attackBoxCache[0] = boxes[(this.frameId << 3) + 4];
                this.attackBoxCache[2] = boxes[(this.frameId << 3) + 4 + 2];
            }

            if (this.boolFlags[1]) {
                this.attackBoxCache[1] = -boxes[(this.frameId << 3) + 4 + 1];
                this.attackBoxCache[3] = -boxes[(this.frameId << 3) + 4 + 3];
            } else {
                this.attackBoxCache[1] = boxes[(this.frameId << 3) + 4 + 1];
                this.attackBoxCache[3] = boxes[(this.frameId << 3) + 4 + 3];
            }
        }
        return this.attackBoxCache;
    }

    /**
     * Clears hitTimer and always returns false.
     */
    final boolean clearHitTimer(int i) {
        this.hitTimer = 0L;
        return false;
    }

    /**
     * True when this actor and GameScreen.actors[index] are within range pixels of each other
     * horizontally, with the limit itself included. Range 20 allows a difference of up to 5120
     * fixed-point units.
     */
    private boolean overlapsX(int range, int index) {
        Actor2 other = GameScreen.actors[index];
        if (Math.abs(this.posX - other.posX) <= range << 8) {
            return true;
        }
        return false;
    }

    /**
     * Same test on posY. posZ is not included, so a jump does not change the result.
     */
    private boolean overlapsY(int range, int index) {
        Actor2 other = GameScreen.actors[index];
        if (Math.abs(this.posY - other.posY) <= range << 8) {
            return true;
        }
        return false;
    }

    /**
     * 是否碰触到任一目标
     */
    private boolean touchesAnyTarget() {
        // Stops at the first active target in EffectLayer.targets whose attack box overlaps this
        // actor's hit box.
        boolean touched = false;

        for (int i = 0; i < EffectLayer.targets.size(); i++) {
            Actor2 target = GameScreen.actors[EffectLayer.targetAt(i)];

            if (target.boolFlags[3] && overlapsActor(target)) {
                touched = true;
                break;
            }
        }

        return touched;
    }

    /**
     * 碰触到任一目标或玩家时回传true
     */
    private boolean touchesTargetOrPlayer() {
        Actor2 player = GameScreen.actors[0];

        // Targets are checked first; actor 0's attack box is tested only when no target touches.
        if (touchesAnyTarget()) return true;

        if (overlapsActor(player)) return true;

        return false;
    }

    /**
     * 判断该角色是否与玩家有重迭
     */
    public final boolean isOverlappingPlayer() {
        // The vertical test compares this actor's collision box with actor 0's collision box, both
        // offset by getAbsY. The horizontal test checks only the side actor 0 is on, using actor
        // 0's cached hit box. Inactive actors never count as overlapping.
        if (!this.boolFlags[3]) {
            return false;
        }

        Actor2 player = GameScreen.actors[0];

        // 上下不重迭
        if (getAbsY() + (this.collisionBoxCache[1] << 8) > player.getAbsY() + (player.collisionBoxCache[3] << 8)) {
            return false;
        }
        if (getAbsY() + (this.collisionBoxCache[3] << 8) < player.getAbsY() + (player.collisionBoxCache[1] << 8)) {
            return false;
        }

        if (this.posX > player.posX) {
            // 玩家在左边
            if (player.posX >= (this.posX + ((this.collisionBoxCache[0] - player.getHitBox(false)[2]) << 8))) {
                return true;
            }
        } else {
            // 玩家在右边
            if (player.posX <= (this.posX + ((this.collisionBoxCache[2] - player.getHitBox(false)[0]) << 8))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 自己的范围与对方的攻击范围是否相交
     */
    private boolean overlapsActor(Actor2 target) {
        boolean result = false;

        int[] targetBox = target.getAttackBox();
        int[] ownBox = this.getHitBox(false);

        // Both boxes must be non-empty, with left below right and top below bottom, before any
        // overlap counts.
        if ((targetBox[0] < targetBox[2] && targetBox[1] < targetBox[3])
                && (ownBox[0] < ownBox[2] && ownBox[1] < ownBox[3])) {
            // The offsets move the target's attack box into this actor's box coordinates, in
            // pixels and including jump height. A target 10 pixels to the right with an attack box
            // of 0 to 20 covers 10 to 30 here, which overlaps a hit box of -8 to 12. Touching
            // edges count.
            int xOffset = (target.posX - this.posX) >> 8;
            int yOffset = (target.getAbsY() - this.getAbsY()) >> 8;

            if (((xOffset + targetBox[0]) <= ownBox[2])
                    && ((yOffset + targetBox[1]) <= ownBox[3])) {

                if (!(((xOffset + targetBox[2]) < ownBox[0]) || ((yOffset + targetBox[3]) < ownBox[1]))) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * 检查目前精灵的碰撞范围是否与指定的范围重叠
     *
     * @param customBox   相对于spriteX/spriteY的范围
     * @param extraX      x轴额外范围
     * @param extraY      y轴额外范围
     * @param edge        要检查的边
     */
    private boolean overlapsRect(int spriteX, int spriteY, int[] customBox, int extraX, int extraY, int edge) {
        // 无资料传过来
        if (customBox[0] == 0 && customBox[1] == 0 && customBox[2] == 0 && customBox[3] == 0) {
            return false;
        }

        // Works in this actor's collision box, which is all zeros for most types, so the test
        // mostly asks whether the given box, widened by the margins, covers this actor's position.
        int[] ownBox = this.getCollisionBox(false);

        // 记算上下左右偏差值
        int xOffset = (spriteX - this.posX) >> 8;
        int yOffset = (spriteY - this.posY) >> 8;

        // The extra margins widen this actor's box; the switch then checks only the edge selected
        // by edge: 0 left, 1 right, 2 top, 3 bottom.
        if ((customBox[0] + xOffset) > (ownBox[2] + extraX)
                || (customBox[1] + yOffset) > (ownBox[3] + extraY)
                || (customBox[2] + xOffset) < (ownBox[0] - extraX)
                || (customBox[3] + yOffset) < (ownBox[1] - extraY)) {
            return false;
        }

        boolean result = false;

        // With extraX 1 and a zero box, the broad test accepts a box whose left edge is up to 1
        // pixel to the right. Edge 0 then still requires that left edge to be at -1 or less.
        switch (edge) {
            case 0:
                result = customBox[0] + xOffset <= ownBox[2] - extraX;
                break;
            case 1:
                result = customBox[2] + xOffset >= ownBox[0] - extraX;
                break;
            case 2:
                result = customBox[1] + yOffset <= ownBox[3] - extraY;
                break;
            case 3:
                result = customBox[3] + yOffset >= ownBox[1] - extraY;
                break;

            default:
        }
        return result;
    }

    /**
     * 指定范围是否与自己的范围相交
     */
    public final boolean overlapsRectAt(int spriteX, int spriteY, int[] box, int direction) {
        // Only a box with equal left and right is treated as empty. Touching edges count as
        // overlap, and the y offset uses getAbsY, so jump height counts.
        if (box[0] == box[2]) {
            return false;
        }

        int[] ownBox = this.getHitBox(false);

        // 记算上下左右偏差值
        int xOffset = (spriteX - this.posX) >> 8;
        int yOffset = (spriteY - this.getAbsY()) >> 8;

        if ((box[0] + xOffset) > ownBox[2]
                || (box[1] + yOffset) > ownBox[3]
                || (box[2] + xOffset) < ownBox[0]
                || (box[3] + yOffset) < ownBox[1])
            return false;

        return true;
    }

    /**
     * 动画播放完毕后停在最后一帧
     */
    final void setHoldLastFrame(boolean hold) {
        this.holdLastFrame = hold;
    }

    // ====================
    // 更新角色状态
    // ====================
    public final void updateState() {
        // A change is seen at most once per call, so two state switches between calls count as
        // one.
        if (this.lastType != this.type || this.lastState != this.state) {
            this.lastType = this.type;
            this.lastState = this.state;

            if (stateChangesLeft > 0) {
                stateChangesLeft--;
            }
        }

        // Row 0 is never finished here, because the test needs storyRow above 0. The actor is
        // marked idle and its action and story rows are released.
        if (stateChangesLeft == 0 && isPauseFrozen() && targetLocked && storyRow > 0) {
            idleFlag = true;
            GameScreen.storyRows[storyRow][7] = 99;
            actionRow = -1;
            storyRow = -1;
            targetLocked = false;
        }
    }

    /**
     * Runs the hit-pause countdown of drawEffect(0), which does nothing while the game is paused.
     */
    public final void tickHitPause() {
        drawEffect(0);
    }

    /**
     * 依照类型更新并画出角色身上的效果
     */
    public final void drawEffect(int effect) {
        // 游戏暂停
        if (GameScreen.paused) {
            // Returning while paused also holds the slow and hit-pause timers, since they only
            // count down inside this method.
            return;
        }

        DrawUtil2.resetClip(GameScreen.screenGraphics);

        switch (effect) {
            case 0: {
                // Each call takes one tick off hitPause, and hp is lifted back to 1 on each tick
                // while the pause runs.
                if (hitPause > 0) {
                    // 至少为1
                    if (hp <= 0) hp = 1;

                    if (--hitPause <= 0) {
                        hitPause = 0;
                        return;
                    }
                }
                break;
            }

            case 1: {
                return;
            }

            case 2:
                if (slowed) {
                    // The blue back bar is 32 pixels wide, centred on the actor and 16 pixels
                    // below its drawn y. The green bar inside starts 1 pixel in and is slowTimer *
                    // 30 / slowDuration wide, so 75 of 150 ticks left gives 15 pixels.
                    GameScreen.screenGraphics.setColor(0x0000FF);
                    GameScreen.screenGraphics.fillRect((posX >> 8) - GameScreen.cameraX - 16,
                            (getAbsY() >> 8) - GameScreen.cameraY + 8 + 8, 32, 3);
                    DrawUtil2.fillBar(GameScreen.screenGraphics, 0x00FF00,
                            ((posX >> 8) - GameScreen.cameraX - 15),
                            (getAbsY() >> 8) - GameScreen.cameraY + 8 + 1 + 8, (this.slowTimer * 30) / this.slowDuration,
                            1);

                    // The timer counts down once per drawEffect(2) call, and the slow ends when it
                    // reaches 0.
                    if (slowTimer > 0) {
                        slowTimer--;
                        if (slowTimer <= 0) {
                            slowTimer = 0;
                            slowed = false;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 开始掉落效果
     */
    public final void startDeathFx() {
        // Restarts the effect from its first phase, even if one is already running.
        this.deathFxActive = true;
        this.deathFxWidth = 50;
        this.deathFxPhase = 0;
        this.deathFxRise = 0;
    }

    /**
     * 画出掉落效果
     */
    public final void drawDeathFx() {
        // Each call draws one step. Phase 0 draws a 50-pixel column, and phase 1 draws it at 40,
        // 30, 20 and 10 pixels. When the width reaches 0, phase 2 draws nothing and only adds 10
        // to deathFxRise per call until it reaches the screen height, then clears the effect.
        if (deathFxActive) {
            if (deathFxPhase == 0) {
                // The clip is first widened to the whole screen. The column is 271 pixels tall
                // with its bottom at the actor's drawn y, and a frame colour 4 pixels wider on
                // each side is drawn under it first.
                GameScreen.screenGraphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
                GameScreen.screenGraphics.setColor(0x77AAAA); // 外框
                GameScreen.screenGraphics.fillRect(((posX >> 8) - GameScreen.cameraX) - deathFxWidth / 2 - 4, (getAbsY() >> 8) - GameScreen.cameraY - 271, deathFxWidth + 8, 271);
                GameScreen.screenGraphics.setColor(0xF5FCFC); // 矩形柱
                GameScreen.screenGraphics.fillRect(((posX >> 8) - GameScreen.cameraX) - deathFxWidth / 2, (getAbsY() >> 8) - GameScreen.cameraY - 271, deathFxWidth, 271);

                deathFxPhase++;
                deathFxWidth -= 10;

            } else if (deathFxPhase == 1) {
                GameScreen.screenGraphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
                GameScreen.screenGraphics.setColor(0x77AAAA); // 外框
                GameScreen.screenGraphics.fillRect(((posX >> 8) - GameScreen.cameraX) - deathFxWidth / 2 - 4, (getAbsY() >> 8) - GameScreen.cameraY - 271, deathFxWidth + 8, 271);
                GameScreen.screenGraphics.setColor(0xF5FCFC); // 矩形柱
                GameScreen.screenGraphics.fillRect(((posX >> 8) - GameScreen.cameraX) - deathFxWidth / 2, (getAbsY() >> 8) - GameScreen.cameraY - 271, deathFxWidth, 271);

                // deathFxRise already counts during phase 1, so phase 2 starts from 40.
                deathFxRise += 10;
                deathFxWidth -= 10;
                if (deathFxWidth <= 0) {
                    deathFxPhase++;
                    deathFxWidth = 50; // 重置宽度
                }

            } else {
                deathFxRise += 10;

                if (deathFxRise >= GameMenu.screenHeight) {
                    this.deathFxActive = false;
                    this.deathFxWidth = 50;
                    this.deathFxPhase = 0;
                    this.deathFxRise = 0;
                }
            }
        }
    }
}
