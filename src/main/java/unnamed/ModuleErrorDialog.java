/*
 * Shows a modal error dialog for a failure that arrived as an ExecutionException from a named
 * module. The text combines the module name, the wrapper's message, the cause's message and up to
 * four top stack frames of the cause. When the wrapper's message mentions OutOfMemoryError, a
 * second area reporting usable and total memory in GB is placed above the error text.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class ModuleErrorDialog {

    public static void showModuleError(ExecutionException executionException, String moduleName) {

        // The wrapped cause, not the ExecutionException itself, supplies the message and stack
        // frames shown.
        Throwable cause = executionException.getCause();            // Get the cause of the exception
        String causeMessage = cause.getMessage();                   // Get the message from cause
        StackTraceElement [] elements = cause.getStackTrace();      // Get Stack trace

        // Kept for an empty trace, because reading elements[0] then throws before anything is
        // assigned.
        String stackMessage = "no trace";

        // At most the top four frames; shorter traces end in the caught exception
        try {
            if (elements != null){
                if (elements[0] != null) {
                    stackMessage = elements[0].toString();
                }

                if (elements[1] != null){
                    stackMessage = stackMessage + System.lineSeparator() + elements[1].toString();
                }

                if (elements[2] != null){
                    stackMessage = stackMessage + System.lineSeparator() + elements[2].toString();
                }

                if (elements[3] != null) {
                    stackMessage = stackMessage + System.lineSeparator() + elements[3].toString();
                }
            }

        } catch (ArrayIndexOutOfBoundsException ignored) {}

        String addMessage = null;

        // Detection is by substring in the wrapper's message. Megabytes are rounded to whole
        // gigabytes: 15872 MB is 15.5 and shows as 16, and 1500 MB shows as 1.
        if (executionException.getMessage().contains("OutOfMemoryError")){
            addMessage = "Astro Pixel Processor has run out of available memory on your system." + System.lineSeparator() +
                         System.lineSeparator() +
                         "We were able to use " + ((int) Math.round((double) AstroPixelProcessor.maxMemoryMb / 1024)) + " GBs of RAM memory"  + System.lineSeparator() +
                         "while your system has a total of " + ((int) Math.round((double) AstroPixelProcessor.totalSystemMemoryMb / 1024))+ " GBs of RAM memory available." + System.lineSeparator() +
                         System.lineSeparator();
        }

        // A null cause message is printed as the text null.
        String errorMessage =
                "Encountered error in module:                     " + System.lineSeparator() +
                         moduleName + System.lineSeparator() + System.lineSeparator() +
                "Error message: " + System.lineSeparator() +
                executionException.getMessage() + System.lineSeparator() +
                System.lineSeparator() +
                "Cause: " + System.lineSeparator() +
                causeMessage + System.lineSeparator() + stackMessage + System.lineSeparator();

        // Build the Area to show the error
        JTextArea exceptionArea = new JTextArea();
        exceptionArea.setBackground(Color.DARK_GRAY);
        exceptionArea.setForeground(new Color(204, 255, 255));
        exceptionArea.setFont(AstroPixelProcessor.textAreaFont);
        exceptionArea.append(errorMessage);

        // Contents of the dialog
        Object [] message = null;

        // Without a memory note only the exception area is shown; with one, the note comes first.
        if (addMessage == null) {
            message = new Object[]{exceptionArea};
        } else {
            // add an additional Area with the memory statement
            JTextArea promptArea = new JTextArea();
            promptArea.setBackground(Color.DARK_GRAY);
            promptArea.setForeground(new Color(204, 255, 255));
            promptArea.setFont(AstroPixelProcessor.textAreaFont);
            promptArea.append(addMessage);
            message = new Object[]{promptArea, exceptionArea};
            promptArea = null;
        }

        // Present Dialog to user
        String title = (" Encountered error in module " + moduleName);
        // Blocks the calling thread until the user dismisses the dialog; the title repeats the
        // module name.
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, title, JOptionPane.ERROR_MESSAGE, AstroPixelProcessor.appIcon);

        // Dispose of memory space objects
        executionException = null;
        cause = null;
        causeMessage = null;
        stackMessage = null;
        message = null;
        title = null;
    }
}
