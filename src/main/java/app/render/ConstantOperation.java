/*
 * An expression node that evaluates to a fixed float whatever variables are passed; simplify
 * returns the node itself.
 */
package app.render;

import com.ixledex.expression.Operation;

public final class ConstantOperation implements Operation {

    public final float value;

    public ConstantOperation(float value) {
        this.value = value;
    }

    @Override
    public final float eval(float... vars) {
        return value;
    }

    @Override
    public final Operation simplify() {
        return this;
    }

    @Override
    public final String toString() {
        return Float.toString(value);
    }
}
