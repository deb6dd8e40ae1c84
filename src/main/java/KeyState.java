/*
 * KeyState.java
 *
 * Static keyboard action latches.
 */
public final class KeyState implements RandomHolder {
    /**
     * Bits of keys that are currently down, set on key down and cleared on key up.
     */
    private static int heldKeys = 0;
    /**
     * Press and release bits gathered since the last latchFrame.
     */
    private static int pendingPressed = 0;
    private static int pendingReleased = 0;
    /**
     * Frame snapshots read by isHeld, isPressed and isReleased.
     */
    private static int heldSnapshot = 0;
    private static int pressedSnapshot = 0;
    private static int releasedSnapshot = 0;
    /**
     * While false, every key event clears the live and pending bits instead of recording them.
     */
    public static boolean enabled = true;

    /**
     * Each recognised key code maps to one bit, and several codes can share a bit; unknown codes
     * give 0, so events for them change nothing.
     */
    private static final int keyToMask(int keyCode) {
        switch(keyCode) {
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -20:
            case -5:
            case 20:
                return 262144;
            case -4:
            case 5:
                return 32768;
            case -3:
            case 2:
                return 16384;
            case -2:
            case 6:
                return 8192;
            case -1:
            case 1:
                return 4096;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * The snapshots are left alone, so queries keep answering for the last latched frame.
     */
    public static final void clearPending() {
        heldKeys = 0;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    /**
     * Call once per frame before querying. A key pressed and released within one frame reports
     * both pressed and released, while isHeld reflects its state at latch time.
     */
    public static final void latchFrame() {
        pressedSnapshot = pendingPressed;
        heldSnapshot = heldKeys;
        releasedSnapshot = pendingReleased;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    /**
     * The mask can combine several bits; the result is true if any of them is set.
     */
    public static final boolean isPressed(int mask) {
        return (pressedSnapshot & mask) != 0;
    }

    public static final boolean isReleased(int mask) {
        return (releasedSnapshot & mask) != 0;
    }

    public static final boolean isHeld(int mask) {
        return (heldSnapshot & mask) != 0;
    }

    public static final void onKeyDown(int keyCode) {
        if (!enabled) {
            clearPending();
        } else {
            int mask = keyToMask(keyCode);
            pendingPressed |= mask;
            heldKeys |= mask;
        }
    }

    public static final void onKeyUp(int keyCode) {
        if (!enabled) {
            clearPending();
        } else {
            int mask = keyToMask(keyCode);
            pendingReleased |= mask;
            heldKeys &= ~mask;
        }
    }
}
