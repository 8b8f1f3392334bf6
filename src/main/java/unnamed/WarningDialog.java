package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Modal dark-gray dialogs parented to the main frame. Every method blocks until the user dismisses
 * the dialog.
 */
public class WarningDialog {

    /**
     * Shows a warning dialog with the absolute path of the file above the given statement.
     */
    public void showWarningWithFile(JTextArea areaStatement, File file) {

        // file must not be null. A relative path is resolved against the working directory.
        String sourcePathName = file.getAbsolutePath();

        // Build the Area to show the file
        JTextArea selectedFileArea = new JTextArea();
        selectedFileArea.append("     " + System.lineSeparator());
        selectedFileArea.append("file: " + System.lineSeparator());
        selectedFileArea.append(sourcePathName + System.lineSeparator());
        selectedFileArea.setFont(AstroPixelProcessor.textAreaFont);
        selectedFileArea.setForeground(new Color(204, 255, 255));
        selectedFileArea.setBackground(Color.DARK_GRAY);
        selectedFileArea.setEditable(false);

        // Configure the statement area
        areaStatement.setFont(AstroPixelProcessor.textAreaFont);
        areaStatement.setForeground(new Color(204, 255, 255));
        areaStatement.setBackground(Color.DARK_GRAY);

        // Contents of the dialog
        Object [] message = new Object[]{selectedFileArea, areaStatement};

        // Present Dialog to user
        String title = ("Warning!");
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, title, JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.appIcon);

        // Release references
        areaStatement = null;
        message = null;
        file = null;
        sourcePathName = null;
        selectedFileArea = null;
        title = null;
    }

    /**
     * Same as showWarningWithFile but without the file header.
     */
    public void showWarning(JTextArea areaStatement) {

        // Configure the statement area
        areaStatement.setFont(AstroPixelProcessor.textAreaFont);
        areaStatement.setForeground(new Color(204, 255, 255));
        areaStatement.setBackground(Color.DARK_GRAY);

        // Contents of the dialog
        Object [] message = new Object[]{areaStatement};

        // Present Dialog to user
        String title = ("Warning!");
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, title, JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.appIcon);

        // Release references
        areaStatement = null;
        message = null;
        title = null;
    }

    /**
     * Unlike the other methods, this one builds its own area from the plain message string, so the
     * caller's objects are not modified.
     */
    public void showMessage(String title, String message) {
        // Build the Area to show user's message
        JTextArea messageArea = new JTextArea(message);
        messageArea.setFont(AstroPixelProcessor.textAreaFont);
        messageArea.setForeground(new Color(204, 255, 255));
        messageArea.setBackground(Color.DARK_GRAY);

        // Show the message
        Object[] msg = new Object[]{messageArea};

        // Present Dialog to user
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, msg, title, JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.appIcon);

        // Release references
        messageArea = null;
        msg = null;
        title = null;
        message = null;
    }
}
