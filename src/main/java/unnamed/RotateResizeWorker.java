package unnamed;

import java.io.File;

import javax.swing.SwingWorker;

class RotateResizeWorker extends SwingWorker<Void, Void> {

	RotateResizeWorker(BatchRotateResizeHandler owner, File[] files, Object[] frame) {
	}

	@Override
	protected Void doInBackground() {
		throw new UnsupportedOperationException("issue 11");
	}

}
