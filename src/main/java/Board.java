/**
 * Coordinates the animation state of a 64-cell board on top of the Layer clock. Cell channels are
 * bound to frame sets and attached to child strips: overlay, hud or root. A cursor selection, a
 * flash cell, a hide timer and up to 21 floating numbers each keep their own state. onChange
 * advances the layer first, then ages the selection (deselecting at 3132), the hide timer and the
 * number idle timer. Each clearing helper stops its own strip but stops the board only when isBusy
 * finds no selection, cursor, timer or number left. reset and clearKind tear down whole groups of
 * this state.
 */
public final class Board extends Layer
{

    public MenuPanel session;
    public Layer rootLayer;
    public ItemStrip overlayLayer;
    public ItemStrip pieceLayer;
    public ItemStrip effectLayer;
    public ItemStrip hudLayer;
    public ItemStrip spriteLayer;
    public MovableObject highlight;
    public MovableObject overlay;
    public CurveSprite pane;
    public CurveSprite cursorSprite;
    public SpriteObject selectMarker;
    /**
     * Parallel to items: slot n of each belongs to the same floating number, and the 21 slots are
     * reused as a ring by showNumber.
     */
    public CurveSprite iconSprites[];
    public WrappedText items[];
    public short pressedFrames[][];
    public short rowFrames[][];
    public short frameData[][][];
    public short patterns[][];
    public short glintCurve[];
    public short flashFrames[];
    public short scatterCurve[];
    public short scatterFrames[];
    /**
     * Every cell method indexes this array without a null check, so all 64 slots must be filled
     * before any cell is bound, selected or cleared.
     */
    public AnimationChannel cells[];
    public CurveSprite tileSprites[] = new CurveSprite[64];
    public AnimatedSprite labels[] = new AnimatedSprite[64];
    /**
     * originX, originY and cellSize map a board column and row to pixels in showNumber, so they
     * must be set before numbers are shown.
     */
    public int originY;
    public int originX;
    /**
     * -1 means no selection. Any other value is the cell whose channel holds the selection
     * binding.
     */
    public int cursorCell;
    public int flashIndex;
    /**
     * Latest end time seen by bindOverlay. reset and clearKind set it back to 0.
     */
    public int extent;
    public int cellSize;
    public int itemCount;
    public int swapOvershoot;
    public int selectedIndex;
    /**
     * Time the current selection has been shown. It grows only while cursorCell is set, and
     * deselect zeroes it.
     */
    public int elapsed;
    public int hideTimer;
    public int idleTimer;
    public boolean timerActive;
    public short selectFrames[];

    public Board()
    {
        iconSprites = new CurveSprite[21];
        items = new WrappedText[21];
        pressedFrames = new short[8][];
        rowFrames = null;
        frameData = null;
        patterns = new short[8][];
        cells = new AnimationChannel[64];
        // -1 marks these indices and sizes as not set.
        originY = -1;
        originX = -1;
        cursorCell = -1;
        flashIndex = -1;
        cellSize = -1;
        swapOvershoot = -1;
        selectedIndex = -1;
        // frameData is indexed [gaps-1][destRow] and rowFrames [gaps-1]. Their inner arrays are
        // left unset here and must be filled before bindOverlay reads them.
        frameData = new short[8][8][];
        rowFrames = new short[8][];
    }

    public final void stopTimer()
    {
        // Stopping effectLayer is tied to the timer. The board itself keeps running while anything
        // else still counts as busy.
        if (timerActive)
        {
            timerActive = false;
            effectLayer.position = 0;
            effectLayer.stopped = true;
            if (!isBusy())
            {
                position = 0;
                stopped = true;
            }
        }
    }

    // Positive values speed up by that factor, negative values slow down by it.
    public final void setSpeed(int factor)
    {
        // The rate is 16.16 fixed point. Factor 2 gives 131072 (2.0), and factor -4 gives 65536/4
        // = 16384 (0.25). A factor of 0 takes the division branch and throws ArithmeticException.
        if (factor > 0)
        {
            setRate(factor << 16);
            return;
        } else
        {
            setRate(65536 / -factor);
            return;
        }
    }

    public final void onChange(int time, int delta)
    {
        // The parent scales only its own copy of delta, so the timers below count the unscaled
        // step.
        super.onChange(time, delta);
        // Only a live selection ages. At 3132 accumulated units it is dropped.
        if (cursorCell != -1)
        {
            elapsed += delta;
            if (elapsed >= 3132)
                deselect();
        }
        if (timerActive)
        {
            hideTimer -= delta;
            if (hideTimer <= 0)
                stopTimer();
        }
        // showNumber resets idleTimer to 999 each time, so all numbers are cleared together 999
        // units after the most recent one.
        if (itemCount > 0)
        {
            idleTimer -= delta;
            if (idleTimer <= 0)
                clearItems();
        }
    }

