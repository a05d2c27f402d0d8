/**
 * Runs a pool of 165 timed, moving image particles held in voices, plus a six-slot repeating event
 * queue, and marks screen rectangles dirty as they move. spawnVoices fills a ring of slots with
 * particles that have random velocities. onChange, unless muted, counts down delays, then moves
 * live particles in fixed 30 ms steps with damping and gravity, advances their frames and frees
 * expired ones. It then advances the queued events, and type 1 events spawn one or two particles.
 * nextVoice, activeVoiceCount, tickAccumulator and the clip fields are shared across these
 * methods.
 */
public final class SoundEngine extends Widget {

    public final void resetVoices(){
	   // A type of -1 marks a slot as free, and spawnVoices and onChange test for that value.
	   for(int i = 0; i < 165; i++)   
	      voices[i].init(-1, 0x7fff, null);
	   // Spawning restarts at slot 0 with no particles counted as active.
	   nextVoice = 0;
	   activeVoiceCount = 0;
	}

    public final void playEffect(int x, int y, int delay, int count){
		// In game mode 3 the count is forced to 0, so spawnVoices spawns no voices.
		if(((BejeweledScreen) GameBoard.context.renderer).currentGame._mode == 3)
            count = 0;
        // Direction 2 makes directionSign random on both axes; speeds are drawn from 0..72 before
        // the sign is applied.
        spawnVoices(1, x, y, 2, count, 0, 72, delay + 231);
	}
    
    /**
     * Spawns `count` voices into a ring of 165 slots. When the ring is full, the oldest slot
     * is overwritten.
     */
    public final void spawnVoices(int group, int x, int y, int direction, int count, int minSpeed, int maxSpeed, int delay) {
        for(int cnt = 0; cnt < count; cnt++) {
            // Each axis gets its own random speed from the same range.
            int speedX = GameBoard.randomRange((short)minSpeed, (short)maxSpeed);
            int speedY = GameBoard.randomRange((short)minSpeed, (short)maxSpeed);
            speedX *= directionSign(direction, false);
            speedY *= directionSign(direction, true);
            // The wrap happens before the slot is used, which keeps nextVoice within 0..164.
            if(nextVoice >= 165)
                nextVoice = 0;
            // Filling a free slot adds to the active count; overwriting a busy slot keeps the
            // count and marks the old particle's area dirty.
            if(voices[nextVoice].type == -1)
                activeVoiceCount++;
            else
            {
                clipX = voices[nextVoice].x;
                clipY = voices[nextVoice].y;
                clipWidth = voices[nextVoice].size;
                clipHeight = voices[nextVoice].size;
                GameBoard.graphics.addDirtyRect(clipX, clipY, clipWidth, clipHeight);
            }
            // Group 3 shares image 1. With two images, group must be 0, 1 or 3.
            int idx = group;
            if(idx == 3)
                idx = 1;
            voices[nextVoice].init(group, delay, images[idx]);
            // Centres the particle on the given point, so size 16 at x 100 gives x 92.
            voices[nextVoice].x = (short)(x - (voices[nextVoice].size >> 1));
            voices[nextVoice].y = (short)(y - (voices[nextVoice].size >> 1));
            Voice voice = voices[nextVoice];
            // The random speed is added to whatever velocity init gave the slot.
            voice.velX += speedX;
            voice.velY += speedY;
            if(voices[nextVoice].dampSteps != 0)
            {
                // Spreads the cancellation of the velocity over dampSteps steps; velX 40 with
                // dampSteps 8 gives dampX -5, so after 8 steps the horizontal velocity is 0.
                voices[nextVoice].dampX = -voices[nextVoice].velX / voices[nextVoice].dampSteps;
                voices[nextVoice].dampY = -voices[nextVoice].velY / voices[nextVoice].dampSteps;
            }
            nextVoice++;
        }
    }

    /**
     * For x: directions 0, 2 and 4 are random, 1 gives -1, others +1. For y: directions 1, 2 and 3
     * are random, 0 gives -1, others +1.
     */
    private static int directionSign(int direction, boolean yAxis) {
        if(direction != 2 && (!yAxis || direction != 1 && direction != 3) && (yAxis || direction != 4 && direction != 0)) {
            if(direction == 0 || direction == 1)
                return -1;
        } else
        if(GameBoard.randomRange((short)0, (short)1) == 0)
            return -1;
        return 1;
    }

    /**
     * Six slots of five ints each: type, x, y, interval, timer. A seventh call wraps to slot 0 and
     * invalidates the whole 320x240 area. The timer starts equal to the interval, so the first
     * firing comes on the next onChange with positive delta.
     */
    public final void queueEvent(int type, int x, int y, int interval) {
        if(eventCount >= 6)
        {
            eventCount = 0;
            clipX = 0;
            clipY = 0;
            clipWidth = 320;
            clipHeight = 240;
            GameBoard.graphics.addDirtyRect(clipX, clipY, clipWidth, clipHeight);
        }
        int nextIdx = eventCount * 5;
        // A type of 0 marks an empty slot, so only filling an empty slot raises pendingEvents.
        if(eventQueue[nextIdx] == 0)
            pendingEvents++;
        eventQueue[nextIdx++] = type;
        eventQueue[nextIdx++] = x;
        eventQueue[nextIdx++] = y;
        eventQueue[nextIdx++] = interval;
        eventQueue[nextIdx] = interval;
        eventCount++;
    }

