package unnamed;

/**
 * Queued with SwingUtilities.invokeLater so that the controls are re-enabled on the event dispatch
 * thread.
 */
class ReenableControlsTask implements Runnable {
    final BatchAddMultiplyListener owner;

    ReenableControlsTask(BatchAddMultiplyListener m) {
        this.owner = m;
    }

    @Override
    public void run() {
        // Task to be run on the EDT
        BusyStateSwitcher.switchBusyState(true, true, true, true, false);
    }
}
