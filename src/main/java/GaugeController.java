/**
 * Manages the animated gauge display.
 */
public final class GaugeController {

    /**
     * Cleared by configure; nothing in this class sets it to true.
     */
    public boolean finished;

    /** Animation state constants. */
    static final int STATE_ACTIVE  = 0;
    /**
     * update picks STATE_FULL when value has reached maxValue, or when ticks has reached maxValue
     * and the empty-gauge case below does not apply.
     */
    static final int STATE_FULL    = 1;
    /**
     * STATE_BAD means value is at or below zero outside CONTINUOUSLY mode while ticks is still
     * below maxValue.
     */
    static final int STATE_BAD     = 2;
    /**
     * STATE_DONE is the same empty case as STATE_BAD, but with ticks already at or past maxValue.
     */
    static final int STATE_DONE    = 3;

    /** Gauge modes. */
    static final int CONTINUOUSLY = 1;
    /**
     * advance never drains a CONTINUOUSLY gauge, and update never locks or recolours it; CMPTIME
     * starts half full and drains by time, while TIMEONLY also counts ticks.
     */
    static final int CMPTIME      = 2;
    static final int TIMEONLY     = 3;

    /**
     * Recomputed from value, ticks and gaugeMode on every update call.
     */
    public int state = STATE_ACTIVE;

    /** Set once the highlight effect has been shown. */
    public boolean animating;

    /** Total time passed to advance. */
    public int elapsed;

    /** Gauge value at which the gauge is full. */
    public int maxValue;

    /** Base gauge value. */
    public int baseValue;

    /** Current gauge value. */
    public int value;

    /** Set once the gauge reaches a final state; further updates are then ignored. */
    public boolean locked;

    /**
     * configure clears it and then uses it to show or hide top and left, so both start hidden.
     */
    public boolean activated;

    /** Toggled by the slow-motion cheat, which scales stepIncrement by 7. */
    public boolean slowMotion;

    /** Divisor applied to the amount passed to applyDelta. */
    public int scale;

    /** Frame offsets chosen by the current value. */
    public short[] stateColors;

    /**
     * configure sets -1; TIMEONLY raises it by one per advance step and by each applyDelta change,
     * and update compares it against maxValue.
     */
    public int ticks;

    public Widget3 progress;

    public Widget3 top;
    public Widget3 left;
    public Widget3 center;
    public Widget3 colorBar;
    public Widget3 colorFrame;
    public Widget3 bottom;

    /**
     * Time carried between value steps in advance; configure resets it to 0.
     */
    public int accumulated;

    /** Time that must accumulate before the value drops by one. */
    public int stepIncrement;

    /** Amount added beyond the maximum, consumed first by later decreases. */
    public int overflow;

    /** Total time budget in CMPTIME mode. */
    public int remaining;

    /** Gauge mode: CONTINUOUSLY, CMPTIME or TIMEONLY; -1 until configured. */
    public int gaugeMode;

    /**
     * gaugeMode stays -1 until configure runs, and most methods branch on it, so configure must be
     * called before advance or applyDelta.
     */
    public GaugeController() {
        gaugeMode = -1;
        state = STATE_ACTIVE;

        // Six entries, one per band of six values, read by update while v is below 36.
        stateColors = new short[6];
        stateColors[0] = 5;
        stateColors[1] = 6;
        stateColors[2] = 7;
        stateColors[3] = 8;
        stateColors[4] = 4;
        stateColors[5] = 2;
    }

