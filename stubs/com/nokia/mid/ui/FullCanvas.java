/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves. It only puts the
 * canvas in full-screen mode, so that the host hands the soft keys to keyPressed as -6 (left)
 * and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this declares none of its key constants, such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
