/**
 * Runs the play screen for a match on the 8 × 8 board. init builds the board's sprites, animation
 * channels and keyframe tables, and enter wires the board's layers and either starts a fresh game
 * or restores a saved one. onChange is then called every frame: it moves the game state machine on
 * from the kind of the board animation that has just ended, turns cursor swipes into tile swaps,
 * and times the idle hint, the periodic glint and the centered banner. In tutorial mode onChange
 * hands each frame's time to tickGame instead, and tickGame plays a scripted sequence of steps
 * from stageTable. Input arrives through pressButton and handleKey, and triggerAction is the
 * shared hook that plays sounds, shows banners and queues the action run when a banner times out.
 * State is shared through the current GameBoard and the app's gauge, both reached through
 * GameBoard.context.renderer.
 */
public final class PlayScreen extends GameScreen
{

    public LayoutPanel overlaySprite;
    public Widget2 bannerPanel;
    public LayoutPanel menuSprite;
    public LayoutPanel pauseSprite;
    public LayoutPanel sideSprite;
    public LayoutPanel frameSprite;
    public LayoutPanel rightSprite;
    public LayoutPanel bonusSprite;
    public LayoutPanel infoSprite;
    public LayoutPanel hintFrame;
    public LayoutPanel levelFrame;
    public LayoutPanel hintBackground;

    /**
     * Cursor on the board. Its row and column give cell row × 8 + column. onChange reads its
     * lastDirection and stepState to perform swaps, and changeState saves its cell so init can
     * restore it.
     */
    public SlideCursor boardCursor;
    
    /**
     * Only its height is used, to size contentPanel in init.
     */
    public Widget2 boardPanel;
    
    /**
     * Tutorial hint panel. tickGame raises it above its siblings each time a step starts, and
     * changeState hides it.
     */
    public Widget2 tutorialPanel;
    
    /**
     * Shows the current _multiplier as text; refreshLevelLabel rewrites it.
     */
    public WrappedText levelLabel;
    /**
     * Null before init and after release. setHelpVisible ignores calls while it is null, and
     * onClose uses it to tell whether init has run.
     */
    public Widget2 contentPanel;
    /**
     * Holds the tutorial message for the current step; tickGame centers it vertically in its
     * parent.
     */
    public WrappedText hintLabel;
    /**
     * Tutorial heading, rebuilt by tickGame from resource strings 21 and 22, the message counter,
     * a total and a closing bracket.
     */
    public WrappedText helpLabel;
    /**
     * Top line of the FPS meter. It is only written once phaseTwo is set: it shows the lowest
     * average seen, or the too-low notice.
     */
    public WrappedText debugLabel;
    /**
     * Second line of the FPS meter; it shows the current average, or the too-low notice.
     */
    public WrappedText fpsLabel;
    // tutorial steps: duration in ms and message id (-1 for none)
    public int[][] stageTable = new int[35][2];
    /**
     * Counts the tutorial steps started so far. Once it exceeds stageLimit, tickGame ends playback
     * instead of starting another step.
     */
    public int stepCount;
    
    /**
     * Set by action 16. pressButton and handleKey ignore input while it is set. onChange clears it
     * once the banner is idle, first issuing command 102 in modes 1 and 2.
     */
    public boolean paused;
    
    public WrappedText scoreLabel;
    
    /**
     * Row of stageTable being played. It starts at -1 so the first step is row 0, and tickGame
     * jumps over rows in modes 1 and 2 rather than always stepping by one.
     */
    public int stageIndex;
    /**
     * Number of tutorial steps to play: 17 in mode 1, 25 in mode 2, and 0 in any other mode.
     */
    public int stageLimit;
    
    /**
     * Time in ms since the last board glint. At 60000 the glint plays if input has been idle for
     * at least 3000 ms.
     */
    public int glintTimer;
    
    /**
     * Time in ms counting toward the 15000 ms idle hint. Action 15 resets it, and so does every
     * hint attempt.
     */
    public int idleTimer;
    
    /**
     * Time in ms since the last key-down in pressButton or the last key taken by handleKey; the
     * glint waits until it reaches 3000.
     */
    public int inputIdleTime;
    
    // key codes that must be entered to enable the cheats
    public int[] cheatSequence = new int[6];
    
    /**
     * Position in cheatSequence during key entry, or -1 while entry is closed. handleKey ignores
     * keys while it is not -1.
     */
    public int sequenceIndex;
    
    /**
     * Time in ms that sequencePending has stayed set; onChange opens key entry once it passes
     * 3000.
     */
    public int sequenceTimer;
    
    /**
     * Set and cleared from command 7 events in pressButton; while it is set, onChange adds the
     * frame time to sequenceTimer.
     */
    public boolean sequencePending;
    
    /**
     * When set, the next command 5 or 12 only clears the flag and selects nothing.
     */
    public boolean suppressInput;
    
    /**
     * Drives the centered banner. While it runs, onChange counts fallbackTimer down; at zero the
     * banner is hidden and pendingAction runs.
     */
    public Layer pulseLayer;
    
    /**
     * Banner center in screen pixels, set to (160, 111) in init together with centerY.
     */
    public int centerX;
    
    public int centerY;
    
    /**
     * Set true when key entry opens, and cleared by any mismatch, so it is still true after six
     * keys only if every key matched.
     */
    public boolean sequenceSuccess;
    
    /**
     * Banner text, placed by centerSprite and hidden when fallbackTimer runs out or on
     * changeState.
     */
    public WrappedText bannerLabel;
    
    /**
     * Action queued through triggerAction's trigger argument and run when the banner times out: 5
     * scatters the board and 3 drops new gems. It is reset to -1 afterwards.
     */
    public int pendingAction;
    
    /**
     * Marks that the current tutorial step has done its one-shot work. tickGame then waits without
     * acting until the step's time runs out.
     */
    public boolean stepDone;
    
    /**
     * Its parent's parent is shown by refresh and hidden by changeState.
     */
    public LayoutPanel topLayout;
    
    /**
     * Set once three strikes are used during key entry. It turns on the FPS meter, and a later
     * successful sequence also toggles fixedFill.
     */
    public boolean phaseTwo;
    
    /**
     * Strikes left during key entry; it starts at 3 and phaseTwo is set when it reaches 0.
     */
    public int strikesLeft;
    
    /**
     * Time in ms accumulated by tutorial steps 16, 21 and 22 toward their next repeat. It is reset
     * to 0 whenever a step starts, and whatever is left after each repeat carries over.
     */
    public int dropProgress;
    
    /**
     * Fade animation that is added to the renderer stream in init and removed in release; it is
     * left stopped at position 0 when idle.
     */
    public Layer fadeLayer;
    
    /**
     * Set to 400 ms by refresh; when it reaches 0 in onChange, the fade layer is jumped to its end
     * and stopped.
     */
    public int fadeCountdown;
    
    /**
     * Remaining banner lifetime in ms, set to 2160 by centerSprite and counted down in onChange.
     */
    public int fallbackTimer;
    
    /**
     * Time in ms left in the current tutorial step, loaded from column 0 of the stage row.
     */
    public int stepTimeLeft;
    
    /**
     * Set when tutorial playback runs past stageLimit. From then on tickGame returns at once, so
     * the script never restarts.
     */
    public boolean gameOver;
    
    /**
     * Number of tutorial messages shown so far; it is printed into helpLabel.
     */
    public int messageCount;
    
    /**
     * -1 until init sets 56; together with helpOffsetY it gives contentPanel's position.
     */
    public int helpOffsetX;
    
    /**
     * -1 until init sets 6.
     */
    public int helpOffsetY;
    
    /**
     * Window of per-frame FPS samples. pressButton seeds it with ten values when phaseTwo starts,
     * and onChange appends one and drops the oldest each frame, so it keeps ten entries.
     */
    public IntList fpsHistory;
    
    /**
     * Starts at Short.MAX_VALUE so the first average computed is lower and gets recorded.
     */
    public int lowestFps;
    
    /**
     * Latched once the average has stayed at 5 or below for more than 2000 ms. After that the
     * meter is no longer updated.
     */
    public boolean fpsTooLow;
    
    /**
     * Time in ms that the average has stayed at 5 or below; any higher average resets it to 0.
     */
    public int lowFpsTime;
    
    /**
     * When set, the next tickGame call only clears it and does nothing else.
     */
    public boolean skipTick;
    
    /**
     * Copied from the current game in the constructor and fixed for the screen's lifetime. Most
     * input is refused while it is set, and onChange runs tickGame instead of the normal idle
     * logic.
     */
    public boolean tutorial;
    
