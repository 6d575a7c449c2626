/*
 * Expression node that evaluates to the argument at a fixed position and prints as '@' followed by
 * the index; an index outside the array throws on eval.
 */
package app.render;

import com.ixledex.expression.Operation;

public final class VariableOperation implements Operation {

    public final int index;

    public VariableOperation(int index) {
        this.index = index;
    }

    @Override
    public final float eval(float... vars) {
        return vars[index];
    }

    @Override
    public final Operation simplify() {
        return this;
    }

    @Override
    public final String toString() {
        return "@" + Integer.toString(index);
    }
}
