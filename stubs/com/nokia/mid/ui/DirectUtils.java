// A small stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Written from the game's calls: it only uses getDirectGraphics(Graphics).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    /** Wraps a MIDP 2.0 Graphics; drawing goes straight to it. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // The game asks for no manipulation (0) or a horizontal flip only.
                int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
