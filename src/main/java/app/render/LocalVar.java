/*
 * Pairs a local variable name with its JVM descriptor for finishMethod's debug table; the String
 * form always builds an object descriptor.
 */
package app.render;

public final class LocalVar {

  public final String name;
  public final String descriptor;

  public LocalVar(final String name, final Class<?> type) {
    this.name = name;
    this.descriptor = BytecodeUtil.typeDescriptor(type);
  }

  public LocalVar(final String name, final String type) {
    this.name = name;
    this.descriptor = BytecodeUtil.objectDescriptor(type);
  }

}
