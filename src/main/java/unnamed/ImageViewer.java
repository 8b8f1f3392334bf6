package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * One view of the image viewer: the single view (MainFrame.singleView) or one half of the split
 * view (MainFrame.viewA, MainFrame.viewB). It shows its frame stretched (ImageProcessor), fitted
 * (mode 0), at actual pixels (mode 1) or zoomed and panned by the user (mode 2: wheel zooms, drag
 * pans, a double click switches between fit and actual pixels), with an optional histogram and,
 * in crop mode, the crop rectangle. Its zoom and offsets are held in SingleViewTransforms (single
 * view), ViewATransforms (view A) and ViewBTransforms (view B).
 */
public class ImageViewer extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener {

	private static final long serialVersionUID = 1L;

	/** the frame shown in the active view, null when none */
	public static Object[] imageData;
	/** set once a selected frame is shown; the crop prompt waits for it */
	public static volatile boolean cropConfirmed;
	/** holds the single view, or views A and B side by side in split view */
	public static final JPanel viewerPanel = new JPanel(new GridLayout(1, 1));

	/** 0 fit to the view, 1 actual pixels from the top left, 2 zoomed and panned by the user */
	int mode;

	private final int index; // 0 single view, 1 view A, 2 view B
	private Object[] frame;
	private BufferedImage display;
	private int histogramBins;
	private boolean histogramShown;
	private long[][] histogram;
	private int loadCount;
	private String message;
	private int dragX, dragY;

	private ImageViewer(int index) {
		this.index = index;
		histogramBins = index == 0 ? 50 : 10;
		setBackground(Color.DARK_GRAY);
		setOpaque(true);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}

	/**
	 * Creates the single view, the split views A and B and the crop listener into MainFrame, puts
	 * the single view into viewerPanel and sets MainFrame.fileSelectionListener, which loads the
	 * selected row of the frame list into the active view (added to MainFrame.fileList when that
	 * exists already). Runs on the event dispatch thread.
	 */
	public static void createViews() {
		MainFrame.singleView = new ImageViewer(0);
		MainFrame.viewA = new ImageViewer(1);
		MainFrame.viewB = new ImageViewer(2);
		MainFrame.cropSelectionListener = new CropController();
		MainFrame.fileSelectionListener = e -> {
			int row = MainFrame.fileTable.getSelectedRow();
			if (e.getValueIsAdjusting() || row < 0 || row >= MainFrame.fileEntries.length) {
				return;
			}
			MainFrame.selectedIndex = row;
			MainFrame.lastSelectedIndex = row;
			MainFrame.selectedFile = (File) MainFrame.fileEntries[row][2];
			MainFrame.selectedFileCopy = MainFrame.selectedFile;
			MainFrame.isLoading = true;
			activeView().reset();
			MainFrame.fileTable.scrollRectToVisible(MainFrame.fileTable.getCellRect(row, 0, true));
		};
		if (MainFrame.fileList != null) {
			MainFrame.fileList.addListSelectionListener(MainFrame.fileSelectionListener);
		}
		viewerPanel.add(MainFrame.singleView);
	}

	/**
	 * @return view A or B in a ready split view (as viewASelected says), else the single view
	 */
	static ImageViewer activeView() {
		if (AstroPixelProcessor.splitViewEnabled && AstroPixelProcessor.splitViewReady) {
			return AstroPixelProcessor.viewASelected ? MainFrame.viewA : MainFrame.viewB;
		}
		return MainFrame.singleView;
	}

	/**
	 * Shows a frame record in the active view (e.g. the result of a tool).
	 */
	public static void showFrame(Object[] frame) {
		ImageViewer view = activeView();
		view.frame = frame;
		imageData = frame;
		view.display();
	}

	/**
	 * Clears the view. When it is the active view and MainFrame.isLoading is set, starts loading
	 * MainFrame.selectedFile into it.
	 */
	public void reset() {
		loadCount++;
		frame = null;
		display = null;
		histogram = null;
		message = null;
		if (this == activeView()) {
			imageData = null;
			if (MainFrame.isLoading && MainFrame.selectedFile != null) {
				load(MainFrame.selectedFile);
			}
		}
		repaint();
	}

	/**
	 * Stretches the view's frame again (after its data changed) and repaints.
	 */
	public void display() {
		if (frame == null) {
			repaint();
			return;
		}
		final Object[] shown = frame;
		final int count = ++loadCount;
		new SwingWorker<BufferedImage, Void>() {
			@Override
			protected BufferedImage doInBackground() throws Exception {
				return render(shown);
			}

			@Override
			protected void done() {
				try {
					BufferedImage image = get();
					if (count == loadCount) {
						show(shown, image);
					}
				} catch (ExecutionException e) {
					ModuleErrorDialog.showModuleError(e, "ImageViewer");
				} catch (InterruptedException ignore) {
				}
			}
		}.execute();
	}

