/*
 * Enumerates six value kinds: union, sequence, string, number, boolean and null.
 */
package hapl;

public enum Type {
    UNION, SEQUENCE, STRING, NUMBER, BOOLEAN, NULL
}
