/*
 * Reports a file-not-found failure. It builds a fixed warning text naming the file and hands it to
 * WarningDialog, which adds the absolute path above it and shows a modal dialog.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JTextArea;

public class FileNotFoundDialog {

    public static void showFileNotFound(FileNotFoundException e, File file) {

        // Build the Area with the warning text
        JTextArea areaStatement = new JTextArea();
        areaStatement.append("File not found exception encountered!" + System.lineSeparator());
        areaStatement.append(System.lineSeparator());
        areaStatement.append("file: " + file + System.lineSeparator());
        areaStatement.append(System.lineSeparator());
        areaStatement.append("Maybe the file system is set to Read-Only?" + System.lineSeparator());

        new WarningDialog().showWarningWithFile(areaStatement, file);

        // Clearing these parameters affects only this method's frame.
        e = null;
        file = null;
        areaStatement = null;
    }
}
