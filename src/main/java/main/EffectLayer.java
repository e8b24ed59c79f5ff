package main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.DrawUtil2;
import unnamed.TileMap;

/**
 * The in-game world layer drawn over the tile map: it builds and loads the actor pool
 * (GameScreen.actors) from the stage records, runs and draws the actors, moves the camera with
 * the followed actor, and draws a translucent shade rectangle and the overlay animations that
 * story scripts play.
 * <p>
 * The shade rectangle is layerX, layerY, layerWidth, layerHeight (screen pixels) with
 * layerAlpha (0-255), shown while layerVisible. stored* are its copy written to a save slot;
 * backup* are the values last read from a slot; saved* are what the stage loader restores after
 * loading a slot.
 */
public class EffectLayer {

    /** Shorts per actor record in GameScreen.loadedData (see Actor2.load). */
    private static final int RECORD = 11;

    public static int layerX;
    public static int layerY;
    public static int layerWidth;
    public static int layerHeight;
    public static int layerAlpha;
    public static boolean layerVisible;

    public static int storedX;
    public static int storedY;
    public static int storedWidth;
    public static int storedHeight;

    public static int backupX;
    public static int backupY;
    public static int backupWidth;
    public static int backupHeight;
    public static boolean backupVisible;

    public static int savedX;
    public static int savedY;
    public static int savedWidth;
    public static int savedHeight;
    public static int savedAlpha;

    /** Largest camera Y: the bottom of the map is then at the bottom of the screen. */
    public static int scrollLimit;

    /**
     * Slots (Integer) of the live actors of team 1 besides the player; other actors react to
     * touching them as to touching the player. Rebuilt every world tick.
     */
    public static Vector targets = new Vector();

    /** Overlay animations (MenuButton) that loop until stopSprites. */
    private static Vector loops = new Vector();
    /** One-shot overlay animations from playSprite; they hold the followed actor while playing. */
    private static Vector holds = new Vector();
    /** One-shot overlay animations from playEffect. */
    private static Vector effects = new Vector();

    /** Makes the actor pool for a stage of len record shorts: slot 0 the player, the rest actors. */
    public static void setMapLength(int len) {
        // Leftover shorts past the last whole record are ignored: 115 shorts give 10 slots.
        int n = len / RECORD;
        // The pool is only rebuilt when its size changes; otherwise the same actors are reset and
        // reloaded by load().
        if (GameScreen.actors == null || GameScreen.actors.length != n) {
            Actor2[] all = new Actor2[n];
            for (int i = 0; i < n; i++) {
                // Slot 0 is always the player.
                all[i] = i == 0 ? new Player2() : new Actor2();
            }
            GameScreen.actors = all;
        }
        GameScreen.actorCount = n;
    }

    /** Stage start: the shade covers the screen, hidden; the camera follows the player at 0, 0. */
    public static void init() {
        layerX = 0;
        layerY = 0;
        layerWidth = GameMenu.screenWidth;
        layerHeight = GameMenu.screenHeight;
        // Half transparent.
        layerAlpha = 128;
        layerVisible = false;
        GameScreen.cameraTarget = 0;
        GameScreen.cameraX = 0;
        GameScreen.cameraY = 0;
        targets.removeAllElements();
    }

    /**
     * Sets the saved copy the stage loader restores: the slot just read when a slot load is
     * pending (its visibility is taken at once), otherwise the current shade.
     */
    public static void setSavedShade() {
        // -1 means no slot load is pending.
        if (SaveManager.loadedSlot != -1) {
            savedX = backupX;
            savedY = backupY;
            savedWidth = backupWidth;
            savedHeight = backupHeight;
            layerVisible = backupVisible;
        } else {
            savedX = layerX;
            savedY = layerY;
            savedWidth = layerWidth;
            savedHeight = layerHeight;
        }
        // Alpha is always taken from the current shade; a slot does not carry it.
        savedAlpha = layerAlpha;
    }

    /** Drops every overlay animation. */
    public static void clear() {
        loops.removeAllElements();
        holds.removeAllElements();
        effects.removeAllElements();
    }

    /** Drops every overlay animation and the target list (new map or story command 38). */
    public static void clearAll() {
        clear();
        targets.removeAllElements();
    }

    /**
     * Plays state of animation animId at the centre of the screen: once plays it one time and
     * holds the followed actor until it ends, otherwise it loops until stopSprites.
     */
    public static void playSprite(short animId, short state, boolean once) {
        MenuButton sprite = newOverlay(animId, state);
        if (once) {
            holds.addElement(sprite);
        } else {
            loops.addElement(sprite);
        }
    }

