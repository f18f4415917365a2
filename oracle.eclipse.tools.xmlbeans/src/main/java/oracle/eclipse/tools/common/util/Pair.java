/*
 * Holds two values fixed at construction. Either may be null, and equals and hashCode are the
 * identity defaults.
 */
package oracle.eclipse.tools.common.util;

/**
 * An immutable pair of values.
 */
public final class Pair<F, S>
{
  private final F fFirst;
  private final S fSecond;

  public Pair(F first, S second)
  {
    fFirst = first;
    fSecond = second;
  }

  public F getFirst()
  {
    return fFirst;
  }

  public S getSecond()
  {
    return fSecond;
  }
}
