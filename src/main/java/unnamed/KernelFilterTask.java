package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Applies the convolution kernel filter to all image pixels in a single pass
 * over a range of rows, each color channel on its own.
 *
 */
class KernelFilterTask extends SwingWorker {

    final ImageProcessor owner;
    int startRow, endRow;

    /**
     * Creates a kernel-filter task for the specified rows.
     *
     * @param owner the image processor this task acts on
     * @param startRow the first row to process
     * @param endRow the exclusive end row of the range
     */
    public KernelFilterTask(final ImageProcessor owner, int startRow, int endRow) {
        // Reads pixels up to kernelRadius rows beyond the range but writes only images[1], so
        // tasks on adjacent ranges never change each other's input.
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * Applies the kernel filtering to every pixel in the row range.
     *
     * <p>When clamping is disabled, kernel results are accepted as-is. When
     * clamping is enabled, results are limited to the configured percentage
     * around the source pixel value. Each channel is written separately.
     *
     * @return always {@code null}
     */
    protected Void process() {
        // Cancellation is checked per pixel and between steps. A cancelled task leaves images[1]
        // partly written.
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        double height = endRow - startRow;
        double v, value, valueCopy, maxFactor, minFactor;
        double kSum, kWeightedSum;
        if (!owner.clampEnabled) {
            // kernel results accepted as is
            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.width; x++) {
                    if (isCancelled()) {
                        return null;
                    }
                    for (int p = 0; p < owner.channels; p++) {
                        // The mask reads the sample as unsigned 0..65535. valueCopy keeps it
                        // because value is reused inside the kernel loop.
                        value = owner.pixels[p][y][x] & 0xFFFF;
                        valueCopy = value;
                        if (isCancelled()) {
                            return null;
                        }
                        // With radius 2 and width 100, columns 0, 1, 98 and 99 take this path.
                        if ((x < owner.kernelRadius) || (x >= (owner.width - owner.kernelRadius)) || (y < owner.kernelRadius) || (y >= (owner.height - owner.kernelRadius))) {
                            // kernel overlapping image bounds
                            kWeightedSum = 0.0;
                            kSum = 0.0;
                            for (int i = 0; i < owner.kernelSize; i++) {
                                for (int j = 0; j < owner.kernelSize; j++) {
                                    if (((x + (j - owner.kernelRadius)) < 0) || ((x + (j - owner.kernelRadius)) >= owner.width) || ((y + (i - owner.kernelRadius)) < 0) || ((y + (i - owner.kernelRadius)) >= owner.height)) {
                                        // kernel operating outside image bounds
                                        continue; // ignore pixels outside image bounds
                                    }
                                    value = owner.pixels[p][y + (i - owner.kernelRadius)][x + (j - owner.kernelRadius)] & 0xFFFF;
                                    kWeightedSum += owner.kernel[i][j] * value;
                                    kSum += owner.kernel[i][j];
                                }
                            }
                            // Only in-bounds weights are summed, so the partial kernel is
                            // renormalized. The interior path never divides, so both paths agree
                            // only when the whole kernel sums to 1.
                            value = kWeightedSum / kSum; // kernel result must be normalized to maintain brightness
                        } else {
                            // kernel operating fully within image bounds
                            kWeightedSum = 0.0;
                            for (int i = 0; i < owner.kernelSize; i++) {
                                for (int j = 0; j < owner.kernelSize; j++) {
                                    value = owner.pixels[p][y + (i - owner.kernelRadius)][x + (j - owner.kernelRadius)] & 0xFFFF;
                                    kWeightedSum += owner.kernel[i][j] * value;
                                }
                            }
                            value = kWeightedSum;
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        // value is the result of the kernel operation
                        if (value == 0.0) {
                            // A zero result maps straight to offset; with smoothing 0 the ratio
                            // below would divide by zero. offset then indexes levels unclamped, so
                            // it must lie within levels.
                            value = owner.offset;
                        } else {
                            // Output is gain times source over smoothed result, plus offset.
                            // Source 1000, result 900, smoothing 100 and gain 2 give 2 * 1000 /
                            // 1000 = 2 before offset.
                            if (owner.saturation == 0.0) {
                                // no saturation, constant smoothing
                                value = ImageProcessor.clamp(owner.gain * (valueCopy / (value + owner.smoothing)) + owner.offset, owner.maxValue);
                            } else {
                                // saturation, smoothing scaled with brightness
                                v = (1.0 + owner.saturation * valueCopy / owner.maxValue) * owner.smoothing;
                                // v grows with brightness. Saturation 1, smoothing 10 and a source
                                // at half of maxValue give v = 1.5 * 10 = 15. The factor (maxValue
                                // - offset) * (maxValue + v) / maxValue takes the place of gain.
                                value = ImageProcessor.clamp((owner.maxValue - owner.offset) * (owner.maxValue + v) / owner.maxValue * (valueCopy / (value + v)) + owner.offset, owner.maxValue);
                            }
                        }
                        // apply image stretch
                        value = owner.levels[(int)(Math.round(value))];
                        if (isCancelled()) {
                            return null;
                        }
                        // set pixel in output image
                        ((BufferedImage)owner.images[1]).getRaster().setSample(x, y, p, value);
                    }
                }
                // Progress runs from 2 to 98 over the rows, and 100 is set only after the last
                // one.
                setProgress((int)(2.0 + (y - startRow) / height * 97.0));
            }
        } else {
            // result must be checked against min/max deviation from source value
            maxFactor = 1.0 + owner.clampPercent / 100.0;
            minFactor = 1.0 - owner.clampPercent / 100.0;
            double kSourceValue, maxAllowed, minAllowed;
            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.width; x++) {
                    if (isCancelled()) {
                        return null;
                    }
                    for (int p = 0; p < owner.channels; p++) {
                        value = owner.pixels[p][y][x] & 0xFFFF;
                        kSourceValue = value; // kernel source value before clamping
                        valueCopy = value;
                        if (isCancelled()) {
                            return null;
                        }
                        if ((x < owner.kernelRadius || x >= (owner.width - owner.kernelRadius)) || (y < owner.kernelRadius || y >= (owner.height - owner.kernelRadius))) { // kernel overlapping image bounds
                            kWeightedSum = 0.0;
                            kSum = 0.0;

                            for (int i = 0; i < owner.kernelSize; i++) {
                                for (int j = 0; j < owner.kernelSize; j++) {
                                    if (((x + (j - owner.kernelRadius)) < 0) || ((x + (j - owner.kernelRadius)) >= owner.width) || ((y + (i - owner.kernelRadius)) < 0) || ((y + (i - owner.kernelRadius)) >= owner.height)) {
                                        // kernel operating outside image bounds
                                        continue; // ignore pixels outside image bounds
                                    }
                                    value = owner.pixels[p][y + (i - owner.kernelRadius)][x + (j - owner.kernelRadius)] & 0xFFFF;
                                    kWeightedSum += owner.kernel[i][j] * value;
                                    kSum += owner.kernel[i][j];
                                }
                            }
                            value = kWeightedSum / kSum; // kernel result must be normalized to maintain brightness
                        } else { // kernel operating fully within image bounds
                            kWeightedSum = 0.0;
                            for (int i = 0; i < owner.kernelSize; i++) {
                                for (int j = 0; j < owner.kernelSize; j++) {
                                    value = owner.pixels[p][y + (i - owner.kernelRadius)][x + (j - owner.kernelRadius)] & 0xFFFF;
                                    kWeightedSum += owner.kernel[i][j] * value;
                                }
                            }
                            value = kWeightedSum;
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        // value is the result of the kernel operation
                        maxAllowed = kSourceValue * maxFactor;
                        minAllowed = kSourceValue * minFactor;
                        // For source 1000 at 20 percent, results outside 800..1200 move to the
                        // nearer bound. A zero source pins both bounds to 0, so the pixel becomes
                        // offset.
                        if (value < minAllowed) {
                            value = minAllowed;
                        } else if (value > maxAllowed) {
                            value = maxAllowed;
                        }

                        if (value == 0.0) {
                            value = owner.offset;
                        } else {
                            if (owner.saturation == 0.0) {
                                // no saturation, constant smoothing
                                value = ImageProcessor.clamp(owner.gain * (valueCopy / (value + owner.smoothing)) + owner.offset, owner.maxValue);
                            } else {
                                // saturation, smoothing scaled with brightness
                                v = (1.0 + owner.saturation * valueCopy / owner.maxValue) * owner.smoothing;
                                value = ImageProcessor.clamp((owner.maxValue - owner.offset) * (owner.maxValue + v) / owner.maxValue * (valueCopy / (value + v)) + owner.offset, owner.maxValue);
                            }
                        }

                        // apply image stretch
                        value = owner.levels[(int)(Math.round(value))];
                        if (isCancelled()) {
                            return null;
                        }

                        // set pixel in output image
                        ((BufferedImage)owner.images[1]).getRaster().setSample(x, y, p, value);
                    }
                }
                setProgress((int)(2.0 + (y - startRow) / height * 97.0));
            }
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        // Runs on the Swing thread. Exceptions from process() are caught and discarded.
        try {
            get();
        } catch (InterruptedException | ExecutionException | CancellationException ignore) {}
    }

    @Override
    protected Object doInBackground() {
        // The no-argument process() does not override SwingWorker's process(List). It runs only
        // here, on the worker thread.
        return process();
    }
}
