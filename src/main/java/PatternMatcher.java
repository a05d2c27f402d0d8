/**
 * Counts how often a needle occurs in a zero-terminated haystack, scanning from offset + 1. Both
 * byte strings are copied at construction. Back-to-back matches count once unless overlap is set.
 */
public final class PatternMatcher {
    public int offset;
    public boolean overlap;
    public ByteString haystack;
    public ByteString needle;

    private PatternMatcher(ByteString haystack, ByteString needle, boolean overlap) {
        this.haystack = new ByteString(haystack);
        this.needle = new ByteString(needle);
        this.overlap = overlap;
    }

    public final int countMatches() {
        int prevHit = 0;
        int matchCount = 0;
        int haystackLength = GameBoard.cstrLength(this.haystack.data);
        int needleLength = GameBoard.cstrLength(this.needle.data);
        // A zero byte that does not follow a match adds one to the count and ends the scan. A zero
        // byte right after a match is tested as a match start instead.
        for (int pos = 1; pos < haystackLength + 1; pos++) {
            if (this.haystack.data[this.offset + pos] != 0 || prevHit != 0) {
                // An empty needle matches nowhere, as in PurchaseInfo.splitList.
                if (needleLength > 0 && matchesAt(this.haystack.data, this.offset + pos, needleLength)) {
                    // For a run of adjacent matches, only the first is counted when overlap is
                    // false.
                    if (prevHit == 0 || this.overlap) {
                        matchCount++;
                    }
                    prevHit = 1;
                    // Jumps past the match, so matches never share bytes even when overlap is set.
                    pos += needleLength - 1;
                } else {
                    prevHit = 0;
                }
            } else {
                matchCount++;
                break;
            }
        }
        return matchCount;
    }

    /**
     * Compares length bytes of the needle with data from start onward and stops at the first
     * difference.
     */
    public final boolean matchesAt(byte[] data, int start, int length) {
        byte[] pattern = this.needle.data;
        int k = 0;
        while (k < length) {
            if (data[k + start] == pattern[k]) {
                k++;
            } else {
                return false;
            }
        }
        return true;
    }

    public PatternMatcher(ByteString haystack, ByteString needle) {
        this(haystack, needle, false);
    }
}
