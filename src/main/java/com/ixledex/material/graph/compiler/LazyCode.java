package com.ixledex.material.graph.compiler;

/** Code made when the shader is written, once every variable has its type. */
public interface LazyCode {
	String getCode(Compiler compiler, Block block, ShaderScope scope);
}
