/*
 * Stores one or more floating-point textures, each with a mip chain, in a single byte array of
 * 16-bit halves or 32-bit floats, and exposes them through ITexture for OpenGL upload. Components
 * are interleaved per pixel, each level follows the previous one at half the size, and all levels
 * of one texture come before the next texture. getOffsetInBytes and getPixelOffset turn indices
 * into byte positions, and getChannelF and setChannel read and write single components
 * little-endian, converting halves by hand. Byte colour access, flipping, copying, box resizing
 * and 2x2 downsampling are built on these, replicating grey into RGB and defaulting missing alpha
 * to one.
 */
package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class TextureFloat implements ITexture {

   private final int width;
   private final int height;
   private final int numChannels;
   private final boolean alpha;
   /**
    * Either 16 or 32, as enforced by the constructor; precisionBits / 8 is the byte width of one
    * component everywhere below.
    */
   private final int precisionBits;
   private final int numTextures;
   private final int numLevels;
   /**
    * All textures and levels back to back; getRaw() hands out this array itself, so writes to it
    * change the texture.
    */
   private final byte[] data;
   /**
    * Cached channel modes, filled lazily by getRgbMode/getAlphaMode or set outright by
    * setChannelMode.
    */
   private TextureID.RgbMode rgbMode;
   private TextureID.AlphaMode alphaMode;

   /**
    * Sums component counts over the mip chain and converts to bytes once at the end. Example:
    * 16-bit, 3 channels, 4x4, one texture, two levels gives 48 + 12 = 60 components, so 120 bytes.
    * Dimensions halve with integer division but never drop below 1, matching getLevelWidth and
    * getOffsetInBytes.
    */
   public static final int size(int precisionBits, int numChannels, int width, int height, int numTextures, int numLevels) {
      int total = 0;
      for (int t = 0; t < numLevels; t++) {
         total += width * height * numChannels * numTextures;
         width = MathFunc.max(width / 2, 1);
         height = MathFunc.max(height / 2, 1);
      }
      return total * (precisionBits / 8);
   }

   public TextureFloat(int precisionBits, int numChannels, int width, int height, boolean alpha, int numTextures, int numLevels) {
      // Allocates an array of exactly the size the main constructor will check, so that check
      // always passes here.
      this(precisionBits, numChannels, width, height, alpha, numTextures, numLevels, new byte[size(precisionBits, numChannels, width, height, numTextures, numLevels)]);
   }

   public TextureFloat(int precisionBits, int numChannels, int width, int height, boolean alpha, int numTextures, int numLevels, byte[] data) {
      // Checks run in a fixed order (precision, dimensions, channel count, levels, array length),
      // so only the first failing one is reported.
      if (precisionBits != 16 && precisionBits != 32) {
         throw new IllegalArgumentException("Unsupported floating point precision: " + precisionBits);
      } else if (width > 0 && height > 0) {
         if (numChannels > 0 && numChannels <= 4) {
            if (numLevels <= 0) {
               throw new IllegalArgumentException("Invalid levels: " + numLevels);
            } else {
               int size = size(precisionBits, numChannels, width, height, numTextures, numLevels);
               if (data.length != size) {
                  throw new IllegalArgumentException("Invalid length: " + data.length + " != " + size);
               } else {
                  this.precisionBits = precisionBits;
                  this.numChannels = numChannels;
                  this.width = width;
                  this.height = height;
                  // Two and four channels always carry alpha in their last component and three
                  // never do; only a single channel lets the caller choose between alpha and
                  // luminance.
                  this.alpha = numChannels == 4 || numChannels == 2 || (numChannels == 1 && alpha);
                  this.numTextures = numTextures;
                  this.numLevels = numLevels;
                  this.data = data;
               }
            }
         } else {
            throw new IllegalArgumentException("Invalid channels: " + numChannels);
         }
      } else {
         throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
      }
   }

   @Override
   public final TextureFloat clone() {
      byte[] cpy = new byte[this.data.length];
      // The copy keeps the clone's pixels independent of this texture's array.
      System.arraycopy(this.data, 0, cpy, 0, this.data.length);
      // Passing this.alpha back in rebuilds the same flag, because the constructor derives it from
      // the channel count and the flag in the same way.
      TextureFloat tex = new TextureFloat(this.precisionBits, this.numChannels, this.width, this.height, this.alpha, this.numTextures, this.numLevels, cpy);
      tex.rgbMode = this.rgbMode;
      tex.alphaMode = this.alphaMode;
      return tex;
   }

   /**
    * The array must hold one value per stored component. At 32 bits the floats are laid out in the
    * byte order of the buffer MemoryAllocator returns; at 16 bits each is packed to a half by
    * setChannel.
    */
   public void set(float[] data) {
      // The float array must hold exactly as many values as the byte array holds components.
      if (this.data.length != data.length * this.precisionBits / 8) {
         throw new IllegalArgumentException();
      } else if (this.precisionBits == 16) {
         // Components run back to back from offset 0, so channel i at texture 0, level 0, x 0, y 0
         // addresses the i-th stored half.
         for (int i = 0; i < data.length; i++) {
            this.setChannel(0, 0, i, 0, 0, data[i]);
         }
      } else {
         // The float view made by asFloatBuffer keeps its own position, so the put leaves buf's
         // position unchanged; rewind still makes sure the bulk get copies from byte 0.
         ByteBuffer buf = MemoryAllocator.newByteBuffer(this.data.length);
         buf.asFloatBuffer().put(data);
         buf.rewind();
         buf.get(this.data);
      }
   }

   @Override
   public void setChannel(int textureIndex, int level, int channel, int x, int y, int z, byte value) {
      // The z coordinate is ignored because every texture here is one layer deep; the byte 0..255
      // is mapped onto 0..1 first.
      this.setChannel(textureIndex, level, channel, x, y, unsignedByteToFloat(value));
   }

   @Override
   public byte getChannel(int textureIndex, int level, int channel, int x, int y, int z) {
      // Values are clamped to 0..1 before scaling, so out-of-range floats saturate to 0 or 255.
      return (byte) floatToUnsignedByte(this.getChannelF(textureIndex, level, channel, x, y));
   }

   @Override
   public int getColor(int textureIndex, int level, int x, int y, int z) {
      // Without alpha the top byte is preset to 255, so the returned colour is opaque.
      int color = this.alpha ? 0 : -16777216;
      // The alpha channel is always the last component, so only the ones before it are colour.
      int nComps = this.alpha ? this.numChannels - 1 : this.numChannels;

      int value = 0;
      for (int comp = 0; comp < nComps; comp++) {
         value = floatToUnsignedByte(this.getChannelF(textureIndex, level, comp, x, y));
         // Component i lands in byte i, counting from the low byte, with alpha in the top byte.
         color |= value << (comp << 3);
      }

      // Fills the remaining colour bytes with the last value read. A one-channel luminance value
      // therefore becomes grey in all three bytes, while a pure-alpha texture (nComps 0) leaves
      // them at 0.
      for (int comp = nComps; comp < 3; comp++) {
         color |= value << (comp << 3);
      }

      if (this.alpha) {
         color |= floatToUnsignedByte(this.getChannelF(textureIndex, level, this.numChannels - 1, x, y)) << 24;
      }

      return color;
   }

   /**
    * Fills a four-float buffer meant to be written back by writePixel. Every stored channel goes
    * into buf[channel], and buf[3] gets the last channel again when it is alpha, or 1 otherwise.
    */
   private final void readPixel(float[] buf, int textureIndex, int level, int x, int y) {
      float v = 0.0F;

      int channel;
      for (channel = 0; channel < this.numChannels; channel++) {
         v = this.getChannelF(textureIndex, level, channel, x, y);
         buf[channel] = v;
      }

      // Repeats the last value into the unused RGB slots so grey fills all three; for two or three
      // channels with alpha this slot is never written back.
      for (channel = this.numChannels; channel < 3; channel++) {
         buf[channel] = v;
      }

      if (this.alpha) {
         buf[3] = this.getChannelF(textureIndex, level, this.numChannels - 1, x, y);
      } else {
         buf[3] = 1.0F;
      }

   }

   @Override
   public void setColor(int textureIndex, int level, int x, int y, int z, int color) {
      int nComps = this.alpha ? this.numChannels - 1 : this.numChannels;

      for (int comp = 0; comp < nComps; comp++) {
         this.setChannel(textureIndex, level, comp, x, y, unsignedByteToFloat((byte) (color >> (comp << 3))));
      }

      if (this.alpha) {
         this.setChannel(textureIndex, level, this.numChannels - 1, x, y, unsignedByteToFloat((byte) (color >> 24)));
      }

   }

   /**
    * Writes buf[c] to channel c for each stored channel, then writes buf[3] to the alpha channel.
    * Because readPixel placed the same alpha value in both slots, a readPixel/writePixel pair
    * carries each channel's value across unchanged in position.
    */
   private final void writePixel(int textureIndex, int level, int x, int y, float[] buf) {
      for (int channel = 0; channel < this.numChannels; channel++) {
         this.setChannel(textureIndex, level, channel, x, y, buf[channel]);
      }

      if (this.alpha) {
         this.setChannel(textureIndex, level, this.numChannels - 1, x, y, buf[3]);
      }

   }

   @Override
   public final void flip(boolean flip_x, boolean flip_y) {
      if (flip_x || flip_y) {
         // Sized for level 0, the widest level, so the two row buffers are large enough for every
         // smaller level too.
         int rowSize = this.width * this.numChannels * (this.precisionBits / 8);
         byte[] row1 = new byte[rowSize];
         byte[] row2 = new byte[rowSize];
         float[] pixel1 = new float[4];
         float[] pixel2 = new float[4];

         for (int textureIndex = 0; textureIndex < this.numTextures; textureIndex++) {
            int mipW = this.width;
            int mipH = this.height;

            for (int level = 0; level < this.numLevels; level++) {
               int x;
               int y;
               // A horizontal flip has to swap whole pixels, not rows, so it goes through the
               // float read/write path. With an odd width the middle column is its own mirror and
               // is skipped: for width 5, columns 0 and 1 swap with 4 and 3.
               if (flip_x) {
                  for (y = 0; y < mipH; y++) {
                     for (x = 0; x < mipW / 2; x++) {
                        int reflection = mipW - 1 - x;
                        this.readPixel(pixel1, textureIndex, level, x, y);
                        this.readPixel(pixel2, textureIndex, level, reflection, y);
                        this.writePixel(textureIndex, level, x, y, pixel2);
                        this.writePixel(textureIndex, level, reflection, y, pixel1);
                     }
                  }
               }

               if (flip_y) {
                  // Recomputed for each level because rows shrink with the mip size; only this
                  // many bytes of the shared buffers are used.
                  rowSize = mipW * this.numChannels * (this.precisionBits / 8);

                  // Vertical flips swap entire rows as raw bytes, avoiding any float conversion;
                  // with an odd height the middle row stays in place.
                  for (y = 0; y < mipH / 2; y++) {
                     int reflection = mipH - 1 - y;
                     this.readBytes(textureIndex, level, y, row1, rowSize);
                     this.readBytes(textureIndex, level, reflection, row2, rowSize);
                     this.writeBytes(textureIndex, level, reflection, row1, rowSize);
                     this.writeBytes(textureIndex, level, y, row2, rowSize);
                  }
               }

               // Tracks the current level's size the same way getLevelWidth does, halving with a
               // floor of 1.
               mipW = MathFunc.max(mipW / 2, 1);
               mipH = MathFunc.max(mipH / 2, 1);
            }
         }

      }
   }

   private final void readBytes(int textureIndex, int level, int y, byte[] buf, int size) {
      // Start of row y at x 0 and channel 0; size bytes are copied from there, so size must not
      // exceed one row of this level.
      int offset = this.getPixelOffset(textureIndex, level, 0, 0, y);
      System.arraycopy(this.data, offset, buf, 0, size);
   }

   private final void writeBytes(int textureIndex, int level, int y, byte[] buf, int size) {
      int offset = this.getPixelOffset(textureIndex, level, 0, 0, y);
      System.arraycopy(buf, 0, this.data, offset, size);
   }

   private int getPixelOffset(int textureIndex, int level, int channel, int x, int y) {
      // Adds the level's base offset to the component index inside the level. Example: 4 channels,
      // 32-bit, level width 8, pixel (2,1) channel 3 gives (4*(2+8*1)+3)*4 = 172 bytes past the
      // level start.
      return this.getOffsetInBytes(textureIndex, level) + (this.numChannels * (x + y * this.getLevelWidth(level)) + channel) * (this.precisionBits / 8);
   }

   @Override
   public int getDataType() {
      // GL_FLOAT : GL_HALF_FLOAT
      return this.precisionBits == 32 ? 5126 : 5131;
   }

   @Override
   public int getFormat() {
      switch (this.numChannels) {
         case 1:
            // GL_ALPHA : GL_LUMINANCE
            return this.alpha ? 6406 : 6409;
         case 2:
            // GL_LUMINANCE_ALPHA
            return 6410;
         case 3:
            // GL_RGB
            return 6407;
         case 4:
            // GL_RGBA
            return 6408;
         // Unreachable for constructed instances, since the constructor rejects channel counts
         // outside 1..4.
         default:
            return 0;
      }
   }

   @Override
   public int getInternalFormat(IGL gl, int level) {
      if (this.precisionBits == 32) {
         switch (this.numChannels) {
            case 1:
               // GL_ALPHA32F_ARB : GL_LUMINANCE32F_ARB
               return this.alpha ? 34838 : 34840;
            case 2:
               // GL_LUMINANCE_ALPHA32F_ARB
               return 34841;
            case 3:
               // GL_RGB32F_ARB
               return 34837;
            case 4:
               // GL_RGBA32F_ARB
               return 34836;
         }
      } else {
         switch (this.numChannels) {
            case 1:
               // GL_ALPHA16F_ARB : GL_LUMINANCE16F_ARB
               return this.alpha ? 34844 : 34846;
            case 2:
               // GL_LUMINANCE_ALPHA16F_ARB
               return 34847;
            case 3:
               // GL_RGB16F_ARB
               return 34843;
            case 4:
               // GL_RGBA16F_ARB
               return 34842;
         }
      }

      return 0;
   }

   private static final int floatToUnsignedByte(float v) {
      // Truncates rather than rounds: 0.5 becomes 127.5 and then 127.
      return (int) (MathFunc.clamp(v, 0.0F, 1.0F) * 255.0F) & 255;
   }

   private static final float unsignedByteToFloat(byte v) {
      // Masking makes the byte unsigned, so (byte) -1 maps to 255/255 = 1.0.
      return (float) (v & 255) / 255.0F;
   }

   /**
    * Decodes an IEEE 754 half: 1 sign bit, 5 exponent bits with bias 15, and 10 mantissa bits. An
    * exponent field of 0 decodes as 0. Example: 0x3C00 has exponent 15 and mantissa 0, giving 2^0
    * * 1.0 = 1.0.
    */
   private static final float halfToFloat(int bits) {
      int m0sign = bits >> 15 & 1;
      int exp = bits >> 10 & 31;
      int mant = bits & 1023;
      float out;
      if (exp == 0) {
         out = 0.0F;
      } else {
         out = (float) (m0sign == 1 ? -1 : 1) * MathFunc.pow(2.0F, exp - 15) * (1.0F + (float) mant / 1024.0F);
      }

      return out;
   }

   public float getChannelF(int textureIndex, int level, int channel, int x, int y) {
      int offset = this.getPixelOffset(textureIndex, level, channel, x, y);
      float v;
      if (this.precisionBits == 32) {
         // Assembles the four bytes little-endian, the order in which setChannel writes them.
         v = Float.intBitsToFloat(
                 this.data[offset]       & 255
                 | (this.data[offset + 1] & 255) << 8
                 | (this.data[offset + 2] & 255) << 16
                 | (this.data[offset + 3] & 255) << 24);
      } else {
         v = halfToFloat(this.data[offset] & 255 | (this.data[offset + 1] & 255) << 8);
      }

      return v;
   }

   public final void setChannel(int textureIndex, int level, int channel, int x, int y, float value) {
      int pixelOffset = this.getPixelOffset(textureIndex, level, channel, x, y);
      int intValue;
      if (this.precisionBits == 32) {
         intValue = Float.floatToIntBits(value);
         this.data[pixelOffset] = (byte) intValue;
         this.data[pixelOffset + 1] = (byte) (intValue >> 8);
         this.data[pixelOffset + 2] = (byte) (intValue >> 16);
         this.data[pixelOffset + 3] = (byte) (intValue >> 24);
      } else {
         intValue = Float.floatToIntBits(value);

         // Splits the float into sign, unbiased exponent and 23-bit mantissa, following the IEEE
         // 754 single layout.
         int sign = (intValue & -2147483648) >>> 31 & 1;
         int exp = ((intValue & 2139095040) >>> 23) - 127;
         int mant = intValue & 8388607;
         // Rebiases to the half's bias of 15 and clamps to the 5-bit range. Example: 1.0 has
         // exponent 0, so 15, mantissa 0, stored as 0x3C00; 0.0 has exponent -127, which clamps to
         // 0 and decodes back as 0.
         exp = MathFunc.clamp(exp + 15, 0, 31) & 31;
         // Keeps the top 10 mantissa bits, so the dropped 13 bits are truncated rather than
         // rounded.
         mant = (mant >>> 13) & 1023;
         intValue = sign << 15 | exp << 10 | mant;
         this.data[pixelOffset] = (byte) intValue;
         this.data[pixelOffset + 1] = (byte) (intValue >> 8);
      }

   }

   @Override
   public final int getSizeInBytes(int level) {
      int theWidth = this.width;
      int theHeight = this.height;
      for (int j = 0; j < level; j++) {
         theWidth = MathFunc.max(theWidth / 2, 1);
         theHeight = MathFunc.max(theHeight / 2, 1);
      }
      return theWidth * theHeight * this.numChannels * (this.precisionBits / 8);
   }

   @Override
   public final int getOffsetInBytes(int textureIndex, int level) {
      int offset = 0;

      // Walks the layout in storage order, textures outer and levels inner, counting components
      // until it reaches the requested pair. Example: for the 120-byte 16-bit layout described at
      // size(), texture 1 level 0 starts at 60 components, which is byte 120.
      for (int i = 0; i < this.numTextures; i++) {
         int theWidth = this.width;
         int theHeight = this.height;

         for (int j = 0; j < this.numLevels; j++) {
            if (textureIndex == i && j == level) {
               return offset * (this.precisionBits / 8);
            }

            offset += theWidth * theHeight * this.numChannels;
            theWidth = MathFunc.max(theWidth / 2, 1);
            theHeight = MathFunc.max(theHeight / 2, 1);
         }
      }

      // Reached only when textureIndex or level lies outside the stored range.
      throw new IllegalArgumentException();
   }

   @Override
   public final void getRaw(int textureIndex, int level, ByteBuffer buf) {
      int size = this.getSizeInBytes(level);
      int offset = this.getOffsetInBytes(textureIndex, level);
      // The caller's position is restored after the put, so the buffer is left pointing at the
      // start of the copied level. The buffer must have at least size bytes remaining, otherwise
      // ByteBuffer.put throws.
      int bufferPosition = buf.position();
      buf.put(this.data, offset, size);
      buf.position(bufferPosition);
   }

   @Override
   public final void getRaw(int textureIndex, int level, byte[] buf) {
      int size = this.getSizeInBytes(level);
      int offset = this.getOffsetInBytes(textureIndex, level);
      // buf must hold at least getSizeInBytes(level) bytes starting at index 0.
      System.arraycopy(this.data, offset, buf, 0, size);
   }

   @Override
   public final byte[] getRaw() {
      return this.data;
   }

   @Override
   public final int getWidth() {
      return this.width;
   }

   @Override
   public final int getHeight() {
      return this.height;
   }

   @Override
   public final int getDepth() {
      return 1;
   }

   @Override
   public final int getNumChannels() {
      return this.numChannels;
   }

   @Override
   public final int getNumLevels() {
      return this.numLevels;
   }

   @Override
   public final int getNumTextures() {
      return this.numTextures;
   }

   @Override
   public final boolean hasAlpha() {
      return this.alpha;
   }

   @Override
   public final int getLevelWidth(int level) {
      int texWidth = this.width;

      for (int i = 0; i < level; i++) {
         texWidth = MathFunc.max(texWidth / 2, 1);
      }

      return texWidth;
   }

   @Override
   public final int getLevelHeight(int level) {
      int texHeight = this.height;

      for (int i = 0; i < level; i++) {
         texHeight = MathFunc.max(texHeight / 2, 1);
      }

      return texHeight;
   }

   @Override
   public final int getLevelDepth(int level) {
      return 1;
   }

   public final int getFloatPrecisionInBits() {
      return this.precisionBits;
   }

   @Override
   public final TextureID.RgbMode getRgbMode(int level) {
      // Computed from the first level asked for and then reused, whatever level later calls pass.
      if (this.rgbMode == null) {
         this.rgbMode = TextureByte.getRgbChannelMode(this, level);
      }

      return this.rgbMode;
   }

   @Override
   public final TextureID.AlphaMode getAlphaMode(int level) {
      if (this.alphaMode == null) {
         this.alphaMode = TextureByte.getAlphaChannelMode(this, level);
      }

      return this.alphaMode;
   }

   @Override
   public final void setChannelMode(TextureID.RgbMode rgb, TextureID.AlphaMode alpha) {
      // Overrides the cached modes; clone carries them over to the copy.
      this.rgbMode = rgb;
      this.alphaMode = alpha;
   }

   /**
    * Copies one level pixel by pixel at matching coordinates over the destination's size, so the
    * source level must be at least as large, because nothing is bounds-checked beyond the array
    * itself. Channel layouts are converted on the way: grey is replicated into RGB, and missing
    * alpha becomes 1. Example: a luminance source into four channels writes (l, l, l, 1).
    */
   public static final void copyUnsafe(TextureFloat dst, int dst_i, int dst_l, TextureFloat src, int src_i, int src_l) {
      int dst_w = dst.getLevelWidth(dst_l);
      int dst_h = dst.getLevelHeight(dst_l);
      float[] pixel = new float[4];
      int srcComps = src.alpha ? src.numChannels - 1 : src.numChannels;
      int dstComps = dst.alpha ? dst.numChannels - 1 : dst.numChannels;
      // Set once outside the loops; it stays 1 for sources without alpha and is overwritten per
      // pixel otherwise.
      pixel[3] = 1.0F;

      for (int y = 0; y < dst_h; y++) {
         for (int x = 0; x < dst_w; x++) {
            float v = 0.0F;

            int channel;
            for (channel = 0; channel < srcComps; channel++) {
               v = src.getChannelF(src_i, src_l, channel, x, y);
               pixel[channel] = v;
            }

            for (channel = srcComps; channel < 3; channel++) {
               pixel[channel] = v;
            }

            if (src.alpha) {
               pixel[3] = src.getChannelF(src_i, src_l, src.numChannels - 1, x, y);
            }

            for (channel = 0; channel < dstComps; channel++) {
               dst.setChannel(dst_i, dst_l, channel, x, y, pixel[channel]);
            }

            if (dst.alpha) {
               dst.setChannel(dst_i, dst_l, dst.numChannels - 1, x, y, pixel[3]);
            }
         }
      }

   }

   /**
    * Box-filters one level into another of any size. Each destination pixel averages the source
    * block that its scaled span covers. Example: width 5 to 2 gives xScale 2.5, so x 0 averages
    * columns 0..1 and x 1 averages columns 2..4. Channel layouts are converted as in copyUnsafe.
    */
   public static final void resizeUnsafe(TextureFloat dst, int dst_i, int dst_l, TextureFloat src, int src_i, int src_l) {
      int src_w = src.getLevelWidth(src_l);
      int src_h = src.getLevelHeight(src_l);
      int dst_w = dst.getLevelWidth(dst_l);
      int dst_h = dst.getLevelHeight(dst_l);
      int srcComps = src.alpha ? src.numChannels - 1 : src.numChannels;
      int dstComps = dst.alpha ? dst.numChannels - 1 : dst.numChannels;
      float xScale = (float) src_w / (float) dst_w;
      float yScale = (float) src_h / (float) dst_h;
      // Alpha is averaged from the source only when both sides have it; otherwise each contributor
      // counts as opaque.
      boolean has_alpha = src.alpha && dst.alpha;
      float[] incol = new float[4];

      for (int y = 0; y < dst_h; y++) {
         for (int x = 0; x < dst_w; x++) {
            int src_x_from = (int) (x * xScale);
            int src_x_to = (int) ((x + 1) * xScale);
            int src_y_from = (int) (y * yScale);
            int src_y_to = (int) ((y + 1) * yScale);
            int contributors = 0;
            // each destination pixel starts a fresh sum
            Arrays.fill(incol, 0.0F);

            int dx;
            int dy;
            for (dy = src_y_from; dy < src_y_to; dy++) {
               for (dx = src_x_from; dx < src_x_to; dx++) {
                  float v = 0.0F;

                  int channel;
                  for (channel = 0; channel < srcComps; channel++) {
                     v = src.getChannelF(src_i, src_l, channel, dx, dy);
                     incol[channel] = incol[channel] + v;
                  }

                  for (channel = srcComps; channel < 3; channel++) {
                     incol[channel] = incol[channel] + v;
                  }

                  // Without shared alpha this adds 1 per contributor, so after the division the
                  // alpha is exactly 1.
                  incol[3] += has_alpha ? src.getChannelF(src_i, src_l, src.numChannels - 1, dx, dy) : 1.0F;
                  contributors++;
               }
            }

            // When upscaling, a span can be empty in either axis. Example: width 2 to 4 gives
            // scale 0.5, and x 0 spans from 0 to (int) 0.5 = 0. The pixel then copies the single
            // source pixel at the span's start instead of averaging.
            if (contributors == 0) {
               float v = 0.0F;

               int channel;
               for (channel = 0; channel < srcComps; channel++) {
                  v = src.getChannelF(src_i, src_l, channel, src_x_from, src_y_from);
                  incol[channel] = v;
               }

               for (channel = srcComps; channel < 3; channel++) {
                  incol[channel] = v;
               }

               incol[3] = has_alpha ? src.getChannelF(src_i, src_l, src.numChannels - 1, src_x_from, src_y_from) : 1.0F;
            } else {
               // dx is reused as a channel index here; all four sums, alpha included, are divided
               // by the same count.
               for (dx = 0; dx < 4; dx++) {
                  incol[dx] /= (float) contributors;
               }
            }

            // dy is reused as a channel index for the colour components.
            for (dy = 0; dy < dstComps; dy++) {
               dst.setChannel(dst_i, dst_l, dy, x, y, incol[dy]);
            }

            if (dst.alpha) {
               dst.setChannel(dst_i, dst_l, dst.numChannels - 1, x, y, incol[3]);
            }
         }
      }

   }

   /**
    * Averages each 2x2 block of the source level into one destination pixel by reading the raw
    * source bytes directly. The walk assumes the source level is exactly twice the destination
    * width and at least twice its height, has the same channel count, and uses src's precision for
    * reading; the destination's own precision is used for writing.
    */
   public static final void divideByTwoUnsafe(TextureFloat dst, int dst_i, int dst_l, TextureFloat src, int src_i, int src_l) {
      int texWidth = dst.getLevelWidth(dst_l);
      int texHeight = dst.getLevelHeight(dst_l);
      int doubleWidth = 2 * texWidth;
      int channels = dst.numChannels;
      int bytes = src.precisionBits / 8;
      int bytesPerPixel = channels * bytes;
      byte[] data = src.data;
      // Byte position of the top-left pixel of the current 2x2 block, starting at the source
      // level's first pixel.
      int offset = src.getPixelOffset(src_i, src_l, 0, 0, 0);

      for (int y = 0; y < texHeight; y++) {
         for (int x = 0; x < texWidth; x++) {
            int pixel1 = offset;
            int pixel2 = offset + bytesPerPixel;
            // The pixel directly below the block's top-left one, one source row (twice the
            // destination width) further on. Example: a 2x2 destination with 4 channels at 32 bits
            // has 16-byte pixels, so pixel2 is base + 16, pixel3 is base + 64 and pixel4 is base +
            // 80.
            int pixel3 = offset + bytesPerPixel * doubleWidth;
            int pixel4 = offset + bytesPerPixel * doubleWidth + bytesPerPixel;

            for (int channel = 0; channel < channels; channel++) {
               float value;
               int theBits1;
               int theBits2;
               if (src.precisionBits == 32) {
                  theBits1 = data[pixel1]       & 255
                  | (data[pixel1+1]     & 255) << 8
                  | (data[pixel1+2]     & 255) << 16
                  | (data[pixel1+3]     & 255) << 24;
                  theBits2 = data[pixel2]       & 255
                  | (data[pixel2+1]     & 255) << 8
                  | (data[pixel2+2]     & 255) << 16
                  | (data[pixel2+3]     & 255) << 24;
                  int theBits3 = data[pixel3]       & 255
                  | (data[pixel3+1]     & 255) << 8
                  | (data[pixel3+2]     & 255) << 16
                  | (data[pixel3+3]     & 255) << 24;
                  int theBits4 = data[pixel4]       & 255
                  | (data[pixel4+1]     & 255) << 8
                  | (data[pixel4+2]     & 255) << 16
                  | (data[pixel4+3]     & 255) << 24;
                  value = (Float.intBitsToFloat(theBits1) + Float.intBitsToFloat(theBits2) + Float.intBitsToFloat(theBits3) + Float.intBitsToFloat(theBits4)) / 4.0F;
               } else {
                  theBits1 = data[pixel1] & 255 | (data[pixel1+1] & 255) << 8;
                  theBits2 = data[pixel2] & 255 | (data[pixel2+1] & 255) << 8;
                  int theBits3 = data[pixel3] & 255 | (data[pixel3+1] & 255) << 8;
                  int theBits4 = data[pixel4] & 255 | (data[pixel4+1] & 255) << 8;
                  value = (halfToFloat(theBits1) + halfToFloat(theBits2) + halfToFloat(theBits3) + halfToFloat(theBits4)) / 4.0F;
               }

               dst.setChannel(dst_i, dst_l, channel, x, y, value);
               // Moves all four read positions to the next component of their pixels.
               pixel1 += bytes;
               pixel2 += bytes;
               pixel3 += bytes;
               pixel4 += bytes;
            }

            // Steps over the two source pixels of this block to the next block in the same row
            // pair.
            offset += 2 * bytesPerPixel;
         }

         // By now offset has crossed one full source row, so this skips the second row of the pair
         // to reach the next pair.
         offset += doubleWidth * bytesPerPixel;
      }

   }
}
