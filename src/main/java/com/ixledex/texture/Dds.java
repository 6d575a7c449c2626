/*
 * Reads and writes DDS textures: a magic word, a 124-byte header that holds a 32-byte pixel-format
 * block, then the raw bytes of every side and mip level. On read, the header's FourCC picks the
 * texture class that wraps the payload. Uncompressed byte or float payloads whose length differs
 * from the full level chain are cut down to level 0 of each side, and RGB bytes are reordered from
 * the channel masks. On write, a target format comes from the parameters or from the source;
 * BlockEncoder block-compresses the image when needed, and a header built from the result is
 * written ahead of its raw bytes. The image is flipped vertically on both paths unless it is a
 * cube map or ETC1, and static helpers decode single texels from DXT colour and alpha blocks.
 */
package com.ixledex.texture;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.format.TextureATI1;
import com.ixledex.texture.format.TextureATI2;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureDXT1;
import com.ixledex.texture.format.TextureDXT3;
import com.ixledex.texture.format.TextureDXT5;
import com.ixledex.texture.format.TextureEtc1;
import com.ixledex.texture.format.TextureFloat;

import java.io.IOException;
import java.util.Arrays;

/**
 * Holds no state of its own; the only instance behaviour that can vary is isAllowFlip and
 * storeChannelModes, both overridable.
 */
public class Dds implements ITextureIO {
  /**
   * One 8-bit value, used as an alpha endpoint or palette entry both when encoding blocks and when
   * decoding single texels.
   */
  static final class AlphaEndpoint {
    int value;

    private AlphaEndpoint(final int value) {
      this.value = value;
    }

    private void copyFrom(final AlphaEndpoint src) {
      this.value = src.value;
    }

    /**
     * Squared difference of the two values, so operand order does not matter; the encoder uses it
     * to find the nearest palette entry.
     */
    protected final int distanceSquared(final AlphaEndpoint endpoint) {
      final int d = endpoint.value - this.value;
      return d * d;
    }

    /**
     * The weight is a 3-bit palette index. When endpoint0 is larger, the eight entries are the two
     * endpoints plus six mixes in sevenths; otherwise four mixes in fifths plus fixed 0 and 255.
     * Example: endpoints 210 and 0, weight 2 gives (6*210+0)/7 = 180. Each right-hand side is
     * evaluated before the assignment, so this may be endpoint0 itself.
     */
    final void interpolate(final AlphaEndpoint endpoint0, final AlphaEndpoint endpoint1, final int weight) {
      switch (weight) {
      case 0:
        this.copyFrom(endpoint0);
        break;

      case 1:
        this.copyFrom(endpoint1);
        break;

      case 2:
        this.value = endpoint0.value > endpoint1.value
            ? (6 * endpoint0.value + endpoint1.value) / 7 //
                : (4 * endpoint0.value + endpoint1.value) / 5;
        break;

      case 3:
        this.value = endpoint0.value > endpoint1.value
            ? (5 * endpoint0.value + 2 * endpoint1.value) / 7 //
                : (3 * endpoint0.value + 2 * endpoint1.value) / 5;
        break;

      case 4:
        this.value = endpoint0.value > endpoint1.value
            ? (4 * endpoint0.value + 3 * endpoint1.value) / 7 //
                : (2 * endpoint0.value + 3 * endpoint1.value) / 5;
        break;

      case 5:
        this.value = endpoint0.value > endpoint1.value
            ? (3 * endpoint0.value + 4 * endpoint1.value) / 7 //
                : (endpoint0.value + 4 * endpoint1.value) / 5;
        break;

      case 6:
        this.value = endpoint0.value > endpoint1.value //
        ? (2 * endpoint0.value + 5 * endpoint1.value) / 7 //
            : 0;
        break;

      case 7:
        this.value = endpoint0.value > endpoint1.value //
        ? (endpoint0.value + 6 * endpoint1.value) / 7 //
            : 255;
        break;

      default:
        // Any weight outside 0..7 is rejected.
        throw new IndexOutOfBoundsException();
      }
    }
  }

  // FourCC codes are little-endian ASCII
  public static enum DdsFormat {
    NoCompression(0x00000000),
    /**
     * The float formats use small numeric codes in the FourCC field rather than four characters.
     */
    R16F(0x0000006F),
    RG16F(0x00000070),
    RGBA16F(0x00000071),
    R32F(0x00000072),
    RG32F(0x00000073),
    RGBA32F(0x00000074),
    DXT1(0x31545844), // "DXT1"
    DXT3(0x33545844), // "DXT3"
    DXT5(0x35545844), // "DXT5"
    ATI1(0x31495441), // "ATI1"
    ATI2(0x32495441), // "ATI2"
    ETC1(0x20435445), // "ETC "
    Unknown(0xFFFFFFFF);

    private final int fourCC;

    private DdsFormat(final int fourCC) {
      this.fourCC = fourCC;
    }

    public final int getFourCC() {
      return this.fourCC;
    }

    /**
     * Linear scan over all constants; a code that matches none gives NoCompression, so Unknown is
     * only returned for 0xFFFFFFFF itself.
     */
    public static DdsFormat get(final int fourCC) {
      for ( DdsFormat mode : DdsFormat.values() ) {
        if ( mode.getFourCC() == fourCC )
          return mode;
      }
      return NoCompression;
    }
  }

  /**
   * Fields are kept in on-disk order for read and write; rgb and alpha are not part of the file
   * and are only handed to setChannelMode after reading.
   */
  public static final class DdsHeader {
    private int headerSize;
    int flags;
    int height;
    int width;
    private int pitchOrLinearSize;
    private int depth;
    int mipMapCount;
    private int[] reserved = new int[11];
    final ChannelMasks pixelFormat = new ChannelMasks();
    private int caps;
    int caps2;
    private int[] reserved2 = new int[3];
    public TextureID.RgbMode rgb;
    public TextureID.AlphaMode alpha;

    protected DdsHeader() {
    }

    /**
     * Reads 31 ints, 124 bytes, in file order; the magic must already be consumed, and
     * pixelFormat.read throws IOException if its size field is not 32.
     */
    public final void read(final ByteInputStream in) throws IOException {
      this.headerSize = in.readInt();
      this.flags = in.readInt();
      this.height = in.readInt();
      this.width = in.readInt();
      this.pitchOrLinearSize = in.readInt();
      this.depth = in.readInt();
      this.mipMapCount = in.readInt();
      in.readInts(this.reserved, 0, 11);
      this.pixelFormat.read(in);
      this.caps = in.readInt();
      this.caps2 = in.readInt();
      in.readInts(this.reserved2, 0, 3);
    }