    /** Plays state of animation animId once at the centre of the screen. */
    public static void playEffect(short animId, short state) {
        effects.addElement(newOverlay(animId, state));
    }

    private static MenuButton newOverlay(int animId, int state) {
        MenuButton sprite = new MenuButton();
        sprite.init(animId, state, false, GameMenu.screenWidth / 2, GameMenu.screenHeight / 2);
        return sprite;
    }

    /** Drops the looping overlay animations. */
    public static void stopSprites() {
        loops.removeAllElements();
    }

    /** True when no one-shot overlay animation is still playing. */
    public static boolean isAllDone() {
        return holds.isEmpty() && effects.isEmpty();
    }

    /** True when the actor in slot is gone or has played its state to the end. */
    public static boolean isSpriteDone(short slot) {
        Actor2 actor = GameScreen.actors[slot];
        // A null or unused slot counts as done, so a wait on it ends.
        return actor == null || !inUse(actor) || actor.isFinished();
    }

    /** True while actor id is the followed actor and a one-shot playSprite animation holds it. */
    public static boolean isHeld(int id) {
        return id == GameScreen.cameraTarget && !holds.isEmpty();
    }

    /** The camera follows actor; with snap it is centred on it at once. */
    public static void followActor(boolean snap, Actor2 actor) {
        GameScreen.cameraTarget = actor.actorId;
        if (snap) {
            centreOn(actor);
        }
    }

    /** Centres the camera on actor, kept inside the map sideways and above its bottom. */
    private static void centreOn(Actor2 actor) {
        // On a map narrower than the screen maxX is negative; the clamp to 0 comes second and
        // wins.
        int maxX = TileMap.mapWidth * TileMap.tileWidth - GameMenu.screenWidth;
        // posX is in 1/256 pixels; >> 8 gives pixels.
        int camX = (actor.posX >> 8) - GameMenu.screenWidth / 2;
        if (camX > maxX) {
            camX = maxX;
        }
        if (camX < 0) {
            camX = 0;
        }
        int camY = (actor.getAbsY() >> 8) - GameMenu.screenHeight / 2;
        // Only the bottom is capped; Y has no lower clamp.
        if (camY > scrollLimit) {
            camY = scrollLimit;
        }
        GameScreen.cameraX = camX;
        GameScreen.cameraY = camY;
    }

    /** The slot in use; Actor2 marks it with flag 3. */
    private static boolean inUse(Actor2 actor) {
        return actor.boolFlags[3];
    }

    /** True when actor is in use and within 64 pixels of the screen. */
    public static boolean isVisible(Actor2 actor) {
        return inUse(actor) && isWithin(actor, 64);
    }

    /** True when actor is within one screen height of the screen; farther actors are idle. */
    public static boolean isNearby(Actor2 actor) {
        return isWithin(actor, GameMenu.screenHeight);
    }

    private static boolean isWithin(Actor2 actor, int margin) {
        int sx = (actor.posX >> 8) - GameScreen.cameraX;
        int sy = (actor.getAbsY() >> 8) - GameScreen.cameraY;
        // Bounds are inclusive, so an actor exactly margin pixels outside still counts.
        return sx >= -margin && sx <= GameMenu.screenWidth + margin && sy >= -margin && sy <= GameMenu.screenHeight + margin;
    }

