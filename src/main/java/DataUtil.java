/**
 * Static helpers for screen layers, resource names, byte classification, a CRC-32 checksum and a
 * packed short[] table. The entry helpers treat a layer's slots[0] as an int[] of three ints per
 * entry, and ensureCapacity sizes it in that unit. The table helpers share a layout with
 * GameUtil.writeRow and readRow. In it, data[0] is the row count, data[5] chooses wrapping over
 * clamping, data[6] caches the row findSlot last returned (-1 for none), and data[7 + row] holds
 * each row's key, which findSlot expects in ascending order.
 */
public final class DataUtil {

    /**
     * Maps index 0, 1 and 2 to a resource file name; any other index gives an empty name.
     */
    public static ByteString loadResource(final byte index) {
        final ByteString name = new ByteString(new ByteString());
        switch (index) {
            case 0: {
                name.append(SystemUtil.fromString("app.bin").bytes);
                break;
            }
            case 2: {
                name.append(SystemUtil.fromString("t.bin").bytes);
                break;
            }
            case 1: {
                name.append(SystemUtil.fromString("n.bin").bytes);
                break;
            }
            default:
                break;
        }
        return name;
    }

    public static Layer getPanel() {
        final Layer scr = GameUtil.screen;
        // Creates the type-32 layer in screen slot 3 on the first call; later calls return that
        // same layer.
        if ((Layer) scr.slots[3] == null) {
            final byte type = 32;
            final Layer l = new Layer(type);
            scr.slots[3] = l;
        }
        return (Layer) scr.slots[3];
    }

    public static int getEntryX(final Layer l, final int i) {
        // Entry i starts at i * 3, so entry 2 reads index 6.
        return ((int[]) l.slots[0])[0 + i * 3];
    }

    public static int packPoint(final short x, final short y,
            final byte flags) {
        // x takes bits 18 and up, y bits 4 to 17 and flags bits 0 to 3, so x=3, y=5, flags=1 gives
        // 786432 + 80 + 1 = 786513. GameUtil.unpackPoint reads back 14 bits of each coordinate.
        return (x << 18) | (y << 4) | flags;
    }

    public static void readBytes3(final Layer l,
            final short[] arr) {
        arr[0] = (short) (l.readUnsignedByte() & 255);
        arr[1] = (short) (l.readUnsignedByte() & 255);
        arr[2] = (short) (l.readUnsignedByte() & 255);
    }

    public static void ensureCapacity(final Layer l,
            final int size) {
        // Capacity only grows: with 12 ints held and size 5 the need is 15, so 15 is allocated and
        // recorded in info[1].
        final int curCap = ((int[]) l.slots[0] == null) ? 0
                : ((int[]) l.slots[0]).length;
        final int reqCap = size * 3;
        final int cap = (curCap > reqCap) ? curCap : reqCap;
        l.allocate(cap);
        l.info[1] = cap;
    }

