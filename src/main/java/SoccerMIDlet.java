/*
 * Starts the application, restores sound, vibration and RC settings from a store, and shows a new
 * SoccerScreen on each start. It also provides shared drawing helpers: image loading, outlined
 * system-font text, a framed menu box, and bitmap text drawn from four glyph sets. loadImages must
 * run before any bitmap-text call, because the glyph images, frame sizes and lookup tables it
 * fills are read by getTextWidth, drawGlyph and the drawText methods. Each glyph set maps a
 * character to a group, meaning which image, and an offset, meaning which frame in that image.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet class
 */
public class SoccerMIDlet
        extends MIDlet implements Runnable {

    /**
     * Set in the constructor and used by Formation to load resources, so it is null until the
     * MIDlet is built.
     */
    public static SoccerMIDlet instance;
    /**
     * Opened on the store named Soccer and used to read settings. soundPlayer is a separate
     * SoundStore built with the no-argument constructor.
     */
    public static SoundStore recordStore;
    public static SoundStore soundPlayer;
    private boolean isRunning;
    /**
     * All six tables are indexed by glyph set 0 to 3. images[set][group] is one sheet,
     * frameWidths[set][group] is its frame width, and frameHeights[set] is the height taken from
     * group 0. For each character position in charSets[set], charGroups and charOffsets give its
     * sheet and frame.
     */
    private static Image[][] images;
    private static int[][] frameWidths;
    private static int[] frameHeights;
    private static String[] charSets;
    private static byte[][] charGroups;
    private static byte[][] charOffsets;

    /**
     * SOUND and VIBRATION default to on when absent. RC defaults to off and turns on for any
     * stored value other than false. The settings are read before the sound player is built and
     * the thread started.
     */
    public SoccerMIDlet() {
        instance = this;
        SoccerMIDlet.recordStore = SoundStore.open("Soccer");
        String value = SoccerMIDlet.recordStore.getValue("SOUND");
        SoundStore.soundEnabled = value == null || value.equals("true");
        value = SoccerMIDlet.recordStore.getValue("VIBRATION");
        SoundStore.vibrationEnabled = value == null || value.equals("true");
        value = SoccerMIDlet.recordStore.getValue("RC");
        SoundStore.rcEnabled = value != null && !value.equals("false");
        SoccerMIDlet.soundPlayer = new SoundStore();
        this.isRunning = true;
        new Thread(this).start();
    }

    public void startApp() throws MIDletStateChangeException {
        // This runs again on every resume from pause, so each resume installs a new SoccerScreen.
        Display.getDisplay(instance).setCurrent(new SoccerScreen(true));
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Clearing isRunning lets the run loop end within one five-second sleep.
     */
    public void quit() {
        this.isRunning = false;
        this.destroyApp(false);
        this.notifyDestroyed();
    }

    /**
     * Timeout -2 is Alert.FOREVER, so the alert stays until dismissed and replaces whatever is on
     * the display.
     */
    public static void showFatalError(String message) {
        System.gc();
        Alert alert = new Alert("Fatal Error!", new StringBuffer().append(message).append("\nPlease report to examplesoft").toString(),
                null, AlertType.ERROR);
        alert.setTimeout(-2);
        Display.getDisplay(instance).setCurrent(alert);
    }

    /**
     * Only sleeps in five-second steps until quit clears isRunning, and ignores interrupts.
     */
    public void run() {
        while (this.isRunning) {
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
            }
        }
    }

    public static void loadImages() {
        // Runs once, since a non-null images array means every table has been filled.
        if (images == null) {
            int imageCount = 4;
            images = new Image[imageCount][];
            frameWidths = new int[imageCount][];
            frameHeights = new int[imageCount];
            charSets = new String[imageCount];
            charGroups = new byte[imageCount][];
            charOffsets = new byte[imageCount][];
            images[0] = new Image[3];
            images[0][0] = loadImage("/atoz.png");
            images[0][1] = loadImage("/mw.png");
            images[0][2] = loadImage("/0to9.png");
            frameWidths[0] = new int[3];
            // atoz.png holds 27 frames: the 24 letters other than m and w, plus three marks. m and
            // w come from mw.png and the digits from 0to9.png. For example, m is at index 27 of
            // charSets[0], giving group 1 offset 0, and 5 is at index 34, giving group 2 offset 5.
            frameWidths[0][0] = images[0][0].getWidth() / 27;
            frameWidths[0][1] = images[0][1].getWidth() / 2;
            frameWidths[0][2] = images[0][2].getWidth() / 10;
            frameHeights[0] = images[0][0].getHeight();
            charSets[0] = "abcdefghijklnopqrstuvxyz:.-mw0123456789";
            charGroups[0] = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 1, 1, 2,
                2, 2, 2, 2, 2, 2, 2, 2, 2
            };
            charOffsets[0] = new byte[]{
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                20, 21, 22, 23, 24, 25, 26, 0, 1, 0,
                1, 2, 3, 4, 5, 6, 7, 8, 9
            };
            images[1] = new Image[2];
            images[1][0] = loadImage("/batoz.png");
            images[1][1] = loadImage("/bmw.png");
            frameWidths[1] = new int[2];
            frameWidths[1][0] = images[1][0].getWidth() / 24;
            frameWidths[1][1] = images[1][1].getWidth() / 2;
            frameHeights[1] = images[1][0].getHeight();
            charSets[1] = "abcdefghijklnopqrstuvxyzmw";
            charGroups[1] = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 1, 1
            };
            charOffsets[1] = new byte[]{
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                20, 21, 22, 23, 0, 1
            };
            // Set 2 spreads its characters over seven sheets with different frame counts. For
            // example, 7 is at index 5, giving group 4 offset 1, the second of c10.png's two
            // frames.
            images[2] = new Image[7];
            images[2][0] = loadImage("/c6.png");
            images[2][1] = loadImage("/c7.png");
            images[2][2] = loadImage("/c8.png");
            images[2][3] = loadImage("/c9.png");
            images[2][4] = loadImage("/c10.png");
            images[2][5] = loadImage("/c11.png");
            images[2][6] = loadImage("/c12.png");
            frameWidths[2] = new int[7];
            frameWidths[2][0] = images[2][0].getWidth();
            frameWidths[2][1] = images[2][1].getWidth();
            frameWidths[2][2] = images[2][2].getWidth();
            frameWidths[2][3] = images[2][3].getWidth();
            frameWidths[2][4] = images[2][4].getWidth() / 2;
            frameWidths[2][5] = images[2][5].getWidth() / 4;
            frameWidths[2][6] = images[2][6].getWidth() / 2;
            frameHeights[2] = images[2][0].getHeight();
            charSets[2] = ":1-357268904";
            charGroups[2] = new byte[]{
                0, 1, 2, 3, 4, 4, 5, 5, 5, 5,
                6, 6
            };
            charOffsets[2] = new byte[]{
                0, 0, 0, 0, 0, 1, 0, 1, 2, 3,
                0, 1
            };
            images[3] = new Image[5];
            images[3][0] = loadImage("/d5.png");
            images[3][1] = loadImage("/d9.png");
            images[3][2] = loadImage("/d10.png");
            images[3][3] = loadImage("/d11.png");
            images[3][4] = loadImage("/d13.png");
            frameWidths[3] = new int[5];
            frameWidths[3][0] = images[3][0].getWidth();
            frameWidths[3][1] = images[3][1].getWidth() / 6;
            frameWidths[3][2] = images[3][2].getWidth() / 16;
            frameWidths[3][3] = images[3][3].getWidth();
            frameWidths[3][4] = images[3][4].getWidth() / 2;
            frameHeights[3] = images[3][0].getHeight();
            // In set 3, b is at index 8, giving group 2 offset 1, one of the 16 frames of d10.png.
            charSets[3] = "icfjkltabdeghnopqrsuvyzxmw";
            charGroups[3] = new byte[]{
                0, 1, 1, 1, 1, 1, 1, 2, 2, 2,
                2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                2, 2, 2, 3, 4, 4
            };
            charOffsets[3] = new byte[]{
                0, 0, 1, 2, 3, 4, 5, 0, 1, 2,
                3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                13, 14, 15, 0, 0, 1
            };
        }
    }

    /**
     * Returns null, after printing the trace, when createImage throws.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the text at all eight one-pixel neighbours in outlineColor, then once at (x, y) in
     * fillColor. The fill is drawn last so it sits on top of the outline.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Lookup is case-insensitive because the character is lowercased and every charSets string
     * holds lowercase letters. -1 means the character is not in the set.
     */
    private static int findCharGroup(String character, byte set) {
        int index = charSets[set].indexOf(character.toLowerCase());
        if (index == -1) {
            return -1;
        }
        return charGroups[set][index];
    }

    private static int findCharOffset(String character, byte set) {
        int index = charSets[set].indexOf(character.toLowerCase());
        if (index == -1) {
            return -1;
        }
        return charOffsets[set][index];
    }

    /**
     * Each character adds its group's frame width plus one pixel of gap, and the final gap is
     * removed. For example, two set-0 letters of width 5 give 6 + 6 - 1 = 11. Unknown characters
     * count as group 0's width, matching drawGlyph's advance, and an empty string returns -1.
     */
    public static int getTextWidth(String text, byte set) {
        int width = 0;
        for (byte i = 0; i < text.length(); i++) {
            String character = text.substring(i, i + 1);
            int group = findCharGroup(character, set);
            if (group < 0 || group >= frameWidths[set].length) {
                group = 0;
            }
            width += 1 + frameWidths[set][group];
        }
        return width - 1;
    }

    public static int getFrameHeight(byte set) {
        return frameHeights[set];
    }

    /**
     * The clip shows one frame, and the sheet is shifted left by offset times width so that frame
     * lands at x. The return value is the advance, which is frame width plus one gap. An unknown
     * character draws nothing but still advances by group 0's width plus one. The clip is left
     * set.
     */
    public static int drawGlyph(Graphics graphics, String character, byte set, int x, int y) {
        int group = findCharGroup(character, set);
        if (group < 0 || group >= frameWidths[set].length) {
            return 1 + frameWidths[set][0];
        }
        int width = frameWidths[set][group];
        graphics.setClip(x, y, width, frameHeights[set]);
        graphics.drawImage(images[set][group], x - findCharOffset(character, set) * width, y, 20);
        return width + 1;
    }

    /**
     * Anchor 4 (LEFT) draws glyph by glyph from x. Anchors 8 (RIGHT) and 1 (HCENTER) shift x back
     * by the full or half text width and recurse with 4. Any other anchor draws nothing, and this
     * version never resets the clip.
     */
    public static void drawText(Graphics graphics, String text, byte set, int x, int y, int anchor) {
        if (anchor == 4) {
            for (int i = 0; i < text.length(); i++) {
                String character = text.substring(i, i + 1);
                x += drawGlyph(graphics, character, set, x, y);
            }
        } else if (anchor == 8) {
            drawText(graphics, text, set, x - getTextWidth(text, set), y, 4);
        } else if (anchor == 1) {
            drawText(graphics, text, set, x - getTextWidth(text, set) / 2, y, 4);
        }
    }

    /**
     * Draws glyph set 0 with its one-pixel gaps, then resets the clip.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        drawTextSpaced(graphics, text, (byte)0, x, y, anchor, true);
    }

    /**
     * With spaced false, each advance drops its gap and the width drops its length - 1 gaps, so
     * glyphs touch: two width-5 glyphs span 10 instead of 11. The clip is reset when each call
     * returns.
     */
    public static void drawTextSpaced(Graphics graphics, String text, byte set, int x, int y, int anchor, boolean spaced) {
        if (anchor == 4) {
            for (int i = 0; i < text.length(); i++) {
                String character = text.substring(i, i + 1);
                x += drawGlyph(graphics, character, set, x, y) - (spaced ? 0 : 1);
            }
        } else if (anchor == 8) {
            drawTextSpaced(graphics, text, set, x - (getTextWidth(text, set) - (spaced ? 0 : text.length() - 1)), y, 4, spaced);
        } else if (anchor == 1) {
            drawTextSpaced(graphics, text, set, x - (getTextWidth(text, set) - (spaced ? 0 : text.length() - 1)) / 2, y, 4, spaced);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Font 64, 1, 8 is FACE_PROPORTIONAL, STYLE_BOLD, SIZE_SMALL. The box is one font line per
     * item plus 6 pixels tall, drawn as nested fills and an outline around a light inner panel.
     * Items start at y + 3, one line apart, at x 5. The caller's font is restored and the clip
     * reset.
     */
    public static void drawMenu(Graphics graphics, String[] items, int y) {
        Font font = Font.getFont(64, 1, 8);
        Font previousFont = graphics.getFont();
        graphics.setFont(font);
        int x = 1;
        int width = 172;
        int height = items.length * font.getHeight() + 6;
        graphics.setColor(204, 135, 73);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        graphics.setColor(141, 84, 31);
        graphics.drawRect(x + 1, y + 1, width - 1, height - 2);
        graphics.setColor(252, 252, 216);
        graphics.fillRect(x + 3, y + 3, width - 5, height - 6);
        graphics.setColor(0);
        for (byte i = 0; i < items.length; i++) {
            graphics.drawString(items[i], x + 4, y + 3 + i * font.getHeight(), 20);
        }
        graphics.setFont(previousFont);
        graphics.setClip(0, 0, 176, 208);
    }
}
