import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends GameCanvas implements Runnable {

    private int turnCount;
    private int cursorCol;
    private int cursorRow;
    private byte[] heros;
    private Image back;
    private int mapWidth;
    private int mapHeight;
    private String[] lines;
    private byte[][] stageDataA;
    private int count;
    private int[] pData;
    private static Vector units = new Vector();
    private int ids;
    private boolean loaded;
    private CursorSprite cu2;
    private byte[][] damageTable;
    private byte tileWidth;
    private byte tileHeight;

    /**
     * Handles one cursor step in direction dir (1 up, 2 down, 3 left, 4 right). When the step is
     * blocked, it tries to slide sideways around a corner, then may roll for a random encounter.
     */
    private void moveSelection(int dir) {
        // Cleared here so that canMoveMover can record the index of the unit the cursor bumps into
        // during this step.
        ids = -1;
        cu2.setDirection(dir);
        int x = cu2.getX() + cu2.boxOffsetX;
        int y = cu2.getY() + cu2.boxOffsetY;
        int tile = tileIndexAt(x + cu2.boxWidth / 2, y + cu2.boxHeight / 2);
        int pData2;
        // The message for a tile shows only when the cursor has just entered it. count holds the
        // previous tile, so standing on the same tile does not reshow the message every frame.
        if ((pData2 = findTargetIndex(tile)) != -1
                && count != tile
                && super.screenState == 5) {
            cu2.standStill(dir);
            showMessage(GameCanvas.messageBox, lines[pData2]);
            setState(3);
        }
        count = tile;
        if (canMoveMover(cu2, dir)) {
            cu2.move(dir);
            if (ids == -1 && back != null) {
                back = null;
            }
        } else {
            // Blocked: try to slide sideways around the obstacle.
            int dir0 = dir;
            int cbox = cu2.getX() + cu2.boxOffsetX;
            int cboy = cu2.getY() + cu2.boxOffsetY;
            int boxX = cbox + (cu2.boxWidth >> 1);
            int boxY = cboy + (cu2.boxHeight >> 1);
            int cbox2 = cbox + cu2.boxWidth;
            int cboy2 = cboy + cu2.boxHeight;
            int speed = cu2.speed;

            // Three points are probed one step ahead: the box centre and 16 px to each side of it.
            // An open side slides the cursor that way. When only the centre is open, the cursor is
            // pulled toward the tile centre. When only the middle is blocked, the cursor is pushed
            // away from the tile centre.
            switch (dir0) {
                case 1: // Up
                    // Skips the probes near the map edge (mapWidth << 4 is the map width in
                    // pixels), so the side probes never fall outside the map.
                    if (boxX - 16 <= 0 || cboy - cu2.speed <= 0 || boxX + 16 >= (mapWidth << 4)) {
                        break;
                    }
                    boolean up = isPassable(tileIndexAt(boxX - 16, cboy - cu2.speed));
                    boolean m_p = isPassable(tileIndexAt(boxX, cboy - cu2.speed));
                    boolean up2 = isPassable(tileIndexAt(boxX + 16, cboy - cu2.speed));
                    if (!up && !m_p && !up2) {
                        // fully blocked, no sidestep
                    } else if ((up && !m_p && !up2) || (up && m_p && !up2)) {
                        if (canMoveMover(cu2, 3))
                            cu2.move(3);
                    } else if ((!up && m_p && up2) || (!up && !m_p && up2)) {
                        if (canMoveMover(cu2, 4))
                            cu2.move(4);
                    } else if (!up && m_p && !up2) {
                        // Centre of the 16 px column holding boxX. For example, boxX 37 gives
                        // column 2 and centre 40, so pos is -3, which means left of centre.
                        int half = boxX / 16;
                        int center = (half << 4) + 8;
                        int pos = boxX - center;
                        if (pos < 0) {
                            if (canMoveMover(cu2, 4))
                                cu2.move(4);
                        } else {
                            if (canMoveMover(cu2, 3))
                                cu2.move(3);
                        }
                    } else if (up && !m_p && up2) {
                        int half = boxX / 16;
                        int center = (half << 4) + 8;
                        int pos = boxX - center;
                        if (pos < 0) {
                            if (canMoveMover(cu2, 3))
                                cu2.move(3);
                        } else {
                            if (canMoveMover(cu2, 4))
                                cu2.move(4);
                        }
                    }
                    break;
                case 2: // Down
                    if (boxX - 16 <= 0 || cboy2 + cu2.speed >= (mapHeight << 4) || boxX + 16 >= (mapWidth << 4)) {
                        break;
                    }
                    boolean dn = isPassable(tileIndexAt(boxX - 16, cboy2 + cu2.speed));
                    boolean c_p = isPassable(tileIndexAt(boxX, cboy2 + cu2.speed));
                    boolean dn2 = isPassable(tileIndexAt(boxX + 16, cboy2 + cu2.speed));
                    if (!dn && !c_p && !dn2) {
                        // fully blocked, no sidestep
                    } else if ((dn && !c_p && !dn2) || (dn && c_p && !dn2)) {
                        if (canMoveMover(cu2, 3))
                            cu2.move(3);
                    } else if ((!dn && c_p && dn2) || (!dn && !c_p && dn2)) {
                        if (canMoveMover(cu2, 4))
                            cu2.move(4);
                    } else if (!dn && c_p && !dn2) {
                        int num1_4 = boxX / 16;
                        int num3 = (num1_4 << 4) + 8;
                        int num4 = boxX - num3;
                        if (num4 < 0) {
                            if (canMoveMover(cu2, 4))
                                cu2.move(4);
                        } else {
                            if (canMoveMover(cu2, 3))
                                cu2.move(3);
                        }
                    } else if (dn && !c_p && dn2) {
                        int num1_4 = boxX / 16;
                        int num3 = (num1_4 << 4) + 8;
                        int num4 = boxX - num3;
                        if (num4 < 0) {
                            if (canMoveMover(cu2, 3))
                                cu2.move(3);
                        } else {
                            if (canMoveMover(cu2, 4))
                                cu2.move(4);
                        }
                    }
                    break;
                case 3: // Left
                    if (cbox - cu2.speed <= 0 || boxY - 16 <= 0 || boxY + 16 >= (mapHeight << 4)) {
                        break;
                    }
                    boolean lt = isPassable(tileIndexAt(cbox - cu2.speed, boxY - 16));
                    boolean m_p2 = isPassable(tileIndexAt(cbox - cu2.speed, boxY));
                    boolean lt2 = isPassable(tileIndexAt(cbox - cu2.speed, boxY + 16));
                    if (!lt && !m_p2 && !lt2) {
                        // fully blocked, no sidestep
                    } else if ((lt && !m_p2 && !lt2) || (lt && m_p2 && !lt2)) {
                        if (canMoveMover(cu2, 1))
                            cu2.move(1);
                    } else if ((!lt && m_p2 && lt2) || (!lt && !m_p2 && lt2)) {
                        if (canMoveMover(cu2, 2))
                            cu2.move(2);
                    } else if (!lt && m_p2 && !lt2) {
                        int num4 = boxY / 16;
                        int num6 = (num4 << 4) + 8;
                        int num7 = boxY - num6;
                        if (num7 < 0) {
                            if (canMoveMover(cu2, 2))
                                cu2.move(2);
                        } else {
                            if (canMoveMover(cu2, 1))
                                cu2.move(1);
                        }
                    } else if (lt && !m_p2 && lt2) {
                        int num4 = boxY / 16;
                        int num6 = (num4 << 4) + 8;
                        int num7 = boxY - num6;
                        if (num7 < 0) {
                            if (canMoveMover(cu2, 1))
                                cu2.move(1);
                        } else {
                            if (canMoveMover(cu2, 2))
                                cu2.move(2);
                        }
                    }
                    break;
                case 4: // Right
                    if (boxY - 16 <= 0 || cbox2 + cu2.speed >= (mapWidth << 4) || boxY + 16 >= (mapHeight << 4)) {
                        break;
                    }
                    boolean rt = isPassable(tileIndexAt(cbox2 + cu2.speed, boxY - 16));
                    boolean m_p3 = isPassable(tileIndexAt(cbox2 + cu2.speed, boxY));
                    boolean rt2 = isPassable(tileIndexAt(cbox2 + cu2.speed, boxY + 16));
                    if (!rt && !m_p3 && !rt2) {
                        break;
                    } else if ((rt && !m_p3 && !rt2) || (rt && m_p3 && !rt2)) {
                        if (canMoveMover(cu2, 1))
                            cu2.move(1);
                        break;
                    } else if ((!rt && m_p3 && rt2) || (!rt && !m_p3 && rt2)) {
                        if (canMoveMover(cu2, 2))
                            cu2.move(2);
                        break;
                    } else if (!rt && m_p3 && !rt2) {
                        int num4 = boxY / 16;
                        int num6 = (num4 << 4) + 8;
                        int num7 = boxY - num6;
                        if (num7 < 0) {
                            if (canMoveMover(cu2, 2))
                                cu2.move(2);
                        } else {
                            if (canMoveMover(cu2, 1))
                                cu2.move(1);
                        }
                    } else if (rt && !m_p3 && rt2) {
                        int num4 = boxY / 16;
                        int num6 = (num4 << 4) + 8;
                        int num7 = boxY - num6;
                        if (num7 < 0) {
                            if (canMoveMover(cu2, 1))
                                cu2.move(1);
                        } else {
                            if (canMoveMover(cu2, 2))
                                cu2.move(2);
                        }
                    }
                    break;
            }
            // Writes back the speed read before the sidestep, so the speed after this branch
            // matches the speed before it.
            cu2.speed = (byte) speed;
            // The cursor ran into a unit recorded by canMoveMover. Unless that unit is frozen, the
            // cursor is updated and the unit's walk is stopped.
            if (ids != -1) {
                CursorSprite unit;
                if (!(unit = getUnit(ids)).frozen) {
                    updateCursor(unit);
                    if (unit.isMoving()) {
                        unit.standStill(unit.getDirection());
                    }
                }
                System.gc();
            }
        }
        turnCount++;
        // Random encounter once enough steps have been taken.
        if (loaded && turnCount > cursorCol && cursorRow >= Math.abs(super.random.nextInt() % 100) + 1) {
            try {
                cu2.standStill(dir);
                // Reset before the state check, so the step count restarts even when no battle is
                // started.
                turnCount = 0;
                if (super.screenState != 5) {
                    return;
                }
                startBattle(-1);
                return;
            } catch (Exception e) {
                System.out.println(new StringBuffer("1385+遇敌的时候出错").append(e).toString());
                return;
            }
        }
    }

    /**
     * Tests whether mover can advance one speed step in dir. num1/num2 is the moved collision box,
     * and x2/y2 is the moved sprite origin. Has a side effect: when mover is cu2 and it hits a
     * unit, the unit's index goes into ids.
     */
    private boolean canMoveMover(CursorSprite mover, int dir) {
        int num1 = mover.getX() + mover.boxOffsetX;
        int num2 = mover.getY() + mover.boxOffsetY;
        int x2 = mover.getX();
        int y2 = mover.getY();
        switch (dir) {
            case 1:
                num2 -= mover.speed;
                y2 -= mover.speed;
                break;
            case 2:
                num2 += mover.speed;
                y2 += mover.speed;
                break;
            case 3:
                num1 -= mover.speed;
                x2 -= mover.speed;
                break;
            case 4:
                num1 += mover.speed;
                x2 += mover.speed;
                break;
        }
        // Any position touching or beyond the map edge is refused before any tile is looked up.
        if (x2 <= 0 || y2 <= 0 || x2 + mover.boxWidth / 2 >= (mapWidth << 4) || y2 + mover.boxHeight >= (mapHeight << 4)) {
            return false;
        }
        // Nine points of the moved box are tested: the four corners, the four edge midpoints and
        // the centre.
        if (!isPassable(tileIndexAt(num1 + mover.boxWidth / 2, num2))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1 + mover.boxWidth / 2, num2 + mover.boxHeight))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1, num2 + mover.boxHeight / 2))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1 + mover.boxWidth, num2 + mover.boxHeight / 2))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1, num2))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1 + mover.boxWidth, num2))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1 + mover.boxWidth, num2 + mover.boxHeight))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1, num2 + mover.boxHeight))) {
            return false;
        }
        if (!isPassable(tileIndexAt(num1 + mover.boxWidth / 2, num2 + mover.boxHeight / 2))) {
            return false;
        }
        boolean res = true;
        for (int i = 0; i < units.size(); i++) {
            CursorSprite repair = (CursorSprite) units.elementAt(i);
            if (repair.equals(mover)) {
                continue;
            }
            // Only units for which isOverlapping holds are tested point by point. Every hit blocks
            // the move, whatever branch follows.
            if (isOverlapping((CursorSprite) units.elementAt(i))) {
                CursorSprite unit = (CursorSprite) units.elementAt(i);
                if (unit.containsPoint(num1, num2)) {
                    res = false;
                } else if (unit.containsPoint(num1 + mover.boxWidth, num2)) {
                    res = false;
                } else if (unit.containsPoint(num1, num2 + mover.boxHeight)) {
                    res = false;
                } else if (unit.containsPoint(num1 + mover.boxWidth, num2 + mover.boxHeight)) {
                    res = false;
                } else if (unit.containsPoint(num1 + mover.boxWidth / 2, num2 + mover.boxHeight / 2)) {
                    res = false;
                }
                if (!res) {
                    // A unit of kind 2 blocks without being recorded in ids.
                    if (unit.getKind() == 2) {
                        return false;
                    }
                    if (!mover.equals(cu2) && i == 0 && super.screenState == 5) {
                        return false;
                    }
                    if (mover.equals(cu2)) {
                        // remember which unit the cursor bumped into
                        ids = i;
                        return false;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires tile inside the map and a stage value of at least 1. Stage values are 1-based tile
     * types, and any positive heros entry for the type makes the tile solid.
     */
    private boolean isPassable(int tile) {
        int num1 = tile / mapWidth;
        int num2 = tile % mapWidth;
        num1 = stageDataA[num1][num2] - 1;
        if (heros[num1] > 0) {
            return false;
        }
        return true;
    }

    /**
     * pData and lines are parallel arrays. Returns the first index whose pData entry matches and
     * that has a line, or -1 if none does.
     */
    private int findTargetIndex(int tgtId) {
        for (int i = 0; i < pData.length; i++) {
            if (tgtId == pData[i] && lines[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Row-major tile index. With 16×16 tiles and mapWidth 20, the point (40, 50) is row 3, column
     * 2, giving tile 62. Integer division truncates toward zero, so small negative coordinates map
     * to row or column 0.
     */
    private int tileIndexAt(int px, int py) {
        return (py / tileHeight) * mapWidth + (px / tileWidth);
    }

    private void paintItemList(Graphics g) {
        // The panel is drawn before the null check, so an empty frame still shows when there is no
        // list.
        drawPanel(g, super.listX, super.listY, 120, 160, 0);
        fillPanel(g, 116, super.listX + 1, 150, 100, getPanelColors(9));
        byte k;
        if (super.listIds == null) {
            return;
        }

        for (int i = super.topIndex; i < super.topIndex + super.visibleRows; i++) {
            if (i < super.listSize) {
                // highlight of the selected row
                if (i == super.selectedRow) {
                    // The selected row is drawn as two half-height gradient bands whose colours
                    // mirror each other.
                    drawGradientRect(g, 5848857, 15966997,
                                     super.listX + 2,
                                     super.listY + (i - super.topIndex) * super.listRowHeight + 1,
                                     115,
                                     (super.listRowHeight >> 1) - 2);
                    drawGradientRect(g, 15966997, 3681308,
                                     super.listX + 2,
                                     super.listY + (i - super.topIndex) * super.listRowHeight + (super.listRowHeight >> 1),
                                     115,
                                     (super.listRowHeight >> 1) - 2);
                }
                // listIds entries index row selectedIndex of damageTable, and the value found
                // there indexes skillNames.
                k = damageTable[super.selectedIndex][super.listIds[i]];
                drawWrappedText(g, skillNames[k], 110,
                                super.listX,
                                super.listY + (i - super.topIndex) * super.listRowHeight + 5,
                                16777215);
            }
        }
        // selectedRow must be a valid index into listIds, even when it lies outside the visible
        // rows.
        k = damageTable[super.selectedIndex][super.listIds[super.selectedRow]];
        // scroll the description of the selected entry upward
        int b = super.animFrame / 3;
        int scroll = b % 60;
        g.setClip(super.listX + 3, 153, 120, 28);
        drawWrappedText(g, skillTexts[k], 110,
                        super.listX + 6, 180 - scroll, 16777215);
        // Restores the full 320×240 clip for later drawing.
        g.setClip(0, 0, 320, 240);
        advanceAnim();
    }
}
