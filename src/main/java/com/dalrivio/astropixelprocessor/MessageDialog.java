/*
 * Shows a fixed message in a read-only text area, light cyan on dark gray in the shared default
 * font, inside a JOptionPane warning dialog.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class MessageDialog {

    private String message;
    private String title;

    private JTextArea textArea;

    public MessageDialog(String title, String message){
        this.message = message;
        this.title = title;
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setFont(AstroPixelProcessor.defaultFont);
        textArea.setBackground(Color.DARK_GRAY);
        textArea.setForeground(new Color(204, 255, 255));
        // The text is appended once, when the dialog is constructed, so show can be called
        // repeatedly with the same content.
        textArea.append(this.message);
    }

    public void show() {
        // Always shows as a modal warning with appIcon, blocking until closed, placed over
        // mainFrame.
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,textArea,title,JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.appIcon);
    }

}