    /**
     * Apply the current value to the sprite display.
     */
    public final void update() {
        // State is chosen first, then drawing is skipped if the gauge is locked, then the bars are
        // sized, recoloured and the one-time effect is fired.
        boolean showBad = false;
        boolean showComplete = false;
        int v = 0;

        // A full gauge wins over every other case, whatever ticks holds.
        if (value >= maxValue) {
            state = STATE_FULL;
            showComplete = true;
        } else if ((value <= 0) && (gaugeMode != CONTINUOUSLY)) {
            // showBad is false in CMPTIME, so an empty CMPTIME gauge reaches STATE_BAD without the
            // bad particle effect.
            showBad = (gaugeMode != CMPTIME);
            if (ticks >= maxValue) {
                showComplete = true;
                state = STATE_DONE;
            } else {
                state = STATE_BAD;
            }
        } else if (ticks >= maxValue) {
            showComplete = true;
            state = STATE_FULL;
        } else {
            state = STATE_ACTIVE;
        }

        // In a tutorial the state still changes and locks, but no effect is shown.
        if ((((BejeweledScreen) GameBoard.context.renderer).currentGame.tutorial) && (state != STATE_ACTIVE)) {
            showComplete = false;
            showBad = false;
        }

        // Once locked, only an active result is still drawn; any final state leaves the display as
        // it was.
        if ((locked) && (state != STATE_ACTIVE)) {
            return;
        }

        // v is the drawing copy, floored at 0; value itself is capped at twice maxValue, e.g.
        // maxValue 120 and value 300 gives value 240 and, below, v 120.
        v = value;
        if (value < 0) {
            v = 0;
        } else if (value > maxValue << 1) {
            value = maxValue << 1;
        }

        int progressFill = 0;
        // A final state locks CMPTIME and CONTINUOUSLY gauges, but never a TIMEONLY one.
        if (state != STATE_ACTIVE) {
            if (gaugeMode != TIMEONLY) {
                locked = true;
            }
        }

        if (v > maxValue) {
            v = maxValue;
        }

        // The bar is 142 pixels wide at full, e.g. v 60 of 120 gives a fill of 71 and puts center
        // at x 73.
        progressFill = 142 * v / maxValue;
        center.setPosition((short) (progressFill + 1 + 1), (short) 2);
        colorFrame.setSize((short) progressFill, (short) 7);
        bottom.setSize((short) progressFill, (short) 5);

        if ((gaugeMode == CMPTIME) || ((gaugeMode == TIMEONLY) && (!locked))) {
            int colorIdx = 0;
            // Integer division truncates toward zero, so v 0 to 8 uses entry 0, v 20 uses entry 2
            // (value 7) and v 35 uses entry 5; v of 36 or more passes index 0.
            if (v < 36) {
                colorIdx = stateColors[(v - 3) / 6];
            }
            applyFrame(colorIdx);
        }

        // animating is cleared only by configure, so the effect plays at most once per round, and
        // never in TIMEONLY.
        if (!animating) {
            if (((showBad) || (showComplete))) {
                if (gaugeMode != TIMEONLY) {
                    showHighlights(true, showBad, showComplete);
                    animating = true;
                }
            }
        }
    }

