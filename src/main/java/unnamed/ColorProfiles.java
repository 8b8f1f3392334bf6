/*
 * Maps a profile name to a Java color space, either a built-in gray or sRGB space or an ICC
 * profile read from the classpath, and uses it in two ways. convertToProfile re-expresses an
 * image's pixel samples in that space. embedProfile writes the profile's deflated bytes into an
 * image's native metadata as an iCCP node. Both leave their input unchanged for "no profile/linear
 * data". loadColorSpace returns null for any name it does not list.
 */
package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.stream.IntStream;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

import com.dalrivio.astropixelprocessor.ConsolePanel;

public class ColorProfiles {

	/**
	 * Resolves the name by exact, case-sensitive match. Two names map to the built-in gray and
	 * sRGB spaces, and each other listed name reads one ICC file through the context class loader.
	 * When reading a profile throws IOException, the failure is written to the console and sRGB is
	 * used instead.
	 */
	private static ColorSpace loadColorSpace( String icc_color_profile_name ){
		InputStream is = null;
		ColorSpace cs = null;
		ICC_Profile ip;
		if( icc_color_profile_name.equals("Linear Gray")) {
			//no icc profile, use generic linear data
			cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		}else if( icc_color_profile_name.equals("sRGB v2.1 java") ){
			cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		}
		else if( icc_color_profile_name.equals("sRGB v2 Legacy") ){
			// Every ICC branch follows the same order: open the resource, build the profile, wrap
			// it as a color space, close the stream, then log success. The success line is written
			// only once the space exists.
			try {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream("sRGB_IEC61966-2-1_black_scaled.icc");
				ip = ICC_Profile.getInstance(is);
				cs = new ICC_ColorSpace(ip);
				is.close();
				is = null;
				ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : sRGB v2 Legacy");
			} catch (IOException e) {
				ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : sRGB v2 Legacy");
				cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if( icc_color_profile_name.equals("sRGB v2 2014") ){
			try {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream("sRGB2014.icc");
				ip = ICC_Profile.getInstance(is);
				cs = new ICC_ColorSpace(ip);
				is.close();
				is = null;
				ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : sRGB v2 2014");
			} catch (IOException e) {
				ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : sRGB v2 2014");
				cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if( icc_color_profile_name.equals("sRGB v4 Preference") ){
			try {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream("sRGB_v4_ICC_preference.icc");
				ip = ICC_Profile.getInstance(is);
				cs = new ICC_ColorSpace(ip);
				is.close();
				is = null;
				ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : sRGB v4 Preference");
			} catch (IOException e) {
				ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : sRGB v4 Preference");
				cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if( icc_color_profile_name.equals("sRGB v4 Appearance") ){
			try {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream("sRGB_ICC_v4_Appearance.icc");
				ip = ICC_Profile.getInstance(is);
				cs = new ICC_ColorSpace(ip);
				is.close();
				is = null;
				ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : sRGB v4 Appearance");
			} catch (IOException e) {
				ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : sRGB v4 Appearance");
				cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		
		//adobe RGB 1998
		else if( icc_color_profile_name.equals("Adobe RGB 1998") ){
			try {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream("AdobeRGB1998.icc");
				ip = ICC_Profile.getInstance(is);
				cs = new ICC_ColorSpace(ip);
				is.close();
				is = null;
				ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : Adobe RGB 1998");
			} catch (IOException e) {
				ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : Adobe RGB 1998");
				cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		//color match rgb
		else if( icc_color_profile_name.equals("ColorMatch RGB") ){
			try {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream("ColorMatchRGB.icc");
				ip = ICC_Profile.getInstance(is);
				cs = new ICC_ColorSpace(ip);
				is.close();
				is = null;
				ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : ColorMatch RGB");
			} catch (IOException e) {
				ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : ColorMatch RGB");
				cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		//apple rgb
		else if( icc_color_profile_name.equals("Apple RGB") ){
			try {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream("AppleRGB.icc");
				ip = ICC_Profile.getInstance(is);
				cs = new ICC_ColorSpace(ip);
				is.close();
				is = null;
				ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : Apple RGB");
			} catch (IOException e) {
				ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : Apple RGB");
				cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		//pro photo rgb
		else if( icc_color_profile_name.equals("ProPhoto RGB") ){
			try {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream("ProPhoto.icc");
				ip = ICC_Profile.getInstance(is);
				cs = new ICC_ColorSpace(ip);
				is.close();
				is = null;
				ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : ProPhoto RGB");
			} catch (IOException e) {
				// Only this branch also prints the exception message and stack trace to standard
				// output before writing the console line.
				System.out.println("error "+e.getMessage());
				e.printStackTrace();
				ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : ProPhoto RGB");
				cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		//wide gamut rgb
		else if( icc_color_profile_name.equals("Wide-gamut RGB") ){
			try {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream("WideGamut.icc");
				ip = ICC_Profile.getInstance(is);
				cs = new ICC_ColorSpace(ip);
				is.close();
				is = null;
				ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : Wide-gamut RGB");
			} catch (IOException e) {
				ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : Wide-gamut RGB");
				cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		// Null when the name matched none of the branches above.
		return cs;
	}
	/**
	 * Returns the same instance for single-band rasters and for "no profile/linear data".
	 * Otherwise it builds a new image whose samples are converted from the source color space,
	 * keeping the source's alpha settings, alpha samples and data type.
	 */
	public static BufferedImage convertToProfile( BufferedImage img, String icc_color_profile ){
		if( img.getRaster().getNumBands() == 1 ) return img;
		if( icc_color_profile.equals("no profile/linear data") ) return img;
		BufferedImage out = null;
		//load our icc
		ColorSpace cs = loadColorSpace(icc_color_profile);
		//convert to new color space
		ColorConvertOp cc_op = new ColorConvertOp(img.getColorModel().getColorSpace(), cs, null); 
		// Raster-to-raster filtering only rewrites sample values. The result needs a color model
		// in the target space, built first, so that the image is read in that space; its raster
		// has one band per component of that space (one for gray) and the alpha band after them.
		ComponentColorModel ccm = new ComponentColorModel(
				cs, 
				img.getColorModel().hasAlpha(),          // has alpha
				img.getColorModel().isAlphaPremultiplied(),          // alpha premultiplied
				img.getColorModel().getTransparency(),           // transparency
				img.getRaster().getDataBuffer().getDataType());
		// Same size as the source but laid out for the target model; for an RGBA source and a gray
		// target it has two bands, gray then alpha.
		WritableRaster rasterConverted = ccm.createCompatibleWritableRaster(img.getWidth(), img.getHeight());
		Raster colorsIn = img.getRaster();
		WritableRaster colorsOut = rasterConverted;
		// Number of colour components in the source, excluding alpha; it is also the index of the
		// source's alpha band.
		int colors = img.getColorModel().getNumColorComponents();
		if (ccm.hasAlpha()) {
			// The filter takes the color bands alone, and refuses a band subset of an interleaved
			// 8-bit raster, so they are converted in rasters of their own. Alpha is copied as is.
			WritableRaster copy = new ComponentColorModel(img.getColorModel().getColorSpace(), false, false, Transparency.OPAQUE, ccm.getTransferType()).createCompatibleWritableRaster(img.getWidth(), img.getHeight());
			// The child raster selects bands 0 to colors-1 (0, 1, 2 for RGBA), and setRect copies
			// their values into an opaque raster in the source space.
			copy.setRect(colorsIn.createChild(0, 0, img.getWidth(), img.getHeight(), 0, 0, IntStream.range(0, colors).toArray()));
			colorsIn = copy;
			// Receives the converted colours; its band count follows the target space, which may
			// differ from the source's.
			colorsOut = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, ccm.getTransferType()).createCompatibleWritableRaster(img.getWidth(), img.getHeight());
		}
		// Without alpha, the source raster is filtered straight into the result; with alpha, the
		// two colour-only rasters built above are used instead.
		cc_op.filter(colorsIn, colorsOut);
		if (ccm.hasAlpha()) {
			// Writes the converted colours into the first bands of the result, leaving the last
			// band free for alpha.
			rasterConverted.createWritableChild(0, 0, img.getWidth(), img.getHeight(), 0, 0, IntStream.range(0, cs.getNumComponents()).toArray()).setRect(colorsOut);
			// Copies source band colors (the alpha band) into result band cs.getNumComponents() as
			// floats; RGBA to gray, for example, reads band 3 and writes band 1. No rescaling is
			// applied, so alpha keeps its raw values in the shared data type.
			rasterConverted.setSamples(0, 0, img.getWidth(), img.getHeight(), cs.getNumComponents(), img.getRaster().getSamples(0, 0, img.getWidth(), img.getHeight(), colors, (float[]) null));
		}
		
		//create new buffered image from new row data and new color space
		out =  new BufferedImage(ccm, rasterConverted, false, new Properties());
		
		ccm = null;
		rasterConverted = null;
		
		return out;
	}
	
	/**
	 * Returns the same metadata object it was given, modified in place when a profile is embedded.
	 */
	public static IIOMetadata embedProfile( IIOMetadata metaData, String icc_color_profile ) throws IOException {
	    final IIOMetadataNode iCCPMetadataNode = new IIOMetadataNode("iCCP");

	    InputStream is = null;
		
		//save the icc profile if we have one
		if( icc_color_profile.equals("no profile/linear data") ){
			return metaData;
		}else{
			//load our icc to compress and save into our header
			ICC_ColorSpace cs = (ICC_ColorSpace)loadColorSpace(icc_color_profile);
			byte[] profile = compressProfile( cs );
			iCCPMetadataNode.setUserObject(profile);
			iCCPMetadataNode.setAttribute("profileName", icc_color_profile);
			// The node carries the compressed bytes as its user object and the caller's profile
			// name as its profileName attribute.
			iCCPMetadataNode.setAttribute("compressionMethod", "deflate");
		}
		
		//add node to the native metadata tree
		Node metanodes = metaData.getAsTree(metaData.getNativeMetadataFormatName());
		// Changes to the tree returned by getAsTree reach the metadata object only through the
		// mergeTree call below, so the node is appended first and the whole tree merged back.
		metanodes.appendChild(iCCPMetadataNode);
		metaData.mergeTree(metaData.getNativeMetadataFormatName(), metanodes);
		metanodes = null;
		return metaData;
	}
	/**
	 * Deflates the complete ICC profile data with a default zlib-format deflater.
	 */
	private static byte[] compressProfile( ICC_ColorSpace cs ) throws IOException  {
		byte[] profile = cs.getProfile().getData();

		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
	    DeflaterOutputStream compressor = new DeflaterOutputStream(compressed);
	    compressor.write(profile);
	    compressor.flush();
	    // Closing finishes the deflate stream, so toByteArray is read only afterwards to get the
	    // complete output.
	    compressor.close();
		return compressed.toByteArray();
	}
}
