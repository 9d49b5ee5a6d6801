package app.chat;

/**
 * A joiner of map entries: the joiner whose separator goes between entries, and the separator
 * between a key and its value.
 */
public final class MapJoiner {
  private Joiner joiner;
  private String keyValueSeparator;
  
  public MapJoiner() {
  }
  
  private MapJoiner(Joiner joiner, String keyValueSeparator) { 
    this.joiner = joiner;
    // A null key-value separator fails here, at construction. The joiner is not checked.
    if (keyValueSeparator == null) throw new NullPointerException();
    this.keyValueSeparator = keyValueSeparator;
  }
  
  /**
   * The padding argument is not used.
   */
  public MapJoiner(Joiner joiner, String keyValueSeparator, byte padding) {
    this(joiner, keyValueSeparator);
  }
}