    /**
     * The index is added to 37 to pick a short-array object from resource 10, which is then set as
     * the colours of all four rects.
     */
    private void applyFrame(int index) {
        short[] animationColors = (short[]) ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 10, true).getObject(37 + index);
        ((ColorRect) colorFrame).setColor(animationColors);
        ((ColorRect) left).setColor(animationColors);
        ((ColorRect) center).setColor(animationColors);
        ((ColorRect) colorBar).setColor(animationColors);
    }

    /**
     * The three sprites are shown or hidden together; each flag then plays the same particle
     * effect 4 pixels below its sprite's absolute corner.
     */
    public final void showHighlights(boolean visible, boolean bad, boolean complete) {
        colorFrame.setVisibility(visible);
        center.setVisibility(visible);
        colorBar.setVisibility(visible);
        SoundEngine particles = ((BejeweledScreen) GameBoard.context.renderer).particles;
        if (bad) {
            particles.playEffect(colorFrame.getAbsX(), colorFrame.getAbsY() + 4, 0, 9);
        }
        if (complete) {
            particles.playEffect(center.getAbsX(), center.getAbsY() + 4, 0, 9);
        }
    }

    public final void configure(int mode, int level) {
        // The lock is left as it is: a new game sets it around this call, and a new level's
        // round is unlocked once its board is ready (GameBoard.update, PlayScreen.onChange).
        gaugeMode = mode;
        // Everything that update and advance read is reset before update runs below, so the first
        // update starts from a clean active state.
        state = STATE_ACTIVE;
        elapsed = 0;
        overflow = 0;
        animating = false;
        activated = false;
        ticks = -1;
        // applyDelta divides its pixel amount by this in TIMEONLY and CONTINUOUSLY.
        scale = 5;

        if (mode == CMPTIME) {
            // The gauge starts at baseValue 60, half of maxValue 120.
            maxValue = 120;
            baseValue = maxValue >> 1;
            value = baseValue;

            switch (level) {
                case 1:
                    remaining = 155000;
                    break;
                case 2:
                    remaining = 75000;
                    break;
                case 3:
                    remaining = 60000;
                    break;
                case 4:
                    remaining = 50000;
                    break;
                case 5:
                    remaining = 40000;
                    break;
                default:
                    remaining = 30000;
                    break;
            }

            // One step of time per unit of value, e.g. level 1 gives 155000 / 60 = 2583, so the 60
            // starting units drain after about 155000 of advance time.
            stepIncrement = remaining / baseValue;
        } else {
            // With stepIncrement 0, each TIMEONLY advance call whose delta is not negative lowers
            // value by one and raises ticks by one.
            value = 0;
            baseValue = -1;
            stepIncrement = 0;

            switch (level) {
                case 1:
                    maxValue = 100;
                    break;
                case 2:
                    maxValue = 300;
                    break;
                case 3:
                    maxValue = 700;
                    break;
                case 4:
                    maxValue = 1300;
                    break;
                case 5:
                    maxValue = 1900;
                    break;
                case 6:
                    maxValue = 2500;
                    break;
                default:
                    maxValue = 3100;
                    break;
            }

            // These positions are set only outside CMPTIME; in CMPTIME the rects keep their
            // earlier positions.
            colorBar.setPosition((short) 1, (short) 2);
            colorFrame.setPosition((short) 2, (short) 1);
        }

        top.setVisibility(activated);
        left.setVisibility(activated);
        colorFrame.setVisibility(true);
        center.setVisibility(true);
        colorBar.setVisibility(true);
        // update does not recolour a CONTINUOUSLY gauge, so that mode gets a fixed frame 0 here.
        update();

        if (gaugeMode == CONTINUOUSLY) {
            applyFrame(0);
        }

        // Cleared after update so that the time counter starts at zero for the new round.
        finished = false;
        accumulated = 0;
    }

    public final void advance(int delta) {
        // At most one step per call: e.g. stepIncrement 2583, accumulated 2500 and delta 6000
        // lower value once and carry 5917 to the next call.
        if ((gaugeMode != CONTINUOUSLY) && (!locked)) {
            accumulated += delta;
            elapsed += delta;

            if (accumulated >= stepIncrement) {
                accumulated -= stepIncrement;
                value--;
                if (gaugeMode == TIMEONLY) {
                    ticks++;
                }
                update();
            }
        }
    }

    public final void applyDelta(int pixels, boolean forward, int units) {
        int delta = 0;

        // The change is capped so baseValue never exceeds maxValue; any excess is banked in
        // overflow, and later decreases use up overflow before value drops.
        if (gaugeMode == TIMEONLY) {
            delta = pixels / scale;
            delta *= forward ? 1 : -1;
            // E.g. maxValue 100, baseValue 90 and +20 give overflow 10 and delta 10; a later -15
            // leaves overflow at -5, so delta becomes -5 and overflow 0.
            if ((baseValue + delta) > maxValue) {
                overflow += baseValue + delta - maxValue;
                delta = maxValue - baseValue;
            } else if ((overflow > 0) && (delta < 0)) {
                overflow += delta;
                if (overflow < 0) {
                    delta = overflow;
                    overflow = 0;
                } else {
                    delta = 0;
                }
            }
            baseValue += delta;
            value += delta;
            ticks += delta;
        } else if (gaugeMode == CONTINUOUSLY) {
            // The direction flag is ignored here and there is no cap; update then clamps value at
            // twice maxValue.
            value += pixels / scale;
        } else {
            // A locked CMPTIME gauge returns without calling update.
            if ((locked) && (gaugeMode == CMPTIME)) {
                return;
            }
            // Any nonzero pixel amount adds three per unit, e.g. units 4 adds 12, whatever the
            // size or sign of pixels.
            if (pixels != 0) {
                value += units * 3;
            }
        }

        update();
    }
}
