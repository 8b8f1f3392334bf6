/*
 * Static helpers that apply the shared dark colors and font to buttons and lists. styleButton sets
 * only foreground and font and leaves the background unchanged, while styleAccentButton also sets
 * a dark blue background.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.JList;

public class UiStyle {

    private final static Color listForeground = new Color(204, 255, 255);
    private final static Color listBackground = Color.DARK_GRAY;
    private final static Color buttonBackground = new Color(0, 36, 102);
    private final static Color buttonForeground = Color.WHITE;
    private final static Color plainForeground = Color.BLACK;

    /**
     * Copied from AstroPixelProcessor.defaultFont when UiStyle first initializes, so a later
     * reassignment of defaultFont is not picked up.
     */
    private final static Font uiFont = AstroPixelProcessor.defaultFont;

    public static void styleButton(AbstractButton button){
        button.setForeground(plainForeground);
        button.setFont(uiFont);
    }

    public static void styleAccentButton(AbstractButton button){
        button.setBackground(buttonBackground);
        button.setForeground(buttonForeground);
        button.setFont(uiFont);
    }

    public static void styleList(JList<?> list){
        list.setBackground(listBackground);
        list.setForeground(listForeground);
        list.setFont(uiFont);
    }

}
