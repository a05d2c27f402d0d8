import net.rim.device.api.system.Alert;

/**
 * Base screen for menus and the play view. It loads its layout asynchronously, runs an intro
 * transition, routes commands, and runs an exit transition before handing off to the next screen.
 */
public class GameScreen
  extends FocusItem
{
  public boolean fromMenu;
  public ObjectStreamReader screenData;
  public Widget2 root;
  public WrappedText leftLabel;
  public WrappedText rightLabel;
  public ToggleWidget leftPanel;
  public ToggleWidget rightPanel;
  public CurveSprite leftLayout;
  public CurveSprite rightLayout;
  public Widget3 content;
  public Layer overlay;
  public Hero transition;
  public MenuPanel scroller;
  public boolean modal;
  public boolean waitingDelay;
  public boolean animating;
  public int fadeProgress;
  public boolean countingDown;
  public int timer;
  public boolean exiting;
  public boolean finishing;
  public int pendingState = 0;
  public byte mode;
  public boolean muted;
  public boolean hasPendingInput;
  public boolean inputEnabled;
  
  public void changeState(int newState)
  {
    // A zero pendingState means no exit is under way. While an exit is running, a further call
    // only replaces the target screen.
    if (pendingState == 0)
    {
      GameBoard.context.scene.setFocus((BejeweledScreen)GameBoard.context.scene);
      
      pendingState = newState;
      // The layout is not loaded yet, so there is nothing to animate out and the hand-off happens
      // at once.
      if (root == null)
      {
        update();
        GameBoard.context.scene.setFocus((BejeweledScreen)GameBoard.context.scene);
        finish();
        return;
      }
      beginExit();
    }
    pendingState = newState;
  }
  
  /**
   * Returns 0 for an empty list. Each item's first child must be a WrappedText.
   */
  public final int measureWidest(OptionList list)
  {
    int maxWidth = 0;
    int count = list.itemCount;
    for (int i = 0; i < count; i++)
    {
      Widget3 item = list.getItem(i);
      WrappedText label = (WrappedText)item.childAt(0);
      int width = label.source.textWidth(label.text);
      if (width > maxWidth) {
        maxWidth = width;
      }
    }
    return maxWidth;
  }
  
  /**
   * Positions the arrows around the widest label. With viewportWidth 240, longestLabel 100 and
   * startY 0: leftX = 70 - 13 = 57, rightX = 57 + 100 + 17 = 174, and the result is 126.
   */
  public final int layoutItems(OptionList list, int longestLabel, int viewportWidth, int startY)
  {
    Widget3 left = list.leftArrow;
    
    int leftX = (viewportWidth - longestLabel) / 2 - 9 - 4 + startY;
    int rightX = leftX + longestLabel + 9 + 8;
    left.place((short)leftX, left.height);
    Widget3 right = list.rightArrow;
    right.place((short)rightX, right.height);
    return longestLabel + 26;
  }
  
  public void init()
  {
    update();
    GameBoard.context.scene.setFocus((BejeweledScreen)GameBoard.context.scene);
    // get(-1) reads the stream in order, so it is rewound first. root, content, leftPanel and
    // rightPanel must be read in this order.
    screenData.position = 0;
    
    this.root = ((Widget2)screenData.get(-1));
    this.content = ((Widget3)screenData.get(-1));
    this.leftPanel = ((ToggleWidget)screenData.get(-1));
    this.rightPanel = ((ToggleWidget)screenData.get(-1));
    
    ObjectStreamReader layoutData = ((BejeweledScreen)GameBoard.context.scene).loadScreenData((byte)10, true);
    
    short[] leftCurve = (short[])layoutData.get(13);
    short[] rightCurve = (short[])layoutData.get(14);
    this.leftLayout = new CurveSprite();
    this.leftLayout.attach(this.leftPanel, 1);
    this.leftLayout.curve = leftCurve;
    this.leftLayout.setLooping(false);
    this.rightLayout = new CurveSprite();
    this.rightLayout.attach(this.rightPanel, 1);
    this.rightLayout.curve = rightCurve;
    this.rightLayout.setLooping(false);
    
    this.overlay = new Layer();
    this.overlay.setup();
    // The overlay starts paused with no duration; fade() sets both when a transition starts.
    this.overlay.duration = 0;
    this.overlay.paused = true;
    this.overlay.add(this.leftLayout);
    this.overlay.add(this.rightLayout);
    
    Widget2 root = this.root;
    this.transition = ((BejeweledScreen)GameBoard.context.scene).getTransition();
    Widget3 panel = this.transition.foreground;
    // The foreground goes after root's existing children and the background before them.
    panel.setParent(root);
    panel.parent.append(panel);
    panel.invalidate();
    panel = this.transition.background;
    panel.setParent(root);
    panel.parent.prepend(panel);
    panel.invalidate();
    
    this.root.setParent(this);
  }
  
  /**
   * value 5 targets the left panel and any other value the right one. A zero visible clears the
   * label to an empty string and disables the panel.
   */
  public final void updateValue(int value, ByteString label, int visible)
  {
    ByteString tempString = new ByteString();
    boolean isVisible = visible == 0 ? false : true;
    if (isVisible) {
      tempString.set(label);
    }
    setLabel(value, tempString);
    if (value == 5)
    {
      this.leftPanel.setEnabled(isVisible);
      this.leftPanel.state = ((short)(byte)visible);
    }
    else
    {
      this.rightPanel.setEnabled(isVisible);
      this.rightPanel.state = ((short)(byte)visible);
    }
  }
  
  public final void beginExit()
  {
    // Set before the early return. While the intro is still running, update() calls refresh() once
    // it ends, and refresh() comes back here because exiting is still true.
    this.exiting = true;
    if (this.inputEnabled) {
      return;
    }
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.scene;
    if (this.mode == 18)
    {
      // In mode 18 the exit sound is 3, or 5 when the game mode is 3.
      int exitSfx = 3;
      if (scene.currentGame.gameMode == 3) {
        exitSfx = 5;
      }
      this.transition.play(1, exitSfx);
    }
    else
    {
      this.transition.play(1, -1);
    }
    fade(true);
  }
  
  public final void advanceFade(int dt)
  {
    // 200 matches the overlay duration set by fade(). With dt 50 the fade ends after four ticks.
    if (this.animating)
    {
      this.fadeProgress += dt;
      if (this.fadeProgress >= 200) {
        this.animating = false;
      }
    }
  }
  
  public void refresh()
  {
    // An exit requested during the intro starts here, once the intro has finished.
    if (this.exiting)
    {
      beginExit();
      return;
    }
    GameBoard.context.scene.setFocus(this.content);
  }
  
  public boolean handleKey(int keyCode)
  {
    return false;
  }
  
  /**
   * 5 and 26 press the left panel, 6 and 27 the right one; released true turns the pressed state
   * off. A disabled or missing panel is ignored, but the button still counts as handled.
   */
  public boolean pressButton(int button, boolean released)
  {
    boolean handled = true;
    switch (button)
    {
    case 5: 
    case 26: 
      if ((this.leftPanel != null) && (this.leftPanel.enabled)) {
        this.leftPanel.setPressed(!released);
      }
      break;
    case 6: 
    case 27: 
      if ((this.rightPanel != null) && (this.rightPanel.enabled)) {
        this.rightPanel.setPressed(!released);
      }
      break;
    default: 
      handled = false;
    }
    return handled;
  }
  
  public boolean handleCommand(int keyCode)
  {
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.scene;
    boolean handled = true;
    switch (keyCode)
    {
    // These commands switch to the screen of the same number through changeState.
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
      changeState(keyCode);
      break;
    case 6: 
      // timer starts at 0, so with a non-negative dt the next update() quits the application.
      scene.setFocus(scene);
      if (scene.soundEnabled)
      {
        scene.stopSound();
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
      // The first press starts the scroller animation and sets waitingDelay. Once scroller.elapsed
      // reaches 600, update() calls this case again. waitingDelay is still true at that point, so
      // the else branch runs the selected item's command.
      if ((this.hasPendingInput) && (!this.waitingDelay) && (!this.muted))
      {
        this.scroller.startAnimation();
        
        scene.setFocus(scene);
        this.waitingDelay = true;
        this.muted = false;
      }
      else
      {
        // Re-dispatches the command stored in the selected item's state.
        OptionList panel = (OptionList)this.content;
        handleCommand(panel.getItem(panel.selectedIndex).state);
      }
      break;
    case 5: 
    {
      // Sends event -119 and then -121, both with data 4, to the selected row's inner list.
      OptionList container = (OptionList)this.content;
      OptionList panel = (OptionList)container.getItem(container.selectedIndex).childAt(1);
      panel.sendEvent(panel, -119, 4);
      panel.sendEvent(panel, -121, 4);
      break;
    }
    case 11: 
    {
      OptionList container = (OptionList)this.content;
      OptionList panel = (OptionList)container.getItem(0).childAt(1);
      // The sound row is item 0 and the vibration row item 1; selected index 0 means enabled.
      scene.soundEnabled = (panel.selectedIndex == 0);
      if (scene.soundEnabled) {
        scene.playSound(0, true);
      } else {
        scene.stopSound();
      }
      break;
    }
    case 12: 
    {
      OptionList container = (OptionList)this.content;
      OptionList panel = (OptionList)container.getItem(1).childAt(1);
      scene.vibrationEnabled = (panel.selectedIndex == 0);
      if (scene.vibrationEnabled)
      {
        scene.vibrate(500, true);
      }
      else
      {
        GameBoard.stopVibration();
        Alert.stopVibrate();
      }
      break;
    }
    case 17: 
      // flush() saves the scores later; command 1 then leaves this screen.
      scene.scoresDirty = true;
      handleCommand(1);
      break;
    case 88: 
      // The reset is skipped when the table already holds the defaults.
      if (!scene.defaultScores)
      {
        scene.scoresDirty = true;
        scene.resetHighScores();
      }
      handleCommand(1);
      break;
    case 98: 
      for (int i = 0; i < 2; i++) {
        scene.clearStats(i, true);
      }
      scene.scoresDirty = true;
      handleCommand(1);
      break;
    case 100: 
      handleCommand(2);
      break;
    case 99: 
    {
      // Only valid when this screen is a PlayScreen.
      PlayScreen playScreen = (PlayScreen)this;
      scene = (BejeweledScreen)GameBoard.context.scene;
      GameBoard game = scene.currentGame;
      
      scene.clearStats(game.gameMode - 1, false);
      
      playScreen.hintPanel.setSize(playScreen.hintPanel.width, playScreen.boardPanel.totalHeight);
      playScreen.hintPanel.place((short)playScreen.helpOffsetX, (short)playScreen.helpOffsetY);
      playScreen.boardPanel.place((short)0, (short)0);
      
      game.moveCount = 0;
      game.comboCount = 0;
      game.idleTicks = 0;
      // For a finished game or level 0, only the counters above are reset.
      if ((game.isGameOver() == true) || (game.level == 0)) {
        break;
      }
      game.grid.clear();
      game.grid.fill(10);
      
      playScreen.attractMode = false;
      
      game.random.seed = GameBoard.randomBetween((short)0, (short)32767);
      playScreen.scorePanel.setParent((Widget2)null);
      // The play is recorded with autoSave off. autoSave is then set to true, whatever it was
      // before.
      scene.stats.autoSave = false;
      scene.stats.record(game.gameMode, 1);
      scene.stats.autoSave = true;
      
      game.score = 0;
      
      playScreen.startPlay(true);
      
      playScreen.boardCursor.setEnabled(false);
      playScreen.boardCursor.stepCount = 4;
      playScreen.boardCursor.stepDelay = 3;
      playScreen.boardCursor.restart();
      
      game.started = false;
      
      game.selection = -1;
      game.newGame();
      
      ObjectStreamReader hudData = ((BejeweledScreen)GameBoard.context.scene).loadScreenData((byte)11, true);
      // Clicking a panel runs its state as a command. The right panel leads to command 18; the
      // left panel's 0 matches no command.
      playScreen.leftPanel.state = 0;
      playScreen.setLabel(5, (ByteString)hudData.get(18));
      playScreen.rightPanel.state = 18;
      playScreen.setLabel(6, (ByteString)hudData.get(17));
      
      break;
    }
    case 13: 
    {
      GameBoard game = scene.currentGame;
      
      ByteString playerName = ((ChatInputBox)this.content).textLabel.text;
      
      int s = game.score;
      int p = game.gameMode;
      
      int score = s;
      ByteString tempName = new ByteString();
      ByteString name = new ByteString();
      name.set(playerName);
      // Each mode owns five consecutive slots, highest first: mode 1 uses 0 to 4 and mode 2 uses 5
      // to 9.
      int slotIndex = (p - 1) * 5;
      int insertIndex = -1;
      boolean placed = false;
      // Insert the new score into this mode's five entries, shifting the lower ones down.
      for (int k = slotIndex; k < slotIndex + 5; k++) {
        // On a tie the new score goes above the old one. After the insertion point each slot takes
        // the entry displaced from the slot above, so the lowest entry drops off. Example for mode
        // 2 with [900, 700, 500, 300, 100] and 600: slot 7 gets 600, giving [900, 700, 600, 500,
        // 300], and insertIndex is 7. A score below all five changes nothing and leaves
        // insertIndex at -1.
        if ((score >= scene.highScores[k]) || (placed))
        {
          int previous = scene.highScores[k];
          
          tempName.set(scene.playerNames[k]);
          scene.highScores[k] = score;
          scene.playerNames[k].set(name);
          
          score = previous;
          name.set(tempName);
          
          placed = true;
          scene.defaultScores = false;
          if (insertIndex == -1) {
            insertIndex = k;
          }
        }
      }
      // Turns a mode 2 slot into a rank within its own table, so 7 becomes 2.
      if (game.gameMode == 2) {
        insertIndex -= 5;
      }
      scene.newScoreRank = insertIndex;
      scene.scoresDirty = true;
      handleCommand(86);
      break;
    }
    default: 
      handled = false;
    }
    return handled;
  }
  
  public boolean onClose(Widget3 source, int target, int data)
  {
    GameScreen current;
    // data -2 leaves reuseScreen unchanged. Otherwise reuseScreen records whether the active
    // screen has the same mode as this one.
    if ((data != -2) && 
      ((current = (GameScreen)((BejeweledScreen)GameBoard.context.scene).activeScreen) != null)) {
      ((BejeweledScreen)GameBoard.context.scene).reuseScreen = (this.mode == current.mode);
    }
    if ((data == 24) || (this.mode < -1))
    {
      update();
      GameBoard.context.scene.setFocus((BejeweledScreen)GameBoard.context.scene);
      // A mode below -1 marks a one-time skip. The sign is flipped back so the next close loads
      // normally.
      if (this.mode < -1) {
        this.mode = ((byte)-this.mode);
      }
      return true;
    }
    if ((this.modal) && (data == 0))
    {
      // A modal screen detaches itself and forwards the close to its event target instead of
      // loading.
      setParent((Widget2)null);
      
      this.eventTarget.dispatch(source, target, data);
    }
    else
    {
      ((BejeweledScreen)GameBoard.context.scene).setLoading(true);
      
      loadData();
    }
    return true;
  }
  
  public boolean onClick(Widget3 widget, int target)
  {
    if (target == 0)
    {
      handleCommand(((ToggleWidget)widget).state);
      return true;
    }
    return false;
  }
  
  public void loadData()
  {
    // update() polls this data and builds the layout once it reports loaded.
    this.screenData = ((BejeweledScreen)GameBoard.context.scene).loadScreenData(this.mode, true);
    
    ((BejeweledScreen)GameBoard.context.scene).register(this, false);
  }
  
  public void release()
  {
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.scene;
    // Focus moves back to the scene before this screen's widgets are detached.
    GameBoard.context.scene.setFocus(scene);
    scene.unregister(this, false);
    if (this.root != null)
    {
      this.root.setParent((Widget2)null);
      this.root = null;
      if (this.scroller != null)
      {
        this.scroller.dispose();
        this.scroller = null;
      }
      if (this.overlay != null)
      {
        this.overlay.remove(this.leftLayout);
        this.leftLayout = null;
        this.overlay.remove(this.rightLayout);
        this.rightLayout = null;
        this.overlay.setValue(0, 32767);
        
        this.overlay.duration = 0;
        this.overlay.paused = true;
        
        GameBoard.context.scene.renderer.removeLayer(this.overlay);
        this.overlay = null;
      }
    }
    // reuseScreen is consumed here; when it is set, the showScreen call is skipped once.
    if (scene.reuseScreen)
    {
      scene.reuseScreen = false;
    }
    else
    {
      scene.showScreen(this.mode);
    }
    // Cleared only after the checks above, which still read mode.
    this.content = null;
    this.leftPanel = (this.rightPanel = null);
    this.leftLabel = (this.rightLabel = null);
    this.transition = null;
  }
  
  public void onShown() {}
  
  public void onPause() {}
  
  public final boolean onSelect(ChatInputBox input)
  {
    if (this.mode == 25)
    {
      WrappedText label = input.textLabel;
      ByteString text = label.text;
      
      if (text.data[0] == 0)
      {
        ByteString right = (ByteString)this.screenData.get(4);
        
        this.leftPanel.setEnabled(false);
        setLabel(6, new ByteString(right));
        setLabel(5, new ByteString());
      }
      else
      {
        ByteString right = (ByteString)this.screenData.get(6);
        
        this.leftPanel.setEnabled(true);
        setLabel(6, new ByteString(right));
        setLabel(5, new ByteString((ByteString)this.screenData.get(5)));
      }
      int width = label.source.rangeWidth(text, 0, GameBoard.textLength(text.data), false);
      
      this.scroller.show(this.content, null, width, -1, true);
    }
    else if (((input.parent instanceof ToggleWidget)))
    {
      ToggleWidget parent = (ToggleWidget)input.parent;
      if ((parent.type == 8) || (parent.type == 18) || (parent.type == 19))
      {
        WrappedText label = input.textLabel;
        ByteString text = label.text;
        
        boolean isMuteText = text.data[0] == 0;
        
        showHint(!isMuteText);
        
        int width = label.source.rangeWidth(text, 0, GameBoard.textLength(text.data), false);
        if (width > input.maxWidth) {
          width = input.maxWidth;
        }
        this.scroller.show(input, null, width, -1, true);
      }
    }
    return false;
  }
  
  public void update(int klMillis, int dt)
  {
    // Until the layout loads, only the load state is polled. init must run before enter, because
    // enter reads the panels that init sets.
    if (this.root == null)
    {
      if (this.screenData.isLoaded())
      {
        init();
        
        enter();
        
        onShown();
      }
    }
    else
    {
      // waitingDelay is cleared only after the call, so case 4 takes its else branch on this call.
      if (this.waitingDelay) {
        if (this.scroller.elapsed >= 600)
        {
          handleCommand(4);
          this.waitingDelay = false;
        }
      }
      if (this.countingDown)
      {
        this.timer += dt;
        if (this.timer >= 0)
        {
          ((BejeweledScreen)GameBoard.context.scene).quit();
          return;
        }
      }
      // The intro waits while the transition state is not 1 or the fade is still running. Screens
      // with a deferred intro then reveal their content; finally the overlay is stopped and
      // refresh() takes over.
      boolean atEnd;
      if (this.inputEnabled) {
        if ((atEnd = this.transition.state != 1) || this.animating)
        {
          advanceFade(dt);
        }
        else if (this.finishing)
        {
          if (this.mode == 31) {
            ((WrappedText)this.screenData.get(4)).setVisible(true);
          }
          this.transition.play(0, -1);
          fade(false);
          this.content.setVisible(true);
          this.scroller.setVisible(true);
          this.leftPanel.setEnabled(true);
          this.rightPanel.setEnabled(true);
          
          this.finishing = false;
        }
        else
        {
          // This is the same overlay reset as in release(). refresh() then either gives focus to
          // the content or starts a queued exit.
          this.overlay.setValue(0, 32767);
          this.overlay.duration = 0;
          this.overlay.paused = true;
          
          this.inputEnabled = false;
          
          refresh();
        }
      }
      // The exit waits the same way, then hands off through finish().
      if (this.exiting) {
        if ((atEnd = this.transition.state != 1) || this.animating)
        {
          advanceFade(dt);
        }
        else
        {
          this.overlay.setValue(0, 32767);
          this.overlay.duration = 0;
          this.overlay.paused = true;
          
          this.exiting = false;
          
          finish();
        }
      }
    }
  }
  
  public final void finish()
  {
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.scene;
    scene.soundPlayer.stopAll();
    scene.soundPlayer.reset();
    // pendingState is cleared before release() so that a later changeState can start a new exit.
    int pending = this.pendingState;
    this.pendingState = 0;
    
    release();
    scene.showScreen(pending);
  }
  
  public final void fade(boolean fadeOut)
  {
    // Fading out runs the overlay backwards over 200. Fading in keeps the current duration when
    // the screen came from the menu.
    if (fadeOut)
    {
      this.overlay.setSpeed(-65536);
      this.overlay.duration = 200;
    }
    else
    {
      this.overlay.setSpeed(65536);
      if (!this.fromMenu) {
        this.overlay.duration = 200;
      }
    }
    this.fadeProgress = 0;
    this.overlay.paused = false;
    this.animating = true;
  }
  
  public final void showHint(boolean muted)
  {
    // rightLabel is only set by enter(), so earlier calls do nothing. muted true picks entry 10;
    // otherwise entry 6 is used.
    if (this.rightLabel != null)
    {
      ObjectStreamReader layoutData = ((BejeweledScreen)GameBoard.context.scene).loadScreenData((byte)12, true);
      if (muted) {
        setLabel(6, new ByteString((ByteString)layoutData.get(10)));
      } else {
        setLabel(6, new ByteString((ByteString)layoutData.get(6)));
      }
    }
  }
  
  public void flush()
  {
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.scene;
    // Each part is saved only when it has changed, and its flag is cleared after the save.
    if (scene.scoresDirty)
    {
      scene.saveScores();
      scene.scoresDirty = false;
    }
    if (scene.settingsDirty)
    {
      scene.saveSettings();
      scene.settingsDirty = false;
    }
  }
  
  public final void ensureTitle()
  {
    // Created once per layout and disposed by release(). It is inserted just before the transition
    // background among root's children.
    if (this.scroller == null)
    {
      this.scroller = new MenuPanel(-1);
      this.scroller.setParent(this.root);
      Widget3 wrapper = this.scroller;
      Widget2 child = ((BejeweledScreen)GameBoard.context.scene).getTransition().background;
      wrapper.parent.insertBefore(wrapper, child);
      wrapper.invalidate();
    }
  }
  
  /**
   * Restyles one row for its enabled and selected state, with action as the row type. Entry 1 is
   * the normal label style, 2 the selected one, and 3 the disabled one for the listed types.
   */
  public final void onAction(ToggleWidget node, boolean enable, boolean isSelected, int action)
  {
    ObjectStreamReader layoutData = ((BejeweledScreen)GameBoard.context.scene).loadScreenData((byte)8, true);
    
    ResourceEntry unselectedImage = (ResourceEntry)layoutData.get(1);
    ResourceEntry selectedImage;
    if ((action == 6) || (action == 5) || (action == 13) || (action == 14) || (action == 22))
    {
      selectedImage = (ResourceEntry)layoutData.get(3);
      WrappedText label = (WrappedText)node.childAt(0);
      label.setStyle(enable ? unselectedImage : selectedImage);
      if (action == 13)
      {
        OptionList container = (OptionList)node.childAt(1);
        // The arrows follow the row's enabled state only when flag bit 2 is set.
        if (((container.flags & 2) != 0) && (((container instanceof OptionList))))
        {
          container.rightArrow.setEnabled(enable);
          container.leftArrow.setEnabled(enable);
        }
      }
    }
    else
    {
      node.setVisible(enable);
    }
    if (enable)
    {
      selectedImage = (ResourceEntry)layoutData.get(2);
      if ((action == 1) || (action == 5) || (action == 0) || (action == 8) || (action == 6) || (action == 13) || (action == 14) || (action == 15) || (action == 22) || (action == 10))
      {
        WrappedText label = (WrappedText)node.childAt(0);
        label.setStyle(isSelected ? selectedImage : unselectedImage);
      }
      if (action == 9)
      {
        AnimatedSprite sprite = (AnimatedSprite)node.childAt(0);
        if (isSelected)
        {
          sprite.setFrame(1);
          if ((node.getContent() instanceof OptionList)) {
            ((OptionList)node.getContent()).select(0, false, false, true);
          }
        }
        else
        {
          sprite.setFrame(0);
        }
        node.getContent().setVisible(isSelected);
      }
      if (action == 0) {
        ((AnimatedSprite)node.childAt(1)).setVisible(isSelected);
      }
      if (action == 7) {
        node.getContent().setVisible(isSelected);
      }
      // The highlight follows the selected label. In mode 21, type 13 rows start it at
      // longestLabel + 26, the width that layoutItems returns; rows in mode 21 are not centered.
      if (((action == 6) || (action == 13)) && (isSelected))
      {
        ensureTitle();
        
        WrappedText label = (WrappedText)node.childAt(0);
        ToggleWidget list = null;
        int width = label.source.textWidth(label.text);
        int startX = -1;
        boolean centered = true;
        if (this.mode == 21)
        {
          if (node.type == 13)
          {
            OptionList content = (OptionList)node.childAt(1);
            int longestLabel = measureWidest(content);
            
            startX = longestLabel + 26;
            centered = false;
            list = content.leftArrow;
          }
          else
          {
            centered = false;
          }
        }
        this.scroller.show(label, list, width, startX, centered);
      }
      if (action == 8)
      {
        ChatInputBox input = (ChatInputBox)node.childAt(1);
        WrappedText label = input.textLabel;
        label.setStyle(isSelected ? selectedImage : unselectedImage);
        
        ByteString text = input.textLabel.text;
        if (isSelected)
        {
          // A non-empty text passes true to showHint, which picks entry 10.
          boolean noText = text.data[0] == 0;
          
          boolean isMuteText = !noText;
          
          showHint(isMuteText);
          
          ensureTitle();
          
          int width;
          // The placeholder is cleared on selection, and the highlight width for the empty field
          // is 1.
          if (text.matches(GameBoard.toText("...")))
          {
            label.setText(GameBoard.toText(""));
            
            width = 1;
          }
          else
          {
            width = label.source.rangeWidth(text, 0, GameBoard.textLength(text.data), false);
            if (width > input.maxWidth) {
              width = input.maxWidth;
            }
          }
          Widget3 container = node.childAt(1);
          this.scroller.show(container, null, width, -1, true);
        }
        else if (text.data[0] == 0)
        {
          label.setText(GameBoard.toText("..."));
        }
        // The edit buffer is refilled from the displayed text, with the cursor at 0.
        ByteString tempBuf = input.buffer;
        tempBuf.set(input.textLabel.text);
        input.length = GameBoard.textLength(tempBuf.data);
        input.refreshText();
        input.setCursor(0);
      }
    }
  }
  
  public boolean onEvent(Widget3 parent, int event, int data)
  {
    // Focus, enable, click and close events on ToggleWidget rows, excluding OptionLists, restyle
    // the row by its type before the event is handled below.
    if (((event == -127) || (event == -126) || (event == -128) || (event == -125) || (event == -122)) && (!(parent instanceof OptionList)) && ((parent instanceof ToggleWidget)))
    {
      ToggleWidget element = (ToggleWidget)parent;
      
      boolean selected = element.focused;
      boolean enabled = element.enabled;
      boolean clicked = element.checked;
      byte type = element.type;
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
        onAction(element, enabled, selected, type);
        break;
      case 2: 
        ((WrappedText)element.childAt(0)).setVisible(enabled);
        break;
      case 4: 
        AnimatedSprite animSheet = (AnimatedSprite)element.childAt(0);
        if (enabled) {
          animSheet.setFrame(!clicked ? 0 : 1);
        } else {
          animSheet.setFrame(2);
        }
        break;
      case 5: 
      case 13: 
        // Type 5 and 13 rows also restyle every child of their inner list's third child with the
        // row's state.
        Widget2 container = (Widget2)((OptionList)element.childAt(1)).childAt(2);
        onAction(element, enabled, selected, element.type);
        
        short count = 0;
        // The children are counted first so that each one can be fetched by index.
        for (Widget3 p = container.firstChild; p != null; p = p.nextSibling) {
          count = (short)(count + 1);
        }
        for (int i = 0; i < count; i++)
        {
          element = (ToggleWidget)container.childAt(i);
          onAction(element, enabled, selected, element.type);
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
      handled = onClick(parent, data);
      
      break;
    case -122: 
      if (data == 0)
      {
        // Only this screen's own close saves and releases it; close events from children are just
        // marked handled.
        if (parent == this)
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
      handled = pressButton(data, true);
      
      break;
    case -120: 
      handled = pressButton(data, false);
      
      break;
    case -119: 
      handled = handleKey(data);
      break;
    case -117: 
      handled = onClose(parent, event, data);
      
      break;
    case -115: 
      flush();
      release();
      
      break;
    case -110: 
      handled = onSelect((ChatInputBox)parent);
      
      break;
    case -109: 
      // The closing flag means the active screen gets its -115 close only once. The application
      // exits either way.
      BaseScreen scene = GameBoard.context.scene;
      if (!scene.closing)
      {
        Widget3 root = scene.activeScreen;
        if (root != null) {
          root.dispatch(root, -115, -1);
        }
        scene.closing = true;
      }
      GameBoard.application.exit();
    }
    return handled;
  }
  
  public void enter()
  {
    // Requires init() to have set both panels.
    this.leftLabel = ((WrappedText)this.leftPanel.childAt(0));
    this.rightLabel = ((WrappedText)this.rightPanel.childAt(0));
    
    BejeweledScreen scene = (BejeweledScreen)GameBoard.context.scene;
    scene.setLoading(false);
    if (this.mode == 16)
    {
      WrappedText hint = (WrappedText)this.screenData.get(4);
      ByteString newText = new ByteString();
      newText.append(((ByteString)this.screenData.get(5)).data);
      newText.append(hint.text.data);
      ByteString space = new ByteString(GameBoard.toText("."));
      ByteString joinInfo = new ByteString((byte)4);
      joinInfo.append(space.data);
      joinInfo.append(new ByteString((byte)36).data);
      joinInfo.append(space.data);
      joinInfo.append(new ByteString((short)25).data);
      newText.append(new ByteString(joinInfo).data);
      newText.append(((ByteString)this.screenData.get(6)).data);
      // The combined text is formatted before display, and the list is refreshed afterwards.
      GameBoard.formatText(newText);
      hint.setText(newText);
      ((ScrollList)this.content).refresh();
    }
    else if (this.mode == 20)
    {
      // Mode 20 drops the current game.
      if (scene.currentGame != null) {
        scene.currentGame.dispose();
      }
      scene.currentGame = null;
    }
    // Mode 25 turns the keyboard off and maps keys 39, 30, 42 and 41 to 0. Other modes map them to
    // 1 to 4 and map key 151 to 26.
    if (this.mode == 25)
    {
      GameBoard.getKeyboard().enabled = false;
      GameBoard.getKeyboard().enabled = false;
      scene.mapKey(39, 0);
      scene.mapKey(30, 0);
      scene.mapKey(42, 0);
      scene.mapKey(41, 0);
    }
    else
    {
      GameBoard.getKeyboard().enabled = true;
      scene.mapKey(151, 26);
      scene.mapKey(39, 1);
      scene.mapKey(30, 3);
      scene.mapKey(42, 2);
      scene.mapKey(41, 4);
    }
    if (this.fromMenu)
    {
      // inputEnabled makes update() run the intro before focus is given.
      this.inputEnabled = true;
      if (this.mode == 18)
      {
        int flyInSfx = 2;
        if (((BejeweledScreen)GameBoard.context.scene).currentGame.gameMode == 3) {
          flyInSfx = 4;
        }
        this.transition.play(flyInSfx, 0);
        
        fade(false);
      }
      else
      {
        this.transition.setShowing(true);
        // For modes 20 and 31 the content stays hidden and disabled until update() reaches the
        // finishing step.
        if (((this.mode == 20) || (this.mode == 31)) && (((BejeweledScreen)GameBoard.context.scene).getTransition().animated))
        {
          this.transition.play(9, 1);
          if (this.mode == 31) {
            ((WrappedText)this.screenData.get(4)).setVisible(false);
          }
          this.content.setVisible(false);
          this.scroller.setVisible(false);
          this.leftPanel.setEnabled(false);
          this.rightPanel.setEnabled(false);
          ((BejeweledScreen)GameBoard.context.scene).soundPlayer.reset();
          this.finishing = true;
        }
        else
        {
          this.transition.play(0, -1);
          fade(false);
        }
      }
    }
    else
    {
      // Without the menu intro, the screen fades in and takes focus right away.
      fade(false);
      
      refresh();
      
      this.transition.setShowing(this.mode != 18);
    }
    if (this.mode == 25)
    {
      ((BejeweledScreen)GameBoard.context.scene).playSound(19, true);
      // onSelect uses the scroller, so the scroller must exist first.
      ensureTitle();
      
      onSelect((ChatInputBox)this.content);
    }
  }
  
  public GameScreen(byte mode)
  {
    this(mode, true);
  }
  
  public GameScreen(byte mode, boolean fromMenu)
  {
    this.fromMenu = fromMenu;
    this.mode = mode;
    // root is still null here, so a start command routed to changeState finishes this screen at
    // once.
    handleCommand(((BejeweledScreen)GameBoard.context.scene).getStartCommand());
  }
  
  public final void setLabel(int target, ByteString text)
  {
    // 6 selects the right label; every other value selects the left one.
    if (target == 6) {
      this.rightLabel.setText(text);
    } else {
      this.leftLabel.setText(text);
    }
  }
}
