package unnamed;

import java.io.File;

import javax.swing.SwingWorker;

class FrameCropWorker extends SwingWorker<Void, Void> {

	FrameCropWorker(CropAction owner, File[] files, Object[] frame) {
	}

	@Override
	protected Void doInBackground() {
		throw new UnsupportedOperationException("issue 11");
	}

}
