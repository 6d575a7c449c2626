/*
 * Static helpers that turn text into numbers, booleans, enums and vectors and back, plus a few
 * thread, exception and file utilities. Every list or vector parse goes through split, which trims
 * and cuts at runs of whitespace and commas. Vector parses also check the count, then parse the
 * values in order. The write methods join the same values with single spaces, using each value's
 * string form or, for enums, its name.
 */
package com.ixledex.io;

import com.ixledex.math.Color3;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.regex.Pattern;

/**
 * Text forms of values. Lists and vectors are values separated by spaces or commas, and are written
 * with single spaces, so each parse reads back what its write gave. Bad text throws
 * NumberFormatException (an IllegalArgumentException), a vector with the wrong count of values
 * IllegalArgumentException.
 */
public final class ParserUtils
{
	/**
	 * One or more of any mix of whitespace and commas counts as a single separator, so "1, 2", "1
	 * ,2" and "1,,2" each give two values.
	 */
	private static final Pattern SEPARATORS = Pattern.compile("[\\s,]+");
	/**
	 * Set around asset reads on the thread doing them.
	 */
	private static final ThreadLocal<Object> CONTEXT = new ThreadLocal<>();
	
	private ParserUtils()
	{
	}
	
	public static void setContext(final Object context)
	{
		// Null removes this thread's entry instead of storing null, so nothing stays held for the
		// thread once a read is over.
		if(context == null)
			CONTEXT.remove();
		else
			CONTEXT.set(context);
	}
	
	/**
	 * Sleeps for the given milliseconds; an interrupt ends the sleep and stays set on the thread.
	 */
	public static void yield(final int milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch(InterruptedException exc)
		{
			// Catching InterruptedException clears the thread's flag, so it is set again here for
			// code further up to see.
			Thread.currentThread().interrupt();
		}
	}
	
	public static Class<?> forName(final String className) throws ClassNotFoundException
	{
		// The one-argument form uses the class loader of the caller, here ParserUtils, and
		// initializes the class.
		return Class.forName(className);
	}
	
	/**
	 * An IOException is returned as is, anything else wrapped as the cause of a new one.
	 */
	public static IOException toIOException(final Throwable cause)
	{
		// For example, a FileNotFoundException comes back as itself, while a NullPointerException
		// comes back as the cause of a new IOException.
		return (cause instanceof IOException exc) ? exc : new IOException(cause);
	}
	
	public static IOException toIOException(final String message, final Throwable cause)
	{
		// Unlike the one-argument form, this always wraps, even when cause is already an
		// IOException.
		return new IOException(message, cause);
	}
	
	/**
	 * Both parts must hold at least 3 characters; the file is created empty in the temporary folder.
	 */
	public static File createTempFile(final String prefix, final String suffix) throws IOException
	{
		return File.createTempFile(prefix, suffix);
	}
	
	/**
	 * The values of text: none for blank text.
	 */
	private static String[] split(final String text)
	{
		// Trimming first keeps leading or trailing whitespace from making an empty first or last
		// value; blank text needs its own case because splitting "" gives one empty value, not
		// none.
		final String trimmed = text.trim();
		// A trailing comma adds nothing, since split drops trailing empty values, but a leading
		// one, as in ",1", gives an empty first value that the number parsers reject.
		return trimmed.isEmpty() ? new String[0] : SEPARATORS.split(trimmed);
	}
	
	private static String[] split(final String text, final int count)
	{
		final String[] values = split(text);
		// For example, "1 2 3" with count 2 throws with the message "Expected 2 values: 1 2 3".
		if(values.length != count)
			throw new IllegalArgumentException("Expected " + count + " values: " + text);
		return values;
	}
	
	public static int parseInt(final String text)
	{
		// Integer.parseInt rejects surrounding whitespace, so it is trimmed here; Float.parseFloat
		// and Double.parseDouble below ignore such whitespace themselves.
		return Integer.parseInt(text.trim());
	}
	
	public static long parseLong(final String text)
	{
		return Long.parseLong(text.trim());
	}
	
	public static float parseFloat(final String text)
	{
		return Float.parseFloat(text);
	}
	
	public static double parseDouble(final String text)
	{
		return Double.parseDouble(text);
	}
	
	/**
	 * "true" or "false" in any case; any other text throws IllegalArgumentException.
	 */
	public static boolean parseBool(final String text)
	{
		// Trimmed so that " TRUE " gives true.
		final String value = text.trim();
		if(value.equalsIgnoreCase("true"))
			return true;
		if(value.equalsIgnoreCase("false"))
			return false;
		throw new IllegalArgumentException("Not a boolean: " + text);
	}
	
	public static int[] parseInts(final String text)
	{
		// Blank text gives an empty array; split has already trimmed each value, so the values
		// need no trim of their own.
		final String[] values = split(text);
		final int[] result = new int[values.length];
		for(int i=0;i<values.length;++i)
			result[i] = Integer.parseInt(values[i]);
		return result;
	}
	
