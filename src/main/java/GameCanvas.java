/*
 * Connects the lcdui canvas to the game. Hiding the canvas pauses the MIDlet and showing it
 * restarts it, and key events are queued as press or release codes. Painting runs under
 * GameBoard.lock: it merges nearby dirty rectangles, clips each one to the view captured on the
 * first paint, has the renderer draw it, then empties the list. Showing, resizing or a pending
 * needsRepaint request queues the whole bounds as dirty, so a later paint redraws everything.
 * pressKey and releaseKey turn device key codes into action numbers for the renderer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The 320x240 full-screen canvas: paints the screen over the render target's dirty rectangles and
 * queues key presses and releases to the MIDlet.
 */
public final class GameCanvas extends Canvas
{
    /**
     * Shared render target from GameBoard; paint reads and rewrites its dirty list and clip
     * fields.
     */
    public Graphics2 scene;
    /**
     * View rectangle, copied from scene.bounds once on the first paint and used as the clip limit
     * on every paint after that.
     */
    public short viewX;
    public short viewWidth;
    public short viewY;
    public short viewHeight;
    /**
     * Set once the view is captured, so later changes to scene.bounds do not move the view.
     */
    public boolean initialized;
    public int lastFrameTime;

    public GameCanvas()
    {
        setFullScreenMode(true);
        this.scene = GameBoard.graphics;
    }

    public final void hideNotify()
    {
        // Pauses the MIDlet and flags it paused when the canvas stops being shown.
        GameBoard.midlet.pauseApp();
        GameBoard.midlet.paused = true;
    }

    public final void showNotify()
    {
        GameBoard.midlet.startApp();
        // Marks the whole bounds dirty so the next paint redraws the full target, not only what
        // changed while hidden.
        scene.addDirtyRect(scene.bounds[0], scene.bounds[1], scene.bounds[2], scene.bounds[3]);
    }
    
    public final int getWidth()
    {
        // Fixed size, reported whatever the real display is; the real size reaches the renderer
        // through sizeChanged.
        return 320;
    }

    public final int getHeight()
    {
        return 240;
    }
    
    public final void sizeChanged(int w, int h)
    {
        Graphics2 g2 = GameBoard.graphics;
        g2.addDirtyRect(g2.bounds[0], g2.bounds[1], g2.bounds[2], g2.bounds[3]);
        // Passes the actual new size to the renderer, after marking the whole target dirty so it
        // is fully redrawn.
        GameBoard.context.renderer.setSize( (short)w, (short)h);
    }
    

    public final void keyPressed(int code)
    {
        // Queued rather than handled here; 0 tags a press and 1 (in keyReleased) a release.
        GameBoard.midlet.enqueueEvent(code, 0);
    }

    public final void keyReleased(int code)
    {
        GameBoard.midlet.enqueueEvent(code, 1);
    }
    
