public final class PlayScreen extends GameScreen
{

    public LayoutPanel overlaySprite;
    public Widget2 selectionPanel;
    public LayoutPanel menuSprite;
    public LayoutPanel pauseSprite;
    public LayoutPanel sideSprite;
    public LayoutPanel frameSprite;
    public LayoutPanel rightSprite;
    public LayoutPanel bonusSprite;
    public LayoutPanel infoSprite;
    public LayoutPanel okSprite;
    public LayoutPanel levelFrame;
    public LayoutPanel hintBackground;

    public SlideCursor boardCursor;
    
    public Widget2 boardPanel;
    
    public Widget2 scorePanel;
    
    public WrappedText levelLabel;
    public Widget2 hintPanel;
    public WrappedText hintLabel;
    public WrappedText helpLabel;
    public WrappedText debugLabel;
    public WrappedText fpsLabel;
    // tutorial steps: duration in ms and message id (-1 for none)
    public int[][] stageTable = new int[35][2];
    public int stepCount;
    
    public boolean paused;
    
    public WrappedText statusLabel;
    
    public int stageIndex;
    public int stageLimit;
    
    public int autoSaveTimer;
    
    public int idleTimer;
    
    public int inputIdleTime;
    
    // key codes that must be entered to enable the cheats
    public int[] cheatSequence = new int[6];
    
    public int sequenceIndex;
    
    public int sequenceTimer;
    
    public boolean sequencePending;
    
    public boolean suppressInput;
    
    public Layer pulseLayer;
    
    public int centerX;
    
    public int centerY;
    
    public boolean sequenceSuccess;
    
    public WrappedText cursorLabel;
    
    public int pendingAction;
    
    public boolean sequenceArmed;
    
    public LayoutPanel topLayout;
    
    public boolean phaseTwo;
    
    public int strikesLeft;
    
    public int dropProgress;
    
    public Layer fadeTimer;
    
    public int fadeCountdown;
    
    public int fallbackTimer;
    
    public int inactivityTicks;
    
    public boolean gameOver;
    
    public int messageCount;
    
    public int helpOffsetX;
    
    public int helpOffsetY;
    
    public IntList fpsHistory;
    
    public int lowestFps;
    
    public boolean fpsTooLow;
    
    public int lowFpsTime;
    
    public boolean skipTick;
    
    public boolean attractMode;
    
    /**
     * attractMode is fixed at construction from the current game's demo flag.
     */
    public PlayScreen(byte screenId)
    {
        super(screenId);
        helpOffsetX = -1;
        helpOffsetY = -1;
        pendingAction = -1;
        attractMode = ((BejeweledScreen)GameBoard.context.renderer).currentGame.aiTurn;
        stageIndex = -1;
        sequenceIndex = -1;
        strikesLeft = 3;
        // lowestFps starts at Short.MAX_VALUE, so the first average counts as a new low.
        lowestFps = Short.MAX_VALUE;
        fpsHistory = new IntList();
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
        stageTable[32][0] = 1500;
        stageTable[32][1] = -1;
        stageTable[33][0] = 1000;
        stageTable[33][1] = -1;
        stageTable[34][0] = 1000;
        stageTable[34][1] = -1;
        // stageLimit caps the number of playback steps: 17 in mode 1, 25 in mode 2, and 0
        // otherwise.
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

    public final void triggerAction(int i, boolean flag, int trigger)
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        GameBoard game = app.currentGame;
        // A trigger of -1 leaves any earlier pendingAction in place. update runs the pending
        // action once the pulse label times out.
        if(trigger != -1)
            pendingAction = trigger;
        switch(i)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            // Cases 0–5 fall through into the 7–9 path, so they also show resource string 33 + i.
            // Key codes 24–29 are sent only when input is unlocked and not in attract mode.
            if(!inputEnabled && !attractMode)
                app.playSound(24 + i, flag);
            // fall through

        case 7:
        case 8:
        case 9:
            if(!attractMode && flag)
            {
                ByteString lf1 = (ByteString)app.getResource((byte)17, true).getObject(33 + i);
                // i 9 and 7 forward key codes 16 and 17; the other values only show the text.
                if(i == 9)
                    app.playSound(16, flag);
                else if(i == 7)
                    app.playSound(17, flag);
                if(transition.state == 1)
                    centerSprite(lf1);
                return;
            }
            break;

        case 6:
            if(flag)
            {
                triggerAction(19, flag, -1);
                ByteString lf = (ByteString)app.getResource((byte)17, true).getObject(39);
                ByteString lf1 = new ByteString(lf);
                // The string must contain byte 56. The two writes below land at that index and the
                // next, in lf1.
                int k = lf.indexOf((byte)56, 0);
                // overwrite the placeholder with the two-digit level
                lf1.data[k] = (byte)(48 + game._multiplier / 10);
                // Each digit is 48 plus its value, so level 7 gives "07" and level 42 gives "42".
                // Only levels 0–99 fit the two places.
                lf1.data[k + 1] = (byte)(48 + game._multiplier % 10);
                if(transition.state == 1 && game._state != 0)
                    centerSprite(lf1);
                refreshLevelLabel();
                return;
            }
            break;

        case 15:
            idleTimer = 0;
            showMessage(flag);
            return;

        case 16:
            paused = true;
            break;

        case 18:
        case 19:
            if(flag)
            {
                SlideCursor board = boardCursor;
                boolean flag1;
                if(i == 18)
                    flag1 = true;
                else
                    flag1 = false;
                board.setFocused(flag1);
                boardCursor.updateCursorPos();
                return;
            }
            break;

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
     * The pulse layer is stopped and rewound before the label moves, then restarted. When
     * fallbackTimer, set here to 2160 ms, runs out, update hides the label and runs pendingAction.
     */
    private void centerSprite(ByteString lf)
    {
        pulseLayer.position = 0;
        pulseLayer.stopped = true;
        cursorLabel.setText(lf);
        Widget3 label = cursorLabel;
        short cx = (short)centerX;
        short cy = (short)centerY;
        label.invalidate();
        // The label is centred on (centerX, centerY): with centre 160 and a width of 100, x is
        // 110.
        label.posX = (short)(cx - label.width / 2);
        label.posY = (short)(cy - label.height / 2);
        label.onBoundsChanged();
        label.invalidate();
        pulseLayer.stopped = false;
        fallbackTimer = 2160;
        cursorLabel.setVisibility(true);
    }

    /**
     * Hiding is always applied. Showing is refused in phase 0 and on any platform variant other
     * than 1. A null hintPanel, before init or after release, is ignored.
     */
    public final void setHelpVisible(boolean flag)
    {
        if(hintPanel == null)
            return;
        if(((BejeweledScreen)GameBoard.context.renderer).currentGame._state == 0 && flag)
            return;
        if(transition.state != 1 && flag)
        {
            return;
        } else
        {
            hintPanel.setVisibility(flag);
            return;
        }
    }

    /**
     * Leaving play unfocuses the cursor, hides the pulse label and score panel, saves the cursor
     * cell and stops the board before the base class switches.
     */
    public final void changeState(int i)
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        GameBoard game = app.currentGame;
        triggerAction(19, true, -1);
        cursorLabel.setVisibility(false);
        pulseLayer.position = 0;
        pulseLayer.stopped = true;
        scorePanel.setVisibility(false);
        if(!attractMode)
            game.lastSwap = boardCursor.row * 8 + boardCursor.column;
        game.stopped = true;
        if(game._state == 8)
            game._state = 1;
        game.board.stopTimer();
        if(game.board != null)
            game.board.reset();
        topLayout.parent.parent.setVisibility(false);
        app.cancelPending();
        super.changeState(i);
    }
    
