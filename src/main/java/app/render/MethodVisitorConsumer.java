/*
 * Consumer of MethodVisitor, usable as finishMethod's body-emitting callback.
 */
package app.render;

import java.util.function.Consumer;

import org.objectweb.asm.MethodVisitor;

@FunctionalInterface
public interface MethodVisitorConsumer extends Consumer<MethodVisitor> {}
