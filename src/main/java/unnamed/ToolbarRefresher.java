/*
 * Runnable given to SwingUtilities.invokeLater so that the busy state is switched back on the
 * event thread.
 */
package unnamed;

class ToolbarRefresher implements Runnable {
    final HeaderModifier owner;
    ToolbarRefresher(HeaderModifier owner){
        this.owner = owner;
    }
    @Override public void run() {

        BusyStateSwitcher.switchBusyState(true,
                true, true, true, false);
    }
}
