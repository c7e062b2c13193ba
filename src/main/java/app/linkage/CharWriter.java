/*
 * Listener that receives indexed characters, either written in place or appended.
 */
package app.linkage;

public interface CharWriter extends BaseListener {

  public void writeChar(int index, char ch);

  public void appendChar(int index, char ch);
}
