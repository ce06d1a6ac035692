// Stand-in for the Nokia UI API, which no registry serves: only the member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
    // Sets the colour of the following draws; MIDP cannot show the alpha, so it is dropped.
    void setARGBColor(int argbColor);
}
