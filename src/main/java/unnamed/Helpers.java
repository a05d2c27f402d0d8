/*
 * Static routines whose state lives in AppState instead of fields: the random generator advances
 * AppState.root.values[0], the ancestor test walks AppState.parentTable, the lock coordinates
 * threads through AppState's busy, ticket and holdCount arrays, and packRow writes the row tables
 * AppState.readRow decodes. Screen changes go through the session widget, where pushScreen can
 * link a new top screen before sending event -118. acquireLock and releaseLock must pair up on one
 * thread, since the hold count is per thread.
 */
package unnamed;

public final class Helpers {

    /**
     * Linear congruential step; bits 16..30 give 0..32767, reduced modulo the range size, so min
     * 1, max 6 yields 1 + r % 6. Equal bounds return without advancing the seed.
     */
    public static short randomInRange(short min, short max) {
        if (max == min) return min;
        int[] seeds = AppState.root.values;
        int seed = seeds[0] * 214013 + 2531011;
        seeds[0] = seed;
        return (short) (min + ((seed >> 16) & 0x7FFF) % (max - min + 1));
    }

    public static String toJavaString(ShortString shortStr) {
        char[] result = new char[Engine.stringLength(shortStr.chars)];
        for (int i = 0; i < Engine.stringLength(shortStr.chars); i++) {
            result[i] = (char) shortStr.chars[i];
        }

        return new String(result);
    }

