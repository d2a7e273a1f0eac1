// A small stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Written from the game's calls: it only uses drawImage with manipulation 0 or FLIP_HORIZONTAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    /** Draws img like Graphics.drawImage, flipped as manipulation says (0 = as it is). */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
