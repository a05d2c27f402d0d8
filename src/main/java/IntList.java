/**
 * Growable list of primitive {@code int} values.
 */
public final class IntList {

    /** Underlying primitive storage (never {@code null} after first write). */
    public int[] data = null;

    /** Current number of valid elements. */
    public int size;

    /** Minimum number of slots added when {@link #ensureCapacity(int)} has to grow. */
    public int growStep = 32;

    /**
     * Creates an empty list with no initial capacity.
     */
    public IntList() {
    }

    /**
     * Creates an empty list with a given initial capacity and custom growth step.
     *
     * @param initialCapacity length allocated immediately (may be 0)
     * @param growStep        minimum number of slots added when under-allocated
     */
    public IntList(int initialCapacity, int growStep) {
        this.growStep = growStep;
        // A zero capacity leaves data null until the first append.
        if (initialCapacity != 0) {
            data = new int[initialCapacity];
        }
    }

    //---------------------------------------------------------  core API  --

    /**
     * Appends a value to the tail.
     *
     * @param value the {@code int} to add
     * @return the index of the inserted element
     */
    public final int append(int value) {
        final int newIndex = size;
        ensureCapacity(newIndex + 1);        // O(n) only when grow needed
        data[newIndex] = value;
        size = newIndex + 1;
        return newIndex;
    }

    //---------------------------------------------------------  helper  --

    public final void ensureCapacity(int needed) {
        // A needed value of 0 or less returns without allocating.
        int currentCap = (data == null) ? 0 : data.length;
        if (currentCap >= needed) return;         // fast-path

        int growLength = needed;
        // Grows by at least growStep. With capacity 32 and growStep 32, needing 33 gives 64, while
        // needing 100 gives exactly 100. A growStep of 0 or less grows to exactly what is needed.
        if (needed - currentCap < growStep) growLength = currentCap + growStep;

        int[] grown = new int[growLength];
        // Only the first size elements are copied.
        for (int i = 0; i < size; i++) grown[i] = data[i];
        data = grown;
    }
}