	public static float[] parseFloats(final String text)
	{
		final String[] values = split(text);
		final float[] result = new float[values.length];
		for(int i=0;i<values.length;++i)
			result[i] = Float.parseFloat(values[i]);
		return result;
	}
	
	public static boolean[] parseBools(final String text)
	{
		final String[] values = split(text);
		final boolean[] result = new boolean[values.length];
		for(int i=0;i<values.length;++i)
			result[i] = parseBool(values[i]);
		return result;
	}
	
	/**
	 * An array of enumType holding the constants named in text.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Enum<?>[] parseEnums(final Class<?> enumType, final String text)
	{
		final String[] values = split(text);
		// Array.newInstance gives the array the real type enumType[], so a caller may cast it to
		// that type; enumType must be an enum class.
		final Enum<?>[] result = (Enum<?>[]) Array.newInstance(enumType, values.length);
		for(int i=0;i<values.length;++i)
			result[i] = Enum.valueOf((Class) enumType, values[i]);
		return result;
	}
	
	public static Vec2 parseVec2(final String text)
	{
		// Each value may be any text Float.parseFloat takes, for example "1e3, -0.5".
		final String[] v = split(text, 2);
		return new Vec2(Float.parseFloat(v[0]), Float.parseFloat(v[1]));
	}
	
	public static Vec2i parseVec2i(final String text)
	{
		final String[] v = split(text, 2);
		final Vec2i result = new Vec2i();
		result.x = Integer.parseInt(v[0]);
		result.y = Integer.parseInt(v[1]);
		return result;
	}
	
	public static Vec3 parseVec3(final String text)
	{
		final String[] v = split(text, 3);
		return new Vec3(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]));
	}
	
	public static Vec3i parseVec3i(final String text)
	{
		final String[] v = split(text, 3);
		return new Vec3i(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
	}
	
	public static Vec4 parseVec4(final String text)
	{
		final String[] v = split(text, 4);
		final Vec4 result = new Vec4();
		result.x = Float.parseFloat(v[0]);
		result.y = Float.parseFloat(v[1]);
		result.z = Float.parseFloat(v[2]);
		result.w = Float.parseFloat(v[3]);
		return result;
	}
	
	public static Vec4i parseVec4i(final String text)
	{
		final String[] v = split(text, 4);
		final Vec4i result = new Vec4i();
		result.x = Integer.parseInt(v[0]);
		result.y = Integer.parseInt(v[1]);
		result.z = Integer.parseInt(v[2]);
		result.w = Integer.parseInt(v[3]);
		return result;
	}
	
	public static Color3 parseColor3(final String text)
	{
		final String[] v = split(text, 3);
		return new Color3(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]));
	}
	
	public static String writeInt(final int value)
	{
		return Integer.toString(value);
	}
	
	public static String writeFloat(final float value)
	{
		// Float.toString gives enough digits for parseFloat to return the same float, and gives
		// "NaN" or "Infinity" for those values, which parseFloat also reads.
		return Float.toString(value);
	}
	
	public static String writeBool(final boolean value)
	{
		return Boolean.toString(value);
	}
	
	public static String writeInts(final int[] values)
	{
		final StringBuilder text = new StringBuilder();
		for(int i=0;i<values.length;++i)
			text.append(i == 0 ? "" : " ").append(values[i]);
		return text.toString();
	}
	
	public static String writeFloats(final float[] values)
	{
		final StringBuilder text = new StringBuilder();
		for(int i=0;i<values.length;++i)
			text.append(i == 0 ? "" : " ").append(values[i]);
		return text.toString();
	}
	
	public static String writeBools(final boolean[] values)
	{
		final StringBuilder text = new StringBuilder();
		for(int i=0;i<values.length;++i)
			text.append(i == 0 ? "" : " ").append(values[i]);
		return text.toString();
	}
	
	public static String writeEnums(final Enum<?>[] values)
	{
		final StringBuilder text = new StringBuilder();
		for(int i=0;i<values.length;++i)
			text.append(i == 0 ? "" : " ").append(values[i].name());
		return text.toString();
	}
	
	public static String writeVec2(final Vec2 v)
	{
		// The values are joined in the order parseVec2 reads them back, with one space between.
		return v.x + " " + v.y;
	}
	
	public static String writeVec3(final Vec3 v)
	{
		return v.x + " " + v.y + " " + v.z;
	}
	
	public static String writeVec3i(final Vec3i v)
	{
		return v.x + " " + v.y + " " + v.z;
	}
	
	public static String writeVec4(final Vec4 v)
	{
		return v.x + " " + v.y + " " + v.z + " " + v.w;
	}
	
	public static String writeColor3(final Color3 c)
	{
		return c.r + " " + c.g + " " + c.b;
	}
}
