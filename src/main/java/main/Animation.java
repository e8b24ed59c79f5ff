package main;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ImageLoader;

/**
 * The sprite sheet and frame data of one actor or sprite type: GameScreen.animations[type],
 * shared by every actor of that type, and the animations of MenuButton.
 * <p>
 * load() reads {@code /m_s_date/anim{type}.bin} (DataInputStream, big-endian) and the sheet image
 * {@code /m_s_image/Actor{type}.png}:
 * <pre>
 * int stateCount
 * per state:
 *   int vx, vy, ax, ay        start velocity and acceleration, 8.8 fixed point (256 = 1 px/tick)
 *   int n                     frames in this state
 *   n x (short frameId, short duration)    duration in ticks, 1..127
 * int frameCount
 * per frame, 14 shorts:
 *   sx, sy, w, h              region of the sheet
 *   ox, oy                    top-left of the region relative to the draw point (unflipped),
 *                             e.g. -w/2, -h for a frame standing on the draw point
 *   hit box   left, top, right, bottom     relative to the draw point, in pixels
 *   attack box left, top, right, bottom    all 0 when the frame does not attack
 * </pre>
 * A type whose data file is missing or broken still works, so the game never crashes on it:
 * every state (0..127) then shows frame 0 for one tick with no motion and a small hit box, and
 * frame 0 is the whole sheet standing on the draw point. A missing sheet draws nothing.
 */
public class Animation {

    /**
     * States 0..127 of the defaults, so any state an actor asks for still has one frame.
     */
    private static final int DEFAULT_STATES = 128;

    /** The frame data is in memory (the defaults when the data file is missing). */
    public boolean loaded;
    /** The sheet image is in memory. */
    public boolean ready;
    /** Started by start() or reset(), cleared by unload(). */
    public boolean active;
    /** 8 shorts per frame id: hit box left, top, right, bottom, then the attack box. */
    public short[] boxes;
    /** Frames in each state. */
    public int[] frameCounts;
    /** 4 ints per state: vx, vy, ax, ay. */
    public int[] velocities;

    private final int id;
    private Image sheet;
    /** Frame ids of each state, in play order. */
    private short[][] frameIds;
    /**
     * Ticks each frame is shown, parallel to frameIds.
     */
    private short[][] durations;
    /** 6 shorts per frame id: sx, sy, w, h, ox, oy; null means the whole sheet is frame 0. */
    private short[] regions;

    /**
     * Id -1 is no actor type; GameScreen.imageCache is built this way.
     */
    public Animation() {
        this(-1);
    }

    /** An animation for type id; nothing is read before load(). */
    public Animation(int id) {
        this.id = id;
    }

