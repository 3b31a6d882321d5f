package com.dortaria.diffusion.metrics.alerts.parser.condition;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A condition that compares two operands.
 *
 * @param <T> the type of the operands
 */
@Immutable
public final class Comparison<T> implements MetricCondition {
  private final Operand<T> left;
  private final Operand<T> right;
  private final Operator<T> operator;

  /**
   * Constructor.
   *
   * @param left the left operand
   * @param right the right operand
   * @param operator the comparison
   */
  public Comparison(Operand<T> left, Operand<T> right, Operator<T> operator) {
    this.left = left;
    this.right = right;
    this.operator = operator;
  }

  @Override
  public boolean matches(Metrics.MetricSample sample) {
    return operator.apply(left.get(sample), right.get(sample));
  }

  @Override
  public String toString() {
    return left + " " + operator + " " + right;
  }

  /**
   * A comparison of two values.
   *
   * @param <T> the type of the values
   */
  public interface Operator<T> {
    /**
     * @param left the left value, may be null
     * @param right the right value, may be null
     * @return the result of the comparison
     */
    boolean apply(T left, T right);
  }

  /**
   * Equality; two nulls are equal.
   *
   * @param <T> the type of the values
   */
  @Immutable
  public static final class Equals<T> implements Operator<T> {
    @Override
    public boolean apply(T left, T right) {
      return Objects.equals(left, right);
    }

    @Override
    public String toString() {
      return "=";
    }
  }

  /**
   * Inequality; two nulls are equal.
   *
   * @param <T> the type of the values
   */
  @Immutable
  public static final class NotEquals<T> implements Operator<T> {
    @Override
    public boolean apply(T left, T right) {
      return !Objects.equals(left, right);
    }

    @Override
    public String toString() {
      return "!=";
    }
  }

  /**
   * The base of the orderings; a null value is not ordered, so a comparison
   * with null is false.
   *
   * @param <T> the type of the values
   */
  private abstract static class Ordering<T extends Comparable<T>> implements Operator<T> {
    @Override
    public final boolean apply(T left, T right) {
      return left != null && right != null && test(left.compareTo(right));
    }

    abstract boolean test(int comparison);
  }

  /**
   * @param <T> the type of the values
   */
  @Immutable
  public static final class LessThan<T extends Comparable<T>> extends Ordering<T> {
    @Override
    boolean test(int comparison) {
      return comparison < 0;
    }

    @Override
    public String toString() {
      return "<";
    }
  }

  /**
   * @param <T> the type of the values
   */
  @Immutable
  public static final class LessThanOrEqual<T extends Comparable<T>> extends Ordering<T> {
    @Override
    boolean test(int comparison) {
      return comparison <= 0;
    }

    @Override
    public String toString() {
      return "<=";
    }
  }

  /**
   * @param <T> the type of the values
   */
  @Immutable
  public static final class GreaterThan<T extends Comparable<T>> extends Ordering<T> {
    @Override
    boolean test(int comparison) {
      return comparison > 0;
    }

    @Override
    public String toString() {
      return ">";
    }
  }

  /**
   * @param <T> the type of the values
   */
  @Immutable
  public static final class GreaterThanOrEqual<T extends Comparable<T>> extends Ordering<T> {
    @Override
    boolean test(int comparison) {
      return comparison >= 0;
    }

    @Override
    public String toString() {
      return ">=";
    }
  }
}
