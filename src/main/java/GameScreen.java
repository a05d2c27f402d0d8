/*
 * Runs one menu or game screen from a resource stream chosen by its mode byte. loadData requests
 * the stream, and onChange polls it until complete, then calls init, enter and onShown in that
 * order. After that, onChange drives the intro and exit animations by waiting on the transition
 * state and the overlay fade. When the exit ends, finish releases the screen and passes the queued
 * pendingState to the scene's handleCommand. Renderer events come in through onEvent, which
 * restyles rows, turns clicks into commands and turns button presses into soft-key panel states.
 * The flags introRunning, finishing, exiting, animating, waitingDelay and countingDown are the
 * shared state that onChange steps through.
 */
import net.rim.device.api.system.Alert;

public class GameScreen
  extends FocusItem
{
  /**
   * When true, enter plays an intro, and fade-in keeps the overlay's current position. When false,
   * enter skips the intro and gives focus to the content at once.
   */
  public boolean fromMenu;
  /**
   * Resource stream for this.mode. init reads its first four objects in sequence; other methods
   * read entries by index.
   */
  public ObjectStreamReader screenData;
  /**
   * Stays null until init runs, and release sets it back to null. onChange uses null to mean the
   * stream has not been turned into widgets yet.
   */
  public Widget2 root;
  public WrappedText leftLabel;
  public WrappedText rightLabel;
  public ToggleWidget leftPanel;
  public ToggleWidget rightPanel;
  public CurveSprite leftSlide;
  public CurveSprite rightSlide;
  /**
   * Main list of the screen. handleCommand, enter and onTextChanged cast it to SelectionList,
   * ScrollList or ChatInputBox depending on the command or mode.
   */
  public Widget3 content;
  /**
   * Layer holding the two slide sprites, registered in the renderer stream between init and
   * release. fade sets its rate and position, and advanceFade tracks the same 200-unit span.
   */
  public Layer overlay;
  /**
   * Menu taken from the scene. onChange treats any state other than 1 as a transition still
   * playing.
   */
  public Hero transition;
  /**
   * Created on demand by ensureHighlight. Its elapsed value also times the delayed command 4.
   */
  public MenuPanel highlight;
  public boolean modal;
  public boolean waitingDelay;
  public boolean animating;
  /**
   * Grows by dt in advanceFade. Once it reaches 200, animating turns false.
   */
  public int fadeProgress;
  public boolean countingDown;
  /**
   * Set to 0 by command 6. Because onChange stops the game once timer >= 0, the first update after
   * that stops it: 0 + 16 = 16 >= 0.
   */
  public int timer;
  public boolean exiting;
  /**
   * Set by enter for modes 20 and 31 when the menu is enabled. It makes the intro run a second
   * step that shows the hidden content.
   */
  public boolean finishing;
  /**
   * 0 means no state change is queued. finish reads the value, resets it to 0 and passes it to the
   * scene.
   */
  public int pendingState = 0;
  /**
   * Resource id for getResource and releaseResource. onClose turns a value below -1 positive, so
   * -16 becomes 16.
   */
  public byte mode;
  public boolean skipAnimation;
  public boolean hasPendingInput;
  public boolean introRunning;
  /**
   * Receives the event that onClose forwards when the screen is modal and the close data is 0.
   */
  public Widget3 eventTarget;
  
  /**
   * Only the first request while pendingState is 0 starts an exit. Later requests just overwrite
   * pendingState, so the last one wins. For example, changeState(17) followed by changeState(86)
   * before finish hands 86 to the scene. If root is null the screen was never built, so it
   * finishes at once with no animation.
   */
  public void changeState(int newState)
  {
    if (pendingState == 0)
    {
      GameBoard.context.renderer.setRoot((BejeweledScreen)GameBoard.context.renderer);
      
      pendingState = newState;
      if (root == null)
      {
        select();
        GameBoard.context.renderer.setRoot((BejeweledScreen)GameBoard.context.renderer);
        finish();
        return;
      }
      beginExit();
    }
    pendingState = newState;
  }
  
  /**
   * Returns the pixel width of the widest label among the list items, reading child 0 of each
   * item. An empty list gives 0.
   */
  public final int measureWidest(SelectionList list)
  {
    int maxWidth = 0;
    int count = list.count;
    for (int i = 0; i < count; i++)
    {
      ToggleWidget item = list.getItem2(i);
      WrappedText label = (WrappedText)item.getChild(0);
      int width = label.font.textWidth(label.text);
      if (width > maxWidth) {
        maxWidth = width;
      }
    }
    return maxWidth;
  }
  
  /**
   * Positions the arrows around the widest label. With viewportWidth 240, longestLabel 100 and
   * offsetX 0: leftX = 70 - 13 = 57, rightX = 57 + 100 + 17 = 174, and the result is 126.
   */
  public final int layoutItems(SelectionList list, int longestLabel, int viewportWidth, int offsetX)
  {
    Widget3 left = list.downArrow;
    
    int leftX = (viewportWidth - longestLabel) / 2 - 9 - 4 + offsetX;
    int rightX = leftX + longestLabel + 9 + 8;
    left.setPosition((short)leftX, left.posY);
    Widget3 right = list.upArrow;
    right.setPosition((short)rightX, right.posY);
    // The 26 added here is the same offset styleRow uses as the highlight start for kind-13 rows
    // in mode 21.
    return longestLabel + 26;
  }
  
  public void init()
  {
    select();
    GameBoard.context.renderer.setRoot((BejeweledScreen)GameBoard.context.renderer);
    // Rewinds the stream, so the four sequential reads below return root, content, left panel and
    // right panel in that order. The resource must store them in exactly this order.
    screenData.nextObject = 0;
    
    this.root = ((Widget2)screenData.getObject(-1));
    this.content = ((Widget3)screenData.getObject(-1));
    this.leftPanel = ((ToggleWidget)screenData.getObject(-1));
    this.rightPanel = ((ToggleWidget)screenData.getObject(-1));
    
    // Resource 10 holds the slide curves at entries 13 and 14. Each curve moves one soft-key
    // panel.
    ObjectStreamReader layoutData = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)10, true);
    
    short[] leftCurve = (short[])layoutData.getObject(13);
    short[] rightCurve = (short[])layoutData.getObject(14);
    this.leftSlide = new CurveSprite();
    this.leftSlide.attach(this.leftPanel, 1);
    this.leftSlide.points = leftCurve;
    this.leftSlide.setActive(false);
    this.rightSlide = new CurveSprite();
    this.rightSlide.attach(this.rightPanel, 1);
    this.rightSlide.points = rightCurve;
    this.rightSlide.setActive(false);
    
    // The overlay joins the renderer stream stopped at position 0, so the slides stay still until
    // fade starts it.
    this.overlay = new Layer();
    GameBoard.context.renderer.stream.add(this.overlay);
    this.overlay.position = 0;
    this.overlay.stopped = true;
    this.overlay.add(this.leftSlide);
    this.overlay.add(this.rightSlide);
    
    // The menu's body becomes the root's last child and its head the first. ensureHighlight later
    // inserts the highlight just before this head.
    this.transition = ((BejeweledScreen)GameBoard.context.renderer).getMenu();
    Widget3 panel = this.transition.body;
    panel.setParent(this.root);
    panel.parent.append(panel);
    panel.invalidate();
    panel = this.transition.head;
    panel.setParent(this.root);
    panel.parent.prepend(panel);
    panel.invalidate();
    
    // The root is attached to this screen only after its children are in place.
    this.root.setParent(this);
  }
  
  /**
   * target 5 is the left panel and any other value the right one. A zero visible clears the
   * label to an empty string and disables the panel.
   */
  public final void setSoftKey(int target, ByteString label, int visible)
  {
    ByteString shownText = new ByteString();
    boolean isVisible = visible == 0 ? false : true;
    if (isVisible) {
      shownText.appendString(label);
    }
    setLabel(target, shownText);
    if (target == 5)
    {
      this.leftPanel.setEnabled(isVisible);
      // The visible value is also stored as the panel's state. onClick later sends that state as a
      // command, so it doubles as the soft key's command id.
      this.leftPanel.state = ((byte)visible);
    }
    else
    {
      this.rightPanel.setEnabled(isVisible);
      this.rightPanel.state = ((byte)visible);
    }
  }
  
  /**
   * exiting is set even while the intro runs. In that case onChange finishes the intro and calls
   * refresh, which sees exiting and comes back here to start the exit animation.
   */
  public final void beginExit()
  {
    this.exiting = true;
    if (this.introRunning) {
      return;
    }
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.renderer;
    if (this.mode == 18)
    {
      // In mode 18 the exit is followed by transition mode 3, or 5 when the game mode is 3.
      int flyOutMode = 3;
      if (scene.currentGame._mode == 3) {
        flyOutMode = 5;
      }
      this.transition.enterState(Hero.SWAP_DOWN, flyOutMode);
    }
    else
    {
      this.transition.enterState(Hero.SWAP_DOWN, -1);
    }
    // The exit waits in onChange until the transition leaves state 1 and the fade ends.
    fade(true);
  }
  
  /**
   * With dt 50, four calls bring fadeProgress from 0 to 200 and end the animation.
   */
  public final void advanceFade(int dt)
  {
    if (this.animating)
    {
      this.fadeProgress += dt;
      if (this.fadeProgress >= 200) {
        this.animating = false;
      }
    }
  }
  
  /**
   * Called when the intro ends or when no intro is played. A pending exit takes priority over
   * giving the content focus.
   */
  public void refresh()
  {
    if (this.exiting)
    {
      beginExit();
      return;
    }
    GameBoard.context.renderer.setRoot(this.content);
  }
  
  /**
   * Returns false, so key events reach no handler here.
   */
  public boolean handleKey(int keyCode)
  {
    return false;
  }
  
  /**
   * Buttons 5 and 26 drive the left panel, and 6 and 27 the right one. A press (released false)
   * activates the panel and a release deactivates it. A known button still counts as handled when
   * its panel is null or disabled.
   */
  public boolean pressButton(int button, boolean released)
  {
    boolean handled = true;
    switch (button)
    {
    case 5: 
    case 26: 
      if ((this.leftPanel != null) && (this.leftPanel.enabled)) {
        this.leftPanel.setActive(!released);
      }
      break;
    case 6: 
    case 27: 
      if ((this.rightPanel != null) && (this.rightPanel.enabled)) {
        this.rightPanel.setActive(!released);
      }
      break;
    default: 
      handled = false;
    }
    return handled;
  }
  
  public boolean handleCommand(int command)
  {
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.renderer;
    boolean handled = true;
    switch (command)
    {
    case 14: 
    case 15: 
    case 16: 
    case 18: 
    case 19: 
    case 20: 
    case 21: 
    case 77: 
    case 79: 
    case 80: 
    case 81: 
    case 82: 
    case 83: 
    case 84: 
    case 85: 
    case 86: 
    case 87: 
    case 89: 
    case 90: 
    case 91: 
    case 92: 
    case 93: 
    case 102: 
    case 103: 
    case 104: 
    case 111: 
    case 112: 
    case 114: 
    case 118: 
    case 119: 
    case -114: 
    case -115: 
    case -118: 
    case -123: 
    case -3: 
    case 1: 
    case 10: 
    case -2: 
    case 126: 
    case -4: 
    case 127: 
    case -116: 
    case -119: 
    case -117: 
    case 25: 
    case -87: 
    case 122: 
    case 123: 
    case 30: 
    case -78: 
    case 120: 
    case 2: 
    case -124: 
    case -120: 
      changeState(command);
      break;
    case 6: 
      // Music, if on, is cancelled and sound 20 is played. countingDown then makes the next
      // onChange stop the game.
      scene.setRoot(scene);
      if (scene.musicOn)
      {
        scene.cancelPending();
        scene.playSound(20, true);
        this.timer = 0;
      }
      else
      {
        this.timer = 0;
      }
      this.countingDown = true;
      
      break;
    case 4: 
      // The first press starts the highlight animation and sets waitingDelay. Once highlight.elapsed
      // reaches 600, update() calls this case again. waitingDelay is still true at that point, so
      // the else branch runs the selected item's command.
      if ((this.hasPendingInput) && (!this.waitingDelay) && (!this.skipAnimation))
      {
        this.highlight.reset();
        
        scene.setRoot(scene);
        this.waitingDelay = true;
        this.skipAnimation = false;
      }
      else
      {
        // Each item's state holds the command that item runs.
        SelectionList panel = (SelectionList)this.content;
        handleCommand(panel.getItem2(panel.selectedIndex).state);
      }
      break;
    case 5: 
    {
      // The selected row's child 1 is a nested list, and it receives a -119 event followed by a
      // -121 event, both with data 4.
      SelectionList container = (SelectionList)this.content;
      SelectionList panel = (SelectionList)container.getItem2(container.selectedIndex).getChild(1);
      panel.dispatchEvent(panel, -119, 4);
      panel.dispatchEvent(panel, -121, 4);
      break;
    }
    case 11: 
    {
      // Row 0's nested list sets music: index 0 means on. Turning it on plays sound 0, and turning
      // it off cancels what is playing.
      SelectionList container = (SelectionList)this.content;
      SelectionList panel = (SelectionList)container.getItem2(0).getChild(1);
      scene.musicOn = (panel.selectedIndex == 0);
      if (scene.musicOn) {
        scene.playSound(0, true);
      } else {
        scene.cancelPending();
      }
      break;
    }
    case 12: 
    {
      // Row 1's nested list sets sound: index 0 means on. A 500 vibration is given when it is
      // turned on.
      SelectionList container = (SelectionList)this.content;
      SelectionList panel = (SelectionList)container.getItem2(1).getChild(1);
      scene.soundOn = (panel.selectedIndex == 0);
      if (scene.soundOn)
      {
        scene.vibrate(500, true);
      }
      else
      {
        Alert.stopVibrate();
      }
      break;
    }
    case 17: 
      // Command 17 leaves this screen, and the scene then saves (saveProgress) and pops it.
      scene.saveNeeded = true;
      changeState(17);
      break;
    case 88: 
      // Defaults are reset only while namesDirty is false. Either way, command 1 then ends the
      // screen.
      if (!scene.namesDirty)
      {
        scene.saveNeeded = true;
        scene.resetDefaults();
      }
      handleCommand(1);
      break;
    case 98: 
      // Entries 0 and 1 are enabled, after which command 1 ends the screen.
      for (int i = 0; i < 2; i++) {
        scene.setEnabled(i, true);
      }
      scene.saveNeeded = true;
      handleCommand(1);
      break;
    case 100: 
      handleCommand(2);
      break;
    case 99: 
    {
      // This case casts the screen to PlayScreen, so it only works when the current screen is a
      // PlayScreen. It disables the entry for the current game mode (mode 1 gives entry 0) and
      // resets the match counters.
      PlayScreen playScreen = (PlayScreen)this;
      scene = (BejeweledScreen)GameBoard.context.renderer;
      GameBoard game = scene.currentGame;
      
      scene.setEnabled(game._mode - 1, false);
      
      playScreen.contentPanel.setSize(playScreen.contentPanel.width, playScreen.boardPanel.height);
      playScreen.contentPanel.setPosition((short)playScreen.helpOffsetX, (short)playScreen.helpOffsetY);
      playScreen.boardPanel.setPosition((short)0, (short)0);
      
      game.totalMatches = 0;
      game.cascadeTotal = 0;
      game.bestMatch = 0;
      // If an end is pending or the multiplier is 0, the restart stops here, with only the
      // counters reset.
      if ((game.endPending == true) || (game._multiplier == 0)) {
        break;
      }
      game.board.reset();
      game.board.clearKind(10);
      
      playScreen.tutorial = false;
      
      // The board gets a new random seed from 0 to 32767 before the game restarts.
      game.rng.seed = GameBoard.randomRange((short)0, (short)32767);
      playScreen.tutorialPanel.setParent(null);
      // The gauge is configured with its lock off. The lock is then set, whatever it was
      // before.
      scene.gauge.locked = false;
      scene.gauge.configure(game._mode, 1);
      scene.gauge.locked = true;
      
      game.score = 0;
      
      playScreen.showMessage(true);
      
      playScreen.boardCursor.setFocused(false);
      // The cursor returns to row 4, column 3 without focus.
      playScreen.boardCursor.row = 4;
      playScreen.boardCursor.column = 3;
      playScreen.boardCursor.updateCursorPos();
      
      game.tutorial = false;
      
      game._hintCell = -1;
      game.startGame();
      
      // The soft keys are relabelled from resource 11. The right panel's state 18 makes its click
      // send command 18, which ends the screen. The left panel's state 0 matches no command.
      ObjectStreamReader hudData = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)11, true);
      playScreen.leftPanel.state = 0;
      playScreen.setLabel(5, (ByteString)hudData.getObject(18));
      playScreen.rightPanel.state = 18;
      playScreen.setLabel(6, (ByteString)hudData.getObject(17));
      
      break;
    }
    case 13: 
    {
      GameBoard game = scene.currentGame;
      
      ByteString playerName = ((ChatInputBox)this.content).owner.text;
      
      int score = game.score;
      int gameMode = game._mode;
      
      ByteString tempName = new ByteString();
      ByteString name = new ByteString();
      name.appendString(playerName);
      // Each mode owns five consecutive slots: mode 1 uses 0 to 4 and mode 2 uses 5 to 9.
      int slotIndex = (gameMode - 1) * 5;
      int insertIndex = -1;
      boolean placed = false;
      // Insert the new score into this mode's five entries, shifting the lower ones down.
      for (int k = slotIndex; k < slotIndex + 5; k++) {
        // Because of >=, a new score ranks above an equal existing one. Once placed, every later
        // slot takes the score displaced before it. Example with [500,300,200,100,50] and a new
        // score of 250: slot 2 becomes 250, 200 moves to slot 3, 100 to slot 4, and 50 drops off,
        // giving insertIndex 2.
        if ((score >= scene.highScores[k]) || (placed))
        {
          int previous = scene.highScores[k];
          
          tempName.appendString(scene.playerNames[k]);
          scene.highScores[k] = score;
          scene.playerNames[k].appendString(name);
          
          score = previous;
          name.appendString(tempName);
          
          placed = true;
          scene.namesDirty = false;
          if (insertIndex == -1) {
            insertIndex = k;
          }
        }
      }
      // Turns a mode 2 slot into a rank within its own table, so 7 becomes 2; -1 (not placed)
      // stays.
      if ((game._mode == 2) && (placed)) {
        insertIndex -= 5;
      }
      // The scene gets the rank, or -1 if the score did not place. Command 86 then ends the
      // screen.
      scene.newScoreRank = insertIndex;
      scene.saveNeeded = true;
      handleCommand(86);
      break;
    }
    default: 
      handled = false;
    }
    return handled;
  }
  
  public boolean onClose(Widget3 source, int event, int data)
  {
    GameScreen current;
    // Unless data is -2, the scene records whether the active screen has the same mode as this
    // one. release reads that flag to decide whether to keep the shared resource.
    if ((data != -2) && 
      ((current = (GameScreen)((BejeweledScreen)GameBoard.context.renderer).activeScreen) != null)) {
      ((BejeweledScreen)GameBoard.context.renderer).sameScreen = (this.mode == current.mode);
    }
    // Data 24 or a mode below -1 returns the screen to an unselected state without loading
    // anything.
    if ((data == 24) || (this.mode < -1))
    {
      select();
      GameBoard.context.renderer.setRoot((BejeweledScreen)GameBoard.context.renderer);
      if (this.mode < -1) {
        this.mode = ((byte)-this.mode);
      }
      return true;
    }
    // A modal screen closed with data 0 detaches itself and passes the event on. Any other close
    // shows the loading state and requests this mode's stream again.
    if ((this.modal) && (data == 0))
    {
      setParent(null);
      
      this.eventTarget.dispatchEvent(source, event, data);
    }
    else
    {
      ((BejeweledScreen)GameBoard.context.renderer).setLoading(true);
      
      loadData();
    }
    return true;
  }
  
  public boolean onClick(Widget3 widget, int data)
  {
    // Only data 0 counts as a click. The widget's state is run as a command, and for soft keys
    // that state comes from setSoftKey.
    if (data == 0)
    {
      handleCommand(((ToggleWidget)widget).state);
      return true;
    }
    return false;
  }
  
  /**
   * Registering as a listener lets onChange poll screenData until it is complete.
   */
  public void loadData()
  {
    this.screenData = ((BejeweledScreen)GameBoard.context.renderer).getResource(this.mode, true);
    
    ((BejeweledScreen)GameBoard.context.renderer).addListener(this, false);
  }
  
  /**
   * Can also run when root is null, as in the changeState path. It then skips the widget teardown
   * but still releases the resource and clears references.
   */
  public void release()
  {
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.renderer;
    GameBoard.context.renderer.setRoot(scene);
    scene.removeListener(this, false);
    if (this.root != null)
    {
      this.root.setParent(null);
      this.root = null;
      if (this.highlight != null)
      {
        this.highlight.dispose();
        this.highlight = null;
      }
      if (this.overlay != null)
      {
        this.overlay.remove(this.leftSlide);
        this.leftSlide = null;
        this.overlay.remove(this.rightSlide);
        this.rightSlide = null;
        // Before the overlay is stopped at 0 and removed from the renderer stream, its remaining
        // children are advanced by the large step 32767.
        this.overlay.advanceChildren(0, 32767);
        
        this.overlay.position = 0;
        this.overlay.stopped = true;
        
        GameBoard.context.renderer.stream.remove(this.overlay);
        this.overlay = null;
      }
    }
    // sameScreen is consumed here; when it is set, the releaseResource call is skipped once.
    if (scene.sameScreen)
    {
      scene.sameScreen = false;
    }
    else
    {
      scene.releaseResource(this.mode);
    }
    // Clearing these references makes later calls that need them, such as setLabel, work only
    // after a new init and enter.
    this.content = null;
    this.leftPanel = (this.rightPanel = null);
    this.leftLabel = (this.rightLabel = null);
    this.transition = null;
  }
  
  public void onShown() {}
  
  public void onPause() {}
  
  public final boolean onTextChanged(ChatInputBox input)
  {
    // Mode 25 is the name-entry screen. An empty name (first byte 0) disables the left soft key
    // and blanks its label, and the right label shows entry 4. Otherwise the labels come from
    // entries 5 and 6.
    if (this.mode == 25)
    {
      WrappedText label = input.owner;
      ByteString text = label.text;
      
      if (text.data[0] == 0)
      {
        ByteString right = (ByteString)this.screenData.getObject(4);
        
        this.leftPanel.setEnabled(false);
        setLabel(6, new ByteString(right));
        setLabel(5, new ByteString());
      }
      else
      {
        ByteString right = (ByteString)this.screenData.getObject(6);
        
        this.leftPanel.setEnabled(true);
        setLabel(6, new ByteString(right));
        setLabel(5, new ByteString((ByteString)this.screenData.getObject(5)));
      }
      // The highlight follows the end of the typed text, measured up to the text's first zero
      // byte.
      int width = label.font.measure(text, 0, GameBoard.cstrLength(text.data), false);
      
      this.highlight.placeAt(this.content, null, width, -1, true);
    }
    else if (((input.caret instanceof ToggleWidget)))
    {
      ToggleWidget caret = (ToggleWidget)input.caret;
      // For text rows of kinds 8, 18 and 19, the hint updates, and the highlight width is capped
      // at the input's width so it never extends past the field.
      if ((caret.kind == 8) || (caret.kind == 18) || (caret.kind == 19))
      {
        WrappedText label = input.owner;
        ByteString text = label.text;
        
        boolean isEmpty = text.data[0] == 0;
        
        showHint(!isEmpty);
        
        int width = label.font.measure(text, 0, GameBoard.cstrLength(text.data), false);
        if (width > input.width) {
          width = input.width;
        }
        this.highlight.placeAt(input, null, width, -1, true);
      }
    }
    // Always returns false, so the text-change event counts as unhandled.
    return false;
  }
  
  public void onChange(int now, int dt)
  {
    // Until the stream arrives, each update only polls it. Setup then runs once, because init sets
    // root.
    if (this.root == null)
    {
      if (this.screenData.isComplete())
      {
        init();
        
        enter();
        
        onShown();
      }
    }
    else
    {
      // Fires the delayed command 4 once the highlight has run for 600. waitingDelay is cleared
      // only after the call, so handleCommand takes its second branch.
      if (this.waitingDelay) {
        if (this.highlight.elapsed >= 600)
        {
          handleCommand(4);
          this.waitingDelay = false;
        }
      }
      if (this.countingDown)
      {
        this.timer += dt;
        // Stopping the game ends this update early, so the intro and exit steps wait until the
        // next one.
        if (this.timer >= 0)
        {
          ((BejeweledScreen)GameBoard.context.renderer).stopGame();
          return;
        }
      }
      boolean atEnd;
      if (this.introRunning) {
        // The intro waits for both the transition and the fade to finish. It then runs the
        // finishing step if one is queued, and on a later update it stops the overlay and hands
        // over to refresh.
        if ((atEnd = this.transition.state != 1) || this.animating)
        {
          advanceFade(dt);
        }
        else if (this.finishing)
        {
          if (this.mode == 31) {
            ((WrappedText)this.screenData.getObject(4)).setVisibility(true);
          }
          this.transition.enterState(Hero.SWAP_UP, -1);
          fade(false);
          this.content.setVisibility(true);
          this.highlight.setVisibility(true);
          this.leftPanel.setEnabled(true);
          this.rightPanel.setEnabled(true);
          
          this.finishing = false;
        }
        else
        {
          this.overlay.advanceChildren(0, 32767);
          this.overlay.position = 0;
          this.overlay.stopped = true;
          
          this.introRunning = false;
          
          refresh();
        }
      }
      if (this.exiting) {
        // The exit uses the same wait. When it ends, the overlay is stopped and finish hands over
        // the pending state.
        if ((atEnd = this.transition.state != 1) || this.animating)
        {
          advanceFade(dt);
        }
        else
        {
          this.overlay.advanceChildren(0, 32767);
          this.overlay.position = 0;
          this.overlay.stopped = true;
          
          this.exiting = false;
          
          finish();
        }
      }
    }
  }
  
  public final void finish()
  {
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.renderer;
    scene.particles.resetVoices();
    scene.particles.resetEvents();
    // pendingState is read and cleared before release, so the scene receives the queued command
    // with no request left behind.
    int pending = this.pendingState;
    this.pendingState = 0;
    
    release();
    scene.handleCommand(pending);
  }
  
  public final void fade(boolean fadeOut)
  {
    // A fade-out runs the overlay backwards from 200. A fade-in runs it forwards and starts it at
    // 200 only when fromMenu is false. Either way advanceFade counts the same 200 units.
    if (fadeOut)
    {
      this.overlay.setRate(-65536);
      this.overlay.position = 200;
    }
    else
    {
      this.overlay.setRate(65536);
      if (!this.fromMenu) {
        this.overlay.position = 200;
      }
    }
    this.fadeProgress = 0;
    this.overlay.stopped = false;
    this.animating = true;
  }
  
  public final void showHint(boolean hasText)
  {
    // rightLabel is only set by enter(), so earlier calls do nothing. hasText true picks entry 10;
    // otherwise entry 6 is used.
    if (this.rightLabel != null)
    {
      ObjectStreamReader layoutData = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)12, true);
      if (hasText) {
        setLabel(6, new ByteString((ByteString)layoutData.getObject(10)));
      } else {
        setLabel(6, new ByteString((ByteString)layoutData.getObject(6)));
      }
    }
  }
  
  public void flush()
  {
    // Each save flag is cleared after its save, so repeated close events save only once.
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.renderer;
    if (scene.saveNeeded)
    {
      scene.saveProgress();
      scene.saveNeeded = false;
    }
    if (scene.needsSyncSave)
    {
      scene.saveCurrentGame();
      scene.needsSyncSave = false;
    }
  }
  
  public final void ensureHighlight()
  {
    // Built only once, and only after init, since it hangs off root. It goes just before the menu
    // head, so it comes before that head among root's children.
    if (this.highlight == null)
    {
      this.highlight = new MenuPanel(-1);
      this.highlight.setParent(this.root);
      Widget3 wrapper = this.highlight;
      Widget2 child = ((BejeweledScreen)GameBoard.context.renderer).getMenu().head;
      wrapper.parent.insertBefore(wrapper, child);
      wrapper.invalidate();
    }
  }
  
  /**
   * Restyles one row for its enabled and selected state, with kind as the row type. Entry 1 is
   * the normal label style, 2 the selected one, and 3 the disabled one for the listed types.
   */
  public final void styleRow(ToggleWidget node, boolean enabled, boolean isSelected, int kind)
  {
    ObjectStreamReader layoutData = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte)8, true);
    
    ResourceEntry normalFont = (ResourceEntry)layoutData.getObject(1);
    ResourceEntry stateFont;
    // Kinds 5, 6, 13, 14 and 22 stay visible and switch their label to the disabled font (entry
    // 3). All other kinds are hidden while disabled.
    if ((kind == 6) || (kind == 5) || (kind == 13) || (kind == 14) || (kind == 22))
    {
      stateFont = (ResourceEntry)layoutData.getObject(3);
      WrappedText label = (WrappedText)node.getChild(0);
      label.setFont(enabled ? normalFont : stateFont);
      if (kind == 13)
      {
        SelectionList container = (SelectionList)node.getChild(1);
        // The arrows of a kind-13 row follow the enabled state only when bit 2 of the nested
        // list's flags is set.
        if (((container.flags & 2) != 0) && (((container instanceof SelectionList))))
        {
          container.upArrow.setEnabled(enabled);
          container.downArrow.setEnabled(enabled);
        }
      }
    }
    else
    {
      node.setVisibility(enabled);
    }
    if (enabled)
    {
      stateFont = (ResourceEntry)layoutData.getObject(2);
      // For these kinds, the label shows entry 2 when selected and entry 1 otherwise.
      if ((kind == 1) || (kind == 5) || (kind == 0) || (kind == 8) || (kind == 6) || (kind == 13) || (kind == 14) || (kind == 15) || (kind == 22) || (kind == 10))
      {
        WrappedText label = (WrappedText)node.getChild(0);
        label.setFont(isSelected ? stateFont : normalFont);
      }
      // A kind-9 row shows frame 1 and its displayed child when selected. A displayed
      // SelectionList is reset to item 0 each time the row is selected.
      if (kind == 9)
      {
        AnimatedSprite sprite = (AnimatedSprite)node.getChild(0);
        if (isSelected)
        {
          sprite.setFrame(1);
          if ((node.getDisplayed() instanceof SelectionList)) {
            ((SelectionList)node.getDisplayed()).setSelected(0, false, false, true);
          }
        }
        else
        {
          sprite.setFrame(0);
        }
        node.getDisplayed().setVisibility(isSelected);
      }
      if (kind == 0) {
        ((AnimatedSprite)node.getChild(1)).setVisibility(isSelected);
      }
      if (kind == 7) {
        node.getDisplayed().setVisibility(isSelected);
      }
      if (((kind == 6) || (kind == 13)) && (isSelected))
      {
        ensureHighlight();
        
        WrappedText label = (WrappedText)node.getChild(0);
        ToggleWidget arrow = null;
        int width = label.font.textWidth(label.text);
        int startX = -1;
        boolean centered = true;
        // In mode 21 the highlight is not centred. For the screen's kind-13 rows it starts at
        // longestLabel + 26, next to the nested list's down arrow, matching the width layoutItems
        // returns.
        if (this.mode == 21)
        {
          if (node.kind == 13)
          {
            SelectionList innerList = (SelectionList)node.getChild(1);
            int longestLabel = measureWidest(innerList);
            
            startX = longestLabel + 26;
            centered = false;
            arrow = innerList.downArrow;
          }
          else
          {
            centered = false;
          }
        }
        this.highlight.placeAt(label, arrow, width, startX, centered);
      }
      // Kind 8 is a text field that shows "..." as a placeholder while empty and unselected. On
      // selection the placeholder is cleared, and the highlight gets width 1 so it sits at the
      // start.
      if (kind == 8)
      {
        ChatInputBox input = (ChatInputBox)node.getChild(1);
        WrappedText label = input.owner;
        label.setFont(isSelected ? stateFont : normalFont);
        
        ByteString text = input.owner.text;
        if (isSelected)
        {
          boolean noText = text.data[0] == 0;
          
          boolean hasText = !noText;
          
          showHint(hasText);
          
          ensureHighlight();
          
          int width;
          if (text.equalsBytes(GameBoard.stringToBytes("...")))
          {
            label.setText(GameBoard.stringToBytes(""));
            
            width = 1;
          }
          else
          {
            width = label.font.measure(text, 0, GameBoard.cstrLength(text.data), false);
            if (width > input.width) {
              width = input.width;
            }
          }
          Widget3 container = node.getChild(1);
          this.highlight.placeAt(container, null, width, -1, true);
        }
        else if (text.data[0] == 0)
        {
          label.setText(GameBoard.stringToBytes("..."));
        }
        // The edit buffer is refilled from the displayed text, with the cursor at its end.
        input.text.appendString(input.owner.text);
        input.cursor = GameBoard.cstrLength(input.text.data);
        input.commitText();
        input.moveCursor(0);
      }
    }
  }
  
  public boolean onEvent(Widget3 source, int event, int data)
  {
    // Focus, enable, click and close events on ToggleWidget rows, excluding SelectionLists, restyle
    // the row by its type before the event is handled below.
    if (((event == -127) || (event == -126) || (event == -128) || (event == -125) || (event == -122)) && (!(source instanceof SelectionList)) && ((source instanceof ToggleWidget)))
    {
      ToggleWidget element = (ToggleWidget)source;
      
      boolean selected = element.pressed;
      boolean enabled = element.enabled;
      boolean clicked = element.active;
      byte type = element.kind;
      // Kinds not listed here, such as 3, 11, 12, 14 and 15, are not restyled by this switch.
      switch (type)
      {
      case 0: 
      case 1: 
      case 6: 
      case 7: 
      case 8: 
      case 9: 
      case 10: 
      case 16: 
      case 18: 
      case 19: 
      case 22: 
        styleRow(element, enabled, selected, type);
        break;
      case 2: 
        ((WrappedText)element.getChild(0)).setVisibility(enabled);
        break;
      // Kind-4 rows use frame 0 normally, frame 1 while clicked and frame 2 when disabled.
      case 4: 
        AnimatedSprite animSheet = (AnimatedSprite)element.getChild(0);
        if (enabled) {
          animSheet.setFrame(!clicked ? 0 : 1);
        } else {
          animSheet.setFrame(2);
        }
        break;
      case 5: 
      case 13: 
        // For list rows, child 2 of the nested list holds the options. The row is restyled, and
        // then each option is restyled with its own kind.
        Widget2 container = (Widget2)((SelectionList)element.getChild(1)).getChild(2);
        styleRow(element, enabled, selected, element.kind);
        
        short count = 0;
        for (Widget3 p = container.firstChild; p != null; p = p.nextSibling) {
          count = (short)(count + 1);
        }
        for (int i = 0; i < count; i++)
        {
          element = (ToggleWidget)container.getChild(i);
          styleRow(element, enabled, selected, element.kind);
        }
        break;
      }
    }
    boolean handled = false;
    switch (event)
    {
    case -128: 
      break;
    case -127: 
      break;
    case -126: 
      break;
    case -125: 
      handled = onClick(source, data);
      
      break;
    case -122: 
      // A close with data 0 aimed at this screen saves any flagged data and tears the screen down.
      // Closes aimed at child widgets are only marked handled.
      if (data == 0)
      {
        if (source == this)
        {
          flush();
          release();
        }
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case -121: 
      // -121 is a button release and -120 a press, matching pressButton's released flag.
      handled = pressButton(data, true);
      
      break;
    case -120: 
      handled = pressButton(data, false);
      
      break;
    case -119: 
      handled = handleKey(data);
      break;
    case -117: 
      handled = onClose(source, event, data);
      
      break;
    case -115: 
      flush();
      release();
      
      break;
    case -110: 
      handled = onTextChanged((ChatInputBox)source);
      
      break;
    // Releases the renderer and exits the application.
    case -109: 
      GameBoard.context.renderer.release();
      GameBoard.midlet.exitApp();
    }
    return handled;
  }
  
  public void enter()
  {
    // These cached labels are what setLabel writes to, so enter must run before any soft-key
    // labels are set.
    this.leftLabel = ((WrappedText)this.leftPanel.getChild(0));
    this.rightLabel = ((WrappedText)this.rightPanel.getChild(0));
    
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.renderer;
    scene.setLoading(false);
    if (this.mode == 16)
    {
      // Mode 16 rebuilds the hint text from entry 5, the hint's current text, a built suffix and
      // entry 6.
      WrappedText hint = (WrappedText)this.screenData.getObject(4);
      ByteString newText = new ByteString();
      newText.appendBytes(((ByteString)this.screenData.getObject(5)).data);
      newText.appendBytes(hint.text.data);
      ByteString space = new ByteString(GameBoard.stringToBytes("."));
      ByteString joinInfo = new ByteString((byte)4);
      joinInfo.appendBytes(space.data);
      joinInfo.appendBytes(new ByteString((byte)36).data);
      joinInfo.appendBytes(space.data);
      joinInfo.appendBytes(new ByteString((short)25).data);
      newText.appendBytes(new ByteString(joinInfo).data);
      newText.appendBytes(((ByteString)this.screenData.getObject(6)).data);
      // The combined text is formatted before display, and the list is laid out again afterwards.
      GameBoard.toUpperAscii(newText);
      hint.setText(newText);
      ((ScrollList)this.content).layoutItems();
    }
    else if (this.mode == 20)
    {
      // Mode 20 releases and drops the current game.
      if (scene.currentGame != null) {
        scene.currentGame.release();
      }
      scene.currentGame = null;
    }
    // Mode 25 maps keys 39, 30, 42 and 41 to 0. Other modes map them to 1 to 4 and map key 151
    // to 26.
    if (this.mode == 25)
    {
      scene.mapKey(39, 0);
      scene.mapKey(30, 0);
      scene.mapKey(42, 0);
      scene.mapKey(41, 0);
      // The name field deletes on the right soft key as 6; the 27 the intro maps it to would type.
      scene.mapKey(6, 0);
    }
    else
    {
      scene.mapKey(6, 27);
      scene.mapKey(151, 26);
      scene.mapKey(39, 1);
      scene.mapKey(30, 3);
      scene.mapKey(42, 2);
      scene.mapKey(41, 4);
    }
    if (this.fromMenu)
    {
      // introRunning makes update() run the intro before focus is given.
      this.introRunning = true;
      // Mode 18 flies in with mode 2, or mode 4 for game mode 3, the counterpart of the 3 or 5
      // that beginExit uses.
      if (this.mode == 18)
      {
        int flyInMode = 2;
        if (((BejeweledScreen)GameBoard.context.renderer).currentGame._mode == 3) {
          flyInMode = 4;
        }
        this.transition.enterState(flyInMode, Hero.SWAP_UP);
        
        fade(false);
      }
      else
      {
        this.transition.setHighlight(true);
        // Modes 20 and 31 with the menu enabled use a two-step intro. The content, highlight and
        // soft keys stay hidden or disabled until the finishing step in onChange shows them.
        if (((this.mode == 20) || (this.mode == 31)) && (((BejeweledScreen)GameBoard.context.renderer).getMenu().enabled))
        {
          this.transition.enterState(Hero.SWAP_FLASH, Hero.SWAP_DOWN);
          if (this.mode == 31) {
            ((WrappedText)this.screenData.getObject(4)).setVisibility(false);
          }
          this.content.setVisibility(false);
          this.highlight.setVisibility(false);
          this.leftPanel.setEnabled(false);
          this.rightPanel.setEnabled(false);
          ((BejeweledScreen)GameBoard.context.renderer).particles.resetEvents();
          this.finishing = true;
        }
        else
        {
          this.transition.enterState(Hero.SWAP_UP, -1);
          fade(false);
        }
      }
    }
    else
    {
      // Without an intro, the screen fades in and takes focus at once. The menu highlight is on in
      // every mode except 18.
      fade(false);
      
      refresh();
      
      this.transition.setHighlight(this.mode != 18);
    }
    if (this.mode == 25)
    {
      ((BejeweledScreen)GameBoard.context.renderer).playSound(19, true);
      // onTextChanged uses the highlight, so the highlight must exist first.
      ensureHighlight();
      
      onTextChanged((ChatInputBox)this.content);
    }
  }
  
  public GameScreen(byte mode)
  {
    // Defaults fromMenu to true, so this screen plays an intro.
    this(mode, true);
  }
  
  public GameScreen(byte mode, boolean fromMenu)
  {
    this.fromMenu = fromMenu;
    this.mode = mode;
    // A screen covers the whole display, as the scene does.
    setBoundsFrom(GameBoard.graphics.bounds);
  }
  
  /**
   * Target 6 writes the right label and any other target writes the left one. Both labels are set
   * by enter.
   */
  public final void setLabel(int target, ByteString text)
  {
    if (target == 6) {
      this.rightLabel.setText(text);
    } else {
      this.leftLabel.setText(text);
    }
  }
}
