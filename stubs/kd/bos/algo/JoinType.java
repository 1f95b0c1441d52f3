package kd.bos.algo;

/** Stand-in for the host platform: the kinds of join. */
public enum JoinType {
    INNER, LEFT
}
