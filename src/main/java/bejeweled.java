/*
 * Runs the MIDlet's lifecycle and the game loop on one thread. The system callbacks (startApp,
 * pauseApp, destroyApp) and the canvas feed key, pause and resume events into a fixed queue of
 * eight packed longs through enqueueEvent. The game thread started by launch drains that queue
 * under GameBoard.lock each frame, then, unless suspended, computes the game time, repeats held
 * keys, ticks the screen, repaints dirty areas and runs queued loaders. The game clock excludes
 * time spent paused by shifting clockStart. The class also picks the More Games mode and the
 * language code from application properties and the device locale.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the context, render target, screen and canvas, and runs the game loop.
 */
public class bejeweled extends MIDlet implements Runnable
{
    /**
     * Wall-clock milliseconds at game time zero; it moves forward by each paused span, so game
     * time does not count pauses.
     */
    public int clockStart;
    public boolean needsRepaint;
    public boolean wasMuted;
    /**
     * Volatile because pauseApp reads it on the system thread while the game thread writes it.
     */
    public volatile boolean suspended;
    public boolean paused;
    public String moreGamesUrl;
    /**
     * True until run has set the canvas current; launch starts the thread only while it holds, and
     * pauseApp queues nothing before then.
     */
    public boolean canStart;
    public boolean resumePending;
    public boolean pendingPause;
    public Thread gameThread;
    public volatile boolean quitting;
    public boolean queueCleared;
    public boolean openMoreGames;
    /**
     * Each entry packs the event type in the high 32 bits and its argument in the low 32;
     * eventCount entries are live, oldest first.
     */
    public long[] eventQueue;
    public int eventCount;
    public boolean startPending;
    public int pauseTimestamp;
    public int lastEventType;
    public GameCanvas canvas;

    public bejeweled()
    {
        // -1 means the clock is running; otherwise it holds the wall-clock time at which the pause
        // began.
        pauseTimestamp = -1;
        clockStart        = (int)System.currentTimeMillis();
        moreGamesUrl      = "";
        lastEventType     = -1;
        canStart          = true;
        startPending      = false;
        queueCleared      = false;
        needsRepaint      = false;
        openMoreGames     = false;
        eventQueue        = new long[8];
        GameBoard.current = this;
        GameBoard.midlet = this;
    }

    public final void startApp()
    {
        if (pauseTimestamp != -1)
        {
            // Example: paused at 10000 and restarted at 13000, clockStart grows by 3000, so game
            // time continues from where it stopped.
            clockStart += ((int)System.currentTimeMillis() - pauseTimestamp);
            pauseTimestamp = -1;
        }
        launch();
    }

