/*
 * MIDlet entry point: the first startApp builds a BattleCanvas and starts its thread, and later
 * calls only show the shared gameCanvas, creating it if absent. instance and gameCanvas are static
 * so other screens, such as the pause screen, can switch the display back; quit clears both after
 * notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class amid extends MIDlet {
    static BattleCanvas gameCanvas;
    static amid instance;
    public static int launchCount = 0;

    protected void destroyApp(boolean unconditional) {}

    protected void pauseApp() {}

    protected void startApp() {
        if (launchCount == 0) {
            new BattleCanvas(this).startThread();
            launchCount++;
        } else {
            showGameScreen();
        }
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        gameCanvas = null;
        instance = null;
    }

    public void registerInstance() {
        instance = this;
    }

    public void showGameScreen () {
        if (gameCanvas == null) gameCanvas = new BattleCanvas(this);
        if (gameCanvas != null) Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void initInstance() {
        this.registerInstance();
    }

    public void showScreen() {
        this.showGameScreen();
    }
}
