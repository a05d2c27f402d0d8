/*
 * Acts as the application's root screen and central controller, combining persisted settings,
 * resource caching, command routing, sound and timing. The constructor probes the three record
 * stores, reads the settings record from store 0 when it is valid, fills the sound table, and then
 * issues one initial command. handleCommand maps numeric commands to new screens, mode changes or
 * pops, and it is re-entered from applyMode and from its own cases. The field mode is shared
 * state: it is persisted, and through resolveSlot it picks the readers for resource types 1 to 4,
 * so those cached readers are released whenever mode changes. tick feeds two time layers and, once
 * resource 15 has loaded, parses the purchase configuration a single time.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import net.rim.device.api.system.Alert;

/**
 * Most state is held in public fields that screens and the game board read and write directly;
 * saveNeeded and needsSyncSave decide what onPause writes to the record stores.
 */
public final class BejeweledScreen extends BaseScreen
{
    /**
     * Changes the play mode and then leaves the current screen. Passing a mode outside the
     * accepted set still releases the readers and still leaves the screen, but mode stays as it
     * was.
     */
    private void applyMode(short newMode)
    {
        // Types 1 to 4 are cached under their own type index, but they are built from resolveSlot,
        // which reads mode. The old readers are dropped so the next getResource rebuilds them for
        // the new mode instead of returning readers built for the old one.
        releaseResource((byte) 2);
        releaseResource((byte) 4);
        releaseResource((byte) 3);
        releaseResource((byte) 1);
        switch (newMode)
        {
            case 9:
            case 11:
            case 12:
            case 14:
            case 19:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 4137:
            case 8233:
                this.mode = newMode;
                // Marks the settings record as changed so the next saveProgress, for example from
                // onPause, persists the new mode.
                saveNeeded = true;
                break;

            default:
                break;
        }
        // After a game has ended, command 1 only pops the top screen. Otherwise command -1 clears
        // the stack and rebuilds the main menu.
        if (gameOver)
        {
            handleCommand(1);
            return;
        }
        handleCommand(-1);
    }

