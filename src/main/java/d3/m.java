package d3;

import java.util.Arrays;

/**
 * Bit n of a marks slot n of b as set. Unset slots read 0 through b(), and c to f fall back to
 * their defaults.
 */
public final class m {
    private int a;
    private final int[] b = new int[10];

    int b(int slot) {
        return b[slot];
    }

    int j() {
        return Integer.bitCount(a);
    }

    boolean g(int slot) {
        return (a & (1 << slot)) != 0;
    }

     void a() {
        a = 0;
        Arrays.fill(this.b, 0);
    }

    int c() {
        return (a & 2) != 0 ? b[1] : -1;
    }

    int d() {
        return (a & 128) != 0 ? b[7] : 65535;
    }

    int e(int defaultValue) {
        return (a & 16) != 0 ? b[4] : defaultValue;
    }

    int f(int defaultValue) {
        return (a & 32) != 0 ? b[5] : defaultValue;
    }

    void h(m other) {
        for (int i = 0; i < 10; i++) {
            if (other.g(i)) i(i, other.b(i));
        }
    }

    /**
     * Slots outside 0 to 9 are ignored. Returns this so calls can be chained.
     */
    m i(int slot, int value) {
        if (slot >= 0 && slot < this.b.length) {
            this.a |= 1 << slot;
            this.b[slot] = value;
        }
        return this;
    }
}