    /**
     * Digits '0'..'9' (48..57) become 7..16, so '3' gives 10; any code not listed gives 0.
     */
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -9997 -> { return 6; }
            case -9996 -> { return 5; }
        }
        return switch (keyCode) {
            case 6 -> 2;
            case 42 -> 17;
            case 35 -> 18;
            case 2 -> 3;
            case 1 -> 1;
            case 5 -> 4;
            case 8 -> 5;
            case 99999 -> 21;
            default -> (keyCode < 48 || keyCode > 57) ? 0 : keyCode - 48 + 7;
        };
    }

    /**
     * Writes each char high byte first, with no length or byte-order mark; dst needs 2 *
     * s.length() bytes from idx, and the index after the last one is returned.
     */
    public static int writeUtf16(String s, byte[] dst, int idx) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            int ch = s.charAt(i);
            dst[idx++] = (byte) (ch >>> 8);
            dst[idx++] = (byte) (ch & 0xFF);
        }
        return idx;
    }

    public static ShortString toShortString(short c) {
        short[] chars = new short[2];
        chars[0] = c;
        chars[1] = 0;
        return new ShortString(chars);
    }

    /**
     * Climbs parents from a until reaching b (true, at once if a == b) or -1 (false); a cycle in
     * the table would never end the loop.
     */
    public static boolean isDescendantOf(byte a, byte b) {
        for (byte[] tbl = AppState.parentTable; a != b; a = tbl[a]) {
            if (a == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The ticket is cleared, letting waiting threads in, only when the last nested hold is
     * released.
     */
    public static void releaseLock() {
        int idx = Engine.threadIndex(Thread.currentThread());
        int[] hc = AppState.holdCount;
        if (--hc[idx] <= 0) {
            AppState.ticket[idx] = 0;
        }
    }

    /**
     * Finds the last of seg[0] ascending starts (from seg[7]) not above ofs. seg[6] caches the
     * last answer, and the cached segment and the one after it are tried first. An ofs before the
     * first start resets the cache and retries at seg[5] if nonzero, else returns -1.
     */
    public static int findSegment(int ofs, short[] seg) {
        if (seg[6] != -1) {
            short idx = seg[6];
            short next = idx < seg[0] - 1 ? (short) (idx + 1) : 0;
            if (seg[7 + idx] <= ofs && (next == 0 || seg[7 + next] > ofs)) {
                return idx;
            }
            short nextOfNext = next < seg[0] - 1 ? (short) (next + 1) : 0;
            if (seg[7 + next] <= ofs && (nextOfNext == 0 || seg[7 + nextOfNext] > ofs)) {
                seg[6] = next;
                return next;
            }
        }
        int cnt = seg[0];
        int lo = 0;
        int hi = cnt - 1;
        int mid = cnt >> 1;

        // Example with starts {0,10,20,30} and ofs 25: mid 2 (20 < 25) sets lo 2 and mid 3; 30 >
        // 25 sets hi 2, so index 2 is returned.
        while (true) {
            if (hi == lo) {
                if (lo == 0 && seg[7] > ofs) {
                    seg[6] = -1;
                    return seg[5] != 0 ? findSegment(seg[5], seg) : -1;
                }

                seg[6] = (short) lo;
                return lo;
            }

            short val = seg[7 + mid];
            if (val < ofs) {
                lo = mid;
                int step = (hi - mid) >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
            } else {
                if (val <= ofs) {
                    break;
                }

                hi = mid - 1;
                mid = hi - ((hi - lo) >> 1);
            }
        }

        seg[6] = (short) mid;
        return mid;
    }

    public static final void packRow(int rowIdx, short start, int[] tempRow, short[] lut) {
        lut[7 + rowIdx] = start;

        for (int c = 0; c < lut[1]; c++) {
            // With lut[3] = -4 each value shifts right by 4; Java masks shift counts to five bits,
            // so lut[3] = 4 shifts by 28.
            tempRow[c] >>= -lut[3];
        }

        int dataBase = 7 + lut[0];
        short valueSize = lut[2];
        int pos = rowIdx * (valueSize * lut[1]);

        if (valueSize > 1) {
            pos = (pos >> 1) + dataBase;
        }

        for (int c = 0; c < lut[1]; c++) {
            int sample = tempRow[c];
            if (valueSize == 4) {
                lut[pos++] = (short) (sample >> 16);
                lut[pos] = (short) sample;
            } else if (valueSize == 2) {
                lut[pos] = (short) sample;
            } else {
                int idx = dataBase + (pos >> 1);
                // Keeps the other byte of the short: an even offset writes the high byte and an
                // odd one the low byte, matching readRow.
                lut[idx] = (short) ((lut[idx] & (255 << ((pos & 1) << 3))) | ((sample & 255) << ((~pos & 1) << 3)));
            }
            pos++;
        }
    }

    /**
     * Only the first hold takes a ticket, one above the highest outstanding; nested calls just
     * raise holdCount.
     */
    public static void acquireLock() {
        int idx = Engine.threadIndex(Thread.currentThread());

        if (AppState.holdCount[idx] <= 0) {
            AppState.busy[idx] = true;

            int nextTicket = 0;
            int i = 3;
            while (--i >= 0) {
                if (AppState.ticket[i] > nextTicket) {
                    nextTicket = AppState.ticket[i];
                }
            }

            AppState.ticket[idx] = nextTicket + 1;
            AppState.busy[idx] = false;

            for (i = 0; i < 3; i++) {
                while (AppState.busy[i]) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ignored) {
                    }
                }

                // Waits while slot i holds a smaller ticket, or an equal one with a lower index,
                // so ties break by slot; a slot never waits on itself.
                while (AppState.ticket[i] > 0
                        && (AppState.ticket[i] < AppState.ticket[idx]
                        || (AppState.ticket[i] == AppState.ticket[idx] && i < idx))) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        AppState.holdCount[idx]++;
    }

    /**
     * Only param -2 makes node the new top, linked through links[4] to the previous top. node then
     * gets event -118 with the top screen as target.
     */
    public static void pushScreen(byte type, Widget node, int param) {
        Widget session = Engine.session();

        if (param == -2) {
            node.links[4] = (Widget) session.links[5];
            session.links[5] = node;
        }

        session.eventData[1] = type;
        Engine.session().update(session);
        node.handleEvent((Widget) session.links[5], -118, param);
    }

    /**
     * Needs each of values[1] children to hold a WrappedText as item 0; no children gives 0.
     */
    public static int maxChildWidth(Widget enclosing) {
        int max = 0;

        for (int i = 0; i < enclosing.values[1]; i++) {
            WrappedText child = (WrappedText) enclosing.childAt(i).itemAt(0);
            int w = child.font.textWidth(child.text);
            if (w > max) {
                max = w;
            }
        }

        return max;
    }
}
