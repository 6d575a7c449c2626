/*
 * Turns raw class-file bytes into a Class defined by this loader.
 */
package app.render;

public final class ByteClassLoader extends ClassLoader {

  public final Class<?> defineFromBytes(final String name, final byte[] bytes) {
    return defineClass(name, bytes, 0, bytes.length);
  }

}
