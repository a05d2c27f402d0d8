/*
 * Runs the move, match and refill logic of an 8x8 match-three board held as gem codes in cells,
 * and keeps the Board sprites in step with it. It also holds static helpers for packed value
 * tables, byte strings, record stores, screen stacking and lazily created context objects.
 * update() is called each frame and steps the _state machine: startGame() fills and lays out a
 * board over two calls, selectTile() and swapSelected() handle a move, and finishSwap() and
 * resolveCascade() find runs, score them and call dropTiles() to apply gravity and refill. Matched
 * gems are flagged with the value 8 and removed together by clearMarked(), and the
 * _minCol/_maxCol/_maxRow window limits scanning and dropping to the columns and rows touched.
 * Almost every step reports to the shared screen in context.renderer through tryAction() or
 * triggerAction().
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameBoard {
    /**
     * While true, tryAction() refuses every action; update() sets it back to false at the start of
     * each call.
     */
    public boolean busy;
    public RandomGen rng;
    // Board state machine value
    public int _state;
    /**
     * Passed as the player flag to every tryAction, triggerAction and applyDelta call made here.
     */
    public boolean human;
    /**
     * Values 2 and 3 change the cascade path: 2 makes dropTiles skip all moving and refilling, 3
     * skips only the refill, and both stop resolveCascade and update() from resetting the window
     * or calling onIdle.
     */
    public int phase;
    public static Object lock;
    /**
     * Number of rescans in a row in resolveCascade that found a new run; picks the action reported
     * and goes back to 0 once no run is left.
     */
    public int cascadeCount;
    /**
     * With _minCol and _maxCol, the lowest row and the column range touched since the board last
     * settled; markTile widens it and resolveCascade resets it to the empty range with _minCol 8
     * above _maxCol 0.
     */
    public int _maxRow;
    /**
     * Set by onIdle; while true, onIdle does nothing more.
     */
    public boolean waiting;
    public boolean stopped;
    public Board board;
    /**
     * Counts each run found by matchDirection, one per axis, and is never reset here.
     */
    public int totalMatches;
    public static GameContext context;
    public int cursorMargin;
    /**
     * Mode from the constructor; mode 3 changes the turn test in update() and blocks multiplier
     * increases in finishTurn().
     */
    public int _mode;
    /**
     * When true, dropTiles refills every gap with gem 3 instead of a random gem.
     */
    public boolean fixedFill;
    /**
     * Longest run found since the last reset; used to choose action 6 (below 4) or 7 (4 or more),
     * then set back to 0.
     */
    public int maxMatchLen;
    // Gem per cell, -1 when empty; bit 8 marks a gem that is part of a match
    public int[] cells;
    /**
     * When set, the next finishTurn() raises the multiplier as if the gauge were in phase 1, then
     * clears it.
     */
    public boolean bonusPending;
    /**
     * Runs scored in the current move; calcScore gives each later run of the same move a larger
     * combo bonus. Reset by finishSwap() and when the board settles.
     */
    public int _comboCount;
    /**
     * The two board indices of a move; swapSelected() swaps their gems, and update() calls
     * finishSwap() only while they differ.
     */
    public int[] selected;
    public static Graphics2 graphics;
    /**
     * One delay per column, counted in markTile's steps of 67: startGame sets 3, 6, ..., 24,
     * markTile records the last step used, setCell sets 0, resolveCascade resets all to -1, and
     * bindOverlay receives it for each column.
     */
    public int[] columnDelay = new int[8];
    /**
     * Counts every cascade pass that found runs, over the whole game.
     */
    public int cascadeTotal;
    /**
     * Lets update() run its turn branch even in state 0 or 9; cleared after that pass, and blocks
     * tutorial in the constructor.
     */
    public boolean autoFill;
    public int _minCol;
    /**
     * Set by hasMatch() to a cell of the first legal move found, or -1 when there is none;
     * matching or swapping that cell calls board.deselect().
     */
    public int _hintCell;
    /**
     * Longest run ever found; only grows.
     */
    public int bestMatch;
    public static bejeweled current;
    /**
     * Kept between 0 and 999999 by addScore.
     */
    public int score;
    public int _maxCol;
    public int lastSwap;
    /**
     * Starts at 1 and is raised by finishTurn up to 99; calcScore caps its own index at 9.
     */
    public int _multiplier;
    /**
     * Set by onIdle when the gauge is in phase 1; update() then reports the end instead of playing
     * a turn, and the refill path clears it.
     */
    public boolean endPending;
    public static short defaultLevel;
    /**
     * True when the screen reports this mode enabled and autoFill is off; fillBoard then uses its
     * fixed layout and update() skips startGame().
     */
    public boolean tutorial;
    public static bejeweled midlet;
    public static int[] tileScores;
    public int cellSize;
    public static BaseScreen activeScreen;
    public static boolean enabled = true;
    /**
     * While true, swapSelected() returns false without changing anything.
     */
    public boolean suspended;
    /**
     * Starts at 2; onIdle sets it to 0 before asking for action 18.
     */
    public int warningStage;
    /**
     * Milliseconds PlayScreen counts in _state 1 after onIdle's game-over path.
     */
    public int warningTimer;
    /**
     * Set by PlayScreen when the cheat key sequence matches; read back from a saved game.
     */
    public boolean cheatsEnabled;

    static {
        defaultLevel = 4;
        tileScores = new int[8];
        lock = new Object();
    }

    /**
     * Splits a row-major index into {row, column}: e.g. 19 gives column 19 % 8 = 3 and row (19 -
     * 3) / 8 = 2.
     */
    public static short[] toRowCol(int index) {
        short column = (short) (index % 8);
        return newShortPair((short) ((index - column) / 8), column);
    }

    /**
     * Tears down every sprite, layer and sound the Board holds, nulling each slot so the Board
     * keeps no references, then drops the Board itself.
     */
    public final void release() {
        if (board != null) {
            // selectedIndex 3 is the only case in which the gem codes are wiped and the score
            // saved before teardown.
            if (board.selectedIndex == 3) {
                clearCells();
                ((BejeweledScreen) context.renderer).saveCurrentGame();
            }
            board.deselect();
            board.clearFlash();
            board.stopTimer();
            ((BejeweledScreen) context.renderer).removeListener(board, true);
            int i = 0;
            // Each of the 64 cells may own an animation channel and a label with a tile sprite;
            // each one present is unlinked from its parent and its slot nulled, and empty slots
            // are skipped.
            while (i < 64) {
                if (board.cells[i] != null) {
                    board.cells[i].detach();
                    AnimationChannel channel = board.cells[i];
                    channel.sprite.setParent(null);
                    channel.sprite = null;
                    channel.yBuffer = null;
                    channel.xBuffer = null;
                    board.cells[i] = null;
                }
                if (board.labels[i] != null) {
                    board.labels[i].setParent(null);
                    board.labels[i] = null;
                    board.pieceLayer.remove(board.tileSprites[i]);
                    board.tileSprites[i] = null;
                }
                i++;
            }
            if (board.rowFrames != null) {
                for (i = 0; i < 8; i++) board.rowFrames[i] = null;
                board.rowFrames = null;
            }
            // The sprite layer holds up to 21 items; each is unlinked and its icon sprite removed
            // from the layer before the layer itself is removed.
            if (board.spriteLayer != null) {
                board.remove(board.spriteLayer);
                i = 0;
                while (i < 21) {
                    if (board.items[i] != null) {
                        board.items[i].setParent(null);
                        board.items[i] = null;
                        board.spriteLayer.remove(board.iconSprites[i]);
                        board.iconSprites[i] = null;
                    }
                    i++;
                }
                board.spriteLayer = null;
            }
            // Inner 8x8 entries are nulled before the row arrays and then the outer array.
            if (board.frameData != null) {
                for (i = 0; i < 8; i++) for (int j = 0; j < 8; j++)
                    board.frameData[i][j] = null;
                for (i = 0; i < 8; i++) board.frameData[i] = null;
                board.frameData = null;
            }
            i = 0;
            while (i < 8) { board.patterns[i] = null; i++; }
            board.flashFrames = null;
            if (board.rootLayer != null) {
                board.remove(board.rootLayer);
                board.rootLayer = null;
            }
            board.scatterCurve = null;
            board.cursorSprite = null;
            board.selectMarker = null;
            board.pane = null;
            if (board.overlayLayer != null) {
                board.remove(board.overlayLayer);
                board.overlayLayer = null;
            }
            if (board.pieceLayer   != null) { board.remove(board.pieceLayer);   board.pieceLayer   = null; }
            if (board.effectLayer   != null) { board.remove(board.effectLayer);   board.effectLayer   = null; }
            if (board.hudLayer      != null) { board.remove(board.hudLayer);      board.hudLayer      = null; }
            board.glintCurve = null;
            board.scatterFrames = null;
            board.selectFrames = null;
            // The session gets its own release() before it is dropped.
            if (board.session != null) {
                board.session.dispose();
                board.session = null;
            }
        }
        // Nulled even when board was already null, so a second call does nothing.
        board = null;
    }

    /**
     * Every cell starts empty (-1), both selections and all eight values in columnDelay start at
     * -1, and _state 0 makes the first update() set up a board. tutorial is read from the screen
     * here, so context.renderer must already be a BejeweledScreen.
     */
    public GameBoard(int mode, boolean isHuman, boolean autoFill) {
        cells = new int[64];     // 8x8
        selected = new int[2];     // two selected indices
        _hintCell = -1;
        _minCol = 8;       // start high so first match sets it
        _multiplier = 1;
        _mode = mode;
        cellSize = 26;
        cursorMargin = 4;
        this.autoFill = autoFill;
        tutorial = ((BejeweledScreen) context.renderer).isEnabled(mode) && !autoFill;
        _state = 0;
        phase = -1;
        warningStage = 2;
        human = isHuman;
        lastSwap = -1;
        rng = new RandomGen();
        selected[0] = -1;
        selected[1] = -1;
        for (int i = 0; i < 8; i++) columnDelay[i] = -1;
        for (int i = 0; i < 64; i++) cells[i] = -1;
    }

    /**
     * Per-frame driver. States 0 and 9 without autoFill start a game: the fixed layout when tutorial
     * is set, otherwise startGame(). In other states, when a turn may proceed it either refills an
     * incomplete board through finishTurn() or rescans the whole board and resolves a pending swap
     * or cascade; with an end pending on a full board it reports the end and sets _state 8.
     */
    public final void update() {
        busy = false;
        PlayScreen playScreen = (PlayScreen) ((BejeweledScreen) context.renderer).activeScreen;
        if (_state != 0 && _state != 9 || autoFill) {
            // The turn branch runs outside state 1 when mode 3 has a human player or another mode
            // has no end pending, and in state 1 only when nothing is selected (selectedIndex -1)
            // and no end is pending.
            if (_state != 1 && (_mode == 3 && human || _mode != 3 && !endPending)
                    || _state == 1 && board.selectedIndex == -1 && !endPending) {
                // An incomplete board in a normal turn goes to finishTurn(), which may raise the
                // multiplier and then starts game setup again.
                if (!tutorial && !isFull()) {
                    finishTurn();
                    return;
                }
                if (!tutorial) {
                    playScreen.triggerAction(18, human, -1);
                } else if (playScreen.tutorial) {
                    // Attract mode places the panels at fixed multiples of cellSize: with
                    // cellSize 16 the hint panel gets height 48 and sits 80 below helpOffsetY,
                    // and the board panel moves up 80.
                    BejeweledScreen screen = (BejeweledScreen) context.renderer;
                    playScreen.contentPanel.setSize(playScreen.contentPanel.width, (short) (screen.currentGame.cellSize * 3));
                    playScreen.contentPanel.setPosition((short) playScreen.helpOffsetX, (short) (playScreen.helpOffsetY + 5 * screen.currentGame.cellSize));
                    playScreen.boardPanel.setPosition((short) 0, (short) (-5 * screen.currentGame.cellSize));
                    // The cursor start cell and step counters depend on whether mode 1 is current
                    // or enabled; fillBoard picks between its two layout variants by a similar
                    // test on _mode.
                    if (screen.currentGame._mode != 1 && !screen.isEnabled(1)) {
                        playScreen.boardCursor.row = 5;
                        playScreen.boardCursor.column = 2;
                        playScreen.boardCursor.updateCursorPos();
                        playScreen.boardCursor.setFocused(true);
                        playScreen.stepCount = 13;
                        playScreen.stageIndex = 13;
                    } else {
                        playScreen.boardCursor.row = 6;
                        playScreen.boardCursor.column = 5;
                        playScreen.boardCursor.updateCursorPos();
                        playScreen.stepCount = -1;
                        playScreen.stageIndex = -1;
                    }
                    playScreen.messageCount = 0;
                    playScreen.stepTimeLeft = -1;
                    playScreen.tutorialPanel.setVisibility(true);
                    // The gauge is unlocked only for configure() and update(), then locked again.
                    GaugeController gauge = ((BejeweledScreen) context.renderer).gauge;
                    gauge.locked = false;
                    gauge.configure(((BejeweledScreen) context.renderer).currentGame._mode, 1);
                    gauge.update();
                    gauge.locked = true;
                    playScreen.tickGame(1);
                    playScreen.skipTick = true;
                }
                // Open the window to the whole board so the scans below cover every cell.
                _minCol = 0;
                _maxCol = 7;
                _maxRow = 7;
                // No legal move left: onIdle() handles the end of play, except in phases 2 and 3,
                // where update() just returns.
                if (!hasMatch()) {
                    if (phase != 2) {
                        if (phase == 3) {
                            return;
                        }
                        onIdle();
                    }
                    return;
                }
                // Two different selected cells mean a committed swap to resolve; otherwise any run
                // left on the board is cleared and dropped, and with none the board goes to state
                // 2 to wait for input.
                if (selected[0] != selected[1]) {
                    this.finishSwap();
                } else if (this.scanMatches()) {
                    dropTiles(true);
                } else {
                    _state = 2;
                }
                if (!tutorial) {
                    ((BejeweledScreen) context.renderer).gauge.locked = false;
                }
                ((BejeweledScreen) context.renderer).gauge.applyDelta(0, true, 0);
                // autoFill only lets the first pass through from state 0 or 9; it is cleared once
                // that pass is done.
                autoFill = false;
                return;
            }
            // Reached when no turn may proceed: an incomplete board moves to state 1, is refilled
            // through finishTurn(), and any pending end is dropped.
            if (!isFull()) {
                _state = 1;
                finishTurn();
                endPending = false;
                return;
            }
            // A pending end on a full board is reported and _state set to 8, unless the board's
            // selectedIndex is 4.
            if (endPending && board.selectedIndex != 4) {
                ((BejeweledScreen) context.renderer).gauge.locked = false;
                ((BejeweledScreen) context.renderer).gauge.update();
                playScreen.triggerAction(19, human, -1);
                playScreen.triggerAction(4, human, 3);
                _state = 8;
            }
            return;
        }
        // The tutorial path fills the fixed layout and goes straight to state 1 with selectedIndex
        // 4, without startGame's two-call setup.
        if (tutorial) {
            fillBoard();
            board.selectedIndex = 4;
            _state = 1;
            return;
        }
        startGame();
    }

    /**
     * Writes a new set of gem codes into cells and pushes them to the sprites with syncTiles().
     * With tutorial the layout is fixed, and only cells 42 and 50 depend on margin; otherwise random
     * gems are drawn with no ready-made run of three, and the whole board is drawn again until
     * hasMatch() finds at least one legal move.
     */
    private void fillBoard() {
        if (tutorial) {
            // Fixed demo board layout
            int margin = (_mode == 1 || ((BejeweledScreen) context.renderer).isEnabled(1)) ? 0 : 1;
            this.cells[0] = 0;
            this.cells[1] = 5;
            this.cells[2] = 2;
            this.cells[3] = 6;
            this.cells[4] = 1;
            this.cells[5] = 4;
            this.cells[6] = 4;
            this.cells[7] = 0;
            this.cells[8] = 0;
            this.cells[9] = 5;
            this.cells[10] = 2;
            this.cells[11] = 6;
            this.cells[12] = 0;
            this.cells[13] = 6;
            this.cells[14] = 4;
            this.cells[15] = 0;
            this.cells[16] = 1;
            this.cells[17] = 6;
            this.cells[18] = 4;
            this.cells[19] = 0;
            this.cells[20] = 0;
            this.cells[21] = 5;
            this.cells[22] = 2;
            this.cells[23] = 6;
            this.cells[24] = 0;
            this.cells[25] = 1;
            this.cells[26] = 4;
            this.cells[27] = 3;
            this.cells[28] = 1;
            this.cells[29] = 5;
            this.cells[30] = 2;
            this.cells[31] = 4;
            this.cells[32] = 1;
            this.cells[33] = 5;
            this.cells[34] = 0;
            this.cells[35] = 4;
            this.cells[36] = 0;
            this.cells[37] = 1;
            this.cells[38] = 4;
            this.cells[39] = 1;
            this.cells[40] = 0;
            this.cells[41] = 3;
            this.cells[42] = (margin != 0) ? 0 : 2;
            this.cells[43] = 3;
            this.cells[44] = 1;
            this.cells[45] = 6;
            this.cells[46] = 4;
            this.cells[47] = 0;
            this.cells[48] = 1;
            this.cells[49] = 0;
            this.cells[50] = (margin != 0) ? 2 : 3;
            this.cells[51] = 0;
            this.cells[52] = 2;
            this.cells[53] = 5;
            this.cells[54] = 2;
            this.cells[55] = 6;
            this.cells[56] = 2;
            this.cells[57] = 6;
            this.cells[58] = 4;
            this.cells[59] = 1;
            this.cells[60] = 6;
            this.cells[61] = 5;
            this.cells[62] = 2;
            this.cells[63] = 3;
            syncTiles();
            return;
        }
        boolean hasMove;
        do {
            // Fill board with random gems, avoiding vertical and horizontal triples
            int row = 0;
            while (row < 8) {
                int col = 0;
                while (col < 8) {
                    // If the drawn gem would complete three in the column above or the row to the
                    // left, the next code modulo 7 is tried. At most two codes are blocked, so two
                    // steps are enough: e.g. 4,4 above and 5,5 to the left turn a drawn 4 into 5
                    // and then 6.
                    int gem = rng.nextInRange((short)0, (short)6);
                    while (gem == cellAt(row - 2, col) && gem == cellAt(row - 1, col) ||
                                  gem == cellAt(row, col - 2) && gem == cellAt(row, col - 1)) {
                        gem = (gem + 1) % 7;
                    }
                    this.cells[row * 8 + col] = gem;
                    col++;
                }
                row++;
            }
            // hasMatch() also sets _hintCell for the accepted board.
            hasMove = hasMatch();
        } while (!hasMove);
        syncTiles();
    }

    /**
     * Copies every code, including -1 and any flag bit, to its sprite; board.cells must hold all
     * 64 entries.
     */
    public final void syncTiles() {
        int i = 0;
        while (i < 64) {
            board.cells[i].setFrame(this.cells[i]);
            i = i + 1;
        }
    }

    // Looks for a swap that would make a 3-match and remembers the cell to hint.
    public final boolean hasMatch() {
        // Tries each cell as the gem to be moved. The first four blocks look at one neighbouring
        // line (row below, row above, column right, column left) and need a same-code gem on both
        // sides of the cell in either line, so one swap across the lines makes three. The last
        // chain tests two same codes with one gem between them. The first hit returns true; with
        // no hit _hintCell ends at -1, because every non-corner cell resets it before its tests.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                boolean isMatch;
                check: {
                    // Corner cells are skipped; every test below excludes them, and the edge
                    // checks keep all neighbour indices on the board.
                    if ((row == 0 || row == 7) && (col == 0 || col == 7)) {
                        isMatch = false;
                        break check;
                    }
                    int idx  = row * 8 + col;
                    int type = this.cells[idx];
                    _hintCell = -1;
                    if (type == -1) {
                        isMatch = false;
                        break check;
                    }
                    // Row below: if the right gem is in line the down-left gem moves up, if the
                    // left gem is in line the down-right gem moves up, and if neither is, this gem
                    // moves down between the two lower ones; _hintCell names the gem that moves.
                    if (row != 7 && col != 0 && col != 7 &&
                        (this.cells[idx - 1] == type || this.cells[(idx + 8) - 1] == type) &&
                        (this.cells[idx + 1] == type || this.cells[(idx + 8) + 1] == type)) {
                        if (this.cells[idx + 1] == type) {
                            if (this.cells[idx - 1] != -1) {
                                _hintCell = (idx + 8) - 1;
                                isMatch = true;
                                break check;
                            }
                        } else if (this.cells[idx - 1] == type) {
                            if (this.cells[idx + 1] != -1) {
                                _hintCell = (idx + 8) + 1;
                                isMatch = true;
                                break check;
                            }
                        } else if (this.cells[idx + 8] != -1) {
                            _hintCell = idx;
                            isMatch = true;
                            break check;
                        }
                    }
                    // Mirror of the row-below test for the row above, with hints on the up-left or
                    // up-right cell or this one.
                    if (row != 0 && col != 0 && col != 7 &&
                        (this.cells[idx - 1] == type || this.cells[(idx - 8) - 1] == type) &&
                        (this.cells[idx + 1] == type || this.cells[(idx - 8) + 1] == type)) {
                        if (this.cells[idx + 1] == type) {
                            if (this.cells[idx - 1] != -1) {
                                _hintCell = (idx - 8) - 1;
                                isMatch = true;
                                break check;
                            }
                        } else if (this.cells[idx - 1] == type) {
                            if (this.cells[idx + 1] != -1) {
                                _hintCell = (idx - 8) + 1;
                                isMatch = true;
                                break check;
                            }
                        } else if (this.cells[idx - 8] != -1) {
                            _hintCell = idx;
                            isMatch = true;
                            break check;
                        }
                    }
                    // Same test along the column to the right: above and below or their right-hand
                    // neighbours.
                    if (col != 7 && row != 0 && row != 7 &&
                        (this.cells[idx - 8] == type || this.cells[(idx - 8) + 1] == type) &&
                        (this.cells[idx + 8] == type || this.cells[(idx + 8) + 1] == type)) {
                        if (this.cells[idx + 8] == type) {
                            if (this.cells[idx - 8] != -1) {
                                _hintCell = (idx - 8) + 1;
                                isMatch = true;
                                break check;
                            }
                        } else if (this.cells[idx - 8] == type) {
                            if (this.cells[idx + 8] != -1) {
                                _hintCell = (idx + 8) + 1;
                                isMatch = true;
                                break check;
                            }
                        } else if (this.cells[idx + 1] != -1) {
                            _hintCell = idx;
                            isMatch = true;
                            break check;
                        }
                    }
                    // Same test along the column to the left.
                    if (col != 0 && row != 0 && row != 7 &&
                        (this.cells[(idx - 8) - 1] == type || this.cells[idx - 8] == type) &&
                        (this.cells[(idx + 8) - 1] == type || this.cells[idx + 8] == type)) {
                        if (this.cells[idx + 8] == type) {
                            if (this.cells[idx - 8] != -1) {
                                _hintCell = (idx - 8) - 1;
                                isMatch = true;
                                break check;
                            }
                        } else if (this.cells[idx - 8] == type) {
                            if (this.cells[idx + 8] != -1) {
                                _hintCell = (idx + 8) - 1;
                                isMatch = true;
                                break check;
                            }
                        } else if (this.cells[idx - 1] != -1) {
                            _hintCell = idx;
                            isMatch = true;
                            break check;
                        }
                    }
                    // Gap cases: e.g. a row reading 2,5,2,2 at columns 1 to 4 with this cell at
                    // column 3 matches the first test, since moving the column-1 gem right gives
                    // 2,2,2; the gem in the gap must not be empty.
                    if (col > 1 && col < 7 && this.cells[idx - 2] == type && this.cells[idx + 1] == type &&
                               this.cells[idx - 1] != -1) {
                        _hintCell = idx - 2;
                        isMatch = true;
                    } else if (col > 0 && col < 6 && this.cells[idx - 1] == type && this.cells[idx + 2] == type &&
                               this.cells[idx + 1] != -1) {
                        _hintCell = idx + 2;
                        isMatch = true;
                    } else if (row > 1 && row < 7 && this.cells[idx - 16] == type && this.cells[idx + 8] == type &&
                               this.cells[idx - 8] != -1) {
                        _hintCell = idx - 16;
                        isMatch = true;
                    } else if (row > 0 && row < 6 && this.cells[idx - 8] == type && this.cells[idx + 16] == type &&
                               this.cells[idx + 8] != -1) {
                        _hintCell = idx + 16;
                        isMatch = true;
                    } else {
                        isMatch = false;
                    }
                }
                if (isMatch) return true;
            }
        }
        return false;
    }

    /**
     * In state 3 a second call clears the flash and returns to state 2; in state 2 a non-empty
     * cell starts its selection animation, reports action 10 and moves to state 3. Other states
     * ignore the call, and selected[] is never written here.
     */
    public final void selectTile(int row, int col) {
        int index = row * 8 + col;
        if (_state == 3) {
            board.clearFlash();
            _state = 2;
        } else {
            if (_state == 2) {
                if (cells[index] == -1) return;
                if (index == _hintCell) board.deselect();
                board.cells[index].detach();
                board.cells[index].tryBind(2, null, board.flashFrames);
                board.cells[index].attachTo(board);
                board.selectedIndex = 2;
                board.flashIndex = index;
                board.stopped = false;
                tryAction(10, human);
                _state = 3;
            }
        }
    }

    /**
     * Performs the move in selected[], keeps it only if a run forms, starts the matching animation
     * and returns whether it was legal.
     */
    public final boolean swapSelected() {
        if (suspended) return false;
        maxMatchLen = 0;
        int frontIndex = selected[0];
        // Indices one apart count as a horizontal pair (action 12); any other distance, such as 8
        // for a vertical pair, gives action 11.
        int diff = selected[0] - selected[1];
        if (diff < 0) diff = -diff; // abs(selected[0] - selected[1])
        int action;
        if (diff == 1) {
            action = 12;
        } else {
            action = 11;
        }
        int from;
        int to;
        // from is the lower index: the left cell of a horizontal pair or the upper cell of a
        // vertical one.
        if (selected[0] < selected[1]) {
            from = selected[0]; to = selected[1];
        } else {
            from = selected[1]; to = selected[0];
        }

        board.clearFlash();
        if (_hintCell == selected[1]) board.deselect();

        // Swap cell data
        int tmp = this.cells[from];
        this.cells[from] = this.cells[to];
        this.cells[to] = tmp;

        boolean matched = false;
        // Codes are swapped first so tryMatchCell sees the new layout; the move is legal only if
        // either moved gem ends in a run of three. Sprites are recoloured only for a legal move,
        // so the revert needs no redraw.
        if (tryMatchCell(from) || tryMatchCell(to)) {
            matched = true;
        }
        if (matched) {
            // Valid swap — commit
            board.cells[from].setFrame(this.cells[from]);
            board.cells[to].setFrame(this.cells[to]);
            // frontIndex starts as selected[0]; a legal move switches it to selected[1], whose
            // sprite is moved on top and redrawn below.
            frontIndex = selected[1];
            tryAction(11, human);
        } else {
            // Invalid swap — revert
            int revert = this.cells[from];
            this.cells[from] = this.cells[to];
            this.cells[to] = revert;
            tryAction(12, human);
        }

        Widget3 sprite = board.cells[frontIndex].sprite;
        sprite.parent.append(sprite);
        sprite.invalidate();

        if (matched) {
            if (action == 12) {
                // Horizontal swap
                board.cells[from].tryBind(12, board.patterns[1], null);
                board.cells[to].tryBind(12, board.patterns[0], null);
            } else {
                // Vertical swap
                board.cells[from].tryBind(11, board.patterns[3], null);
                board.cells[to].tryBind(11, board.patterns[2], null);
            }

            // extent only grows: a legal swap needs 200, a move there and back 400.
            if (200 > board.extent) board.extent = 200;
        } else {
            // Invalid swap — move there and back
            if (action == 12) {
                board.cells[from].tryBind(12, board.patterns[4], null);
                board.cells[to].tryBind(12, board.patterns[5], null);
            } else {
                board.cells[from].tryBind(11, board.patterns[6], null);
                board.cells[to].tryBind(11, board.patterns[7], null);
            }

            if (400 > board.extent) board.extent = 400;
        }

        board.cells[from].attachTo(board);
        board.cells[to].attachTo(board);
        board.stopped = false;
        // selectedIndex records the swap kind, 11 or 12, and _state 1 waits for the animation.
        board.selectedIndex = action;
        _state = 1;

        return matched;
    }

    /**
     * Empties every cell in both the codes and the sprites.
     */
    public final void clearCells() {
        int i = 0;
        while (i < 64) {
            this.cells[i] = -1;
            board.cells[i].setFrame(-1);
            i++;
        }
    }

    /**
     * Needs two calls: the first (from any state but 6) sets _state 6, hides help and shows
     * loading; the next fills the board, lays out all 64 cells and ends in state 1 with
     * selectedIndex 4.
     */
    public final void startGame() {
        if (_state != 6) {
            _state = 6;
            ((PlayScreen) ((BejeweledScreen) context.renderer).activeScreen).setHelpVisible(false);
            ((BejeweledScreen) context.renderer).setLoading(true);
            return;
        } else {
            ((BejeweledScreen) context.renderer).setLoading(false);
            board.reset();
            // Column values become 3, 6, 9, ..., 24 and go to bindOverlay for each column.
            columnDelay[0] = 3;
            for (int i = 1; i < 8; i++) {
                columnDelay[i] = columnDelay[i - 1] + 3;
            }
            fillBoard();
            // Indices 0 to 7 are laid out with curRow 7 and 56 to 63 with curRow 0, each with a
            // span of 8, so the top row gets the largest value.
            int col = 0;
            int curRow = 7;
            for (int index = 0; index < 64; index++) {
                if (col == 8) {
                    curRow--;
                    col = 0;
                }
                board.bindOverlay(index, curRow, 8, columnDelay[col], true);
                col++;
            }
            // selectedIndex passes through 9 before setSpeed(2) and ends at 4, the value
            // isRunning() tests.
            board.selectedIndex = 9;
            board.stopped = false;
            board.overlayLayer.stopped = false;
            board.selectedIndex = 9;
            board.setSpeed(2);
            board.selectedIndex = 4;
            _state = 1;
            tryAction(4, human);
            endPending = false;
        }
    }

    // Detects horizontal and vertical matches of 3 or more, marks them for removal.
    private boolean scanMatches() {
        // The scan covers the window widened by one column on each side and one row lower, clamped
        // to the board: e.g. _minCol 3, _maxCol 7, _maxRow 4 scans columns 2 to 7 and rows 5 up to
        // 0, each column from the bottom up.
        int maxRowScan = (_maxRow + 1 >= 8) ? 7 : _maxRow + 1;
        int maxColScan = (_maxCol + 1 >= 8) ? 7 : _maxCol + 1;
        int minColScan = (_minCol - 1 < 0) ? 0 : _minCol - 1;
        boolean found = false;

        for (int col = minColScan; col <= maxColScan; col++) {
            for (int row = maxRowScan; row >= 0; row--) {
                if (tryMatchAt(row, col)) {
                    found = true;
                }
            }
        }
        // Flagged gems are removed only after the whole scan, so runs that share a gem are all
        // found first; clearMarked uses the window as widened by markTile during the scan.
        if (found) clearMarked();
        return found;
    }

    /**
     * Sets every flagged gem inside the window to -1; markTile widens the window to cover each gem
     * it flags, so the window always reaches them.
     */
    private void clearMarked() {
        for (int x = _minCol; x <= _maxCol; x++) {
            for (int y = _maxRow; y >= 0; y--) {
                int idx = y * 8 + x;
                if ((cells[idx] & 8) != 0) {
                    cells[idx] = -1;
                }
            }
        }
    }

    /**
     * True only when no cell is -1; a flagged gem counts as filled.
     */
    public final boolean isFull() {
        int i = 0;
        while (i < 64) {
            if (cells[i] == -1) {
                return false;
            }
            i = i + 1;
        }
        return true;
    }

    /**
     * Resolves a legal swap: looks for runs at both moved cells, reports action 6 or 7 by the
     * longest, removes the flagged gems and drops the columns.
     */
    public final void finishSwap() {
        _comboCount = 0;
        board.clearCell(selected[0]);
        board.clearCell(selected[1]);
        int i = 1;
        // selected[1] is matched first, then selected[0]; a gem flagged by the first search is
        // skipped by tryMatchAt.
        while (i >= 0) {
            short[] pos = copyShorts2(toRowCol(selected[i]));
            tryMatchAt(pos[0], pos[1]);
            i--;
        }
        // Runs of 4 or more report action 7, shorter ones action 6.
        if (maxMatchLen < 4) {
            tryAction(6, human);
        } else {
            tryAction(7, human);
        }
        maxMatchLen = 0;
        clearMarked();
        dropTiles(true);
        if (((BejeweledScreen) context.renderer).currentGame._mode != 3) {
            board.showDirections();
        }
    }

    /**
     * Scores and flags every run through (row, col) on both axes and reports whether there was
     * any.
     */
    private boolean tryMatchAt(int row, int col) {
        int type = cells[row * 8 + col];
        // Empty and already flagged gems start no run, so a run is scored once even when
        // scanMatches later reaches its other gems.
        if (type == -1 || (type & 8) != 0) return false;
        boolean found = false;
        // Check horizontal match (axis=2) and vertical match (axis=3)
        if (matchDirection(row, col, type, 2)) found = true;
        if (matchDirection(row, col, type, 3)) found = true;
        if (found) {
            // Mark the tile itself
            markTile(row, col, type, 0, 0, 0);

            board.pieceLayer.stopped = false;
            board.stopped = false;

            board.selectedIndex = 10;
        }
        return found;
    }

    /**
     * Returns false if the gem is not in a run on the axis (2 for the row, 3 for the column);
     * otherwise flags the run, scores it and places the points item.
     */
    private boolean matchDirection(int row, int col, int type, int axis) {
        int run = 0;
        if (axis == 2) {
            if (isHorizontalRun(row, col, type)) run = 1;
        } else {
            if (axis == 3) {
                if (isVerticalRun(row, col, type)) run = 1;
            }
        }
        if (run == 0) return false;

        _comboCount++;
        totalMatches++;
        int posStreak = 0;
        int negStreak = 0;
        int step = 0;
        boolean scanNeg = true;
        boolean scanPos = true;
        // Walks both ways one step per pass until each side meets another code or the edge;
        // markTile flags each gem it passes and still returns true for gems flagged before, so
        // they count toward the length.
        while (scanNeg | scanPos) {
            step++;
            if (scanNeg && markTile(row, col, type, step, axis, -1)) {
                negStreak++;
            } else {
                scanNeg = false;
            }
            if (scanPos && markTile(row, col, type, step, axis, 1)) {
                posStreak++;
            } else {
                scanPos = false;
            }
        }
        // Starting second in a run of four gives negStreak 1 and posStreak 2, so length 4.
        int length = posStreak + negStreak + 1;
        if (maxMatchLen < length) maxMatchLen = length;
        if (length > bestMatch) bestMatch = length;

        // _comboCount already includes this run, so the first run of a move scores with combo 1.
        int points = calcScore(length, _comboCount);
        addScore(points);
        if (((BejeweledScreen) context.renderer).currentGame._mode != 3) {
            // The item goes near the run's middle: posStreak 2 and negStreak 0 put it (2 - 0) / 2
            // = 1 cell toward the positive side; integer division rounds toward zero.
            int midOffset = (posStreak - negStreak) / 2;
            if (axis == 3) {
                board.showNumber(col, row + midOffset, points);
            } else {
                board.showNumber(col + midOffset, row, points);
            }
        }
        return true;
    }

    /**
     * Tests the gem i steps from (baseRow, baseCol) along the axis in direction dir and flags it
     * if it has the code; step 0 on axis 0 is the base gem itself.
     */
    private boolean markTile(int baseRow, int baseCol, int type, int i, int axis, int dir) {
        int row = baseRow;
        int col = baseCol;
        if (axis == 2) {
            col = col + i * dir;
        } else if (axis == 3) {
            row = row + i * dir;
        }
        // The flag bit is ignored in the test; an off-board cell reads -1 & -9 = -9, which matches
        // no code 0 to 6, so walking stops at the edge.
        if ((cellAt(row, col) & -9) != type)
            return false;
        int idx = row * 8 + col;
        // The window is widened to this gem even if it was flagged before.
        if (col < _minCol) _minCol = col;
        if (col > _maxCol) _maxCol = col;
        if (row > _maxRow) _maxRow = row;
        if (idx == _hintCell) board.deselect();
        // Effects, sprite changes and the flag are applied only the first time a gem is reached;
        // the method returns true either way.
        if ((cells[idx] & 8) == 0) {
            // Each step delays by 67: step 2 starts at 134, and its effects raise extent to at
            // least 134 + 67 + 333 = 534.
            int delay = 67 * i;
            // Records the latest step used in this column; dropTiles passes it to bindOverlay.
            columnDelay[col] = i;
            int gem = cells[idx];

            int centerX = board.cells[idx].sprite.getAbsX() + 11;
            int centerY = board.cells[idx].sprite.getAbsY() + 11;

            // The delay grows by 3 per count in the screen's current game and stops at 9, so a
            // count of 4 gives 9.
            int popupDelay = 0 + ((BejeweledScreen) context.renderer).currentGame.cascadeCount * 3;
            if (popupDelay > 9) popupDelay = 9;
            BejeweledScreen screen = (BejeweledScreen) context.renderer;
            screen.particles.playEffect(centerX, centerY, delay, popupDelay);
            int end = delay + 67 + 333;
            if (end > board.extent) board.extent = end;
            // Label image index is 7 plus the gem code with the flag bit cleared.
            Image2 img = (Image2) screen.getResource((byte) 17, true).getObject(7 + (gem & ~8));
            AnimatedSprite label = board.labels[idx];
            label.shape = img;
            label.setFrame(label.frameIndex);
            board.labels[idx].setFrame(0);
            board.labels[idx].setVisibility(true);
            board.tileSprites[idx].mode = 0;
            // The tile sprite is added to the piece layer from delay for 231.
            board.pieceLayer.addItem(board.tileSprites[idx], delay, 231);
            cells[idx] |= 8;
            board.cells[idx].setFrame(-1);

            int left = col - 1;
            int top = row - 1;
            int right = col + 1;
            int bottom = row + 1;
            // Neighbours are pushed away from this gem once the 231 of the label timing is over;
            // the edge checks keep all eight pushes on the board.
            int pushDelay = delay + 231;

            // Push the neighbouring tiles away from the cleared one
            if (top >= 0) {
                board.cells[idx - 8].accumulate(0, -1, pushDelay);
                if (left >= 0) board.cells[(idx - 8) - 1].accumulate(-1, -1, pushDelay);
                if (right < 8) board.cells[(idx - 8) + 1].accumulate(1, -1, pushDelay);
            }
            if (bottom < 8) {
                board.cells[idx + 8].accumulate(0, 1, pushDelay);
                if (left >= 0) board.cells[(idx + 8) - 1].accumulate(-1, 1, pushDelay);
                if (right < 8) board.cells[(idx + 8) + 1].accumulate(1, 1, pushDelay);
            }
            if (left >= 0) board.cells[idx - 1].accumulate(-1, 0, pushDelay);
            if (right < 8) board.cells[idx + 1].accumulate(1, 0, pushDelay);
        }
        return true;
    }

    /**
     * True when the gem at idx already sits in a run of three on either axis; nothing is flagged
     * or scored.
     */
    private boolean tryMatchCell(int idx) {
        int color = cells[idx];
        short[] coords = copyShorts2(toRowCol(idx));
        int row = coords[0];
        int col = coords[1];

        if (isHorizontalRun(row, col, color) || isVerticalRun(row, col, color)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the three windows of three that include col: two to the left, one on each side, two
     * to the right. Neighbour flag bits are ignored, and since masked values never have the 8 bit
     * set, an empty gem (-1) never matches.
     */
    private boolean isHorizontalRun(int row, int col, int color) {
        if ((cellAt(row, col - 2) & -9) == color && (cellAt(row, col - 1) & -9) == color)
            return true;
        if ((cellAt(row, col - 1) & -9) == color && (cellAt(row, col + 1) & -9) == color)
            return true;
        if ((cellAt(row, col + 1) & -9) == color && (cellAt(row, col + 2) & -9) == color)
            return true;
        return false;
    }

    /**
     * Same three windows as isHorizontalRun, along the column.
     */
    private boolean isVerticalRun(int row, int col, int color) {
        if ((cellAt(row - 2, col) & -9) == color && (cellAt(row - 1, col) & -9) == color)
            return true;
        if ((cellAt(row - 1, col) & -9) == color && (cellAt(row + 1, col) & -9) == color)
            return true;
        if ((cellAt(row + 1, col) & -9) == color && (cellAt(row + 2, col) & -9) == color)
            return true;
        return false;
    }

    /**
     * Moves each gem in the window down past the empty cells below it, then puts new gems in the
     * gaps left at the top of each column. Only rows 0 to _maxRow and columns _minCol to _maxCol
     * are touched.
     */
    private void dropTiles(boolean animate) {
        if (phase != 2) {
            board.position = 0;
            board.stopped = true;
            for (int col = _minCol; col <= _maxCol; col++) {
                int gaps = 0;
                int destRow = 0;
                int y = _maxRow;
                // E.g. rows 0 to 2 holding A, B, empty with _maxRow 2: row 2 gives gaps 1, B moves
                // to row 2 with destRow 0, A to row 1 with destRow 1, and the refill puts a new
                // gem in row 0 with destRow 2.
                while (y >= 0) {
                    int idx = y * 8 + col;
                    if (cells[idx] != -1) {
                        if (gaps > 0) {
                            int dest = (y + gaps) * 8 + col;
                            cells[dest] = cells[idx];
                            board.clearCell(dest);
                            board.cells[dest].setFrame(cells[dest]);
                            board.bindOverlay(dest, destRow, gaps, columnDelay[col], animate);
                            destRow++;
                            board.clearCell(idx);
                            cells[idx] = -1;
                            board.cells[idx].setFrame(cells[idx]);
                        }
                    } else {
                        gaps++;
                        destRow = 0;
                    }

                    y--;
                }
                // Fill top gaps with new gems
                if (phase == 3 || gaps <= 0) continue;
                // Phase 3 leaves the gaps empty; otherwise the top gaps rows get new gems, laid
                // out above the moved ones with rising destRow.
                for (int newRow = gaps - 1; newRow >= 0; newRow--) {
                    int gem;
                    // With fixedFill every new gem is 3.
                    if (fixedFill) {
                        gem = 3;
                    } else {
                        gem = rng.nextInRange((short)0, (short)6);
                    }
                    int cellIdx = newRow * 8 + col;
                    board.clearCell(cellIdx);
                    cells[cellIdx] = gem;
                    board.cells[cellIdx].setFrame(cells[cellIdx]);
                    board.bindOverlay(cellIdx, destRow, gaps, columnDelay[col], animate);
                    destRow++;
                }
            }
            // _state 1 and selectedIndex 9 are set even in phase 2, when nothing moved.
            board.selectedIndex = 9;
            board.stopped = false;
            board.overlayLayer.stopped = false;
        }
        _state = 1;
        board.selectedIndex = 9;
    }

    /**
     * Called after a drop: a further run scores, reports a cascade action and drops again; with
     * none the board settles, the window and combo are reset, and onIdle() runs if no legal move
     * remains.
     */
    public final void resolveCascade(boolean animate) {
        for (int i = 0; i < 8; ++i) {
            columnDelay[i] = -1;
        }
        if (scanMatches()) {
            cascadeTotal++;
            cascadeCount++;
            BejeweledScreen screen = (BejeweledScreen) context.renderer;
            // The first cascade reports 6 or 7 by length and then also action 9 below, since 1 is
            // none of 2, 3, 4 or 8; counts 5 to 7 and above 8 also give 9.
            if (cascadeCount == 1) {
                if (maxMatchLen < 4) {
                    tryAction(6, human);
                } else {
                    tryAction(7, human);
                }
                maxMatchLen = 0;
            }
            if (cascadeCount == 2) {
                tryAction(8, human);
            } else if (cascadeCount == 3) {
                tryAction(9, human);
            } else if (cascadeCount == 4) {
                ((PlayScreen) screen.activeScreen).triggerAction(1, human, -1);
            } else if (cascadeCount == 8) {
                ((PlayScreen) screen.activeScreen).triggerAction(2, human, -1);
            } else {
                tryAction(9, human);
            }
            dropTiles(animate);
            if (screen.currentGame._mode != 3) {
                board.showDirections();
            }
            return;
        }
        // The board waits for input in state 2, or takes state 7 when the gauge is in phase 1.
        if (((BejeweledScreen) context.renderer).gauge.state != GaugeController.STATE_FULL) {
            _state = 2;
        } else {
            _state = 7;
        }
        cascadeCount = 0;
        // _minCol 8 above _maxCol 0 makes the window empty, so the next flagged gem defines it.
        if (phase != 2 && phase != 3) {
            _minCol = 8;
            _maxCol = 0;
            _maxRow = 0;
            _comboCount = 0;
        }
        if (!hasMatch() && phase != 2) {
            if (phase == 3) {
                return;
            }
            onIdle();
        }
    }

    // Scoring
    public final int calcScore(int matchLen, int combo) {
        // Points = (base for length + combo bonus) × multiplier bonus / 2, capped at 999. With
        // multiplier 1 the factor 2 / 2 keeps the sum: a 3-run with combo 1 scores (10 + 0) × 2 /
        // 2 = 10, and a 4-run as combo 2 at multiplier 3 scores (20 + 10) × 4 / 2 = 60. Length
        // must be 3 to 8 and combo at least 1 to stay inside the arrays.
        int[] baseScores = {10, 20, 30, 50, 80, 110};
        int[] comboBonus = {0, 10, 20, 30, 50, 70, 100, 150, 200};
        int[] multBonus = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10};

        // Combo above 9 uses the bonus 200 at index 8 and multiplier above 9 the factor 10; the
        // top case (110 + 200) × 10 / 2 = 1550 is cut to 999.
        int comboIdx = combo; if (comboIdx > 9) comboIdx = 9;
        int multIdx = _multiplier; if (multIdx > 9) multIdx = 9;
        int matchIdx = matchLen - 3;
        int points = (baseScores[matchIdx] + comboBonus[comboIdx - 1]) * multBonus[multIdx] / 2;

        if (points > 999) points = 999;
        return points;
    }

    // Adds points to the score; -1 resets it
    public final void addScore(int points) {
        // -1 resets the score with no gauge delta; any other value is added, capped at 999999, and
        // sent to the gauge with the current combo. Action 15 is reported in both cases.
        if (points == -1) {
            score = 0;
        } else {
            score += points;
            if (score > 999999) score = 999999;
            ((BejeweledScreen) context.renderer).gauge.applyDelta(points, human, _comboCount);
        }
        ((PlayScreen) ((BejeweledScreen) context.renderer).activeScreen).triggerAction(15, human, -1);
    }

    /**
     * Off-board positions read as -1, like an empty cell, so neighbour tests need no bounds checks
     * of their own.
     */
    public final int cellAt(int row, int col) {
        if (row < 0 || row >= 8 || col < 0 || col >= 8)
            return -1;
        return cells[row * 8 + col];
    }

    /**
     * Does nothing while waiting or endPending is set. The gauge phase picks the next step: phase
     * 1 sets endPending and reports action 4, phase 2 sets waiting and asks for action 18, and any
     * other phase reports action 3, locking the gauge in mode 2 and setting waiting only in mode
     * 1.
     */
    public final void onIdle() {
        if (!waiting && !endPending) {
            BejeweledScreen screen = (BejeweledScreen) context.renderer;
            PlayScreen playScreen = (PlayScreen) screen.activeScreen;
            int gaugePhase = screen.gauge.state;
            playScreen.triggerAction(19, human, -1);
            this._state = 1;
            if (gaugePhase == GaugeController.STATE_FULL) {
                this.endPending = true;
                playScreen.triggerAction(4, human, 3);
                return;
            } else if (gaugePhase == GaugeController.STATE_BAD) {
                this.waiting = true;
                this.warningStage = 0;
                this.tryAction(18, true);
                return;
            } else {
                if (this._mode == 2) {
                    screen.gauge.locked = true;
                }
                this.waiting = (this._mode == 1);
                playScreen.triggerAction(3, human, 5);
                return;
            }
        }
    }

    /** Stores a key and a row of values, shifted by the buffer's scale, into a packed table buffer. */
    public static void setKeyframe(int entry, short key, int[] data, short[] buf) {
        // Buffer layout, as built by newKeyframeTable: [0] entry count, [1] values per entry, [2]
        // bytes per value (1, 2 or 4), [3] scale shift, [5] wrap flag, [6] cached segment, then
        // one key per entry from index 7, then the packed values.
        buf[7 + entry] = key; // key, after the 7-entry header
        // Shift each value by the buffer's scale factor
        for (int i = 0; i < buf[1]; i++) {
            int shift = -buf[3];
            data[i] >>= shift;
        }
        // Data starts after the header and the key table
        int dataStart = 7 + buf[0];
        int bytesPerValue = buf[2]; // value width
        // offset is first a byte offset; for 2- and 4-byte values it is halved and moved past the
        // keys: e.g. entry 2 of 3 four-byte values is byte 24, so short 12 after dataStart.
        int offset = entry * bytesPerValue * buf[1]; // element start offset
        if (bytesPerValue > 1) offset = (offset >> 1) + dataStart;
        for (int i = 0; i < buf[1]; i++) {
            int val = data[i]; // value to pack
            if (bytesPerValue == 4) {
                // 32-bit: two 16-bit writes (high then low)
                buf[offset++] = (short)(val >> 16); // high 16 bits
                buf[offset] = (short)val; // low 16 bits
            } else if (bytesPerValue == 2) {
                // 16-bit: single write
                buf[offset] = (short)val;
            } else {
                // 8-bit: pack byte into the correct half of the short
                int word = dataStart + (offset >> 1);
                int kept = buf[word] & 255 << ((offset & 1) << 3);
                buf[word] = (short)(kept | (val & 255) << ((~offset & 1) << 3));
            }
            offset++;
        }
    }

    /** Reads a 3-byte header from a stream. */
    public static void readHeader(ObjectStreamReader stream, short[] header) {
        // Each byte is masked to 0 to 255 before storing; exactly three are read, in order.
        header[0] = (short)(stream.input.readByte() & 255);
        header[1] = (short)(stream.input.readByte() & 255);
        header[2] = (short)(stream.input.readByte() & 255);
    }

    /** Returns the character-class flags for a byte. */
    public static int charClass(byte ch) {
        // Bytes 0, 9, 29, 32 and -83 (unsigned 173) give 14, 10 and 13 give 30, and 31 gives 32;
        // the rest go by unsigned value: 48 to 57 give 1156, 65 to 90, 97 to 122 and 192 to 255
        // give 644, and all others give 2180.
        int value = ch & 0xFF;    // unsigned byte value
        int flags;
        if (ch == 0 || ch == 32 || ch == 29 || ch == -83 || ch == 9)
            flags = 14;
        else if (ch == 13 || ch == 10 || ch == 13)
            flags = 30;
        else if (ch == 31)
            flags = 32;
        else if (ch == 13)
            flags = 30;
        else if (value <= 47)
            flags = 2180;
        else if (value <= 57)
            flags = 1156;
        else if (value <= 64)
            flags = 2180;
        else if (value <= 90)
            flags = 644;
        else if (value <= 96)
            flags = 2180;
        else if (value <= 122)
            flags = 644;
        else if (value <= 191)
            flags = 2180;
        else if (value <= 255)
            flags = 644;
        else flags = 2180;
        return flags;
    }

    /**
     * Moves later entries down one slot and sets each moved item at i × height, using the inserted
     * widget's height for every row; items must have room for count + 1. E.g. inserting at 1
     * into 3 items moves 2 to 3 and 1 to 2.
     */
    public static void insertSprite(SelectionList list, ToggleWidget widget, int index) {
        widget.setVisibility(true);
        int n = list.count;
        list.count = n + 1;
        short height = widget.height;
        int i = n; // shift items below insertion point down
        while (i > index) {
            list.items[i] = list.getItem(i - 1);
            list.getItem(i).setPosition((short)0, (short)(i * height));
            i--;
        }
        list.items[index] = widget;
        widget.setPosition((short)0, (short)(index * height));
        list.layoutItems();
        list.refreshArrows();
    }

    /** Reads the row of values stored at the given position of a packed table buffer. */
    public static void getKeyframe(int position, int[] out, int outStart, short[] buf) {
        // Reads the cols values of one entry into out starting at outStart.
        int n = buf[0]; // entry count
        int bpe = buf[2]; // bytes per value
        int cols = buf[1]; // values per entry
        int dataOffset = 7 + n;
        // Out-of-range positions are wrapped or clamped by clampIndex before the offset is
        // computed.
        int offset = clampIndex(position, buf) * bpe * cols;
        if (bpe > 1) offset = (offset >> 1) + dataOffset;
        int i = 0;
        while (i < cols) {
            int value;
            // 4-byte values join a signed high short with an unsigned low short, 2-byte values are
            // sign-extended, and 1-byte values take the high half for an even offset and the low
            // half for an odd one, sign-extended by the byte cast.
            if (bpe == 4) {
                value = buf[offset++] << 16 | buf[offset] & 0xFFFF;
            } else if (bpe == 2) {
                value = buf[offset];
            } else {
                value = (byte)(buf[dataOffset + (offset >> 1)] >> ((~offset & 1) << 3));
            }
            offset++;
            out[outStart + i] = value;
            i++;
        }
    }

    /**
     * Advances a linear congruential state kept in context.randomSeed and maps bits 16 to 30 into
     * min..max inclusive: min 2 and max 5 give 2 plus a value modulo 4. Equal bounds return at
     * once without advancing the state.
     */
    public static short randomRange(short min, short max) {
        if (max == min) return min;
        context.randomSeed = context.randomSeed * 0x343FD + 0x269EC3;
        return (short)(min + (context.randomSeed >> 16 & 32767) % (max - min + 1));
    }

    /**
     * Hides the item, moves later entries up one slot at index × the removed item's height and
     * lowers the count; the old last slot keeps its reference.
     */
    public static void removeSprite(SelectionList list, int index) {
        list.getItem(index).setVisibility(false);
        int n = list.count;
        short height = list.getItem(index).height;
        for (; index < n - 1; ++index) {
            list.items[index] = list.getItem(index + 1);
            list.getItem(index).setPosition((short) 0, (short) (index * height));
        }
        list.count = n - 1;
        list.layoutItems();
        list.refreshArrows();
    }

    /** Computes CRC-32 (polynomial 0xEDB88320) over a byte array segment. */
    public static long crc32(byte[] message, int start, int length) {
        // The 256-entry table is rebuilt on every call. The register starts as all ones, takes one
        // byte per table step and is inverted at the end; the result is in the low 32 bits, e.g.
        // the ASCII bytes "123456789" give 0xCBF43926.
        long[] crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int k = 0; k < 8; k++) {
                if ((crc & 1L) != 0) {
                    crc = (crc >> 1) ^ 0xEDB88320L;
                } else {
                    crc >>= 1;
                }
            }
            crcTable[i] = crc;
        }
        long crc = 0xFFFFFFFFL; // accumulator starts at 0xFFFFFFFF
        for (int i = start; i < length + start; i++) {
            // message[i] is sign-extended, but & 0xFF keeps only the low byte, so negative bytes
            // index the table correctly.
            int n = (int)(crc ^ message[i]) & 0xFF;
            crc = crcTable[n] ^ (crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }

    /** Replaces a named record store with the given data, or reads its last record. */
    public static byte[] readWriteRecord(ByteString name, byte[] output, int size, boolean write) {
        // The name is a zero-terminated byte string; only the bytes before the zero form the store
        // name.
        String s = bytesToString(name, 0, cstrLength(name.data));
        RecordStore recordStore = null;
        // A write first deletes the old store so it ends with one record; a failed delete, such as
        // for a missing store, is ignored.
        if (write) {
            try {
                RecordStore.deleteRecordStore(s);
            } catch (Exception ex) {
                // ignore
            }
        }
        try {
            recordStore = RecordStore.openRecordStore(s, write);
            if (write) {
                // size -1 means the whole array.
                if (size == -1) {
                    size = output.length;
                }
                recordStore.addRecord(output, 0, size);
            } else {
                // Reads the record with the most recently assigned ID, getNextRecordID() - 1.
                output = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            }
        } catch (Exception ex) {
            // A failed write returns null; a failed read returns the array passed in.
            if (write) output = null;
        }
        try {
            // Closing is tried whether or not the open, add or get worked.
            if (recordStore != null) recordStore.closeRecordStore();
        } catch (Exception ex) {
            // ignore
        }
        return output;
    }

    /**
     * Copies the first four entries into a new array.
     */
    public static short[] copyShorts4(short[] source) {
        short[] copy = new short[4];
        copy[0] = source[0];
        copy[1] = source[1];
        copy[2] = source[2];
        copy[3] = source[3];
        return copy;
    }

    /** Returns the name of one of the data files. */
    public static ByteString openDataFile(byte methodId) {
        // Ids 0, 1 and 2 pick one of three fixed names; any other id returns the ByteString with
        // nothing appended.
        ByteString file = new ByteString(new ByteString());
        switch (methodId) {
            case 0:
                file.appendBytes(stringToBytes("app.bin").data);
                break;
            case 1:
                file.appendBytes(stringToBytes("n.bin").data);
                break;
            case 2:
                file.appendBytes(stringToBytes("t.bin").data);
                break;
        }
        return file;
    }

    /**
     * currentDepth is the depth of newParent minus that of oldParent: a negative value climbs only
     * the old chain, a positive one only the new chain, and zero climbs both, until the two meet.
     * Old-chain widgets are hidden on the way up; new-chain widgets are shown after the recursive
     * call returns, so the ones nearest the meeting point are shown first.
     */
    public static void relinkSprite(Widget3 oldParent, Widget3 newParent, int currentDepth) {
        if (oldParent == newParent) return; // already in place
        Widget3 toShow = null;
        int nextDepth = currentDepth;

        if (currentDepth <= 0) {
            oldParent.setVisibleFlag(false);
            oldParent = oldParent.parent;
            nextDepth = currentDepth + 1;

            if (oldParent == newParent) {
                newParent.setVisibleFlag(true);
            }
        }
        if (currentDepth >= 0) {
            toShow = newParent;
            newParent = newParent.parent;
            nextDepth = nextDepth - 1;
        }
        relinkSprite(oldParent, newParent, nextDepth);
        if (toShow != null) {
            toShow.setVisibleFlag(true);
        }
    }

    /**
     * Only bytes a to z before the zero terminator change, by 32: "ab1" becomes "AB1".
     */
    public static void toUpperAscii(ByteString str) {
        int n = cstrLength(str.data);
        int i = 0;
        while (i < n) {
            byte b = str.data[i];
            if (b >= 97 /* 'a' */ && b <= 122 /* 'z' */)
                str.data[i] = (byte)(b - 32);
            i++;
        }
    }

    /**
     * With param -2 the command is stacked on the active one through nextItem, the chain popScreen
     * unwinds; other values leave the active command as it is. Either way the state is set, the
     * root reassigned and message -117 with param sent to the active command.
     */
    public static void pushScreen(byte state, FocusItem item, int param) {
        BaseScreen app = context.renderer;
        if (param == -2) {
            // Put the new screen on top of the current one
            item.nextItem = app.activeScreen;
            app.activeScreen = item;
        }
        app.state = state;
        context.renderer.setRoot(app);
        item.dispatchEvent(app.activeScreen, -117, param);
    }

    /**
     * Hands the command below the active one, if any, to pushScreen with state 1; with none, the
     * active command is cleared and detached from its parent.
     */
    public static void popScreen(int param) {
        BaseScreen app = context.renderer;
        FocusItem top = app.activeScreen;
        FocusItem below = top.nextItem;
        if (below != null) {
            pushScreen((byte)1, below, param);
        } else {
            context.renderer.setRoot(app);
            app.activeScreen = null;
            top.setParent(null);
        }
    }

    /**
     * Allocates an empty table for setKeyframe and getKeyframe: e.g. 4 entries of 3 two-byte
     * values need (24 + 1) >> 1 = 12 data shorts and 7 + 4 + 12 = 23 in all; buf[6] -1 means
     * findSegment has nothing cached.
     */
    public static short[] newKeyframeTable(short entryCount, byte bytesPerValue, byte shift, byte valuesPerEntry) {
        // Buffer size: header(7) + key table + packed data shorts
        int dataShorts = (entryCount * bytesPerValue * valuesPerEntry + 1) >> 1;
        short[] buf = new short[7 + entryCount + dataShorts];
        buf[0] = entryCount;        // entry count
        buf[2] = bytesPerValue; // bytes per value
        buf[3] = shift;   // shift factor
        buf[1] = valuesPerEntry;        // values per entry
        buf[4] = 1;
        buf[5] = 0;              // wrap flag / fallback key
        buf[6] = -1;             // last segment found
        return buf;
    }

    /**
     * A missing property, or a null pointer while reading it, comes back as the text "NULL", not
     * null.
     */
    public static ByteString readAppProperty(ByteString key) {
        String s = bytesToString(key, 0, cstrLength(key.data));
        String value = "NULL";
        try {
            value = ((MIDlet)midlet).getAppProperty(s);
        } catch (NullPointerException npe) {}
        if (value == null) value = "NULL";
        return stringToBytes(value);
    }

    /**
     * Each byte becomes the char with its unsigned value 0 to 255; no charset decoding is done.
     */
    public static String bytesToString(ByteString bytes, int start, int length) {
        char[] chars = new char[length];
        int i = 0;
        while (i < length) {
            chars[i] = (char)(bytes.data[start++] & 255);
            i++;
        }
        return new String(chars);
    }

    /**
     * Three ints per entry, the index*3 slots used by setLineStart and setLineEnd. The target is
     * the larger of the current length and desiredCount × 3, and size is set to that target:
     * desiredCount 5 on a 10-slot array gives 15.
     */
    public static void ensureCapacity(IntList intList, int desiredCount) {
        int n = (intList.data == null) ? 0 : intList.data.length;
        int minSize = desiredCount * 3;
        if (n <= minSize) n = minSize;
        intList.ensureCapacity(n);
        intList.size = n;
    }

    /**
     * With n 5, -1 becomes 4 when buf[5] is nonzero and 0 otherwise, and 5 becomes 0 or 4 the same
     * way.
     */
    public static int clampIndex(int i, short[] buf) {
        short n = buf[0];
        if (i < 0) {
            if (buf[5] != 0) i = n - 1; else i = 0;
        } else if (i >= n) {
            if (buf[5] != 0) i = 0; else i = n - 1;
        }
        return i;
    }

    /**
     * Writes digits backward from index 14 with a zero at 15 and returns the first index: -42 puts
     * '-' at 12, '4' at 13, '2' at 14 and returns 12. buf needs at least 16 bytes.
     */
    public static int intToAscii(byte[] buf, int value) {
        boolean neg = false;
        if (value < 0) {
            neg = true;
            value = -value;
        }
        int pos = 15;
        buf[pos] = 0; // null terminate
        do {
            pos--;
            buf[pos] = (byte)(48 + value % 10);
            value /= 10;
        } while (value != 0);
        if (neg) {
            pos--;
            buf[pos] = 45; // '-'
        }
        return pos;
    }

    /**
     * Shared edges do not count: (0,0,10,10) and (10,0,5,5) give false, since 0 + 10 <= 10.
     */
    public static boolean rectsOverlap(short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2) {
        if (x2 + w2 <= x1 || y2 + h2 <= y1 || x1 + w1 <= x2 || y1 + h1 <= y2)
            return false;
        return true;
    }

    /**
     * Copies at most length bytes; a zero byte is copied and then ends the copy, so a terminator
     * is kept if reached but not added when length runs out first.
     */
    public static void copyCString(byte [] dest, byte [] src, int dpos, int spos, int length) {
        int i = 0;
        while (i < length) {
            dest[dpos + i] = src[spos + i];
            if (src[spos + i] == 0) break; // null terminator
            i++;
        }
    }

    /**
     * Two bytes per char, high byte first, with no length prefix or terminator; returns the index
     * after the last byte, so "hi" written at 0 returns 4.
     */
    public static int writeUtf16(String s, byte[] buf, int pos) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Big-endian char encoding
            buf[pos] = (byte)(c >>> 8);
            buf[pos + 1] = (byte)(c & 0xff);
            pos += 2;
        }
        return pos;
    }

    /**
     * Created on first request and kept in the context.
     */
    public static Setting getProfile() {
        if (context.options == null) {
            context.options = new Setting();
        }
        return context.options;
    }

    /**
     * Slot 0 of each three-int entry.
     */
    public static void setLineStart(IntList intList, int index, int type) {
        intList.data[index*3 + 0] = type;
    }

    /**
     * Slot 1 of each three-int entry.
     */
    public static void setLineEnd(IntList intList, int index, int state) {
        intList.data[index*3 + 1] = state;
    }

    public static short[] newShortQuad(short a, short b, short c, short d) {
        short[] rect = new short[4];
        rect[0] = a;
        rect[1] = b;
        rect[2] = c;
        rect[3] = d;
        return rect;
    }

    /**
     * Width (index 2) or height (index 3) of zero or less counts as empty.
     */
    public static boolean isEmptyRect(short[] rect) {
        if (rect[2] <= 0 || rect[3] <= 0) return true;
        return false;
    }

    /**
     * Reads slot 0 of the entry.
     */
    public static int getLineStart(IntList intList, int index) {
        return intList.data[index*3 + 0];
    }

    /**
     * Created on first request and kept in the context.
     */
    public static Settings getSettings() {
        if (context.settings == null) {
            context.settings = new Settings();
        }
        return context.settings;
    }

    /**
     * Refuses everything while busy, and action 10 while the play screen's fallbackTimer is
     * positive; otherwise returns the screen's playSound result.
     */
    public final boolean tryAction(int action, boolean human) {
        if (busy) return false;
        if (((PlayScreen)((BejeweledScreen)context.renderer).activeScreen).fallbackTimer > 0 && action == 10) return false;
        return ((BejeweledScreen)context.renderer).playSound(action, human);
    }

    public static short[] copyShorts2(short[] source) {
        short[] copy = new short[2];
        copy[0] = source[0];
        copy[1] = source[1];
        return copy;
    }

    /**
     * Mode 0 gives 0, mode 1 half of centre - radius by arithmetic shift (so -5 gives -3), any
     * other mode the full difference: 100 and 40 give 60, or 30 in mode 1.
     */
    public static short computeOffset(byte mode, short centre, short radius) {
        short offset = 0;
        if (mode == 0) return offset;
        offset = (short) (centre - radius);
        if (mode == 1) {
            offset >>= 1;
        }
        return offset;
    }

    /**
     * A one-byte string followed by its zero terminator.
     */
    public static ByteString newSingleByteFile(byte firstByte) {
        byte[] bytes = new byte[2];
        bytes[0] = firstByte;
        bytes[1] = 0; // null terminator
        return new ByteString(bytes);
    }

    /**
     * Created on first request and then shared through the context.
     */
    public static AudioManager getOptions() {
        if (context.audioManager == null) {
            context.audioManager = new AudioManager();
        }
        return context.audioManager;
    }

    public static short[] newShortPair(short a, short b) {
        short[] arr = new short[2];
        arr[0] = a;
        arr[1] = b;
        return arr;
    }

    /**
     * Encodes with the platform's default charset and copies the bytes into a new ByteString.
     */
    public static ByteString stringToBytes(String source) {
        byte[] bytes = source.getBytes();
        ByteString file = new ByteString();
        file.copyFrom(bytes, 0, bytes.length);
        return file;
    }

    /**
     * Outside mode 3, a gauge in phase 1 or a pending bonus raises the multiplier by one, up to
     * 99, and reconfigures the gauge; then startGame() begins its two-call setup, whose first call
     * only sets _state 6 and shows loading.
     */
    public final void finishTurn() {
        if (_mode != 3) {
            GaugeController gauge = ((BejeweledScreen) context.renderer).gauge;
            if (gauge.state == GaugeController.STATE_FULL || bonusPending) {
                bonusPending = false;
                _multiplier += 1;
                if (_multiplier > 99) {
                    _multiplier = 99;
                }
                ((PlayScreen) ((BejeweledScreen) context.renderer).activeScreen).triggerAction(6, human, -1);
                gauge.configure(_mode, _multiplier);
            }
        }
        startGame();
    }

    /**
     * type -1 cycles the cell empty, 0, 1, ..., 6, empty: (6 + 1) % 8 = 7 becomes -1, and (-1 + 1)
     * % 8 = 0. Other types are stored as given. The window opens to the whole board and the
     * column's value in columnDelay is set to 0.
     */
    public final void setCell(int index, int type) {
        if (type == -1) {
            cells[index] = (cells[index] + 1) % 8;
            if (cells[index] == 7) {
                cells[index] = -1;
            }
        } else {
            cells[index] = type;
        }
        board.cells[index].setFrame(cells[index]);
        _maxCol = 7;
        _minCol = 0;
        _maxRow = 7;
        short column = copyShorts2(toRowCol(index))[1];
        columnDelay[column] = 0;
    }

    /**
     * True only while a board exists with selectedIndex 4.
     */
    public final boolean isRunning() {
        if (board != null && board.selectedIndex == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlisted codes give 0. Runs are consecutive: 48 to 57 map to 7 to 16, 65 to 90 to 55 to 80,
     * 97 to 122 to 29 to 54; 9 and 32 both map to 81.
     */
    public static int mapKeyCode(int keyCode) {
        int action;
        switch (keyCode) {
            case 8:    action = 23;   break;
            case 9:    action = 81;   break;
            case 13:   action = 143;  break;
            case 32:   action = 81;   break;
            case 33:   action = 82;   break;
            case 34:   action = 83;   break;
            case 35:   action = 18;   break;
            case 36:   action = 84;   break;
            case 37:   action = 85;   break;
            case 38:   action = 86;   break;
            case 39:   action = 87;   break;
            case 40:   action = 88;   break;
            case 41:   action = 89;   break;
            case 42:   action = 17;   break;
            case 43:   action = 90;   break;
            case 44:   action = 91;   break;
            case 45:   action = 92;   break;
            case 46:   action = 93;   break;
            case 47:   action = 94;   break;
            case 48:   action = 7;    break;
            case 49:   action = 8;    break;
            case 50:   action = 9;    break;
            case 51:   action = 10;   break;
            case 52:   action = 11;   break;
            case 53:   action = 12;   break;
            case 54:   action = 13;   break;
            case 55:   action = 14;   break;
            case 56:   action = 15;   break;
            case 57:   action = 16;   break;
            case 58:   action = 95;   break;
            case 59:   action = 96;   break;
            case 60:   action = 97;   break;
            case 61:   action = 98;   break;
            case 62:   action = 99;   break;
            case 63:   action = 100;  break;
            case 64:   action = 101;  break;
            case 65:   action = 55;   break;
            case 66:   action = 56;   break;
            case 67:   action = 57;   break;
            case 68:   action = 58;   break;
            case 69:   action = 59;   break;
            case 70:   action = 60;   break;
            case 71:   action = 61;   break;
            case 72:   action = 62;   break;
            case 73:   action = 63;   break;
            case 74:   action = 64;   break;
            case 75:   action = 65;   break;
            case 76:   action = 66;   break;
            case 77:   action = 67;   break;
            case 78:   action = 68;   break;
            case 79:   action = 69;   break;
            case 80:   action = 70;   break;
            case 81:   action = 71;   break;
            case 82:   action = 72;   break;
            case 83:   action = 73;   break;
            case 84:   action = 74;   break;
            case 85:   action = 75;   break;
            case 86:   action = 76;   break;
            case 87:   action = 77;   break;
            case 88:   action = 78;   break;
            case 89:   action = 79;   break;
            case 90:   action = 80;   break;
            case 91:   action = 102;  break;
            case 92:   action = 103;  break;
            case 93:   action = 104;  break;
            case 94:   action = 105;  break;
            case 95:   action = 106;  break;
            case 97:   action = 29;   break;
            case 98:   action = 30;   break;
            case 99:   action = 31;   break;
            case 100:  action = 32;   break;
            case 101:  action = 33;   break;
            case 102:  action = 34;   break;
            case 103:  action = 35;   break;
            case 104:  action = 36;   break;
            case 105:  action = 37;   break;
            case 106:  action = 38;   break;
            case 107:  action = 39;   break;
            case 108:  action = 40;   break;
            case 109:  action = 41;   break;
            case 110:  action = 42;   break;
            case 111:  action = 43;   break;
            case 112:  action = 44;   break;
            case 113:  action = 45;   break;
            case 114:  action = 46;   break;
            case 115:  action = 47;   break;
            case 116:  action = 48;   break;
            case 117:  action = 49;   break;
            case 118:  action = 50;   break;
            case 119:  action = 51;   break;
            case 120:  action = 52;   break;
            case 121:  action = 53;   break;
            case 122:  action = 54;   break;
            case 123:  action = 107;  break;
            case 124:  action = 108;  break;
            case 125:  action = 109;  break;
            case 126:  action = 110;  break;
            case 128:  action = 111;  break;
            case 163:  action = 112;  break;
            case 192:  action = 113;  break;
            case 194:  action = 114;  break;
            case 199:  action = 115;  break;
            case 200:  action = 116;  break;
            case 201:  action = 117;  break;
            case 202:  action = 118;  break;
            case 203:  action = 119;  break;
            case 206:  action = 120;  break;
            case 207:  action = 121;  break;
            case 212:  action = 122;  break;
            case 214:  action = 123;  break;
            case 224:  action = 124;  break;
            case 226:  action = 125;  break;
            case 231:  action = 126;  break;
            case 232:  action = 127;  break;
            case 233:  action = 128;  break;
            case 234:  action = 129;  break;
            case 235:  action = 130;  break;
            case 238:  action = 131;  break;
            case 239:  action = 132;  break;
            case 244:  action = 133;  break;
            case 246:  action = 134;  break;
            default:   action = 0;    break;
        }
        return action;
    }

    /**
     * Returns the index of the last key in buf[7..7+n-1] at or below target and caches it in
     * buf[6]. The cached entry and the one after it are tried first, so a target moving forward
     * needs no search; next 0 means the cached entry is the last and has no upper bound.
     */
    public static int findSegment(int target, short[] buf) {
        // Quick check: the last found segment or the one after it
        if (buf[6] != -1) {
            short anchor = buf[6];
            short next = anchor < buf[0] - 1 ? (short) (anchor + 1) : 0;
            if (buf[7 + anchor] <= target && (next == 0 || buf[7 + next] > target)) return anchor;
            short nextNext = next < buf[0] - 1 ? (short) (next + 1) : 0;
            if (buf[7 + next] <= target && (nextNext == 0 || buf[7 + nextNext] > target)) {
                buf[6] = next;
                return next;
            }
        }

        // Binary search: buf[7..7+n-1] is a sorted array of boundary values
        int segCount = buf[0];
        int lo = 0;
        int hi = segCount - 1;
        int mid = segCount >> 1;
        // Trace with keys 0, 10, 20, 30 and target 25: mid 2 (20 < 25) sets lo 2 and mid 3; 30 >
        // 25 sets hi 2 and mid 2; the loop ends with lo 2, the entry for 20.
        while (hi != lo) {
            int midVal = buf[7 + mid];
            if (midVal < target) {
                // Target is in the upper half
                lo = mid;
                int step = (hi - mid) >> 1;
                if (step <= 0) step = 1;
                mid += step;
            } else if (midVal > target) {
                // Target is in the lower half
                hi = mid - 1;
                int step = (hi - lo) >> 1; // half the remaining range
                mid = hi - step;
            } else {
                // Exact match at mid
                buf[6] = (short) mid;
                return mid;
            }
        }
        // Target below the first key: the cache is cleared and, when buf[5] holds a nonzero key
        // other than target, the search runs again for that key; otherwise -1.
        if (lo == 0 && buf[7] > target) {
            buf[6] = -1;
            if (buf[5] != 0 && buf[5] != target) {
                return findSegment(buf[5], buf);
            } else {
                return -1;
            }
        } else {
            buf[6] = (short) lo;
            return lo;
        }
    }

    /**
     * Counts bytes before the first zero; there is no length bound, so the array must contain one.
     */
    public static int cstrLength(byte[] str) {
        int i = 0;
        while (true) {
            if (str[i] == 0) break;
            i++;
        }
        return i;
    }
}
