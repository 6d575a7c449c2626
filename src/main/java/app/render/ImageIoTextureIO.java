/*
 * Reads and writes textures through the standard ImageIO library, accepting any file extension
 * that ImageIO reports a reader or writer for. When TextureIO.JPG_CMYK_SUPPORT is set and the file
 * is a jpg or jpeg, the bytes are first decoded by the AWT toolkit and redrawn into a
 * BufferedImage. If that path is skipped or yields nothing, ImageIO decodes the same bytes. The
 * image is then turned into a texture by TextureUtilsAwt, and writing goes the other way. The
 * static block switches off ImageIO's cache once, when the class loads.
 */
package app.render;

import com.ixledex.io.Stream;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.util.awt.TextureUtilsAwt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import sun.awt.image.ToolkitImage;

/**
 * {@link ITextureIO} backed by {@link ImageIO}.
 */
public class ImageIoTextureIO implements ITextureIO {

	@Override
	public boolean isReadSupported(Stream stream) {
		// A null extension is rejected; otherwise the match ignores case, so "PNG" is accepted
		// when ImageIO lists "png".
		String extension = stream.getExtension();
		if (extension == null)
			return false;
		for (String supportedExtension : getExtensions(true)) {
			if (extension.equalsIgnoreCase(supportedExtension))
				return true;
		}
		return false;
	}

	@Override
	public ITexture readTexture(Stream stream) throws IOException {
		try {
			// The whole stream is read into memory so both decoders can work on the same bytes;
			// the finally block closes the stream on success and on failure.
			byte[] data = stream.readFully();

			String extension = stream.getExtension();
			boolean useJpgHack = TextureIO.JPG_CMYK_SUPPORT && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"));

			BufferedImage bufferedImage = null;
			if (useJpgHack) {
				Image image = Toolkit.getDefaultToolkit().createImage(data);
				if (image != null && !(image instanceof BufferedImage)) {
					// Four channels is the default when no color model is found. The switch maps 3
					// to BGR and 1 to gray, and any other count keeps ABGR, so 2 components gives
					// TYPE_4BYTE_ABGR.
					int numChannels = 4;

					if (image instanceof ToolkitImage) {
						ColorModel cm = ((ToolkitImage) image).getColorModel();
						if (cm != null) {
							numChannels = cm.getNumColorComponents();
						}
					}

					int colorModel = BufferedImage.TYPE_4BYTE_ABGR;
					switch(numChannels) {
					case 3:
						colorModel = BufferedImage.TYPE_3BYTE_BGR;
						break;
					case 4:
						colorModel = BufferedImage.TYPE_4BYTE_ABGR;
						break;
					case 1:
						colorModel = BufferedImage.TYPE_BYTE_GRAY;
						break;
					}

					// Wrapping the image in an ImageIcon waits for loading to finish, so the icon
					// width and height are known before drawing.
					ImageIcon imageIcon = new ImageIcon(image);
					// a decoding error (CMYK in the toolkit's decoder) still gives an image, a black one: ImageIO reads those
					if (imageIcon.getImageLoadStatus() == MediaTracker.COMPLETE) {
						bufferedImage = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(), colorModel);
						Graphics2D g2d = bufferedImage.createGraphics();
						g2d.drawImage(image, 0, 0, null);
						g2d.dispose();
					}
				} else {
					bufferedImage = (BufferedImage) image;
				}
			}

			// fall back to ImageIO when the toolkit path was not taken or produced nothing
			if (bufferedImage == null) {
				bufferedImage = decodeImage(data);
			}

			return TextureUtilsAwt.fromBufferedImage(bufferedImage);
		} finally {
			stream.close();
		}
	}

	private static BufferedImage decodeImage(byte[] data) {
		BufferedImage bufferedImage = null;
		try {
			// Any Throwable from ImageIO is swallowed here, and the method returns null in that
			// case.
			bufferedImage = ImageIO.read(new ByteArrayInputStream(data));
		} catch (Throwable e) {
			// undecodable data yields null
		}
		return bufferedImage;
	}

	@Override
	public boolean isWriteSupported(Stream stream) {
		String extension = stream.getExtension();
		if (extension == null)
			return false;
		// Both sides are lowercased, so this is a case-insensitive match against the writer
		// suffixes.
		extension = extension.toLowerCase();
		for (String supportedExtension : getExtensions(false)) {
			if (extension.equals(supportedExtension.toLowerCase()))
				return true;
		}
		return false;
	}

	@Override
	public void writeTexture(TextureWriterParam params, ITexture texture) throws IOException {
		BufferedImage bufferedImage = TextureUtilsAwt.convertToBufferedImage(texture, 0, 0);
		String extension = params.stream.getExtension();
		OutputStream os = params.stream.openOut();
		try {
			// The ImageIO format name is the stream's extension itself.
			ImageIO.write(bufferedImage, extension, new BufferedOutputStream(os));
		} finally {
			os.close();
		}
	}

	@Override
	public String[] getExtensions(boolean read) {
		// Both suffix lists are asked of ImageIO on each call, so readers or writers registered
		// later are picked up.
		return read ? ImageIO.getReaderFileSuffixes() : ImageIO.getWriterFileSuffixes();
	}

	static {
		// With caching off, ImageIO buffers streams in memory instead of temporary files.
		ImageIO.setUseCache(false);
	}

}