    /**
     * Fills every field from a texture so write can emit a header that describes exactly the bytes
     * that follow.
     */
    protected final void set(final ITexture tex) {
      final boolean isCompressed = TextureUtils.getFormat(tex) != DdsFormat.NoCompression;
      final boolean isCube = tex.getNumTextures() == 6;
      final boolean hasMip = tex.getNumLevels() > 1;
      this.headerSize = 124;
      // 0x1007 sets the DDS caps, height, width and pixel-format flags; mip-map count is added for
      // more than one level, and linear size or pitch depending on compression. Example:
      // uncompressed with two levels gives 0x2100F.
      this.flags = 0x1007 | (hasMip ? 131072 : 0) // DDSD_MIPMAPCOUNT
          | (isCompressed ? 524288 : 8);
      this.height = tex.getHeight();
      this.width = tex.getWidth();
      // Compressed textures store the byte count that getSizeInBytes(0) reports; uncompressed ones
      // store that count divided by the height, a per-row pitch.
      this.pitchOrLinearSize = isCompressed ? tex.getSizeInBytes(0) //
          : tex.getSizeInBytes(0) / tex.getHeight();
      this.depth = 0;
      this.mipMapCount = tex.getNumLevels();
      Arrays.fill(this.reserved, 0);
      this.pixelFormat.set(tex);
      // 0x400000 marks mip maps and 8 marks a complex surface, which a cube map needs even without
      // mips.
      this.caps = 0x1000 // DDSCAPS_TEXTURE
          | (hasMip ? 4194304 : 0) // DDSCAPS_MIPMAP
          | (hasMip || isCube ? 8 : 0); // DDSCAPS_COMPLEX
      // 65024 is 0xFE00: the cube-map bit plus all six face bits, the same mask readTexture tests,
      // so a written cube reads back as six sides.
      this.caps2 = isCube ? 65024 : 0; // DDSCAPS2_CUBEMAP with all six faces
      Arrays.fill(this.reserved2, 0);
    }

    /**
     * Must mirror read field for field; changing the order in one but not the other breaks round
     * trips.
     */
    public final void write(final ByteOutputStream out) throws IOException {
      out.writeInt(this.headerSize);
      out.writeInt(this.flags);
      out.writeInt(this.height);
      out.writeInt(this.width);
      out.writeInt(this.pitchOrLinearSize);
      out.writeInt(this.depth);
      out.writeInt(this.mipMapCount);
      out.writeInts(this.reserved, 0, 11);
      this.pixelFormat.write(out);
      out.writeInt(this.caps);
      out.writeInt(this.caps2);
      out.writeInts(this.reserved2, 0, 3);
    }
  }

  /**
   * For compressed formats the pixel format's rgbBitCount field carries one of these non-zero
   * codes instead of a bit count; NoSwizzling is stored as 0.
   */
  public static enum DdsSwizzling {
    NoSwizzling(0),
    xRBG(0x47425278),
    xGxR(0x52784778),
    xGBR(0x52424778),
    RxBG(0x47427852),
    RGxB(0x42784752),
    RBxG(0x47784252),
    A2D5(0x35443241),
    A2XY(0x59583241);

    private final int rgbBitCount;

    private DdsSwizzling(final int rgbBitCount) {
      this.rgbBitCount = rgbBitCount;
    }

    public final int getRgbBitCount() {
      return this.rgbBitCount;
    }

    /**
     * Linear scan; any unmatched value, such as a real bit count like 32, gives NoSwizzling.
     */
    public static DdsSwizzling get(final int rgbBitCount) {
      for ( DdsSwizzling mode : DdsSwizzling.values() ) {
        if ( mode.getRgbBitCount() == rgbBitCount )
          return mode;
      }
      return DdsSwizzling.NoSwizzling;
    }
  }

  /**
   * The 32-byte pixel-format block: flags say whether fourCC or the four byte masks describe the
   * pixels.
   */
  static final class ChannelMasks {
    /** Structure size; set to 32 (bytes). */
    int headerSize;
    int flags;
    int fourCC;
    int rgbBitCount;
    int redMask;
    int greenMask;
    int blueMask;
    int alphaMask;

    private ChannelMasks() {
    }

    /**
     * @param mask 32-bit pixel mask of a single component
     * @return channel (index) 0, 1, 2, or 3
     */
    protected static final int maskToChannel(final int mask) {
      // Each whole-byte mask maps to its byte position in a little-endian pixel, e.g. 0x00ff0000
      // to 2; any other mask, including 0, falls back to channel 0.
      switch (mask) {
      case 0x000000ff:
        return 0;
      case 0x0000ff00:
        return 1;
      case 0x00ff0000:
        return 2;
      case 0xff000000:
        return 3;
      default:
        return 0;
      }
    }

    /**
     * @throws IOException if the structure size is not 32
     */
    public void read(final ByteInputStream reader) throws IOException {
      // The size is checked first so a malformed block fails before its other fields are read.
      this.headerSize = reader.readInt();
      if ( this.headerSize != 32 )
        throw new IOException("Wrong structure size.");
      this.flags = reader.readInt();
      this.fourCC = reader.readInt();
      this.rgbBitCount = reader.readInt();
      this.redMask = reader.readInt();
      this.greenMask = reader.readInt();
      this.blueMask = reader.readInt();
      this.alphaMask = reader.readInt();
    }

    public void write(final ByteOutputStream writer) throws IOException {
      writer.writeInt(this.headerSize);
      writer.writeInt(this.flags);
      writer.writeInt(this.fourCC);
      writer.writeInt(this.rgbBitCount);
      writer.writeInt(this.redMask);
      writer.writeInt(this.greenMask);
      writer.writeInt(this.blueMask);
      writer.writeInt(this.alphaMask);
    }

    /**
     * Compressed textures get the FourCC flag, their format code and the swizzle code in
     * rgbBitCount with zero masks; uncompressed ones get the RGB flag and R, G, B, A masks on
     * bytes 0 to 3. Example: a 3-channel byte texture gets rgbBitCount 24.
     */
    protected final void set(final ITexture tex) {
      final DdsFormat fmt = TextureUtils.getFormat(tex);
      final boolean isCompressed = fmt != DdsFormat.NoCompression;
      final boolean hasAlpha = tex.hasAlpha();
      this.headerSize = 32;
      this.flags = isCompressed ? 4 : 64; // DDPF_FOURCC : DDPF_RGB
      if ( hasAlpha )
        this.flags |= 1; // DDPF_ALPHAPIXELS
      this.fourCC = isCompressed ? fmt.getFourCC() : 0;
      this.rgbBitCount = isCompressed ? TextureUtils.getSwizzling(tex).getRgbBitCount() : 8 * tex.getNumChannels();
      this.redMask = isCompressed ? 0 : 0xff;
      this.greenMask = isCompressed ? 0 : 0xff00;
      this.blueMask = isCompressed ? 0 : 0xff0000;
      // An alpha mask is written only together with the DDPF_ALPHAPIXELS flag set above.
      this.alphaMask = isCompressed ? 0 : hasAlpha ? 0xff000000 : 0;
    }
  }

  /**
   * A colour in 5:6:5 components, red 0..31, green 0..63 and blue 0..31, as stored in DXT colour
   * blocks.
   */
  @SuppressWarnings("hiding")
  static final class ColorEndpoint {
    int red;
    int green;
    int blue;

