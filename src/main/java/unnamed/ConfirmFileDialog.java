/*
 * Asks the user a yes/no question about one file. A read-only area holding the file path sits
 * above a list area supplied by the caller, and both get the application's text font and
 * cyan-on-dark-gray colors; the chosen option code is returned.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class ConfirmFileDialog {

    /**
     * The caller's listArea keeps the new styling after the dialog closes. The path is shown as
     * the File was built, not made absolute.
     */
    public int showFileConfirmDialog(String title, JTextArea listArea, File file) {
        // Build the Area to show the file
        JTextArea selectedFileArea = new JTextArea();
        selectedFileArea.append("     " + System.lineSeparator());
        selectedFileArea.append("file: " + System.lineSeparator());
        selectedFileArea.append(file.getPath() + System.lineSeparator());
        selectedFileArea.append("     ");
        selectedFileArea.setFont(AstroPixelProcessor.textAreaFont);
        selectedFileArea.setForeground(new Color(204, 255, 255));
        selectedFileArea.setBackground(Color.DARK_GRAY);
        selectedFileArea.setEditable(false);

        // Configure the filesListArea
        listArea.setFont(AstroPixelProcessor.textAreaFont);
        listArea.setForeground(new Color(204, 255, 255));
        listArea.setBackground(Color.DARK_GRAY);

        // Show the options for User to select
        Object [] message = new Object[]{selectedFileArea, listArea};

        // Present Dialog to user
        int confirm = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.appIcon);

        // Dispose and return Users choice
        message = null;
        // JOptionPane.YES_OPTION (0), NO_OPTION (1), or CLOSED_OPTION (-1) when the window is
        // closed without a choice.
        return confirm;
    }
}