	/**
	 * Shows the histogram of the view with this many bins; the same count again while it is shown
	 * hides it (the histogram check box calls this on every click).
	 */
	public void setHistogramBins(int bins) {
		histogramShown = !histogramShown || bins != histogramBins;
		histogramBins = bins;
		computeHistogram();
	}

	/**
	 * Lays the viewer panel out again after the split view switch changed: views A and B side by
	 * side (view A takes the single view's frame) or the single view (taking the active split
	 * view's frame).
	 */
	public static void refreshLayout() {
		viewerPanel.removeAll();
		if (AstroPixelProcessor.splitViewEnabled) {
			MainFrame.viewA.copyFrom(MainFrame.singleView);
			AstroPixelProcessor.viewASelected = true;
			viewerPanel.setLayout(new GridLayout(1, 2, 4, 0));
			viewerPanel.add(MainFrame.viewA);
			viewerPanel.add(MainFrame.viewB);
		} else {
			MainFrame.singleView.copyFrom(AstroPixelProcessor.viewASelected ? MainFrame.viewA : MainFrame.viewB);
			viewerPanel.setLayout(new GridLayout(1, 1));
			viewerPanel.add(MainFrame.singleView);
		}
		AstroPixelProcessor.splitViewReady = AstroPixelProcessor.splitViewEnabled;
		imageData = activeView().frame;
		viewerPanel.revalidate();
		viewerPanel.repaint();
	}

	private void copyFrom(ImageViewer view) {
		loadCount++;
		frame = view.frame;
		display = view.display;
		message = null;
		computeHistogram();
	}

	/** sets a user zoom keeping the view centre */
	void setZoom(double zoom) {
		double[] t = transform();
		double cx = getWidth() / 2.d, cy = getHeight() / 2.d;
		setTransform(zoom, cx - (cx - t[1]) / t[0] * zoom, cy - (cy - t[2]) / t[0] * zoom);
		mode = 2;
	}

	// the stretched 8-bit image of a frame; a CFA frame is shown as its mosaic
	static BufferedImage render(Object[] frame) throws InterruptedException, ExecutionException {
		ImageProcessor processor = new ImageProcessor(RawImageLoader.collapseCfa(frame));
		processor.stretch();
		return processor.render();
	}

	private void load(final File file) {
		final int count = loadCount;
		message = "loading " + file.getName() + " ...";
		final String pattern = (String) AstroPixelProcessor.demosaicPatternBox.getSelectedItem();
		final boolean force = AstroPixelProcessor.forceCfaBox.isSelected();
		new SwingWorker<Object[], Void>() {
			private BufferedImage image;

			@Override
			protected Object[] doInBackground() throws Exception {
				Object[] loaded = RawImageLoader.load(file, pattern, force);
				image = render(loaded);
				return loaded;
			}

			@Override
			protected void done() {
				if (count != loadCount) {
					return;
				}
				MainFrame.isLoading = false;
				try {
					show(get(), image);
					ConsolePanel.writeLine("1) LOAD: showing " + file.getPath());
					cropConfirmed = true;
				} catch (InterruptedException | ExecutionException e) {
					message = null;
					repaint();
					RawImageLoader.showLoadError(e.getCause(), file);
				}
			}
		}.execute();
	}

	private void show(Object[] shown, BufferedImage image) {
		frame = shown;
		display = image;
		message = null;
		if (this == activeView()) {
			imageData = shown;
		}
		computeHistogram();
		repaint();
	}

	// counts the display values of each band into histogramBins bins (MainFrame.histogramTask)
	private void computeHistogram() {
		final BufferedImage image = display;
		final int bins = histogramBins;
		histogram = null;
		repaint();
		if (image == null) {
			return;
		}
		SwingWorker<long[][], Void> task = new SwingWorker<long[][], Void>() {
			@Override
			protected long[][] doInBackground() {
				Raster raster = image.getRaster();
				long[][] counts = new long[raster.getNumBands()][bins];
				int[] row = new int[raster.getWidth()];
				for (int b = 0; b < counts.length; b++) {
					for (int y = 0; y < raster.getHeight(); y++) {
						raster.getSamples(0, y, row.length, 1, b, row);
						for (int v : row) {
							counts[b][v * bins / 256]++;
						}
					}
				}
				return counts;
			}

			@Override
			protected void done() {
				try {
					if (image == display && bins == histogramBins) {
						histogram = get();
						repaint();
					}
				} catch (InterruptedException | ExecutionException ignore) {
				}
			}
		};
		MainFrame.histogramTask = task;
		task.execute();
	}

