package d3;

import java.util.Arrays;

/**
 * Bit n of set marks slot n of values as set. Unset slots read 0 through get(), and the four
 * named getters fall back to their defaults.
 */
public final class Settings {
    private int set;
    private final int[] values = new int[10];

    int get(int slot) {
        return values[slot];
    }

    int size() {
        return Integer.bitCount(set);
    }

    boolean isSet(int slot) {
        return (set & (1 << slot)) != 0;
    }

     void clear() {
        set = 0;
        Arrays.fill(this.values, 0);
    }

    int getHeaderTableSize() {
        return (set & 2) != 0 ? values[1] : -1;
    }

    int getInitialWindowSize() {
        return (set & 128) != 0 ? values[7] : 65535;
    }

    int getMaxConcurrentStreams(int defaultValue) {
        return (set & 16) != 0 ? values[4] : defaultValue;
    }

    int getMaxFrameSize(int defaultValue) {
        return (set & 32) != 0 ? values[5] : defaultValue;
    }

    void merge(Settings other) {
        for (int i = 0; i < 10; i++) {
            if (other.isSet(i)) set(i, other.get(i));
        }
    }

    /**
     * Slots outside 0 to 9 are ignored. Returns this so calls can be chained.
     */
    Settings set(int slot, int value) {
        if (slot >= 0 && slot < this.values.length) {
            this.set |= 1 << slot;
            this.values[slot] = value;
        }
        return this;
    }
}
