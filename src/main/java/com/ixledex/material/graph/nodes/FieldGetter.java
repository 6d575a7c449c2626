/*
 * Emits a GLSL swizzle of its one input, giving a vector sized by the number of letters. getCode
 * generates the input first so its type is known, then checks the letters against that type's size
 * with checkFields, which FieldOp also calls.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;

/** Components of a vector by swizzle ("xyz", "a", ...). */
public class FieldGetter extends CodeNode {
	private final String fields;
	
	public FieldGetter(final GraphNode input, final String fields) {
		super(fields, ShaderScope.Both, ShaderScope.Both, "vector");
		this.fields = fields;
		connect(0, input);
	}
	
	/**
	 * Checks fields against a vector of size components: 1 to 4 letters of one set (xyzw, rgba or
	 * stpq) within the size.
	 */
	static void checkFields(final CodeNode node, final String fields, final int size) {
		// A size of 1 or less, a scalar, fails every swizzle before any set is tried.
		boolean ok = fields.length() >= 1 && fields.length() <= 4 && size > 1;
		for(final String set : new String[] {"xyzw", "rgba", "stpq"}) {
			// The first letter picks the set. A later letter from another set ends the check with
			// ok false, so a mix such as "xg" tries the other sets, is skipped by the !ok test and
			// reaches the throw.
			if(!ok || set.indexOf(fields.charAt(0)) < 0) continue;
			for(int i = 0; i < fields.length() && ok; i++) {
				final int c = set.indexOf(fields.charAt(i));
				// For example, "z" on a vec2 gives c = 2, which is not below size 2, so it fails.
				ok = c >= 0 && c < size;
			}
			if(ok) return;
		}
		throw new WrongFieldValueException(node, "fields");
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable v = genInput(compiler, 0);
		checkFields(this, this.fields, size(v.type));
		return assign(compiler, vector(this.fields.length()), v.precision, v + "." + this.fields);
	}
}
