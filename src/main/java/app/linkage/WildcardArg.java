/*
 * Models a generic type argument as a bound plus a kind character: '*' for an unbounded wildcard,
 * ' ' for a plain type, '+' for extends and '-' for super. toString renders the Java source form.
 * appendTo writes a compact list inside angle brackets, each entry being the kind character
 * followed by the bound.
 */
package app.linkage;

public class WildcardArg
{
  ReferenceType bound;
  char kind;

  public ReferenceType getBound()
  {
    return this.bound;
  }

  public boolean isBounded() {
    try {
      // Any kind other than a space counts as bounded, including '*', so appendTo writes '*' for
      // an unbounded wildcard.
      return this.kind != ' ';
    } catch (GameException exception) {
      throw passThrough(exception);
    }
  }

  static void appendTo(StringBuilder builder, WildcardArg[] args)
  {
    builder.append('<');
    // No separator is written between entries, and an empty array appends just <>.
    for (int i = 0; i < args.length; i++) {
      WildcardArg arg = args[i];
      try {
        if (arg.isBounded()) builder.append(arg.kind);
      } catch (GameException exception) {
        throw passThrough(exception);
      }
      try {
        if (arg.getBound() != null) arg.getBound().appendTo(builder);
      } catch (GameException exception) {
        throw passThrough(exception);
      }
    }
    builder.append('>');
  }

  private static GameException passThrough(GameException exception) {
    return exception;
  }

  @Override
  public String toString()
  {
    try {
      if (this.kind == '*') return "?";
    } catch (GameException exception) {
      throw passThrough(exception);
    }
    // Reached only for kinds other than '*', and each of those kinds needs a non-null bound here.
    String str = this.bound.toString();
    try {
      if (this.kind == ' ') return str;
    } catch (GameException exception) {
      throw passThrough(exception);
    }

    try {
      if (this.kind == '+') return "? extends " + str;
    } catch (GameException exception) {
      throw passThrough(exception);
    }

    // Every remaining kind ends here, so any character other than '*', ' ' and '+' renders as
    // super.
    return "? super " + str;
  }

  public static WildcardArg superOf(ReferenceType bound)
  {
    return new WildcardArg(bound, '-');
  }

  WildcardArg(ReferenceType bound, char kind)
  {
    this.bound = bound;
    this.kind = kind;
  }

  public static WildcardArg extendsOf(ReferenceType bound) {
    return new WildcardArg(bound, '+');
  }

  public char getKind()
  {
    return this.kind;
  }

  public WildcardArg(ReferenceType bound)
  {
    this(bound, ' ');
  }

  /**
   * The no-argument form is the unbounded wildcard, with no bound, which prints as "?".
   */
  public WildcardArg() {
    this(null, '*');
  }
}
