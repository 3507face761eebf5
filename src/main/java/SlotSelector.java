/**
 * Tracks size slots, some marked occupied, with a cursor that moves only over free slots and a
 * window of free slots shown from top. setOccupied and setCursor take indices offset by base and
 * subtract it, while the other methods use zero-based indices. countFreeBefore, indexOfFree and
 * countFreeRange convert between slot indices and positions among the free slots, and move uses
 * them to shift top so the cursor stays in view.
 */
public class SlotSelector {

    public int size;
    public int top;
    /**
     * Number of free slots shown at once. When it equals size, top never changes.
     */
    public int window;
    public int cursor;
    public int anchor;
    public boolean[] occupied;
    public int reserved;
    public int base;

    public SlotSelector(int size, int base) {
        this.size = size;
        this.base = base;
        cursor = 0;
        top = 0;
        window = this.size;
        occupied = new boolean[this.size];

        for (int i = 0; i < this.size; i++) {
            occupied[i] = false;
        }
    }

    public final void setOccupied(int index, boolean value) {
        occupied[index - base] = value;
    }

    public final void setCursor(int value) {
        cursor = value - base;
    }

    /**
     * Counts free slots in [0, index), so index must be between 0 and size.
     */
    public int countFreeBefore(int index) {
        int freeCount = 0;
        int loop = 0;

        while (loop != index) {
            if (!occupied[loop++]) {
                freeCount++;
            }
        }

        return freeCount;
    }

    /**
     * Returns the index just past the freeIndex-th free slot, so with slots free, occupied, free,
     * indexOfFree(2) is 3. freeIndex must not exceed the number of free slots.
     */
    public int indexOfFree(int freeIndex) {
        int freeCount = 0;
        int loop = 0;

        while (freeCount != freeIndex) {
            if (!occupied[loop++]) {
                freeCount++;
            }
        }

        return loop;
    }

    public int countFreeRange(int start, int end) {
        int freeCount = 0;

        for (int index = start; index < end + 1; index++) {
            if (!occupied[index]) {
                freeCount++;
            }
        }

        return freeCount;
    }

    public int countUsed() {
        return size - countFreeRange(0, size - 1);
    }

    /**
     * When every slot is occupied, top and cursor stay at 0.
     */
    public void resetTop() {
        top = 0;

        if (countUsed() != size) {
            while (occupied[top]) {
                top++;
            }
        }

        cursor = top;
    }

    public void move(boolean reverse) {
        // Returning here keeps the skip loop from running forever when no slot is free.
        if (countUsed() == size) {
            return;
        }

        int incr = 1;
        if (reverse) {
            incr = -1;
        }

        // Step with wrap-around, skipping occupied slots
        do {
            cursor += incr;
            if (cursor >= size) {
                cursor = 0;
            }

            if (cursor < 0) {
                cursor = size - 1;
            }
        } while (occupied[cursor]);

        // Keep the cursor inside the visible window
        if (window != size) {
            int loop = countFreeBefore(cursor);
            int index = countFreeBefore(top);
            int value;
            if (loop - 1 < index) {
                if (loop != 0) {
                    value = loop - 1;
                } else {
                    value = 0;
                }
            } else {
                value = index;
            }

            if (value + window < loop + 2) {
                value = loop - window + 2;
                index = countFreeRange(0, size - 1);
                if (value + window > index) {
                    value = index - window;
                }
            }

            top = indexOfFree(value);
        }
    }
}
