package hapl;

public interface Comparison {
    public boolean compare(Result a, String operator, Result b);
    public boolean applyOperator(String operator, int result);
    public String reverseOperator(String operator);
    public boolean isStrict (String operator);
}