    /**
     * Masking before shifting drops the sign bits the short brings when widened to int. Example:
     * 0xF800 gives red 31, green 0, blue 0.
     */
    private ColorEndpoint(final short c) {
      this.setRGB( //
          (c & 0xf800) >> 11 & 0x1f, //
          (c & 0x07e0) >> 5 & 0x3f, //
          c & 0x001f & 0x1f);
    }

    private ColorEndpoint() {
      this.red = this.green = this.blue = 0;
    }

    private void setRGB(final int r, final int g, final int b) {
      this.red = r;
      this.green = g;
      this.blue = b;
    }

    private void copyFrom(final ColorEndpoint src) {
      this.red = src.red;
      this.green = src.green;
      this.blue = src.blue;
    }

    /**
     * Inverse of the short constructor; it does not mask, so the components must already be in
     * their 5:6:5 ranges. Example: red 31 alone packs to 0xF800.
     */
    protected final int pack565() {
      return this.red << 11 | this.green << 5 | this.blue;
    }

    /**
     * The weight is a 2-bit index. If endpoint0 packs larger, entries 2 and 3 are the one-third
     * and two-thirds mixes; otherwise entry 2 is the average and entry 3 is black. Example: reds
     * 30 and 0 in four-colour mode give 20 and 10. All arguments are read before setRGB writes, so
     * this may be endpoint0.
     */
    final void interpolate(final ColorEndpoint endpoint0, final ColorEndpoint endpoint1, final int weight) {
      switch (weight) {
      case 0:
        this.copyFrom(endpoint0);
        break;

      case 1:
        this.copyFrom(endpoint1);
        break;

      case 2:
        if ( endpoint0.pack565() > endpoint1.pack565() )
          this.setRGB( //
              (2 * endpoint0.red + endpoint1.red) / 3, //
              (2 * endpoint0.green + endpoint1.green) / 3, //
              (2 * endpoint0.blue + endpoint1.blue) / 3);
        else
          this.setRGB( //
              (endpoint0.red + endpoint1.red) / 2, //
              (endpoint0.green + endpoint1.green) / 2, //
              (endpoint0.blue + endpoint1.blue) / 2);
        break;

      case 3:
        if ( endpoint0.pack565() > endpoint1.pack565() )
          this.setRGB( //
              (endpoint0.red + 2 * endpoint1.red) / 3, //
              (endpoint0.green + 2 * endpoint1.green) / 3, //
              (endpoint0.blue + 2 * endpoint1.blue) / 3);
        else
          this.setRGB(0, 0, 0);
        break;

      default:
        throw new IndexOutOfBoundsException();
      }
    }
  }

  /**
   * Works on one 4x4 block at a time: the caller fills pixels, allocates output, and calls the
   * encode methods, each of which appends its bytes at outputPos and advances it. Endpoint and
   * palette objects are allocated once in the constructor and reused for every block.
   */
  static final class BlockEncoder {
    DdsFormat format;
    /**
     * Sixteen packed colours in row-major order, red in the low byte and alpha in the high byte.
     */
    public final int[] pixels = new int[16];
    private ColorEndpoint[] colorEndpoints = new ColorEndpoint[16];
    private AlphaEndpoint[] alphaEndpoints = new AlphaEndpoint[16];
    private ColorEndpoint[] colorPalette = new ColorEndpoint[4];
    private AlphaEndpoint[] alphaPalette = new AlphaEndpoint[8];
    /**
     * Shared by the colour and alpha encoders; each encode call overwrites both before reading
     * them.
     */
    private int endpoint0Index;
    private int endpoint1Index;
    private byte[] colorIndices = new byte[4];
    private byte[] alphaIndices = new byte[6];
    /**
     * Must be allocated by the caller for the whole output; writes past its end throw.
     */
    public byte[] output;
    int outputPos;

    /**
     * Only block formats are accepted; any other format throws UnsupportedOperationException.
     */
    public BlockEncoder(final DdsFormat format) {
      super();
      this.format = format;
      switch (format) {
      case DXT1:
      case DXT3:
      case DXT5:
      case ATI1:
      case ATI2:
      case ETC1:
        for ( int i = 0; i < 16; i++ )
          this.colorEndpoints[i] = new ColorEndpoint();
        for ( int i = 0; i < 16; i++ )
          this.alphaEndpoints[i] = new AlphaEndpoint(0);
        for ( int i = 0; i < 4; i++ )
          this.colorPalette[i] = new ColorEndpoint();
        for ( int i = 0; i < 8; i++ )
          this.alphaPalette[i] = new AlphaEndpoint(0);
        break;

      default:
        throw new UnsupportedOperationException(format + " not yet supported, contact support.");
      }
    }

    /**
     * Bytes per 4x4 block: 16 for the formats that carry two sub-blocks, 8 for single sub-block
     * formats.
     */
    public final int getBlockSize() {
      switch (this.format) {
      case ATI2:
      case DXT3:
      case DXT5:
        return 16;
      case ATI1:
      case DXT1:
      case ETC1:
        return 8;
      default:
        throw new IllegalStateException();
      }
    }

