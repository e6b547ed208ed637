/*
 * Loads sprite sheets from a shared packed resource and draws single frames from them onto the
 * screen. loadFrame reads a frame table and a row table out of GameScreen.packData, starting at
 * GameScreen.entryOffsets, then loads the sheet image. drawFrame picks one of two placement rules
 * and clips the image so only one frame shows. A static pool holds one Sprite per id in a range;
 * initPool must run before loadSprite or getSprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
    // 6 bytes per frame: width, height, x anchor, y anchor, image x offset (high, low)
    byte[] frameData = null;
    /**
     * Holds 4 bytes per row entry, stored in order across all rows.
     */
    byte[] rowData;
    /**
     * Holds pairs per row: the entry count, then the index of the row's first entry in rowData.
     */
    short[] rowIndex;
    static Sprite[] pool = null;
    static int poolCount = 0;
    static int poolBase = 0;

    Image image = null;
    int frame = -1;

    boolean loadFrame(int index) {
        this.frame = index;
        int baseOffset = GameScreen.entryOffsets[index];
        // Reads the frame count as two little-endian bytes, so bytes 3 and 1 give 3 + 256 = 259.
        short frameCount = (short) ((GameScreen.packData[baseOffset] & 255) + ((GameScreen.packData[baseOffset + 1] & 255) * 256));
        int pos = baseOffset + 2;
        this.frameData = new byte[frameCount * 6];
        short xOff = 0;
        int i = 0;
        while (true) {
            if (i < frameCount * 6) {
                this.frameData[i] = GameScreen.packData[pos];
                this.frameData[i + 1] = GameScreen.packData[pos + 1];
                this.frameData[i + 2] = GameScreen.packData[pos + 2];
                this.frameData[i + 3] = GameScreen.packData[pos + 3];
                // Each frame's image x offset is the sum of the widths of the frames before it, so
                // widths 10 and 12 give offsets 0, 10 and 22.
                this.frameData[i + 4] = (byte) ((65280 & xOff) >> 8);
                this.frameData[i + 5] = (byte) (255 & xOff);
                xOff = (short) (xOff + this.frameData[i]);
                i += 6;
                // The resource holds 4 bytes per frame, while frameData holds 6.
                pos += 4;
            } else {
                short rr = (short) (GameScreen.packData[pos] & 255);
                this.rowIndex = new short[rr * 2];
                // The second byte is the total number of entries across all rows, which sizes
                // rowData.
                this.rowData = new byte[(GameScreen.packData[pos + 1] & 255) * 4];
                pos += 2;
                int slot = 0;
                for (int k = 0; k < rr; k++) {
                    this.rowIndex[k * 2] = (short) (GameScreen.packData[pos++] & 255);
                    this.rowIndex[(k * 2) + 1] = (short) slot;
                    // each entry is 5 bytes in the resource; byte 1 is skipped
                    for (short cc = 0; cc < this.rowIndex[k * 2]; cc++) {
                        this.rowData[slot * 4] = GameScreen.packData[pos];
                        this.rowData[(slot * 4) + 1] = GameScreen.packData[pos + 2];
                        this.rowData[(slot * 4) + 2] = GameScreen.packData[pos + 3];
                        this.rowData[(slot * 4) + 3] = GameScreen.packData[pos + 4];
                        pos += 5;
                        // Rounds the stored value up after dividing by 6, so 13 becomes (13 + 5) /
                        // 6 = 3.
                        this.rowData[(slot * 4) + 1] = (byte) (((this.rowData[(slot * 4) + 1] & 255) + 5) / 6);
                        slot++;
                    }
                }
                System.gc();
                // Frame 0 loads its image from the resource "/0"; any failure makes loadFrame
                // return false.
                if (this.frame == 0) {
                    try {
                        this.image = Image.createImage("/0");
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
                this.image = GameScreen.loadImage(this.frame);
                return true;
            }
        }
    }

    void drawFrame(Graphics g, int offset, int x, int y, int dir) {
        // Bit 0 of dir selects the placement rule.
        if ((dir & 1) != 0) {
            drawCentered(g, offset, x, y);
        } else {
            drawAligned(g, offset, x, y);
        }
    }

    void drawAligned(Graphics g, int offset, int x, int y) {
        int x2 = x - this.frameData[offset + 2];
        int y2 = y - this.frameData[offset + 3];
        // Rebuilds the 16-bit x offset that loadFrame split into two bytes.
        int ix = ((this.frameData[offset + 4] << 8) & 65280) | (this.frameData[offset + 5] & 255);
        if (this.frame == 17) {
            ix -= 176;
        }
        // Limits drawing to a 128 by 128 area starting at y 1, then narrows it to the frame's
        // rectangle.
        g.setClip(0, 1, 128, 128);
        if (x2 - 4 >= 0) {
            g.clipRect(x2 - 4, y2 + 1, this.frameData[offset], this.frameData[offset + 1]);
        } else {
            // When the frame starts left of the screen edge, the clip starts at 0 and loses the
            // part that is off screen.
            g.clipRect(0, y2 + 1, (this.frameData[offset] + x2) - 4, this.frameData[offset + 1]);
        }
        // Shifts the sheet left by the frame's offset so that frame lands on the clip; with x 50
        // and anchor 5 the frame is drawn at 41.
        g.drawImage(this.image, (x2 - ix) - 4, y2 + 1, 0);
    }

    void drawCentered(Graphics g, int offset, int x, int y) {
        // The x anchor is counted from the frame's right edge: width 20 and anchor 5 put the left
        // edge at x minus 15.
        int x2 = x - (this.frameData[offset] - this.frameData[offset + 2]);
        int y2 = y - this.frameData[offset + 3];
        int ix = ((this.frameData[offset + 4] << 8) & 65280) | (this.frameData[offset + 5] & 255);
        if (this.frame == 17) {
            ix -= 176;
        }
        g.setClip(0, 1, 128, 128);
        if (x2 - 4 >= 0) {
            g.clipRect(x2 - 4, y2 + 1, this.frameData[offset], this.frameData[offset + 1]);
        } else {
            g.clipRect(0, y2 + 1, (this.frameData[offset] + x2) - 4, this.frameData[offset + 1]);
        }
        // Also raises the image by half its height.
        g.drawImage(this.image, (x2 - ix) - 4, (y2 + 1) - (this.image.getHeight() / 2), 0);
    }

    static void initPool(int firstSprite, int lastSprite) {
        poolBase = firstSprite;
        // Both ends of the id range are included.
        poolCount = (lastSprite - firstSprite) + 1;
        pool = new Sprite[poolCount];
        for (int i = 0; i < poolCount; i++) {
            pool[i] = new Sprite();
        }
        System.gc();
    }

    static void loadSprite(int spriteId) {
        // Maps the id to its pool slot but passes the id itself to loadFrame.
        pool[spriteId - poolBase].loadFrame(spriteId);
    }

    static Sprite getSprite(int spriteId) {
        int localIdx = spriteId - poolBase;
        if (localIdx < 0 || localIdx >= poolCount) {
            return null;
        }
        if (pool[localIdx] == null) {
            loadSprite(localIdx);
        }
        return pool[localIdx];
    }
}