    /**
     * tutorial is fixed at construction from the current game's tutorial flag.
     */
    public PlayScreen(byte screenId)
    {
        super(screenId);
        // helpOffsetX and helpOffsetY stay at -1 until init sets the panel origin.
        helpOffsetX = -1;
        helpOffsetY = -1;
        pendingAction = -1;
        tutorial = ((BejeweledScreen)GameBoard.context.renderer).currentGame.tutorial;
        stageIndex = -1;
        sequenceIndex = -1;
        strikesLeft = 3;
        lowestFps = Short.MAX_VALUE;
        fpsHistory = new IntList();
        // Each row is {duration in ms, message id}. A row with duration 0 runs its action on the
        // tick it starts and moves on at the next tick, because the next subtraction makes the
        // time negative.
        stageTable[0][0] = 4000;
        stageTable[0][1] = 5;
        stageTable[1][0] = 2000;
        stageTable[1][1] = 6;
        stageTable[2][0] = 0;
        stageTable[2][1] = -1;
        stageTable[3][0] = 2000;
        stageTable[3][1] = -1;
        stageTable[4][0] = 750;
        stageTable[4][1] = -1;
        stageTable[5][0] = 750;
        stageTable[5][1] = -1;
        stageTable[6][0] = 750;
        stageTable[6][1] = -1;
        stageTable[7][0] = 3000;
        stageTable[7][1] = 7;
        stageTable[8][0] = 0;
        stageTable[8][1] = -1;
        stageTable[9][0] = 1500;
        stageTable[9][1] = -1;
        stageTable[10][0] = 3000;
        stageTable[10][1] = 8;
        stageTable[11][0] = 0;
        stageTable[11][1] = -1;
        stageTable[12][0] = 1000;
        stageTable[12][1] = -1;
        stageTable[13][0] = 2000;
        stageTable[13][1] = -1;
        stageTable[14][0] = 3500;
        stageTable[14][1] = 11;
        stageTable[15][0] = 3000;
        stageTable[15][1] = 12;
        stageTable[16][0] = 4500;
        stageTable[16][1] = -1;
        stageTable[17][0] = 3000;
        stageTable[17][1] = 13;
        stageTable[18][0] = 0;
        stageTable[18][1] = -1;
        stageTable[19][0] = 3000;
        stageTable[19][1] = 14;
        stageTable[20][0] = 3000;
        stageTable[20][1] = 9;
        stageTable[21][0] = 2000;
        stageTable[21][1] = -1;
        stageTable[22][0] = 3000;
        stageTable[22][1] = -1;
        stageTable[23][0] = 3000;
        stageTable[23][1] = 10;
        // Rows 24–31 keep Java's zero defaults. No mode reaches them: mode 1 plays rows 0–13 then
        // 20–22, and mode 2 plays rows 0–18, 32–34, 19, 21 and 22.
        stageTable[32][0] = 1500;
        stageTable[32][1] = -1;
        stageTable[33][0] = 1000;
        stageTable[33][1] = -1;
        stageTable[34][0] = 1000;
        stageTable[34][1] = -1;
        // Mode 1 returns and mode 2 breaks, which ends the constructor the same way. Any other
        // mode leaves stageLimit 0, so tickGame ends playback on its first step.
        switch (((BejeweledScreen)GameBoard.context.renderer).currentGame._mode)
        {
            case 1: // '\001'
                stageLimit = 17;
                return;

            case 2: // '\002'
                stageLimit = 25;
                break;

            default:
                break;
        }
    }

    /**
     * Shared event hook. action picks the effect, human gates the banners and most cursor changes,
     * and trigger, when not -1, is stored in pendingAction so onChange runs it once the banner
     * times out.
     */
    public final void triggerAction(int action, boolean human, int trigger)
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        GameBoard game = app.currentGame;
        // The trigger is stored even when the action itself then shows nothing, for example in
        // tutorial mode.
        if(trigger != -1)
            pendingAction = trigger;
        switch(action)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            // Cases 0–5 fall through into the 7–9 path, so they also show resource string 33 +
            // action.
            // Key codes 24–29 are sent only when input is unlocked and not in attract mode.
            if(!introRunning && !tutorial)
                app.playSound(24 + action, human);
            // fall through

        case 7:
        case 8:
        case 9:
            // Outside this guard cases 0–5 and 7–9 only break, so in tutorial mode or for a
            // non-human game they show no text.
            if(!tutorial && human)
            {
                // The string index is 33 + action: 33–38 for actions 0–5 and 40–42 for actions
                // 7–9, which leaves 39 to the level template of case 6.
                ByteString text = (ByteString)app.getResource((byte)17, true).getObject(33 + action);
                // Actions 9 and 7 forward key codes 16 and 17; the other values only show the text.
                if(action == 9)
                    app.playSound(16, human);
                else if(action == 7)
                    app.playSound(17, human);
                // The text is only shown while transition.state is 1; otherwise nothing is
                // displayed, but the method still returns here.
                if(transition.state == 1)
                    centerSprite(text);
                return;
            }
            break;

        case 6:
            if(human)
            {
                // Action 19 unfocuses the board cursor before the level banner appears.
                triggerAction(19, human, -1);
                ByteString template = (ByteString)app.getResource((byte)17, true).getObject(39);
                ByteString text = new ByteString(template);
                // The string must contain byte 56. The two writes below land at that index and the
                // next, in text.
                int slot = template.indexOf((byte)56, 0);
                // overwrite the placeholder with the two-digit level
                text.data[slot] = (byte)(48 + game._multiplier / 10);
                // For _multiplier 7 the two bytes become '0' and '7'; for 12 they become '1' and
                // '2'.
                text.data[slot + 1] = (byte)(48 + game._multiplier % 10);
                // Unlike cases 0–9, this banner is also withheld while the game is in state 0.
                if(transition.state == 1 && game._state != 0)
                    centerSprite(text);
                // The level label is refreshed even when no banner is shown.
                refreshLevelLabel();
                return;
            }
            break;

        // Showing a score resets the idle-hint timer. The score label is only rewritten when human
        // is true.
        case 15:
            idleTimer = 0;
            showMessage(human);
            return;

        // Only sets the flag. onChange acts on it once the banner has finished.
        case 16:
            paused = true;
            break;

        // Action 18 focuses the cursor and 19 unfocuses it. Both only act for human games and
        // re-place the cursor afterwards.
        case 18:
        case 19:
            if(human)
            {
                boolean focused;
                if(action == 18)
                    focused = true;
                else
                    focused = false;
                boardCursor.setFocused(focused);
                boardCursor.updateCursorPos();
                return;
            }
            break;

        // Unlike 18 and 19, this acts whatever human is and also stops the cursor's movement.
        case 21:
            boardCursor.setFocused(false);
            boardCursor.updateCursorPos();
            boardCursor.moving = false;
            return;