    /**
     * Writes 8 bytes: endpoint0 and endpoint1 as little-endian 5:6:5 words, then four row bytes of
     * 2-bit palette indices.
     */
    final void encodeColorBlock() {
      // convert to bgr565
      for ( int i = 0; i < 16; ++i ) {
        final ColorEndpoint tile = this.colorEndpoints[i];
        final int color = this.pixels[i];
        // Keeps the top bits of each channel. Example: 0x00FF8040 gives red 0x40>>3 = 8, green
        // 0x8000>>10 = 32 and blue 0xFF>>3 = 31.
        tile.red = (color & 0x000000ff) >> 3 & 0x1f;
        tile.green = (color & 0x0000ff00) >> 10 & 0x3f;
        tile.blue = (color & 0x00ff0000) >> 19 & 0x1f;
      }

      // pick the colors with the smallest and largest magnitude as endpoints
      int sqrMinDist = Integer.MAX_VALUE;
      int sqrMaxDist = 0;
      int argMinDist = 0;
      int argMaxDist = 0;
      for ( int i = 0; i < this.colorEndpoints.length; ++i ) {
        final ColorEndpoint c = this.colorEndpoints[i];
        final int sqrDist = c.red * c.red + c.green * c.green + c.blue * c.blue;
        if ( sqrDist > sqrMaxDist ) {
          sqrMaxDist = sqrDist;
          argMaxDist = i;
        }
        if ( sqrDist < sqrMinDist ) {
          sqrMinDist = sqrDist;
          argMinDist = i;
        }
      }

      // The swap keeps endpoint0's packed value at least endpoint1's so interpolate uses
      // four-colour mode; when both pack equal, the three-colour mode applies and index 3 decodes
      // as black.
      if ( this.colorEndpoints[argMaxDist].pack565() < this.colorEndpoints[argMinDist].pack565() ) {
        // swap min max
        int tmp = argMinDist;
        argMinDist = argMaxDist;
        argMaxDist = tmp;
      }
      final int endpoint0Index = argMaxDist;
      final int endpoint1Index = argMinDist;
      final ColorEndpoint endpoint0 = this.colorEndpoints[endpoint0Index];
      final ColorEndpoint endpoint1 = this.colorEndpoints[endpoint1Index];
      this.endpoint0Index = endpoint0Index;
      this.endpoint1Index = endpoint1Index;

      // build palette
      for ( int i = 0; i < 4; ++i ) {
        final ColorEndpoint colors = this.colorPalette[i];
        colors.interpolate(endpoint0, endpoint1, i);
      }

      // Each row byte holds four 2-bit indices, column 0 in the lowest bits. Example: indices 1,
      // 0, 3, 2 give 1 | 3<<4 | 2<<6 = 0xB1.
      for ( int row = 0; row < 4; ++row ) {
        int line = 0;
        for ( int col = 0; col < 4; ++col ) {
          // find closest color in palette
          final ColorEndpoint c = this.colorEndpoints[col + row * 4];
          int sqrMinDist1 = Integer.MAX_VALUE;
          int argMinDist1 = 0;
          for ( int i = 0; i < this.colorPalette.length; ++i ) {
            final ColorEndpoint p = this.colorPalette[i];
            final int dist = (p.red - c.red) * (p.red - c.red) //
                + (p.green - c.green) * (p.green - c.green) //
                + (p.blue - c.blue) * (p.blue - c.blue);
            // Strict comparison keeps the lowest palette index when two entries are equally close.
            if ( dist < sqrMinDist1 ) {
              sqrMinDist1 = dist;
              argMinDist1 = i;
            }
          }
          // store in output
          line |= (argMinDist1 & 3) << (col << 1);
        }
        this.colorIndices[row] = (byte) line;
      }

      // Both endpoints are written low byte first, as getTileTexelRGB reads them.
      final int color0 = this.colorEndpoints[this.endpoint0Index].pack565();
      final int color1 = this.colorEndpoints[this.endpoint1Index].pack565();
      this.output[this.outputPos++] = (byte) (color0);
      this.output[this.outputPos++] = (byte) (color0 >> 8);
      this.output[this.outputPos++] = (byte) (color1);
      this.output[this.outputPos++] = (byte) (color1 >> 8);
      for ( int i = 0; i < 4; ++i )
        this.output[this.outputPos++] = this.colorIndices[i];
    }

    /**
     * The component selects which byte of each pixel is encoded, 0 for red up to 3 for alpha.
     * Writes 8 bytes: two endpoint values, then six bytes holding sixteen 3-bit indices.
     */
    final void encodeAlphaBlock(final int component) {
      final int shift = component << 3;
      for ( int i = 0; i < 16; ++i ) {
        final int alpha = this.pixels[i] >> shift & 0xff;
        this.alphaEndpoints[i].value = alpha;
      }

      // find endpoints
      int sqrMinDist = Integer.MAX_VALUE;
      int sqrMaxDist = 0;
      int argMinDist = 0;
      int argMaxDist = 0;
      for ( int i = 0; i < this.alphaEndpoints.length; ++i ) {
        final int sqrDist = this.alphaEndpoints[i].value;
        if ( sqrDist > sqrMaxDist ) {
          sqrMaxDist = sqrDist;
          argMaxDist = i;
        }
        if ( sqrDist < sqrMinDist ) {
          sqrMinDist = sqrDist;
          argMinDist = i;
        }
      }

      if ( this.alphaEndpoints[argMaxDist].value < this.alphaEndpoints[argMinDist].value ) {
        // swap min max
        final int tmp = argMinDist;
        argMinDist = argMaxDist;
        argMaxDist = tmp;
      }
      final int endpoint1Index = argMinDist;
      final int endpoint0Index = argMaxDist;
      final AlphaEndpoint endpoint0 = this.alphaEndpoints[endpoint0Index];
      final AlphaEndpoint endpoint1 = this.alphaEndpoints[endpoint1Index];
      this.endpoint0Index = endpoint0Index;
      this.endpoint1Index = endpoint1Index;

      // build palette
      for ( int i = 0; i < 8; ++i ) {
        final AlphaEndpoint alpha = this.alphaPalette[i];
        alpha.interpolate(endpoint0, endpoint1, i);
      }

      // 3-bit indices of the first and the second eight pixels
      int buffer1 = 0; // 24-bit
      int buffer2 = 0;
      // Each pass handles pixel i from rows 0 and 1 and pixel i + 8 from rows 2 and 3, three bits
      // apiece, so each buffer fills exactly 24 bits. Example: index 5 for pixel 1 sets 5<<3 = 40.
      for ( int i = 0; i < 8; ++i ) {
        final int shiftBy = 3 * i;
        final AlphaEndpoint tile1 = this.alphaEndpoints[i];
        final AlphaEndpoint tile2 = this.alphaEndpoints[i + 8];
        int sqrMinDist1 = Integer.MAX_VALUE;
        int sqrMinDist2 = Integer.MAX_VALUE;
        int argMinDist1 = 0;
        int argMinDist2 = 0;
        for ( int j = 0; j < 8; ++j ) {
          final AlphaEndpoint palette = this.alphaPalette[j];
          final int dist1 = tile1.distanceSquared(palette);
          final int dist2 = tile2.distanceSquared(palette);
          if ( dist1 < sqrMinDist1 ) {
            sqrMinDist1 = dist1;
            argMinDist1 = j;
          }
          if ( dist2 < sqrMinDist2 ) {
            sqrMinDist2 = dist2;
            argMinDist2 = j;
          }
        }
        buffer1 |= (argMinDist1 & 7) << shiftBy;
        buffer2 |= (argMinDist2 & 7) << shiftBy;
      }

      // Each buffer is split low byte first: bytes 0 to 2 cover pixels 0 to 7 and bytes 3 to 5
      // cover pixels 8 to 15, the layout getTileTexelA_DXT5 reads.
      for ( int i = 0; i < 3; ++i ) {
        final int shiftBy = i << 3;
        this.alphaIndices[i] = (byte) (buffer1 >> shiftBy);
        this.alphaIndices[i + 3] = (byte) (buffer2 >> shiftBy);
      }

      // The larger value goes first, so the seven-step palette applies whenever the endpoints
      // differ.
      this.output[this.outputPos++] = (byte) (this.alphaEndpoints[this.endpoint0Index].value);
      this.output[this.outputPos++] = (byte) (this.alphaEndpoints[this.endpoint1Index].value);
      for ( int i = 0; i < 6; ++i )
        this.output[this.outputPos++] = this.alphaIndices[i];
    }
  }

  public Dds() {
  }