    public final void onChange(int time, int delta) {
        // While muted, nothing advances: not the accumulator, the particles or the events.
        if(muted) return;
        tickAccumulator += delta;
        boolean skip = false;
        // Only more than 30 ms triggers catch-up steps; 75 gives 2 steps and leaves 15, while
        // exactly 30 gives none.
        if(tickAccumulator > 30)
            skip = true;
        if(activeVoiceCount > 0) {
            int steps = 0;
            if(skip)
                steps = tickAccumulator / 30;
            for(int idx = 0; idx < 165; idx++)
                if(voices[idx].type != -1) {
                    // The old position is marked dirty before the particle moves.
                    clipX = voices[idx].x;
                    clipY = voices[idx].y;
                    clipWidth = voices[idx].size;
                    clipHeight = voices[idx].size;
                    GameBoard.graphics.addDirtyRect(clipX, clipY, clipWidth, clipHeight);
                    Voice voice = voices[idx];

                    boolean alive;
                    update: {
                        // Delay counts down by the raw delta. On the update where it runs out,
                        // life is not reduced yet and only the alive check runs.
                        if(voice.delay > 0) {
                            voice.delay -= delta;
                            if(voice.delay > 0) {
                                alive = true;
                                break update;
                            }
                        }
                        else if(voice.life > 0) {
                            if(steps > 0)
                                for(int cnt = steps; cnt > 0; cnt--)
                                {
                                    voice.life -= 30;
                                    // Expired during catch-up: removed on the next pass
                                    if(voice.life <= 0) {
                                        alive = true;
                                        break update;
                                    }
                                    // Velocity is in eighths of a pixel per step. x rounds toward
                                    // zero while y shifts arithmetically, so a velocity of -12
                                    // moves x by -1 but y by -2.
                                    int stepX = voice.velX;
                                    if(stepX < 0)
                                        stepX = -(-stepX >> 3);
                                    else
                                        stepX >>= 3;
                                    voice.x += stepX;
                                    voice.y += voice.velY >> 3;
                                    if(voice.dampSteps != 0)
                                    {
                                        voice.dampSteps--;
                                        voice.velX += voice.dampX;
                                        // Gravity is added to the vertical velocity on every step,
                                        // whether or not damping is still running.
                                        voice.velY += voice.dampY + voice.gravity;
                                    } else
                                    {
                                        voice.velY += voice.gravity;
                                    }
                                }

                            else
                                voice.life -= delta;
                            // Once life drops below animStart, animation time grows by 30 per
                            // onChange and wraps to frame 0.
                            if(voice.frame != -1 && voice.life < voice.animStart)
                            {
                                voice.frameTimer += 30;
                                if(voice.frameTimer >= voice.frameDuration)
                                {
                                    voice.frameTimer = 0;
                                    voice.frame++;
                                    if(voice.frame >= voice.frameCount)
                                        voice.frame = 0;
                                }
                            }
                        }
                        // A particle still waiting on its delay skips this line because of the
                        // break, and stays alive.
                        alive = voice.life > 0;
                    }
                    if(!alive) {
                        // The slot is freed and the active count drops by one.
                        voices[idx].init(-1, 0x7fff, null);
                        activeVoiceCount--;
                    } else {
                        // The new position is marked dirty, so both the old and new areas are
                        // redrawn.
                        clipX = voices[idx].x;
                        clipY = voices[idx].y;
                        clipWidth = voices[idx].size;
                        clipHeight = voices[idx].size;
                        GameBoard.graphics.addDirtyRect(clipX, clipY, clipWidth, clipHeight);
                    }
                }

            // Leaves the remainder below 30 ms for the next onChange.
            if(skip) tickAccumulator -= steps * 30;
        }
        // With no voice to move, the backlog is dropped the same way.
        else if(skip) tickAccumulator %= 30;
        if(pendingEvents > 0)
        {
            for(int idx = 0; idx < 6; idx++)
            {
                int nextIdx = idx * 5;
                // Only slots with a non-zero type advance their timers.
                if(eventQueue[nextIdx] != 0)
                {
                    eventQueue[nextIdx + 4] += delta;
                    // The event fires when its timer strictly exceeds its interval, and the timer
                    // then restarts from 0.
                    if(eventQueue[nextIdx + 4] > eventQueue[nextIdx + 3])
                    {
                        eventQueue[nextIdx + 4] = 0;
                        switch(eventQueue[nextIdx])
                        {
                        case 1:
                            // Type 1 spawns one or two group-0 particles at the event's point,
                            // with direction 0 (random x sign, y sign -1), speeds 8 to 15 and
                            // delay 1; other types do nothing.
                            spawnVoices(0, eventQueue[nextIdx + 1], eventQueue[nextIdx + 2], 0, GameBoard.randomRange((short)1, (short)2), 8, 15, 1);
                            break;

                        default:
                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Six events of five ints each: type, x, y, interval and timer.
     */
    public int[] eventQueue;
    public Voice voices[];
    public int eventCount;
    public int pendingEvents;
    public int tickAccumulator;
    public Image2 images[];
    public int nextVoice;
    public int activeVoiceCount;
    public boolean muted;
    /**
     * The clip fields hold the most recent rectangle passed to addDirtyRect.
     */
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;

    public SoundEngine() {
        eventQueue = new int[30];
        // Two images, indexed by group, with group 3 reading image 1.
        images = new Image2[2];
        voices = new Voice[165];
        for(int i = 0; i < 165; i++)
            voices[i] = new Voice();
        // All slots start free, and the event queue starts empty.
        resetVoices();
        resetEvents();
    }

    /**
     * Registers with the screen's raw-delta layer so onChange ticks the voices and events.
     */
    public final void init() {
        ((BejeweledScreen) GameBoard.context.renderer).addListener(this, false);
    }

    public final void resetEvents() {
        eventCount = 0;
        pendingEvents = 0;
        // Zeroing the whole array sets every event type to 0, which marks every slot as empty.
        for(int i = 0; i < 30; i++)
            eventQueue[i] = 0;

    }
}
