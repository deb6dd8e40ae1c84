/*
 * Full-screen pause screen: a background thread repaints it every 100 ms, showing a centred pause
 * message and a prompt in the bottom-right corner. A key press hands the display back to the game
 * canvas held in amid and stops the thread. The screen size is fixed at 320 by 240 rather than
 * read from the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PauseCanvas extends Canvas implements Runnable {

    private Font font;
    private int fontHeight;
    private String pauseText;
    private String continueText;
    private int screenWidth;
    private int screenHeight;
    /**
     * Volatile so the repaint thread sees the key handler's write and leaves its loop.
     */
    private volatile boolean exitRequested;

    public PauseCanvas() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        pauseText = "\u6e38\u620f\u6682\u505c\u4e2d...";
        continueText = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed..";
        screenWidth = 320;
        screenHeight = 240;
        exitRequested = false;
        setFullScreenMode(true);
        GameCanvas.timeMillis();
        new Thread(this).start();
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(
                pauseText,
                screenWidth - font.stringWidth(pauseText) >> 1,
                screenHeight - fontHeight >> 1,
                0);
        g.drawString(
                continueText,
                screenWidth - font.stringWidth(continueText),
                screenHeight - fontHeight,
                0);
    }

    public final void run() {
        while (!exitRequested) {
            try {
                Thread.sleep(0x64);
                repaint();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            // This key code is ignored; any other key resumes the game.
            case -1000:
                break;
            default:
                // The flag is cleared first: showing the game calls its showNotify, which would
                // bring this screen back while the flag is still set.
                GameCanvas.battleActive = false;
                Display.getDisplay(amid.instance).setCurrent(amid.gameCanvas);
                exitRequested = true;
                System.out.println("\u4efb\u610f\u952e\u8fd4\u56de\u6e38\u620f\u4e2d");
                break;
        }
    }
}
