/*
 * Reads and writes Photoshop PSD files, chosen only by the extension "psd". Reading checks the
 * header, skips three length-prefixed sections, and decodes every channel into its own plane.
 * Samples may be raw, 16 bit cut to the high byte, 1 bit expanded to bytes, or PackBits RLE. The
 * first four planes at most are then interleaved into a TextureByte. Writing emits an 8-bit
 * header, empty sections and planar data, either raw or RLE, built with countRun. Both directions
 * flip rows vertically, so a texture written and then read back keeps its orientation.
 */
package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * {@link ITextureIO} for Photoshop PSD files.
 */

public final class PsdTextureIO implements ITextureIO {

	@Override
	public final boolean isReadSupported(Stream s) {
		return "psd".equalsIgnoreCase(s.getExtension());
	}

	@Override
	public final ITexture readTexture(Stream s) throws IOException {
		// PSD stores all multi-byte numbers big-endian.
		ByteInputStream in = new ByteInputStream(s, ByteOrder.BIG_ENDIAN);
		in.open();
		try {

			// The order is fixed: header, then three sections each led by a 4-byte length, then
			// the compression word.
			PsdHeader hd = readHeader(in);
			skipSection(in); // color mode data
			skipSection(in); // image resources
			skipSection(in); // layer mask

			// Each plane holds one byte per pixel whatever the depth, because 16-bit and 1-bit
			// samples are both turned into 8-bit values.
			byte[][] planes = new byte[hd.channels][hd.height * hd.width];
			int compression = in.readShort();
			checkFormat(compression < 0 || compression > 3, "Invalid compression: (%d", compression);
			switch (compression) {
			case 0: // uncompressed
				if (hd.bitDepth == 16) {
					for (int ch = 0; ch < planes.length; ++ch) {
						for (int x = 0; x < planes[ch].length; ++x) {
							// A 16-bit sample keeps only its high byte: 0x12AB becomes 0x12.
							planes[ch][x] = (byte) ((in.readShort() & 0xffff) >> 8);
						}
					}
				} else if (hd.bitDepth == 1) {
					// Rows of 1-bit pixels are padded to whole bytes: width 10 gives 2 bytes per
					// row.
					int rowBytes = (hd.width + 7) / 8;
					byte[] packed = new byte[rowBytes];
					for (int ch = 0; ch < hd.channels; ++ch) {
						for (int y = 0; y < hd.height; ++y) {
							in.readBytes(packed, 0, rowBytes);
							expandBits(packed, planes[ch], y * hd.width, hd.width);
						}
					}
				} else {
					for (int ch = 0; ch < hd.channels; ++ch) {
						byte[] plane = planes[ch];
						in.readBytes(plane, 0, plane.length);
					}
				}
				break;
			case 1: { // rle
				if (hd.bitDepth == 16) {
					throw new IOException("16 bit RLE not yet supported, contact support.");
				}

				// The RLE data opens with an unsigned 16-bit byte count for every row of every
				// channel, channel by channel. The rows then follow in the same order.
				int[][] scanlineLengths = new int[hd.channels][hd.height];
				for (int ch = 0; ch < scanlineLengths.length; ++ch) {
					for (int y = 0; y < scanlineLengths[ch].length; ++y) {
						scanlineLengths[ch][y] = in.readShort() & 0xffff;
					}
				}

				for (int ch = 0; ch < hd.channels; ++ch) {
					int targetOffset = 0;
					for (int y = 0; y < hd.height; ++y) {
						byte[] rleBuffer = new byte[scanlineLengths[ch][y]];
						in.readBytes(rleBuffer, 0, rleBuffer.length);
						// A new zeroed row is made for each scanline, so bytes that a short RLE
						// row leaves unwritten stay 0.
						byte[] row = new byte[hd.bitDepth == 1 ? (hd.width + 7) / 8 : hd.width];
						unpackRle(rleBuffer, row, 0);
						if (hd.bitDepth == 1) {
							expandBits(row, planes[ch], targetOffset, hd.width);
						} else {
							System.arraycopy(row, 0, planes[ch], targetOffset, hd.width);
						}
						targetOffset += hd.width;
					}
				}
				break;
			}
			case 2: // ZIP w/o prediction
				throw new IOException("ZIP without prediction unsupported");
			case 3: // ZIP w/ prediction
				throw new IOException("ZIP with prediction unsupported");
			}
			int nChannels = hd.channels;
			// Channels past the fourth are dropped; only planes 0 to 3 are interleaved.
			if(nChannels > 4)
				nChannels = 4;

			byte[] imageContent = interleaveChannels(planes, hd.width, hd.height, nChannels);
			if (nChannels <= 0 || nChannels > 4)
				throw new RuntimeException();
			return new TextureByte(nChannels, hd.width, hd.height, 1, imageContent);
		} finally {
			s.close();
		}

	}

