package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Dimension;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Bridges Java method calls to the JavaFX file and directory choosers.
 *
 */
public class FileDialogBridge {

    /**
     * Modal, undecorated and zero-sized. While it is visible, Swing blocks input to the
     * application's other windows, and it stays up from show() until hide().
     */
    private final JDialog dialog;
    /**
     * Assigned only in show() on the JavaFX thread. Every chooser uses it as owner, and hide()
     * closes it.
     */
    private Stage stage;
    /**
     * Written on the JavaFX thread and read by the caller after latch.await(), which orders the
     * write before the read.
     */
    private File selectedFile;
    private List selectedFiles;

    private boolean controlled;
    private boolean switchBusyState, newState, restoreListener, keepImage, alsoSwitchTable, longTask;

    /**
     * Static, so it is shared by all instances. It is true from show() until hide()'s Swing task
     * has run. Volatile, as another chooser's thread polls it.
     */
    public static volatile boolean dialogActive;
    /**
     * Volatile, as it is cleared on the JavaFX or Swing thread while the caller polls it; the
     * stage assigned before it is seen with it.
     */
    private volatile boolean pending;

    public FileDialogBridge() {
        dialog = new JDialog();
        dialog.setModal(true);
        dialog.setUndecorated(true);
        dialog.setPreferredSize(new Dimension(0, 0));
        dialog.setMaximumSize(new Dimension(0, 0));
        // The dialog goes away only through hide(), never through a window close request.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        controlled = false;
    }

