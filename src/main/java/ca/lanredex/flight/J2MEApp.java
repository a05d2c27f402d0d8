package ca.lanredex.flight;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Entity;
import unnamed.GameCanvas;
import unnamed.Shared;
import unnamed.TimelineUtils;

public class J2MEApp extends MIDlet implements Runnable
{
    public int elapsedMillis;
    public boolean needsRepaint;
    public boolean soundWasOn;
    public volatile boolean suspended;
    public boolean paused;
    public String moreGamesUrl;
    public boolean canStart;
    public boolean shuttingDown;
    public boolean pendingPause;
    public Thread gameThread;
    public volatile boolean quitting;
    public boolean queueCleared;
    public boolean openMoreGames;
    public long[] eventQueue;
    public int eventCount;
    public boolean startPending;
    public int pauseTimestamp;
    public int lastEventType;

    public J2MEApp()
    {
        pauseTimestamp = -1;
        elapsedMillis     = (int)System.currentTimeMillis();
        moreGamesUrl      = "";
        lastEventType     = -1;
        canStart          = true;
        startPending      = false;
        queueCleared      = false;
        needsRepaint      = false;
        openMoreGames     = false;
        eventQueue        = new long[8];
        Shared.display     = this;
        Shared.app = this;
    }

    public final void startApp()
    {
        if (pauseTimestamp != -1)
        {
            elapsedMillis += ((int)System.currentTimeMillis() - pauseTimestamp);
            pauseTimestamp = -1;
        }
        launch();
    }

    public final void pauseApp()
    {
        int wallClock = (int)System.currentTimeMillis();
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
        if (!quitting)
        {
            quitting = true;
            Entity appNode = Shared.cursorNode;
            if ((byte)appNode.typeCode != 32){
            	return;
            }
            appNode.release();
        }
    }

