package ldom;

public enum JSONType {
    Object, Array, String, Number, Boolean, Null
}