    public final void paint(Graphics g)
    {
        // Held for the whole pass so other code locking the same object cannot change the dirty
        // list or clip mid-paint.
        synchronized (GameBoard.lock)
        {
            if (!initialized)
            {
                short[] rect = scene.bounds;
                viewX = rect[0];
                viewY = rect[1];
                viewWidth = rect[2];
                viewHeight = rect[3];

                initialized = true;
            }
            scene.clipX = viewX;
            scene.clipY = viewY;
            scene.clipWidth = viewWidth;
            scene.clipHeight = viewHeight;

            // The renderer draws through scene, so it needs this frame's lcdui Graphics.
            scene.graphics = g;

            int i;
            // merge dirty rectangles whose union adds little extra area
            int[] rectAreas = scene.dirtyArea;
            // Compares every pair once, i against each later j, shrinking dirtyCount as rectangles
            // are absorbed into slot i.
            for (i = 0; i < scene.dirtyCount - 1; i++){
                short rectX1 = scene.dirtyX[i];
                short rectY1 = scene.dirtyY[i];
                short rectWidth1 = scene.dirtyWidth[i];
                short rectHeight1 = scene.dirtyHeight[i];
                
                for (int j = i + 1; j < scene.dirtyCount; j++) {
                        short rectX2 = scene.dirtyX[j];
                        short rectY2 = scene.dirtyY[j];
                        short rectWidth2 = scene.dirtyWidth[j];
                        short rectHeight2 = scene.dirtyHeight[j];

                        // Bounding box of both rectangles; for example (0,0,10,10) and
                        // (10,0,10,10) give (0,0,20,10).
                        short mergedX = rectX2;
                        if (rectX1 < rectX2) mergedX = rectX1;
                    short mergedY = rectY2;
                    if (rectY1 < rectY2) mergedY = rectY1;
                    short mergedWidth = (short)((short)(rectX1 + rectWidth1) > (short)(rectX2 + rectWidth2) ?
                            rectX1 + rectWidth1 : rectX2 + rectWidth2);
                    mergedWidth -= mergedX;
                    short mergedHeight = (short)((short)(rectY1 + rectHeight1) > (short)(rectY2 + rectHeight2) ?
                            rectY1 + rectHeight1 : rectY2 + rectHeight2);
                    mergedHeight -= mergedY;
                    int mergedArea = mergedWidth * mergedHeight;
                    // Merges when the box exceeds the two areas by at most mergeSlack; in the
                    // example 200 - (100 + 100) = 0. dirtyArea is used as each rectangle's area,
                    // so it must stay in step with the dirty arrays.
                    if (mergedArea - (rectAreas[i] + rectAreas[j]) <= scene.mergeSlack) {
                                        scene.dirtyX[i] = mergedX;
                                        scene.dirtyY[i] = mergedY;
                                        scene.dirtyWidth[i] = mergedWidth;
                                        scene.dirtyHeight[i] = mergedHeight;
                                        rectAreas[i] = mergedArea;
                                        // Closes the gap left by rectangle j by shifting every
                                        // later entry down one slot.
                                        for (int k = j + 1; k < scene.dirtyCount; k++) {
                                            scene.dirtyX[k - 1] = scene.dirtyX[k];
                                            scene.dirtyY[k - 1] = scene.dirtyY[k];
                                            scene.dirtyWidth[k - 1] = scene.dirtyWidth[k];
                                            scene.dirtyHeight[k - 1] = scene.dirtyHeight[k];
                                            rectAreas[k - 1] = rectAreas[k];
                                        }
                                        // Reloads rectangle i so later candidates are tested
                                        // against the grown box.
                                        rectX1 = scene.dirtyX[i];
                                        rectY1 = scene.dirtyY[i];
                                        rectWidth1 = scene.dirtyWidth[i];
                                        rectHeight1 = scene.dirtyHeight[i];
                                        scene.dirtyCount--;
                                        // Revisits index j, which now holds the entry shifted down
                                        // from j + 1.
                                        j--;
                    }
                }
            }
            // The view rectangle written into the clip above; each dirty rectangle is cut to it.
            short limitX = scene.clipX;
            short limitY = scene.clipY;
            short limitWidth = scene.clipWidth;
            short limitHeight = scene.clipHeight;
            
            // draw each dirty rectangle clipped to the view, then restore the view's clip
            for (int idx = 0; idx < scene.dirtyCount; idx++) {
                short curX = scene.dirtyX[idx];
                short curY = scene.dirtyY[idx];

                // Intersects with the view: dirty (300,200,40,60) against view (0,0,320,240) gives
                // (300,200,20,40).
                int curRight = curX + scene.dirtyWidth[idx];
                int curBottom = curY + scene.dirtyHeight[idx];
                int newRight = limitX + limitWidth;
                int newBottom = limitY + limitHeight;

                short newX = limitX;
                short newY = limitY;
                if (curX > newX) newX = curX;
                if (curY > newY) newY = curY;
                if (curRight < newRight) newRight = curRight;
                if (curBottom < newBottom) newBottom = curBottom;

                setRect(newX, newY, (short)(newRight - newX), (short)(newBottom - newY));
                GameBoard.context.renderer.paint(scene);
                // Puts both scene's clip fields and the lcdui clip back to the whole view after
                // each draw.
                setRect(limitX, limitY, limitWidth, limitHeight);
            }
            // Everything queued has been drawn, so the list is emptied while the lock is still
            // held.
            scene.dirtyCount = 0;
        }

        // Cleared after each paint; only a pending needsRepaint sets it back and queues a full
        // redraw.
        GameBoard.enabled = false;

        if (GameBoard.midlet.needsRepaint)
        {
            GameBoard.enabled = true;

            scene.addDirtyRect(scene.bounds[0], scene.bounds[1], scene.bounds[2], scene.bounds[3]);
            GameBoard.midlet.needsRepaint = false;
        }
    }

