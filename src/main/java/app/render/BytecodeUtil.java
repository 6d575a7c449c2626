/*
 * Emits JVM bytecode through ASM for generated public classes. A caller starts a class with
 * beginClass and opens a public instance method or constructor with beginMethod or
 * beginConstructor. It then passes the returned MethodVisitor to finishMethod, whose callback
 * emits the body with the load, store, push and invoke helpers. finishMethod then appends the
 * return instruction and the debug local table. The descriptor helpers turn Class objects and
 * dotted names into JVM descriptors and internal names.
 */
package app.render;

import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.util.function.Consumer;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class BytecodeUtil implements Opcodes {

  /**
   * Declares the class public at class-file version 1.7 with no generic signature; a null
   * superName makes java/lang/Object the superclass.
   */
  public static void beginClass(
    final ClassWriter cw,
    final String name,
    final String superName,
    final String... interfaces
  ) {
    cw.visit(
      V1_7,
      ACC_PUBLIC,
      toInternalName(name),
      null,
      (superName != null) ? toInternalName(superName) : "java/lang/Object",
      interfaces
    );
  }

  public static MethodVisitor beginConstructor(
    final ClassWriter cw,
    final Class<?>... params
  ) {
    // A constructor is a method named <init> with a null return type, giving a descriptor ending
    // in V, so finishMethod must get a null returnType to emit RETURN.
    return beginMethod(cw, "<init>", null, params);
  }

  public static MethodVisitor beginMethod(
    final ClassWriter cw,
    final String name,
    final Class<?> returnType,
    final Class<?>... params
  ) {
    // Every method opened here is public and non-static, so slot 0 holds this inside it.
    return cw.visitMethod(ACC_PUBLIC, name, methodDescriptor(returnType, params), null, null);
  }

  public static void finishMethod(
    final MethodVisitor mv,
    final Array<LocalVar> totalLocals,
    final Class<?> returnType,
    final Consumer<MethodVisitor> content
  ) {
    mv.visitCode();

    // l0 and l1 bracket only the body emitted by content, so each listed local is scoped over the
    // body but not over the return instruction.
    final Label l0 = new Label();
    mv.visitLabel(l0);

    content.accept(mv);

    final Label l1 = new Label();
    mv.visitLabel(l1);

    // Null means void, boolean through int share IRETURN because the JVM treats them as int, and
    // any other class, arrays included, uses ARETURN.
    if (returnType == null) mv.visitInsn(RETURN);
    else if (
      (returnType == boolean.class) ||
      (returnType == char.class) ||
      (returnType == byte.class) ||
      (returnType == short.class) ||
      (returnType == int.class)
    ) mv.visitInsn(IRETURN);
    else if (returnType == long.class) mv.visitInsn(LRETURN);
    else if (returnType == float.class) mv.visitInsn(FRETURN);
    else if (returnType == double.class) mv.visitInsn(DRETURN);
    else mv.visitInsn(ARETURN);

    // Each LocalVar gets the slot equal to its position in totalLocals, so the list must be
    // ordered by slot.
    for (int i = 0; i < totalLocals.size(); i++) {
      LocalVar localVar = totalLocals.get(i);
      mv.visitLocalVariable(localVar.name, localVar.descriptor, null, l0, l1, i);
    }

    // Zero sizes stand only if ASM recomputes them, as it does when the ClassWriter was built with
    // COMPUTE_MAXS or COMPUTE_FRAMES.
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  public static void invokeConstructor(
    final MethodVisitor mv,
    final String owner,
    final Class<?>... params
  ) {
    // The receiver and arguments must already be on the stack; params int and String give the
    // descriptor (ILjava/lang/String;)V.
    String desc = methodDescriptor(null, params);
    mv.visitMethodInsn(INVOKESPECIAL, toInternalName(owner), "<init>", desc);
  }

  public static void invokeStatic(
    final MethodVisitor mv,
    final Class<MathFunc> owner,
    final String name,
    final String desc
  ) {
    mv.visitMethodInsn(INVOKESTATIC, toInternalName(owner.getName()), name, desc);
  }

  private static String methodDescriptor(
    final Class<?> returnType,
    final Class<?>... params
  ) {
    // For returnType double and params int and float[] this builds (I[F)D.
    StringBuilder desc = new StringBuilder();
    desc.append('(');
    for (int i = 0; i < params.length; i++) {
      desc.append(typeDescriptor(params[i]));
    }
    desc.append(")");
    if (returnType == null) desc.append('V');
    else desc.append(typeDescriptor(returnType));
    return desc.toString();
  }

  public static String typeDescriptor(final Class<?> type) {
    // Arrays prepend one [ per dimension by recursing on the component type, so float[][] gives
    // [[F; any other class becomes an L...; object descriptor.
    if (type == boolean.class) return "Z";
    else if (type == byte.class) return "B";
    else if (type == char.class) return "C";
    else if (type == short.class) return "S";
    else if (type == int.class) return "I";
    else if (type == long.class) return "J";
    else if (type == float.class) return "F";
    else if (type == double.class) return "D";
    else if (type.isArray()) return "[" + typeDescriptor(type.getComponentType());
    return objectDescriptor(type.getName());
  }

  public static String objectDescriptor(final String type) {
    return "L"+toInternalName(type)+";";
  }

  private static String toInternalName(final String type) {
    return type.replace(".", "/");
  }

  public static final void pushFloat(final MethodVisitor mv, final float value) {
    // Only 0, 1 and 2 have FCONST opcodes; any other value, such as 0.5f, goes through the
    // constant pool by LDC, and the guard keeps the default branch unreachable.
    if ((value == 0f) || (value == 1f) || (value == 2f)) {
      switch ((int)value) {
        case 0: mv.visitInsn(FCONST_0); break;
        case 1: mv.visitInsn(FCONST_1); break;
        case 2: mv.visitInsn(FCONST_2); break;
        default: throw new IllegalStateException();
      }
    }
    else {
      mv.visitLdcInsn(value);
    }
  }

  public static void loadVar(
    final MethodVisitor mv,
    final Class<?> type,
    final int slot
  ) {
    // boolean, char, byte, short and int all live in int-typed slots and share ILOAD; references
    // and arrays fall through to ALOAD.
    if (
      (type == boolean.class) ||
      (type == char.class) ||
      (type == byte.class) ||
      (type == short.class) ||
      (type == int.class)
    ) mv.visitVarInsn(ILOAD, slot);
    else if (type == long.class) mv.visitVarInsn(LLOAD, slot);
    else if (type == float.class) mv.visitVarInsn(FLOAD, slot);
    else if (type == double.class) mv.visitVarInsn(DLOAD, slot);
    else mv.visitVarInsn(ALOAD, slot);
  }

  // loads the element at a constant index from the array held in local slot 1
  public static void loadArrayElement(
    final MethodVisitor mv,
    final Class<?> type,
    final int index
  ) {
    // Slot 1 is the first parameter slot after this, so the array must be the method's first
    // argument.
    mv.visitVarInsn(ALOAD, 1);

    // The index is pushed in the shortest form that fits: -1 to 5 use ICONST, 100 uses BIPUSH,
    // 1000 uses SIPUSH and 70000 uses LDC.
    if ((index >= -1) && (index <= 5)) switch (index) {
      case -1: mv.visitInsn(ICONST_M1); break;
      case 0: mv.visitInsn(ICONST_0); break;
      case 1: mv.visitInsn(ICONST_1); break;
      case 2: mv.visitInsn(ICONST_2); break;
      case 3: mv.visitInsn(ICONST_3); break;
      case 4: mv.visitInsn(ICONST_4); break;
      case 5: mv.visitInsn(ICONST_5); break;
    }
    else if ((index >= Byte.MIN_VALUE) && (index <= Byte.MAX_VALUE))
      mv.visitIntInsn(BIPUSH, index);
    else if ((index >= Short.MIN_VALUE) && (index <= Short.MAX_VALUE))
      mv.visitIntInsn(SIPUSH, index);
    else
      mv.visitLdcInsn(index);

    // boolean arrays are rejected with UnsupportedOperationException, and any non-primitive type
    // uses AALOAD.
    if (type == boolean.class) throw new UnsupportedOperationException();
    else if (type == short.class) mv.visitInsn(SALOAD);
    else if (type == byte.class) mv.visitInsn(BALOAD);
    else if (type == char.class) mv.visitInsn(CALOAD);
    else if (type == int.class) mv.visitInsn(IALOAD);
    else if (type == long.class) mv.visitInsn(LALOAD);
    else if (type == float.class) mv.visitInsn(FALOAD);
    else if (type == double.class) mv.visitInsn(DALOAD);
    else mv.visitInsn(AALOAD);
  }

  public static void loadThis(final MethodVisitor mv) {
    mv.visitVarInsn(ALOAD, 0);
  }

  public static void storeVar(
    final MethodVisitor mv,
    final Class<?> type,
    final int slot
  ) {
    // Uses the same type groups as loadVar to pick ISTORE, LSTORE, FSTORE, DSTORE or ASTORE.
    if (
      (type == boolean.class) ||
      (type == char.class) ||
      (type == byte.class) ||
      (type == short.class) ||
      (type == int.class)
    ) mv.visitVarInsn(ISTORE, slot);
    else if (type == long.class) mv.visitVarInsn(LSTORE, slot);
    else if (type == float.class) mv.visitVarInsn(FSTORE, slot);
    else if (type == double.class) mv.visitVarInsn(DSTORE, slot);
    else mv.visitVarInsn(ASTORE, slot);
  }

}
