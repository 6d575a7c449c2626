/*
 * An array-backed generic stack where push stores at index size and enlarges the array first when
 * needed, and pop takes the top element or returns null when the stack is empty.
 */
package app.render;

import com.ixledex.math.MathFunc;

public final class GrowStack<E> {
    private Object[] items;
    private int size;
    private final int initialBufferSize;

    public GrowStack(int initialCapacity, int initialBufferSize) {
        items = new Object[initialCapacity];
        this.initialBufferSize = initialBufferSize;
        size = 0;
    }

    public final E pop() {
        final Object[] stack = items;

        final int sz = size - 1;
        if (sz < 0) {
            return null;
        }
        final E o = (E)stack[sz];
        // Clears the vacated slot so the array no longer references the popped element.
        stack[sz] = null;
        size--;

        return o;
    }

    public final void push(E o) {
        final Object[] stack = items;

        final int sz = size;
        // Grows once the push would fill the last slot. For example, length 4 with size 3 and
        // increment 0 grows to 8.
        if (sz + 1 >= stack.length) {
            // grow by the fixed increment, or double when no increment is set
            final int capacity = stack.length + (initialBufferSize == 0 ? stack.length : initialBufferSize);

            // The max with sz+1 still gives room when the array has length 0 and the increment is
            // 0.
            Object[] newItems = new Object[MathFunc.max(capacity, sz+1)];
            System.arraycopy(stack, 0, newItems, 0, sz);

            items = newItems;
        }
        items[sz] = o;
        size++;
    }
}
