import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrap-around tile buffer: the map is pre-rendered into an off-screen image one tile larger than
 * the screen in each axis, and scrolling redraws only the column or row that enters view, with
 * positions taken modulo the buffer size.
 */
public final class TiledScroller {
    private final int bufferWidth;
    private final int bufferHeight;
    private final int bufferColumns;
    private final int bufferRows;
    private final int screenWidth;
    private final int screenHeight;
    private int bufferOriginX;
    private int bufferOriginY;
    private int viewX;
    private int viewY;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private final int margin;
    private Image tileSheet;
    private int[] tileData;
    private byte[][] tileMap;
    private int tileSize;
    private int mapCols;
    private int mapRows;
    private int maxScrollX;
    private int maxScrollY;

    /**
     * The view is width x height pixels with tile-pixel tiles.
     */
    public TiledScroller(int width, int height, int tile) {
        this(width, height, tile, 1);
    }

    private TiledScroller(int screenWidth, int screenHeight, int tileSize, int flags) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.tileSize = tileSize;
        this.margin = this.tileSize;
        int size = 0;

        // Rounds the screen width up to a whole number of tiles; 320 with 16-pixel tiles gives
        // 320, then the margin makes the buffer 336 wide (21 tiles).
        while (size < this.screenWidth) {
            size += this.tileSize;
        }

        this.bufferWidth = this.margin + size;
        size = 0;

        // Same for height: 240 rounds to 240, plus the margin gives a 256-pixel buffer (16 tiles).
        while (size < this.screenHeight) {
            size += this.tileSize;
        }

