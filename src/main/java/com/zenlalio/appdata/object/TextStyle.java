/*
 * Holds a text and its display settings as a mutable bean with no validation: text starts as null;
 * size, color, max lines and line spacing start at -1; and style starts at 0.
 */
package com.zenlalio.appdata.object;

public final class TextStyle {
    private String text;
    /**
     * Setters store any value as given, and getters return the stored value or the initial default
     * shown here.
     */
    private int textSize                = -1;
    private int textColor               = -1;
    private int style                   = 0;
    private int maxLines                = -1;
    private int lineSpacing             = -1;

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final int getTextSize() {
        return textSize;
    }

    public final void setTextSize(int textSize) {
        this.textSize = textSize;
    }
    public final int getTextColor() {
        return textColor;
    }
    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }
    public final int getStyle() {
        return style;
    }
    public final void setStyle(int style) {
        this.style = style;
    }
    public final int getMaxLines() {
        return maxLines;
    }
    public final void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public final int getLineSpacing() {
        return lineSpacing;
    }

    public final void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }
}