  /**
   * addr is the start of an 8-byte colour block and x, y lie in 0..3. Rebuilds both endpoints and
   * the pixel's palette entry, then returns an opaque colour with each 5:6:5 component shifted
   * back up, low bits zero: red 31 becomes 248 in byte 0, blue lands in byte 2.
   */
  public static int getTileTexelRGB(final byte[] dataXYZ, int addr, final int x, final int y) {
    // The high byte is not masked; its sign extension only touches bits above 16, which the short
    // cast below discards.
    final int colorA = (dataXYZ[addr] & 0xff) | (dataXYZ[addr + 1] << 8);
    addr += 2;
    final int colorB = (dataXYZ[addr] & 0xff) | (dataXYZ[addr + 1] << 8);
    addr += 2;
    // Row byte y holds pixel x in bits 2x and 2x+1; the final mask removes any sign-extended bits.
    final int index = (dataXYZ[addr + y] >> (x << 1)) & 3;

    final ColorEndpoint endpointA = new ColorEndpoint((short) colorA);
    final ColorEndpoint endpointB = new ColorEndpoint((short) colorB);

    // Writing the result into endpointA is fine because interpolate reads both endpoints before it
    // assigns.
    endpointA.interpolate(endpointA, endpointB, index);
    return 0xff000000 | endpointA.blue << 19 | endpointA.green << 10 | endpointA.red << 3;
  }

  /**
   * Pixel e = 4y + x sits in byte e/2 of the 8-byte alpha block: even pixels in the low nibble,
   * odd ones in the high nibble, as the DXT3 encoder writes them. The nibble is repeated into both
   * halves to span 0..255, e.g. 0x8 becomes 0x88. Only the top byte of the result is set.
   */
  public static int getTileTexelA_DXT3(final byte[] dataXYZ, int addr, final int x, final int y) {
    final int e = (y << 2) + x;
    final int index = e / 2;
    final boolean isHalf = (e % 2) != 0;
    final byte byt = dataXYZ[addr + index];
    final int alpha = isHalf ? byt & 0xF0 : (byt & 0x0F) << 4;
    return (alpha | alpha >> 4) << 24;
  }

  /**
   * The block holds two endpoint bytes, then two 24-bit little-endian groups of 3-bit indices for
   * pixels 0 to 7 and 8 to 15. Example: x = 1, y = 2 is pixel 9, so the second group is read and
   * the index sits in bits 3 to 5.
   */
  public static int getTileTexelA_DXT5(final byte[] dataXYZ, int addr, final int x, final int y) {
    final int alphaA = dataXYZ[addr] & 0xff;
    final int alphaB = dataXYZ[++addr] & 0xff;
    ++addr;
    final int tile;
    int bitIdx;
    if ( (bitIdx = (y << 2) + x) < 8 ) {
      tile = (dataXYZ[addr] & 0xff) | ((dataXYZ[addr + 1] & 0xff) << 8) | ((dataXYZ[addr + 2] & 0xff) << 16);
    } else {
      tile = (dataXYZ[addr + 3] & 0xff) | ((dataXYZ[addr + 4] & 0xff) << 8) | ((dataXYZ[addr + 5] & 0xff) << 16);
      bitIdx -= 8;
    }

    final int index = (tile >> (bitIdx * 3)) & 7;

    final AlphaEndpoint endpointA = new AlphaEndpoint(alphaA);
    final AlphaEndpoint endpointB = new AlphaEndpoint(alphaB);
    endpointA.interpolate(endpointA, endpointB, index);

    // Alpha ends up in the top byte; the other channels are zero.
    return endpointA.value << 24;
  }

  /**
   * Only the stream's extension is checked, case-insensitively; the contents are not inspected.
   */
  @Override
  public boolean isReadSupported(final Stream in) {
    return "dds".equalsIgnoreCase(in.getExtension());
  }

  /**
   * Writing is allowed on exactly the same extension rule as reading.
   */
  @Override
  public boolean isWriteSupported(final Stream out) {
    return this.isReadSupported(out);
  }

