package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

/**
 * Converts the pixels of an image into a new 16-bit image for writing: every sample is divided by
 * scale (the sample value that becomes full scale) and mapped onto 0..65535. The rows are split
 * over ConvertPixelsWorker instances on the worker pool.
 */
public class RasterConverter {

    final BufferedImage source;
    WritableRaster target;
    final int bandCount;
    final int width;
    final float scale;

    /**
     * @param source the image to convert, any data type, 1 or 3 bands
     * @param scale the source value that becomes 65535 (1 for normalized data, 65535 for 16-bit)
     */
    public RasterConverter(BufferedImage source, float scale) {
        this.source = source;
        this.scale = scale;
        this.bandCount = source.getRaster().getNumBands();
        this.width = source.getWidth();
    }

    /**
     * Maps a normalized sample onto 0..65535, rounded and clipped.
     */
    static int scaleSample(float normalized) {
        int v = Math.round(normalized * 65535.0f);
        if (v < 0)
            return 0;
        if (v > 65535)
            return 65535;
        return v;
    }

    /**
     * Returns the converted 16-bit image, or null when a worker failed or the calling thread was
     * interrupted.
     */
    public BufferedImage convert() {
        int height = source.getHeight();
        BufferedImage out = RawImageLoader.createImage(DataBuffer.TYPE_USHORT, width, height, bandCount);
        target = out.getRaster();
        int parts = Math.max(1, Math.min(AstroPixelProcessor.threadCount, height));
        ConvertPixelsWorker[] workers = new ConvertPixelsWorker[parts];
        for (int k = 0; k < parts; k++) {
            workers[k] = new ConvertPixelsWorker(this, k * height / parts, (k + 1) * height / parts);
            AstroPixelProcessor.executor.submit(workers[k]);
        }
        try {
            for (int k = 0; k < parts; k++)
                workers[k].get();
        } catch (InterruptedException e) {
            for (ConvertPixelsWorker w : workers)
                w.cancel(true);
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            return null;
        }
        return out;
    }
}