	/**
	 * Interleave planes of multiple PSD channels into a single interleaved plane.
	 * 
	 * @param planes
	 *            input channel planes
	 * @param width
	 *            output width
	 * @param height
	 *            output height
	 * @param nOutputChannels
	 *            channel count for output
	 * @return the interleaved byte array
	 */
	private static byte[] interleaveChannels(byte[][] planes, int width, int height, int nOutputChannels) {
		int pos = 0;
		byte[] result = new byte[width * height * nOutputChannels];
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// Output row y is read from PSD row height-1-y: with height 4, y 0 reads row 3.
				int idx = x + (height - 1 - y) * width;
				for (int ch = 0; ch < nOutputChannels; ++ch) {
					result[pos++] = planes[ch][idx];
				}
			}
		}
		return result;
	}

	/**
	 * PackBits decoding. Header -128 is skipped, a negative header n repeats the next byte 1-n
	 * times, and a header n of zero or more copies n+1 literal bytes. Each count is clipped to the
	 * space left. Example: header -3 then 7 gives 7 7 7 7. Returns the number of bytes written.
	 */
	private static int unpackRle(byte[] source, byte[] target, int targetOffset) {
		int sourceOffset = 0;
		int dstPtr = targetOffset;
		while (sourceOffset < source.length && dstPtr < target.length) {
			byte header = source[sourceOffset++];
			if(header == -128)
				continue;
			if(header < 0) { // sequence of same number
				if (sourceOffset >= source.length)
					break;
				int sequenceLength = Math.min(1 - header, target.length - dstPtr);
				byte value = source[sourceOffset++];
				for(int sequenceOffset = 0;sequenceOffset < sequenceLength;++sequenceOffset) {
					target[dstPtr++] = value;
				}
			} else { // chain of different numbers
				int length = Math.min(header + 1, Math.min(target.length - dstPtr, source.length - sourceOffset));
				for(int sequenceOffset = 0;sequenceOffset < length;++sequenceOffset) {
					target[dstPtr++] = source[sourceOffset++];
				}
			}
		}
		return dstPtr - targetOffset;
	}

	/** Expands a row of 1-bit pixels, high bit first and a set bit black, into width bytes of target from targetOffset. */
	private static void expandBits(byte[] packed, byte[] target, int targetOffset, int width) {
		for (int x = 0; x < width; ++x)
			target[targetOffset + x] = (packed[x >> 3] & (0x80 >> (x & 7))) != 0 ? (byte) 0 : (byte) 0xff;
	}

	private static void skipSection(ByteInputStream in) throws IOException {
		// A size of zero or less skips nothing.
		int size = in.readInt();
		if (size > 0)
			in.skip(size);
	}

	private static PsdHeader readHeader(ByteInputStream in) throws IOException {
		// The first int must equal the PSD signature constant, the same one writeTexture emits.
		int format = in.readInt();
		checkFormat(format != 0x38425053, "Invalid format: 0x%s", Integer.toHexString(format));
		short version = in.readShort();
		checkFormat(version != 1, "Invalid version %d", version);
		// Six reserved bytes follow the version.
		in.skip(6);
		short channels = in.readShort();
		// Accepted ranges are 1 to 56 channels, sizes 1 to 30000, depth 1, 8 or 16, and color mode
		// 0 to 9 other than 5 and 6.
		checkFormat(channels <= 0 || channels > 56, "Invalid number of channels: %d", (int) channels);
		int height = in.readInt();
		checkFormat(height <= 0 || height > 30000, "Invalid height: %d", height);
		int width = in.readInt();
		checkFormat(width <= 0 || width > 30000, "Invalid width: %d", width);
		short bitsPerChannel = in.readShort();
		checkFormat(bitsPerChannel != 1 && bitsPerChannel != 8 && bitsPerChannel != 16, "Invalid bit per channel:" + " %d", (int) bitsPerChannel);
		short colorMode = in.readShort();
		checkFormat(colorMode < 0 || colorMode > 9 || colorMode == 5 || colorMode == 6, "Invalid color mode: %d", (int) colorMode);
		return new PsdHeader(channels, width, height, bitsPerChannel);
	}

	private static void checkFormat(boolean condition, String message, Object... params) throws IOException {
		if (condition)
			throw new IOException(String.format(message, params));
	}

	@Override
	public final boolean isWriteSupported(Stream stream) {
		return isReadSupported(stream);
	}

	@Override
	public final void writeTexture(TextureWriterParam params, ITexture tex) throws IOException {
		// useDefaultCompression selects RLE (type 1); otherwise the data is written raw (type 0).
		boolean compressed = params.useDefaultCompression;
		ByteOutputStream out = new ByteOutputStream(params.stream, ByteOrder.BIG_ENDIAN);
		try {
			final int h = tex.getHeight();
			final int w = tex.getWidth();
			final int nch = tex.getNumChannels();

			out.writeInt(0x38425053); // format
			out.writeShort((short) 1); // version
			out.writeBytes(new byte[6], 0, 6);
			out.writeShort((short) nch); // channel count
			out.writeInt(h);
			out.writeInt(w);
			// The output is always 8 bits per channel, with each getChannel value cast to a byte.
			// Color mode 1 is written for one channel and 3 for any other count.
			out.writeShort((short) 8); // bits per channel
			if (nch == 1) {
				out.writeShort((short) 1); // color mode
			} else {
				out.writeShort((short) 3);
			}
			out.writeInt(0); // no color mode data
			out.writeInt(0); // no image res
			out.writeInt(0); // no layer mask size

			int compType = compressed ? 1 : 0;
			out.writeShort((short) compType); // compression type

			switch (compType) {
			case 0: { // uncompressed
				final byte[][] data = new byte[nch][h * w]; // deinterleave
															// channels
				for (int y = 0; y < h; ++y) {
					for (int x = 0; x < w; ++x) {
						// Texture row y goes to PSD row h-1-y, the same flip that
						// interleaveChannels undoes on reading.
						final int base = (h - 1 - y) * w + x;
						for (int ch = 0; ch < nch; ++ch) {
							data[ch][base] = (byte) tex.getChannel(0, 0, ch, x, y, 0);
						}
					}
				}
				for (byte[] ba : data) {
					out.writeBytes(ba, 0, ba.length);
				}
				break;
			}
			default: { // RLE
				byte[] buf = new byte[w]; // buffer for RLE processing
				// Encoded rows are kept until all are done, because the table of their lengths
				// must be written before any row data.
				byte[][][] encodedRows = new byte[nch][h][]; // rows for
																// encoding -
																// final data
				for (int ch = 0; ch < nch; ++ch) {
					for (int y = 0; y < h; ++y) {
						for (int x = 0; x < w; ++x) {
							buf[x] = (byte) tex.getChannel(0, 0, ch, x, y, 0);
						}

						int targetY = h - 1 - y;
						byte[] source = buf;
						int sourceLength = w;
						
						int plainStartIndex = 0;
						ByteArrayOutputStream bufpos = new ByteArrayOutputStream(sourceLength);

						while (plainStartIndex < sourceLength) {
							// A repeat packet is used when at least two equal bytes start here;
							// otherwise a literal run goes up to the next equal pair. For the row
							// 5 5 5 1 2 this gives header -2 and value 5, then header 1 and bytes
							// 1 2.
							int rleLength = countRun(source, plainStartIndex, true);
							boolean rleMode = rleLength > 1;
							if (!rleMode) {
								rleLength = countRun(source, plainStartIndex, false);
							}

							// Packets hold at most 128 bytes, so a run of 200 equal bytes becomes
							// packets of 128 and 72.
							int len = MathFunc.min(rleLength, 128);
							int header = (len - 1) * (rleMode ? -1 : 1);
							bufpos.write((byte)header);
							if (rleMode) {
								bufpos.write(source[plainStartIndex]);
							} else {
								bufpos.write(source, plainStartIndex, len);
							}
							plainStartIndex += len;
						}

						byte[] rle = bufpos.toByteArray();

						encodedRows[ch][targetY] = rle;
					}
				}
				for (int ch = 0; ch < encodedRows.length; ++ch) {
					for (int y = 0; y < encodedRows[ch].length; ++y) {
						// The lengths go out channel by channel as 16-bit values, the order the
						// reader's scanlineLengths table expects.
						out.writeShort((short) encodedRows[ch][y].length); // write
																			// length
																			// lut
					}
				}
				for (int ch = 0; ch < nch; ++ch) {
					for (int y = 0; y < h; ++y) {
						byte[] rleData = encodedRows[ch][y];
						out.writeBytes(rleData, 0, rleData.length);
					}
				}
			}
			}
		} finally {
			out.close();
		}
	}

	private static final int countRun(byte[] data, int startPtr, boolean reps) {
		// The result is at least 1 and stops at the end of the array.
		int ptr = startPtr + 1;
		while (ptr < data.length) {
			boolean match = true;
			for (int i = 0; i <= 0; ++i) { // compares each byte with its predecessor
				if (data[ptr - 1 + i] != data[ptr + i]) {
					match = false;
					break;
				}
			}
			if (reps ? !match : match)
				break;
			++ptr;
		}
		return ptr - startPtr;
	}

	@Override
	public final String[] getExtensions(boolean read) {
		return new String[] { "psd" };
	}

	/**
	 * Holds only the header fields that decoding needs, taken from readHeader after validation.
	 */
	static final class PsdHeader {

		final int channels;

		final int width;

		final int height;

		final int bitDepth;

		public PsdHeader(int channels, int width, int height, int bitDepth) {
			this.channels = channels;
			this.width = width;
			this.height = height;
			this.bitDepth = bitDepth;
		}

	}
}