    /**
     * Paints the base screen first, then draws the sound engine's voices on top so they overlay
     * it.
     */
    public void paint(Graphics2 g)
    {
        super.paint(g);

        // Nothing extra is drawn while the engine is muted or has no active voices; the loop below
        // walks every voice slot only when at least one voice is active.
        if (particles != null && !particles.muted)
        {
            if (particles.activeVoiceCount > 0)
            {
                for (int i = 0; i < 165; i++)
                {
                    // A voice is skipped while unassigned (type -1) or still delayed. Only voices
                    // overlapping the clip rectangle are drawn, and a frame of -1 is drawn as 0.
                    if (particles.voices[i].type != -1 && particles.voices[i].delay <= 0)
                    {
                        Voice v = particles.voices[i];
                        // Culls voices whose square of side size lies fully outside the current
                        // clip rectangle.
                        if (GameBoard.rectsOverlap(g.clipX, g.clipY, g.clipWidth, g.clipHeight,
                                v.x, v.y, v.size, v.size))
                        {
                            v.image.draw(v.frame == -1 ? 0 : v.frame, g, v.x, v.y, v.size, v.size, false, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Command -109 shuts the application down before the event is also passed to the base handler.
     */
    public boolean onEvent(Widget3 w, int cmd, int param)
    {
        if (cmd == -109)
        {
            stopGame();
        }
        return super.onEvent(w, cmd, param);
    }

    public boolean isScreenOpen()
    {
        return super.isActive();
    }

    /**
     * Returns true only when enabled and musicOn are both set, no busy sound is blocking, and
     * soundTable holds an entry for id. Sound id 1 sets busy, which blocks every other sound until
     * cancelPending runs or 20000 ms of realTimeLayer time pass. Example: busy set at position
     * 5000 is still blocking at 24000 (a 19000 gap) and is cleared at 25000.
     */
    public boolean playSound(int id, boolean enabled)
    {
        /* a busy sound blocks others for at most 20 seconds */
        if (busy && realTimeLayer.position - busySince >= 20000)
        {
            busy = false;
        }
        if (enabled && musicOn && !busy)
        {
            // id must lie within the 30-entry table. Only the indices filled by the constructor
            // hold media, so any other index returns false without playing.
            MediaInfo info = soundTable[id];
            if (info != null)
            {
                if (id == 1)
                {
                    busy = true;
                    busySince = realTimeLayer.position;
                }
                if (info != null)
                {
                    // A single channel plays everything, so a new sound replaces whatever the
                    // channel was playing.
                    controller.setTarget(info);
                }
                if (info != null)
                {
                    controller.play();
                }
                return true;
            }
        }
        return false;
    }

    public void vibrate(int duration, boolean force)
    {
        Setting profile;

        // Any pending sound is cancelled even when the vibration itself is skipped.
        cancelPending();
        // Vibration is gated by soundOn, not musicOn, and callers must pass force as true for
        // anything to happen.
        if (!soundOn || !force)
        {
            /*
             * vibration disabled, return !
             */
            return;
        }

        /*
         * Check Vibro
         */

        profile = GameBoard.getProfile();
        // The constructor forces this profile flag on, so it only blocks vibration if something
        // else clears it later.
        if (profile.enabled)
        {
            Alert.startVibrate(duration);
        }
    }

    public void cancelPending()
    {
        // Clearing busy lets the next playSound through immediately instead of waiting out the
        // 20-second block.
        busy = false;
        // controller is assigned near the end of the constructor, so this method and vibrate need
        // construction to have finished.
        controller.halt();
    }


    /**
     * Order matters here: the holders must exist before resetDefaults and the store read fill
     * them, resource 9 must load before particles.init, and controller and soundTable must be set
     * before the initial handleCommand, which may play or cancel sounds.
     */
    public BejeweledScreen()
    {
        // Two channel flags, indexed from 0 by setEnabled and from 1 by isEnabled.
        this.channelEnabled = new boolean[2];

        /*
         * create highscore holder
         */

        highScores = new int[10];

        /* create name holder */

        ByteString[] names = new ByteString[10];

        // Each name starts as an empty ByteString so resetDefaults and the store read can append
        // into it.
        for (int i = 0; i < 10; i++)
        {
            names[i] = new ByteString();
        }
        playerNames = names;

        /* initialize resource cache */

        resourceCache = new ObjectStreamReader[33];

        musicOn = true;
        soundOn = true;
        storeReady = true;
        // lastAction starts at -1 until a game is started and records its slot number.
        lastAction = -1;
        newScoreRank = -1;

        namesDirty = true;
        // The resource file index is built from a fixed base name, and every reader in
        // resourceCache is created from it.
        ByteString mediaPath = (new ByteString()).concatenate(GameBoard.stringToBytes("Bejeweled").data);

        resourceLoader = new FileIndex(mediaPath);
        mode = 1;
        for (int i = 0; i < 2; i++)
        {
            channelEnabled[i] = true;
        }
        gameTimeLayer = new Layer();
        realTimeLayer = new Layer();
        // The screen's stream ticks with the raw delta of realTimeLayer.
        realTimeLayer.add(stream);

        // Resource 7 is loaded on this thread because setLoading takes its object 0 as the loading
        // overlay.
        getResource((byte) 7, false);

        /*
         * reset defaults player names & scores
         */
        resetDefaults();
        /*
         * Create sound engine
         */
        particles = new SoundEngine();
        // The instrument images are objects 0 and 1 of resource 9. They are loaded synchronously
        // so they exist before particles.init runs.
        ObjectStreamReader resHolder = ((BejeweledScreen) GameBoard.context.renderer).getResource(
                (byte) 9, false);
        for (int i = 0; i < 2; i++)
        {
            particles.images[i] = (Image2) resHolder.getObject(0 + i);
        }
        particles.init();

        /*
         * PAYMENT SYSTEM
         **/

        purchases = new PurchaseInfo();
        // Loaded in the background. tick checks isComplete before parsing it, so nothing
        // here waits for it.
        purchases.list = ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 15, true);

        boolean result = true;
        // Probes record stores 0 to 2 without creating them. Failing either to open or to close
        // any one of them stops the probe and marks the stores as needing initialisation.
        for (int i = 0; i < 3; i++)
        {
            ByteString key = GameBoard.openDataFile((byte) i);

            RecordStore store = null;
            boolean opened = true;
            try
            {
                // The key is a zero-terminated byte string, and cstrLength gives the number of
                // bytes before the terminator.
                String spath = GameBoard.bytesToString(key, 0, GameBoard.cstrLength(key.data));
                store = RecordStore.openRecordStore(spath, false);
            } catch (Exception ex)
            {
                opened = false;
            }
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            } catch (Exception ex)
            {
                opened = false;
            }
            if (opened == false)
            {
                result = false;
                break;
            }
        }
        if (!result)
        {
            // Missing stores are rewritten with defaults: the settings record and two saved-game
            // slots with no game in them. storeReady false then skips the read below, so the
            // in-memory defaults stay in use.
            initStores();
            storeReady = false;
        }

        // The millisecond clock is cut down to its low 32 bits to give the seed.
        GameBoard.context.randomSeed = (int) System.currentTimeMillis();

        Setting profile = GameBoard.getProfile();
        if (!profile.enabled)
        {
            profile.enabled = true;
        }

        /*
         * read RMS Data
         */

        boolean valid = false;

        if (storeReady)
        {
            RecordStream b;
            int h;

            // Mode 0 opens the record for reading; saveProgress opens the same file with mode 1 to
            // write it.
            b = new RecordStream(GameBoard.openDataFile((byte) 0), (byte) 0);

            if (b.valid)
            {
                // The first int must equal the DeviceID application property parsed as an int, or
                // -1 when that property reads as NULL. A second check then requires version byte
                // 2. Example: property 1234 with a stored 1234 and version 2 is accepted, while a
                // stored 99 fails and the stores are rewritten.
                if (!GameBoard.readAppProperty(GameBoard.stringToBytes("DeviceID")).equalsBytes(
                        GameBoard.stringToBytes("NULL")))
                {
                    result = (b.readInt() == GameBoard.readAppProperty(
                            GameBoard.stringToBytes("DeviceID")).parseInt());
                } else
                {
                    result = (b.readInt() == -1);
                }
                if (result)
                {
                    h = b.readByte();
                    result = (h == 2);
                }
                valid = result;

                if (valid)
                {
                    musicOn = b.readByte() == 1;
                    soundOn = (b.readByte() == 1);
                    for (int i = 0; i < 2; i++)
                    {
                        // Each flag byte counts as on only when it is exactly 1; any other byte
                        // reads as off.
                        channelEnabled[i] = (b.readByte() == 1);
                    }

                    // Only modes from the set applyMode accepts replace the default mode 1; any
                    // other value leaves mode at 1.
                    short storedMode = b.readShort();
                    switch (storedMode)
                    {
                        case 9:
                        case 11:
                        case 12:
                        case 14:
                        case 19:
                        case 26:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 4137:
                        case 8233:
                            mode = storedMode;
                            saveNeeded = true;
                            break;

                        default:
                            break;
                    }
                    for (int i = 0; i < 10; i++)
                    {
                        highScores[i] = b.readInt();
                        ByteString name = playerNames[i];

                        // Names are stored as a short length followed by raw bytes. The array gets
                        // one extra slot for the zero terminator, so a length of 0 yields a
                        // one-byte array holding only the terminator.
                        int length = b.readShort();
                        byte[] nameBytes = new byte[length + 1];
                        if (length != 0)
                        {
                            // Bytes are copied straight out of the stream's buffer, so position
                            // has to be advanced by hand to keep the following reads aligned.
                            System.arraycopy(b.data, b.position, nameBytes, 0, length * 1);
                            b.position += length * 1;
                        }
                        nameBytes[length] = 0;
                        name.appendString(new ByteString(nameBytes));
                    }
                    // The last two bytes of the record are namesDirty and lastAction, in the order
                    // saveProgress writes them.
                    namesDirty = b.readByte() == 1;
                    lastAction = b.readByte();
                }
            }
            // The stream is closed whether or not the record passed its checks.
            b.close();
            if (!valid)
            {
                // A record that fails the device or version check is replaced by a fresh settings
                // record and two empty game slots.
                initStores();
            }
        }

        // Mode 1 is the constructor default and mode 2 is also treated as unset. Either one sends
        // startup to the mode selection screen (command 20) instead of the main menu (command -1).
        if (this.mode == 2 || this.mode == 1)
        {
            modeUnset = true;
        }
        // Channel 0 of the options becomes the single channel used by playSound and cancelPending.
        controller = GameBoard.getOptions().channels[0];
        // Indices that are not assigned below stay null, so playSound returns false for them.
        // Indices 0 and 6 share object 1 of resource 29, and 25 and 26 share object 10.
        for (int i = 0; i < soundTable.length; i++)
        {
            soundTable[i] = null;
        }
        ObjectStreamReader sounds = this.getResource((byte) 30, false);
        // Sound 1, the one that sets busy in playSound, is the only entry taken from resource 30.
        soundTable[1] = (MediaInfo) sounds.getObject(0);
        sounds = this.getResource((byte) 29, false);
        soundTable[0] = (MediaInfo) sounds.getObject(1);
        soundTable[2] = (MediaInfo) sounds.getObject(0);
        soundTable[4] = (MediaInfo) sounds.getObject(8);
        soundTable[6] = (MediaInfo) sounds.getObject(1);
        soundTable[7] = (MediaInfo) sounds.getObject(2);
        soundTable[8] = (MediaInfo) sounds.getObject(3);
        soundTable[9] = (MediaInfo) sounds.getObject(4);
        soundTable[10] = (MediaInfo) sounds.getObject(5);
        soundTable[12] = (MediaInfo) sounds.getObject(6);
        soundTable[25] = (MediaInfo) sounds.getObject(10);
        soundTable[26] = (MediaInfo) sounds.getObject(10);
        soundTable[27] = (MediaInfo) sounds.getObject(9);
        soundTable[28] = (MediaInfo) sounds.getObject(7);

        if (modeUnset)
        {
            handleCommand(20);
        } else
        {
            handleCommand(-1);
        }
        
        // The gauge is created last; saveCurrentGame and initStores rely on its state and mode
        // values.
        this.gauge = new GaugeController();
    }


    /**
     * Resolve Resource Slot to Mode adapted Slot
     * @param key resource slot
     * @return Mode adapted slot
     */

    private static byte resolveSlot(byte key)
    {
        // Modes 9, 11, 12, 14 and 19 each own four consecutive types starting at 33, 37, 41, 45
        // and 49. Key 1 maps to the base, key 2 to base+1, key 4 to base+3, and any other key, in
        // practice 3, to base+2. Example: mode 12 with key 4 returns 41+3 = 44.
        switch ((((BejeweledScreen) GameBoard.context.renderer).mode))
        {
            case 9:
            {
                switch (key)
                {
                    case 1:
                    {
                        return (byte) 33;
                    }
                    case 2:
                    {
                        return (byte) 34;
                    }
                    case 4:
                    {
                        return (byte) 36;
                    }
                    default:
                    {
                        return (byte) 35;
                    }
                }
            }
            case 11:
            {
                switch (key)
                {
                    case 1:
                    {
                        return (byte) 37;
                    }
                    case 2:
                    {
                        return (byte) 38;
                    }
                    case 4:
                    {
                        return (byte) 40;
                    }
                    default:
                    {
                        return (byte) 39;
                    }
                }
            }
            case 12:
            {
                switch (key)
                {
                    case 1:
                    {
                        return (byte) 41;
                    }
                    case 2:
                    {
                        return (byte) 42;
                    }
                    case 4:
                    {
                        return (byte) 44;
                    }
                    default:
                    {
                        return (byte) 43;
                    }
                }
            }
            case 14:
            {
                switch (key)
                {
                    case 1:
                    {
                        return (byte) 45;
                    }
                    case 2:
                    {
                        return (byte) 46;
                    }
                    case 4:
                    {
                        return (byte) 48;
                    }
                    default:
                    {
                        return (byte) 47;
                    }
                }
            }
            case 19:
            {
                switch (key)
                {
                    case 1:
                    {
                        return (byte) 49;
                    }
                    case 2:
                    {
                        return (byte) 50;
                    }
                    case 4:
                    {
                        return (byte) 52;
                    }
                    default:
                    {
                        return (byte) 51;
                    }
                }
            }
        }
        // Every other mode, including the default 1 and the modes set through -114 to -120,
        // resolves to -1, which is then handed to createReader.
        return (byte) -1;
    }

    /**
     * Central command dispatcher. Each case either builds a screen into holder, changes mode
     * through applyMode, pops screens, or calls itself again with a follow-up command. holder is
     * pushed at the end only when it is non-null.
     */
    public void handleCommand(int cmd)
    {
        GameScreen holder = null;
        // This screen is made the renderer's root before any case runs, so every pop and push
        // below acts on its stack.
        GameBoard.context.renderer.setRoot(this);
        switch (cmd)
        {
            case -127:
            case -126:
            case -125:
            case -124:
            case -123:
            case 87:
            {
                GameScreen screen = null;
                // Store flow: -127 opens screen 13, -125 and -126 open a confirmation dialog, -123
                // and -124 try to open a product URL, and 87 opens a selection menu.
                PurchaseInfo m = ((BejeweledScreen) GameBoard.context.renderer).purchases;
                if (cmd == -127)
                {
                    screen = new GameScreen((byte) 13);
                } else if (cmd != -125 && cmd != -126)
                {
                    if (cmd == 87)
                    {
                        screen = new SelectionMenu((byte) 14);
                    } else if (cmd == -123 || cmd == -124)
                    {
                        // The property key is the prefix MG_BUYURI_ for -123 or MG_CATURI_ for
                        // -124, followed by the selected product's bytes.
                        ByteString key = new ByteString();
                        if (cmd == -123)
                        {
                            ByteString product = m.selectedProduct;
                            key.appendString(GameBoard.stringToBytes("MG_BUYURI_").appendBytes(product.data));
                        } else
                        {
                            ByteString product = m.selectedProduct;
                            key.appendString(GameBoard.stringToBytes("MG_CATURI_").appendBytes(product.data));
                        }
                        ByteString url = GameBoard.readAppProperty(key);
                        boolean launched;
                        // A value of NULL or a zero-length value means there is no URL, and screen
                        // 13 is shown in place of a launch.
                        if (url.equalsBytes(GameBoard.stringToBytes("NULL")))
                        {
                            launched = false;
                        } else if (url.data[0] == 0)
                        {
                            launched = false;
                        } else
                        {
                            String address = GameBoard.bytesToString(url, 0, GameBoard.cstrLength(url.data));
                            bejeweled midlet = GameBoard.midlet;
                            boolean started = false;
                            ByteString enabled = GameBoard.readAppProperty(GameBoard.stringToBytes("Browser-Launch-Enabled"));
                            String flag = GameBoard.bytesToString(enabled, 0, GameBoard.cstrLength(enabled.data));
                            // Launch happens only when Browser-Launch-Enabled is exactly "1". The
                            // URL is handed to the midlet and the midlet exits. Any Throwable
                            // leaves started false, which falls back to screen 13.
                            if (flag != null && flag.equals("1"))
                            {
                                try
                                {
                                    midlet.openMoreGames = true;
                                    midlet.moreGamesUrl = address;
                                    midlet.exitApp();
                                    started = true;
                                } catch (Throwable e)
                                {
                                }
                            }
                            launched = started;
                        }
                        if (!launched)
                        {
                            screen = new GameScreen((byte) 13);
                        } else
                        {
                            /* pop everything above screen 20 */
                            BaseScreen top = GameBoard.context.renderer;
                            GameScreen current = (GameScreen) top.activeScreen;
                            byte id = -1;
                            // The loop re-reads the active screen after every pop and stops once
                            // screen 20 is on top or the stack is empty; a fresh screen 20 is then
                            // pushed over it.
                            for (; current != null && id != 20; current = (GameScreen) top.activeScreen)
                            {
                                if ((id = current.mode) != 20)
                                {
                                    GameBoard.popScreen(24);
                                }
                            }
                            screen = new ScriptedActor((byte) 20, true);
                        }
                    }
                } else
                {
                    // The dialog's answer command is -123 for -125 and -124 for -126, so
                    // confirming leads into the matching URL case above.
                    int data = -123;
                    if (cmd == -126)
                    {
                        data = -124;
                    }
                    screen = new MenuScene((byte) 23, 24, 25, 8, 4, 6, 1, true, 1, data, 0);
                }
                holder = screen;
                break;
            }
            // Commands -120 to -114 and 118 to 123 each select one fixed mode through applyMode,
            // which also releases the mode-dependent readers and then leaves the screen.
            case -120:
            {
                applyMode((short) 29);
                break;
            }
            case -119:
            {
                applyMode((short) 8233);
                break;
            }
            case -118:
            {
                applyMode((short) 4137);
                break;
            }
            case -117:
            {
                applyMode((short) 31);
                break;
            }
            case -116:
            {
                applyMode((short) 30);
                break;
            }
            case -115:
            {
                applyMode((short) 28);
                break;
            }
            case -114:
            {
                applyMode((short) 26);
                break;
            }
            case -87:
            case 2:
            {
                // The stack is emptied first, so screen 20 becomes the only screen.
                this.clearStack();
                holder = new ScriptedActor((byte) 20, true);
                break;
            }
            case -79:
            {
                GameBoard.popScreen(cmd);
                break;
            }
            case -3:
            case -2:
            {
                // -2 turns music on and -3 turns it off; these are the two answers of the main
                // menu built in case -1. menuModel and its highlight must both exist here, and
                // releasing type 12 sets the highlight to null. The flow then continues with
                // command 19.
                musicOn = (cmd == -2);
                menuModel.highlight.setVisibility(false);
                handleCommand(19);
                break;
            }
            case -1:
            {
                // Shows the main menu on an empty stack. resetMode replaces the unset modes 1 and
                // 2 with 11, and musicOn is cleared until the menu returns -2.
                musicOn = false;
                clearStack();
                resetMode();
                holder = new MenuScene((byte) 23, 14, 26, 8, 4, 14, 0, true, -3, -2, 1, false, true);
                break;
            }
            case 17:
            {
                // Saves the settings and then falls through into case 1, so the top screen is also
                // popped.
                saveProgress();
            }
            case 1:
            case 94:
            {
                GameBoard.popScreen(0);
                break;
            }
            case 10:
            {
                holder = new MenuScene((byte) 23, 29, 30, 4, 0, 6, 98, false, 0, 0, 0);
                break;
            }
            case 14:
            {
                holder = new SettingsPanel((byte) 21);
                break;
            }
            case 15:
            {
                holder = new GameScreen((byte) 16);
                break;
            }
            case 16:
            {
                holder = new ScoreScreen((byte) 19, true);
                break;
            }
            case 18:
            {
                // Releases types 17, 11 and 3 so the screen after the game loads its own readers.
                releaseResource((byte) 17);
                releaseResource((byte) 11);
                releaseResource((byte) 3);
                clearStack();
                holder = new ScriptedActor((byte) 22, true);
                break;
            }
            case 19:
            {
                this.gameOver = true;
                holder = new IntroScene((byte) 27);
                break;
            }
            case 20:
            {
                boolean lock = false;
                // Without a finished game, the stack is cleared, the mode forced and the selection
                // screen locked. After a game over it is pushed over the current stack with types
                // 12 and 5 released.
                if (!this.gameOver)
                {
                    clearStack();
                    this.resetMode();
                    lock = true;
                } else
                {
                    releaseResource((byte) 12);
                    releaseResource((byte) 5);
                }
                holder = new SelectScreen((byte) 31, true, lock);
                break;
            }
            case 21:
            {
                holder = new MenuScene((byte) 23, 18, 19, 8, 4, 6, 1, true, 1, 6, 1, false, true);
                break;
            }
            case 80:
            case 83:
            {
                /*
                 * resume
                 */

                int slot = cmd == 83 ? 1 : 2;
                boolean hasSave = false;

                RecordStream r = new RecordStream(GameBoard.openDataFile((byte) slot), (byte) 0);
                if (r.valid && r.readByte() == 0)
                {
                    hasSave = true;
                }
                r.close();

                if (hasSave)
                {
                    holder = new MenuScene((byte) 23, 22, 23, 8, 4, 6, 1, true, cmd + 1, cmd + 2, 1, false, true);
                    break;
                }
                handleCommand(cmd + 1);
                break;
            }
            case 81:
            case 82:
            case 84:
            case 85:
            {
                /*
                 * new Game Creation
                 */
                boolean resume = cmd == 82 || cmd == 85;
                int slot = cmd == 82 || cmd == 81 ? 2 : 1;

                if (!resume)
                {
                    // Starting a new game overwrites the slot's first byte with 1, so the old save
                    // no longer counts as resumable in case 80 or 83.
                    RecordStream r = new RecordStream(GameBoard.openDataFile((byte) slot), (byte) 1);
                    if (r.valid)
                    {
                        r.buffer[0] = 1;
                        r.writeBytes(r.buffer, 1);
                    }
                    r.close();
                }
                this.clearStack();
                releaseResource((byte) 12);
                releaseResource((byte) 5);

                // The slot is remembered in lastAction, which saveProgress persists because
                // saveNeeded is set.
                this.lastAction = slot;
                this.saveNeeded = true;

                this.currentGame = null;
                this.currentGame = new GameBoard(slot, true, resume);

                holder = new PlayScreen((byte) 18);
                break;
            }
            case 86:
            {
                holder = new OptionsScreen((byte) 24);
                break;
            }
            case 90:
            {
                clearStack();
                // currentGame must be set here. A game still running returns to the play screen,
                // and one that has ended shows the HUD panel.
                if (!this.currentGame.waiting)
                {
                    releaseResource((byte) 12);
                    releaseResource((byte) 5);
                    holder = new PlayScreen((byte) 18);
                    break;
                }
                holder = new HudPanel((byte) 26);
                break;
            }
            case 91:
            {
                holder = new GameScreen((byte) 25);
                break;
            }
            case 92:
            {
                holder = new MenuScene((byte) 23, 27, 28, 8, 4, 6, 1, true, 1, 88, 0, false, true);
                break;
            }
            case 102:
            {
                this.clearStack();
                releaseResource((byte) 17);
                releaseResource((byte) 11);
                releaseResource((byte) 3);
                holder = new HudPanel((byte) 26);
                break;
            }
            case 118:
            {
                applyMode((short) 11);
                break;
            }
            case 119:
            {
                applyMode((short) 12);
                break;
            }
            case 120:
            {
                applyMode((short) 14);
                break;
            }
            case 122:
            {
                applyMode((short) 9);
                break;
            }
            case 123:
            {
                applyMode((short) 19);
                break;
            }
            case 126:
            case 127:
            {
                // 127 gives the dialog answer 1 and 126 gives answer 91.
                int answer = cmd == 127 ? 1 : 91;
                holder = new MenuScene((byte) 23, 31, 32, 8, 4, 6, 1, true, 2, answer, 1, false, true);
                break;
            }
            default:
                break;
        }
        if (holder != null)
        {
            // With an empty stack current is null, sameScreen keeps its previous value, and the
            // new screen gets a null eventTarget.
            GameScreen current = (GameScreen) ((BejeweledScreen) GameBoard.context.renderer).activeScreen;
            if (current != null)
            {
                // sameScreen records whether the new screen has the same mode number as the one it
                // covers.
                this.sameScreen = current.mode == holder.mode;
            }
            // A modal screen (the dialogs) uncovered by a pop hands the close on to the screen it
            // was opened over (GameScreen.onClose), so Back from screen 13 returns to the store.
            holder.eventTarget = current;
            GameBoard.pushScreen((byte) 2, holder, 0xfffffffe);
        }
    }

    /**
     * Appends the ten default names and sets the scores as two identical descending runs, 10000
     * down to 500 for entries 0 to 4 and again for 5 to 9. It appends rather than resets, so it
     * relies on the names being empty, as they are when the constructor calls it.
     */
    public void resetDefaults()
    {
        playerNames[0].appendString(GameBoard.stringToBytes("RAVEN"));
        playerNames[1].appendString(GameBoard.stringToBytes("OTTO"));
        playerNames[2].appendString(GameBoard.stringToBytes("LUNA"));
        playerNames[3].appendString(GameBoard.stringToBytes("FINN"));
        playerNames[4].appendString(GameBoard.stringToBytes("IRIS"));
        playerNames[5].appendString(GameBoard.stringToBytes("BRUNO"));
        playerNames[6].appendString(GameBoard.stringToBytes("TESS"));
        playerNames[7].appendString(GameBoard.stringToBytes("NOEL"));
        playerNames[8].appendString(GameBoard.stringToBytes("VERA"));
        playerNames[9].appendString(GameBoard.stringToBytes("GUS"));

        highScores[0] = 10000;
        highScores[1] = 5500;
        highScores[2] = 3000;
        highScores[3] = 1500;
        highScores[4] = 500;
        highScores[5] = 10000;
        highScores[6] = 5500;
        highScores[7] = 3000;
        highScores[8] = 1500;
        highScores[9] = 500;
        namesDirty = true;
    }

    private void resetMode()
    {
        short current = this.mode;
        // Any mode other than 1 or 2 is kept. The switch only sets saveNeeded when that mode is
        // one of the accepted ones.
        if (current != 2 && current != 1)
        {
            switch (current)
            {
                case 9:
                case 11:
                case 12:
                case 14:
                case 19:
                case 26:
                case 28:
                case 29:
                case 30:
                case 31:
                case 4137:
                case 8233:
                    this.mode = current;
                    saveNeeded = true;
                    break;

                default:
                    break;
            }
            return;
        }
        // Unset modes 1 and 2 become 11, one of the modes resolveSlot maps.
        this.mode = 11;
        saveNeeded = true;
    }

    public void saveProgress()
    {
        int length;
        ByteString name;
        // Writes only when something marked the settings dirty, and clears the mark after writing,
        // so repeated calls cost nothing until the next change.
        if (saveNeeded)
        {
            // Layout, read back by the constructor in the same order: an int device check, version
            // byte 2, music, sound, two channel bytes, the mode short, then ten entries of int
            // score, short name length and the name bytes, then the namesDirty byte and the
            // lastAction byte. Changing a field here needs the matching read changed too.
            RecordStream record = new RecordStream(GameBoard.openDataFile((byte) 0), (byte) 1);

            if (!GameBoard.readAppProperty(GameBoard.stringToBytes("DeviceID")).equalsBytes(
                    GameBoard.stringToBytes("NULL")))
            {
                // The same DeviceID value the constructor compares against, so a record written
                // here passes that check on the next start.
                record.writeInt(GameBoard.readAppProperty(GameBoard.stringToBytes("DeviceID")).parseInt());
            } else
            {
                record.writeInt(-1);
            }
            record.buffer[0] = (byte) 2;
            record.writeBytes(record.buffer, 1);
            record.buffer[0] = (byte) (this.musicOn ? 1 : 0);
            record.writeBytes(record.buffer, 1);
            record.buffer[0] = (byte) (this.soundOn ? 1 : 0);
            record.writeBytes(record.buffer, 1);
            for (int i = 0; i < 2; i++)
            {
                record.buffer[0] = (byte) (this.channelEnabled[i] ? 1 : 0);
                record.writeBytes(record.buffer, 1);
            }
            record.writeShort(this.mode);

            for (int i = 0; i < 10; i++)
            {
                record.writeInt(highScores[i]);
                name = playerNames[i];

                // Only the bytes before the terminator are stored, and the reader adds the
                // terminator back.
                length = GameBoard.cstrLength(name.data);
                record.writeShort((short) length);
                if (length != 0)
                {
                    record.writeBytes(name.data, length * 1);
                }
            }
            record.buffer[0] = (byte) (this.namesDirty ? 1 : 0);
            record.writeBytes(record.buffer, 1);
            // lastAction is stored as one byte, so the slot numbers 1 and 2 and the initial -1 all
            // fit.
            record.buffer[0] = (byte) this.lastAction;
            record.writeBytes(record.buffer, 1);
            record.close();
            saveNeeded = false;
        }

    }

    public Hero getMenu()
    {
        // Created on first request and reused afterwards; handleCommand reads its highlight
        // directly from menuModel.
        if (menuModel == null)
        {
            menuModel = new Hero();
        }
        return menuModel;
    }

    public void onPause()
    {
        // The game slot is written before the settings record; each write runs only when its own
        // flag is set.
        if (needsSyncSave)
        {
            saveCurrentGame();
        }
        if (saveNeeded)
        {
            saveProgress();
        }

    }

    public void onResume()
    {
        // Banked time is dropped on resume, and the active screen is stopped.
        this.bankedTime = 0;
        // The active screen gets its own onPause call here, on resume.
        GameScreen screen = (GameScreen) this.activeScreen;
        if (screen != null)
        {
            screen.onPause();
        }
    }


    public void saveCurrentGame()
    {
        // Nothing is written without a game, while its end is pending, or when its _mode is 3. The
        // slot written is numbered by the game's _mode.
        if (currentGame == null || currentGame.endPending || currentGame._mode == 3)
        {
            return;
        }
        GameBoard game = this.currentGame;
        // A board with selectedIndex 3 finishes its turn first, so the cells are written after that
        // turn completes.
        if (game.board != null && game.board.selectedIndex == 3)
        {
            // Finishing the turn first keeps the written cells consistent with the score and
            // counters written after them.
            game.finishTurn();
        }
        BejeweledScreen app = ((BejeweledScreen) GameBoard.context.renderer);
        RecordStream record = new RecordStream(GameBoard.openDataFile((byte) game._mode), (byte) 1);

        // The waiting byte comes first because cases 80 and 83 read it to decide whether the slot
        // can be resumed: 0 (still running) offers resume.
        record.buffer[0] = (byte) (game.waiting ? 1 : 0);
        record.writeBytes(record.buffer, 1);

        record.buffer[0] = (byte) (game.cheatsEnabled ? 1 : 0);
        record.writeBytes(record.buffer, 1);
        record.buffer[0] = (byte) game._mode;
        record.writeBytes(record.buffer, 1);
        record.buffer[0] = (byte) game._hintCell;
        record.writeBytes(record.buffer, 1);
        record.buffer[0] = (byte) game._multiplier;
        record.writeBytes(record.buffer, 1);
        record.buffer[0] = (byte) game._comboCount;
        record.writeBytes(record.buffer, 1);
        record.buffer[0] = (byte) game.selected[0];
        record.writeBytes(record.buffer, 1);
        record.buffer[0] = (byte) game.selected[1];
        record.writeBytes(record.buffer, 1);
        // Eight header bytes plus 64 cells give 72 bytes, matching initStores' first byte plus its
        // 71 zero bytes, so empty and saved slots share one layout.
        for (byte i = 0; i < 64; i++)
        {
            record.buffer[0] = (byte) game.cells[i];
            record.writeBytes(record.buffer, 1);
        }
        // Four ints follow, the same four that initStores writes as zero.
        record.writeInt(game.bestMatch);
        record.writeInt(game.totalMatches);
        record.writeInt(game.cascadeTotal);
        record.writeInt(game.score);
        GaugeController gauge = app.gauge;
        record.buffer[0] = (byte) gauge.state;
        record.writeBytes(record.buffer, 1);
        record.buffer[0] = (byte) gauge.gaugeMode;
        record.writeBytes(record.buffer, 1);
        // The gauge counters are narrowed to shorts, so values above 32767 wrap when stored.
        record.writeShort((short) gauge.remaining);
        record.writeShort((short) gauge.elapsed);
        record.writeShort((short) gauge.value);
        record.close();
    }

    /**
     * The -115 event reaches the active widget only once, since closed stays set. Later calls
     * only clear the player target and run the midlet's process step.
     */
    public void stopGame()
    {
        // Detaches the sound channel's target before the renderer is released and the midlet
        // exits.
        if (controller != null)
        {
            controller.setTarget(null);
        }
        GameBoard.context.renderer.release();
        GameBoard.midlet.exitApp();
    }

    /**
     * active selects gameTimeLayer and false selects realTimeLayer, so add and remove must be
     * called with the same flag.
     */
    public void removeListener(Widget listener, boolean active)
    {
        if (active)
        {
            gameTimeLayer.remove(listener);
        }
        else
        {
            realTimeLayer.remove(listener);
        }
    }

    /**
     * Listeners added with active true follow the capped, banked time from tick; those added with
     * false follow the raw time.
     */
    public void addListener(Widget listener, boolean active)
    {
        if (active)
        {
            gameTimeLayer.add(listener);
        }
        else
        {
            realTimeLayer.add(listener);
        }
    }

    /**
     * Setting channel 1 also sets channel 0 to the same state, while setting channel 0 changes
     * only itself. Example: setEnabled(1, false) clears both, so isEnabled(1) and isEnabled(2)
     * both return false. channel must be 0 or 1.
     */
    public void setEnabled(int channel, boolean state)
    {
        channelEnabled[channel] = state;
        if (channel != 0)
        {
            channelEnabled[0] = state;
        }
    }

    public boolean isEnabled(int channel)
    {
        // channel is 1-based, so isEnabled(1) reads channelEnabled[0]. The result is false while
        // playPaused is set.
        return (channelEnabled[channel - 1] && playPaused == false);
    }

    private void clearStack()
    {
        // Relies on each popScreen call removing the top screen; the loop ends only when
        // activeScreen becomes null.
        while (activeScreen != null)
        {
            GameBoard.popScreen(24);
        }
    }

    private void initStores()
    {
        // Forces the settings record to be written from whatever is in memory at this point.
        saveNeeded = true;
        saveProgress();
        /* write empty saved-game slots */
        RecordStream first = new RecordStream(GameBoard.openDataFile((byte) 2), (byte) 1);
        RecordStream second = new RecordStream(GameBoard.openDataFile((byte) 1), (byte) 1);
        // Each slot starts with byte 1, so it is not offered for resume. The 71 zeros, four zero
        // ints, the two gauge bytes and three zero shorts follow, in the same order
        // saveCurrentGame writes.
        first.buffer[0] = 1;
        first.writeBytes(first.buffer, 1);
        second.buffer[0] = 1;
        second.writeBytes(second.buffer, 1);
        for (int i = 0; i < 71; i++)
        {
            first.buffer[0] = 0;
            first.writeBytes(first.buffer, 1);
            second.buffer[0] = 0;
            second.writeBytes(second.buffer, 1);
        }
        for (int i = 0; i < 4; i++)
        {
            first.writeInt(0);
            second.writeInt(0);
        }
        first.buffer[0] = GaugeController.STATE_ACTIVE;
        first.writeBytes(first.buffer, 1);
        first.buffer[0] = GaugeController.CMPTIME;
        first.writeBytes(first.buffer, 1);
        first.writeShort((short) 0);
        first.writeShort((short) 0);
        first.writeShort((short) 0);
        second.buffer[0] = GaugeController.STATE_ACTIVE;
        second.writeBytes(second.buffer, 1);
        second.buffer[0] = GaugeController.CMPTIME;
        second.writeBytes(second.buffer, 1);
        second.writeShort((short) 0);
        second.writeShort((short) 0);
        second.writeShort((short) 0);
        first.close();
        second.close();
    }

    /**
     * Builds a composite reader of the given type whose children are the readers of up to six
     * other types. Only the first size ids are used, and the -1 padding is never looked up. Each
     * child goes through getResource, so it is cached under its own type and loaded in the
     * background or on this thread just as the parent was requested.
     */
    private ObjectStreamReader buildResource(
            int type,
            boolean background,
            int size,
            byte a,
            byte b,
            byte c,
            byte d,
            byte e,
            byte f)
    {
        byte[] ids = new byte[6];

        ids[0] = a;
        ids[1] = b;
        ids[2] = c;
        ids[3] = d;
        ids[4] = e;
        ids[5] = f;
        ObjectStreamReader resource = resourceLoader.createReader(type);

        resource.childCount = size;
        resource.children = new ObjectStreamReader[resource.childCount];
        for (int i = 0; i < size; i++)
        {
            ObjectStreamReader childResource = this.getResource(ids[i], background);
            resource.children[i] = childResource;
        }
        return resource;
    }

    /**
     * Release a Resource
     * @param type type of resource to release
     */
    public void releaseResource(byte type)
    {
        // Type 12 also detaches the menu highlight from its parent and sets it to null.
        if (type == 12)
        {
            Hero menu = ((BejeweledScreen) GameBoard.context.renderer).getMenu();
            if (menu.highlight != null)
            {
                menu.highlight.setParent(null);
                menu.highlight = null;
            }
        }
        ObjectStreamReader r = resourceCache[type];
        // A reader that is queued or loading (any state except 0 and 6) is removed from the load
        // queue and reset to idle. A finished idle reader drops its objects. An idle but
        // incomplete reader is only dropped from the cache, and a composite's children stay cached
        // under their own types.
        if (r != null && (r.isComplete() || r.state != 6 && r.state != 0))
        {
            if (r.state != 6 && r.state != 0)
            {
                GameBoard.context.loadQueue.removeElement(r);
                r.state = 0;
            }
            else
            {
                r.objects = (null);
                r.state = 0;
            }
        }
        resourceCache[type] = null;
    }

    /**
     * realTimeLayer always gets the raw value, while gameTimeLayer gets a capped one. Below 400,
     * gameTimeLayer gets the value plus at most 50 ms of banked time. At 400 or above it gets 200,
     * and in game mode 1 half of the excess over 200 is banked. Example: 500 banks 150 and shows
     * 200; a later 100 shows 150 and leaves 100 banked.
     */
    public void tick(int gameTime, int deltaMs)
    {
        /*
         * store record score
         */
        realTimeLayer.onChange(gameTime, deltaMs);

        if (deltaMs < 400)
        {
            int bonus = 0;
            if (bankedTime > 50)
            {
                bankedTime -= 50;
                bonus = 50;
            } else
            {
                bonus = bankedTime;
                bankedTime = 0;
            }
            // Below 400 ms the layer gets the delta plus up to 50 ms of banked time, so a large
            // bank is paid back over several ticks.
            gameTimeLayer.onChange(gameTime, deltaMs + bonus);
        } else
        {
            // Only a game in _mode 1 banks time; in other cases the excess over 200 is discarded.
            if (this.currentGame != null && this.currentGame._mode == 1)
            {
                int excess = deltaMs - 200;
                bankedTime += excess >> 1;
            }
            gameTimeLayer.onChange(gameTime, 200);
        }

        if (this.purchases != null)
        {
            // The purchase check waits for resource 15 to finish loading and then runs a single
            // time, because checked stays set.
            if (this.purchases.list.isComplete())
            {
                if (!this.purchases.checked)
                {
                    purchases.checked = true;
                    NetworkTags t = new NetworkTags();
                    // Both values read the MG_Impl property. The first is trimmed, lowered and
                    // matched against the four tags; the second is not used further.
                    ByteString result = new ByteString(GameBoard.readAppProperty(GameBoard.stringToBytes("MG_Impl")));
                    ByteString key = new ByteString(GameBoard.readAppProperty(GameBoard.stringToBytes("MG_Impl")));

                    /* trim white space */
                    ByteString b = result;
                    int length = GameBoard.cstrLength(b.data);
                    int start = 0;
                    int end = length - 1;
                    // Skips leading spaces, tabs, line feeds and carriage returns, then trims
                    // trailing ones but never past start. A value made only of whitespace ends
                    // with start equal to length, which gives an empty string.
                    for (; start < length; start++)
                    {
                        byte c = b.data[start];
                        if (!(c == ' ' || c == '\t' || c == '\n' || c == '\r'))
                        {
                            break;
                        }
                    }
                    for (; end > start; end--)
                    {
                        byte c = b.data[end];
                        if (!(c == ' ' || c == '\t' || c == '\n' || c == '\r'))
                        {
                            break;
                        }
                    }
                    if (start > 0 || end < length - 1)
                    {
                        int l = end - start + 1;
                        int total = GameBoard.cstrLength(b.data);
                        ByteString trimmed;
                        if (start >= total)
                        {
                            trimmed = new ByteString();
                        } else
                        {
                            int rest = total - start;
                            if (l < 0 || l > rest)
                            {
                                l = rest;
                            }
                            trimmed = new ByteString(b, start, l);
                        }
                        b.appendString(trimmed);
                    }

                    /* lower case */
                    ByteString chars = b;
                    int count2 = GameBoard.cstrLength(chars.data);
                    for (int index = 0; index < count2; index++)
                    {
                        byte c = chars.data[index];
                        if (c >= 'A' && c <= 'Z')
                        {
                            // ASCII A to Z move up by 32, so Q (81) becomes q (113). The Latin-1
                            // capitals 192 to 214 and 216 to 222 move up by 32 as well, and 215 is
                            // left alone.
                            chars.data[index] = (byte) (c - 65 + 97);
                        } else if ((c & 255) >= 192 && (c & 255) <= 214)
                        {
                            chars.data[index] = (byte) ((c & 255) - 192 + 224);
                        } else if ((c & 255) >= 216 && (c & 255) <= 222)
                        {
                            chars.data[index] = (byte) ((c & 255) - 216 + 248);
                        }
                    }

                    // The tags map to codes 0 to 3 in order, and an unmatched value also leaves
                    // code 0, which disables the purchase handling below.
                    int code = 0;
                    if (chars.equalsBytes(t.nullTag))
                    {
                        code = 0;
                    } else if (chars.equalsBytes(t.staticTag))
                    {
                        code = 1;
                    } else if (chars.equalsBytes(t.wapTag))
                    {
                        code = 2;
                    } else if (chars.equalsBytes(t.wapStaticTag))
                    {
                        code = 3;
                    }
                    this.purchases.matchedState = code;

                    if (this.purchases.matchedState != 0)
                    {
                        if (this.purchases.products == null)
                        {
                            // The product list comes from the comma-separated MG_PRODUCTS property
                            // and is built once. Each product gets a slot recording whether its
                            // buy and catalog URL properties exist; when the property is absent,
                            // count stays 0.
                            ByteString list = new ByteString(GameBoard.readAppProperty(GameBoard.stringToBytes("MG_PRODUCTS")));
                            PatternMatcher m;
                            int count = 0;
                            if (PurchaseInfo.exists(list))
                            {
                                PatternMatcher pm = new PatternMatcher(list, new ByteString(GameBoard.stringToBytes(",")));
                                m = pm;
                                count = m.countMatches();
                                this.purchases.products = this.purchases.splitList(m, count);
                            }
                            for (int p = 0; p < count; p++)
                            {
                                ByteString product = (ByteString) this.purchases.products.elementAt(p);
                                boolean purchase = PurchaseInfo.exists(GameBoard.readAppProperty(GameBoard.stringToBytes("MG_BUYURI_").appendBytes(product.data)));
                                boolean catalog = PurchaseInfo.exists(GameBoard.readAppProperty(GameBoard.stringToBytes("MG_CATURI_").appendBytes(product.data)));

                                SlotTable model = this.purchases.catalog;
                                TextSlot newSlot = new TextSlot(product, purchase, catalog);

                                int i = model.count;
                                int newSize = i + 1;
                                int current = model.slots == null ? 0 : model.slots.length;
                                // A full table grows by at least capacity slots. Example: count 4,
                                // length 4 and capacity 8 give 12 slots, with the first 4 copied
                                // and the rest filled with empty slots. A capacity of 1 or less
                                // grows the table by exactly one.
                                if (current < newSize)
                                {
                                    int additionalSize = newSize - current;
                                    if (additionalSize < model.capacity)
                                    {
                                        newSize = current + model.capacity;
                                    }

                                    TextSlot[] buffer = new TextSlot[newSize];
                                    /*
                                     * fill buffer
                                     */
                                    for (int j = 0; j < newSize; j++)
                                    {
                                        buffer[j] = new TextSlot();
                                    }
                                    for (int j = 0; j < model.count; j++)
                                    {
                                        buffer[j] = model.slots[j];
                                    }
                                    model.slots = buffer;
                                }
                                model.slots[i] = newSlot;
                                model.count = i + 1;
                            }
                            this.purchases.productCount = count;
                        }
                        if (this.purchases.purchasedIds == null)
                        {
                            // Purchased ids are read from object 0 of resource 15 as a
                            // comma-separated list, once.
                            ByteString n = (ByteString) this.purchases.list.getObject(0);
                            PatternMatcher m = new PatternMatcher(n, new ByteString(GameBoard.stringToBytes(",")));
                            this.purchases.idCount = m.countMatches();
                            this.purchases.purchasedIds = this.purchases.splitList(m, this.purchases.idCount);
                        }
                        boolean bought = false;
                        // bought becomes true when any purchased id equals any listed product. The
                        // break leaves only the inner loop. With no products, or with no match,
                        // matchedState is reset to 0.
                        if (this.purchases.productCount > 0)
                        {
                            for (int index = 0; index < this.purchases.purchasedIds.size(); index++)
                            {
                                ByteString id = (ByteString) this.purchases.purchasedIds.elementAt(index);
                                for (int p = 0; p < this.purchases.products.size(); p++)
                                {
                                    ByteString product = (ByteString) this.purchases.products.elementAt(p);
                                    if (product.equalsBytes(id))
                                    {
                                        bought = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!bought)
                        {
                            this.purchases.matchedState = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cached reader for resource type and creates it on first use. States 0 and 6 mean idle;
     * any other state means queued or loading, and the reader is left alone. An idle, incomplete
     * reader is queued when background is true and loaded on this thread otherwise. Slots 1 to 4
     * depend on the current mode through resolveSlot.
     */
    public ObjectStreamReader getResource(byte type, boolean background)
    {
        // type must be one of the cases below and lie within the 33-slot cache; any other type
        // leaves r null.
        ObjectStreamReader r = resourceCache[type];
        if (r == null)
        {
            switch (type)
            {
                case 0:
                    r = resourceLoader.createReader(type);
                    break;

                case 1:
                {
                    r = resourceLoader.createReader(resolveSlot(type));
                    break;
                }
                case 2:
                case 3:
                case 4:
                {
                    // Types 2 to 4 are composites of the mode-resolved reader plus type 1, so they
                    // depend on mode twice.
                    r = buildResource(resolveSlot(type), background, 1, (byte) 1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1);
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                {
                    r = resourceLoader.createReader(type);
                    break;
                }
                case 9:
                    r = resourceLoader.createReader(9);
                    break;

                case 10:
                {
                    r = buildResource(10, background, 5, (byte) 7, (byte) 8, (byte) 9, (byte) 0, (byte) 6, (byte) -1);
                    break;
                }
                case 11:
                {
                    r = buildResource(11, background, 2, (byte) 8, (byte) 3, (byte) -1, (byte) -1, (byte) -1, (byte) -1);
                    break;
                }
                case 12:
                {
                    r = buildResource(12, background, 3, (byte) 10, (byte) 2, (byte) 5, (byte) -1, (byte) -1, (byte) -1);
                    break;
                }
                case 13:
                case 14:
                case 16:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                {
                    // These screen types all combine the shared types 10 and 12 and differ only in
                    // their own type number.
                    r = buildResource(type, background, 2, (byte) 10, (byte) 12, (byte) -1, (byte) -1, (byte) -1, (byte) -1);
                    break;
                }
                case 15:
                    r = resourceLoader.createReader(type);
                    break;

                case 17:
                {
                    r = buildResource(type, background, 2, (byte) 10, (byte) 3, (byte) -1, (byte) -1, (byte) -1, (byte) -1);
                    break;
                }
                case 18:
                {
                    r = buildResource(type, background, 4, (byte) 10, (byte) 17, (byte) 11, (byte) 3, (byte) -1, (byte) -1);
                    break;
                }
                case 19:
                {
                    r = buildResource(type, background, 3, (byte) 10, (byte) 12, (byte) 4, (byte) -1, (byte) -1, (byte) -1);
                    break;
                }
                case 27:
                case 28:
                {
                    r = buildResource(type, background, 2, (byte) 10, (byte) 5, (byte) -1, (byte) -1, (byte) -1, (byte) -1);
                    break;
                }
                case 29:
                {
                    r = resourceLoader.createReader(29);
                    break;
                }
                case 30:
                {
                    r = resourceLoader.createReader(30);
                    break;
                }
                case 31:
                {
                    r = buildResource(type, background, 4, (byte) 10, (byte) 6, (byte) 5, (byte) 2, (byte) -1, (byte) -1);
                    break;
                }
                case 32:
                {
                    r = buildResource(type, background, 3, (byte) 10, (byte) 5, (byte) 2, (byte) -1, (byte) -1, (byte) -1);
                    break;
                }
                default:
                    break;
            }
        }
        // state 1 marks a reader as queued or loading, so a second request in the meantime neither
        // queues it again nor loads it twice.
        boolean loading = r.state != 6 && r.state != 0;
        if (!loading && !r.isComplete())
        {
            if (background)
            {
                /* queue for background loading */
                Vector queue = (GameBoard.context.loadQueue);
                r.state = 1;
                queue.addElement(r);
            } else
            {
                /* synch load */
                r.state = 1;
                // A synchronous request blocks here until load returns.
                r.load();
            }
        }
        // nextObject is reset on every request, whether the reader was cached or not.
        r.nextObject = 0;
        resourceCache[type] = r;
        return r;
    }

    public void setLoading(boolean visible)
    {
        // Object 0 of resource 7 is the overlay; it is shown by making this screen its parent and
        // hidden by clearing the parent.
        Widget2 overlay = (Widget2) this.getResource((byte) 7, false).getObject(0);
        if (visible)
        {
            overlay.setParent(this);
        }
        else
        {
            overlay.setParent(null);
        }
    }

    /**
     * RMS Store Engine, an available store is ready
     */
    public boolean storeReady;

    /**
     * Resource Caches
     *
     */
    public ObjectStreamReader[] resourceCache;

    /**
     * Creates every reader that resourceCache holds, from the base name given in the constructor.
     */
    public FileIndex resourceLoader;

    /**
     * Set by the new-game and resume commands; case 90, saveCurrentGame and tick read it.
     */
    public GameBoard currentGame;
    /**
     * Set by command 19. It makes applyMode pop the top screen and makes command 20 push over the
     * stack instead of clearing it.
     */
    public boolean gameOver;

    /**
     * Set by sound id 1 and cleared by cancelPending or after 20000 ms, as checked in playSound.
     */
    public boolean busy;

    public GaugeController gauge;

    /**
     * Indexed by sound id in playSound and filled only in the constructor.
     */
    public MediaInfo[] soundTable = new MediaInfo[30];
    /**
     * Starts at -1.
     */
    public int newScoreRank;
    /**
     * realTimeLayer position in milliseconds when sound id 1 last set busy.
     */
    public int busySince;
    /**
     * Set by resetDefaults and persisted as one byte in the settings record.
     */
    public boolean namesDirty;
    /**
     * Created in the constructor with resource 15 loading in the background; tick parses its data
     * once.
     */
    public PurchaseInfo purchases;

    /**
     * Ten entries each, kept in step by index and persisted together as score and name pairs.
     */
    public ByteString[] playerNames;
    public int[] highScores;

    /**
     * Assigned near the end of the constructor; sound playback, cancelPending and stopGame all go
     * through it.
     */
    public Channel controller;

    /**
     * Gates playSound; it is switched by commands -2 and -3 and cleared by command -1.
     */
    public boolean musicOn;
    /**
     * Gates vibrate, not sound playback.
     */
    public boolean soundOn;

    /**
     * Set when the start-up mode is 1 or 2, making the constructor open the mode selection screen.
     */
    public boolean modeUnset;

    /**
     * Holds the slot of the last started or resumed game, or -1.
     */
    public int lastAction;
    public boolean channelEnabled[];

    /**
     * Gets the capped and banked time from tick; realTimeLayer gets the raw time and also supplies
     * the clock for the busy timeout.
     */
    public Layer gameTimeLayer;
    public Layer realTimeLayer;

    /**
     * Its voices are drawn by paint.
     */
    public SoundEngine particles;

    /**
     * Dirty mark for the settings record, cleared only by saveProgress.
     */
    public boolean saveNeeded;
    /**
     * When set, onPause writes the current game's slot.
     */
    public boolean needsSyncSave;
    /**
     * Read by resolveSlot to choose the readers for types 1 to 4; changed by applyMode and
     * resetMode.
     */
    public short mode;
    /* Menu Engine */
    public Hero menuModel;
    public boolean sameScreen;
    /**
     * While set, isEnabled returns false for every channel.
     */
    public boolean playPaused;
    public boolean suspended;
    /**
     * Milliseconds held back from long ticks in game mode 1 and paid back at most 50 per tick;
     * cleared by onResume.
     */
    public int bankedTime;
}
