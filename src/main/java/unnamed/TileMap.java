/*
 * Scrolls a tile map through an off-screen buffer one tile larger than the view on each axis, used
 * as a ring. draw fills it whole; each scroll that crosses a tile boundary repaints only the newly
 * exposed column or row at the wrapping offset, and paint draws the buffer shifted by that offset
 * plus the sub-tile pixels. Tile indices from loadTiles pick images from a vertical strip, and
 * negative rows wrap into a 24-row band.
 */
package unnamed;

public final class TileMap {

    private short tileWidth;
    private short tileHeight;
    private short viewCols;
    private short viewRows;
    private short viewPixelWidth;
    private short viewPixelHeight;
    /**
     * Tiles per stored row: the map width, or the view width when the map is narrower.
     */
    private short rowStride;
    private int tileCount;
    private short mapCols;
    private short mapRows;
    private short mapPixelWidth;
    private short mapPixelHeight;
    /**
     * cellX/cellY are the tile at the view's top-left, subX/subY the pixel offset inside it, and
     * offsetX/offsetY where that tile sits in the ring buffer.
     */
    private int cellX;
    private int cellY;
    private int subX;
    private int subY;
    private int speedX;
    private int speedY;
    /**
     * True when the map fits the view on that axis; that axis then never scrolls and the buffer
     * takes the map's size.
     */
    private boolean fitsWidth;
    private boolean fitsHeight;
    public CachedImage tileSheet;
    public short[] tileIndices;
    private CachedImage buffer;
    private GfxContext gfx;
    public BaseGameCanvas owner;
    private int offsetX;
    private int offsetY;

    private void setPosition(int col, int row) {
        cellX = col;
        cellY = row;
        subX = 0;
        subY = 0;
        offsetX = 0;
        offsetY = 0;
    }

