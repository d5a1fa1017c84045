package d3;

import java.util.List;

import i3.e_2;

/**
 * Every method takes a type or id first. The default instance below returns true from each boolean
 * method and keeps nothing.
 */
public interface l_2 {
    boolean a(int i, List list);

    boolean b(int i, List list, boolean z);

    void c(int type, b_2 data);

    boolean d(int type, e_2 source, int byteCount, boolean isLast);

    // Default instance: accepts everything and skips any incoming data.
    l_2 a = new l_2() {

        @Override
        public boolean a(int i, List list) {
            return true;
        }

        @Override
        public boolean b(int i, List list, boolean z) {
            return true;
        }

        @Override
        public void c(int i, b_2 data) {
        }

        @Override
        public boolean d(int i, e_2 source, int byteCount, boolean isLast) {
            source.l(byteCount);
            return true;
        }
    };
}
