package net.pridetia.lib.term;

import java.util.List;

import net.pridetia.lib.render.RenderException;

/**
 * Two terms joined by an operator, rendered as (left OP right). The operator is an index into
 * =, &lt;&gt;, &lt;, &lt;=, &gt;, &gt;=, AND, OR: 0 compares for equality, 6 and 7 combine two
 * boolean terms.
 */
public class BooleanBinaryTerm implements Term<Boolean> {
  private static final String[] OPERATORS = { "=", "<>", "<", "<=", ">", ">=", "AND", "OR" };

  private final int operator;

  private final Term<?> left;

  private final Term<?> right;

  public BooleanBinaryTerm(int operator, Term<?> left, Term<?> right) {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  public String render(List<Object> params) throws RenderException {
    if (operator < 0 || operator >= OPERATORS.length) {
      throw new RenderException("Unknown operator " + operator);
    }

    return "(" + left.render(params) + " " + OPERATORS[operator] + " " + right.render(params) + ")";
  }
}
