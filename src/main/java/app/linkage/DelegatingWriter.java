/*
 * Forwards every event to its listener, which the constructor sets to an InitOnce built around
 * this writer.
 */
package app.linkage;

public class DelegatingWriter extends LinkedBase {

  @Override
  public void onEvent(Object evt) {
    getListener().onEvent(evt);
  }

  public DelegatingWriter() {
    super(Settings3.WRITER, VersionInfo.getVersion() == 13 ? 3 : 0);
    setListener(new InitOnce(this));
  }
}