    /** Reads the frame data and the sheet of this type, falling back to the defaults. */
    public void load() {
        // The path is absolute, so the class used only supplies the resource loader; a missing
        // file gives null and the defaults.
        InputStream stream = "".getClass().getResourceAsStream(
                new StringBuffer("/m_s_date/anim").append(id).append(".bin").toString());
        boolean read = false;
        if (stream != null) {
            DataInputStream in = new DataInputStream(stream);
            try {
                int stateCount = in.readInt();
                // Everything is read into locals first; the fields change only after the whole
                // file was read.
                short[][] ids = new short[stateCount][];
                short[][] times = new short[stateCount][];
                int[] counts = new int[stateCount];
                // 4 ints per state: state 3's ay is at (3 << 2) + 3 = 15.
                int[] speeds = new int[stateCount << 2];
                for (int s = 0; s < stateCount; s++) {
                    for (int k = 0; k < 4; k++) {
                        speeds[(s << 2) + k] = in.readInt();
                    }
                    counts[s] = in.readInt();
                    // A negative count throws here and ends up in the defaults, as does a short
                    // file.
                    ids[s] = new short[counts[s]];
                    times[s] = new short[counts[s]];
                    for (int f = 0; f < counts[s]; f++) {
                        ids[s][f] = in.readShort();
                        times[s][f] = in.readShort();
                    }
                }
                int frameCount = in.readInt();
                short[] rects = new short[frameCount * 6];
                // Frame f's region starts at f * 6 and its boxes at f << 3, e.g. frame 2 at 12 and
                // 16.
                short[] hitBoxes = new short[frameCount << 3];
                for (int f = 0; f < frameCount; f++) {
                    for (int k = 0; k < 6; k++) {
                        rects[f * 6 + k] = in.readShort();
                    }
                    for (int k = 0; k < 8; k++) {
                        hitBoxes[(f << 3) + k] = in.readShort();
                    }
                }
                // Only a fully read file reaches here, so a broken file never leaves half-filled
                // tables.
                frameIds = ids;
                durations = times;
                frameCounts = counts;
                velocities = speeds;
                regions = rects;
                boxes = hitBoxes;
                read = true;
            } catch (Exception e) {
                // Any read error, end of file or bad size falls back to useDefaults below.
                System.out.println(new StringBuffer("Animation data error: ").append(id).toString());
            } finally {
                try {
                    // Closed on both paths, whether or not the read succeeded.
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        if (!read) {
            useDefaults();
        }
        // The sheet is read even when the data fell back to the defaults; ready stays false
        // without it, and draw then shows nothing.
        sheet = ImageLoader.loadImage(new StringBuffer("/m_s_image/Actor").append(id).append(".png").toString());
        ready = sheet != null;
        // Set even when both reads failed, so start() does not retry every time.
        loaded = true;
    }

    /** Every state shows frame 0, the whole sheet, for one tick. */
    private void useDefaults() {
        short[] oneId = new short[] { 0 };
        short[] oneTick = new short[] { 1 };
        frameIds = new short[DEFAULT_STATES][];
        durations = new short[DEFAULT_STATES][];
        frameCounts = new int[DEFAULT_STATES];
        for (int s = 0; s < DEFAULT_STATES; s++) {
            frameIds[s] = oneId;
            durations[s] = oneTick;
            frameCounts[s] = 1;
        }
        velocities = new int[DEFAULT_STATES << 2];
        // With no regions, draw takes frame 0 as the whole sheet.
        regions = null;
        // A 16 x 16 hit box standing on the draw point (-8..8, -16..0) and no attack box.
        boxes = new short[] { -8, -16, 8, 0, 0, 0, 0, 0 };
    }

    /** Drops the sheet; the frame tables stay so holders of this animation do not fail. */
    public void unload() {
        sheet = null;
        loaded = false;
        ready = false;
        active = false;
    }

    /** Loads on first use and marks the animation as started. */
    public void start() {
        if (!loaded) {
            load();
        }
        active = true;
    }

    /** Reads the animation afresh and marks it as started. */
    public void reset() {
        // Unlike start(), this reads again even when already loaded.
        unload();
        load();
        active = true;
    }

    /** The frame id shown at frame index frame of state, or -1 when there is none. */
    public int getFrameId(int state, int frame) {
        // -1 makes draw return at once, so a bad state or frame draws nothing.
        if (frameIds == null || state < 0 || state >= frameIds.length || frame < 0 || frame >= frameIds[state].length) {
            return -1;
        }
        return frameIds[state][frame];
    }

    /** Ticks that frame index frame of state stays on screen; 1 when there is no such frame. */
    public int getFrameDuration(int state, int frame) {
        if (durations == null || state < 0 || state >= durations.length || frame < 0 || frame >= durations[state].length) {
            return 1;
        }
        return durations[state][frame];
    }

    /**
     * Draws frame id frameId with its draw point at screen position x, y, mirrored left-right
     * with flipH and upside down with flipV. The current clip is kept.
     */
    public void draw(int x, int y, boolean flipH, boolean flipV, int frameId) {
        Graphics g = GameScreen.screenGraphics;
        if (sheet == null || frameId < 0 || g == null) {
            return;
        }
        int sx = 0;
        int sy = 0;
        int w = sheet.getWidth();
        int h = sheet.getHeight();
        // The whole sheet, centred sideways, with its bottom on the draw point: a 32 x 48 sheet
        // gives ox -16, oy -48.
        int ox = -w / 2;
        int oy = -h;
        if (regions != null) {
            int k = frameId * 6;
            // A frame id past the table draws nothing.
            if (k + 5 >= regions.length) {
                return;
            }
            sx = regions[k];
            sy = regions[k + 1];
            w = regions[k + 2];
            h = regions[k + 3];
            ox = regions[k + 4];
            oy = regions[k + 5];
            // A region outside the sheet would make drawRegion throw.
            if (w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > sheet.getWidth() || sy + h > sheet.getHeight()) {
                return;
            }
        }
        int transform = Sprite.TRANS_NONE;
        // Both flips together equal a half turn; TRANS_MIRROR_ROT180 alone is an upside-down flip.
        if (flipH && flipV) {
            transform = Sprite.TRANS_ROT180;
        } else if (flipH) {
            transform = Sprite.TRANS_MIRROR;
        } else if (flipV) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        // Flipping mirrors the region about the draw point: x 100, ox -10, w 30 covers 90..120
        // unflipped and 80..110 flipped.
        int dx = flipH ? x - ox - w : x + ox;
        int dy = flipV ? y - oy - h : y + oy;
        // TOP | LEFT makes dx, dy the region's top-left corner, as worked out above.
        g.drawRegion(sheet, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

}
