package i3;

/**
 * A source of incoming bytes; {@code l(n)} skips n of them.
 */
public interface e_2 {
    void l(long n);
}