    public void run()
    {
        Shared.engine = new GameCanvas();
        Shared.enabled = true;
        Display.getDisplay(this).setCurrent(Shared.engine);
        canStart = false;
        while (!quitting)
        {
            try
            {
                Thread.sleep(10L);
            }
            catch (Exception e) {}

            synchronized (Shared.lock)
            {
                while ((eventCount > 0) && !queueCleared)
                {
                    int arg;
                    int type;

                    synchronized (eventQueue)
                    {
                        long[] queue = eventQueue;
                        long packed = queue[0];
                        arg  = (int)(packed & 0xFFFFFFFFL);
                        type = (int)(packed >> 32);
                        if (eventCount > 1)
                        {
                            for (int idx = 0; idx < 7; idx++)
                            {
                                queue[idx] = queue[idx + 1];
                            }
                        }
                        eventCount--;
                    }

                    switch (type)
                    {
                        case 0:
                            Shared.engine.releaseKey(arg);
                            break;
                        case 1:
                            Shared.engine.pressKey(arg);
                            break;
                        case 2:
                            paused = false;
                            suspended = true;
                            Entity scene = (Entity)Shared.engineNode.slots[0];
                            scene.beginFrame();
                            scene.setFrozen(true);
                            pendingPause = true;
                            break;
                        case 4:
                            shuttingDown = false;
                            if (suspended)
                            {
                                ((Entity)Shared.engineNode.slots[0]).beginFrame();
                                scene = (Entity)Shared.engineNode.slots[0];
                                System.currentTimeMillis();
                                scene.beginFrame();
                                scene.setFrozen(false);
                                TimelineUtils.getCache().setSound(soundWasOn);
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
                if (startPending && ((Displayable)Shared.engine).isShown())
                {
                    startPending = false;
                    startApp();
                }
                continue;
            }

            System.currentTimeMillis();

            synchronized (Shared.lock)
            {
                GameCanvas activeCanvas = Shared.engine;

                int gameTime;
                if (pauseTimestamp == -1)
                {
                    gameTime = (int)System.currentTimeMillis() - elapsedMillis;
                }
                else
                {
                    gameTime = pauseTimestamp - elapsedMillis;
                }

                Entity sceneRoot = Shared.getRootNode();
                int deltaMs = gameTime - activeCanvas.frameCounter;
                int loopGuard = sceneRoot.timers[1];
                int elapsed = sceneRoot.timers[0];
                int threshold = Integer.MAX_VALUE;
                if (loopGuard != 0)
                {
                    // timers[0] accumulates elapsed time while timers[1] is set
                    if (elapsed == threshold)
                    {
                        elapsed = -350;
                    }
                    else
                    {
                        elapsed += deltaMs;
                        if (elapsed > 150)
                        {
                            Entity loopNode = (Entity)sceneRoot.slots[4];
                            loopNode.shiftChild((Entity)sceneRoot.slots[4], -120, sceneRoot.computeSpan(loopGuard));
                            elapsed = 0;
                        }
                    }
                }
                sceneRoot.timers[0] = elapsed;

                Entity tickNode = (Entity)sceneRoot.slots[6];
                tickNode.update(gameTime, deltaMs);
                activeCanvas.frameCounter = gameTime;
                Shared.enabled = true;
            }

            if (quitting)
            {
                return;
            }

            if (Shared.enabled && (Shared.rootNode.timers[2] > 0))
            {
                ((Canvas)Shared.engine).repaint();
                try
                {
                    ((Canvas)Shared.engine).serviceRepaints();
                }
                catch (Exception e) {}
            }

            synchronized (Shared.lock)
            {
                Vector jobQueue = (Vector)Shared.engineNode.slots[4];
                while (true)
                {
                    if (!(!jobQueue.isEmpty()))
                    {
                        break;
                    }
                    Entity job = (Entity)jobQueue.elementAt(0);
                    job.tickOnce();
                    if (!job.isDone())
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
        if (paused || suspended)
        {
            if (type != 4){
            	return;
            }
        }
        if (shuttingDown)
        {
            return;
        }

        switch (type)
        {
            case 0:
            case 1:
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
                paused = true;
                soundWasOn = TimelineUtils.getCache().isSoundOn();
                TimelineUtils.getCache().setSound(true);
                Shared.getCachedNode().flush();
                synchronized (eventQueue)
                {
                    eventCount = 0;
                }
                break;
            case 4:
                TimelineUtils.getCache().setSound(false);
                shuttingDown = true;
                break;
        }

        boolean accepted = true;
        synchronized (eventQueue)
        {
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
        }

        if (accepted)
        {
            lastEventType = type;
            long packed = (long)type << 32;
            packed |= ((long)arg) & 0xFFFFFFFFL;
            eventQueue[eventCount++] = packed;
        }
    }

    public final int getMoreGamesMode()
    {
        int resultCode = 0;
        String implValue = getAppProperty("MoreGames-Impl");
        if (implValue != null)
        {
            String normalized = implValue.toLowerCase();
            if (normalized.equals("static") || normalized.equals("wap") || normalized.equals("wapstatic"))
            {
                resultCode = 1;
                if (!normalized.equals("static"))
                {
                    String wapUri = getAppProperty("MoreGames-WAP-URI");
                    if (normalized.equals("wap"))
                    {
                        resultCode = 2;
                        if ((wapUri == null) || wapUri.trim().equals(""))
                        {
                            resultCode = 0;
                        }
                    }
                    if (normalized.equals("wapstatic"))
                    {
                        resultCode = 3;
                        if ((wapUri == null) || wapUri.trim().equals(""))
                        {
                            resultCode = 1;
                        }
                    }
                }
            }
        }
        return resultCode;
    }

    public final void exitApp()
    {
        quitting = true;
        Entity appNode = Shared.cursorNode;
        if ((byte)appNode.typeCode == 32)
        {
            appNode.release();
        }
        TimelineUtils.getCache().shutdown();
        System.gc();
        if (openMoreGames)
        {
            try
            {
                platformRequest(moreGamesUrl);
            }
            catch (Exception e) {}
        }
        notifyDestroyed();
    }

    public final String getLanguageCode(byte[] languages, int count)
    {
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
                    codes[idx] = "jp";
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
                forcedLocale = "menu";
            }
            resolved = forcedLocale;
        }
        return resolved;
    }

    public final String detectLocale(String[] languages)
    {
        String locale = System.getProperty("microedition.locale");
        if (locale == null)
        {
            return "fail";
        }

        int chineseCount = 0;
        for (int idx = 0; idx < languages.length; idx++)
        {
            System.out.println(languages[idx]);
            if (languages[idx].equals("sc") || languages[idx].equals("tc"))
            {
                chineseCount++;
            }
        }

        if ((chineseCount > 1) && locale.equals("zh-CN"))
        {
            return "sc";
        }
        if ((chineseCount > 1) && locale.equals("zh-HK"))
        {
            return "tc";
        }
        return locale.substring(0, 2);
    }

    public final void launch()
    {
        if ((gameThread == null) && canStart)
        {
            gameThread = new Thread(this);

            Shared.engineNode = new Entity(54);
            Shared.engineNode.slots[1] = (Object) this;

            Shared.rootNode = null;
            Shared.rootNode =  new Entity(new int[] {320, 240, 16}, 11);
            Shared.cursorNode = new Entity(32);

            gameThread.start();
            return;
        }

        if (paused || suspended)
        {
            enqueueEvent(-1, 4);
        }
    }
}