  /**
   * If the payload is shorter than the level chain the header describes, the matching case breaks
   * without building a texture and null is returned.
   */
  @Override
  public ITexture readTexture(final Stream in) throws IOException {
    final DdsHeader header = new DdsHeader();
    final byte[] dataXYZ = this.read(in, header);

    // mipMapCount counts only when the DDSD_MIPMAPCOUNT flag 0x20000 is set; otherwise a single
    // level is assumed.
    int numLevels = (header.flags & 0x00020000) != 0 ? header.mipMapCount : 1;
    final int w = header.width;
    final int h = header.height;
    // maxLevels bounds the level count; for example 8x4 allows four levels: 8x4, 4x2, 2x1 and 1x1.
    if ( w <= 0 || h <= 0 || numLevels <= 0 || numLevels > Dds.maxLevels(w, h) )
      throw new IOException("Invalid DDS dimensions");
    final DdsFormat fourCC = DdsFormat.get(header.pixelFormat.fourCC);
    // Any cube bit or face bit within 0xfe00 makes the file a six-sided texture.
    final boolean isCube = (header.caps2 & 0xfe00) != 0;
    // Uses the same condition as writeTexture, so data flipped on write is flipped back on read.
    final boolean flip = this.isAllowFlip() && !isCube && fourCC != DdsFormat.ETC1;
    final int numSides = isCube ? 6 : 1;
    final boolean hasAlpha = (header.pixelFormat.flags & 0x00000001) != 0; // DDPF_ALPHAPIXELS

    ITexture texture = null;
    int count;
    int w1;
    int h1;
    int numBytes;
    byte[] data;
    switch (fourCC) {
    case NoCompression:
      // Bytes per pixel come from rgbBitCount, e.g. 32 bits give 4 channels; only 1 to 4 are
      // accepted.
      int numChannels = header.pixelFormat.rgbBitCount / 8;
      if ( numChannels < 1 || numChannels > 4 )
        throw new IOException("Unsupported bit count: " + header.pixelFormat.rgbBitCount);
      // A block size of 1 turns levelChainSize into a plain byte count; the long result lets very
      // large dimensions fail the check instead of overflowing.
      if ( Dds.levelChainSize(numLevels, w, h, 1, numChannels) * numSides > dataXYZ.length )
        break;
      final int sizeInBytes = TextureByte.size(numChannels, w, h, 1, numSides, numLevels);
      data = dataXYZ;
      if ( sizeInBytes > dataXYZ.length )
        break;
      // When the lengths differ, only level 0 of each side is kept and numLevels drops to 1. Side
      // n's level 0 starts after the full chains of the sides before it: 4x4 RGBA with three
      // levels has chains of 64 + 16 + 4 = 84 bytes, so side 1 starts at 84.
      if ( sizeInBytes != dataXYZ.length ) {
        // keep only the first level of each side
        data = new byte[sizeInBytes];
        numBytes = 0;
        final int mipSize = w * h * numChannels;
        for ( count = 0; count < numSides; ++count ) {
          System.arraycopy(dataXYZ, numBytes, data, mipSize * count, mipSize);
          numBytes += Dds.mipDataSize(numLevels, w, h, numChannels);
        }
        numLevels = 1;
      }
      texture = new TextureByte(numChannels, w, h, 1, hasAlpha, numSides, numLevels, data);

      // Reordering happens only for RGB data with at least three channels whose masks differ from
      // the canonical ones.
      if ( (header.pixelFormat.flags & 0x00000040) != 0 ) { // DDPF_RGB
        // reorder non-canonical channel masks to R, G, B byte order
        if (numChannels >= 3) {
          if (header.pixelFormat.redMask != 0xff || header.pixelFormat.greenMask != 0xff00
              || header.pixelFormat.blueMask != 0xff0000
              || (numChannels >= 4 && (header.pixelFormat.flags & 0x00000001) != 0
                  && header.pixelFormat.alphaMask != 0xff0000)) {
            // Each mask gives the source byte of that colour; BGR data has red mask 0xff0000,
            // giving channel 2, and blue 0xff, giving 0, so bytes B, G, R are rewritten as R, G,
            // B.
            final int redChannel = ChannelMasks.maskToChannel(header.pixelFormat.redMask);
            final int greenChannel = ChannelMasks.maskToChannel(header.pixelFormat.greenMask);
            final int blueChannel = ChannelMasks.maskToChannel(header.pixelFormat.blueMask);
            // Rejects a mask that points past the pixel, such as 0xff000000 in a 3-byte pixel,
            // which maps to channel 3.
            if ( redChannel >= numChannels || greenChannel >= numChannels || blueChannel >= numChannels )
              throw new IOException("Invalid channel masks");
            // All three source bytes are read before any is written back, so a swap cannot
            // overwrite a byte still to be read.
            int pixA;
            int pixB;
            int pixC;
            for ( int side = 0; side < numSides; ++side ) {
              w1 = w;
              h1 = h;
              for ( int level = 0; level < numLevels; ++level ) {
                // Each side and level starts at the offset the texture reports; sizes halve per
                // level with a floor of 1.
                int level_addr = texture.getOffsetInBytes(side, level);
                for ( int pix = 0; pix < w1 * h1; ++pix ) {
                  final int pixR = level_addr + pix * numChannels;
                  final int pixG = pixR + 1;
                  final int pixB2 = pixG + 1;
                  pixA = data[pixR + redChannel];
                  pixB = data[pixR + greenChannel];
                  pixC = data[pixR + blueChannel];
                  data[pixR] = (byte) pixA;
                  data[pixG] = (byte) pixB;
                  data[pixB2] = (byte) pixC;
                }
                w1 = MathFunc.max(w1 / 2, 1);
                h1 = MathFunc.max(h1 / 2, 1);
              }
            }
          }
        }
      }
      break;

    // For the float formats the FourCC alone fixes the channel count and the bits per channel.
    case R16F:
    case RG16F:
    case RGBA16F:
    case R32F:
    case RG32F:
    case RGBA32F:
      numChannels = 0;
      int bitsPerChannel = 0;
      switch (fourCC) {
      case R16F:
        numChannels = 1;
        bitsPerChannel = 16;
        break;
      case RG16F:
        numChannels = 2;
        bitsPerChannel = 16;
        break;
      case RGBA16F:
        numChannels = 4;
        bitsPerChannel = 16;
        break;
      case R32F:
        numChannels = 1;
        bitsPerChannel = 32;
        break;
      case RG32F:
        numChannels = 2;
        bitsPerChannel = 32;
        break;
      case RGBA32F:
        numChannels = 4;
        bitsPerChannel = 32;
        break;
      default:
        break;
      }

      // Same checks and trimming as the byte path, with bytes per pixel = channels * bits / 8,
      // e.g. 8 for RGBA16F.
      if ( Dds.levelChainSize(numLevels, w, h, 1, numChannels * (bitsPerChannel / 8)) * numSides > dataXYZ.length )
        break;
      final int sizeInBytesF = TextureFloat.size(bitsPerChannel, numChannels, w, h, numSides, numLevels);
      data = dataXYZ;
      if ( sizeInBytesF > dataXYZ.length )
        break;
      if ( sizeInBytesF != dataXYZ.length ) {
        data = new byte[sizeInBytesF];
        numBytes = 0;
        final int mipSize = w * h * numChannels * (bitsPerChannel / 8);
        for ( count = 0; count < numSides; ++count ) {
          System.arraycopy(dataXYZ, numBytes, data, mipSize * count, mipSize);
          numBytes += Dds.mipDataSize(numLevels, w, h, numChannels * (bitsPerChannel / 8));
        }
        numLevels = 1;
      }

      texture = new TextureFloat(bitsPerChannel, numChannels, w, h, hasAlpha, numSides, numLevels, data);
      break;
    // Block formats are checked with 4x4 blocks; e.g. one 5x5 DXT1 level needs 2x2 blocks of 8
    // bytes, 32 in all. The whole payload is passed on, including any trailing bytes.
    case DXT1:
      if ( Dds.levelChainSize(numLevels, w, h, 4, 8) * numSides > dataXYZ.length )
        break;
      texture = new TextureDXT1(w, h, numSides, numLevels, dataXYZ);
      break;
    case DXT3:
      if ( Dds.levelChainSize(numLevels, w, h, 4, 16) * numSides > dataXYZ.length )
        break;
      texture = new TextureDXT3(w, h, numSides, numLevels, dataXYZ);
      break;
    case DXT5:
      if ( Dds.levelChainSize(numLevels, w, h, 4, 16) * numSides > dataXYZ.length )
        break;
      // The swizzle code comes back out of the rgbBitCount field where ChannelMasks.set stored it.
      texture = new TextureDXT5(w, h, numSides, numLevels, dataXYZ, DdsSwizzling.get(header.pixelFormat.rgbBitCount));
      break;
    case ATI1:
      if ( Dds.levelChainSize(numLevels, w, h, 4, 8) * numSides > dataXYZ.length )
        break;
      texture = new TextureATI1(w, h, numSides, numLevels, dataXYZ);
      break;
    case ATI2:
      if ( Dds.levelChainSize(numLevels, w, h, 4, 16) * numSides > dataXYZ.length )
        break;
      texture = new TextureATI2(w, h, numSides, numLevels, dataXYZ, DdsSwizzling.get(header.pixelFormat.rgbBitCount));
      break;
    case ETC1:
      if ( Dds.levelChainSize(numLevels, w, h, 4, 8) * numSides > dataXYZ.length )
        break;
      texture = new TextureEtc1(w, h, numSides, numLevels, dataXYZ);
      break;

    // Only Unknown, FourCC 0xFFFFFFFF, reaches this case.
    default:
      throw new IOException("FourCC not supported: 0x" + Integer.toHexString(header.pixelFormat.fourCC));
    }

    // A null texture skips flipping and channel setup and is returned as is.
    if ( texture != null ) {
      if ( flip )
        texture.flip(false, true);
      texture.setChannelMode(header.rgb, header.alpha);
    }

    return texture;
  }

  /**
   * Does nothing here; writeTexture calls it after the output texture is chosen, so subclasses can
   * carry channel modes across.
   */
  public void storeChannelModes(final ITexture dest, final ITexture src) {
  }

