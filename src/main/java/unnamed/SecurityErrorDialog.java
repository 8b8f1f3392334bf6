/*
 * Shows a warning for a SecurityException raised while accessing a file. The fixed text names the
 * file and reports a security violation, and WarningDialog adds the absolute path above it.
 */
package unnamed;

import java.io.File;

import javax.swing.JTextArea;

public class SecurityErrorDialog {

    public static void showSecurityError(SecurityException e, File file) {

        // Build the Area with the warning text
        JTextArea areaStatement = new JTextArea();
        areaStatement.append("Security exception encountered!" + System.lineSeparator());
        areaStatement.append(System.lineSeparator());
        // The file appears here in its toString form.
        areaStatement.append("file: " + file + System.lineSeparator());
        areaStatement.append(System.lineSeparator());
        areaStatement.append("The security manager of your Operating System" + System.lineSeparator());
        areaStatement.append("indicates a security violation" + System.lineSeparator());

        new WarningDialog().showWarningWithFile(areaStatement, file);

        e = null;
        file = null;
        areaStatement = null;
    }
}