    public final void clearFlash()
    {
        if (flashIndex != -1)
        {
            cells[flashIndex].detach();
            flashIndex = -1;
            // selectedIndex is cleared before isBusy runs, so it cannot keep the board running.
            // The board is stopped first and restarted only if a cursor, timer or number is still
            // active.
            selectedIndex = -1;
            position = 0;
            stopped = true;
            if (isBusy())
                stopped = false;
        }
    }

    /**
     * Binds a cell to an overlay and widens the time window: startDelay keeps the lowest start,
     * extent the highest end. gaps counts from 1. With animate false, destRow=2, step=1, gaps=1:
     * start = 136 + 67 = 203, end = 150 + 203 = 353.
     */
    public final void bindOverlay(int cell, int destRow, int gaps, int step, boolean animate)
    {
        int fallTime = 150 * gaps;
        int start;
        int end;
        short frames[];
        if (animate)
        {
            start = step * 67 + 231;
            end = fallTime + (200 + (destRow + 1) * 68 + start + 60);
            frames = frameData[gaps - 1][destRow];
        } else
        {
            start = destRow * 68 + step * 67 + 0;
            end = fallTime + start;
            frames = rowFrames[gaps - 1];
        }
        // The tryBind result is ignored, so the time window below is widened and the cell attached
        // even if binding fails.
        cells[cell].tryBind(9, frames, null);
        // startDelay only ever moves earlier, so repeated binds keep the earliest start seen.
        if (start < cells[cell].startDelay)
            cells[cell].startDelay = start;
        if (end > extent)
            extent = end;
        cells[cell].attachTo(overlayLayer);
    }

    // Picks one of eight direction frame sets from each moving cell's offset.
    public final void showDirections()
    {
        // The resulting index picks pressedFrames[dir]. For example, dx=-3, dy=-3 is an exact
        // diagonal with negative y and gives 0, while dx=5, dy=-2 is mainly horizontal and falls
        // through to 4. Cells with no offset are skipped.
        int i = 0;
        do
        {
            if (i >= 64)
                break;
            int dx = cells[i].accumX;
            int dy = cells[i].accumY;
            if (dx != 0 || dy != 0)
            {
                int dir = -1;
                if (dy < 0)
                {
                    if ((dy >= 0 ? dy : -dy) > (dx >= 0 ? dx : -dx))
                        dir = 1;
                    else
                    if ((dy >= 0 ? dy : -dy) == (dx >= 0 ? dx : -dx))
                        if (dx < 0)
                            dir = 0;
                        else
                            dir = 2;
                } else
                if (dy > 0)
                {
                    if ((dy >= 0 ? dy : -dy) > (dx >= 0 ? dx : -dx))
                        dir = 6;
                    else
                    if ((dy >= 0 ? dy : -dy) == (dx >= 0 ? dx : -dx))
                        if (dx < 0)
                            dir = 5;
                        else
                            dir = 7;
                }
                // Reached when the move is mainly horizontal or has no y part: 3 for negative x, 4
                // otherwise. Upward moves give 1, downward moves 6; exact diagonals give 0/2 going
                // up, 5/7 going down.
                if (dir == -1)
                    if (dx < 0)
                        dir = 3;
                    else
                        dir = 4;
                if (cells[i].tryBind(8, pressedFrames[dir], null))
                    cells[i].attachTo(hudLayer);
            }
            i++;
        } while (true);
        // hudLayer is started even when no cell was bound in the loop.
        hudLayer.stopped = false;
    }

    public final void selectCell(int cell)
    {
        // All selection state changes only if the channel accepts the kind-1 binding. The marker
        // is placed 6 pixels right of and 4 pixels above the cell sprite.
        if (cells[cell].tryBind(1, null, selectFrames))
        {
            cells[cell].attachTo(rootLayer);
            selectMarker.setPosition((short)(cells[cell].sprite.posX + 6), (short)(cells[cell].sprite.posY - 4));
            cursorSprite.setActive(true);
            cursorSprite.setActive(false);
            selectMarker.setVisibility(true);
            rootLayer.stopped = false;
            cursorCell = cell;
            stopped = false;
        }
    }

    public final void deselect()
    {
        // Zeroing elapsed here lets the next selection start its 3132 countdown from scratch.
        if (cursorCell != -1)
        {
            elapsed = 0;
            selectMarker.setVisibility(false);
            cells[cursorCell].detach();
            cursorCell = -1;
            rootLayer.position = 0;
            rootLayer.stopped = true;
            if (!isBusy())
            {
                position = 0;
                stopped = true;
            }
        }
    }

