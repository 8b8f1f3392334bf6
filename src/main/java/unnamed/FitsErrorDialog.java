/*
 * Turns FITS read and write failures into warning dialogs. Each method puts a fixed line and the
 * exception's message in a text area, then passes that area and the file to WarningDialog.
 */
package unnamed;

import java.io.File;

import javax.swing.JTextArea;

import nom.tam.fits.FitsException;

public class FitsErrorDialog {

    public static void showFitsReadError(FitsException e, File file) {

        // Build the Area with the warning text
        JTextArea areaStatement = new JTextArea();
        areaStatement.append("This fits file seems to be incomplete and/or corrupt" + System.lineSeparator());
        // No line separator follows the message, so the text ends on it.
        areaStatement.append("Error message: " + e.getMessage());

        new WarningDialog().showWarningWithFile(areaStatement, file);

        e = null;
        file = null;
        areaStatement = null;
    }

    /**
     * Built the same way as the read case; only the first line differs.
     */
    public static void showFitsWriteError(FitsException e, File file) {

        // Build the Area with the warning text
        JTextArea areaStatement = new JTextArea();
        areaStatement.append("Encountered a Fits Exception while saving..." + System.lineSeparator());
        areaStatement.append("Error message: " + e.getMessage());

        new WarningDialog().showWarningWithFile(areaStatement, file);
        e = null;
        file = null;
        areaStatement = null;
    }
}
