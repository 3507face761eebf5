// tablica -> do wyboru miejsca na twojej tablicy

public final class CircularSlots {

  public int size;
  public int offset;
  public int cursor;
  public int windowSize;
  public int current;
  /**
   * Free or taken flag per slot, indexed from 0. setTaken subtracts offset, so callers pass slot
   * numbers shifted by offset.
   */
  public boolean[] taken;
  public int spare;
  public int spareCount;

  /**
   * All slots start free. windowSize starts equal to size, so advance skips its window scrolling
   * until windowSize is set smaller.
   */
  public CircularSlots(int s, int o) {
    size = s;
    offset = o;
    current = 0;
    cursor = 0;
    windowSize = size;
    taken = new boolean[size];
    for (int i = 0; i < size; i++) {
      taken[i] = false;
    }
  }

  public final void setTaken(int slot, boolean value) {
    taken[slot - offset] = value;
  }

  public final void setBaseIndex(int i) {
    current = i - offset;
  }

  /**
   * Counts free slots below index stop, which gives the rank of slot stop among the free slots.
   * stop must not exceed size.
   */
  public final int countFree(int stop) {
    int counter = 0;
    int i = 0;

    while (i != stop) {
      if (!taken[i++]) {
        counter++;
      }
    }
    return counter;
  }

  /**
   * Returns the index one past the n-th free slot, and 0 for n of 0. For example, with slot 0
   * taken and slots 1 and 2 free, n of 1 returns 2.
   */
  public final int nthFreeIndex(int n) {
    int counter = 0;
    int i = 0;

    while (counter != n) {
      if (!taken[i++]) {
        counter++;
      }
    }
    return i;
  }

  public final int countFreeRange(int startIndex, int endIndex) {
    int counter = 0;
    for (int i = startIndex; i < (endIndex + 1); i++) {
      if (!taken[i]) {
        counter++;
      }
    }
    return counter;
  }

  public final int countTaken() {
    return size - countFreeRange(0, size - 1);
  }

  public final void resetCursor() {
    cursor = 0;
    if (countTaken() == size) {
      current = cursor;
      return;
    } else {
      while (taken[cursor]) {
        cursor++;
      }
      current = cursor;
    }
  }

  public final void advance(boolean backwards) {
    // If every slot were taken, the search loop below would never end.
    if (countTaken() == size) {
      return;
    }
    int increment = 1;

    if (backwards) {
      increment = -1;
    }
    // Steps with wrap-around until a free slot is found. If current is the only free slot, it
    // comes back to itself.
    do {
      current += increment;

      if (current >= size) {
        current = 0;
      }
      if (current < 0) {
        current = size - 1;
      }
    } while (taken[current]);

    if (windowSize != size) {
      int curID = countFree(current);
      int curCursorID = countFree(cursor);
      int cursorPos;

      // Keeps the window start at most one free slot before current. For example, with windowSize
      // 3, current rank 5 and cursor rank 1, start stays 1, then 1+3 < 7 moves it to 4.
      if ((curID - 1) < curCursorID) {
        if (curID != 0) {
          cursorPos = (curID - 1);
        } else {
          cursorPos = 0;
        }
      } else {
        cursorPos = curCursorID;
      }
      if ((cursorPos + windowSize) < (curID + 2)) {
        cursorPos = (curID - windowSize) + 2;
        int free = countFreeRange(0, size - 1);
        if ((cursorPos + windowSize) > free) {
          cursorPos = free - windowSize;
        }
      }
      cursor = nthFreeIndex(cursorPos);
    }
  }
}