        this.bufferHeight = this.margin + size;
        this.bufferColumns = this.bufferWidth / this.tileSize;
        this.bufferRows = this.bufferHeight / this.tileSize;
        this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
    }

    /**
     * The map must have at least one row, all rows are taken as map[0].length long, and every cell
     * must hold a tile number of 1 or more, since cell values are read one-based into data.
     */
    public final void setMap(byte[][] map, Image sheet, int[] data) {
        this.tileMap = map;
        this.tileSheet = sheet;
        this.tileData = data;
        this.mapCols = map[0].length;
        this.mapRows = map.length;
        // Largest scroll position that keeps the screen inside the map; a map of 30 columns gives
        // 30*16-320 = 160. A map smaller than the screen makes this negative.
        this.maxScrollX = this.mapCols * this.tileSize - this.screenWidth;
        this.maxScrollY = this.mapRows * this.tileSize - this.screenHeight;

        // Fills the whole buffer from the map's top-left corner, so the map must be at least
        // bufferColumns by bufferRows tiles or the lookup throws.
        for (int row = 0; row < this.bufferRows; row++) {
            for (int col = 0; col < this.bufferColumns; col++) {
                int srcX = this.tileImageX(row, col);
                int srcY = this.tileImageY(row, col);
                int destX = col * this.tileSize;
                int destY = row * this.tileSize;
                int transform = transformForCode(this.tileFlags(row, col));
                this.drawTileRegion(this.bufferGraphics, srcX, srcY, this.tileSize, this.tileSize, destX, destY, transform);
            }
        }
    }

    /**
     * The requested position is stored first so paint follows it; the buffer itself advances at
     * most one tile per axis per call, so large jumps need several calls to catch up.
     */
    public final void scrollTo(int x, int y) {
        try {
            this.viewX = x;
            this.viewY = y;
            // Coordinates are clamped to the map, for paint and for the buffer alike.
            if (x < 0 || y < 0) {
                x = this.viewX = Math.max(x, 0);
                y = this.viewY = Math.max(y, 0);
            }

            if (x > this.maxScrollX) {
                x = this.viewX = this.maxScrollX;
            }

            if (y > this.maxScrollY) {
                y = this.viewY = this.maxScrollY;
            }

            // The buffer wraps around; redraw the column or row that came into view.
            int edge;
            // Only once the target is more than one tile past the buffer's origin is the next
            // column drawn, and the origin advances only when that column exists in the map.
            if (x > this.bufferOriginX + this.margin) {
                // The column just beyond the buffer's right edge in map tiles, e.g. bufferOriginX 32
                // with a 336-wide buffer gives column 23.
                edge = (this.bufferOriginX + this.bufferWidth) / this.tileSize;
                if (edge < this.mapCols) {
                    this.drawColumn(edge, this.firstTileRow(), this.rowsToFill(), this.pixelOffsetX(), this.pixelOffsetY());
                    this.bufferOriginX += this.tileSize;
                }
            }

            // Moving back steps the origin first so the column drawn is the new leftmost one.
            if (x < this.bufferOriginX) {
                this.bufferOriginX -= this.tileSize;
                this.drawColumn(this.firstTileCol(), this.firstTileRow(), this.rowsToFill(), this.pixelOffsetX(), this.pixelOffsetY());
            }

            if (y > this.bufferOriginY + this.margin) {
                edge = (this.bufferOriginY + this.bufferHeight) / this.tileSize;
                if (edge < this.mapRows) {
                    this.drawRow(this.firstTileCol(), edge, this.colsToFill(), this.pixelOffsetX(), this.pixelOffsetY());
                    this.bufferOriginY += this.tileSize;
                }
            }

            if (y < this.bufferOriginY) {
                this.bufferOriginY -= this.tileSize;
                this.drawRow(this.firstTileCol(), this.firstTileRow(), this.colsToFill(), this.pixelOffsetX(), this.pixelOffsetY());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("<CarmackBuffer>");
        }
    }

    /**
     * Draws one map column into the buffer at pixel column offsetX; the first count tiles go from
     * offsetY down to the buffer's bottom and the rest wrap to its top, so the column stays
     * continuous across the seam.
     */
    private void drawColumn(int col, int firstRow, int count, int offsetX, int offsetY) {
        int step;
        int srcX;
        int srcY;
        for (step = 0; step < count; step++) {
            srcX = this.tileImageX(firstRow + step, col);
            srcY = this.tileImageY(firstRow + step, col);
            int destY = step * this.tileSize + offsetY;
            int transform = transformForCode(this.tileFlags(firstRow + step, col));
            this.drawTileRegion(this.bufferGraphics, srcX, srcY, this.tileSize, this.tileSize, offsetX, destY, transform);
        }

        // the remaining rows wrap to the top of the buffer
        for (step = count; step < this.bufferRows; step++) {
            srcX = this.tileImageX(firstRow + step, col);
            srcY = this.tileImageY(firstRow + step, col);
            int destY = (step - count) * this.tileSize;
            int transform = transformForCode(this.tileFlags(firstRow + step, col));
            this.drawTileRegion(this.bufferGraphics, srcX, srcY, this.tileSize, this.tileSize, offsetX, destY, transform);
        }
    }

    /**
     * Horizontal twin of drawColumn: count tiles from offsetX to the right edge, then the rest
     * wrap to the left edge at the same pixel row.
     */
    private void drawRow(int firstCol, int row, int count, int offsetX, int offsetY) {
        int step;
        int srcX;
        int srcY;
        for (step = 0; step < count; step++) {
            srcX = this.tileImageX(row, firstCol + step);
            srcY = this.tileImageY(row, firstCol + step);
            int destX = step * this.tileSize + offsetX;
            int transform = transformForCode(this.tileFlags(row, firstCol + step));
            this.drawTileRegion(this.bufferGraphics, srcX, srcY, this.tileSize, this.tileSize, destX, offsetY, transform);
        }

        // the remaining columns wrap to the left of the buffer
        for (step = count; step < this.bufferColumns; step++) {
            srcX = this.tileImageX(row, firstCol + step);
            srcY = this.tileImageY(row, firstCol + step);
            int destX = (step - count) * this.tileSize;
            int transform = transformForCode(this.tileFlags(row, firstCol + step));
            this.drawTileRegion(this.bufferGraphics, srcX, srcY, this.tileSize, this.tileSize, destX, offsetY, transform);
        }
    }

    /**
     * The buffer is blitted in up to four pieces split at the wrap seam; x and y are ignored and
     * everything lands at the screen origin.
     */
    public final void paint(Graphics g, int x, int y) {
        // With viewX 300 and a 336-wide buffer the seam is at 300, so 36 pixels come from the right
        // part and the remaining 284 from the buffer's left edge.
        int srcX = this.viewX % this.bufferWidth;
        int srcY = this.viewY % this.bufferHeight;
        int rightWidth = this.bufferWidth - srcX;
        int bottomHeight = this.bufferHeight - srcY;
        this.drawClippedRegion(g, this.bufferImage, srcX, srcY, rightWidth, bottomHeight, 0, 0, 0, 0);
        this.drawClippedRegion(g, this.bufferImage, 0, srcY, this.screenWidth - rightWidth, bottomHeight, 0, rightWidth, 0, 0);
        this.drawClippedRegion(g, this.bufferImage, srcX, 0, rightWidth, this.screenHeight - bottomHeight, 0, 0, bottomHeight, 0);
        this.drawClippedRegion(g, this.bufferImage, 0, 0, this.screenWidth - rightWidth, this.screenHeight - bottomHeight, 0, rightWidth, bottomHeight, 0);
    }

    private int firstTileCol() {
        return this.bufferOriginX / this.tileSize;
    }

    private int firstTileRow() {
        return this.bufferOriginY / this.tileSize;
    }

    /**
     * Tiles between the buffer's wrapped top row and its bottom edge, e.g. bufferOriginY 48 in a
     * 256-high buffer gives 13.
     */
    private int rowsToFill() {
        return (this.bufferHeight - this.bufferOriginY % this.bufferHeight) / this.tileSize;
    }

    private int colsToFill() {
        return (this.bufferWidth - this.bufferOriginX % this.bufferWidth) / this.tileSize;
    }

    private int pixelOffsetX() {
        return this.bufferOriginX % this.bufferWidth;
    }

    private int pixelOffsetY() {
        return this.bufferOriginY % this.bufferHeight;
    }

    private void drawTileRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY, int transform) {
        g.drawRegion(this.tileSheet, srcX, srcY, width, height, transform, destX, destY, 0);
    }

    /**
     * Pieces of zero or negative size are skipped, and each piece is capped at the screen size;
     * transform and anchor arguments are not used.
     */
    private void drawClippedRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        if (width > 0 && height > 0) {
            if (width > this.screenWidth) {
                width = this.screenWidth;
            }

            if (height > this.screenHeight) {
                height = this.screenHeight;
            }

            g.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, 0);
        }
    }

    /**
     * tileData holds three ints per tile, its x and y in the sheet and a flags code, indexed by
     * tile number minus one.
     */
    private int tileImageX(int row, int col) {
        int tile = this.tileMap[row][col] - 1;
        return this.tileData[tile * 3];
    }

    private int tileImageY(int row, int col) {
        int tile = this.tileMap[row][col] - 1;
        return this.tileData[tile * 3 + 1];
    }

    private int tileFlags(int row, int col) {
        int tile = this.tileMap[row][col] - 1;
        return this.tileData[tile * 3 + 2];
    }

    /**
     * Maps the flags code to a drawRegion transform constant; unknown codes draw untransformed.
     */
    private static int transformForCode(int code) {
        switch (code) {
            case 0:
                return 0;
            case 1:
                return 6;
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 2;
            case 5:
                return 1;
            default:
                return 0;
        }
    }
}
