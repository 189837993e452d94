package core;

/** The one value of a call that has nothing to return. */
public enum Unit {
    INSTANCE
}
