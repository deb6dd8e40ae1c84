/*
 * Actor wraps an animated sprite that is either a character built from per-index table data, a
 * scenery effect, or a sprite given a ready image, with kind recording which. Characters read a
 * ten-byte record from npcData that sets mirroring, idle behaviour, step size and six standing and
 * walking sequences for up, down and side. update advances the animation once per call; wander
 * makes the random stance choices, calling startWalking or standFacing to set sequence, facing and
 * mirroring, and moveInDirection to translate by moveStep. All random draws come from the
 * generator in SharedRandom.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Actor.java
 *
 * One controllable character or visual effect.
 */
public final class Actor extends AnimatedSprite implements SharedRandom {
    /**
     * 0 for characters, 2 for effects and 100 for image-built sprites; refreshImage tests only bit
     * 2, so kind 100 (binary 1100100) reloads from npcPack like a character.
     */
    private int kind;
    private boolean active;
    private int index;
    private int spriteIndex;
    /**
     * Read from data byte 0; mirrorsFacing compares it with 1 and 2.
     */
    private byte mirrorMode;
    /**
     * Only value 1 gets extra behaviour in update; it also bounds the random sequence chosen
     * there.
     */
    private int idleMode;
    private boolean movable;
    private String name;
    private String scriptLabel;
    private byte standUpSequence;
    private byte standDownSequence;
    private byte standSideSequence;
    private byte walkUpSequence;
    private byte walkDownSequence;
    private byte walkSideSequence;
    /**
     * Counts wander calls since the last stance decision; reset to 0 on each decision and when a
     * walk is blocked.
     */
    private int wanderTicks;
    /**
     * Incremented once per update and wraps from 999 back to 0.
     */
    private int timer;
    /**
     * Direction as used by moveInDirection: 1 moves up (y decreases), 2 down, 3 left (x
     * decreases), 4 right; 0 until the first stance call.
     */
    private int facing;
    private int previousFacing;
    /**
     * 1 after startWalking, 0 after standFacing; wander only moves the actor while it is 1.
     */
    private byte walking;
    /**
     * wander decides again after more than this many calls, so 10 means every 11th call; 0 or less
     * turns wandering off.
     */
    public int wanderInterval = 10;
    /**
     * Pixels moved per moveInDirection call; characters take it from data byte 3.
     */
    byte moveStep;
    boolean isChest;
    /**
     * -1 until assigned by other code.
     */
    int chestIndex;
    int depthOffset;

    /**
     * Sets default walk sequences and a step of 4; the argument is not used.
     */
    public final void activate(int unusedValue) {
        this.active = true;
        this.movable = true;
        this.walkUpSequence = 3;
        this.walkDownSequence = 2;
        this.walkSideSequence = 4;
        this.moveStep = 4;
    }

    public Actor() {
        this.kind = 0;
        this.index = 0;
        this.name = null;
        this.scriptLabel = null;
        this.moveStep = 0;
        this.wanderTicks = 0;
        this.mirrorMode = 0;
        this.idleMode = 0;
        this.timer = 0;
        this.isChest = false;
        this.active = false;
        this.walking = 0;
        this.facing = 0;
        this.previousFacing = 0;
        this.chestIndex = -1;
        this.spriteIndex = 0;
    }

    /**
     * Reads the actor's stats from npcData by character index, which must also be valid in both
     * label tables.
     */
    public static Actor createCharacter(int index) {
        // The sheet path and image name come from the index's entries in npcNames and npcTexts
        // with a leading slash, both loaded from npcPack.
        Actor actor;
        (actor = new Actor()).kind = 0;
        actor.index = index;
        actor.setResourcePath((new StringBuffer()).append("/").append(GameCanvas.npcNames[actor.index]).toString());
        actor.setImageName((new StringBuffer()).append("/").append(GameCanvas.npcTexts[actor.index]).toString());
        actor.loadSheet(GameCanvas.npcPack);
        actor.loadCachedImage(GameCanvas.npcPack);
        actor.setSequence((byte)0);
        actor.setVisible(true);
        actor.setMirrored(false);
        actor.setPlayMode(1);
        // Each character owns ten bytes starting at npcData element index*10+2; record byte 2 is
        // not read here.
        int dataIndex = actor.index;
        actor.mirrorMode = readDataByte(dataIndex, 0);
        actor.idleMode = readDataByte(dataIndex, 1);
        actor.moveStep = readDataByte(dataIndex, 3);
        actor.standUpSequence = readDataByte(dataIndex, 4);
        actor.standDownSequence = readDataByte(dataIndex, 5);
        actor.standSideSequence = readDataByte(dataIndex, 6);
        actor.walkUpSequence = readDataByte(dataIndex, 7);
        actor.walkDownSequence = readDataByte(dataIndex, 8);
        actor.walkSideSequence = readDataByte(dataIndex, 9);
        return actor;
    }

