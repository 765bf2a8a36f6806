// Stand-in for an outside promotion ("more games") service that is not available here.
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Paints a plain page on screen 7 saying the service is not available, and closes it on back,
 * select or a tap, which returns the game to the main menu.
 */
final class Overlay {

    private static int width = 400;
    private static int height = 240;
    // The text given by showMessage, painted above the notice; null when there is none.
    private static String message;

    private Overlay() {
    }

    static void init(MIDlet m, Display d, int w, int h) {
        width = w;
        height = h;
    }

    /** Paints the page into the unrotated image the game gives it. */
    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x202020);
        g.fillRect(0, 0, width, height);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        int line = font.getHeight() + 4;
        int y = height / 2 - 2 * line;
        if (message != null) {
            g.drawString(message, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += line;
        g.drawString("This service is not available here.", width / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += 2 * line;
        g.drawString("Press back or select, or tap the screen,", width / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += line;
        g.drawString("to return to the menu.", width / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Returns true, meaning the page is closed, on back (26), select (25) or a tap. The tap is the
     * one the game sees in this frame, so it is used up here and does not reach the menu.
     */
    static boolean handleKey(int code) {
        return code == 26 || code == 25 || GameCanvas.isTapIn(0, 0, width, height);
    }

    /** Opens the page (the game has just set screen 7) with a text to show. */
    static void showMessage(String text, int mode) {
        message = text;
    }

    static boolean isEntry46Shown() {
        return true;
    }

    static boolean isEntry107Shown() {
        return true;
    }

    /** Opens the page (the game has just set screen 7) with no text of its own. */
    static void launch() {
        message = null;
    }

    static boolean isTouchScreen() {
        return GameCanvas.instance.hasPointerEvents();
    }

    static void onPointerPressed(int x, int y) {
    }

    static void onPointerReleased(int x, int y) {
    }

    static void onPointerDragged(int x, int y) {
    }
}
