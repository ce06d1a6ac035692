// Stand-in for the Nokia UI API, which no registry serves: only the member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
            }
        };
    }
}
