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
                int transform;
                switch (manipulation) {
                case 0:
                    transform = Sprite.TRANS_NONE;
                    break;
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case FLIP_HORIZONTAL | FLIP_VERTICAL:
                    transform = Sprite.TRANS_ROT180;
                    break;
                default: // rotations: the game never asks for them
                    throw new IllegalArgumentException("manipulation " + manipulation);
                }
                // Flips keep the size, so the anchor is resolved here as Graphics.drawImage does
                // it (MicroEmulator's drawRegion puts RIGHT/BOTTOM/VCENTER one pixel off).
                int w = img.getWidth();
                int h = img.getHeight();
                if ((anchor & Graphics.RIGHT) != 0) {
                    x -= w;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    x -= w / 2;
                }
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= h;
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    y -= h / 2;
                }
                g.drawRegion(img, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
