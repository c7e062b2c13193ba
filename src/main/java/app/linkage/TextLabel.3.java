/*
 * Holds a label's text, its foreground and background colors and a size. A label is built either
 * from explicit values or from a LogLevel, whose text, colors and size are read once at
 * construction. After that, the setters change only the label.
 */
package app.linkage;

import java.awt.Color;

public class TextLabel {
    String text;
    Color background;
    Color foreground;
    int size;
    /**
     * Starts from the LogLevel's values and then replaces its text with the given one.
     */
    public TextLabel(LogLevel logLevel, String text) {
        this(logLevel);
        this.setText(text);
    }
    public int getSize() {
        return size;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Stores the values as given; none of them is checked for null.
     */
    public TextLabel(String text, Color foreground, Color background, int size) {
        this.text = text;
        this.foreground = foreground;
        this.background = background;
        this.size = size;
    }

    public TextLabel(LogLevel logLevel) {
        // Copies the level's four values through the full constructor.
        this(logLevel.getText(), logLevel.getForeground(), logLevel.getBackground(), logLevel.getSize());
    }

    public Color getForeground() {
        return foreground;
    }

    public String getText() {
        return text;
    }

    public Color getBackground() {
        return background;
    }
}
