import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Actor.java
 *
 * One controllable character or visual effect.
 */
public final class Actor extends AnimatedSprite implements SharedRandom {
    private int kind;
    private boolean active;
    private int index;
    private int spriteIndex;
    private byte mode;
    private int level;
    private boolean movable;
    private String name;
    private String label;
    private byte attackImageA;
    private byte attackImageB;
    private byte attackImageC;
    private byte defendImageA;
    private byte defendImageB;
    private byte defendImageC;
    private int frameCounter;
    private int timer;
    private int state;
    private int previousState;
    private byte stateFlag;
    public int aiInterval = 10;
    byte moveStep;
    boolean flagged;
    int target;
    int depthOffset;

    /**
     * Sets default defence sequences and a step of 4; the argument is not used.
     */
    public final void activate(int unusedValue) {
        this.active = true;
        this.movable = true;
        this.defendImageA = 3;
        this.defendImageB = 2;
        this.defendImageC = 4;
        this.moveStep = 4;
    }

    public Actor() {
        this.kind = 0;
        this.index = 0;
        this.name = null;
        this.label = null;
        this.moveStep = 0;
        this.frameCounter = 0;
        this.mode = 0;
        this.level = 0;
        this.timer = 0;
        this.flagged = false;
        this.active = false;
        this.stateFlag = 0;
        this.state = 0;
        this.previousState = 0;
        this.target = -1;
        this.spriteIndex = 0;
    }

    /**
     * Reads the actor's stats from dataBytes by character index, which must also be valid in both
     * label tables.
     */
    public static Actor createCharacter(int index) {
        Actor actor;
        (actor = new Actor()).kind = 0;
        actor.index = index;
        actor.setResourcePath((new StringBuffer()).append("/").append(GameCanvas.npcNames[actor.index]).toString());
        actor.setImageName((new StringBuffer()).append("/").append(GameCanvas.npcTexts[actor.index]).toString());
        actor.loadSheet(GameCanvas.menuPack);
        actor.loadImageFrom(GameCanvas.menuPack);
        actor.setSequence((byte)0);
        actor.setVisible(true);
        actor.setMirrored(false);
        actor.setPlayMode(1);
        int dataIndex = actor.index;
        actor.mode = readDataByte(dataIndex, 0);
        actor.level = readDataByte(dataIndex, 1);
        actor.moveStep = readDataByte(dataIndex, 3);
        actor.attackImageA = readDataByte(dataIndex, 4);
        actor.attackImageB = readDataByte(dataIndex, 5);
        actor.attackImageC = readDataByte(dataIndex, 6);
        actor.defendImageA = readDataByte(dataIndex, 7);
        actor.defendImageB = readDataByte(dataIndex, 8);
        actor.defendImageC = readDataByte(dataIndex, 9);
        return actor;
    }

    public static Actor createEffect(int spriteIndex) {
        Actor actor;
        (actor = new Actor()).kind = 2;
        actor.spriteIndex = spriteIndex;
        actor.setResourcePath((new StringBuffer()).append("/").append(GameCanvas.jNames[actor.spriteIndex]).toString());
        actor.setImageName((new StringBuffer()).append("/").append(GameCanvas.jTexts[actor.spriteIndex]).toString());
        actor.loadSheet(GameCanvas.fontPack);
        actor.loadImageFrom(GameCanvas.globalResources);
        actor.setVisible(true);
        actor.setPlayMode(1);
        return actor;
    }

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

    public final void update() {
        this.timer = (this.timer + 1) % 1000;
        switch(this.level) {
        case 1:
            // Level 1 actors switch at random to sequence 0 or 1 at the end of a loop, about 30%
            // of the time, then fall through to advance the frame like every other level.
            if(this.isLastFrame() && Math.abs(SharedRandom.random.nextInt() % 100) < 30) {
                this.setSequence((byte)Math.abs(SharedRandom.random.nextInt() % (this.level + 1)));
                this.setPlayMode(1);
                this.resetFrameIndex(0);
            }
        default:
            this.advanceFrame();
        }
    }

    public final int getState() {
        return this.state;
    }

    public final void refreshImage() {
        if((this.kind & 2) != 0) {
            this.loadImageFrom(GameCanvas.globalResources);
        } else {
            this.loadImageFrom(GameCanvas.menuPack);
        }
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Direction 4 reuses the third attack sequence; other values keep the current sequence but
     * still become the state.
     */
    public final void startAttack(int direction) {
        this.stateFlag = 0;
        switch(direction) {
        case 1:
            this.setSequence(this.attackImageA);
            break;
        case 2:
            this.setSequence(this.attackImageB);
            break;
        case 3:
            this.setSequence(this.attackImageC);
            break;
        case 4:
            this.setSequence(this.attackImageC);
        }

        this.previousState = this.state;
        this.state = direction;
        this.setMirrored(this.isFacing(direction));
    }

    public final void repeatAttack() {
        this.startAttack(this.previousState);
    }

    public final void startDefend(int direction) {
        this.stateFlag = 1;
        switch(direction) {
        case 1:
            this.setSequence(this.defendImageA);
            break;
        case 2:
            this.setSequence(this.defendImageB);
            break;
        case 3:
            this.setSequence(this.defendImageC);
            break;
        case 4:
            this.setSequence(this.defendImageC);
        }

        this.previousState = this.state;
        this.state = direction;
        this.setMirrored(this.isFacing(direction));
    }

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

    public final void think(boolean keepMoving, int direction) {
        if(this.movable && this.aiInterval > 0) {
            this.frameCounter++;
            if(this.frameCounter > this.aiInterval) {
                this.frameCounter = 0;
                int newDirection;
                boolean defending = false;
                // Every aiInterval frames it chooses 50/50 between attack and defence; the random
                // sequence draws three numbers per decision, so changing how many are taken
                // changes later results.
                if(Math.abs(SharedRandom.random.nextInt() % 2) == 0) {
                    defending = true;
                }

                // this draw is discarded
                SharedRandom.random.nextInt();
                newDirection = Math.abs(SharedRandom.random.nextInt() % 4) + 1;
                // Keeps the current direction when switching between attack and defence, and picks
                // a new one only when repeating the same stance.
                if(defending) {
                    if(this.stateFlag == 0) {
                        newDirection = this.state;
                    }
                } else if(this.stateFlag == 1) {
                    newDirection = this.state;
                }

                switch(newDirection) {
                case 1:
                case 3:
                    if(defending) {
                        this.startDefend(3);
                    } else {
                        this.startAttack(3);
                    }
                    break;
                case 2:
                case 4:
                    if(defending) {
                        this.startDefend(4);
                    } else {
                        this.startAttack(4);
                    }
                }
            }

            // While defending, the actor either moves or turns the given direction into an attack
            // and restarts the decision timer.
            if(this.stateFlag != 0) {
                if(keepMoving) {
                    this.moveInDirection(direction);
                } else {
                    this.startAttack(direction);
                    this.frameCounter = 0;
                }
            }
        }
    }

    /**
     * Mirroring depends on mode: mode 2 flips when facing direction 3 and mode 1 when facing 4.
     */
    private boolean isFacing(int direction) {
        boolean facing = false;
        switch(direction) {
        case 3:
            if(this.mode == 2) {
                facing = true;
            }
            break;
        case 4:
            if(this.mode == 1) {
                facing = true;
            }
        }

        return facing;
    }

    private static byte readDataByte(int index, int offset) {
        // Each record is 10 bytes after a 2-byte header, so index 3, offset 4 reads byte 36.
        return GameCanvas.npcData[index * 10 + offset + 2];
    }
}