        default:
            break;
        }
    }

    /**
     * Restarts the banner with new text centered on (centerX, centerY) and gives it 2160 ms. The
     * pulse layer is stopped while the label is moved, then restarted.
     */
    private void centerSprite(ByteString text)
    {
        pulseLayer.position = 0;
        pulseLayer.stopped = true;
        bannerLabel.setText(text);
        Widget3 label = bannerLabel;
        short cx = (short)centerX;
        short cy = (short)centerY;
        label.invalidate();
        // The offsets use the label's size after setText. A label 100 wide and 20 high around
        // (160, 111) lands at (110, 101).
        label.posX = (short)(cx - label.width / 2);
        label.posY = (short)(cy - label.height / 2);
        label.onBoundsChanged();
        label.invalidate();
        pulseLayer.stopped = false;
        // onChange counts this down and hides the banner at 0, then runs pendingAction.
        fallbackTimer = 2160;
        bannerLabel.setVisibility(true);
    }

    /**
     * Hiding is always applied. Showing is refused in phase 0 and on any platform variant other
     * than 1. A null contentPanel, before init or after release, is ignored.
     */
    public final void setHelpVisible(boolean visible)
    {
        if(contentPanel == null)
            return;
        if(((BejeweledScreen)GameBoard.context.renderer).currentGame._state == 0 && visible)
            return;
        if(transition.state != 1 && visible)
        {
            return;
        } else
        {
            contentPanel.setVisibility(visible);
            return;
        }
    }

    /**
     * Tears down live play before the base class switches screens. It unfocuses the cursor, hides
     * the banner and tutorial panel, saves the cursor cell, stops the game and its board timer,
     * and cancels pending app work.
     */
    public final void changeState(int newState)
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        GameBoard game = app.currentGame;
        triggerAction(19, true, -1);
        bannerLabel.setVisibility(false);
        pulseLayer.position = 0;
        pulseLayer.stopped = true;
        tutorialPanel.setVisibility(false);
        if(!tutorial)
            game.lastSwap = boardCursor.row * 8 + boardCursor.column;
        game.stopped = true;
        // State 8 is turned back into 1 before leaving.
        if(game._state == 8)
            game._state = 1;
        game.board.stopTimer();
        if(game.board != null)
            game.board.reset();
        // refresh shows this ancestor again.
        topLayout.parent.parent.setVisibility(false);
        app.cancelPending();
        // The base call comes last, so the base class sees play already stopped.
        super.changeState(newState);
    }
    
    /**
     * Plays the tutorial script one frame at a time; onChange calls it instead of its normal idle
     * logic when tutorial is set. Each step lasts stageTable[row][0] ms, may show message
     * stageTable[row][1], and the switch below performs the step's action.
     */
    public final void tickGame(int elapsed)
    {
        // One tick is dropped whenever skipTick is set.
        if(skipTick)
        {
            skipTick = false;
            return;
        }
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        GameBoard game = app.currentGame;
        // The script waits while the game reports it is running or is still in state 0, so board
        // animations finish before the next step.
        if(game.isRunning() || game._state == 0)
            return;
        // The time is taken off before the wait checks below, so a step that has done its work
        // still uses up its time.
        stepTimeLeft -= elapsed;
        // Returning while stepDone is set and time remains stops a step's one-shot action below
        // from repeating every tick. Steps that never set it run on every tick for their whole
        // duration: 21 always, and 16 or 22 until the gauge leaves state 0. gameOver stops all
        // further playback.
        if(stepDone && stepTimeLeft >= 0 || gameOver)
            return;
        if(((BejeweledScreen)GameBoard.context.renderer).playPaused)
            return;
        // In tutorial mode this is the only place the gauge advances, so the gauge freezes while
        // the script waits.
        app.gauge.advance(elapsed);
        if(stepTimeLeft < 0)
        {
            // Row jumps by mode. Mode 1 goes from 13 to 20. Mode 2 goes from 18 to 32, from 34
            // back to 19, and from 19 to 21. Every other case moves to the next row.
            if(stageIndex == 13 && game._mode == 1)
                stageIndex = 20;
            else
            if(stageIndex == 18 && game._mode == 2)
                stageIndex = 32;
            else
            if(stageIndex == 19 && game._mode == 2)
                stageIndex = 21;
            else
            if(stageIndex == 34 && game._mode == 2)
                stageIndex = 19;
            else
                stageIndex++;
            stepCount++;
            // Mode 1 plays its 17th step at row 22; the 18th increment exceeds the limit, so row
            // 23 is never loaded. Mode 2 ends the same way after its 25th step.
            if(stepCount > stageLimit)
            {
                if(!gameOver)
                {
                    stepDone = true;
                    ByteString label = new ByteString();
                    label.appendString((ByteString)((BejeweledScreen)GameBoard.context.renderer).getResource((byte)11, true).getObject(20));
                    setLabel(5, label);
                    leftPanel.setEnabled(true);
                    gameOver = true;
                    // The index passed is mode - 1, so mode 2 passes 1.
                    app.setEnabled(game._mode - 1, false);
                }
                return;
            }
            stepTimeLeft = stageTable[stageIndex][0];
            stepDone = false;
            dropProgress = 0;
            // -1 means the step has no message. Any other value is an object index in resource 11.
            if(stageTable[stageIndex][1] != -1)
            {
                messageCount++;
                ObjectStreamReader tutorialRes = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)11, true);
                ByteString helpLine = new ByteString();
                ByteString message = (ByteString)tutorialRes.getObject(stageTable[stageIndex][1]);
                hintLabel.setText(message);
                // The label is centered vertically in its parent: a 130-high parent and a 60-high
                // label put it at y = 35.
                hintLabel.setPosition(hintLabel.posX, (short)((hintLabel.parent.height - hintLabel.height) / 2));
                stepDone = true;
                helpLine.appendString((ByteString)tutorialRes.getObject(21));
                // The heading becomes string 21, the message counter, string 22, a total and ")".
                helpLine.appendBytes(new ByteString(messageCount).data);
                helpLine.appendBytes(((ByteString)tutorialRes.getObject(22)).data);
                ByteString part = new ByteString();
                int count = 0;
                // The total is 6 for mode 1 and 9 for mode 2, less 4 when the mode is not 1 and
                // app.isEnabled(1) is false, so mode 2 can show 5.
                if(game._mode == 1)
                    count = 6;
                else
                if(game._mode == 2)
                    count = 9;
                if(game._mode != 1 && !app.isEnabled(1))
                    count -= 4;
                byte digits[] = new byte[16];
                int start = GameBoard.intToAscii(digits, count);
                // The copy takes the 16 - start bytes from the index intToAscii returned up to the
                // end of the buffer.
                part.copyFrom(digits, start, 16 - start);
                helpLine.appendBytes(part.data);
                part = new ByteString();
                part.appendBytes(GameBoard.stringToBytes(")").data);
                helpLine.appendBytes(part.data);
                helpLabel.setText(helpLine);
            }
            // Appending the panel to its own parent moves it last among its siblings, so it draws
            // above them at each new step.
            Widget3 panel = tutorialPanel;
            panel.parent.append(panel);
            panel.invalidate();
        }
        // Step actions run on the tick a step starts, and for the steps that never set stepDone
        // they run on every later tick as well.
        switch(stageIndex)
        {
        default:
            break;

        case 3: // '\003'
            boardCursor.setFocused(true);
            stepDone = true;
            break;

        // Rows 4, 5 and 6 each send direction 3 to the cursor, one 750 ms step at a time.
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            boardCursor.onKey(game._state, 3);
            stepDone = true;
            break;

        // Rows 9 and 32 select the tile under the cursor, and the cursor mode then follows the
        // game state.
        case 9: // '\t'
        case 32: // ' '
            game.selectTile(boardCursor.row, boardCursor.column);
            boardCursor.setMode(game._state);
            stepDone = true;
            break;

        // The gauge is unlocked only around the cursor call. Every gauge change in this switch
        // follows the same unlock and relock pattern.
        case 12: // '\f'
            app.gauge.locked = false;
            boardCursor.onKey(game._state, 1);
            app.gauge.locked = true;
            stepDone = true;
            break;

        case 13: // '\r'
            if(game._mode == 2)
            {
                app.gauge.locked = false;
                app.gauge.applyDelta(10, true, 2);
                app.gauge.locked = true;
            }
            stepDone = true;
            break;

        // Row 34 turns the gauge back on with value 1 if it has left the active state, and shows
        // its frame, center and bar.
        case 34: // '"'
            if(app.gauge.state != GaugeController.STATE_ACTIVE)
            {
                GaugeController gauge = app.gauge;
                gauge.state = GaugeController.STATE_ACTIVE;
                gauge.locked = false;
                gauge.value = 1;
                gauge.colorFrame.setVisibility(true);
                gauge.center.setVisibility(true);
                gauge.colorBar.setVisibility(true);
            }
            if(game._mode == 2)
            {
                app.gauge.locked = false;
                app.gauge.applyDelta(10, true, 1);
                app.gauge.locked = true;
            }
            stepDone = true;
            break;

        // Row 21 adds 20 points for every full 400 ms and carries the rest, so an elapsed time of
        // 1000 gives two awards and leaves 200. It never sets stepDone, so it runs for the row's
        // full 2000 ms.
        case 21: // '\025'
            dropProgress += elapsed;
            app.gauge.locked = false;
            while(dropProgress >= 400)
            {
                dropProgress -= 400;
                game.addScore(20);
                if(game._mode == 2)
                    app.gauge.applyDelta(20, true, 3);
            }

            app.gauge.locked = true;
            break;

        // Row 22 adds 30 points for every 150 ms, plus a gauge delta in mode 2. It keeps going
        // until the gauge leaves the active state; then the highlights are shown and the step
        // waits.
        case 22: // '\026'
            dropProgress += elapsed;
            app.gauge.locked = false;
            while(dropProgress >= 150)
            {
                dropProgress -= 150;
                game.addScore(30);
                if(game._mode == 2)
                    app.gauge.applyDelta(30, true, 2);
            }

            if(app.gauge.state != GaugeController.STATE_ACTIVE)
            {
                app.gauge.showHighlights(true, false, true);
                stepDone = true;
            }
            app.gauge.locked = true;
            break;

        case 33: // '!'
            app.gauge.locked = false;
            boardCursor.onKey(game._state, -1);
            app.gauge.locked = true;
            stepDone = true;
            break;

        // Row 16 advances the gauge by Short.MAX_VALUE every 45 ms until the gauge leaves the
        // active state, then shows the highlights and waits out the rest of its 4500 ms.
        case 16: // '\020'
            dropProgress += elapsed;
            app.gauge.locked = false;
            while(dropProgress >= 45)
            {
                dropProgress -= 45;
                app.gauge.advance(Short.MAX_VALUE);
            }

            if(app.gauge.state != GaugeController.STATE_ACTIVE)
            {
                app.gauge.showHighlights(false, true, false);
                stepDone = true;
            }
            app.gauge.locked = true;
            break;

        }
    }

    /**
     * Outside playPaused it starts the 400 ms fade and shows the top layout. In every case it then
     * refreshes the base screen, updates the game and asks for the help panel, which
     * setHelpVisible may still refuse.
     */
    public final void refresh()
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        if(!app.playPaused)
        {
            fadeLayer.stopped = false;
            fadeCountdown = 400;
            topLayout.parent.parent.setVisibility(true);
        }
        super.refresh();
        app.currentGame.update();
        setHelpVisible(true);
    }

    /**
     * Button handler. It first runs the key-sequence logic, then passes the event to the base
     * class, then acts on key-down commands. It returns true only for a key-down command that one
     * of its cases handles.
     */
    public final boolean pressButton(int commandId, boolean pressed)
    {
        // In tutorial mode only commands 5, 27 and 6 get through.
        if(tutorial && commandId != 5 && commandId != 27 && commandId != 6)
            return false;
        if(paused)
            return false;
        GameBoard game = ((BejeweledScreen)GameBoard.context.renderer).currentGame;
        // holding key 7 arms the cheat sequence
        if(commandId == 7 && !game.cheatsEnabled && game._mode != 3)
        {
            // pressed means released. The press restarts the timer (the main loop's key repeats
            // do not), and sequencePending takes the inverse of pressed. update opens entry
            // (sequenceIndex 0) once the flag has stayed set for more than 3000 ms.
            if(!sequencePending)
                sequenceTimer = 0;
            sequencePending = !pressed;
        }
        // During entry only key-down events count (pressed means released), except the key
        // repeats of the held 7. Command 18 is taken as a strike until three strikes have been
        // used. Every other key is compared in order against cheatSequence.
        if(sequenceIndex != -1 && !pressed && commandId != 7)
        {
            if(commandId == 18 && !phaseTwo)
            {
                strikesLeft--;
                if(strikesLeft == 0)
                {
                    phaseTwo = true;
                    // Ten Short.MAX_VALUE samples fill the FPS window. From then on onChange
                    // averages a full ten-entry window.
                    for(int i = 10; i > 0; i--)
                        fpsHistory.append(Short.MAX_VALUE);

                    // Cells 48 to 63, the bottom two rows, are set to 3.
                    for(int i = 16; i > 0; i--)
                        game.setCell(64 - i, 3);

                }
            } else
            {
                // A single mismatch clears sequenceSuccess, but entry still goes on until six keys
                // have been read.
                if(cheatSequence[sequenceIndex] != commandId)
                    sequenceSuccess = false;
                // After the sixth key entry closes. A full match enables cheats, and also toggles
                // fixedFill when phaseTwo is set.
                if(++sequenceIndex == 6)
                {
                    sequenceIndex = -1;
                    if(sequenceSuccess)
                    {
                        if(phaseTwo)
                            game.fixedFill = !game.fixedFill;
                        game.cheatsEnabled = true;
                        ((BejeweledScreen)GameBoard.context.renderer).playSound(0, true);
                    }
                    sequenceSuccess = false;
                    // Entry had set state 1 and unfocused the cursor; closing restores state 2 and
                    // focuses it through action 18.
                    game._state = 2;
                    triggerAction(18, true, -1);
                }
            }
        }
        boolean ok = false;
        // The base class sees every event, including those refused below.
        super.pressButton(commandId, pressed);
        if(pressed)
        {
            inputIdleTime = 0;
            ok = true;
            // Without cheats only 5, 12 and 14 go on. 14 has no case, so the default sets ok back
            // to false: with cheats off, 14 returns false and 5 returns true.
            if(!game.cheatsEnabled && commandId != 5 && commandId != 12 && commandId != 14)
                return false;
            switch(commandId)
            {
            case 5: 
            case 12: 
                // A set suppressInput swallows exactly one select.
                if(suppressInput)
                {
                    suppressInput = false;
                    break;
                }
                if(boardCursor.moving)
                {
                    game.selectTile(boardCursor.row, boardCursor.column);
                    boardCursor.setMode(game._state);
                }
                break;

            // Command 7 calls onIdle unless the game is in state 1 or in phase 2 or 3.
            case 7: 
                if(game._state != 1 && game.phase != 2 && game.phase != 3)
                    game.onIdle();
                break;

            // Outside mode 1 this toggles slow motion by dividing stepIncrement by 7 on entry and
            // multiplying it back on exit. Integer division means 70 goes to 10 and back to 70,
            // while 20 goes to 2 and comes back as 14.
            case 8: 
                if(game != null && game._mode != 1)
                {
                    GaugeController gauge = ((BejeweledScreen)GameBoard.context.renderer).gauge;
                    int speed;
                    if(gauge.slowMotion)
                        speed = gauge.stepIncrement * 7;
                    else
                        speed = gauge.stepIncrement / 7;
                    gauge.stepIncrement = speed;
                    gauge.slowMotion = !gauge.slowMotion;
                }
                break;

            // The hint cell is only selected when the game reports isFull and a hint exists.
            case 10: 
                if(game != null && game.isFull() && game._hintCell != -1)
                    game.board.selectCell(game._hintCell);
                break;

            // Sets the cell under the moving cursor to -1.
            case 16: 
                if(boardCursor != null && boardCursor.moving)
                    game.setCell(boardCursor.row * 8 + boardCursor.column, -1);
                break;

            case 17: 
                game.fixedFill = !game.fixedFill;
                break;

            // The score bonus is 100 × _multiplier: multiplier 3 adds 300. In mode 2 the gauge
            // gets the same delta with 6 as the third argument.
            case 18: 
                game.addScore(100 * game._multiplier);
                if(game._mode == 2)
                    ((BejeweledScreen)GameBoard.context.renderer).gauge.applyDelta(100 * game._multiplier, true, 2 * game._multiplier);
                break;

            default: 
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Turns direction keys into cursor moves. Keys 15, 9, 11 and 13 are mapped onto 2, 1, 3 and 4.
     * Tutorial mode, pause and open key entry all return false.
     */
    public final boolean handleKey(int key)
    {
        if(tutorial)
            return false;
        // Any key that reaches here resets the idle time, even one that is not handled.
        if(!paused && sequenceIndex == -1)
        {
            boolean handled = true;
            inputIdleTime = 0;
            GameBoard game = ((BejeweledScreen)GameBoard.context.renderer).currentGame;
            int dir = 1;
            if(key == 15)
                key = 2;
            else
            if(key == 9)
                key = 1;
            else
            if(key == 11)
                key = 3;
            else
            if(key == 13)
                key = 4;
            switch(key)
            {
            // Key 2 gives -1 and key 4 gives -3. Keys 1 and 3 keep their own value as the
            // direction. These are the ±1 and ±3 codes that onChange uses to choose a swap
            // neighbour: -3 right, 3 left, -1 down, 1 up.
            case 2: 
            case 4: 
                dir = (key - 1) * -1;
                // fall through
            case 1: 
            case 3: 
                if(dir > 0)
                    dir = key;
                // In phase 0 each direction is reversed, so key 13 (mapped to 4) gives 3 instead
                // of -3.
                if(game.phase == 0)
                    dir = -dir;
                boardCursor.onKey(game._state, dir);
                break;

            default:
                handled = false;
                break;
            }
            return handled;
        }
        return false;
    }
       
    /**
     * A load request (-117) while the hint panel exists marks the app hidden and unfocuses the
     * board cursor before the base class handles it.
     */
    public final boolean onClose(Widget3 source, int target, int data)
    {
        if(contentPanel != null)
        {
            ((BejeweledScreen)GameBoard.context.renderer).playPaused = true;
            triggerAction(19, true, -1);
        }
        return super.onClose(source, target, data);
    }

    /**
     * Cancels pending app work, clears the controller's target and releases resource 30 before the
     * base class loads.
     */
    public final void loadData()
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        app.cancelPending();
        app.controller.setTarget(null);
        app.releaseResource((byte)30);
        super.loadData();
    }

    /**
     * Outside tutorial mode and mode 3 it sets playPaused. If no screen is open, it also jumps the
     * fade to its end, and outside tutorial mode and mode 3 it stops the board timer and issues
     * command 18.
     */
    public final void onPause()
    {
        GameBoard game = ((BejeweledScreen)GameBoard.context.renderer).currentGame;
        boolean modeThree = game._mode == 3;
        if(!tutorial && !modeThree)
            ((BejeweledScreen)GameBoard.context.renderer).playPaused = true;
        // The fade is finished off at once here, because onChange does not count it down while the
        // screen is away.
        if(!((BejeweledScreen)GameBoard.context.renderer).isScreenOpen())
        {
            fadeLayer.advanceChildren(0, Short.MAX_VALUE);
            fadeLayer.position = 0;
            fadeLayer.stopped = true;
            if(game == null || !modeThree && !tutorial)
            {
                game.board.stopTimer();
                handleCommand(18);
            }
        }
    }

    /**
     * Per-frame driver. In order it updates the FPS meter, times key-entry opening, runs the game
     * state machine or tutorial script, applies cursor swipes, counts down the fade and banner,
     * and handles pause. The base onChange always runs last, even when root is null.
     */
    public final void onChange(int timeElapsed, int dt)
    {
        // Before init builds root, only the base class runs.
        if(root != null)
        {
            // The meter runs from the three strikes until the too-low latch is set.
            if(phaseTwo && !fpsTooLow)
            {
                int fpsSum = 0;
                ByteString text = new ByteString(GameBoard.stringToBytes("FPS: "));
                if(dt > 0)
                {
                    // Each sample is 1000 / dt: a 40 ms frame gives 25 FPS. A dt of 0 adds no
                    // sample.
                    fpsHistory.append(1000 / dt);
                    IntList history = fpsHistory;
                    // drop the oldest sample so the average covers a fixed window
                    if(history.size > 0)
                    {
                        if(history.size > 0)
                            history.size--;
                        for(int i = 0; i < history.size; i++)
                            history.data[i] = history.data[i + 1];

                    }
                }
                for(int i = fpsHistory.size - 1; i >= 0; i--)
                    fpsSum += fpsHistory.data[i];

                // The sum of the ten samples is divided by the window size, so the average
                // reflects about the last ten frames.
                int averageFps = fpsSum / fpsHistory.size;
                // The latch needs the average to stay at 5 or below for more than 2000 ms in a
                // row. Any frame above 5 resets the count.
                if(averageFps <= 5)
                {
                    lowFpsTime = lowFpsTime + dt;
                    if(lowFpsTime > 2000)
                        fpsTooLow = true;
                } else
                {
                    lowFpsTime = 0;
                }
                if(fpsTooLow)
                {
                    text.appendBytes(GameBoard.stringToBytes("FPS TOO LOW").data);
                    debugLabel.setText(new ByteString(text));
                    fpsLabel.setText(new ByteString(text));
                } else
                {
                    text.appendBytes(new ByteString(averageFps).data);
                    fpsLabel.setText(new ByteString(text));
                    if(averageFps < lowestFps)
                    {
                        text.appendBytes(GameBoard.stringToBytes("LOWEST: ").data);
                        lowestFps = averageFps;
                        text.appendBytes(new ByteString(averageFps).data);
                        debugLabel.setText(new ByteString(text));
                    }
                }
            }
            // Holding command 7 for more than 3000 ms opens entry at key 0. The game is put in
            // state 1 and the cursor unfocused until entry closes in pressButton.
            if(sequencePending)
            {
                sequenceTimer += dt;
                if(sequenceTimer > 3000)
                {
                    sequencePending = false;
                    sequenceIndex = 0;
                    sequenceSuccess = true;
                    ((BejeweledScreen)GameBoard.context.renderer).currentGame._state = 1;
                    triggerAction(19, true, -1);
                }
            }
            inputIdleTime += dt;
            BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
            GameBoard game = app.currentGame;
            int gameMode = game._mode;
            // Everything below up to the cursor-swipe block is skipped while paused.
            if(!paused)
            {
                GaugeController gauge = app.gauge;
                PlayScreen screen = (PlayScreen)app.activeScreen;
                // State 6 shows the help panel and starts the game.
                if(game._state == 6)
                {
                    screen.setHelpVisible(true);
                    game.startGame();
                } else
                if(game._state == 1)
                {
                    // The warning runs once per warningStage cycle. At 1500 ms it shows the gauge
                    // highlights, and at 3000 ms it raises action 5 with trigger 5, so the scatter
                    // runs when that banner times out.
                    if(game.warningStage != 2)
                    {
                        game.warningTimer += dt;
                        if(game.warningTimer >= 1500 && game.warningStage == 0)
                        {
                            gauge.showHighlights(false, true, false);
                            game.warningStage = 1;
                        } else
                        if(game.warningTimer >= 3000 && game.warningStage == 1)
                        {
                            screen.triggerAction(5, game.human, 5);
                            game.warningTimer = 0;
                            game.warningStage = 2;
                        }
                    }
                    Board board = game.board;
                    // Once the board animation reaches its extent, the kind stored in
                    // selectedIndex chooses the follow-up. clearKind removes that kind first.
                    if(board.position >= board.extent)
                    {
                        int kind = game.board.selectedIndex;
                        game.board.clearKind(kind);
                        // Kinds 11 and 12 end a swap. Two different selected cells finish the swap
                        // and return to state 1; otherwise the state becomes 2. Both selections
                        // are then cleared.
                        if(kind == 12 || kind == 11)
                        {
                            if(game.selected[0] != game.selected[1])
                            {
                                game.finishSwap();
                                game._state = 1;
                            } else
                            {
                                game._state = 2;
                            }
                            game.selected[0] = -1;
                            game.selected[1] = -1;
                        } else
                        if(kind == 9)
                        {
                            game.resolveCascade(true);
                        } else
                        if(kind == 10)
                        {
                            game.board.clearKind(9);
                            game.resolveCascade(false);
                        } else
                        if(kind == 4)
                        {
                            game.board.clearKind(9);
                            game.board.setSpeed(1);
                            if(game.score == 0)
                                screen.triggerAction(0, game.human, -1);
                            screen.triggerAction(18, game.human, -1);
                            game._state = 2;
                            game.update();
                            if(game._mode == 2 && !game.tutorial)
                                gauge.locked = false;
                        } else
                        if(kind == 7)
                        {
                            game.finishTurn();
                            game._state = 5;
                        } else
                        if(kind == 5 || kind == 3)
                            if(kind == 3)
                            {
                                game.suspended = false;
                                game.finishTurn();
                            } else
                            if(game.waiting)
                            {
                                game.finishTurn();
                                screen.triggerAction(16, game.human, -1);
                            } else
                            {
                                game.startGame();
                            }
                    }
                } else
                if(gauge.state != GaugeController.STATE_ACTIVE && game.human && !game.tutorial)
                    game.onIdle();
                if(!tutorial)
                {
                    app.gauge.advance(dt);
                    if(game._state != 1 && game._state != 0)
                    {
                        if(game._mode != 3 && !app.playPaused)
                        {
                            idleTimer += dt;
                            // After 15000 ms the hint is shown only if transition.state is 1 and a
                            // hint cell exists, but the timer resets either way.
                            if(idleTimer >= 15000)
                            {
                                if(transition.state == 1 && game._hintCell != -1)
                                    game.board.selectCell(game._hintCell);
                                idleTimer = 0;
                            }
                        }
                        glintTimer += dt;
                        // If input has not been idle for 3000 ms yet, the timer is held at 60000,
                        // so the glint plays as soon as it has.
                        if(glintTimer >= 60000)
                        {
                            if(inputIdleTime >= 3000)
                            {
                                Board board = game.board;
                                int delay = 0;
                                int rowDelay = 0;
                                if(board.timerActive)
                                    board.stopTimer();
                                for(int row = 0; row < 8; row++)
                                {
                                    // Each cell waits (row + column) × 25 ms, so the glint sweeps
                                    // diagonally. Row 2, column 3 waits 125 ms. A channel's
                                    // startDelay is only ever lowered, never raised.
                                    delay = rowDelay;
                                    for(int column = 0; column < 8; column++)
                                    {
                                        int pos = row * 8 + column;
                                        if(board.cells[pos].tryBind(0, null, board.glintCurve))
                                        {
                                            AnimationChannel channel = board.cells[pos];
                                            if(delay < channel.startDelay)
                                                channel.startDelay = delay;
                                            board.cells[pos].attachTo(board.effectLayer);
                                        }
                                        delay += 25;
                                    }

                                    rowDelay += 25;
                                }

                                // After the last row, delay ends at 175 + 8 × 25 = 375, so
                                // hideTimer is 375 + 250 - 25 = 600 ms.
                                board.hideTimer = delay + 250 - 25;
                                board.timerActive = true;
                                board.effectLayer.stopped = false;
                                board.stopped = false;
                                glintTimer = 0;
                            } else
                            {
                                glintTimer = 60000;
                            }
                        }
                    }
                } else
                {
                    tickGame(dt);
                }
                // The cursor reports a finished swipe with a nonzero lastDirection and stepState
                // 2; each swipe is handled once and then cleared.
                int direction = boardCursor.lastDirection;
                if(direction != 0 && boardCursor.stepState == 2)
                {
                    int row = boardCursor.row;
                    int column = boardCursor.column;
                    boolean swapped = false;
                    // A swipe only swaps gems in state 3. Otherwise the cursor just restarts its
                    // move timer.
                    if(game._state == 3)
                    {
                        game.selected[0] = row * 8 + column;
                        // The neighbour is the selected cell +1 (-3, right), +8 (-1, down), -1 (3,
                        // left) or -8 (1, up). The edge checks block wrap-around, so row 2, column
                        // 7 with -3 swaps nothing, and an empty neighbour (-1) is refused.
                        switch(direction)
                        {
                        case -3:
                            if(column < 7)
                            {
                                game.selected[1] = game.selected[0] + 1;
                                if(game.cells[game.selected[1]] == -1)
                                    swapped = false;
                                else
                                    swapped = game.swapSelected();
                            }
                            break;

                        case -1:
                            if(row < 7)
                            {
                                game.selected[1] = game.selected[0] + 8;
                                if(game.cells[game.selected[1]] == -1)
                                    swapped = false;
                                else
                                    swapped = game.swapSelected();
                            }
                            break;

                        case 3:
                            if(column > 0)
                            {
                                game.selected[1] = game.selected[0] - 1;
                                if(game.cells[game.selected[1]] == -1)
                                    swapped = false;
                                else
                                    swapped = game.swapSelected();
                            }
                            break;

                        case 1:
                            if(row > 0)
                            {
                                game.selected[1] = game.selected[0] - 8;
                                if(game.cells[game.selected[1]] == -1)
                                    swapped = false;
                                else
                                    swapped = game.swapSelected();
                            }
                            break;

                        default:
                            break;
                        }
                        // A refused swap leaves no selection behind.
                        if(!swapped)
                        {
                            game.selected[0] = -1;
                            game.selected[1] = -1;
                        }
                    }
                    // After a swap the cursor moves along with the gem and waits 300 + 200 = 500
                    // ms; without one it waits 700 ms.
                    int extraDelay = 400;
                    SlideCursor cursor = boardCursor;
                    if(swapped)
                    {
                        if(cursor.lastDirection == -3)
                            cursor.column++;
                        else
                        if(cursor.lastDirection == 3)
                            cursor.column--;
                        else
                        if(cursor.lastDirection == 1)
                            cursor.row--;
                        else
                        if(cursor.lastDirection == -1)
                            cursor.row++;
                        extraDelay = 200;
                        cursor.turning = !cursor.turning;
                    }
                    cursor.moveTimer.setRate(-65536);
                    cursor.moveTimer.position = 300 + extraDelay;
                    cursor.moveTimer.stopped = false;
                    // Clearing lastDirection and setting stepState 1 stops the same swipe from
                    // being applied again next frame.
                    cursor.lastDirection = 0;
                    cursor.stepState = 1;
                }
            }
            // The fade counts down from refresh's 400 ms and is then jumped to its end.
            if(!fadeLayer.isPaused())
            {
                fadeCountdown -= dt;
                if(fadeCountdown <= 0)
                {
                    fadeLayer.advanceChildren(0, Short.MAX_VALUE);
                    fadeLayer.position = 0;
                    fadeLayer.stopped = true;
                }
            }
            if(!pulseLayer.isPaused())
            {
                // A frame of 400 ms or more takes only 100 ms off the banner, so after a 1000 ms
                // stall the banner keeps most of its remaining time.
                if(dt < 400)
                    fallbackTimer -= dt;
                else
                    fallbackTimer -= 100;
                if(fallbackTimer <= 0)
                {
                    fallbackTimer = 0;
                    pulseLayer.position = 0;
                    pulseLayer.stopped = true;
                    bannerLabel.setVisibility(false);
                    // The queued action runs once, just after the banner is hidden.
                    switch(pendingAction)
                    {
                    // Scatter: every cell that accepts the scatter animation starts after a delay
                    // drawn from randomRange(0, 400).
                    case 5: // '\005'
                    {
                        Board board = game.board;
                        board.reset();
                        board.position = 0;
                        board.stopped = true;
                        for(int row = 0; row < 8; row++)
                        {
                            for(int column = 0; column < 8; column++)
                            {
                                int cell = row * 8 + column;
                                if(board.cells[cell].tryBind(5, board.scatterCurve, board.scatterFrames))
                                {
                                    AnimationChannel channel = board.cells[cell];
                                    short delay = GameBoard.randomRange((short)0, (short)400);
                                    if(delay < channel.startDelay)
                                        channel.startDelay = delay;
                                    board.cells[cell].attachTo(board.effectLayer);
                                }
                            }

                        }

                        // The board's extent is raised to at least 2199, so onChange waits for the
                        // scatter before handling kind 5.
                        if(2199 > board.extent)
                            board.extent = 2199;
                        board.effectLayer.stopped = false;
                        board.stopped = false;
                        // Kind 5 is what the state machine above handles once the scatter has
                        // finished.
                        board.selectedIndex = 5;
                        // The app vibrates when soundOn is set; otherwise the game's action 21 is
                        // tried instead.
                        if(((BejeweledScreen)GameBoard.context.renderer).soundOn)
                            ((BejeweledScreen)GameBoard.context.renderer).vibrate(500, game.human);
                        else
                            game.tryAction(21, game.human);
                        game._state = 1;
                        break;
                    }

                    // Gem drop: new curves, highlight and overlay come from resource 17 objects
                    // 44–47, and each row falls after the row above it.
                    case 3: // '\003'
                    {
                        game.tryAction(22, game.human);
                        game.board.reset();
                        game.board.clearKind(10);
                        Board board = game.board;
                        ObjectStreamReader playRes = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)17, true);
                        short fallCurve[] = (short[])playRes.getObject(44);
                        short fallFrames[] = (short[])playRes.getObject(45);
                        board.highlight = (MovableObject)playRes.getObject(46);
                        board.overlay = (MovableObject)playRes.getObject(47);
                        int delay = 0;
                        for(int cell = 0; cell < 64; cell++)
                        {
                            // The delay grows by 235 at the start of each row, so row r starts at
                            // (r + 1) × 235: row 0 at 235 and row 7 at 1880.
                            if(cell % 8 == 0)
                                delay += 235;
                            if(board.cells[cell].tryBind(3, fallCurve, fallFrames))
                            {
                                AnimationChannel channel = board.cells[cell];
                                if(delay < channel.startDelay)
                                    channel.startDelay = delay;
                                board.cells[cell].attachTo(board.effectLayer);
                            }
                        }

                        // The extent becomes at least 625 + 1880 = 2505, covering the last row's
                        // fall.
                        int total = 625 + delay;
                        if(total > board.extent)
                            board.extent = total;
                        BejeweledScreen app3 = (BejeweledScreen)GameBoard.context.renderer;
                        PlayScreen screen = (PlayScreen)app3.activeScreen;
                        // A hidden panel for the current mode is placed under bannerPanel and
                        // raised to the top. The highlight and overlay are attached to it and play
                        // on the effect layer.
                        board.session = new MenuPanel(app3.currentGame._mode);
                        board.session.setParent(screen.bannerPanel);
                        Widget3 session = board.session;
                        session.parent.append(session);
                        session.invalidate();
                        board.session.setVisibility(false);
                        board.highlight.attach(board.session, 1);
                        board.overlay.attach(board.session, 5);
                        board.effectLayer.addItem(board.highlight, 0, 0x00007fff);
                        board.effectLayer.addItem(board.overlay, 0, 0x00007fff);
                        board.effectLayer.stopped = false;
                        board.stopped = false;
                        board.selectedIndex = 3;
                        // Outside mode 3 the drop awards calcScore(3, 1) × 10.
                        if(game._mode != 3)
                            game.addScore(game.calcScore(3, 1) * 10);
                        game._state = 1;
                        ((PlayScreen)((BejeweledScreen)GameBoard.context.renderer).activeScreen).triggerAction(19, game.human, -1);
                        game._state = 1;
                        break;
                    }

                    default:
                        break;
                    }
                    // A pending action is cleared even when its id has no case.
                    pendingAction = -1;
                }
            } else
            if(paused)
            {
                switch(gameMode)
                {
                case 1: // '\001'
                case 2: // '\002'
                    handleCommand(102);
                    break;

                default:
                    break;
                }
                paused = false;
            }
        }
        super.onChange(timeElapsed, dt);
    }

    /**
     * Undoes init and enter. It detaches panels, releases the game and cursor, drops the gauge's
     * widgets, removes the fade layer from the renderer stream and the pulse layer from the
     * listeners, and then lets the base class release.
     */
    public final void release()
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        // topLayout guards overlaySprite as well, and bonusSprite guards six other sprites. Each
        // group is nulled after detaching, so later null checks skip it.
        if(topLayout != null)
        {
            topLayout.detach();
            topLayout = null;
            overlaySprite.detach();
            overlaySprite = null;
        }
        if(bonusSprite != null)
        {
            bonusSprite.detach();
            bonusSprite = null;
            rightSprite.detach();
            rightSprite = null;
            infoSprite.detach();
            infoSprite = null;
            sideSprite.detach();
            sideSprite = null;
            pauseSprite.detach();
            pauseSprite = null;
            frameSprite.detach();
            frameSprite = null;
            menuSprite.detach();
            menuSprite = null;
        }
        if(levelFrame != null)
        {
            levelFrame.detach();
            levelFrame = null;
        }
        // The gauge stays locked after the game is released.
        app.currentGame.release();
        app.gauge.locked = true;
        if(boardCursor != null)
        {
            boardCursor.release();
            boardCursor = null;
        }
        contentPanel = null;
        GaugeController gauge = app.gauge;
        // init assigns these gauge widgets again from resource 18.
        gauge.colorFrame = null;
        gauge.progress = null;
        gauge.bottom = null;
        gauge.colorBar = null;
        gauge.center = null;
        gauge.top = null;
        gauge.left = null;
        // This undoes the stream add in init.
        if(fadeLayer != null)
        {
            GameBoard.context.renderer.stream.remove(fadeLayer);
            fadeLayer = null;
        }
        // This undoes the addListener in init, and the banner label is taken off its parent.
        if(pulseLayer != null)
        {
            pulseLayer.position = 0;
            pulseLayer.stopped = true;
            app.removeListener(pulseLayer, true);
            bannerLabel.setVisibility(false);
            bannerLabel.setParent(null);
            bannerLabel = null;
            pulseLayer = null;
        }
        if(hintFrame != null)
        {
            hintFrame.detach();
            hintFrame = null;
        }
        if(hintBackground != null)
        {
            hintBackground.detach();
            hintBackground = null;
        }
        super.release();
    }

    /**
     * Writes the current score into scoreLabel. With show false the label is left unchanged.
     */
    public final void showMessage(boolean show)
    {
        ByteString text = new ByteString();
        GameBoard game = ((BejeweledScreen)GameBoard.context.renderer).currentGame;
        if(show)
        {
            text.appendString(new ByteString(game.score));
            scoreLabel.setText(text);
        }
    }

    /**
     * Writes the current _multiplier as decimal text into levelLabel.
     */
    private void refreshLevelLabel()
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        ByteString text = new ByteString();
        text.appendString(new ByteString(app.currentGame._multiplier));
        levelLabel.setText(text);
    }

    /**
     * Prepares a match. It sets the key sequence, builds the board's layers, then either clears
     * the board for a new game or restores the saved one before the base enter runs. The level
     * label, score label, save flag and key mappings are set last.
     */
    public final void enter() 
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        app.newScoreRank = 0;
        ((BejeweledScreen)GameBoard.context.renderer).playPaused = false;
        // The six codes are compared in order against the commands pressButton receives while
        // entry is open.
        cheatSequence[0] = 9;
        cheatSequence[1] = 11;
        cheatSequence[2] = 10;
        cheatSequence[3] = 9;
        cheatSequence[4] = 15;
        cheatSequence[5] = 14;
        boardCursor.setFocused(false);
        GameBoard game = app.currentGame;
        GaugeController gauge = ((BejeweledScreen)GameBoard.context.renderer).gauge;
        Board board = game.board;
        ((BejeweledScreen)GameBoard.context.renderer).addListener(board, true);
        board.position = 0;
        board.stopped = true;
        // Layers are added in this order: overlay, pieces, HUD, root (pane and cursor sprite),
        // sprites and effects. Each starts stopped at position 0.
        board.overlayLayer = new ItemStrip(64);
        board.add(board.overlayLayer);
        Layer overlay = board.overlayLayer;
        overlay.position = 0;
        overlay.stopped = true;
        board.pieceLayer = new ItemStrip(64);
        board.add(board.pieceLayer);
        Layer pieces = board.pieceLayer;
        pieces.position = 0;
        pieces.stopped = true;
        board.hudLayer = new ItemStrip(64);
        board.add(board.hudLayer);
        Layer hud = board.hudLayer;
        hud.position = 0;
        hud.stopped = true;
        board.rootLayer = new Layer();
        board.add(board.rootLayer);
        board.rootLayer.add(board.pane);
        board.rootLayer.add(board.cursorSprite);
        board.rootLayer.position = 0;
        board.rootLayer.stopped = true;
        board.spriteLayer = new ItemStrip(42);
        board.add(board.spriteLayer);
        Layer sprites = board.spriteLayer;
        sprites.position = 0;
        sprites.stopped = true;
        // The effect layer holds up to 130 items; the glint, scatter and drop channels are
        // attached to it.
        board.effectLayer = new ItemStrip(130);
        board.add(board.effectLayer);
        Layer effects = board.effectLayer;
        effects.position = 0;
        effects.stopped = true;
        // State 0 is a fresh game: tutorial games get the seed 12345, others a random seed, the
        // gauge is set up for the mode at level 1, and every cell is emptied to -1.
        if(game._state == 0)
        {
            // demo games use a fixed seed so they replay identically
            game.rng.seed = game.tutorial ? 12345 : GameBoard.randomRange((short)0, Short.MAX_VALUE);
            gauge.locked = false;
            gauge.configure(game._mode, 1);
            gauge.locked = true;
            for(int i = 0; i < 64; i++)
                game.cells[i] = -1;

        }
        // Restore from the mode's data file. The fields are read in a fixed order: eight single
        // bytes, 64 cells, four ints and then the gauge fields. Reordering these reads would
        // misread every later field.
        if(game.autoFill)
        {
            BejeweledScreen app2 = (BejeweledScreen)GameBoard.context.renderer;
            RecordStream infile = new RecordStream(GameBoard.openDataFile((byte)game._mode), (byte)0);
            game.waiting = (infile.readByte() == 1);
            game.cheatsEnabled = (infile.readByte() == 1);
            game._mode = infile.readByte();
            game._hintCell = infile.readByte();
            game._multiplier = infile.readByte();
            game._comboCount = infile.readByte();
            game.selected[0] = infile.readByte();
            game.selected[1] = infile.readByte();
            for(int i = 0; i < 64; i++)
                game.cells[i] = infile.readByte();

            game.bestMatch = infile.readInt();
            game.totalMatches = infile.readInt();
            game.cascadeTotal = infile.readInt();
            game.score = infile.readInt();
            // configure runs before the gauge fields are read, so the saved state, mode and
            // timings overwrite its defaults.
            app2.gauge.configure(game._mode, game._multiplier);
            gauge = app2.gauge;
            gauge.state = infile.readByte();
            gauge.gaugeMode = infile.readByte();
            gauge.remaining = infile.readShort();
            gauge.elapsed = infile.readShort();
            gauge.value = infile.readShort();
            // A restored full gauge is also marked finished.
            if(gauge.state == GaugeController.STATE_FULL)
                gauge.finished = true;
            app2.gauge.locked = false;
            app2.gauge.applyDelta(0, true, 0);
            app2.gauge.locked = true;
            infile.close();
            // A restored board with no match finishes the turn at once, with bonusPending set
            // first if the score is above 0.
            if(!game.hasMatch())
            {
                if(game.score > 0)
                    game.bonusPending = true;
                game.finishTurn();
            }
        }
        // Both the new-game path and the restore path end here to sync the gauge and tiles before
        // the base enter.
        gauge.update();
        game.syncTiles();
        super.enter();
        // Tutorial mode labels the two side slots from tutorial resource strings 19 and 16 and
        // gives the panels states 99 and 100.
        if(tutorial)
        {
            ObjectStreamReader tutorialRes = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)11, true);
            setLabel(5, (ByteString)tutorialRes.getObject(19));
            leftPanel.setEnabled(true);
            setLabel(6, (ByteString)tutorialRes.getObject(16));
            leftPanel.state = 99;
            rightPanel.state = 100;
            app.gauge.locked = true;
        }
        refreshLevelLabel();
        showMessage(true);
        // needsSyncSave is set on every entry.
        app.needsSyncSave = true;
        // All three codes (143, 151 and 26) are paired with 5, the command that pressButton treats
        // as select and that tutorial mode still accepts.
        GameBoard.context.renderer.mapKey(143, 5);
        ((BejeweledScreen)GameBoard.context.renderer).mapKey(151, 5);
        ((BejeweledScreen)GameBoard.context.renderer).mapKey(26, 5);
    }

    /**
     * Builds the play screen after the base init. It lays out the board's per-cell sprites, score
     * popups and keyframe tables, the tutorial panel, cursor, banner and gauge widgets, and it
     * fixes their draw order.
     */
    public final void init()
    {
        super.init();
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        GameBoard game = app.currentGame;
        // Only human games get a new Board; otherwise the game's existing board is filled in.
        if(game.human)
        {
            game.board = new Board();
        }
        Board board = game.board;
        ObjectStreamReader res = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)18, true);
        // The board is laid out in 26 px cells from origin (39, 2); a swap overshoots by 10 px.
        board.cellSize = 26;
        board.swapOvershoot = 10;
        board.originY = 2;
        board.originX = 39;
        Widget2 widget = (Widget2)res.getObject(0);
        Widget2 gemPanel = (Widget2)res.getObject(4);
        short popupCurve[] = (short[])res.getObject(22);
        // Eight pattern tables come from resource 18 objects 14–21.
        for(int i = 0; i < 8; i++)
            board.patterns[i] = (short[])res.getObject(14 + i);

        res = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)17, true);
        ResourceEntry font = (ResourceEntry)res.getObject(3);
        int cellColumn = 0;
        int cellRow = 0;
        short explosionCurve[] = (short[])res.getObject(27);
        // one animation channel per board cell, laid out row by row
        for(int cell = 0; cell < 64; cell++)
        {
            board.cells[cell] = new AnimationChannel(cellColumn, cellRow);
            AnimationChannel channel = board.cells[cell];
            int tileSize = board.cellSize;
            Image2 gemSheet = (Image2)((BejeweledScreen)GameBoard.context.renderer).getResource((byte)17, true).getObject(7);
            channel.sprite = new AnimatedSprite();
            AnimatedSprite sprite = channel.sprite;
            sprite.shape = gemSheet;
            sprite.setFrame(sprite.frameIndex);
            channel.sprite.setFrame(0);
            channel.sprite.setParent(gemPanel);
            // Each gem sits at column × 26 + 2, row × 26 + 4, and its highlight sits 2 px higher.
            // Cell 10 (row 1, column 2) puts the gem at (54, 30) and the highlight at (54, 28).
            channel.sprite.setPosition((short)(channel.slot * tileSize + 2), (short)(channel.layer * tileSize + 4));
            channel.yBuffer = new CurveSprite();
            channel.yBuffer.attach(channel.sprite, 7);
            channel.xBuffer = new CurveSprite();
            channel.xBuffer.attach(channel.sprite, 1);
            board.labels[cell] = new AnimatedSprite();
            board.labels[cell].setParent(gemPanel);
            board.labels[cell].setVisibility(false);
            board.labels[cell].setPosition((short)(cellColumn * board.cellSize + 2), (short)(cellRow * board.cellSize + 2));
            board.tileSprites[cell] = new CurveSprite();
            board.tileSprites[cell].points = explosionCurve;
            board.tileSprites[cell].attach(board.labels[cell], 7);
            // cellColumn runs 0–7 across a row and then wraps to the next cellRow, so cell =
            // cellRow × 8 + cellColumn.
            if(++cellColumn == 8)
            {
                cellColumn = 0;
                cellRow++;
            }
        }

        // Twenty-one score popups are made: 60 × 33 text with align 1 on the active screen's root.
        // They start hidden, with the popup curve inactive.
        for(int k = 0; k < 21; k++)
        {
            board.items[k] = new WrappedText();
            board.items[k].setFont(font);
            board.items[k].setSize((short)60, (short)33);
            WrappedText scoreItem = board.items[k];
            // The text is only invalidated when the alignment actually changes.
            if(scoreItem.align != 1)
            {
                scoreItem.align = 1;
                scoreItem.invalidate();
            }
            board.items[k].setParent(((GameScreen)((BejeweledScreen)GameBoard.context.renderer).activeScreen).root);
            board.items[k].setVisibility(false);
            board.iconSprites[k] = new CurveSprite();
            board.iconSprites[k].attach(board.items[k], 1);
            board.iconSprites[k].points = popupCurve;
            board.iconSprites[k].setActive(false);
        }

        for(int i2 = 0; i2 < 8; i2++)
            board.pressedFrames[i2] = (short[])res.getObject(19 + i2);

        int sample[] = new int[2];
        // Fall tables for drops of 1–8 cells. Each has distance step × 26 and lasts 150 × step ms,
        // with keyframes at 0, 20, 50, 70, 80 and 100 % of the time holding 100, 90, 70, 50, 30
        // and 0 % of -distance.
        for(int step = 1; step <= 8; step++)
        {
            int distance = step * board.cellSize;
            int swapDistance = distance + board.swapOvershoot;
            int duration = 150 * step;
            board.rowFrames[step - 1] = GameBoard.newKeyframeTable((short)6, (byte)2, (byte)0, (byte)2);
            sample[0] = 0;
            sample[1] = -distance;
            GameBoard.setKeyframe(0, (short)0, sample, board.rowFrames[step - 1]);
            // For step 2 (52 px over 300 ms) the keyframes are times 0, 60, 150, 210, 240 and 300
            // with offsets -52, -46, -36, -26, -15 and 0, since integer division rounds toward
            // zero.
            short time20 = (short)((duration * 20) / 100);
            sample[1] = -((distance * 9) / 10);
            GameBoard.setKeyframe(1, time20, sample, board.rowFrames[step - 1]);
            short time50 = (short)((duration * 50) / 100);
            sample[1] = -((distance * 7) / 10);
            GameBoard.setKeyframe(2, time50, sample, board.rowFrames[step - 1]);
            short time70 = (short)((duration * 70) / 100);
            sample[1] = -((distance * 5) / 10);
            GameBoard.setKeyframe(3, time70, sample, board.rowFrames[step - 1]);
            short time80 = (short)((duration * 80) / 100);
            sample[1] = -((distance * 3) / 10);
            GameBoard.setKeyframe(4, time80, sample, board.rowFrames[step - 1]);
            short time100 = (short)duration;
            sample[1] = 0;
            GameBoard.setKeyframe(5, time100, sample, board.rowFrames[step - 1]);
            // Each swap track moves from -distance to -swapDistance by 200 ms and holds there until
            // 200 + (i3 + 1) × 68. It then eases to 0 with the fall track's shape over 150 × step
            // ms. Step 1 with i3 0 gives times 0, 200, 268, 298, 343, 373, 388, 418. The largest
            // time, 200 + 544 + 1200 = 1944, fits in a short.
            for(int i3 = 0; i3 < 8; i3++)
            {
                int holdTime = (i3 + 1) * 68;
                board.frameData[step - 1][i3] = GameBoard.newKeyframeTable((short)8, (byte)2, (byte)0, (byte)2);
                sample[0] = 0;
                sample[1] = -distance;
                GameBoard.setKeyframe(0, (short)0, sample, board.frameData[step - 1][i3]);
                sample[0] = 0;
                sample[1] = -swapDistance;
                GameBoard.setKeyframe(1, (short)200, sample, board.frameData[step - 1][i3]);
                sample[0] = 0;
                sample[1] = -swapDistance;
                GameBoard.setKeyframe(2, (short)(200 + holdTime), sample, board.frameData[step - 1][i3]);
                short easeStart = (short)(200 + holdTime);
                short time = (short)(easeStart + (duration * 20) / 100);
                sample[1] = -((swapDistance * 9) / 10);
                GameBoard.setKeyframe(3, time, sample, board.frameData[step - 1][i3]);
                time = (short)(easeStart + (duration * 50) / 100);
                sample[1] = -((swapDistance * 7) / 10);
                GameBoard.setKeyframe(4, time, sample, board.frameData[step - 1][i3]);
                time = (short)(easeStart + (duration * 70) / 100);
                sample[1] = -((swapDistance * 5) / 10);
                GameBoard.setKeyframe(5, time, sample, board.frameData[step - 1][i3]);
                time = (short)(easeStart + (duration * 80) / 100);
                sample[1] = -((swapDistance * 3) / 10);
                GameBoard.setKeyframe(6, time, sample, board.frameData[step - 1][i3]);
                sample[0] = 0;
                sample[1] = 0;
                time = (short)(easeStart + duration);
                GameBoard.setKeyframe(7, time, sample, board.frameData[step - 1][i3]);
            }

        }

        // The remaining board curves and sprites come from resource 17 objects 14–18 and 29–43.
        board.flashFrames = (short[])res.getObject(14);
        board.glintCurve = (short[])res.getObject(29);
        res.getObject(30);
        board.scatterCurve = (short[])res.getObject(42);
        board.scatterFrames = (short[])res.getObject(43);
        board.selectFrames = (short[])res.getObject(15);
        board.pane = (CurveSprite)res.getObject(16);
        board.cursorSprite = (CurveSprite)res.getObject(17);
        board.selectMarker = (SpriteObject)res.getObject(18);
        board.selectMarker.setParent(widget);
        int blockWidth = app.currentGame.cellSize;
        int margin = app.currentGame.cursorMargin;
        ObjectStreamReader playRes = app.getResource((byte)17, true);
        ObjectStreamReader tutorialRes = app.getResource((byte)11, true);
        // The 208 × 130 tutorial panel holds a full-size frame, a background inset by 3 px, a 15
        // px heading row and a 109 px body.
        tutorialPanel = (Widget2)tutorialRes.getObject(0);
        // tutorialPanel and contentPanel share the origin (56, 6), which helpOffsetX and helpOffsetY
        // repeat below.
        tutorialPanel.setBounds((short)56, (short)6, (short)208, (short)130);
        tutorialPanel.setParent(root);
        Widget2 background = (Widget2)tutorialRes.getObject(1);
        background.setBounds((short)0, (short)0, (short)208, (short)130);
        hintFrame = new LayoutPanel(background, null, 2, false);
        background = (Widget2)tutorialRes.getObject(2);
        background.setBounds((short)3, (short)3, (short)202, (short)124);
        hintBackground = new LayoutPanel(background, null, 3);
        helpLabel = (WrappedText)tutorialRes.getObject(25);
        helpLabel.setBounds((short)3, (short)4, (short)196, (short)15);
        ((Widget2)tutorialRes.getObject(4)).setBounds((short)3, (short)15, (short)196, (short)109);
        hintLabel = (WrappedText)tutorialRes.getObject(3);
        hintLabel.setBounds((short)0, (short)15, (short)196, (short)109);
        tutorialPanel.setVisibility(false);
        boardPanel = (Widget2)screenData.getObject(4);
        // contentPanel's presence is what setHelpVisible and onClose check for.
        contentPanel = (Widget2)screenData.getObject(1);
        widget = (Widget2)playRes.getObject(0);
        Image2 cursorFrames = (Image2)playRes.getObject(1);
        scoreLabel = (WrappedText)screenData.getObject(5);
        bannerPanel = (Widget2)screenData.getObject(6);
        short bounds[] = GameBoard.copyShorts4(widget.getBounds());
        // Entries 2 and 3 both become blockWidth - margin + 6.
        bounds[3] = (short)(blockWidth - margin + 6);
        bounds[2] = (short)(blockWidth - margin + 6);
        widget.setBoundsFrom(bounds);
        helpOffsetX = 56;
        helpOffsetY = 6;
        // contentPanel takes boardPanel's height and sits at (56, 6), with boardPanel at its
        // origin.
        contentPanel.setSize(contentPanel.width, boardPanel.height);
        contentPanel.setPosition((short)helpOffsetX, (short)helpOffsetY);
        boardPanel.setPosition((short)0, (short)0);
        // The cursor's origin is contentPanel's absolute position moved 1 px left and 1 px down.
        boardCursor = new SlideCursor(widget, cursorFrames, contentPanel.getAbsX() - 1, contentPanel.getAbsY() + 1, blockWidth, margin);
        int savedCell = app.currentGame.lastSwap;
        // A cell saved by changeState is turned back into row and column, so a returning player
        // finds the cursor where it was left.
        if(savedCell != -1)
        {
            short pos[] = GameBoard.copyShorts2(GameBoard.toRowCol(savedCell));
            boardCursor.row = pos[0];
            boardCursor.column = pos[1];
            boardCursor.updateCursorPos();
        }
        widget.setParent(contentPanel.parent);
        // The help panel starts hidden; refresh asks for it to be shown.
        setHelpVisible(false);
        topLayout = new LayoutPanel((Widget2)screenData.getObject(23), null, 2);
        fadeLayer = (Layer)screenData.getObject(26);
        centerX = 160;
        centerY = 111;
        levelFrame = new LayoutPanel((Widget2)screenData.getObject(25), null, 3);
        levelLabel = (WrappedText)screenData.getObject(27);
        overlaySprite = new LayoutPanel((Widget2)screenData.getObject(24), null, 3);
        // release removes the layer from the renderer stream again.
        GameBoard.context.renderer.stream.add(fadeLayer);
        fadeLayer.position = 0;
        fadeLayer.stopped = true;
        GaugeController gauge = app.gauge;
        ObjectStreamReader layoutRes = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)18, true);
        // The seven gauge widgets come from resource 18 objects 7–13, and release sets them back
        // to null.
        gauge.colorFrame = (Widget3)layoutRes.getObject(7);
        gauge.progress = (Widget3)layoutRes.getObject(8);
        gauge.bottom = (Widget3)layoutRes.getObject(11);
        gauge.colorBar = (Widget3)layoutRes.getObject(13);
        gauge.center = (Widget3)layoutRes.getObject(12);
        gauge.top = (Widget3)layoutRes.getObject(9);
        gauge.left = (Widget3)layoutRes.getObject(10);
        bannerLabel = (WrappedText)playRes.getObject(32);
        pulseLayer = (Layer)playRes.getObject(40);
        MovableObject labelCurve = (CurveSprite)playRes.getObject(41);
        labelCurve.setActive(true);
        labelCurve.setActive(false);
        bannerLabel.setParent(root);
        // release removes this listener, so the banner only animates between init and release.
        app.addListener(pulseLayer, true);
        pulseLayer.position = 0;
        pulseLayer.stopped = true;
        // In draw order, the cursor widget goes just before bannerPanel. The label,
        // bannerPanel and platform overlay are then raised in turn, so the overlay ends on top.
        Widget3 cursorWidget = boardCursor.parent;
        cursorWidget.parent.insertBefore(cursorWidget, bannerPanel);
        cursorWidget.invalidate();
        Widget3 label = bannerLabel;
        label.parent.append(label);
        label.invalidate();
        Widget3 panel = bannerPanel;
        panel.parent.append(panel);
        panel.invalidate();
        Widget3 overlay = transition.body;
        overlay.parent.append(overlay);
        overlay.invalidate();
        // The FPS meter of the cheats (onChange): two empty lines at the top left until used.
        debugLabel = new WrappedText();
        fpsLabel = new WrappedText();
        for(int k = 0; k < 2; k++)
        {
            WrappedText meter = k == 0 ? debugLabel : fpsLabel;
            meter.setFont(font);
            meter.setText(new ByteString());
            meter.setBounds((short)0, (short)(k * 15), (short)240, (short)15);
            meter.setParent(root);
        }
    }
}
