/* Stand-in for the Pritanex driver library (the device maker's, not to be had here): used for builds and tests only. */
package com.pritanex;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class PritanexUtil {
	/**
	 * Decodes a JPEG 2000 image (through the JPEG 2000 reader of javax.imageio) and gives it back
	 * as PNG bytes; input that is no JPEG 2000 image gives an empty array.
	 */
	public static byte[] decodeJpeg2k(byte[] data, int offset, int length) throws PritanexNoExclusiveAccessException {
		Pritanex.getInstance().checkAccess();
		try {
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg2000");
			ImageReader reader = readers.next();
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length)));
			BufferedImage image = reader.read(0);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
