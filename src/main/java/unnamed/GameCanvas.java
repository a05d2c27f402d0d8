package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
    public Entity scene;
    public short viewX;
    public short viewWidth;
    public short viewY;
    public short viewHeight;
    public boolean initialized;
    public int frameCounter;

    public GameCanvas()
    {
        setFullScreenMode(true);
        this.scene = Shared.rootNode;
    }

    public final void hideNotify()
    {
        Shared.app.pauseApp();
        Shared.app.paused = true;
    }

    public final void showNotify()
    {
        Shared.app.startApp();
        ((Entity)Shared.engineNode.slots[0]).markDirty();
    }
    
    public final int getWidth()
    {
        return 320;
    }

    public final int getHeight()
    {
        return 240;
    }
    
    public final void sizeChanged(int w, int h)
    {
        ((Entity)Shared.engineNode.slots[0]).markDirty();
        Shared.getRootNode().setSize( (short)w, (short)h);
    }
    

    public final void keyPressed(int code)
    {
        Shared.app.onKey(code, 0);
    }

    public final void keyReleased(int code)
    {
        Shared.app.onKey(code, 1);
    }
    
    public final void paint(Graphics g)
    {
        synchronized (Shared.lock)
        {
            Entity rootNode;
            if (!initialized)
            {
                short[] rect = Shared.rootNode.getViewRect();
                viewX = rect[0];
                viewY = rect[1];
                viewWidth = rect[2];
                viewHeight = rect[3];

                initialized = true;
            }
            scene.setViewport(viewX, viewY, viewWidth, viewHeight);

            scene.slots[7] = g;

            rootNode = Shared.rootNode;
            int i;
            if (rootNode.height == 0) {
                rootNode.counters[2] = 0;
                    rootNode.resetRect((short)0, (short)0, (short)rootNode.getSize()[0],(short)rootNode.getSize()[1]);
            }
            // merge dirty rectangles whose union adds little extra area
            int[] rectAreas = (int[])rootNode.slots[0];
            for (i = 0; i < rootNode.counters[2] - 1; i++){
                short rectX1 = ((short[])rootNode.slots[3])[i];
                short rectY1 = ((short[])rootNode.slots[4])[i];
                short rectWidth1 = ((short[])rootNode.slots[5])[i];
                short rectHeight1 = ((short[])rootNode.slots[2])[i];
                
                for (int j = i + 1; j < rootNode.counters[2]; j++) {
                        short rectX2 = ((short[])rootNode.slots[3])[j];
                        short rectY2 = ((short[])rootNode.slots[4])[j];
                        short rectWidth2 = ((short[])rootNode.slots[5])[j];
                        short rectHeight2 = ((short[])rootNode.slots[2])[j];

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
                    if (mergedArea - (rectAreas[i] + rectAreas[j]) <= rootNode.counters[1]) {
                                        ((short[])rootNode.slots[3])[i] = mergedX;
                                        ((short[])rootNode.slots[4])[i] = mergedY;
                                        ((short[])rootNode.slots[5])[i] = (short)mergedWidth;
                                        ((short[])rootNode.slots[2])[i] = (short)mergedHeight;
                                        rectAreas[i] = mergedArea;
                                        for (int k = j + 1; k < rootNode.counters[2]; k++) {
                                            ((short[])rootNode.slots[3])[k - 1] = ((short[])rootNode.slots[3])[k];
                                            ((short[])rootNode.slots[4])[k - 1] = ((short[])rootNode.slots[4])[k];
                                            ((short[])rootNode.slots[5])[k - 1] = ((short[])rootNode.slots[5])[k];
                                            ((short[])rootNode.slots[2])[k - 1] = ((short[])rootNode.slots[2])[k];
                                            rectAreas[k - 1] = rectAreas[k];
                                        }
                                        rectX1 = ((short[])rootNode.slots[3])[i];
                                        rectY1 = ((short[])rootNode.slots[4])[i];
                                        rectWidth1 = ((short[])rootNode.slots[5])[i];
                                        rectHeight1 = ((short[])rootNode.slots[2])[i];
                                        rootNode.counters[2]--;
                                        j--;
                    }
                }
            }
            rootNode.counters[0] = 0;
            short limitX = rootNode.y;
            short limitWidth = rootNode.width;
            short limitHeight = rootNode.flipX;
            short limitY = rootNode.x;
            
            // draw each dirty rectangle clipped to the saved rectangle, then restore it
            while(true) {
                int condition = 0;
                if (rootNode.counters[0] < rootNode.counters[2]) {
                    int idx = rootNode.counters[0];
                    short curX = ((short[])rootNode.slots[3])[idx];
                    short curY = ((short[])rootNode.slots[4])[idx];

                    int curRight = curX + ((short[])rootNode.slots[5])[idx];
                    int limitRight = rootNode.y + rootNode.flipX;

                    int curBottom = curY + ((short[])rootNode.slots[2])[idx];
                    int limitBottom = rootNode.width + rootNode.x;

                    if (curX > rootNode.y) rootNode.y = curX;
                    if (curY > rootNode.width) rootNode.width = curY;
                    if (curRight < limitRight) limitRight = curRight;
                    if (curBottom < limitBottom) limitBottom = curBottom;

                    rootNode.flipX = (short)(limitRight - rootNode.y);
                    rootNode.x = (short)(limitBottom - rootNode.width);
                    
                    rootNode.counters[0]++;
                    condition = 1;
                }
                if (condition==0) break;
                
                short oldX = rootNode.y;
                short oldWidth = rootNode.width;
                short oldHeight = rootNode.flipX;
                short oldY = rootNode.x;
                
                short newX = oldX;
                short newWidth = oldWidth;
                int savedRight = limitX + limitHeight;
                int newRight = oldX + oldHeight;
                int savedBottom = limitWidth + limitY;
                int newBottom = oldWidth + oldY;
                
                if (limitX > oldX) newX = limitX;
                if (limitWidth > oldWidth) newWidth = limitWidth;
                if (savedRight < newRight) newRight = savedRight;
                if (savedBottom < newBottom) newBottom = savedBottom;

                rootNode.setRect(newX, newWidth, (short)(newRight - newX), (short)(newBottom - newWidth));
                Shared.getRootNode().draw(rootNode);
                rootNode.setRect(limitX, limitWidth, limitHeight, limitY);
            }
            rootNode.counters[0] = -1;
            rootNode.counters[2] = 0;
        }

        Shared.enabled = false;

        if (Shared.app.redraw)
        {
            Shared.enabled = true;

            ((Entity)Shared.engineNode.slots[0]).markDirty();
            Shared.app.redraw = false;
        }
    }


        public final void releaseKey(int keyCode) {
            int action = this.mapKey(keyCode);
            if (Shared.cursorNode.counters[1] != action) {
                Shared.cursorNode.setActive(action, false);
            }
        }

        public final void pressKey(int keyCode) {
            int action = this.mapKey(keyCode);
            Shared.cursorNode.setActive(action, true);
        }

        // maps a device key code to the game's action number, 0 if none
        private int mapKey(int keyCode) {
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
            if (keyCode == 0) {
                return 0;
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
