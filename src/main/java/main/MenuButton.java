package main;

/**
 * A positioned animated sprite for menus and overlays: the win and fail panels, the level-map
 * star and unlock popups, the stage-start banner, the info panel and the dialog portraits. It
 * plays one state of an Animation from GameScreen.animations.
 * <p>
 * flags: [0] mirror, [1] upside down, [3] visible, which callers test before drawing.
 */
public class MenuButton {

    /** The animation played, GameScreen.animations[spriteIndex]. */
    public Animation sprite;
    public int spriteIndex;
    /** The state played. */
    public int state;
    /** Set when the state has played to its end; cleared when a state starts. */
    public boolean finished;
    public boolean[] flags;
    /** Where the sprite was placed or last drawn. */
    public int drawX;
    public int drawY;
    /** The frame id on screen (the last argument of Animation.draw), -1 for none. */
    public int frameId;
    /** Drawing is clipped to rows 0..height-1 of the screen. */
    public int height;

    /**
     * Index of the shown frame within the state, always below frameCounts[state] after an update.
     */
    private int frameIndex;
    /**
     * Ticks spent on the current frame, compared with getFrameDuration.
     */
    private int tick;

    public MenuButton() {
        // The array must exist before reset, which clears it in a loop.
        flags = new boolean[4];
        reset();
    }

    /** Empties the sprite: no animation, flags clear, clip the full screen height. */
    public void reset() {
        sprite = null;
        spriteIndex = -1;
        state = 0;
        frameIndex = 0;
        tick = 0;
        frameId = -1;
        finished = false;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        drawX = 0;
        drawY = 0;
        // A clip of the full height cuts nothing vertically until a caller lowers it.
        height = GameMenu.screenHeight;
    }

    /**
     * Takes animation animId (loading it if needed), mirrored with flip, placed at x, y, visible,
     * and starts state.
     */
    public void init(int animId, int state, boolean flip, int x, int y) {
        reset();
        spriteIndex = animId;
        sprite = GameScreen.animations[animId];
        // Loading comes before setAction, which reads frame ids from the animation.
        if (!sprite.loaded) {
            sprite.load();
        }
        flags[0] = flip;
        flags[3] = true;
        drawX = x;
        drawY = y;
        // restart is forced because reset left state at 0, and a request for state 0 would
        // otherwise be ignored.
        setAction(state, true);
    }

    /**
     * A dialog portrait: standing on the bottom of the screen, on the left when flipped and on
     * the right otherwise.
     */
    public void start(int animId, int state, boolean flip) {
        // On a 240-wide screen x is 60 when flipped and 180 otherwise; y is the screen's bottom
        // edge.
        int x = flip ? GameMenu.screenWidth / 4 : GameMenu.screenWidth * 3 / 4;
        init(animId, state, flip, x, GameMenu.screenHeight);
    }

    /** Plays newState from its first frame; the same state restarts only with restart. */
    public void setAction(int newState, boolean restart) {
        if (!restart && newState == state) {
            return;
        }
        state = newState;
        frameIndex = 0;
        tick = 0;
        finished = false;
        // With no sprite the id is -1, so the next update reports the state finished.
        frameId = sprite != null ? sprite.getFrameId(newState, 0) : -1;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Advances one tick. After the last frame the state sets finished and starts over, or stays
     * on its last frame with hold. A state with no frame counts as finished at once.
     */
    public void update(boolean hold) {
        if (sprite == null || frameId < 0) {
            finished = true;
            return;
        }
        tick++;
        // A frame stays on screen for getFrameDuration ticks; a duration of 1 or less advances on
        // every tick.
        if (tick < sprite.getFrameDuration(state, frameIndex)) {
            return;
        }
        tick = 0;
        frameIndex++;
        if (frameIndex >= sprite.frameCounts[state]) {
            finished = true;
            // With hold the index steps back to the last frame, and finished is set again every
            // time that frame runs out.
            frameIndex = hold ? frameIndex - 1 : 0;
        }
        frameId = sprite.getFrameId(state, frameIndex);
    }

    /** Draws the current frame at screen position x, y, then advances one tick (looping). */
    public void draw(int x, int y) {
        drawX = x;
        drawY = y;
        if (sprite != null && frameId >= 0) {
            // The clip is set on every draw and not restored afterwards.
            GameScreen.screenGraphics.setClip(0, 0, GameMenu.screenWidth, height);
            sprite.draw(x, y, flags[0], flags[1], frameId);
        }
        // draw always loops, so finished marks each pass through the state rather than a stop.
        update(false);
    }

}
