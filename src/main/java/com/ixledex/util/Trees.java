/*
 * Iterative tree helpers for any ITree type: visitors that can prune or pass a value down each
 * branch, pre-order and post-order listings, copying a tree through a converter, search by filter
 * or by value reference, and root-to-node paths. Each walk keeps an Array as an explicit stack
 * instead of recursing, and pushes children in reverse so child 0 is popped first, which gives
 * left-to-right pre-order. The listings compute nothing until their iterator is asked for the next
 * element. mapFilter keeps a second stack in step with the first; for each pending source node it
 * holds the converted parent, and a Traversal shows that parent to an ITreeConverter. pathFrom and
 * the post-order iterator share one walk that finds its way back up by the child index of the node
 * it has just left.
 */
package com.ixledex.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Trees {
    private Trees() {
    }

    /**
     * Visits the root and its descendants in pre-order, left to right.
     */
    public static final <T extends ITree<T>> void visit(final T root, final IVisitor<T> visitor) {
        traverse(root, visitor, true);
    }

    /**
     * The root itself is never handed to the visitor; its children are pushed unconditionally, so
     * pruning can only start one level down.
     */
    public static final <T extends ITree<T>> void visitIgnoreRoot(final T root,
                                                      final IVisitor<? extends T> visitor) {
        traverse(root, visitor, false);
    }

    private static final <T extends ITree<T>, U extends T> void traverse(
            final T root,
            final IVisitor<U> visitor, boolean includeRoot) {
        Array<T> stack = new Array<T>();
        if (includeRoot)
            stack.push(root);
        else
            pushChildren(stack, root);
        while (!stack.isEmpty()) {
            final T node = stack.pop();
            // A false return prunes: this node's children are never pushed, so its whole subtree
            // is skipped while its siblings still run.
            if (visitor.visit((U) node)) {
                pushChildren(stack, node);
            }
        }
    }

    private static <T extends ITree<T>> void pushChildren(Array<T> stack, final T node) {
        int numChilds = node.getNumChilds();
        // Reverse order makes pop yield child 0 first; for root R with children A and B the visit
        // order is R, A, all of A's subtree, then B.
        for (int i = numChilds - 1; i >= 0; --i) {
            T child = node.getChild(i);
            stack.push(child);
        }
    }

    /**
     * The value the visitor returns for a node is pushed once per child, so every child receives
     * its parent's result and the root receives context; nothing is pruned. Example: a visitor
     * returning its context plus one, started with 0, gives the root 0, its children 1 and
     * grandchildren 2.
     */
    public static final <T extends ITree<T>, U> void visit(final T root, U context, final IVisitor2<T, U> visitor) {
        // Uses two parallel stacks: the tree stack, and the context stack holding the value
        // returned by the visitor for each node's parent.
        Array<T> treeStack = new Array<T>();
        Array<U> contextStack = new Array<U>();
        treeStack.push(root);
        contextStack.push(context);
        while (!treeStack.isEmpty()) {
            final T node = treeStack.pop();
            // Popped in step with the node; every push to one stack is matched by a push to the
            // other, so the two never differ in size.
            U currentContext = contextStack.pop();
            U newContext = visitor.visit(node, currentContext);
            int n = node.getNumChilds();
            for (int i = n - 1; i >= 0; --i) {
                T child = node.getChild(i);
                treeStack.push(child);
                contextStack.push(newContext);
            }
        }
    }

    public static final <T extends ITree<T>> Iterable<T> list(final T root) {
        // Every iterator() call starts a fresh pre-order walk from root.
        return list(root, true);
    }

    public static final <T extends ITree<T>> Iterable<T> list(final T root, boolean includeRoot) {
        // With includeRoot false, only the root object itself is skipped (reference comparison);
        // its descendants are still listed.
        return new TreeIterable<T>(root, includeRoot, null);
    }

    public static final <T extends ITree<T>> Iterable<T> listFilter(final T root, final IFilter<T> filter) {
        // A node the filter rejects is left out, but its children are still walked and can be
        // listed.
        return new TreeIterable<T>(root, true, filter);
    }

    public static final <T extends ITree<T>> Iterable<T> listUp(final T root) {
        // Post-order: each node comes after all of its descendants and root comes last.
        return new ParentIterable<T>(root);
    }

    public static final <V> Iterable<V> listValues(final Tree<V> root) {
        return listValues(root, true);
    }

    public static final <V> Iterable<V> listValues(final Tree<V> root, boolean includeRoot) {
        // Same order and root rule as list(root, includeRoot), with each node replaced by its
        // getValue().
        return Iterables.map(list(root, includeRoot),
                new IConverter<V, Tree<V>>() {
                    @Override
                    public final V convert(final Tree<V> input) {
                        return input.getValue();
                    }
                });
    }

    public static final <T extends ITree<T>, U extends ITree<U>> U map(final T root,
                                                           final IConverter<U, T> converter) {
        return mapFilter(root, converter, null);
    }

    /**
     * Builds a new tree of the same shape from converted nodes. A rejected node is dropped
     * together with its whole subtree, because continue skips pushing its children. Returns the
     * converted root, or null when the filter rejects the root.
     */
    public static final <T extends ITree<T>, U extends ITree<U>> U mapFilter(final T root,
                                                                 final IConverter<U, T> converter,
                                                                 final IFilter<T> filter) {
        U node = null;
        Traversal<T, U> traversal = new Traversal<T, U>();
        // An ITreeConverter receives the Traversal before its first convert call, so while
        // converting it can read getParent().
        boolean isTreeConverter = (converter instanceof ITreeConverter);
        if (isTreeConverter) {
            ((ITreeConverter<U, T>) converter).setContext(traversal);
        }
        traversal.stack.push(root);
        // null marks the root: the node popped with a null parent becomes the result.
        traversal.stack2.push(null);
        while (!traversal.stack.isEmpty()) {
            final T src = traversal.stack.pop();
            final U parent = traversal.stack2.pop();
            if (filter != null && !filter.accept(src)) {
                continue;
            }
            // Set before convert so the converter sees this node's converted parent.
            traversal.parent = parent;
            U dest = converter.convert(src);
            if (parent == null) {
                node = dest;
            } else {
                // Children are popped in ascending index, so they are added in the same order as
                // in the source.
                parent.addChild(dest);
            }
            int n = src.getNumChilds();
            for (int i = n - 1; i >= 0; --i) {
                final T child = src.getChild(i);
                traversal.stack.push(child);
                // Each child records dest as the node it will be attached to.
                traversal.stack2.push(dest);
            }
        }
        if (isTreeConverter) {
            ((ITreeConverter<U, T>) converter).setContext(null);
        }
        return node;
    }

    /**
     * Pre-order search returning the first node the filter accepts, root included, or null when
     * none does; filter is called on every node visited, so it must be non-null.
     */
    public static final <T extends ITree<T>> T find(final T root, final IFilter<T> filter) {
        Array<T> stack = new Array<T>();
        stack.push(root);
        while (!stack.isEmpty()) {
            final T node = stack.pop();
            if (filter.accept(node)) {
                return node;
            }
            pushChildren(stack, node);
        }
        return null;
    }

    public static final <V> Tree<V> findValue(final Tree<V> root, final V value) {
        return Trees.find(root, new IFilter<Tree<V>>() {
            @Override
            public final boolean accept(final Tree<V> node) {
                // Reference comparison: an equal but distinct value object does not match.
                return value == node.getValue();
            }
        });
    }

    public static final <V> Iterable<Tree<V>> leafs(final Tree<V> root) {
        // Nodes with no children, in pre-order; a root without children is itself the only leaf.
        return listFilter(root, new IFilter<Tree<V>>() {
            @Override
            public final boolean accept(final Tree<V> node) {
                return node.getNumChilds() == 0;
            }
        });
    }

    /**
     * mapFilter sets the context before the first convert and resets it to null once the walk
     * ends.
     */
    public static interface ITreeConverter<T1, T2> extends IConverter<T1, T2> {
        public void setContext(Traversal<T2, T1> context);
    }

    /**
     * State of one mapFilter run: stack holds pending source nodes, stack2 the converted parent
     * for each, and parent the converted parent of the node being converted, null for the root.
     */
    public static class Traversal<T, U> {
        protected final Array<T> stack = new Array<T>();
        protected final Array<U> stack2 = new Array<U>();
        protected U parent;

        public final U getParent() {
            return parent;
        }
    }

    /* ~ Relations ~ */

    public static final <T extends ITree<T>> int distance(T a, T b) {
        // Edges from a down to b: 0 when a is b, and -1 when b is not in a's subtree, since
        // pathFrom then returns an empty array.
        return pathFrom(a, b).size() - 1;
    }

    public static final <T extends ITree<T>> boolean isParentOf(T node, T potentialChild) {
        // True only when potentialChild lies strictly below node at any depth; false for node
        // itself or any node outside its subtree.
        return Trees.distance(node, potentialChild) > 0;
    }

    /**
     * Depth-first walk whose stack always holds the path from root to the node on top, so at a
     * match it is exactly root..node; if node is never found everything pops and the result is
     * empty. Example: R with children A and B, B with child C; finding C pushes A, pops it, pushes
     * B then C, and returns [R, B, C].
     */
    public static final <T extends ITree<T>> Array<T> pathFrom(T root, T node) {
        final Array<T> stack = new Array<T>();
        stack.push(root);
        T previous = null;
        while (!stack.isEmpty()) {
            T child = stack.peek();
            if (child == node) {
                break;
            }
            // previous is not a child of child, so the walk is coming back up (or revisiting a
            // leaf, where previous is that leaf and the index is -1). Resume at the sibling after
            // previous, or pop child when none is left.
            if (previous != null && indexOfChild(previous, child) < 0) {
                int i = indexOfChild(child, previous);
                if (i >= 0 && i + 1 < child.getNumChilds()) {
                    stack.push(child.getChild(i + 1));
                } else {
                    stack.pop();
                }
            } else if (child.getNumChilds() > 0) {
                // Arriving at a node for the first time: descend into its first child.
                stack.push(child.getChild(0));
            }
            previous = child;
        }
        return stack;
    }

    /**
     * Position of child among node's children by reference, or -1 when node is null or child is
     * not among them.
     */
    public static final int indexOfChild(final ITree<?> node, final ITree<?> child) {
        if (node == null)
            return -1;
        int n = node.getNumChilds();
        for (int i = 0; i < n; ++i) {
            if (node.getChild(i) == child)
                return i;
        }
        return -1;
    }

    /* ~ Iterator ~ */

    static final class TreeIterator<T extends ITree<T>> implements Iterator {
        private final T root;
        private final boolean includeRoot;
        private final IFilter<T> filter;
        private final Array<T> stack;
        /**
         * A node found but not yet returned by next(); null when none is pending.
         */
        private T match;
        /**
         * The last node popped; its children are pushed only when the next match is requested.
         */
        private T current;

        public TreeIterator(final T root, boolean includeRoot, final IFilter<T> filter) {
            this.root = root;
            this.includeRoot = includeRoot;
            this.filter = filter;
            this.stack = new Array<T>();
            this.stack.push(root);
        }

        @Override
        public final boolean hasNext() {
            // Loops until a node passes the root and filter checks or the stack runs out. A
            // rejected node still becomes current, so its children are explored.
            while (match == null) {
                if (current != null) {
                    // Push children
                    final int n = current.getNumChilds();
                    for (int i = n - 1; i >= 0; --i) {
                        T child = current.getChild(i);
                        stack.push(child);
                    }
                    current = null;
                }
                if (stack.isEmpty()) {
                    break;
                }
                final T node = stack.pop();
                if (( includeRoot || node != root ) && (filter == null || filter.accept(node))) {
                    match = node;
                }
                current = node;
            }
            return match != null;
        }

        @Override
        public final void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final T next() {
            // Lets next() work without a prior hasNext(); repeated hasNext() calls keep the same
            // pending match.
            hasNext();
            final T m = match;
            match = null;
            if (m != null) {
                return m;
            }
            throw new NoSuchElementException();
        }
    }

    static final class TreeIterable<T extends ITree<T>> implements Iterable<T> {
        private final T root;
        private final boolean includeRoot;
        private final IFilter<T> filter;

        public TreeIterable(final T root, boolean includeRoot, final IFilter<T> filter) {
            this.root = root;
            this.includeRoot = includeRoot;
            this.filter = filter;
        }

        @Override
        public final Iterator<T> iterator() {
            return new TreeIterator<T>(root, includeRoot, filter);
        }
    }

    static final class ParentIterable<T extends ITree<T>> implements Iterable<T> {
        private final T root;

        public ParentIterable(final T root) {
            this.root = root;
        }

        @Override
        public final Iterator<T> iterator() {
            return new ParentIterator<T>(root);
        }

    }

    /**
     * Post-order iterator using the same path-stack walk as pathFrom. A node is yielded when it is
     * popped, which happens only after its last child has been left. For R with children A and B
     * the order is A, B, R.
     */
    static final class ParentIterator<T extends ITree<T>> implements Iterator {
        private final T start;
        private final boolean includeRoot;
        private final IFilter<T> filter;
        private final Array<T> stack;
        private T previous;
        private T next;

        public ParentIterator(T node) {
            this.start = node;
            this.includeRoot = true;
            this.filter = null;
            this.stack = new Array<T>();
            this.stack.push(start);
        }

        @Override
        public final boolean hasNext() {
            while (next == null && !stack.isEmpty()) {
                T child = stack.peek();
                if (previous != null && indexOfChild(previous, child) < 0) {
                    int i = indexOfChild(child, previous);
                    if (i >= 0 && i + 1 < child.getNumChilds()) {
                        stack.push(child.getChild(i + 1));
                    } else {
                        // No sibling remains, so this node's subtree is done and it becomes the
                        // next result.
                        stack.pop();
                        next = child;
                    }
                } else if (child.getNumChilds() > 0) {
                    stack.push(child.getChild(0));
                }
                previous = child;
            }
            return next != null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public T next() {
            // Fills next when needed, so next() also works without a prior hasNext().
            hasNext();
            T n = next;
            next = null;
            if (n != null) {
                return n;
            }
            throw new NoSuchElementException();
        }
    }
}