	// zoom, offsetX, offsetY of this view, updated for modes 0 and 1
	private double[] transform() {
		double zoom, offX, offY;
		if (index == 0) {
			zoom = SingleViewTransforms.zoomLevel;
			offX = SingleViewTransforms.offsetX;
			offY = SingleViewTransforms.offsetY;
		} else if (index == 1) {
			zoom = ViewATransforms.zoomLevel;
			offX = ViewATransforms.offsetX;
			offY = ViewATransforms.offsetY;
		} else {
			zoom = ViewBTransforms.zoomLevel;
			offX = ViewBTransforms.offsetX;
			offY = ViewBTransforms.offsetY;
		}
		if (display != null && mode != 2) {
			zoom = 1.d;
			offX = 0.d;
			offY = 0.d;
			if (mode == 0) {
				zoom = Math.min(getWidth() / (double) display.getWidth(), getHeight() / (double) display.getHeight());
				offX = (getWidth() - zoom * display.getWidth()) / 2.d;
				offY = (getHeight() - zoom * display.getHeight()) / 2.d;
			}
			setTransform(zoom, offX, offY);
		}
		return new double[] {zoom, offX, offY};
	}

	private void setTransform(double zoom, double offX, double offY) {
		if (index == 0) {
			SingleViewTransforms.zoomLevel = zoom;
			SingleViewTransforms.offsetX = offX;
			SingleViewTransforms.offsetY = offY;
		} else if (index == 1) {
			ViewATransforms.zoomLevel = zoom;
			ViewATransforms.offsetX = offX;
			ViewATransforms.offsetY = offY;
		} else {
			ViewBTransforms.zoomLevel = zoom;
			ViewBTransforms.offsetX = offX;
			ViewBTransforms.offsetY = offY;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(new Color(204, 255, 255));
		g2.setFont(AstroPixelProcessor.defaultFont);
		if (display != null) {
			double[] t = transform();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, t[0] < 1.d
					? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g2.drawImage(display, new AffineTransform(t[0], 0.d, 0.d, t[0], t[1], t[2]), null);
			g2.drawString(frame[0] + "  " + Math.round(t[0] * 100.d) + "%", 10, getHeight() - 10);
		} else if (message != null) {
			g2.drawString(message, 10, 20);
		}
		long[][] counts = histogram;
		if (counts != null && histogramShown) {
			paintHistogram(g2, counts);
		}
		if (ListenerManager.cropMode && this == activeView()) {
			g2.setColor(Color.RED);
			g2.drawRect(Math.min(MainFrame.cropStartX, MainFrame.cropEndX), Math.min(MainFrame.cropStartY, MainFrame.cropEndY),
					Math.abs(MainFrame.cropEndX - MainFrame.cropStartX), Math.abs(MainFrame.cropEndY - MainFrame.cropStartY));
		}
		g2.dispose();
	}

	// the histogram in the top right corner, one outline per band
	private void paintHistogram(Graphics2D g2, long[][] counts) {
		int w = Math.min(256, getWidth() / 3), h = Math.min(120, getHeight() / 4);
		int x0 = getWidth() - w - 10, y0 = 10;
		g2.setColor(new Color(0, 0, 0, 160));
		g2.fillRect(x0, y0, w, h);
		long max = 1;
		for (long[] band : counts) {
			for (long c : band) {
				max = Math.max(max, c);
			}
		}
		Color[] colors = counts.length == 1 ? new Color[] {Color.LIGHT_GRAY} : new Color[] {Color.RED, Color.GREEN, Color.CYAN};
		for (int b = 0; b < counts.length; b++) {
			g2.setColor(colors[b]);
			int bins = counts[b].length;
			for (int i = 0; i < bins; i++) {
				int barHeight = (int) (counts[b][i] * (h - 4) / max);
				g2.drawRect(x0 + i * w / bins, y0 + h - barHeight, Math.max(1, w / bins - 1), barHeight);
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (index != 0 && AstroPixelProcessor.viewASelected != (index == 1)) {
			AstroPixelProcessor.viewASelected = index == 1;
			imageData = frame;
		}
		dragX = e.getX();
		dragY = e.getY();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (ListenerManager.cropMode || display == null) {
			return;
		}
		double[] t = transform();
		setTransform(t[0], t[1] + e.getX() - dragX, t[2] + e.getY() - dragY);
		mode = 2;
		dragX = e.getX();
		dragY = e.getY();
		repaint();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (ListenerManager.cropMode || display == null) {
			return;
		}
		double[] t = transform();
		double zoom = Math.max(0.01d, Math.min(32.d, t[0] * Math.pow(1.25d, -e.getPreciseWheelRotation())));
		// keep the image point under the mouse in place
		setTransform(zoom, e.getX() - (e.getX() - t[1]) / t[0] * zoom, e.getY() - (e.getY() - t[2]) / t[0] * zoom);
		mode = 2;
		AppPreferences.imageViewerZoomFactor = zoom;
		repaint();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (!ListenerManager.cropMode && e.getClickCount() == 2) {
			mode = mode == 0 ? 1 : 0;
			repaint();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}
}