    public final void loadTiles(DataReader reader) {
    	for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
            	// tile values are stored as little-endian 16-bit numbers
            	int value = (reader.readByte() & 0xFF) | ((reader.readByte() & 0xFF) << 8);
                tileIndices[tileIndex(col, row)] = (short)value;
            }
        }

        // Starts at the left edge near the bottom of the map; e.g. 100 rows of 8-pixel tiles give
        // (800-220)/8-1 = 71. Offsets reset to 0, so draw must follow to refill the buffer.
        setPosition(0, (mapPixelHeight - 220) / 8 - 1);
    }

    public TileMap(BaseGameCanvas game, short tileWidth_, short tileHeight_,
                   short viewWidth, short viewHeight, short mapWidth, short mapHeight,
                   int scrollSpeedX, int scrollSpeedY) {
        
        short stride = mapWidth;
        int rows = mapHeight;

        owner = game;
        tileSheet = null;
        tileWidth = tileWidth_;
        tileHeight = tileHeight_;
        speedX = scrollSpeedX;
        speedY = scrollSpeedY;
        fitsWidth = false;
        fitsHeight = false;
        if(viewWidth >= mapWidth)
        {
            fitsWidth = true;
            stride = viewWidth;
        }
        if(viewHeight >= mapHeight)
        {
            fitsHeight = true;
            rows = viewHeight + 1;
        }
        viewCols = (short)(viewWidth + 1);
        viewRows = (short)(viewHeight + 1);
        mapCols = mapWidth;
        mapRows = mapHeight;
        viewPixelWidth = (short)(viewCols * tileWidth);
        viewPixelHeight = (short)(viewRows * tileHeight);
        mapPixelWidth = (short)(mapCols * tileWidth);
        mapPixelHeight = (short)(mapRows * tileHeight);
        rowStride = stride;
        tileCount = rowStride * rows;
        int bufferWidth = viewPixelWidth;
        if(fitsWidth)
            bufferWidth = mapPixelWidth;
        int bufferHeight = viewPixelHeight;
        if(fitsHeight)
            bufferHeight = mapPixelHeight;
        tileIndices = new short[tileCount];
        buffer = game.createBlankImage(bufferWidth, bufferHeight);
        gfx = buffer.graphics;
    }

    private int tileIndex(int col, int row) {
        // negative rows wrap around a band of 24 rows
        if (row < 0)
            row = (24 - (-row) % 24) % 24;
		// Example: rows -1 and -25 both become 23, so scrolling above the top repeats rows 0 to
		// 23; the flat index is then clamped into the array.
		col += row * rowStride;
		if (col < 0)
	            col = 0;
		if (col >= tileCount)
			col = tileCount - 1;
		return col;
    }

    /**
     * Start offset of a row with the same wrap, capped at mapRows rows; the scroll code uses it
     * both for a row's start and as a count of rows.
     */
    private int rowOffset(int row) {
    	if (row < 0)
            row = (24 - (-row) % 24) % 24;
    	
        if (row < mapRows)
            return row * rowStride;
        else
            return mapRows * rowStride;
    }

    /**
     * Puts view tile (col,row) at (col*tileWidth, row*tileHeight), which lines up with paint only
     * while offsetX and offsetY are 0, as after setPosition. Cells past the map's edge are clipped
     * but not drawn.
     */
    public final void draw() {
        int cols = viewCols;
        int rows = viewRows;
        if (fitsWidth)
            cols = mapCols + 1;
      
      if (fitsHeight)
         rows = mapRows;
      for (int row = 0; row < rows; row++) {
    	  for (int col = 0; col < cols; col++) {
         int px = col * tileWidth;
         int py = row * tileHeight;
            gfx.setClipRect(px, py, tileWidth, tileHeight);
            if (col + cellX < mapCols && row + cellY < mapRows) {
            int i = tileIndex(col + cellX, row + cellY);
            // the tile sheet is a vertical strip shifted by 8 pixels per tile index
            gfx.drawImage(tileSheet, px, py - (tileIndices[i] << 3));
            }
         }
      }
    }

    public final int getPixelX() {
        return cellX * tileWidth + subX;
    }

    public final int getPixelY() {
        return cellY * tileHeight + subY;
    }

    public final void scrollLeft() {
        if (fitsWidth)
            return;
        int oldCellX = cellX;
        subX -= speedX;
        if (subX < 0) {
            subX += tileWidth;
            cellX--;
            if (cellX < 0) {
                cellX = 0;
                subX = 0;
            }
        }
        if (oldCellX != cellX) {
            // The ring slot one tile before the old left column, wrapping to the last slot, takes
            // the new left column, painted top to bottom with y wrapping at the buffer height.
            offsetX -= tileWidth;
            if (offsetX < 0)
                offsetX = viewPixelWidth - tileWidth;

            int x = offsetX;
            int y = offsetY;
            int index = tileIndex(cellX, cellY);
            int end = index + rowOffset(viewRows);
            int max = 24 * rowStride;
            if (fitsHeight)
                end = index + rowOffset(mapRows);
            // Steps one stored row per tile; while cellY is negative, indices past 24 rows are
            // pulled back into the band.
            for (; index < end; index += rowStride) {
            gfx.setClipRect(x, y, tileWidth, tileHeight);
           int q=index;
            if (cellY < 0)
                if(q>max) q-=max;
            int clipY = y - (tileIndices[q] << 3);
            gfx.drawImage(tileSheet, x, clipY);
            y += tileHeight;
            if (y >= viewPixelHeight)
               y = 0;
            }
        }
    }

    public final void scrollRight() {
        if (fitsWidth)
            return;
        int oldCellX = cellX;
        subX += speedX;
        if (subX > tileWidth) {
            subX -= tileWidth;
            cellX++;
            if (cellX > mapCols - viewCols) {
                cellX = mapCols - viewCols;
                subX = tileWidth;
            }
        }
        if (oldCellX != cellX) {
            int x = offsetX;
            int y = offsetY;
            // The new right column, cellX+viewCols-1, goes into the slot of the column that just
            // left, then offsetX moves past it; e.g. offsetX 0 and cellX 0 to 1 put column
            // viewCols at buffer x 0 and make offsetX tileWidth.
            int index = (cellX + viewCols - 1) + rowOffset(cellY);
            int end = index + rowOffset(viewRows);
            int max = 24 * rowStride;
            if (fitsHeight)
                end = index + rowOffset(mapRows);
            for (; index < end; index += rowStride) {
                gfx.setClipRect(x, y, tileWidth, tileHeight);
               int q=index;
                if (cellY < 0)
                    if(q>max) q-=max;
                int clipY = y - (tileIndices[q] << 3);
                gfx.drawImage(tileSheet, x, clipY);
                y += tileHeight;
                if (y >= viewPixelHeight)
                    y = 0;
            }

            offsetX += tileWidth;
            if (offsetX >= viewPixelWidth)
                offsetX = 0;
        }
    }

    public final void scrollUp() {
        if (fitsHeight)
            return;
        int oldCellY = cellY;
        // cellY has no lower bound, so scrolling up continues into negative rows, which the index
        // helpers wrap.
        subY -= speedY;
        if (subY < 0) {
            subY += tileHeight;
            cellY--;
        }
        if (oldCellY != cellY) {
            offsetY -= tileHeight;
            if (offsetY < 0)
                offsetY = viewPixelHeight - tileHeight;
            int x = offsetX;
            int y = offsetY;
            int index = tileIndex(cellX, cellY);
            int end = index + viewCols;
            if (fitsWidth)
                end = index + mapCols + 1;
            // Paints the new top row left to right into the slot above the old one, wrapping x at
            // the buffer width.
            for (; index < end; index++) {
                gfx.setClipRect(x, y, tileWidth, tileHeight);
                int clipY = y - (tileIndices[index] << 3);
                gfx.drawImage(tileSheet, x, clipY);
                x += tileWidth;
                if (x >= viewPixelWidth)
                    x = 0;
            }

        }
    }

    public final boolean canScrollLeft() {
        return subX > 0 || cellX > 0;
    }

    public final boolean canScrollRight() {
        return subX < tileWidth || cellX < mapCols - viewCols;
    }

    public final void paint(GfxContext g) {
        g.setClipRect(0, 0, 176, 220);
        
        // the buffer wraps around, so it is drawn four times to cover the screen
        int left = 0 - (offsetX + subX);
        int right = left + viewPixelWidth;
        int top = 0 - (offsetY + subY);
        int bottom = top + viewPixelHeight;
        g.drawImage(buffer, left, top);
        g.drawImage(buffer, right, top);
        g.drawImage(buffer, left, bottom);
        g.drawImage(buffer, right, bottom);
    }
}