    /**
     * Shows a directory-chooser dialog and returns the selected directory.
     *
     * @param title the dialog window title
     * @return the selected directory, or {@code null} if the dialog was cancelled
     * @throws InterruptedException if this thread is interrupted while waiting
     *         for JavaFX or while control has not been taken
     */
    public File chooseDirectory(String title) throws InterruptedException {
        // Must not be called on the JavaFX thread. The chooser is queued with runLater, so
        // awaiting the latch there would never let it run.
        try {
            if (controlled) {
                // we have control
                CountDownLatch latch = new CountDownLatch(1);
                Platform.runLater(() -> {
                    try {
                        DirectoryChooser fc = new DirectoryChooser();
                        fc.setTitle(title);
                        if (AppPreferences.lastDirectory != null && AppPreferences.lastDirectory.exists()) {
                            fc.setInitialDirectory(AppPreferences.lastDirectory);
                        }
                        selectedFile = fc.showDialog(stage);
                    } finally {
                        // Counted down in finally, so a chooser that throws still releases the
                        // waiting caller.
                        latch.countDown();
                    }
                });
                latch.await();
                // A directory deleted after it was chosen gives null, the same as cancel. This
                // method leaves lastDirectory as it was.
                if (selectedFile != null && selectedFile.exists()) {
                    return selectedFile;
                } else {
                    return null;
                }
            } else {
                // control not taken
                throw new InterruptedException("no control taken!!!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Shows a multi-file open dialog and returns the selected files.
     *
     * @param title the dialog window title
     * @return a list of selected files; empty if the dialog was cancelled
     * @throws InterruptedException if this thread is interrupted while waiting
     *         for JavaFX or while control has not been taken
     */
    public List chooseFiles(String title) throws InterruptedException { // returns List<File>
        try {
            if (controlled) {
                // we have control
                CountDownLatch latch = new CountDownLatch(1);
                Platform.runLater(() -> {
                    try {
                        FileChooser fc = new FileChooser();
                        fc.setTitle(title);
                        if (AppPreferences.lastDirectory != null && AppPreferences.lastDirectory.exists()) {
                            fc.setInitialDirectory(AppPreferences.lastDirectory);
                        }
                        applyFilters(fc);
                        selectedFiles = fc.showOpenMultipleDialog(stage);
                    } finally {
                        latch.countDown();
                    }
                });
                latch.await();
                // JavaFX returns null on cancel. Null and an empty list both become the immutable
                // empty list.
                if (selectedFiles != null && !selectedFiles.isEmpty()) {
                    // Only the first file's parent is remembered.
                    rememberDirectory((File) selectedFiles.get(0));
                    return selectedFiles;
                } else {
                    return Collections.emptyList();
                }
            } else {
                // control not taken
                throw new InterruptedException("no control taken!!!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Shows a single-file open dialog and returns the selected file.
     *
     * @param title the dialog window title
     * @return the selected file, or {@code null} if the dialog was cancelled
     * @throws InterruptedException if this thread is interrupted while waiting
     *         for JavaFX or while control has not been taken
     */
    public File chooseFile(String title) throws InterruptedException {
        try {
            if (controlled) {
                // we have control
                CountDownLatch latch = new CountDownLatch(1);
                Platform.runLater(() -> {
                    try {
                        FileChooser fc = new FileChooser();
                        fc.setTitle(title);
                        if (AppPreferences.lastDirectory != null && AppPreferences.lastDirectory.exists()) {
                            fc.setInitialDirectory(AppPreferences.lastDirectory);
                        }
                        applyFilters(fc);
                        selectedFile = fc.showOpenDialog(stage);
                    } finally {
                        latch.countDown();
                    }
                });
                latch.await();
                // A file removed after selection gives null, like cancel, and lastDirectory is not
                // changed.
                if (selectedFile != null && selectedFile.exists()) {
                    rememberDirectory(selectedFile);
                    return selectedFile;
                } else {
                    return null;
                }
            } else {
                // control not taken
                throw new InterruptedException("no control taken!!!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Takes control: shows the invisible modal dialog and a transparent JavaFX
     * stage that owns the choosers.
     *
     * @param switchBusyState whether to pass the states below to BusyStateSwitcher
     * @param newState the new busy state: true idle, false busy
     * @param restoreListener stop or restart the image viewer mouse listener
     * @param keepImage keep the image in the image viewer
     * @param alsoSwitchTable switch the frame list table as well
     * @param longTask long task: save or restore the image zoom and divider location
     * @throws InterruptedException if this thread is interrupted while waiting
     */
    public void show(boolean switchBusyState, boolean newState, boolean restoreListener, boolean keepImage, boolean alsoSwitchTable, boolean longTask) throws InterruptedException {
        // The options go into fields because the Swing task reads them later. A second call before
        // that task runs overwrites them.
        try {
            this.switchBusyState = switchBusyState;
            this.newState = newState;
            this.restoreListener = restoreListener;
            this.keepImage = keepImage;
            this.alsoSwitchTable = alsoSwitchTable;
            this.longTask = longTask;

            // Set before the dialog appears, so choose calls made as soon as show() returns are
            // accepted.
            controlled = true;
            dialogActive = true;

            // setVisible(true) on a modal dialog does not return until hide() disposes it, so the
            // busy-state switch must come before it in this task.
            SwingUtilities.invokeLater(() -> {
                if (FileDialogBridge.this.switchBusyState) {
                    BusyStateSwitcher.switchBusyState(FileDialogBridge.this.newState, FileDialogBridge.this.restoreListener, FileDialogBridge.this.keepImage, FileDialogBridge.this.alsoSwitchTable, FileDialogBridge.this.longTask);
                }
                dialog.setVisible(true);
            }); // set modal dialog visible
            // invokeLater returns at once, so this polls every 10 ms until the dialog is really
            // showing.
            while (!dialog.isVisible()) {
                Thread.sleep(10);
            }

            // Set before runLater, so the wait below cannot pass before the stage exists.
            pending = true;
            Platform.runLater(() -> {
                // Transparent and at opacity 0 the owner stage stays invisible. Always-on-top
                // matches the dialog.
                stage = new Stage(StageStyle.TRANSPARENT);
                stage.setOpacity(0);
                stage.setAlwaysOnTop(true);
                if (AstroPixelProcessor.osName.contains("win")) {
                    stage.setWidth(1);
                    stage.setHeight(1);
                    // Offset a quarter in. With the main window at x 100 and width 800, the stage
                    // x is 100 + 200 = 300.
                    stage.setX(AstroPixelProcessor.mainFrame.getX() + (float) AstroPixelProcessor.mainFrame.getWidth() / 4);
                    stage.setY(AstroPixelProcessor.mainFrame.getY() + (float) AstroPixelProcessor.mainFrame.getHeight() / 4);
                } else if (AstroPixelProcessor.osName.contains("lin")) {
                    stage.setWidth(1);
                    stage.setHeight(1);
                    // Centred. With x 100 and width 800, the stage x is 100 + 400 = 500.
                    stage.setX(AstroPixelProcessor.mainFrame.getX() + (float) AstroPixelProcessor.mainFrame.getWidth() / 2);
                    stage.setY(AstroPixelProcessor.mainFrame.getY() + (float) AstroPixelProcessor.mainFrame.getHeight() / 2);
                } else if (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx")) {
                    // The stage covers the main window exactly.
                    stage.setWidth(AstroPixelProcessor.mainFrame.getWidth());
                    stage.setHeight(AstroPixelProcessor.mainFrame.getHeight());
                    stage.setX(AstroPixelProcessor.mainFrame.getX());
                    stage.setY(AstroPixelProcessor.mainFrame.getY());
                }
                // On any other system no branch matches, and the stage keeps JavaFX's default size
                // and place.
                stage.show(); // show stage
                pending = false;
            });
            // Returning earlier would let a chooser open while stage is still unset.
            while (pending) {
                Thread.sleep(100);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Closes the transparent stage and hides the modal dialog, releasing control.
     *
     * @param switchBusyState whether to pass the states below to BusyStateSwitcher
     * @param newState the new busy state: true idle, false busy
     * @param restoreListener stop or restart the image viewer mouse listener
     * @param keepImage keep the image in the image viewer
     * @param alsoSwitchTable switch the frame list table as well
     * @param longTask long task: save or restore the image zoom and divider location
     * @throws InterruptedException if this thread is interrupted while waiting
     */
    public void hide(boolean switchBusyState, boolean newState, boolean restoreListener, boolean keepImage, boolean alsoSwitchTable, boolean longTask) throws InterruptedException {
        // Needs a prior show() on this instance, since stage is assigned only there. The stage is
        // closed and awaited before the dialog is hidden.
        try {
            pending = true;
            Platform.runLater(() -> {
                stage.close(); // close stage
                pending = false;
            });
            while (pending) {
                Thread.sleep(10);
            }

            // These values replace show()'s values and are read on the Swing thread after the
            // dialog is disposed.
            this.switchBusyState = switchBusyState;
            this.newState = newState;
            this.restoreListener = restoreListener;
            this.keepImage = keepImage;
            this.alsoSwitchTable = alsoSwitchTable;
            this.longTask = longTask;

            pending = true;
            SwingUtilities.invokeLater(() -> {
                // Hiding and disposing releases the setVisible(true) still blocked in show()'s
                // Swing task.
                dialog.setVisible(false);
                dialog.dispose();

                if (FileDialogBridge.this.switchBusyState) {
                    BusyStateSwitcher.switchBusyState(FileDialogBridge.this.newState, FileDialogBridge.this.restoreListener, FileDialogBridge.this.keepImage, FileDialogBridge.this.alsoSwitchTable, FileDialogBridge.this.longTask);
                }
                // Control is released on the Swing thread. The wait below makes that happen before
                // hide() returns.
                controlled = false;
                dialogActive = false;

                pending = false;
            });
            while (pending) {
                Thread.sleep(10);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * extendedFormats is read each time a chooser opens, so a change applies to the next dialog.
     */
    private void applyFilters(FileChooser fc) {
        FileFilters filters = new FileFilters();
        filters.addAllFilter(fc);
        filters.addCr2Filter(fc);
        filters.addFitsFilter(fc);
        filters.addJpegFilter(fc);
        filters.addNefFilter(fc);
        filters.addPngFilter(fc);
        filters.addTiffFilter(fc);
        if (AstroPixelProcessor.extendedFormats) {
            // additional filters only when extended formats are enabled
            filters.addCr3Filter(fc);
            filters.addDngFilter(fc);
            filters.addFffFilter(fc);
            filters.addOrfFilter(fc);
            filters.addPefFilter(fc);
            filters.addRafFilter(fc);
            filters.addRawFilter(fc);
            filters.addRwlFilter(fc);
            filters.addRw2Filter(fc);
            filters.addArwFilter(fc);
            filters.add3frFilter(fc);
        }
    }

    /**
     * Stores the parent as a File built from its URI, which makes the path absolute. A file
     * without a parent leaves lastDirectory unchanged.
     */
    private static void rememberDirectory(File file) {
        if (file != null && file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                AppPreferences.lastDirectory = new File(parent.toURI());
            }
        }
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original Throwable is thrown as is. The return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
