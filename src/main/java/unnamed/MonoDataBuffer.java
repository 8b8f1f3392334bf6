package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import javax.swing.SwingWorker;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Holds the raw integer samples of one FITS data unit (16 or 32 bits, one plane after the other)
 * in a flat array and converts one plane at a time, split in row ranges over the convert workers,
 * into rows of unsigned samples: the stored signed value plus the FITS BZERO offset of unsigned
 * data (32768 for 16 bits, 2147483648 for 32 bits), kept as the bit pattern of the unsigned
 * value.
 */
public class MonoDataBuffer {

	/** BZERO of unsigned 16-bit FITS data */
	static final double unsignedShortOffset = 32768.d;
	/** BZERO of unsigned 32-bit FITS data */
	static final double unsignedIntOffset = 2147483648.d;

	// read by ConvertMonoDataBufferShortWorker and ConvertMonoDataBufferIntWorker
	int rowStride, rowOffset, baseOffset, columnCount;
	double scale = 1.d;
	short[] shortData;
	short[][] shortData2D;
	int[] intData;
	int[][] intData2D;

	private final int rowCount;

	/**
	 * @param data the stored 16-bit samples, plane after plane, row after row
	 * @param width samples per row
	 * @param height rows per plane
	 */
	public MonoDataBuffer(short[] data, int width, int height) {
		shortData = data;
		rowStride = columnCount = width;
		rowCount = height;
	}

	/**
	 * @param data the stored 32-bit samples, plane after plane, row after row
	 * @param width samples per row
	 * @param height rows per plane
	 */
	public MonoDataBuffer(int[] data, int width, int height) {
		intData = data;
		rowStride = columnCount = width;
		rowCount = height;
	}

	/**
	 * Converts one plane of the 16-bit buffer.
	 *
	 * @return the rows of the plane, unsigned samples as short bit patterns
	 */
	public short[][] convertShortPlane(int plane) throws InterruptedException, ExecutionException {
		rowOffset = plane * rowCount;
		shortData2D = new short[rowCount][columnCount];
		runOverRows(rowCount, (start, end) -> new ConvertMonoDataBufferShortWorker(this, start, end));
		short[][] rows = shortData2D;
		shortData2D = null;
		return rows;
	}

	/**
	 * Converts one plane of the 32-bit buffer.
	 *
	 * @return the rows of the plane, unsigned samples as int bit patterns
	 */
	public int[][] convertIntPlane(int plane) throws InterruptedException, ExecutionException {
		rowOffset = plane * rowCount;
		intData2D = new int[rowCount][columnCount];
		runOverRows(rowCount, (start, end) -> new ConvertMonoDataBufferIntWorker(this, start, end));
		int[][] rows = intData2D;
		intData2D = null;
		return rows;
	}

	/**
	 * Runs one worker per thread over the rows, one row range each as the band loaders split them,
	 * and waits for them all (the convert workers here, ImageProcessor's display tasks). The
	 * workers go to the unbounded pool, so a loader running in a worker pool never waits on its
	 * own pool.
	 *
	 * @param factory makes the worker of the rows start (inclusive) to end (exclusive)
	 */
	static void runOverRows(int rows, BiFunction<Integer, Integer, SwingWorker<?, ?>> factory)
			throws InterruptedException, ExecutionException {
		SwingWorker<?, ?>[] workers = new SwingWorker<?, ?>[AstroPixelProcessor.threadCount];
		int chunkSize = (rows / workers.length) + 1;
		for (int i = 0; i < workers.length; i++) {
			workers[i] = factory.apply(Math.min(i * chunkSize, rows), Math.min((i + 1) * chunkSize, rows));
			AppPreferences.executor.submit(workers[i]);
		}
		try {
			for (SwingWorker<?, ?> worker : workers) {
				worker.get();
			}
		} catch (InterruptedException | ExecutionException e) {
			for (SwingWorker<?, ?> worker : workers) {
				worker.cancel(true);
			}
			throw e;
		}
	}
}
