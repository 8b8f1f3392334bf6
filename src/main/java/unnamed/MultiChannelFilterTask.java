package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Applies per-channel convolution kernel filtering to all image pixels in a
 * single pass over a range of rows, followed by a color transform of the
 * resulting channel values.
 *
 */
class MultiChannelFilterTask extends SwingWorker {

    final ImageProcessor owner;
    int startRow, endRow;

    /**
     * Creates a multi-channel filter task for the specified rows.
     *
     * @param owner the image processor this task acts on
     * @param startRow the first row to process
     * @param endRow the exclusive end row of the range
     */
    public MultiChannelFilterTask(final ImageProcessor owner, int startRow, int endRow) {
        // startRow is inclusive and endRow exclusive. Pixels are read up to kernelRadius rows
        // outside the range, but only images[1] is written.
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * Applies per-channel kernel filtering to every pixel in the row range.
     *
     * <p>When clamping is disabled, kernel results are accepted as-is. When
     * clamping is enabled, results are limited to the configured percentage
     * around the source value. The average of the per-channel weights, times
     * the scale, is passed with the channel values to the color transform.
     *
     * @return always {@code null}
     */
    protected Void process() {
        // Cancellation is checked per pixel and between steps, so a cancelled task leaves
        // images[1] partly written.
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        double height = endRow - startRow;
        double sum, v, weight, value, valueCopy, maxFactor, minFactor;
        double kSum, kWeightedSum;
        // One buffer per task. From the second pixel on it is the array returned by
        // ColorTransform.transform, which must then hold at least channels entries.
        double[] outPixel = new double[owner.channels];
        if (!owner.clampEnabled) {
            // kernel results accepted as is
            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.width; x++) {
                    if (isCancelled()) {
                        return null;
                    }
                    // Reset per pixel. It collects weightOf of each channel's source-to-result
                    // ratio.
                    sum = 0.0;
                    for (int p = 0; p < owner.channels; p++) {
                        // Read as unsigned 0..65535. valueCopy keeps it while value is reused in
                        // the kernel loop.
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
                            // The renormalized edge result matches the undivided interior result
                            // only when the whole kernel sums to 1.
                            value = kWeightedSum / kSum; // kernel must be normalized to maintain brightness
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
                            // Zero result: the channel gets offset without levels and adds nothing
                            // to sum. sum is still divided by channels, so with three channels and
                            // one zero, two weights are averaged over 3.
                            outPixel[p] = owner.offset;
                        } else {
                            if (owner.saturation == 0.0) {
                                // no saturation, constant smoothing
                                weight = valueCopy / (value + owner.smoothing);
                                sum += owner.weightOf(weight);
                                // The (int) cast truncates, so a clamped 99.9 indexes levels[99].
                                // Levels are applied per channel, before the colour transform.
                                outPixel[p] = owner.levels[(int)ImageProcessor.clamp(owner.gain * weight + owner.offset, owner.maxValue)];
                            } else {
                                // saturation, smoothing scaled with brightness
                                v = (1.0 + owner.saturation * valueCopy / owner.maxValue) * owner.smoothing;
                                // Here weight holds the gain-like factor and value the ratio.
                                // weightOf still gets the ratio, as in the branch above.
                                weight = (owner.maxValue - owner.offset) * (owner.maxValue + v) / owner.maxValue;
                                value = valueCopy / (value + v);
                                sum += owner.weightOf(value);
                                outPixel[p] = owner.levels[(int)ImageProcessor.clamp(weight * value + owner.offset, owner.maxValue)];
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    // average weight over channels
                    sum /= owner.channels;
                    // apply color transform
                    outPixel = ColorTransform.transform(outPixel, sum * owner.scale, owner.maxValue);
                    // Only bands 0 to 2 of images[1] are written, whatever channels is.
                    if (isCancelled()) {
                        return null;
                    }
                    // set pixel color in output image
                    ((BufferedImage)owner.images[1]).getRaster().setSample(x, y, 0, outPixel[0]);
                    ((BufferedImage)owner.images[1]).getRaster().setSample(x, y, 1, outPixel[1]);
                    ((BufferedImage)owner.images[1]).getRaster().setSample(x, y, 2, outPixel[2]);
                }
                // Progress runs from 2 to 98 over the rows; 100 is set after the last one.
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
                    sum = 0.0;
                    for (int p = 0; p < owner.channels; p++) {
                        value = owner.pixels[p][y][x] & 0xFFFF;
                        kSourceValue = value; // kernel source value before clamping
                        valueCopy = value;
                        if (isCancelled()) {
                            return null;
                        }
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
                            value = kWeightedSum / kSum; // kernel must be normalized to maintain brightness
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
                        maxAllowed = kSourceValue * maxFactor;
                        minAllowed = kSourceValue * minFactor;
                        // For source 1000 at 20 percent, results outside 800..1200 move to the
                        // nearer bound. A zero source pins both bounds to 0, so the channel
                        // becomes offset.
                        if (value < minAllowed) {
                            value = minAllowed;
                        } else if (value > maxAllowed) {
                            value = maxAllowed;
                        }

                        if (value == 0.0) {
                            outPixel[p] = owner.offset;
                        } else {
                            if (owner.saturation == 0.0) {
                                // no saturation, constant smoothing
                                weight = valueCopy / (value + owner.smoothing);
                                sum += owner.weightOf(weight);
                                outPixel[p] = owner.levels[(int)ImageProcessor.clamp(owner.gain * weight + owner.offset, owner.maxValue)];
                            } else {
                                // saturation, smoothing scaled with brightness
                                v = (1.0 + owner.saturation * valueCopy / owner.maxValue) * owner.smoothing;
                                weight = (owner.maxValue - owner.offset) * (owner.maxValue + v) / owner.maxValue;
                                value = valueCopy / (value + v);
                                sum += owner.weightOf(value);
                                outPixel[p] = owner.levels[(int)ImageProcessor.clamp(weight * value + owner.offset, owner.maxValue)];
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    // average weight over channels
                    sum /= owner.channels;
                    // apply color transform
                    outPixel = ColorTransform.transform(outPixel, sum * owner.scale, owner.maxValue);
                    if (isCancelled()) {
                        return null;
                    }
                    // set pixel color in output image
                    ((BufferedImage)owner.images[1]).getRaster().setSample(x, y, 0, outPixel[0]);
                    ((BufferedImage)owner.images[1]).getRaster().setSample(x, y, 1, outPixel[1]);
                    ((BufferedImage)owner.images[1]).getRaster().setSample(x, y, 2, outPixel[2]);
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