    public final void pauseApp()
    {
        int wallClock = (int)System.currentTimeMillis();
        // Only the first of several pauseApp calls records the time, so repeated pauses do not
        // lose the original start.
        if (pauseTimestamp == -1)
        {
            pauseTimestamp = wallClock;
        }
        if (!suspended && !canStart && !quitting)
        {
            pendingPause = true;
            enqueueEvent(-1, 2);
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        // The quitting flag makes the release and save run once, even if exitApp or a second
        // destroyApp call follows.
        if (!quitting)
        {
            quitting = true;
            synchronized (GameBoard.lock)
            {
                BaseScreen screen = GameBoard.context.renderer;
                if (screen instanceof BejeweledScreen)
                {
                    screen.release();
                    // A menu's close saves nothing; what it leaves pending is saved as on a pause.
                    screen.onPause();
                }
            }
        }
    }

    public void run()
    {
        canvas = new GameCanvas();
        GameBoard.enabled = true;
        Display.getDisplay(this).setCurrent(canvas);
        canStart = false;
        // Each frame drains events, then, unless suspended, advances the screen, repaints and runs
        // loaders; the 10 ms sleep gives other threads a turn.
        while (!quitting)
        {
            try
            {
                Thread.sleep(10L);
            }
            catch (Exception e) {}

            synchronized (GameBoard.lock)
            {
                // queueCleared lets a handler stop the drain for this frame; it is reset after the
                // loop so the next frame drains again.
                while ((eventCount > 0) && !queueCleared)
                {
                    int arg;
                    int type;

                    synchronized (eventQueue)
                    {
                        long packed = eventQueue[0];
                        // The mask keeps a negative argument such as -1 intact; the shift recovers
                        // the type.
                        arg  = (int)(packed & 0xFFFFFFFFL);
                        type = (int)(packed >> 32);
                        // The queue is shifted down by one to keep the oldest event at index 0;
                        // with one entry left only the count drops.
                        if (eventCount > 1)
                        {
                            for (int idx = 0; idx < 7; idx++)
                            {
                                eventQueue[idx] = eventQueue[idx + 1];
                            }
                        }
                        eventCount--;
                    }

                    // The canvas queues 0 on press and 1 on release.
                    switch (type)
                    {
                        case 0:
                            canvas.pressKey(arg);
                            break;
                        case 1:
                            canvas.releaseKey(arg);
                            break;
                        case 2:
                            // enqueueEvent already muted the channels, flushed them and emptied
                            // the queue; here the game thread moves from paused to suspended and
                            // lets the screen save its state.
                            paused = false;
                            suspended = true;
                            GameBoard.context.renderer.onPause();
                            pendingPause = true;
                            break;
                        case 4:
                            resumePending = false;
                            if (suspended)
                            {
                                // onEnter releases a held key, then runs onResume.
                                GameBoard.context.renderer.onEnter();
                                // Restores the mute setting saved when the pause was queued,
                                // undoing the forced mute and the unmute done at enqueue time.
                                GameBoard.getOptions().muted = wasMuted;
                                try
                                {
                                    Thread.sleep(1L);
                                }
                                catch (InterruptedException e) {}
                                suspended = false;
                                needsRepaint = true;
                            }
                            break;
                    }
                }
                queueCleared = false;
            }

            if (suspended)
            {
                // While suspended nothing ticks or repaints; a pending start runs only once the
                // canvas is shown again.
                if (startPending && canvas.isShown())
                {
                    startPending = false;
                    startApp();
                }
                continue;
            }

            synchronized (GameBoard.lock)
            {
                int gameTime;
                // While a pause is recorded, game time stays frozen at the moment the pause began.
                if (pauseTimestamp == -1)
                {
                    gameTime = (int)System.currentTimeMillis() - clockStart;
                }
                else
                {
                    gameTime = pauseTimestamp - clockStart;
                }

                BaseScreen screen = GameBoard.context.renderer;
                int deltaMs = gameTime - canvas.lastFrameTime;
                int heldKey = screen.pressedKey;
                int holdTime = screen.holdTimer;
                if (heldKey != 0)
                {
                    // holdTimer accumulates elapsed time while pressedKey is held; handleKey
                    // sets it to MAX_VALUE on the press, so the first repeat comes after 500 ms.
                    if (holdTime == Integer.MAX_VALUE)
                    {
                        holdTime = -350;
                    }
                    else
                    {
                        holdTime += deltaMs;
                        // After the first repeat, further repeats fire whenever more than 150 ms
                        // has gathered, and any excess is dropped. Example: frames of 60 ms give
                        // 60, 120, 180, so a repeat fires and the count restarts at 0.
                        if (holdTime > 150)
                        {
                            Widget3 root = screen.root;
                            int mappedKey = heldKey;
                            // A nonzero keyMap entry replaces the raw key code in the repeated
                            // event.
                            if (screen.keyMap[heldKey] != 0)
                                mappedKey = screen.keyMap[heldKey];
                            root.dispatchEvent(root, -120, mappedKey);
                            holdTime = 0;
                        }
                    }
                }
                screen.holdTimer = holdTime;

                ((BejeweledScreen)screen).tick(gameTime, deltaMs);
                canvas.lastFrameTime = gameTime;
                // Repainting happens outside the lock, so a handler that clears enabled during the
                // tick is undone here before the dirty check.
                GameBoard.enabled = true;
            }

            if (quitting)
            {
                return;
            }

            // Painting is skipped when nothing was marked dirty.
            if (GameBoard.enabled && (GameBoard.graphics.dirtyCount > 0))
            {
                canvas.repaint();
                try
                {
                    canvas.serviceRepaints();
                }
                catch (Exception e) {}
            }

            // Background jobs: load() the queued readers in order; an incomplete one waits for the
            // next frame.
            synchronized (GameBoard.lock)
            {
                Vector jobQueue = GameBoard.context.loadQueue;
                while (true)
                {
                    if (jobQueue.isEmpty())
                    {
                        break;
                    }
                    ObjectStreamReader job = (ObjectStreamReader)jobQueue.elementAt(0);
                    job.load();
                    if (!job.isComplete())
                    {
                        break;
                    }
                    jobQueue.removeElement(job);
                }
            }
        }
    }

    public final void enqueueEvent(int arg, int type)
    {
        // While paused or suspended, only a resume event gets through.
        if (paused || suspended)
        {
            if (type != 4){
            	return;
            }
        }
        // Once a resume is queued, every event is dropped until the game thread handles it.
        if (resumePending)
        {
            return;
        }

        switch (type)
        {
            case 0:
            case 1:
                // The first key event after a pause clears the flag; a release whose press was not
                // the last queued event is dropped, though its type is still recorded.
                if (pendingPause)
                {
                    pendingPause = false;
                    if (!((type == 1) && (lastEventType != 0)))
                    {
                    }
                    else
                    {
                        lastEventType = type;
                        return;
                    }
                }
                break;
            case 2:
                // Muting and flushing happen at once on the calling thread, and the queue is
                // emptied so stale keys do not run after the pause.
                paused = true;
                wasMuted = GameBoard.getOptions().muted;
                GameBoard.getOptions().muted = true;
                GameBoard.getOptions().flushChannels();
                synchronized (eventQueue)
                {
                    eventCount = 0;
                }
                break;
            case 4:
                GameBoard.getOptions().muted = false;
                resumePending = true;
                break;
        }

        boolean accepted = true;
        synchronized (eventQueue)
        {
            // Capacity rules: a press needs fewer than 5 queued events and a release fewer than 6,
            // so pause and resume, allowed up to 8, always keep spare room.
            switch (type)
            {
                case 0:
                    if (eventCount >= 5)
                    {
                        accepted = false;
                    }
                    break;
                case 2:
                case 4:
                    if (eventCount >= 8)
                    {
                        accepted = false;
                    }
                    break;
                default:
                    if (eventCount >= 6)
                    {
                        accepted = false;
                    }
                    break;
            }

            if (accepted)
            {
                lastEventType = type;
                long packed = (long)type << 32;
                // Example: type 2 with argument -1 packs as 0x00000002FFFFFFFF.
                packed |= ((long)arg) & 0xFFFFFFFFL;
                eventQueue[eventCount++] = packed;
            }
        }
    }

    public final int getMoreGamesMode()
    {
        // Returns 0 for none or an unknown value, 1 for static, 2 for wap and 3 for wapstatic; the
        // property is compared case-insensitively.
        int mode = 0;
        String implValue = getAppProperty("MoreGames-Impl");
        if (implValue != null)
        {
            String normalized = implValue.toLowerCase();
            if (normalized.equals("static") || normalized.equals("wap") || normalized.equals("wapstatic"))
            {
                mode = 1;
                if (!normalized.equals("static"))
                {
                    String wapUri = getAppProperty("MoreGames-WAP-URI");
                    if (normalized.equals("wap"))
                    {
                        mode = 2;
                        // wap without a non-blank MoreGames-WAP-URI turns into mode 0.
                        if ((wapUri == null) || wapUri.trim().equals(""))
                        {
                            mode = 0;
                        }
                    }
                    if (normalized.equals("wapstatic"))
                    {
                        mode = 3;
                        // wapstatic without a URI falls back to the static mode 1.
                        if ((wapUri == null) || wapUri.trim().equals(""))
                        {
                            mode = 1;
                        }
                    }
                }
            }
        }
        return mode;
    }

    public final void exitApp()
    {
        quitting = true;
        BaseScreen screen = GameBoard.context.renderer;
        if (screen instanceof BejeweledScreen)
        {
            screen.release();
        }
        // Channels are flushed after the screen is released, so every player is stopped and closed
        // before the MIDlet ends.
        GameBoard.getOptions().flushChannels();
        System.gc();
        if (openMoreGames)
        {
            try
            {
                // The More Games page is requested before notifyDestroyed; a failure is ignored so
                // the exit still completes.
                platformRequest(moreGamesUrl);
            }
            catch (Exception e) {}
        }
        notifyDestroyed();
    }

    public final String getLanguageCode(byte[] languages, int count)
    {
        // Turns each language id into a two-letter code; an unknown id becomes "en".
        String[] codes = new String[count];
        for (int idx = 0; idx < count; idx++)
        {
            switch (languages[idx])
            {
                case 16:
                    codes[idx] = "sc";
                    break;
                case 17:
                    codes[idx] = "tc";
                    break;
                case 11:
                    codes[idx] = "zh";
                    break;
                case 3:
                    codes[idx] = "en";
                    break;
                case 5:
                    codes[idx] = "fr";
                    break;
                case 7:
                    codes[idx] = "de";
                    break;
                case 6:
                    codes[idx] = "da";
                    break;
                case 15:
                    codes[idx] = "fi";
                    break;
                case 12:
                    codes[idx] = "ja";
                    break;
                case 13:
                    codes[idx] = "no";
                    break;
                case 9:
                    codes[idx] = "pt";
                    break;
                case 18:
                    codes[idx] = "ru";
                    break;
                case 4:
                    codes[idx] = "es";
                    break;
                case 14:
                    codes[idx] = "sv";
                    break;
                case 10:
                    codes[idx] = "nl";
                    break;
                case 8:
                    codes[idx] = "it";
                    break;
                default:
                    codes[idx] = "en";
                    break;
            }
        }

        String forcedLocale = getAppProperty("Force-Locale");
        // With no Force-Locale property, or the value "auto", the device locale decides; any other
        // value is returned unchanged.
        boolean preferAuto = true;
        if (forcedLocale != null)
        {
            if (forcedLocale.equals("auto"))
            {
                preferAuto = true;
            }
            else if (forcedLocale.startsWith("auto-"))
            {
                String detected = detectLocale(codes);
                if (detected.equals("fail"))
                {
                    // For "auto-xx" the two letters after the dash are the fallback. Example:
                    // "auto-fr" gives "fr" when detection fails or finds a language not in the
                    // list.
                    forcedLocale = forcedLocale.substring(5, 7);
                }
                else
                {
                    int idx = 0;
                    while ((idx < codes.length) && !codes[idx].equals(detected))
                    {
                        idx++;
                    }
                    if (idx < codes.length)
                    {
                        forcedLocale = detected;
                    }
                    else
                    {
                        forcedLocale = forcedLocale.substring(5, 7);
                    }
                }
                preferAuto = false;
            }
            else
            {
                preferAuto = false;
            }
        }

        String resolved = forcedLocale;
        if (preferAuto)
        {
            forcedLocale = detectLocale(codes);
            if (forcedLocale.equals("fail"))
            {
                // When detection fails, "menu" is returned.
                forcedLocale = "menu";
            }
            resolved = forcedLocale;
        }
        return resolved;
    }

    public final String detectLocale(String[] languages)
    {
        // The result is the locale's first two letters (for example "de-DE" gives "de"), or "fail"
        // when the property is missing or shorter than two characters.
        String locale = System.getProperty("microedition.locale");
        if (locale == null)
        {
            return "fail";
        }

        int chineseCount = 0;
        for (int idx = 0; idx < languages.length; idx++)
        {
            if (languages[idx].equals("sc") || languages[idx].equals("tc"))
            {
                chineseCount++;
            }
        }

        // zh-CN and zh-HK map to "sc" and "tc" only when the list holds more than one sc or tc
        // entry; otherwise they give "zh".
        if ((chineseCount > 1) && locale.equals("zh-CN"))
        {
            return "sc";
        }
        if ((chineseCount > 1) && locale.equals("zh-HK"))
        {
            return "tc";
        }
        if (locale.length() < 2)
        {
            return "fail";
        }
        return locale.substring(0, 2);
    }

    public final void launch()
    {
        // The first call builds the context, render target and screen and starts the game thread;
        // run sets canStart false, so later calls never start a second thread.
        if ((gameThread == null) && canStart)
        {
            gameThread = new Thread(this);

            // The render target must exist before the screen: BaseScreen reads its bounds.
            GameBoard.context = new GameContext();
            // The render target covers the 320 x 240 screen from its top-left corner.
            GameBoard.graphics = new Graphics2((short)0, (short)0, (short)320, (short)240);
            new BejeweledScreen();

            gameThread.start();
            return;
        }

        if (paused || suspended)
        {
            // Later calls while paused or suspended queue a resume for the game thread.
            enqueueEvent(-1, 4);
        }
    }
}
