/*
 * Draws full-screen wipe effects one step at a time with MIDP Graphics. A start method writes the
 * effect type, colour, speed, size and sweep into shared static parameters. Each later call to
 * drawFrame paints one step and advances a shared frame counter. drawFrame returns -1 when no run
 * is active, 0 while one is in progress, and 1 on the frame that ends it; at that point running is
 * cleared and frame is back at 0. Forward runs shrink painted colour away and reverse runs grow it
 * (type 0 bands go from size to 0, or from 0 to size), and startRandom followed by startForward
 * plays one preset reversed and then forward.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameMenu;

public final class Transitions {
   /**
    * Set true by every start method and cleared by drawFrame only after a frame whose result is 1.
    */
   private static  boolean running = false;

    /**
     * Chooses between the shrinking (true) and growing (false) form of each effect; only
     * startRandom passes false among the shown callers.
     */
    private static boolean forward = true;
    /**
     * Slots hold type, clip x, clip y, clip width, clip height, colour, speed, size and sweep in
     * that order, as written by startWithParams and read back at the top of drawFrame.
     */
    private static int[] params = new int[]{0, 0, 0, 240, 320, 0, 1, 20, 120, 180};
    /**
     * Each row is {type, colour, speed, size}, or with a fifth entry {type, colour, speed, size,
     * sweep}; the start methods tell the shapes apart by length, and four-entry rows get sweep 0.
     */
    private static int[][] presets = new int[][]{{1, 0, 2, 20}

    , {3, 0, 2, 20}
    , {4, 0, 2, 30}
    , {5, 0, 2, 30}
    , {6, 0, 2, 30}
    , {7, 0, 20, 0}
    , {8, 0, 10, 4}
    , {8, 0, 8, 6}
    , {9, 0, 8, 6, 180}
    , {9, 0, 8, 6, 160}
    , {9, 0, 8, 5, 160}
    , {9, 0, 8, 5, 180}
    , {9, 0, 8, 4, 160}
    , {9, 0, 8, 4, 180}
    , {9, 0, 20, 10, 200}
    , {10, 0, 10, 1, 0}
    };
    /**
     * Assigned only by startRandom, so startForward replays whichever row the latest startRandom
     * chose, or row 0 if none has run.
     */
    private static int presetIndex = 0;
    /**
     * Last status from drawFrame: -1 idle or unknown type, 0 in progress, 1 just completed; it is
     * 0 before the first drawFrame call.
     */
    private static byte result;
    /**
     * Step counter shared by every effect; each effect advances it per drawn frame and sets it
     * back to 0 on completion.
     */
    private static int frame = 0;

    /**
     * Used only by type 10: it grows by 2 on each drawn frame, is added to the step, and is reset
     * to 0 when the run completes.
     */
    private static int acceleration = 0;

    /*       SPECIAL EFFECTS      */

    private static int[][] points;
    /**
     * Type 9 working arrays with one entry per disc: angles holds each arc's start in degrees and
     * offsets its per-step move in 8.8 fixed point. Together with points, they are allocated with
     * size entries when null and dropped when the run completes.
     */
    private static int[] angles;
    private static int[][] offsets;

    /**
     * Starts a run with the clip covering GameMenu.screenWidth by GameMenu.screenHeight from 0,0.
     * It does not reset frame, which drawFrame sets back to 0 only when a run completes.
     */
    private static void startWithParams(boolean isForward, int type, int color, int speed, int size, int sweep) {
        running = true;

        forward = isForward;
        params[0] = type;
        params[1] = 0;
        params[2] = 0;
        params[3] = GameMenu.screenWidth;
        params[4] = GameMenu.screenHeight;
        params[5] = color;
        params[6] = speed;
        params[7] = size;
        params[8] = sweep;
    }

    /**
     * Passes sweep 0, which only type 9 reads.
     */
    public static void startTransition(boolean isForward, int type, int color, int speed, int size) {
        startWithParams(isForward, type, color, speed, size, 0);
    }

    /**
     * Row length decides the call, so five-entry rows keep their sweep.
     */
    public static void startForward() {
        if (presets[presetIndex].length == 4) {
            startTransition(true, presets[presetIndex][0], presets[presetIndex][1], presets[presetIndex][2], presets[presetIndex][3]);
        } else {
            startWithParams(true, presets[presetIndex][0], presets[presetIndex][1], presets[presetIndex][2], presets[presetIndex][3], presets[presetIndex][4]);
        }

    }

    public static void startRandom() {
        // The chosen index is kept so a later startForward replays the same effect forward.
        presetIndex = Chance.nextInt(presets.length);

        if (presets[presetIndex].length == 4) {
            startTransition(false, presets[presetIndex][0], presets[presetIndex][1], presets[presetIndex][2], presets[presetIndex][3]);
        } else {
            startWithParams(false, presets[presetIndex][0], presets[presetIndex][1], presets[presetIndex][2], presets[presetIndex][3], presets[presetIndex][4]);
        }
    }

    /**
     * Reads only the stored result, not the argument; it turns false again on the next drawFrame
     * after completion, which returns -1.
     */
    public static boolean isDone(int ignored) {
        if (result == 1) {
            return true;
        }

        return false;
    }

    /**
     * True only when the last run was a reverse one and its latest drawFrame completed, as after a
     * startRandom run ends.
     */
    public static boolean isReverseDone() {
        if (!forward) {
            if (isDone(1)) {
                return true;
            }

            return false;
        }

        return false;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Parameters are copied into locals first, so clearing running below does not affect the frame
     * being drawn; a type with no case leaves result at -1 and draws nothing.
     */
    public static byte drawFrame(Graphics graphics) {
        boolean isRunning = running;
        boolean isForward = forward;
        int type = params[0];
        int x = params[1];
        int y = params[2];
        int width = params[3];
        int height = params[4];
        int color = params[5];
        int speed = params[6];
        int size = params[7];
        int sweep = params[8];
        result = -1;

        switch (type) {
            /*
             Transition type - 0
             */
            case 0: {
                byte status = -1;

                if (isRunning) {
                    status = 0;
                    // Only whole bands are drawn: with height 320 and size 20 there are 16, and
                    // any remainder below the last band is not painted. A size of 0 would throw on
                    // this division.
                    int bands = height / size;
                    int bandHeight;

                    // Each band sits at the top edge of its stripe; forward its height shrinks
                    // from size to 0, reverse it grows from 0 to size.
                    if (isForward) {
                        bandHeight = size - frame * speed;
                    } else {
                        bandHeight = frame * speed;
                    }

                    graphics.setClip(x, y, width, height);

                    for (int i = 0; i < bands; i++) {
                        fillColorRect(graphics, x, y + i * size, width, bandHeight, color);
                    }

                    // Size 20 and speed 2 give heights 20, 18 … 0, and the call at frame 10
                    // completes. If speed does not divide size, the last height is negative, and
                    // MIDP fillRect draws nothing for it.
                    if ((frame * speed) < size) {
                        frame++;
                    } else {
                        frame = 0;
                        status = 1;
                    }
                }


                result = status;
                break;
            }

            /*
             Transition type - 1
             */
            case 1: {
                byte status = -1;

                if (isRunning) {
                    status = 0;
                    // Same scheme as type 0 turned on its side: columns of width size, each
                    // anchored at its left edge.
                    int bands = width / size;
                    int bandWidth;

                    if (isForward) {
                        bandWidth = size - frame * speed;
                    } else {
                        bandWidth = frame * speed;
                    }

                    graphics.setClip(x, y, width, height);

                    for (int i = 0; i < bands; i++) {
                        fillColorRect(graphics, x + i * size, y, bandWidth, height, color);
                    }

                    if ((frame * speed) < size) {
                        frame++;
                    } else {
                        frame = 0;
                        status = 1;
                    }
                }

                result = status;
                break;
            }

            /*
             Transition type - 2
             */
            case 2: {
                byte status = -1;

                if (isRunning) {
                    status = 0;
                    int bands = height / size;
                    graphics.setClip(x, y, width, height);

                    // Band i is centred on start + i * size with height size - (frame - i) *
                    // speed, so bands not yet reached are taller than size and overlap, and the
                    // shrink sweeps down one band per frame.
                    if (isForward) {
                        int start = size / 2;

                        for (int i = 0; i < bands; i++) {

                            fillColorRect(graphics, 0, start + i * size - ((size - ((frame - i) * speed)) / 2), width, size - ((frame - i) * speed), color);
                        }
                    } else {
                        // Reverse counts bands up from the bottom; band i has a negative height,
                        // so nothing is drawn, until frame passes i, and then it grows.
                        int start = height - size / 2;

                        for (int i = 0; i < bands; i++) {

                            fillColorRect(graphics, 0, start - i * size - ((((frame - i) * speed))) / 2, width, ((frame - i) * speed), color);
                        }
                    }

                    // With 16 bands (320 high, size 20) and speed 2, completion needs (frame - 16)
                    // * 2 >= 20, so the run ends at frame 26.
                    if ((frame - bands) * speed < size) {
                        frame++;
                    } else {
                        frame = 0;
                        status = 1;
                    }
                }

                result = status;
                break;
            }

            /*
             Transition type - 3
             */
            case 3: {
                byte status = -1;

                if (isRunning) {
                    status = 0;
                    // Column form of type 2: forward shrinks from the left and reverse grows from
                    // the right. Preset {3,0,2,20} on a 240 wide clip gives 12 columns and
                    // completes at frame 22.
                    int bands = width / size;
                    graphics.setClip(x, y, width, height);

                    if (isForward) {
                        int start = size / 2;

                        for (int i = 0; i < bands; i++) {

                            fillColorRect(graphics, x + start + i * size - ((size - ((frame - i) * speed)) / 2), y, ((size - ((frame - i) * speed))), height, color);
                        }
                    } else {
                        int start = width - size / 2;

                        for (int i = 0; i < bands; i++) {
                            fillColorRect(graphics, x + start - i * size - (((frame - i) * speed) / 2), y, (((frame - i) * speed)), height, color);
                        }
                    }

                    if ((frame - bands) * speed < size) {
                        frame++;
                    } else {
                        frame = 0;
                        status = 1;
                    }
                }

                result = status;
                break;
            }

            /*
             Transition type - 4
             */
            case 4: {
                byte status = -1;

                if (isRunning) {
                    status = 0;
                    // offsetX and offsetY split the leftover space equally so the grid is centred:
                    // size 30 on 240 by 320 gives 8 columns with offsetX 0 and 10 rows with
                    // offsetY 10.
                    int columns = width / size;
                    int rows = height / size;
                    final int offsetX = -(columns * size - width) / 2;
                    final int offsetY = -(rows * size - height) / 2;

                    int i = 0;
                    int lineWidth = 0;

                    // Line width is kept even so that lineWidth / 2 centres each line exactly.
                    // Forward rounds an odd positive width up, and reverse rounds frame * speed
                    // down.
                    if (isForward) {
                        lineWidth = size - frame * speed;

                        if (lineWidth % 2 == 1) {
                            lineWidth += 1;
                        }
                    } else {
                        lineWidth = ((frame * speed) / 2) << 1;
                    }

                    graphics.setClip(x, y, width, height);

                    // Drawing columns + 1 lines puts a line at both outer edges of the grid; the
                    // row loop below does the same vertically.
                    for (i = 0; i < (columns + 1); i++) {
                        fillColorRect(graphics, x + offsetX + i * size - lineWidth / 2, y, lineWidth, height, color);
                    }

                    for (i = 0; i < (rows + 1); i++) {
                        fillColorRect(graphics, x, y + offsetY + i * size - lineWidth / 2, width, lineWidth, color);
                    }

                    // Completion counts from columns: with 8 columns, size 30 and speed 2 it comes
                    // at frame 23.
                    if ((frame - columns) * speed < size) {
                        frame++;
                    } else {
                        frame = 0;
                        status = 1;
                    }
                }

                result = status;
                break;
            }

            /*
             Transition type - 5
             */
            case 5:
                // Types 5 and 6 share drawGrid; orientation 0 staggers the squares column by
                // column from the left, and 1 staggers them row by row from the top.
                result = drawGrid(graphics, x, y, width, height, 0, size, speed, color, isForward, isRunning);
                break;

            /*
            * Transition type - 6
             */
            case 6:
                result = drawGrid(graphics, x, y, width, height, 1, size, speed, color, isForward, isRunning);
                break;

            /*
            * Transition type - 7
             */
            case 7: {
                byte status = -1;

                if (isRunning) {
                    status = 0;
                    int alpha = 0;

                    if (isForward) {
                        // Here speed is the frame count and size is not used; 255 / speed
                        // truncates, so speed 20 gives steps of 12. Forward alpha runs 240, 228 …
                        // 0 and ends at frame 20; reverse runs 15, 27 … 255.
                        alpha = (speed - frame) * (255 / speed);
                    } else {
                        alpha = 255 - (speed - frame) * (255 / speed);
                    }

                    if (alpha < 0) {
                        alpha = 0;
                    }

                    if (alpha > 255) {
                        alpha = 255;
                    }

                    graphics.setClip(x, y, width, height);

                    // Alpha goes into the top byte of an ARGB value, so any bits already set in
                    // the top byte of color are ORed into it.
                    DrawUtil2.fillTranslucentRect(graphics, x, y, width, height, color | (alpha << 24));

                    // The frame that reaches 0 or 255 is still drawn before the run completes.
                    if (alpha < 255 && alpha > 0) {
                        frame++;
                    } else {
                        frame = 0;
                        status = 1;
                    }
                }

                result = status;
                break;
            }

            /*
             Transition type - 8
             */
            case 8: {
                byte status = -1;

                if (isRunning) {
                    status = 0;
                    graphics.setClip(x, y, width, height);
                    graphics.setColor(color);

                    // width / 2 + height / 2 is at least half the diagonal, so the circle centred
                    // on the clip reaches every corner.
                    final int radius = width / 2 + height / 2;
                    final int swept = frame * speed;

                    // size is the number of pie sectors, each 360 / size degrees, the first
                    // starting at 90, which is 12 o'clock in MIDP's counterclockwise angles.
                    // Forward each sector's arc shrinks from its start; reverse an arc of swept
                    // degrees grows backwards from that start.
                    for (int i = 0; i < size; i++) {
                        if (isForward) {
                            graphics.fillArc(x + (width / 2 - radius), y + (height / 2 - radius), radius << 1, radius << 1, 90 + i * (360 / size), (360 / size) - swept);
                        } else {
                            graphics.fillArc(x + (width / 2 - radius), y + (height / 2 - radius), radius << 1, radius << 1, 90 + i * (360 / size) - swept, swept);
                        }
                    }

                    // The 360 % size term adds the degrees lost to integer division: size 7 gives
                    // 51-degree sectors plus 3, ending once swept reaches 54. Preset {8,0,10,4}
                    // ends at frame 9.
                    if (frame * speed < (360 / size) + (360 % size)) {
                        frame++;
                    } else {
                        frame = 0;
                        status = 1;
                    }
                }

                result = status;
                break;
            }

            /*
             Transition type - 9
             */
            case 9: {
                byte status = -1;

                if (isRunning) {
                    status = 0;
                    int radius;

                    // Using the larger side as the radius lets one disc cover the whole clip from
                    // its centre.
                    if (width > height) {
                        radius = width;
                    } else {
                        radius = height;
                    }

                    // Example: a 320 high clip with speed 8 gives 160 / 8 + 1 = 21 steps.
                    int steps = radius / 2 / speed + 1;
                    // size is the disc count. Because the arrays are allocated only when null,
                    // their length is fixed by the first frame of the run.
                    int count = size;

                    if (offsets == null) {
                        offsets = new int[count][2];
                    }

                    if (points == null) {
                        points = new int[count][2];
                    }

                    if (angles == null) {
                        angles = new int[count];
                    }

                    int distance;

                    // distance counts speed-length steps away from the centre: it grows from 0
                    // forward and falls from steps in reverse.
                    if (isForward) {
                        distance = frame;
                    } else {
                        distance = steps - frame;
                    }

                    // Points restart at the centre in 8.8 fixed point each frame, so position
                    // depends only on distance, not on earlier frames.
                    for (int i = 0; i < count; i++) {
                        points[i][0] = (width / 2) << 8;
                        points[i][1] = (height / 2) << 8;
                    }

                    int spacing = 360 / count;
                    // Directions turn 30 degrees per frame; disc i faces (i + 1) * spacing minus
                    // that rotation, and adding 360 keeps the value non-negative because rotation
                    // is at most 330.
                    int rotation = frame * 30 % 360;

                    for (int i = 0; i < count; i++) {
                        int angle = ((i + 1) * spacing - rotation + 360) % 360;
                        int reflected;

                        // Unit vector of the direction, in 8.8 fixed point, scaled by the speed
                        if (angle == 0) {
                            offsets[i] = new int[]{speed << 8, 0};
                        } else if (angle == 90) {
                            offsets[i] = new int[]{0, -speed << 8};
                        } else if (angle == 180) {
                            offsets[i] = new int[]{-speed << 8, 0};
                        } else if (angle == 270) {
                            offsets[i] = new int[]{0, speed << 8};
                        } else if (angle > 0 && angle < 90) {

                            // Off-axis angles are folded into 1..89 degrees for the table: sin(90
                            // - a) supplies cos a for x, and y is negated for upward directions
                            // because screen y grows downward.
                            offsets[i] = new int[]{sineLookup(90 - angle, true) * speed,
                                -(sineLookup(angle, true) * speed)};

                        } else if (angle > 90 && angle < 180) {
                            // Second quadrant: reflected is measured from the negative x axis, so
                            // x is negative and y still points up.
                            reflected = 180 - angle;

                            offsets[i] = new int[]{-(sineLookup(90 - reflected, true) * speed),
                                -(sineLookup(reflected, true) * speed)};

                        } else if (angle > 180 && angle < 270) {
                            reflected = angle - 180;

                            offsets[i] = new int[]{-(sineLookup(90 - reflected, true) * speed),
                                sineLookup(reflected, true) * speed};

                        } else if (angle > 270 && angle < 360) {
                            // Fourth quadrant: x is positive and y points down.
                            reflected = 360 - angle;

                            offsets[i] = new int[]{sineLookup(90 - (reflected), true) * speed,
                                sineLookup(reflected, true) * speed};

                        }

                        // Starting the arc sweep / 2 before the direction of travel centres each
                        // wedge on its movement; sweep 180 with 6 discs, 60 degrees apart, makes
                        // neighbouring wedges overlap.
                        angles[i] = ((i + 1) * spacing - rotation + 360 - sweep / 2) % 360;
                    }


                    graphics.setColor(color);
                    graphics.setClip(0, 0, width, height);

                    for (int i = 0; i < count; i++) {
                        // Adding the offset distance times equals multiplying by distance; the
                        // fractional 8.8 bits build up across steps before the >> 8 below.
                        for (int t = 0; t < distance; t++) {
                            points[i][0] += offsets[i][0];
                            points[i][1] += offsets[i][1];
                        }
                    }

                    for (int i = 0; i < count; i++) {

                        // Each disc is a sector of a circle of the chosen radius centred on its
                        // moved point.
                        graphics.fillArc((points[i][0] >> 8) - radius, (points[i][1] >> 8) - radius, radius << 1, radius << 1, angles[i], sweep);
                    }

                    // The arrays are released at completion, so the next type 9 run allocates them
                    // for its own disc count.
                    if (frame < steps) {
                        frame++;
                    } else {
                        frame = 0;
                        offsets = null;
                        points = null;
                        angles = null;
                        status = 1;
                    }
                }

                result = status;
                break;
            }

            /*
             Transition type - 10
             */
            case 10: {
                byte status = -1;

                if (isRunning) {
                    status = 0;
                    graphics.setClip(x, y, width, height);
                    graphics.setColor(color);

                    // Acceleration rises before the step is applied, so each move is 2 pixels
                    // longer than the one before.
                    acceleration += 2;

                    // size picks the split: 0 gives top and bottom halves, 1 gives left and right
                    // halves. Any other value draws nothing and never advances frame, so the run
                    // never completes.
                    switch (size) {
                        case 0:
                            if (isForward) {
                                fillColorRect(graphics, 0, 0, width, height / 2 - frame, color);
                                fillColorRect(graphics, 0, height - (height / 2 - frame), width, height / 2 - frame, color);
                            } else {
                                fillColorRect(graphics, 0, 0, width, frame, color);
                                fillColorRect(graphics, 0, height - frame, width, frame, color);
                            }


                            // Each half spans height / 2 - frame, so frames past the midpoint give
                            // negative heights, which draw nothing, until frame reaches height.
                            if (frame < height) {
                                frame += speed + acceleration;
                            } else {
                                frame = 0;
                                acceleration = 0;
                                status = 1;
                            }

                            break;

                        /**
                         * Vertical
                         */
                        case 1:
                            if (isForward) {
                                fillColorRect(graphics, 0, 0, width / 2 - frame, height, color);
                                fillColorRect(graphics, width - (width / 2 - frame), 0, width / 2 - frame, height, color);
                            } else {
                                fillColorRect(graphics, 0, 0, frame, height, color);
                                fillColorRect(graphics, width - frame, 0, frame, height, color);
                            }

                            // Preset {10,0,10,1,0} on a 240 wide clip: frame goes 0, 12, 26, 42,
                            // 60, 80, 102, 126 as acceleration climbs from 2 to 14, and the draw
                            // at 126 completes and resets acceleration.
                            if (frame < width / 2) {
                                frame += speed + acceleration;
                            } else {
                                frame = 0;
                                acceleration = 0;
                                status = 1;
                            }

                            break;
                    }
                }

                result = status;
                break;
            }
        }

        // Once running is cleared, later calls return -1 until a start method runs again.
        if (isDone(1)) {
            running = false;
        }



        return result;
    }

    /**
     * Draws one frame of a staggered square-grid wipe and returns -1, 0 or 1 like drawFrame. Each
     * square is centred on its cell with side size - (frame - column) * speed forward, or (frame -
     * column) * speed in reverse, so one line of cells after another shrinks or grows.
     */
    private static byte drawGrid(Graphics graphics, int x, int y, int width, int height, int orientation, int size, int speed, int color, boolean isForward, boolean isRunning) {
        byte status = -1;

        if (isRunning) {
            status = 0;

            // The extra column and row cover a partial cell at the far edge. Orientation 1 takes
            // each count from the other axis, and the drawing swaps row and column in x and y to
            // match, so column always indexes the stagger.
            int columns = width / size + 1;
            int rows = height / size + 1;

            if (orientation == 0) {
                columns = width / size + 1;
                rows = height / size + 1;
            } else if (orientation == 1) {
                rows = width / size + 1;
                columns = height / size + 1;
            }


            graphics.setClip(x, y, width, height);

            if (isForward) {
                int half = size / 2;
                for (int column = 0; column < columns; column++) {
                    for (int row = 0; row < rows; row++) {
                        // Columns that frame has not reached get a side larger than size, so they
                        // overlap and keep their area covered.
                        final int cell = size - (frame - column) * speed;


                        if (orientation == 0) {

                            fillColorRect(graphics, x + half + column * size - cell / 2, y + half + row * size - cell / 2,
                                    cell, cell,
                                    color);
                        } else if (orientation == 1) {

                            fillColorRect(graphics, x + half + row * size - cell / 2, y + half + column * size - cell / 2,
                                    cell, cell,
                                    color);
                        }
                    }
                }
            } else {
                // Reverse puts cell 0 at the bottom-right corner and counts back toward the
                // top-left; cells not yet reached have negative sides and draw nothing.
                int startX = width - size / 2;
                int startY = height - size / 2;
                for (int column = 0; column < columns; column++) {
                    int cell = (frame - column) * speed;
                    for (int row = 0; row < rows; row++) {
                        if (orientation == 0) {

                            fillColorRect(graphics, x + startX - column * size - cell / 2, y + startY - row * size - cell / 2, cell, cell, color);
                        } else if (orientation == 1) {

                            fillColorRect(graphics, x + startX - row * size - cell / 2, y + startY - column * size - cell / 2, cell, cell, color);
                        }
                    }
                }
            }



            // Both counts must be passed: preset {5,0,2,30} on 240 by 320 has 9 columns and 11
            // rows, so completion waits for (frame - 11) * 2 >= 30, which is frame 26.
            if ((frame - columns) * speed >= size && (frame - rows) * speed >= size) {
                frame = 0;
                status = 1;
            } else {
                frame++;
            }
        }
        return status;
    }

    // Sine of 0..89 degrees, scaled to 0..255

    private static short sineLookup(int degrees, boolean unused) {
        // Holds 90 entries for indexes 0 to 89; callers pass degrees 1 to 89 here, since 0, 90,
        // 180 and 270 are handled before the lookup. Each entry is the sine scaled so that 255
        // stands for 1.0, matching the 8.8 fixed point of the offsets.
        short table[] = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104,
            108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228,
            230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248,
            249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255};
        // The byte cast leaves 0..89 unchanged, so the result is the entry at that degree; the
        // boolean argument is not read.
        return table[(byte) degrees];
    }

    /**
     * Used by every rectangle-based effect. MIDP setColor ignores the top byte, so alpha bits in
     * color have no effect here, and fillRect draws nothing for a zero or negative width or
     * height.
     */
    public static void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }
}