    /**
     * True when actor slot id is one of the targets.
     */
    public static boolean isTargetId(int id) {
        for (int i = 0; i < targets.size(); i++) {
            if (targetAt(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** The actor slot of target i. */
    public static int targetAt(int i) {
        return ((Integer) targets.elementAt(i)).intValue();
    }

    private static void rebuildTargets() {
        targets.removeAllElements();
        // Starts at 1: the player is never a target.
        for (int i = 1; i < GameScreen.actorCount; i++) {
            Actor2 actor = GameScreen.actors[i];
            if (inUse(actor) && actor.teamId == 1) {
                targets.addElement(new Integer(i));
            }
        }
    }

    /**
     * Loads every actor of the stage from its record in GameScreen.loadedData (after
     * setMapLength), sets the scroll limit from the map and centres the camera on the followed
     * actor.
     */
    public void load() {
        for (int i = 0; i < GameScreen.actorCount; i++) {
            // Reset first, so nothing from the slot's previous actor is carried into the new
            // record.
            GameScreen.actors[i].reset();
            GameScreen.actors[i].load(GameScreen.loadedData, i * RECORD, i);
        }
        scrollLimit = TileMap.mapHeight * TileMap.tileHeight - GameMenu.screenHeight;
        // A map shorter than the screen keeps the camera at 0.
        if (scrollLimit < 0) {
            scrollLimit = 0;
        }
        rebuildTargets();
        // A followed actor beyond this stage's pool leaves the camera where it is.
        if (GameScreen.cameraTarget < GameScreen.actorCount) {
            centreOn(GameScreen.actors[GameScreen.cameraTarget]);
        }
        // The player goes to the entry point the stage was begun with (or the stage's start).
        StoryScript.restorePlayer();
    }

    /**
     * One world tick: runs every actor's logic, animates those that ran, and with follow moves
     * the camera onto the followed actor. Nothing moves while the game is paused.
     */
    public void update(boolean follow) {
        // Copied every tick, even while paused, so a save always gets the shade as last shown.
        storedX = layerX;
        storedY = layerY;
        storedWidth = layerWidth;
        storedHeight = layerHeight;
        if (GameScreen.paused || GameScreen.actors == null) {
            return;
        }
        // Rebuilt before the actors run, so they react to this tick's team members.
        rebuildTargets();
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor2 actor = GameScreen.actors[i];
            // Only actors whose logic ran this tick are animated and have their hit pause counted
            // down.
            if (actor.update()) {
                actor.advanceFrame(true);
                actor.tickHitPause();
            }
        }
        if (follow && GameScreen.cameraTarget < GameScreen.actorCount) {
            centreOn(GameScreen.actors[GameScreen.cameraTarget]);
        }
    }

    /** Behind a menu: the actors only animate, then the layer is drawn. */
    public void update() {
        if (GameScreen.actors != null) {
            for (int i = 0; i < GameScreen.actorCount; i++) {
                if (inUse(GameScreen.actors[i])) {
                    GameScreen.actors[i].advanceFrame(true);
                }
            }
        }
        draw();
    }

    /** During the stage-start transition: the camera is put on the followed actor and the layer drawn. */
    public void tick() {
        if (GameScreen.actors != null && GameScreen.cameraTarget < GameScreen.actorCount) {
            centreOn(GameScreen.actors[GameScreen.cameraTarget]);
        }
        draw();
    }

    /** Draws the actors, the shade and the overlay animations; finished one-shots are dropped. */
    public void draw() {
        paint();
        Graphics g = GameScreen.screenGraphics;
        if (layerVisible && layerWidth > 0 && layerHeight > 0) {
            DrawUtil2.resetClip(g);
            // The alpha goes in the top byte of the colour; & 0xFF keeps it in 0..255.
            DrawUtil2.fillTranslucentRect(g, layerX, layerY, layerWidth, layerHeight, (layerAlpha & 0xFF) << 24);
        }
        drawOverlays(loops);
        drawOverlays(holds);
        drawOverlays(effects);
        // Removed after drawing, so each one-shot shows its last frame; the walk runs backwards so
        // removal does not skip elements.
        for (int i = holds.size() - 1; i >= 0; i--) {
            if (((MenuButton) holds.elementAt(i)).finished) {
                holds.removeElementAt(i);
            }
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (((MenuButton) effects.elementAt(i)).finished) {
                effects.removeElementAt(i);
            }
        }
        DrawUtil2.resetClip(g);
    }

    private static void drawOverlays(Vector list) {
        for (int i = 0; i < list.size(); i++) {
            MenuButton sprite = (MenuButton) list.elementAt(i);
            sprite.draw(sprite.drawX, sprite.drawY);
        }
    }

    /** Draws the visible actors at the camera, the player (slot 0) last so it stays on top. */
    public void paint() {
        if (GameScreen.actors == null || GameScreen.actorCount == 0) {
            return;
        }
        DrawUtil2.resetClip(GameScreen.screenGraphics);
        // i % actorCount visits slots 1..n-1 and then 0, so the player is drawn last.
        for (int i = 1; i <= GameScreen.actorCount; i++) {
            Actor2 actor = GameScreen.actors[i % GameScreen.actorCount];
            if (isVisible(actor)) {
                actor.drawAt(GameScreen.cameraX, GameScreen.cameraY);
                actor.drawEffect(2);
                actor.drawDeathFx();
            }
        }
    }
}