  @Override
  public final void writeTexture(final TextureWriterParam param, ITexture src) throws IOException {
    final DdsFormat fmtSrc = TextureUtils.getFormat(src);
    DdsFormat fmt = param.ddsFormat;
    DdsSwizzling swizzling = param.ddsSwizzling;
    boolean copy = false;
    boolean compress = false;
    // An explicit format compresses unless it is NoCompression; a compressed source written
    // uncompressed goes through TextureUtils.copy.
    if ( fmt != null ) {
      compress = fmt != DdsFormat.NoCompression;
      copy = !compress && fmtSrc != DdsFormat.NoCompression;
    } else {
      // Float sources keep their own format and are written without swizzling or compression.
      switch (fmtSrc) {
      case R16F:
      case RG16F:
      case RGBA16F:
      case R32F:
      case RG32F:
      case RGBA32F:
        fmt = fmtSrc;
        swizzling = DdsSwizzling.NoSwizzling;
        compress = false;
        copy = false;
        break;

      default:
        // Default compression: in OpenGL ES mode opaque images get ETC1 and images with alpha stay
        // uncompressed; otherwise opaque single-channel images get ATI1, other opaque ones DXT1,
        // and those with alpha DXT5.
        if ( param.useDefaultCompression ) {
          if ( param.openGLEsCompression ) {
            fmt = !src.hasAlpha() ? DdsFormat.ETC1 : DdsFormat.NoCompression;
          } else {
            if ( !src.hasAlpha() ) {
              fmt = src.getNumChannels() == 1 ? DdsFormat.ATI1 : DdsFormat.DXT1;
            } else {
              fmt = DdsFormat.DXT5;
            }
          }
        } else {
          fmt = DdsFormat.NoCompression;
        }
        compress = fmt != DdsFormat.NoCompression;
        copy = !compress && fmtSrc != DdsFormat.NoCompression;
      }
    }

    // Cube maps and ETC1 are never flipped, matching readTexture.
    final boolean flip = this.isAllowFlip() && src.getNumTextures() != 6 && fmt != DdsFormat.ETC1;
    try {
      final ITexture dest;
      // Compression flips during encoding; otherwise a copy, or a clone of the source, is flipped,
      // and an unflipped uncompressed source is written directly.
      if ( compress ) {
        dest = Dds.compress(src, fmt, swizzling, flip);
        if ( dest == null )
          throw new IOException("Format or swizzling not supported: " + fmt + ", " + swizzling);
      } else if ( copy ) {
        dest = TextureUtils.copy(src);
        if ( flip )
          dest.flip(false, true);
      } else if ( flip ) {
        dest = src.clone();
        dest.flip(false, true);
      } else {
        dest = src;
      }
      this.storeChannelModes(dest, src);
      // The header is built from dest, not src, so it describes the bytes actually written.
      final DdsHeader hdr = new DdsHeader();
      hdr.set(dest);
      this.write(param, hdr, dest, dest.getRaw());
    } catch (final UnsupportedOperationException exc) {
      throw ParserUtils.toIOException(exc);
    } catch (final IllegalArgumentException exc) {
      throw ParserUtils.toIOException(exc);
    }
  }

  /**
   * Returns true here; an override returning false turns off flipping on both read and write.
   */
  public boolean isAllowFlip() {
    return true;
  }

