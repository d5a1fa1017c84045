package d3;

/**
 * The kind of data handed to {@link l_2#c}.
 */
public enum b_2 {
}