    public static long crc32(final byte[] arr, final int off, final int len) {
        // The lookup table for the reflected CRC-32 polynomial 0xEDB88320 is rebuilt on every
        // call.
        final long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1L) != 0L) {

                    crc = crc >> 1 ^ 0xedb88320L;
                } else {
                    crc >>= 1;
                }
            }
            table[i] = crc;
        }

        long crc = 4294967295L;
        for (int i = off; i < off + len; i++) {
            // Only the low byte is kept, so the sign extension of negative bytes has no effect.
            // Because crc stays below 2^32 in a long, >> 8 acts as an unsigned shift.
            final int index = (int) (crc ^ arr[i]) & 255;
            crc = table[index] ^ crc >> 8;
        }

        return crc ^ 4294967295L;
    }

    /**
     * Steps cur and target forward one layer per call until they are the same layer. A negative
     * offset moves only cur and a positive one only target, counting toward zero, after which both
     * move together. Each cur left on a non-positive step is unlinked on the way down. Each
     * skipped target is relinked as the recursion unwinds, so the deepest one is relinked first.
     */
    public static void shiftLayer(final Layer cur,
            Layer target,
            final int offset) {
        if (cur == target) {
            return;
        }
        int steps = offset;
        Layer cur2 = cur;

        Layer savedTarget = null;
        if (offset <= 0) {
            cur2.setLinked(false);
            cur2 = cur2.getNext();
            ++steps;
            // If cur has just reached target, target is marked linked before the next call returns
            // on equality.
            if (cur2 == target) {
                target.setLinked(true);
            }
        }
        if (offset >= 0) {
            savedTarget = target;
            target = target.getNext();
            --steps;
        }
        shiftLayer(cur2, target, steps);
        if (savedTarget != null) {
            savedTarget.setLinked(true);
        }
    }

    public static short[] copyPair(final short[] src) {
        return new short[] {
            src[0], src[1]
        };
    }

    /**
     * Classifies a character byte as follows: 0, space, tab, 29 and byte -83 (173 unsigned) give
     * 14; line breaks give 30; 31 gives 32; digits give 1156; ASCII letters and bytes 192 to 255
     * give 644; all other bytes give 2180.
     */
    public static int charFlags(final byte ch) {
        final int u = ch & 255;

        int flags;
        if (ch == 0) {
            flags = 14;
        } else if (ch == 32 || ch == 29 || ch == -83 || ch == 9) {
            flags = 14;
        } else if (ch == 13 || ch == 10 || ch == 13) {
            flags = 30;
        } else if (ch == 31) {
            flags = 32;
        } else if (ch == 13) {
            flags = 30;
        } else if (u <= 47) {
            flags = 2180;
        } else if (u <= 57) {
            flags = 1156;
        } else if (u <= 64) {
            flags = 2180;
        } else if (u <= 90) {
            flags = 644;
        } else if (u <= 96) {
            flags = 2180;
        } else if (u <= 122) {
            flags = 644;
        } else if (u <= 191) {
            flags = 2180;
        } else if (u <= 255) {
            flags = 644;
        } else {
            flags = 2180;
        }

        return flags;
    }

    /**
     * Writes each char as two big-endian bytes with no terminator and returns the index after the
     * last byte. For example, "A" at offset 4 writes 0x00, 0x41 and returns 6, and dst needs 2 *
     * s.length() bytes from offset.
     */
    public static int writeUtf16(final String s, final byte[] dst,
            final int offset) {
        int pos = offset;
        for (int slen = s.length(), i = 0; i < slen; ++i) {
            final char ch = s.charAt(i);
            dst[pos++] = (byte) (ch >>> 8);
            dst[pos++] = (byte) (ch & '\u00ff');
        }
        return pos;
    }

    /**
     * Out-of-range rows wrap when data[5] is set and clamp otherwise: with 4 rows, -1 becomes 3 or
     * 0, and 4 becomes 0 or 3.
     */
    public static int wrapIndex(final int index, final short[] data) {
        short rowCount = data[0];

        int idx = index;
        if (idx < 0) {
            idx = ((data[5] != 0) ? (rowCount - 1) : 0);
        } else if (idx >= rowCount) {
            idx = ((data[5] != 0) ? 0 : (rowCount - 1));
        }
        return idx;
    }

    /**
     * Finds the row whose key (data[7 + row]) is the last one not above target.
     * Tries the cached row in data[6] and its successor first, then binary search.
     */
    public static int findSlot(final int target, final short[] data) {
        if (data[6] != -1) {

            final short cached = data[6];

            // Row after cached, wrapping to 0 after the last row.
            final short next = (short) ((cached < data[0] - 1) ? (cached + 1) : 0);

            final short nextOnNext = (short) (
                    (next < data[0] - 1) ? (next + 1) : 0);

            // next == 0 means cached is the last row, which has no upper bound.
            if (data[7 + cached] <= target && (next == 0
                    || data[7 + next] > target)) {
                return cached;
            }

            if (data[7 + next] <= target && (nextOnNext == 0
                    || data[7 + nextOnNext] > target)) {
                data[6] = next;
                return next;
            }
        }

        // With keys 10, 20, 30, 40, target 25 and no cache, mid 2 holds 30, so hi becomes 1 and
        // mid becomes 1. Then 20 is below 25, so lo becomes 1 and the loop ends with row 1 cached
        // and returned.
        int mid = data[0] >> 1;
        int hi = data[0] - 1;
        int lo = 0;

        while (hi != lo) {
            final short key = data[7 + mid];

            if (key < target) {
                lo = mid;
                int dist = hi - mid >> 1;
                // Steps at least one, so lo always moves when key < target.
                if (dist <= 0) {
                    dist = 1;
                }
                mid += dist;
                continue;
            }
            // An exact key match returns at once and is cached.
            if (key <= target) {
                data[6] = (short) mid;
                return mid;
            }
            // The key is above target, so rows from mid up are excluded and mid is recomputed
            // between lo and the new hi.
            hi = mid - 1;
            mid = hi - (hi - lo >> 1);
        }

        // target lies before the first key, so the cache is cleared. When data[5] is set, the
        // lookup retries at data[5], and the != target test stops that retry from repeating
        // forever.
        if (lo == 0 && data[7] > target) {
            data[6] = -1;
            if (data[5] != 0 && data[5] != target) {
                return findSlot(data[5], data);
            }
            return -1;
        }
        data[6] = (short) lo;
        return lo;
    }

}
