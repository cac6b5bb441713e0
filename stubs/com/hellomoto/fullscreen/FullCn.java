package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Motorola handset's full-screen Canvas, which is not available off the phone.
 * It is a plain MIDP 2.0 Canvas: full-screen mode comes from Canvas.setFullScreenMode.
 */
public abstract class FullCn extends Canvas
{
}
