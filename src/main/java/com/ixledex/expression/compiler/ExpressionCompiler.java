/*
 * Compiles an expression into a generated subclass of PartialFunction. evaluable parses and
 * simplifies the text, then writes a class with two members: a constructor that passes the
 * expression string to PartialFunction's constructor, and an eval(float[]) whose body emit builds
 * by walking the operation tree. The class is defined through the shared loader and instantiated
 * with the original text. The method is synchronized because the loader and the name counter are
 * shared by every call.
 */
package com.ixledex.expression.compiler;

import app.render.ByteClassLoader;
import app.render.BytecodeUtil;
import app.render.ConstantOperation;
import app.render.LocalVar;
import app.render.MethodVisitorConsumer;
import app.render.VariableOperation;

import com.ixledex.expression.BinaryOperation;
import com.ixledex.expression.ExpressionParser;
import com.ixledex.expression.FunctionOperation;
import com.ixledex.expression.Operation;
import com.ixledex.math.MathFunc;
import com.ixledex.procedural.function.PartialFunction;
import com.ixledex.util.Array;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Turns an expression into a generated subclass of PartialFunction whose eval runs the simplified
 * expression as straight-line bytecode on the float[] argument.
 */
public final class ExpressionCompiler {
	private final ByteClassLoader loader = new ByteClassLoader();
	/**
	 * Suffix for the next generated class name; it only grows, under the lock of evaluable.
	 */
	private int count;

	/**
	 * @throws IllegalArgumentException if the expression does not parse
	 */
	public synchronized PartialFunction evaluable(final String expression) throws ReflectiveOperationException {
		final Operation operation = ExpressionParser.parse(expression).simplify();
		// The loader defines each name once, so every expression gets a class of its own.
		final String name = getClass().getPackageName() + ".CompiledExpression" + this.count++;
		// COMPUTE_MAXS has ASM work out the maximum stack depth and local slots of each method.
		final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		BytecodeUtil.beginClass(cw, name, PartialFunction.class.getName());

		// Slot 0 is this and slot 1 the constructor's String parameter; the same list is reused
		// for eval after slot 1 is replaced.
		final Array<LocalVar> locals = Array.of(new LocalVar("this", name), new LocalVar("expression", String.class));
		final MethodVisitorConsumer constructor = mv -> {
			BytecodeUtil.loadThis(mv);
			BytecodeUtil.loadVar(mv, String.class, 1);
			BytecodeUtil.invokeConstructor(mv, PartialFunction.class.getName(), String.class);
		};
		BytecodeUtil.finishMethod(BytecodeUtil.beginConstructor(cw, String.class), locals, null, constructor);

		// In eval, slot 1 holds the float[] argument that variables read from.
		locals.set(1, new LocalVar("vals", float[].class));
		final MethodVisitorConsumer eval = mv -> emit(mv, operation);
		BytecodeUtil.finishMethod(BytecodeUtil.beginMethod(cw, "eval", float.class, float[].class), locals, float.class, eval);
		cw.visitEnd();

		final Class<?> type = this.loader.defineFromBytes(name, cw.toByteArray());
		return (PartialFunction) type.getConstructor(String.class).newInstance(expression);
	}

	/**
	 * Leaves the value of the operation on the operand stack.
	 */
	private static void emit(final MethodVisitor mv, final Operation operation) {
		// Operands are pushed before their instruction, so @0 + 2 becomes a load of vals[0], a
		// push of 2, then FADD.
		switch (operation) {
			case ConstantOperation c -> BytecodeUtil.pushFloat(mv, c.value);
			case VariableOperation v -> BytecodeUtil.loadArrayElement(mv, float.class, v.index);
			case BinaryOperation b -> {
				emit(mv, b.left);
				emit(mv, b.right);
				mv.visitInsn(switch (b.operator) {
					case '+' -> Opcodes.FADD;
					case '-' -> Opcodes.FSUB;
					case '*' -> Opcodes.FMUL;
					// Every operator other than '+', '-' and '*' is emitted as a division.
					default -> Opcodes.FDIV;
				});
			}
			case FunctionOperation f -> {
				emit(mv, f.argument);
				// The descriptor (F)F matches the signature FunctionOperation already resolved, so
				// any name it accepted is found here.
				BytecodeUtil.invokeStatic(mv, MathFunc.class, f.name, "(F)F");
			}
			// Operation kinds other than these four cannot be compiled.
			default -> throw new IllegalArgumentException("Cannot compile " + operation.getClass().getName());
		}
	}
}