    /**
     * Effects take their sheet from sceneryPack but their image from globalResources, which is the
     * same pack refreshImage uses for kind 2.
     */
    public static Actor createEffect(int spriteIndex) {
        Actor actor;
        (actor = new Actor()).kind = 2;
        actor.spriteIndex = spriteIndex;
        actor.setResourcePath((new StringBuffer()).append("/").append(GameCanvas.jNames[actor.spriteIndex]).toString());
        actor.setImageName((new StringBuffer()).append("/").append(GameCanvas.jTexts[actor.spriteIndex]).toString());
        actor.loadSheet(GameCanvas.sceneryPack);
        actor.loadCachedImage(GameCanvas.globalResources);
        actor.setVisible(true);
        actor.setPlayMode(1);
        return actor;
    }

    /**
     * The image is assigned directly rather than loaded, so a sheet from anywhere can be shown
     * without a lookup.
     */
    public static Actor createFromImage(ResourcePack pack, String path, Image sheet) {
        Actor actor;
        (actor = new Actor()).kind = 100;
        actor.setResourcePath(path);
        actor.loadSheet(pack);
        actor.image = sheet;
        actor.setVisible(true);
        actor.setSequence((byte)0);
        actor.setPlayMode(1);
        return actor;
    }

    public final int getKind() {
        return this.kind;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isMovable() {
        return this.movable;
    }

    public final void setMovable(boolean movable) {
        this.movable = movable;
    }

    public final void paint(Graphics g, int x, int y) {
        if(!this.isVisible()) {
            return;
        }

        this.paintFrame(g, x, y);
    }

    /**
     * Meant to run once per game frame; every idle mode advances one animation frame per call.
     */
    public final void update() {
        this.timer = (this.timer + 1) % 1000;
        switch(this.idleMode) {
        case 1:
            // Actors of idle mode 1 switch at random to sequence 0 or 1 at the end of a loop, about 30%
            // of the time, then fall through to advance the frame like every other mode.
            if(this.isLastFrame() && Math.abs(SharedRandom.random.nextInt() % 100) < 30) {
                this.setSequence((byte)Math.abs(SharedRandom.random.nextInt() % (this.idleMode + 1)));
                this.setPlayMode(1);
                this.resetFrameIndex(0);
            }
        default:
            this.advanceFrame();
        }
    }

    public final int getFacing() {
        return this.facing;
    }

    public final void refreshImage() {
        if((this.kind & 2) != 0) {
            this.loadCachedImage(GameCanvas.globalResources);
        } else {
            this.loadCachedImage(GameCanvas.npcPack);
        }
    }

    public final void setScriptLabel(String scriptLabel) {
        this.scriptLabel = scriptLabel;
    }

    public final String getScriptLabel() {
        return this.scriptLabel;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Direction 4 reuses the side standing sequence; other values keep the current sequence but
     * still become the facing.
     */
    public final void standFacing(int direction) {
        this.walking = 0;
        switch(direction) {
        case 1:
            this.setSequence(this.standUpSequence);
            break;
        case 2:
            this.setSequence(this.standDownSequence);
            break;
        case 3:
            this.setSequence(this.standSideSequence);
            break;
        case 4:
            this.setSequence(this.standSideSequence);
        }

        // The old facing is saved before being overwritten, so standFacingPrevious called twice in
        // a row returns to the original facing.
        this.previousFacing = this.facing;
        this.facing = direction;
        this.setMirrored(this.mirrorsFacing(direction));
    }

    public final void standFacingPrevious() {
        this.standFacing(this.previousFacing);
    }

    /**
     * Directions 3 and 4 share the side walking sequence and differ only in the mirroring chosen
     * by mirrorsFacing.
     */
    public final void startWalking(int direction) {
        this.walking = 1;
        switch(direction) {
        case 1:
            this.setSequence(this.walkUpSequence);
            break;
        case 2:
            this.setSequence(this.walkDownSequence);
            break;
        case 3:
            this.setSequence(this.walkSideSequence);
            break;
        case 4:
            this.setSequence(this.walkSideSequence);
        }

        this.previousFacing = this.facing;
        this.facing = direction;
        this.setMirrored(this.mirrorsFacing(direction));
    }

    /**
     * Does nothing when the actor is not movable or the direction is outside 1 to 4.
     */
    public final void moveInDirection(int direction) {
        if(!this.movable) {
            return;
        }

        switch(direction) {
        case 1:
            this.translate(0, -this.moveStep);
            break;
        case 2:
            this.translate(0, this.moveStep);
            break;
        case 3:
            this.translate(-this.moveStep, 0);
            break;
        case 4:
            this.translate(this.moveStep, 0);
        }

    }

    /**
     * The caller supplies whether the path ahead is free and which way to move; that direction is
     * used only while walking and can differ from the facing chosen here.
     */
    public final void wander(boolean canMove, int direction) {
        if(this.movable && this.wanderInterval > 0) {
            this.wanderTicks++;
            if(this.wanderTicks > this.wanderInterval) {
                this.wanderTicks = 0;
                int newDirection;
                boolean startsWalking = false;
                // Every wanderInterval frames it chooses 50/50 between walking and standing; the random
                // sequence draws three numbers per decision, so changing how many are taken
                // changes later results.
                if(Math.abs(SharedRandom.random.nextInt() % 2) == 0) {
                    startsWalking = true;
                }

                // this draw is discarded
                SharedRandom.random.nextInt();
                newDirection = Math.abs(SharedRandom.random.nextInt() % 4) + 1;
                // Keeps the current direction when switching between standing and walking, and picks
                // a new one only when repeating the same stance.
                if(startsWalking) {
                    if(this.walking == 0) {
                        newDirection = this.facing;
                    }
                } else if(this.walking == 1) {
                    newDirection = this.facing;
                }

                // Only the sideways directions are ever chosen: a draw of 1 or 3 becomes 3 and 2
                // or 4 becomes 4, so a kept facing of 1 turns to 3. If the kept facing is 0, no
                // case matches and the stance stays as it was.
                switch(newDirection) {
                case 1:
                case 3:
                    if(startsWalking) {
                        this.startWalking(3);
                    } else {
                        this.standFacing(3);
                    }
                    break;
                case 2:
                case 4:
                    if(startsWalking) {
                        this.startWalking(4);
                    } else {
                        this.standFacing(4);
                    }
                }
            }

            // While walking, the actor either moves or stands facing the given direction and
            // restarts the decision timer.
            if(this.walking != 0) {
                if(canMove) {
                    this.moveInDirection(direction);
                } else {
                    this.standFacing(direction);
                    this.wanderTicks = 0;
                }
            }
        }
    }

    /**
     * Mirroring depends on mirrorMode: 2 flips when facing direction 3 and 1 when facing 4.
     */
    private boolean mirrorsFacing(int direction) {
        boolean flips = false;
        switch(direction) {
        case 3:
            if(this.mirrorMode == 2) {
                flips = true;
            }
            break;
        case 4:
            if(this.mirrorMode == 1) {
                flips = true;
            }
        }

        return flips;
    }

    /**
     * For example, index 3 with offset 4 reads npcData[36].
     */
    private static byte readDataByte(int index, int offset) {
        return GameCanvas.npcData[index * 10 + offset + 2];
    }
}