    public final void tickGame(int elapsed)
    {
        if(skipTick)
        {
            skipTick = false;
            return;
        }
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        GameBoard game = app.currentGame;
        if(game.isRunning() || game._state == 0)
            return;
        inactivityTicks -= elapsed;
        // Returning while sequenceArmed is set and time remains stops a step's one-shot action
        // below from repeating every tick. Steps that never arm run on every tick for their whole
        // duration: 21 always, and 16 or 22 until the gauge leaves state 0. gameOver stops all
        // further playback.
        if(sequenceArmed && inactivityTicks >= 0 || gameOver)
            return;
        if(((BejeweledScreen)GameBoard.context.renderer).paused2)
            return;
        app.stats.advance(elapsed);
        // When the current step's time runs out, the next step is picked. Four jumps skip rows so
        // each mode plays its own order: mode 1 runs rows 0–13 and then 20 onward, and mode 2 runs
        // 0–18, then 32, 33, 34, then 19 and on to 21. Rows 24–31 are never assigned, and neither
        // mode reaches them before stageLimit ends the run.
        if(inactivityTicks < 0)
        {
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
            // stepCount counts steps entered, not table rows. Mode 1 ends on the move to row 23,
            // at stepCount 18 against a limit of 17. Mode 2 ends on the same row, at stepCount 26
            // against 25. Any other mode leaves stageLimit at 0, so its first step ends the run.
            stepCount++;
            if(stepCount > stageLimit)
            {
                if(!gameOver)
                {
                    // Setting gameOver here is what keeps endGame from running twice, because
                    // later ticks return at the check near the top.
                    sequenceArmed = true;
                    ByteString lf = new ByteString();
                    lf.appendString((ByteString)((BejeweledScreen)GameBoard.context.renderer).getResource((byte)11, true).getObject(20));
                    setLabel(5, lf);
                    leftPanel.setEnabled(true);
                    gameOver = true;
                    app.setEnabled(game._mode - 1, false);
                }
                return;
            }
            // A duration of 0 expires on the next tick. Zero rows therefore act as instant steps
            // whose only effect is their switch case below.
            inactivityTicks = stageTable[stageIndex][0];
            sequenceArmed = false;
            // dropProgress restarts with every step, so time banked in one step never pays out in
            // the next.
            dropProgress = 0;
            if(stageTable[stageIndex][1] != -1)
            {
                messageCount++;
                ObjectStreamReader lbl = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)11, true);
                ByteString lf1 = new ByteString();
                ByteString lf2 = (ByteString)lbl.getObject(stageTable[stageIndex][1]);
                hintLabel.setText(lf2);
                hintLabel.setPosition(hintLabel.posX, (short)((hintLabel.parent.height - hintLabel.height) / 2));
                sequenceArmed = true;
                // The help line is built as item 21, the running message number, item 22, a count
                // and ")". The count is 6 in mode 1 and 9 in mode 2. In any mode other than 1 it
                // drops by 4 while unlock 1 is not held: 5 in mode 2, -4 in other modes.
                lf1.appendString((ByteString)lbl.getObject(21));
                lf1.appendBytes(new ByteString(messageCount).data);
                lf1.appendBytes(((ByteString)lbl.getObject(22)).data);
                ByteString lf5 = new ByteString();
                int j1 = 0;
                if(game._mode == 1)
                    j1 = 6;
                else
                if(game._mode == 2)
                    j1 = 9;
                if(game._mode != 1 && !app.isEnabled(1))
                    j1 -= 4;
                byte abyte1[] = new byte[16];
                int k = GameBoard.intToAscii(abyte1, j1);
                // The copy takes the 16 - k bytes from the index intToAscii returned up to the end
                // of the buffer.
                lf5.copyFrom(abyte1, k, 16 - k);
                lf1.appendBytes(lf5.data);
                lf5 = new ByteString();
                lf5.appendBytes(GameBoard.stringToBytes(")").data);
                lf1.appendBytes(lf5.data);
                helpLabel.setText(lf1);
            }
            Widget3 panel = scorePanel;
            panel.parent.append(panel);
            panel.invalidate();
        }
        switch(stageIndex)
        {
        default:
            break;

        case 3: // '\003'
            boardCursor.setFocused(true);
            sequenceArmed = true;
            break;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            boardCursor.onKey(game._state, 3);
            sequenceArmed = true;
            break;

        case 9: // '\t'
        case 32: // ' '
            game.selectTile(boardCursor.row, boardCursor.column);
            boardCursor.setMode(game._state);
            sequenceArmed = true;
            break;

        case 12: // '\f'
            app.stats.locked = false;
            boardCursor.onKey(game._state, 1);
            app.stats.locked = true;
            sequenceArmed = true;
            break;

        case 13: // '\r'
            if(game._mode == 2)
            {
                app.stats.locked = false;
                app.stats.applyDelta(10, true, 2);
                app.stats.locked = true;
            }
            sequenceArmed = true;
            break;

        case 34: // '"'
            if(app.stats.state != 0)
            {
                GaugeController gauge = app.stats;
                gauge.state = 0;
                gauge.locked = false;
                gauge.value = 1;
                gauge.colorFrame.setVisibility(true);
                gauge.center.setVisibility(true);
                gauge.colorBar.setVisibility(true);
            }
            if(game._mode == 2)
            {
                app.stats.locked = false;
                app.stats.applyDelta(10, true, 1);
                app.stats.locked = true;
            }
            sequenceArmed = true;
            break;

        case 21: // '\025'
            // Points are paced by time, not by tick. At 400 ms per award, a 1000 ms tick grants
            // two awards of 20 and carries 200 ms forward.
            dropProgress += elapsed;
            app.stats.locked = false;
            while(dropProgress >= 400)
            {
                dropProgress -= 400;
                game.addScore(20);
                if(game._mode == 2)
                    app.stats.applyDelta(20, true, 3);
            }

            app.stats.locked = true;
            break;

        case 22: // '\026'
            dropProgress += elapsed;
            app.stats.locked = false;
            while(dropProgress >= 150)
            {
                dropProgress -= 150;
                game.addScore(30);
                if(game._mode == 2)
                    app.stats.applyDelta(30, true, 2);
            }

            if(app.stats.state != 0)
            {
                app.stats.showHighlights(true, false, true);
                sequenceArmed = true;
            }
            app.stats.locked = true;
            break;

        case 33: // '!'
            app.stats.locked = false;
            boardCursor.onKey(game._state, -1);
            app.stats.locked = true;
            sequenceArmed = true;
            break;

        case 16: // '\020'
            dropProgress += elapsed;
            app.stats.locked = false;
            while(dropProgress >= 45)
            {
                dropProgress -= 45;
                app.stats.advance(Short.MAX_VALUE);
            }

            if(app.stats.state != 0)
            {
                app.stats.showHighlights(false, true, false);
                sequenceArmed = true;
            }
            app.stats.locked = true;
            break;

        }
    }

    /**
     * Unless the app is hidden, the fade starts with 400 ms to run and the top layout is shown.
     * The help panel is then asked to show, subject to setHelpVisible's checks.
     */
    public final void refresh()
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        if(!app.paused2)
        {
            fadeTimer.stopped = false;
            fadeCountdown = 400;
            topLayout.parent.parent.setVisibility(true);
        }
        super.refresh();
        app.currentGame.update();
        setHelpVisible(true);
    }

    public final boolean pressButton(int commandId, boolean pressed)
    {
        // Attract mode passes only commands 5, 27 and 6. Every other command is refused before
        // cheat entry or the base class sees it.
        if(attractMode && commandId != 5 && commandId != 27 && commandId != 6)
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
                    // Ten samples of Short.MAX_VALUE fill the FPS window before any averaging. The
                    // first averages are therefore high, and the division in update is never by
                    // zero.
                    for(int i = 10; i > 0; i--)
                        fpsHistory.append(Short.MAX_VALUE);

                    // Cells 48–63, the last two rows of the 8 × 8 grid, are set to gem 3.
                    for(int i = 16; i > 0; i--)
                        game.setCell(64 - i, 3);

                }
            } else
            {
                // A wrong key does not end entry. It clears sequenceSuccess, and entry still runs
                // to six keys.
                if(cheatSequence[sequenceIndex] != commandId)
                    sequenceSuccess = false;
                // After six keys entry always closes, and play returns to phase 2 with the cursor
                // focused. Cheats turn on only if every key matched; with phaseTwo, a full match
                // also toggles godMode.
                if(++sequenceIndex == 6)
                {
                    sequenceIndex = -1;
                    if(sequenceSuccess)
                    {
                        if(phaseTwo)
                            game._randomFill = !game._randomFill;
                        game.cheatsEnabled = true;
                        ((BejeweledScreen)GameBoard.context.renderer).playSound(0, true);
                    }
                    sequenceSuccess = false;
                    game._state = 2;
                    triggerAction(18, true, -1);
                }
            }
        }
        boolean ok = false;
        super.pressButton(commandId, pressed);
        if(pressed)
        {
            inputIdleTime = 0;
            ok = true;
            // Without cheats only 5, 12 and 14 get past here. 14 has no case below, so it returns
            // false.
            if(!game.cheatsEnabled && commandId != 5 && commandId != 12 && commandId != 14)
                return false;
            switch(commandId)
            {
            case 5: 
            case 12: 
                // suppressInput swallows one select press and then clears itself.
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

            case 7: 
                if(game._state != 1 && game.phase != 2 && game.phase != 3)
                    game.onIdle();
                break;

            case 8: 
                if(game != null && game._mode != 1)
                {
                    GaugeController gauge = ((BejeweledScreen)GameBoard.context.renderer).stats;
                    int speed;
                    // Entering slow motion divides speed by 7 and leaving multiplies it back, with
                    // integer division: a speed of 10 becomes 1, then 7.
                    if(gauge.slowMotion)
                        speed = gauge.stepIncrement * 7;
                    else
                        speed = gauge.stepIncrement / 7;
                    gauge.stepIncrement = speed;
                    gauge.slowMotion = !gauge.slowMotion;
                }
                break;

            case 10: 
                if(game != null && game.isFull() && game._hintCell != -1)
                    game.board.selectCell(game._hintCell);
                break;

            case 16: 
                if(boardCursor != null && boardCursor.moving)
                    game.setCell(boardCursor.row * 8 + boardCursor.column, -1);
                break;

            case 17: 
                game._randomFill = !game._randomFill;
                break;

            case 18: 
                // The bonus scales with level: level 4 adds 400.
                game.addScore(100 * game._multiplier);
                if(game._mode == 2)
                    ((BejeweledScreen)GameBoard.context.renderer).stats.applyDelta(100 * game._multiplier, true, 2 * game._multiplier);
                break;

            default: 
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Input is ignored in attract mode, while paused, and during cheat entry.
     */
    public final boolean handleKey(int key)
    {
        if(attractMode)
            return false;
        if(!paused && sequenceIndex == -1)
        {
            boolean handled = true;
            inputIdleTime = 0;
            GameBoard game = ((BejeweledScreen)GameBoard.context.renderer).currentGame;
            int dir = 1;
            // Alternate codes 15, 9, 11 and 13 are folded onto 2, 1, 3 and 4.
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
            case 2: 
            case 4: 
                // Directions are ±1 for vertical moves and ±3 for horizontal ones. Key 2 gives -1
                // and key 4 gives -3; after the fall-through, keys 1 and 3 give 1 and 3.
                // Orientation 0 flips the sign. update reads -3 as right, 3 as left, -1 as down
                // and 1 as up.
                dir = (key - 1) * -1;
                // fall through
            case 1: 
            case 3: 
                if(dir > 0)
                    dir = key;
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
    public final boolean onClose(Widget3 lbm, int arg, int arg2)
    {
        if(hintPanel != null)
        {
            ((BejeweledScreen)GameBoard.context.renderer).paused2 = true;
            triggerAction(19, true, -1);
        }
        return super.onClose(lbm, arg, arg2);
    }

    /**
     * The view listener is cleared and resource 30 released before the base class loads.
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
     * Mode 3 and attract mode leave the hidden flag alone and skip stopping the board and sending
     * command 18.
     */
    public final void onPause()
    {
        GameBoard game = ((BejeweledScreen)GameBoard.context.renderer).currentGame;
        boolean flag = game._mode == 3;
        boolean flag2 = flag;
        if(!attractMode && !flag)
            ((BejeweledScreen)GameBoard.context.renderer).paused2 = true;
        if(!((BejeweledScreen)GameBoard.context.renderer).isScreenOpen())
        {
            fadeTimer.advanceChildren(0, Short.MAX_VALUE);
            fadeTimer.position = 0;
            fadeTimer.stopped = true;
            if(game == null || !flag2 && !attractMode)
            {
                game.board.stopTimer();
                handleCommand(18);
            }
        }
    }

    public final void onChange(int timeElapsed, int dt)
    {
        if(root != null)
        {
            // The FPS overlay runs only after phaseTwo has seeded ten samples, and appending and
            // dropping one per frame keeps the window at ten. Once fpsTooLow is set the block
            // stops running, and the last text stays.
            if(phaseTwo && !fpsTooLow)
            {
                int fps = 0;
                ByteString lf = new ByteString(GameBoard.stringToBytes("FPS: "));
                if(dt > 0)
                {
                    // Each sample is 1000 / dt, so a 40 ms frame reads 25. A frame with dt 0 adds
                    // no sample, but the window is still averaged.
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
                    fps += fpsHistory.data[i];

                int fps2 = fps / fpsHistory.size;
                // The average must stay at 5 or below for over 2000 ms of summed frame time. Any
                // better average resets the count.
                if(fps2 <= 5)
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
                    lf.appendBytes(GameBoard.stringToBytes("FPS TOO LOW").data);
                    debugLabel.setText(new ByteString(lf));
                    fpsLabel.setText(new ByteString(lf));
                } else
                {
                    lf.appendBytes(new ByteString(fps2).data);
                    fpsLabel.setText(new ByteString(lf));
                    if(fps2 < lowestFps)
                    {
                        // The lowest reading is appended only when a new low appears.
                        lf.appendBytes(GameBoard.stringToBytes("LOWEST: ").data);
                        lowestFps = fps2;
                        lf.appendBytes(new ByteString(fps2).data);
                        debugLabel.setText(new ByteString(lf));
                    }
                }
            }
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
            if(!paused)
            {
                BejeweledScreen app2 = (BejeweledScreen)GameBoard.context.renderer;
                GaugeController gauge = app2.stats;
                PlayScreen screen = (PlayScreen)app2.activeCommand;
                if(game._state == 6)
                {
                    screen.setHelpVisible(true);
                    game.startGame();
                } else
                if(game._state == 1)
                {
                    // In phase 1 the warning escalates once. Highlights appear after 1500 ms. At
                    // 3000 ms, action 5 runs with pendingAction 5, which queues the shuffle for
                    // when the pulse label times out. Stage 2 stops further counting.
                    if(game.lastAction != 2)
                    {
                        game.warningTimer += dt;
                        if(game.warningTimer >= 1500 && game.lastAction == 0)
                        {
                            gauge.showHighlights(false, true, false);
                            game.lastAction = 1;
                        } else
                        if(game.warningTimer >= 3000 && game.lastAction == 1)
                        {
                            screen.triggerAction(5, game.human, 5);
                            game.warningTimer = 0;
                            game.lastAction = 2;
                        }
                    }
                    Board board2 = game.board;
                    // Once the board's action has run for its full duration it is ended, and the
                    // game step for that action code follows.
                    if(board2.position >= board2.extent)
                    {
                        int j = game.board.selectedIndex;
                        game.board.clearKind(j);
                        if(j == 12 || j == 11)
                        {
                            // Equal indices, whether both -1 or the same cell, mean no swap
                            // happened, so play returns to phase 2.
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
                        if(j == 9)
                        {
                            game.resolveCascade(true);
                        } else
                        if(j == 10)
                        {
                            game.board.clearKind(9);
                            game.resolveCascade(false);
                        } else
                        if(j == 4)
                        {
                            game.board.clearKind(9);
                            game.board.setSpeed(1);
                            if(game.score == 0)
                                screen.triggerAction(0, game.human, -1);
                            screen.triggerAction(18, game.human, -1);
                            game._state = 2;
                            game.update();
                            if(game._mode == 2 && !game.aiTurn)
                                gauge.locked = false;
                        } else
                        if(j == 7)
                        {
                            game.finishTurn();
                            game._state = 5;
                        } else
                        if(j == 5 || j == 3)
                            if(j == 3)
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
                if(gauge.state != 0 && game.human && !game.aiTurn)
                    game.onIdle();
                // In attract mode, tickGame's scripted playback replaces the idle hint and the
                // periodic cell animation.
                if(!attractMode)
                {
                    app.stats.advance(dt);
                    if(game._state != 1 && game._state != 0)
                    {
                        if(game._mode != 3 && !app.paused2)
                        {
                            idleTimer += dt;
                            // idleTimer is reset by action 15. After 15 s the hint shows on
                            // variant 1, and the timer restarts either way.
                            if(idleTimer >= 15000)
                            {
                                if(transition.state == 1 && game._hintCell != -1)
                                    game.board.selectCell(game._hintCell);
                                idleTimer = 0;
                            }
                        }
                        autoSaveTimer += dt;
                        // Once a minute, animation 0 restarts on each cell that accepts it, but
                        // only after 3 s without input. Otherwise the timer is held at 60000, so
                        // it fires on the first frame that qualifies.
                        if(autoSaveTimer >= 60000)
                        {
                            if(inputIdleTime >= 3000)
                            {
                                Board gb = game.board;
                                int delay = 0;
                                int rowDelay = 0;
                                if(gb.timerActive)
                                    gb.stopTimer();
                                for(int i3 = 0; i3 < 8; i3++)
                                {
                                    // Delays stagger by 25 ms per column and per row, so cell (r,
                                    // c) starts at 25 × (r + c); cell 63 starts at 350 ms. A
                                    // channel that is already due sooner keeps its earlier delay.
                                    delay = rowDelay;
                                    for(int j3 = 0; j3 < 8; j3++)
                                    {
                                        int pos = i3 * 8 + j3;
                                        if(gb.cells[pos].tryBind(0, null, gb.palette))
                                        {
                                            AnimationChannel channel = gb.cells[pos];
                                            if(delay < channel.threshold)
                                                channel.threshold = delay;
                                            gb.cells[pos].attachTo(gb.effectLayer);
                                        }
                                        delay += 25;
                                    }

                                    rowDelay += 25;
                                }

                                // After the last row, delay ends at 175 + 8 × 25 = 375, so
                                // collapseTime is 375 + 250 - 25 = 600 ms.
                                gb.hideTimer = delay + 250 - 25;
                                gb.timerActive = true;
                                gb.effectLayer.stopped = false;
                                gb.stopped = false;
                                autoSaveTimer = 0;
                            } else
                            {
                                autoSaveTimer = 60000;
                            }
                        }
                    }
                } else
                {
                    tickGame(dt);
                }
                int sl = boardCursor.lastDirection;
                // A finished slide (state 2 with a direction) tries a swap with the neighbour in
                // that direction. This happens only in phase 3 and only inside the grid. An empty
                // target cell (-1) is refused without calling trySwap.
                if(sl != 0 && boardCursor.stepState == 2)
                {
                    int yy = boardCursor.row;
                    int xx = boardCursor.column;
                    boolean flag4 = false;
                    if(game._state == 3)
                    {
                        game.selected[0] = yy * 8 + xx;
                        switch(sl)
                        {
                        case -3:
                            if(xx < 7)
                            {
                                game.selected[1] = game.selected[0] + 1;
                                if(game.cells[game.selected[1]] == -1)
                                    flag4 = false;
                                else
                                    flag4 = game.swapSelected();
                            }
                            break;

                        case -1:
                            if(yy < 7)
                            {
                                game.selected[1] = game.selected[0] + 8;
                                if(game.cells[game.selected[1]] == -1)
                                    flag4 = false;
                                else
                                    flag4 = game.swapSelected();
                            }
                            break;

                        case 3:
                            if(xx > 0)
                            {
                                game.selected[1] = game.selected[0] - 1;
                                if(game.cells[game.selected[1]] == -1)
                                    flag4 = false;
                                else
                                    flag4 = game.swapSelected();
                            }
                            break;

                        case 1:
                            if(yy > 0)
                            {
                                game.selected[1] = game.selected[0] - 8;
                                if(game.cells[game.selected[1]] == -1)
                                    flag4 = false;
                                else
                                    flag4 = game.swapSelected();
                            }
                            break;

                        default:
                            break;
                        }
                        // A refused or skipped swap clears both indices, so the action handler
                        // sees no swap.
                        if(!flag4)
                        {
                            game.selected[0] = -1;
                            game.selected[1] = -1;
                        }
                    }
                    int extraDelay = 400;
                    SlideCursor cursor = boardCursor;
                    // On a swap the cursor moves to the neighbouring cell, and the move timer is
                    // set to 500 ms instead of 700.
                    if(flag4)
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
                    cursor.lastDirection = 0;
                    cursor.stepState = 1;
                }
            }
            if(!fadeTimer.isPaused())
            {
                fadeCountdown -= dt;
                // refresh sets fadeCountdown to 400 ms; when it runs out, the fade is rewound and
                // stopped.
                if(fadeCountdown <= 0)
                {
                    fadeTimer.advanceChildren(0, Short.MAX_VALUE);
                    fadeTimer.position = 0;
                    fadeTimer.stopped = true;
                }
            }
            if(!pulseLayer.isPaused())
            {
                // A frame of 400 ms or more counts as only 100 ms, so one stall cannot hide the
                // label at once. At that cap, the 2160 ms set by centerSprite lasts at least 22
                // frames.
                if(dt < 400)
                    fallbackTimer -= dt;
                else
                    fallbackTimer -= 100;
                if(fallbackTimer <= 0)
                {
                    fallbackTimer = 0;
                    pulseLayer.position = 0;
                    pulseLayer.stopped = true;
                    cursorLabel.setVisibility(false);
                    // pendingAction runs once, when the label hides, and is then reset to -1.
                    switch(pendingAction)
                    {
                    case 5: // '\005'
                    {
                        Board gb = game.board;
                        gb.reset();
                        gb.position = 0;
                        gb.stopped = true;
                        for(int i = 0; i < 8; i++)
                        {
                            for(int i2 = 0; i2 < 8; i2++)
                            {
                                int j2 = i * 8 + i2;
                                if(gb.cells[j2].tryBind(5, gb.hintFrames, gb.markFrames))
                                {
                                    AnimationChannel channel = gb.cells[j2];
                                    // Each cell starts after a random 0–400 ms. The duration below
                                    // is raised to at least 2199 ms and never shortened.
                                    short delay = GameBoard.randomRange((short)0, (short)400);
                                    if(delay < channel.threshold)
                                        channel.threshold = delay;
                                    gb.cells[j2].attachTo(gb.effectLayer);
                                }
                            }

                        }

                        if(2199 > gb.extent)
                            gb.extent = 2199;
                        gb.effectLayer.stopped = false;
                        gb.stopped = false;
                        gb.selectedIndex = 5;
                        if(((BejeweledScreen)GameBoard.context.renderer).soundOn)
                            ((BejeweledScreen)GameBoard.context.renderer).vibrate(500, game.human);
                        else
                            game.tryAction(21, game.human);
                        game._state = 1;
                        break;
                    }

                    case 3: // '\003'
                    {
                        game.tryAction(22, game.human);
                        game.board.reset();
                        game.board.clearKind(10);
                        Board gb = game.board;
                        ObjectStreamReader lbh = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)17, true);
                        short as[] = (short[])lbh.getObject(44);
                        short as1[] = (short[])lbh.getObject(45);
                        gb.highlight = (MovableObject)lbh.getObject(46);
                        gb.overlay = (MovableObject)lbh.getObject(47);
                        int delay = 0;
                        for(int j2 = 0; j2 < 64; j2++)
                        {
                            // Rows start 235 ms apart, beginning at 235. The last row waits 1880
                            // ms, so the board runs for at least 625 + 1880 = 2505 ms.
                            if(j2 % 8 == 0)
                                delay += 235;
                            if(gb.cells[j2].tryBind(3, as, as1))
                            {
                                AnimationChannel channel = gb.cells[j2];
                                if(delay < channel.threshold)
                                    channel.threshold = delay;
                                gb.cells[j2].attachTo(gb.effectLayer);
                            }
                        }

                        int total = 625 + delay;
                        if(total > gb.extent)
                            gb.extent = total;
                        BejeweledScreen app3 = (BejeweledScreen)GameBoard.context.renderer;
                        PlayScreen screen = (PlayScreen)app3.activeCommand;
                        gb.session = new MenuPanel(app3.currentGame._mode);
                        gb.session.setParent(screen.selectionPanel);
                        Widget3 a3 = gb.session;
                        a3.parent.append(a3);
                        a3.invalidate();
                        gb.session.setVisibility(false);
                        gb.highlight.attach(gb.session, 1);
                        gb.overlay.attach(gb.session, 5);
                        gb.effectLayer.addItem(gb.highlight, 0, 0x00007fff);
                        gb.effectLayer.addItem(gb.overlay, 0, 0x00007fff);
                        gb.effectLayer.stopped = false;
                        gb.stopped = false;
                        gb.selectedIndex = 3;
                        if(game._mode != 3)
                            game.addScore(game.calcScore(3, 1) * 10);
                        game._state = 1;
                        ((PlayScreen)((BejeweledScreen)GameBoard.context.renderer).activeCommand).triggerAction(19, game.human, -1);
                        game._state = 1;
                        break;
                    }

                    default:
                        break;
                    }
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

    public final void release()
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        // overlaySprite is created together with topLayout in init, so one check covers both.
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
        app.currentGame.release();
        app.stats.locked = true;
        if(boardCursor != null)
        {
            boardCursor.release();
            boardCursor = null;
        }
        hintPanel = null;
        // The gauge widgets are taken from a resource in init. Clearing them here leaves the gauge
        // holding none of this screen's widgets.
        GaugeController gauge = app.stats;
        gauge.colorFrame = null;
        gauge.progress = null;
        gauge.bottom = null;
        gauge.colorBar = null;
        gauge.center = null;
        gauge.top = null;
        gauge.left = null;
        if(fadeTimer != null)
        {
            GameBoard.context.renderer.stream.remove(fadeTimer);
            fadeTimer = null;
        }
        if(pulseLayer != null)
        {
            // pulseLayer is stopped and removed as a listener, which pairs with the addListener in
            // init.
            pulseLayer.position = 0;
            pulseLayer.stopped = true;
            app.removeListener(pulseLayer, true);
            cursorLabel.setVisibility(false);
            cursorLabel.setParent((Widget2)null);
            cursorLabel = null;
            pulseLayer = null;
        }
        if(okSprite != null)
        {
            okSprite.detach();
            okSprite = null;
        }
        if(hintBackground != null)
        {
            hintBackground.detach();
            hintBackground = null;
        }
        super.release();
    }

    /**
     * Only show writes the score; false leaves the label's last text in place.
     */
    public final void showMessage(boolean show)
    {
        ByteString lf = new ByteString();
        GameBoard gb = ((BejeweledScreen)GameBoard.context.renderer).currentGame;
        if(show)
        {
            lf.appendString(new ByteString(gb.score));
            statusLabel.setText(lf);
        }
    }

    private void refreshLevelLabel()
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        ByteString lf = new ByteString();
        lf.appendString(new ByteString(app.currentGame._multiplier));
        levelLabel.setText(lf);
    }

    public final void enter() 
    {
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        app.lastSelected = 0;
        ((BejeweledScreen)GameBoard.context.renderer).paused2 = false;
        // These are the codes entry compares one release at a time, reset on every enter.
        cheatSequence[0] = 9;
        cheatSequence[1] = 11;
        cheatSequence[2] = 10;
        cheatSequence[3] = 9;
        cheatSequence[4] = 15;
        cheatSequence[5] = 14;
        boardCursor.setFocused(false);
        GameBoard game = app.currentGame;
        GaugeController gauge = ((BejeweledScreen)GameBoard.context.renderer).stats;
        Board board = game.board;
        ((BejeweledScreen)GameBoard.context.renderer).addListener(board, true);
        board.position = 0;
        board.stopped = true;
        board.overlayLayer = new ItemStrip(64);
        board.add(board.overlayLayer);
        Layer w = board.overlayLayer;
        w.position = 0;
        w.stopped = true;
        board.pieceLayer = new ItemStrip(64);
        board.add(board.pieceLayer);
        Layer c1 = board.pieceLayer;
        c1.position = 0;
        c1.stopped = true;
        board.hudLayer = new ItemStrip(64);
        board.add(board.hudLayer);
        Layer l = board.hudLayer;
        l.position = 0;
        l.stopped = true;
        board.rootLayer = new Layer();
        board.add(board.rootLayer);
        board.rootLayer.add(board.pane);
        board.rootLayer.add(board.cursorSprite);
        Layer lz = board.rootLayer;
        lz.position = 0;
        lz.stopped = true;
        board.spriteLayer = new ItemStrip(42);
        board.add(board.spriteLayer);
        Layer lz1 = board.spriteLayer;
        lz1.position = 0;
        lz1.stopped = true;
        board.effectLayer = new ItemStrip(130);
        board.add(board.effectLayer);
        Layer lz2 = board.effectLayer;
        lz2.position = 0;
        lz2.stopped = true;
        if(game._state == 0)
        {
            // demo games use a fixed seed so they replay identically
            game.rng.seed = game.aiTurn ? 12345 : GameBoard.randomRange((short)0, Short.MAX_VALUE);
            gauge.locked = false;
            gauge.configure(game._mode, 1);
            gauge.locked = true;
            // A new game starts with every cell empty (-1).
            for(int i = 0; i < 64; i++)
                game.cells[i] = -1;

        }
        if(game.autoFill)
        {
            BejeweledScreen app2 = (BejeweledScreen)GameBoard.context.renderer;
            // The file is chosen by the mode set before loading, and the mode read from the file
            // then replaces it.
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
            // setup runs before the saved gauge fields are read, so the saved values are applied
            // after it.
            app2.stats.configure(game._mode, game._multiplier);
            gauge = app2.stats;
            gauge.state = infile.readByte();
            gauge.markerMode = infile.readByte();
            gauge.remaining = infile.readShort();
            gauge.elapsed = infile.readShort();
            gauge.value = infile.readShort();
            if(gauge.state == 1)
                gauge.finished = true;
            app2.stats.locked = false;
            app2.stats.applyDelta(0, true, 0);
            app2.stats.locked = true;
            infile.close();
            // A restored board with no pending match starts a new round. resumed is set only when
            // the game already had points.
            if(!game.hasMatch())
            {
                if(game.score > 0)
                    game.bonusPending = true;
                game.finishTurn();
            }
        }
        gauge.update();
        game.syncTiles();
        super.enter();
        // Attract mode relabels both soft keys, which then send commands 99 and 100.
        if(attractMode)
        {
            ObjectStreamReader lbl = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)11, true);
            setLabel(5, (ByteString)lbl.getObject(19));
            leftPanel.setEnabled(true);
            setLabel(6, (ByteString)lbl.getObject(16));
            leftPanel.state = 99;
            rightPanel.state = 100;
            app.stats.locked = true;
        }
        refreshLevelLabel();
        showMessage(true);
        app.needsSyncSave = true;
        GameBoard.context.renderer.mapKey(143, 5);
        ((BejeweledScreen)GameBoard.context.renderer).mapKey(151, 5);
        ((BejeweledScreen)GameBoard.context.renderer).mapKey(26, 5);
    }

    public final void init()
    {
        super.init();
        BejeweledScreen app = (BejeweledScreen)GameBoard.context.renderer;
        GameBoard game = app.currentGame;
        // A new Board is made only for human games; otherwise the existing game.board is reused.
        if(game.human)
        {
            int column = 0;
            int row = 0;
            game.board = new Board();
        }
        Board board = game.board;
        ObjectStreamReader lbh = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)18, true);
        board.cellSize = 26;
        board.lastIndex = 10;
        board.originY = 2;
        board.originX = 39;
        Widget2 gl = (Widget2)lbh.getObject(0);
        Widget2 gl6 = (Widget2)lbh.getObject(4);
        short as[] = (short[])lbh.getObject(22);
        for(int i = 0; i < 8; i++)
            board.patterns[i] = (short[])lbh.getObject(14 + i);

        lbh = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)17, true);
        ResourceEntry font = (ResourceEntry)lbh.getObject(3);
        int j = 0;
        int i = 0;
        short as2[] = (short[])lbh.getObject(27);
        // one animation channel per board cell, laid out row by row
        for(int j2 = 0; j2 < 64; j2++)
        {
            board.cells[j2] = new AnimationChannel(j, i);
            AnimationChannel lao = board.cells[j2];
            int tileSize = board.cellSize;
            Image2 lo = (Image2)((BejeweledScreen)GameBoard.context.renderer).getResource((byte)17, true).getObject(7);
            lao.sprite = new AnimatedSprite();
            AnimatedSprite lc = lao.sprite;
            lc.shape = lo;
            lc.setFrame(lc.frameIndex);
            lao.sprite.setFrame(0);
            lao.sprite.setParent(gl6);
            // j is the column and i the row. Each gem sits at column × 26 + 2, row × 26 + 4, and
            // its highlight sits 2 px higher. Cell 10 (row 1, column 2) puts the gem at (54, 30)
            // and the highlight at (54, 28).
            lao.sprite.setPosition((short)(lao.slot * tileSize + 2), (short)(lao.layer * tileSize + 4));
            lao.yBuffer = new CurveSprite();
            lao.yBuffer.attach(lao.sprite, 7);
            lao.xBuffer = new CurveSprite();
            lao.xBuffer.attach(lao.sprite, 1);
            board.labels[j2] = new AnimatedSprite();
            board.labels[j2].setParent(gl6);
            board.labels[j2].setVisibility(false);
            board.labels[j2].setPosition((short)(j * board.cellSize + 2), (short)(i * board.cellSize + 2));
            board.tileSprites[j2] = new CurveSprite();
            board.tileSprites[j2].points = as2;
            board.tileSprites[j2].attach(board.labels[j2], 7);
            // j runs 0–7 across a row and then wraps to the next i, so j2 = i × 8 + j.
            if(++j == 8)
            {
                j = 0;
                i++;
            }
        }

        // These 21 score labels form a pool, each hidden until used.
        for(int k = 0; k < 21; k++)
        {
            board.items[k] = new WrappedText();
            board.items[k].setSource(font);
            board.items[k].setSize((short)60, (short)33);
            WrappedText lae2 = board.items[k];
            if(lae2.align != 1)
            {
                lae2.align = 1;
                lae2.invalidate();
            }
            board.items[k].setParent(((GameScreen)((BejeweledScreen)GameBoard.context.renderer).activeCommand).root);
            board.items[k].setVisibility(false);
            board.iconSprites[k] = new CurveSprite();
            board.iconSprites[k].attach(board.items[k], 1);
            board.iconSprites[k].points = as;
            board.iconSprites[k].setActive(false);
        }

        for(int i2 = 0; i2 < 8; i2++)
            board.pressedFrames[i2] = (short[])lbh.getObject(19 + i2);

        int ai[] = new int[2];
        // There is one fall track for each drop of 1–8 cells. The distance is k = step × 26 px,
        // over 150 × step ms. The offset eases from -k to 0 through keyframes at 0, 20, 50, 70, 80
        // and 100 % of the time, at -100, -90, -70, -50, -30 and 0 % of k. Step 2 gives times 0,
        // 60, 150, 210, 240, 300 and offsets -52, -46, -36, -26, -15, 0.
        for(int step = 1; step <= 8; step++)
        {
            int k = step * board.cellSize;
            int j2 = k + board.lastIndex;
            int i2 = 150 * step;
            board.rowFrames[step - 1] = GameBoard.newSoundBuffer((short)6, (byte)2, (byte)0, (byte)2);
            ai[0] = 0;
            ai[1] = -k;
            GameBoard.packSamples(0, (short)0, ai, board.rowFrames[step - 1]);
            short word1 = (short)((i2 * 20) / 100);
            ai[1] = -((k * 9) / 10);
            GameBoard.packSamples(1, word1, ai, board.rowFrames[step - 1]);
            short word2 = (short)((i2 * 50) / 100);
            ai[1] = -((k * 7) / 10);
            GameBoard.packSamples(2, word2, ai, board.rowFrames[step - 1]);
            short word3 = (short)((i2 * 70) / 100);
            ai[1] = -((k * 5) / 10);
            GameBoard.packSamples(3, word3, ai, board.rowFrames[step - 1]);
            short word4 = (short)((i2 * 80) / 100);
            ai[1] = -((k * 3) / 10);
            GameBoard.packSamples(4, word4, ai, board.rowFrames[step - 1]);
            short word5 = (short)i2;
            ai[1] = 0;
            GameBoard.packSamples(5, word5, ai, board.rowFrames[step - 1]);
            // Each swap track moves from -k to -(k + fallOffset) by 200 ms and holds there until
            // 200 + (i3 + 1) × 68. It then eases to 0 with the fall track's shape over 150 × step
            // ms. Step 1 with i3 0 gives times 0, 200, 268, 298, 343, 373, 388, 418. The largest
            // time, 200 + 544 + 1200 = 1944, fits in a short.
            for(int i3 = 0; i3 < 8; i3++)
            {
                int k2 = (i3 + 1) * 68;
                board.frameData[step - 1][i3] = GameBoard.newSoundBuffer((short)8, (byte)2, (byte)0, (byte)2);
                ai[0] = 0;
                ai[1] = -k;
                GameBoard.packSamples(0, (short)0, ai, board.frameData[step - 1][i3]);
                ai[0] = 0;
                ai[1] = -j2;
                GameBoard.packSamples(1, (short)200, ai, board.frameData[step - 1][i3]);
                ai[0] = 0;
                ai[1] = -j2;
                GameBoard.packSamples(2, (short)(200 + k2), ai, board.frameData[step - 1][i3]);
                short word7 = (short)(200 + k2);
                short word8 = (short)(word7 + (i2 * 20) / 100);
                ai[1] = -((j2 * 9) / 10);
                GameBoard.packSamples(3, word8, ai, board.frameData[step - 1][i3]);
                word8 = (short)(word7 + (i2 * 50) / 100);
                ai[1] = -((j2 * 7) / 10);
                GameBoard.packSamples(4, word8, ai, board.frameData[step - 1][i3]);
                word8 = (short)(word7 + (i2 * 70) / 100);
                ai[1] = -((j2 * 5) / 10);
                GameBoard.packSamples(5, word8, ai, board.frameData[step - 1][i3]);
                word8 = (short)(word7 + (i2 * 80) / 100);
                ai[1] = -((j2 * 3) / 10);
                GameBoard.packSamples(6, word8, ai, board.frameData[step - 1][i3]);
                ai[0] = 0;
                ai[1] = 0;
                word8 = (short)(word7 + i2);
                GameBoard.packSamples(7, word8, ai, board.frameData[step - 1][i3]);
            }

        }

        board.flashFrames = (short[])lbh.getObject(14);
        board.palette = (short[])lbh.getObject(29);
        lbh.getObject(30);
        board.hintFrames = (short[])lbh.getObject(42);
        board.markFrames = (short[])lbh.getObject(43);
        board.selectFrames = (short[])lbh.getObject(15);
        board.pane = (CurveSprite)lbh.getObject(16);
        board.cursorSprite = (CurveSprite)lbh.getObject(17);
        board.selectMarker = (SpriteObject)lbh.getObject(18);
        board.selectMarker.setParent(gl);
        int viewHeight = app.currentGame._rows;
        int viewOffset = app.currentGame._moveCount;
        ObjectStreamReader lbh2 = app.getResource((byte)17, true);
        ObjectStreamReader lbh4 = app.getResource((byte)11, true);
        scorePanel = (Widget2)lbh4.getObject(0);
        // scorePanel and hintPanel share the origin (56, 6), which helpOffsetX and helpOffsetY
        // repeat below.
        scorePanel.setBounds((short)56, (short)6, (short)208, (short)130);
        scorePanel.setParent(root);
        Widget2 gl4 = (Widget2)lbh4.getObject(1);
        gl4.setBounds((short)0, (short)0, (short)208, (short)130);
        okSprite = new LayoutPanel(gl4, null, 2, false);
        gl4 = (Widget2)lbh4.getObject(2);
        gl4.setBounds((short)3, (short)3, (short)202, (short)124);
        hintBackground = new LayoutPanel(gl4, null, 3);
        helpLabel = (WrappedText)lbh4.getObject(25);
        helpLabel.setBounds((short)3, (short)4, (short)196, (short)15);
        ((Widget2)lbh4.getObject(4)).setBounds((short)3, (short)15, (short)196, (short)109);
        hintLabel = (WrappedText)lbh4.getObject(3);
        hintLabel.setBounds((short)0, (short)15, (short)196, (short)109);
        scorePanel.setVisibility(false);
        boardPanel = (Widget2)screenData.getObject(4);
        hintPanel = (Widget2)screenData.getObject(1);
        gl = (Widget2)lbh2.getObject(0);
        Image2 lo = (Image2)lbh2.getObject(1);
        statusLabel = (WrappedText)screenData.getObject(5);
        selectionPanel = (Widget2)screenData.getObject(6);
        short bounds[] = GameBoard.copyShorts4(gl.getBounds());
        // Entries 2 and 3 both become viewHeight - viewOffset + 6.
        bounds[3] = (short)(viewHeight - viewOffset + 6);
        bounds[2] = (short)(viewHeight - viewOffset + 6);
        gl.setBoundsFrom(bounds);
        helpOffsetX = 56;
        helpOffsetY = 6;
        hintPanel.setSize(hintPanel.width, boardPanel.height);
        hintPanel.setPosition((short)helpOffsetX, (short)helpOffsetY);
        boardPanel.setPosition((short)0, (short)0);
        boardCursor = new SlideCursor(gl, lo, hintPanel.getAbsX() - 1, hintPanel.getAbsY() + 1, viewHeight, viewOffset);
        int dp = app.currentGame.lastSwap;
        // -1 means no saved position; otherwise the cursor returns to the cell saved by
        // changeState.
        if(dp != -1)
        {
            short pos[] = GameBoard.copyShorts2(GameBoard.of(dp));
            SlideCursor cursor = boardCursor;
            short row = pos[0];
            short column = pos[1];
            cursor.row = row;
            cursor.column = column;
            cursor.updateCursorPos();
        }
        gl.setParent(hintPanel.parent);
        setHelpVisible(false);
        topLayout = new LayoutPanel((Widget2)screenData.getObject(23), null, 2);
        fadeTimer = (Layer)screenData.getObject(26);
        // centerSprite centres its text on (160, 111).
        centerX = 160;
        centerY = 111;
        levelFrame = new LayoutPanel((Widget2)screenData.getObject(25), null, 3);
        levelLabel = (WrappedText)screenData.getObject(27);
        overlaySprite = new LayoutPanel((Widget2)screenData.getObject(24), null, 3);
        GameBoard.context.renderer.stream.add(fadeTimer);
        fadeTimer.position = 0;
        fadeTimer.stopped = true;
        GaugeController gauge = app.stats;
        ObjectStreamReader lbh5 = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)18, true);
        gauge.colorFrame = (Widget3)lbh5.getObject(7);
        gauge.progress = (Widget3)lbh5.getObject(8);
        gauge.bottom = (Widget3)lbh5.getObject(11);
        gauge.colorBar = (Widget3)lbh5.getObject(13);
        gauge.center = (Widget3)lbh5.getObject(12);
        gauge.top = (Widget3)lbh5.getObject(9);
        gauge.left = (Widget3)lbh5.getObject(10);
        cursorLabel = (WrappedText)lbh2.getObject(32);
        pulseLayer = (Layer)lbh2.getObject(40);
        MovableObject lc3 = (CurveSprite)lbh2.getObject(41);
        lc3.setActive(true);
        lc3.setActive(false);
        cursorLabel.setParent(root);
        app.addListener(pulseLayer, true);
        pulseLayer.position = 0;
        pulseLayer.stopped = true;
        // In draw order, the cursor widget goes just before selectionPanel. The label,
        // selectionPanel and platform overlay are then raised in turn, so the overlay ends on top.
        Widget3 gl2 = boardCursor.parent;
        gl2.parent.insertBefore(gl2, selectionPanel);
        gl2.invalidate();
        Widget3 label = cursorLabel;
        label.parent.append(label);
        label.invalidate();
        Widget3 panel = selectionPanel;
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
            meter.setSource(font);
            meter.setText(new ByteString());
            meter.setBounds((short)0, (short)(k * 15), (short)240, (short)15);
            meter.setParent(root);
        }
    }
}
