package hapl;

/**
 * Each semantics supplies one of these; operators are passed as their source text.
 */
public interface Comparison {
    public boolean compare(Result a, String operator, Result b);
    public boolean applyOperator(String operator, int result);
    // NaN is unordered: an operator holds for it only when it holds both below and above.
    public default boolean applyOperator(String operator, double a, double b) {
        if(Double.isNaN(a) || Double.isNaN(b))
            return applyOperator(operator, -1) && applyOperator(operator, 1);
        return applyOperator(operator, Double.compare(a, b));
    }
    /**
     * Gives the operator that keeps the result when the two operands are swapped.
     */
    public String reverseOperator(String operator);
    public boolean isStrict (String operator);
}
