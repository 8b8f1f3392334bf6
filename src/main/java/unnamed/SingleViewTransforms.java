package unnamed;

import java.awt.geom.AffineTransform;

/**
 * Zoom and offset of the single view (MainFrame.singleView): a view point is the image point
 * times zoomLevel plus the offset. Unlike ViewATransforms, createTransform takes the offsets first.
 */
public class SingleViewTransforms {

	public static double offsetX, offsetY;
	public static double zoomLevel = 1.d;

	/**
	 * @param inverse true for the view to image transform, false for image to view
	 */
	public static AffineTransform createTransform(double offX, double offY, double zoom, boolean inverse) {
		if (inverse) {
			return new AffineTransform(1.d / zoom, 0.d, 0.d, 1.d / zoom, -offX / zoom, -offY / zoom);
		}
		return new AffineTransform(zoom, 0.d, 0.d, zoom, offX, offY);
	}
}
