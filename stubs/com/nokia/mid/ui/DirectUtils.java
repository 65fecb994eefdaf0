// Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * A mutable image of that size filled with that colour. MIDP's mutable images are opaque, so
     * the alpha byte is not kept.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Nokia's DirectUtils returns an image that keeps this alpha.
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
