/*
 * Shows a warning through WarningDialog for an I/O failure while saving or loading a FITS file.
 * The text is one fixed line; the exception is not displayed, so the dialog gives only the action
 * and the file path.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;

public class IoErrorDialog {

    public static void showIoSaveError(IOException e, File file) {

        // Build the Area with the warning text
        JTextArea areaStatement = new JTextArea();
        areaStatement.append("IO error encountered while saving fits file" + System.lineSeparator());

        new WarningDialog().showWarningWithFile(areaStatement, file);
        e = null;
        file = null;
        areaStatement = null;
    }

    public static void showIoLoadError(IOException e, File file) {

        // Build the Area with the warning text
        JTextArea areaStatement = new JTextArea();
        areaStatement.append("IO error encountered while loading fits file" + System.lineSeparator());

        new WarningDialog().showWarningWithFile(areaStatement, file);
        e = null;
        file = null;
        areaStatement = null;
    }
}