    /**
     * Sets the clip the widgets test against and the lcdui clip to the same rectangle.
     */
    private void setRect(short x, short y, short w, short h)
    {
        scene.clipX = x;
        scene.clipY = y;
        scene.clipWidth = w;
        scene.clipHeight = h;
        scene.graphics.setClip(x, y, w, h);
    }


        // BaseScreen.handleKey takes true for a release and false for a press.
        public final void releaseKey(int keyCode) {
            // Releases always reach the renderer, unlike presses.
            int action = this.mapKey(keyCode);
            GameBoard.context.renderer.handleKey(action, true);
        }

        public final void pressKey(int keyCode) {
            int action = this.mapKey(keyCode);
            // A press of the action already held in pressedKey is dropped, so repeated press
            // events for a held key are not delivered again.
            if (GameBoard.context.renderer.pressedKey != action) {
                GameBoard.context.renderer.handleKey(action, false);
            }
        }

        // maps a device key code to the game's action number, 0 if none
        private int mapKey(int keyCode) {
            // Checks run in order and the first match wins, so these fixed codes take priority
            // over GameBoard.mapKeyCode and the game-action fallback.
            if (keyCode == 1) {
                return 1;
            }
            if (keyCode == 6) {
                return 2;
            }
            if (keyCode == 2) {
                return 3;
            }
            if (keyCode == 5) {
                return 4;
            }
            if (keyCode == -19) {
                return 22;
            }
            if (keyCode == -16) {
                return 23;
            }
            if (keyCode == '*') {
                return 17;
            }
            if (keyCode == '#') {
                return 18;
            }
            // Codes -5, -6 and -9996 share action 5; -7 and -9997 share action 6.
            if (keyCode == -5) {
                return 5;
            }
            if (keyCode == -6) {
                return 5;
            }
            if (keyCode == -9996) {
                return 5;
            }
            if (keyCode == -7) {
                return 6;
            }
            if (keyCode == -9997) {
                return 6;
            }
            if (keyCode == '*') {
                return 17;
            }
            if (keyCode == '#') {
                return 18;
            }
            // Digit keys '0' to '9' map to consecutive actions 7 to 16.
            if (keyCode == '0') {
                return 7;
            }
            if (keyCode == '1') {
                return 8;
            }
            if (keyCode == '2') {
                return 9;
            }
            if (keyCode == '3') {
                return 10;
            }
            if (keyCode == '4') {
                return 11;
            }
            if (keyCode == '5') {
                return 12;
            }
            if (keyCode == '6') {
                return 13;
            }
            if (keyCode == '7') {
                return 14;
            }
            if (keyCode == '8') {
                return 15;
            }
            if (keyCode == '9') {
                return 16;
            }
            if (keyCode == -10) {
                return 0;
            }
            if (keyCode == 99999) {
                return 0;
            }
            if (keyCode == 99999) {
                return 0;
            }
            if (keyCode == 99999) {
                return 0;
            }
            // Code 0 returns 0 here, before the table lookup below is tried.
            if (keyCode == 0) {
                return 0;
            }
            // QWERTY and other character keys
            int mapped = GameBoard.mapKeyCode(keyCode);
            if (mapped != 0) {
                return mapped;
            }

            try {
                // fall back to the device's game actions
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        return 1;
                    case LEFT:
                        return 3;
                    case RIGHT:
                        return 4;
                    case DOWN:
                        return 2;
                    case FIRE:
                        // FIRE leaves the switch and returns 5, the same action as codes -5 and
                        // -6.
                        break;
                    default:
                        return 0;
                }
                return 5;
            } catch (Exception e) {
                return 0;
            }
        }
}