    public final void showNumber(int column, int row, int number)
    {
        // While the game is busy or in its tutorial, no number is shown and itemCount is left as
        // it is.
        if (((BejeweledScreen)GameBoard.context.renderer).currentGame.busy || ((BejeweledScreen)GameBoard.context.renderer).currentGame.tutorial)
            return;
        // After 21 numbers the oldest slot is reused. Its sprite is taken off spriteLayer before
        // being added again.
        if (itemCount >= 21)
            itemCount = 0;
        if (spriteLayer.contains(iconSprites[itemCount]))
            spriteLayer.remove(iconSprites[itemCount]);
        items[itemCount].setText(new ByteString(number));
        // Example: column 2, row 3, cellSize 40, origin (10, 20) places the text at (90, 140).
        items[itemCount].setPosition((short)(column * cellSize + originX), (short)(row * cellSize + originY));
        iconSprites[itemCount].setActive(true);
        iconSprites[itemCount].setActive(false);
        // The strip position is clamped to 32767 before it is used as the item's start, which
        // keeps it inside the short range.
        int start = spriteLayer.position;
        if (start > 32767)
            start = 32767;
        spriteLayer.addItem(iconSprites[itemCount], start, 999);
        spriteLayer.stopped = false;
        stopped = false;
        items[itemCount].setVisibility(true);
        itemCount++;
        idleTimer = 999;
    }

    /**
     * Removes every floating number still on spriteLayer and hides its text. It runs when
     * idleTimer expires, from reset, and whenever the board is torn down.
     */
    public final void clearItems()
    {
        itemCount = 0;
        for (int i = 0; i < 21; i++)
            if (spriteLayer.contains(iconSprites[i]))
            {
                spriteLayer.remove(iconSprites[i]);
                items[i].setVisibility(false);
            }

        spriteLayer.position = 0;
        spriteLayer.stopped = true;
        if (!isBusy())
        {
            position = 0;
            stopped = true;
        }
    }

    public final void reset()
    {
        // The helpers run first so cursor, flash, timer and score number state are cleared before
        // the layers are stopped.
        deselect();
        clearFlash();
        stopTimer();
        clearItems();
        overlayLayer.position = 0;
        overlayLayer.stopped = true;
        pieceLayer.position = 0;
        pieceLayer.stopped = true;
        hudLayer.position = 0;
        hudLayer.stopped = true;
        effectLayer.position = 0;
        effectLayer.stopped = true;
        // The session and its two movable objects are released only as a group, and only when a
        // session exists.
        if (session != null)
        {
            effectLayer.remove(highlight);
            effectLayer.remove(overlay);
            session.dispose();
            session = null;
            highlight = null;
            overlay = null;
        }
        // Detaching all 64 cells also clears the channels the helpers above did not own.
        for (int i = 0; i < 64; i++)
            cells[i].detach();

        selectedIndex = -1;
        extent = 0;
        position = 0;
        stopped = true;
    }

    /**
     * kind matches the state value given to tryBind: 1 is the selection, 8 the direction frames, 9
     * the overlay. Kinds 0, 1 and 2 return early through their helpers. Kinds 9 and 10 stop the
     * overlay, piece and hud strips. Kinds 3, 4, 5 and 7 stop effectLayer and release the session.
     */
    public final void clearKind(int kind)
    {
        if (kind == 2)
        {
            clearFlash();
            return;
        }
        if (kind == 1)
        {
            deselect();
            return;
        }
        if (kind == 9 || kind == 10)
        {
            overlayLayer.position = 0;
            overlayLayer.stopped = true;
            pieceLayer.position = 0;
            pieceLayer.stopped = true;
            hudLayer.position = 0;
            hudLayer.stopped = true;
        } else
        {
            if (kind == 0)
            {
                stopTimer();
                return;
            }
            if (kind == 7 || kind == 4 || kind == 5 || kind == 3)
            {
                effectLayer.position = 0;
                effectLayer.stopped = true;
                if (session != null)
                {
                    effectLayer.remove(highlight);
                    effectLayer.remove(overlay);
                    session.dispose();
                    session = null;
                    highlight = null;
                    overlay = null;
                }
            }
        }
        // The board is stopped here unconditionally and restarted at the end only if isBusy still
        // holds once selectedIndex is cleared.
        position = 0;
        stopped = true;
        for (int j = 0; j < 64; j++)
        {
            if (cells[j].activeState == kind)
                cells[j].detach();
            // For kinds 9 and 10, every tile sprite and label is also removed or hidden, and
            // kind-8 direction cells are detached along with them.
            if (kind == 9 || kind == 10)
            {
                pieceLayer.remove(tileSprites[j]);
                labels[j].setVisibility(false);
                if (cells[j].activeState == 8)
                    cells[j].detach();
            }
        }

        selectedIndex = -1;
        extent = 0;
        if (isBusy())
            stopped = false;
    }

    public final void clearCell(int cell)
    {
        // The cursor and flash bookkeeping is cleared through their helpers, so the board may
        // stop, before the cell's channel is detached.
        if (cursorCell == cell)
            deselect();
        if (flashIndex == cell)
            clearFlash();
        cells[cell].detach();
    }

    private boolean isBusy()
    {
        // selectedIndex is set to -1 by every path shown here before isBusy is checked.
        return selectedIndex != -1 || cursorCell != -1 || timerActive || itemCount != 0;
    }

}