  /**
   * Compresses the texture into the given block format, optionally flipping it vertically.
   * Returns null if the format or swizzling is not supported for compression.
   */
  public static final ITextureCompressed compress(final ITexture src, final DdsFormat fmt,
      final DdsSwizzling swizzling, final boolean flip) {
    final DdsFormat fmtDst = fmt;
    final DdsSwizzling swizzlingDst = swizzling;
    boolean compress;
    // Only block formats whose swizzling TextureUtils.isValidSwizzling accepts are compressed;
    // anything else returns null.
    switch (fmt) {
    case DXT1:
    case DXT3:
    case DXT5:
    case ATI1:
    case ATI2:
    case ETC1:
      compress = true;
      compress &= TextureUtils.isValidSwizzling(fmt, swizzling);
      break;

    default:
      compress = false;
    }

    if ( !compress )
      return null;

    final DdsFormat fmtSrc = TextureUtils.getFormat(src);
    // Re-encoding happens only if the source's format or swizzling differs from the target;
    // otherwise the source itself is reused.
    if ( fmtSrc != fmtDst || TextureUtils.getSwizzling(src) != swizzlingDst ) {
      final int w = src.getWidth();
      final int h = src.getHeight();
      final int numSides = src.getNumTextures();
      final int numLevels = src.getNumLevels();

      // Output size over all levels and sides. Example: 10x6 DXT1, two levels, one side: 3x2
      // blocks of 8 bytes is 48, then 5x3 gives 2x1 blocks, 16, for 64 in all.
      int dst_size = 0;
      int size_w = w;
      int size_h = h;
      final BlockEncoder block = new BlockEncoder(fmtDst);
      for ( int level = 0; level < numLevels; ++level ) {
        dst_size += (size_w + 3) / 4 * ((size_h + 3) / 4) * block.getBlockSize() * numSides;
        size_w = MathFunc.max(size_w / 2, 1);
        size_h = MathFunc.max(size_h / 2, 1);
      }
      block.output = new byte[dst_size];

      // Blocks are written side by side, each side's levels in order and each level's blocks row
      // by row, with outputPos advancing through output in that order.
      for ( int side = 0; side < numSides; ++side ) {
        int level_w = w;
        int level_h = h;
        for ( int level = 0; level < numLevels; ++level ) {
          final int blocks_x = (level_w + 3) / 4;
          final int blocks_y = (level_h + 3) / 4;

          for ( int y = 0; y < blocks_y; ++y ) {
            final int y_offset = y * 4;
            for ( int x = 0; x < blocks_x; ++x ) {
              final int x_offset = x * 4;
              for ( int y2 = 0; y2 < 4; ++y2 ) {
                for ( int x2 = 0; x2 < 4; ++x2 ) {
                  final int u = x_offset + x2;
                  // Flipping reads rows bottom-up, and v can go negative when the height is not a
                  // multiple of 4: level_h 6, block row 1, y2 = 3 gives v = 6 - 1 - 7 = -2, which
                  // is treated as outside.
                  final int v = flip ? level_h - 1 - (y_offset + y2) : y_offset + y2;

                  // pixels outside the level are encoded as 0
                  int c = 0x00000000;
                  if ( u < level_w && v >= 0 && v < level_h ) {
                    c = src.getColor(side, level, u, v, 0);

                    // Swizzling moves channels before encoding; xGxR, for example, keeps green in
                    // byte 1, moves red into the alpha byte and clears the others.
                    if ( swizzling != DdsSwizzling.NoSwizzling ) {
                      // rgba
                      final int r = c & 0xff;
                      final int g = (c >>> 8) & 0xff;
                      final int b = (c >>> 16) & 0xff;
                      final int a = (c & ~0x00ffffff) >>> 24;

                      switch (swizzling) {
                      case NoSwizzling:
                        break;
                      case xRBG:
                        c = packColor(0, r, b, g);
                        break;
                      case RxBG:
                        c = packColor(r, 0, b, g);
                        break;
                      case RGxB:
                        c = packColor(r, g, 0, b);
                        break;
                      case RBxG:
                        c = packColor(r, b, 0, g);
                        break;
                      case xGBR:
                        c = packColor(0, g, b, r);
                        break;
                      case xGxR:
                      case A2D5:
                        c = packColor(0, g, 0, r);
                        break;
                      case A2XY:
                        c = packColor(g, r, b, a);
                        break;
                      }
                    }
                  }

                  block.pixels[(y2 << 2) + x2] = c;
                }
              }

              // The call order sets the byte layout: ATI2 encodes green before red, and DXT5
              // writes its alpha block before the colour block; ATI1 encodes red only.
              switch (block.format) {
              case ATI1:
                block.encodeAlphaBlock(0);
                break;
              case ATI2:
                block.encodeAlphaBlock(1);
                block.encodeAlphaBlock(0);
                break;
              case DXT1:
                block.encodeColorBlock();
                break;
              case DXT3:
                // explicit 4-bit alpha, two pixels per byte
                for ( int i = 0; i < 4; i++ ) {
                  // j is the first pixel of row i; each byte takes the even pixel's alpha in the
                  // low nibble and the odd pixel's in the high one, as getTileTexelA_DXT3 reads
                  // them.
                  final int j = i << 2;
                  final int color1 = (block.pixels[j] & 0xf0000000) >>> 28;
                  final int color2 = (block.pixels[j + 1] & 0xf0000000) >>> 24;
                  final int color3 = (block.pixels[j + 2] & 0xf0000000) >>> 28;
                  final int color4 = (block.pixels[j + 3] & 0xf0000000) >>> 24;
                  block.output[block.outputPos++] = (byte) (color1 | color2);
                  block.output[block.outputPos++] = (byte) (color3 | color4);
                }
                block.encodeColorBlock();
                break;
              case DXT5:
                block.encodeAlphaBlock(3);
                block.encodeColorBlock();
                break;
              case ETC1:
                // The position is passed by value, so outputPos is advanced here by the 8-byte
                // block size.
                TextureEtc1.encodeBlock(block.output, block.outputPos, block.pixels);
                block.outputPos += block.getBlockSize();
                break;
              default:
                throw new IllegalStateException();
              }
            }
          }

          level_w = MathFunc.max(level_w / 2, 1);
          level_h = MathFunc.max(level_h / 2, 1);
        }
      }

      // Wraps the output in the class for the target format; only DXT5 and ATI2 carry the
      // swizzling.
      switch (fmtDst) {
      case DXT1:
        return new TextureDXT1(w, h, numSides, numLevels, block.output);
      case DXT3:
        return new TextureDXT3(w, h, numSides, numLevels, block.output);
      case DXT5:
        return new TextureDXT5(w, h, numSides, numLevels, block.output, swizzlingDst);
      case ATI1:
        return new TextureATI1(w, h, numSides, numLevels, block.output);
      case ATI2:
        return new TextureATI2(w, h, numSides, numLevels, block.output, swizzlingDst);
      case ETC1:
        return new TextureEtc1(w, h, numSides, numLevels, block.output);
      default:
        return null;
      }
    } else {
      // The source already has the target block format and swizzling, so it is cast directly;
      // flipping is applied to a clone rather than to src.
      final ITextureCompressed texDxtCurrent = (ITextureCompressed) src;
      final ITextureCompressed texDxtFlip = (ITextureCompressed) (flip ? texDxtCurrent.clone() : texDxtCurrent);
      if ( flip )
        texDxtFlip.flip(false, true);
      return texDxtFlip;
    }
  }

  /**
   * Red goes in the low byte and alpha in the high byte, each masked to 8 bits.
   */
  private static final int packColor(final int r, final int g, final int b, final int a) {
    return (a & 0xff) << 24 | (b & 0xff) << 16 | (g & 0xff) << 8 | r & 0xff;
  }

  /**
   * Counts levels down to 1x1, including the first: 1x1 gives 1, 8x4 gives 4.
   */
  private static int maxLevels(int w, int h) {
    int levels = 1;
    while ( w > 1 || h > 1 ) {
      w = MathFunc.max(w / 2, 1);
      h = MathFunc.max(h / 2, 1);
      ++levels;
    }
    return levels;
  }

  /**
   * Sums the rounded-up blocks per level as long values. A level with more than Integer.MAX_VALUE
   * blocks returns Long.MAX_VALUE / 8, which fails every length check and still does not overflow
   * when callers multiply by six sides.
   */
  private static long levelChainSize(final int count, int w, int h, final int blockDim, final int blockBytes) {
    long size = 0;
    for ( int level = 0; level < count; ++level ) {
      final long blocks = ((long) w + blockDim - 1) / blockDim * (((long) h + blockDim - 1) / blockDim);
      if ( blocks > Integer.MAX_VALUE )
        return Long.MAX_VALUE / 8;
      size += blocks * blockBytes;
      w = MathFunc.max(w / 2, 1);
      h = MathFunc.max(h / 2, 1);
    }
    return size;
  }

  /**
   * Byte count of a full uncompressed chain in int arithmetic; callers use it only after
   * levelChainSize has bounded the chain by the array length.
   */
  private static final int mipDataSize(int count, int w, int h, final int numChannels) {
    int size = 0;
    for ( int level = 0; level < count; ++level ) {
      size += w * h * numChannels;
      w = MathFunc.max(w / 2, 1);
      h = MathFunc.max(h / 2, 1);
    }

    return size;
  }

  /**
   * Checks the magic, reads the header, then returns every remaining byte as the payload; the
   * reader is closed even when a check fails.
   */
  public byte[] read(final Stream in, final DdsHeader header) throws IOException {
    final ByteInputStream reader = new ByteInputStream(in);
    try {
      reader.open();
      // magic == "DDS " little endian
      if ( reader.readInt() != 0x20534444 )
        throw new IOException("Not a DDS file");

      header.read(reader);

      return reader.readFully();
    } finally {
      reader.close();
    }
  }

  /**
   * Writes the magic, the header and the whole payload in that order, closing the writer even on
   * failure.
   */
  public void write(final TextureWriterParam param, final DdsHeader header, final ITexture src, final byte[] dataXYZ)
      throws IOException {
    final ByteOutputStream writer = new ByteOutputStream(param.stream);
    try {
      // magic == "DDS " little endian
      writer.writeInt(0x20534444);

      header.write(writer);

      writer.writeBytes(dataXYZ, 0, dataXYZ.length);
    } finally {
      writer.close();
    }
  }

  /**
   * The same single extension is returned whether the caller asks for reading or writing.
   */
  @Override
  public String[] getExtensions(final boolean writer) {
    return new String[] { "dds" };
  }
}
