package unnamed;

import javax.swing.SwingWorker;

public class RegistrationSaveTask extends SwingWorker<Object, Void> {

    final RegisterSavePanel panel;

    public RegistrationSaveTask(RegisterSavePanel panel) {
        this.panel = panel;
    }

    @Override
    protected Object doInBackground() {
        throw new UnsupportedOperationException("issue 9");
    }
}
