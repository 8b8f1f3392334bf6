/*
 * Turns LibRaw status codes into warning dialogs shown through WarningDialog. showLibRawError
 * picks a text by the sign of the code. buildLibRawMessage picks one of four texts by specific
 * code values, then either shows it or returns it to the caller unshown. Every text ends with the
 * same support line.
 */
package unnamed;

import java.io.File;

import javax.swing.JTextArea;

public class LibRawErrorDialog {

    /**
     * Negative codes get the internal-error text. Zero and positive codes get the system-call
     * text, so a code of 0 is still reported as a failure.
     */
    public static void showLibRawError(int librawError, File file){
        if (librawError < 0) {
            showLibRawInternalError(librawError, file);
        } else {
            showLibRawSystemError(librawError, file);
        }
    }

    private static void showLibRawInternalError(int librawError, File file) {

        // Build the Area with the error text
        JTextArea errorCodeMessage = new JTextArea();
        errorCodeMessage.append("LibRaw 0.21.1 Release encountered a problem while reading this file." + System.lineSeparator());
        // The code is printed as received, so the report carries the exact value.
        errorCodeMessage.append("Libraw failed with internal error code " + librawError + "." + System.lineSeparator());
        errorCodeMessage.append("This file file seems to be incomplete and/or corrupt." + System.lineSeparator());
        errorCodeMessage.append(System.lineSeparator() +  "Please report the problem to email address: support@vendor.example" + System.lineSeparator());

        new WarningDialog().showWarningWithFile(errorCodeMessage, file);
        errorCodeMessage = null;
    }

    private static void showLibRawSystemError(int librawError, File file) {

        // Build the Area with the error text
        JTextArea errorCodeMessage = new JTextArea();
        errorCodeMessage.append("LibRaw 0.21.1 Release encountered a problem while reading this file." + System.lineSeparator());
        errorCodeMessage.append("Libraw failed with System Call error code " + librawError + "." + System.lineSeparator());
        errorCodeMessage.append("This file can't  be processed." + System.lineSeparator());
        errorCodeMessage.append(System.lineSeparator() +  "Please report the problem to email address: support@vendor.example" + System.lineSeparator());

        new WarningDialog().showWarningWithFile(errorCodeMessage, file);
        errorCodeMessage = null;
    }

    /**
     * With returnMessage true, the area is returned for the caller to show and no dialog appears.
     * With false, the dialog is shown modally and null is returned, so callers must not use the
     * result in that mode.
     */
    public static JTextArea buildLibRawMessage(File file, int librawError, boolean returnMessage) {
        // Build the Area with the error text
        JTextArea errorCodeMessage = new JTextArea();

        // The non-short-circuit | evaluates both comparisons, which changes nothing here; 999 and
        // 99 share one message. Any code not matched below, including negative ones, gets the
        // generic incomplete-or-corrupt text.
        if (librawError == 999 | librawError == 99 ){
            errorCodeMessage.append("LibRaw 0.21.1 Release can't open/read this file..." + System.lineSeparator());
            errorCodeMessage.append("Can't convert the file string to UTF-32LE..." + System.lineSeparator());

        } else if (librawError == 10) {
            errorCodeMessage.append("LibRaw 0.21.1 Release can't open/read this file..." + System.lineSeparator());
            errorCodeMessage.append("Can't read the file string using the system's locale character set..." + System.lineSeparator());

        } else if (librawError == 50) {
            errorCodeMessage.append("LibRaw 0.21.1 Release can't open/read this file..." + System.lineSeparator());
            errorCodeMessage.append("We can't read the file's metadata..." + System.lineSeparator());

        } else {
            errorCodeMessage.append("LibRaw 0.21.1 Release can't open/read this file..." + System.lineSeparator());
            errorCodeMessage.append("This file file seems to be incomplete and/or corrupt." + System.lineSeparator());
        }

        errorCodeMessage.append(System.lineSeparator() +  "Please report the problem to email address: support@vendor.example" + System.lineSeparator());

        if (returnMessage) {
            return errorCodeMessage;
        } else {
            new WarningDialog().showWarningWithFile(errorCodeMessage, file);
            return null;
        }
    }
}
