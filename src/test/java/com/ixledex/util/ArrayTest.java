/*
 * Checks Array as a java.util.List: indexed insert, remove and set with bounds checks against the
 * size, null padding and clearing in setSize, and stack methods on the last element. It also
 * covers a fail-fast iterator and copies that share no state. fastAccess exposes the backing
 * array, so the tests can see that slots beyond the size are cleared.
 */
package com.ixledex.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.Test;

public class ArrayTest {
	/**
	 * Builds a new list for each test so changes never carry over.
	 */
	private static Array<String> abc() {
		return Array.of("a", "b", "c");
	}
	
	@Test
	public void insertRemoveAndSetShiftAndReturnAsList() {
		// capacity 1 growing by 1 slot takes the stepwise growth path
		final Array<String> a = new Array<>(1, 1);
		a.add("a");
		a.add("c");
		a.add(1, "b");
		// Index 3 equals the size, so this appends.
		a.add(3, "d");
		assertEquals(Arrays.asList("a", "b", "c", "d"), a);
		assertEquals("b", a.remove(1));
		// remove(Object) reports whether it found the element, while remove(int) returns the
		// removed element.
		assertTrue(a.remove("d"));
		assertFalse(a.remove("x"));
		assertEquals("a", a.set(0, "z"));
		assertEquals(Arrays.asList("z", "c"), a);
		assertEquals(-1, a.indexOf("a"));
		assertEquals(1, a.indexOf("c"));
		assertTrue(a.contains("z"));
	}
	
	@Test
	public void indexOfFindsFirstEqualAndNull() {
		final Array<String> a = Array.of("x", null, new String("x"));
		// The match uses equals, not identity, and returns the first hit, at 0. null is found at
		// 1.
		assertEquals(0, a.indexOf(new String("x")));
		assertEquals(1, a.indexOf(null));
	}
	
	@Test
	public void indexesOutsideTheSizeThrowEvenWithinCapacity() {
		final Array<String> a = new Array<>(10);
		a.add("a");
		// The capacity is 10 but the size is 1, so get(1) and remove(1) are out of range, and add
		// allows an index of at most 1.
		for(final Runnable r : new Runnable[] { () -> a.get(1), () -> a.set(-1, "x"), () -> a.remove(1), () -> a.add(2, "x") }) {
			try {
				r.run();
				fail();
			} catch(final IndexOutOfBoundsException expected) {
			}
		}
	}
	
	@Test
	public void setSizePadsWithNullAndTruncates() {
		final Array<String> a = abc();
		a.setSize(5);
		assertEquals(Arrays.asList("a", "b", "c", null, null), a);
		a.setSize(1);
		assertEquals(Collections.singletonList("a"), a);
		// the dropped slots are cleared, so growing again shows nulls, not the old elements
		a.setSize(2);
		assertNull(a.get(1));
		assertNull(a.fastAccess()[2]);
	}
	
	@Test
	public void stackOperationsWorkOnTheLastElement() {
		final Array<String> a = new Array<>(0);
		// peek on an empty array returns null, while pop throws.
		assertNull(a.peek());
		a.push("a");
		a.push("b");
		assertEquals("b", a.peek());
		assertEquals("b", a.pop());
		assertEquals("a", a.removeLast());
		assertTrue(a.isEmpty());
		try {
			a.pop();
			fail();
		} catch(final NoSuchElementException expected) {
		}
	}
	
	@Test
	public void iteratorRemovesAndFailsFastOnOutsideChange() {
		final Array<String> a = abc();
		final Iterator<String> it = a.iterator();
		it.next();
		// Removes the element last returned, "a". The later add outside the iterator makes the
		// next call to next throw.
		it.remove();
		assertEquals(Arrays.asList("b", "c"), a);
		it.next();
		a.add("d");
		try {
			it.next();
			fail();
		} catch(final ConcurrentModificationException expected) {
		}
	}
	
	@Test
	public void copiesAreIndependent() {
		final String[] src = { "c", "a", "b" };
		final Array<String> a = Array.of(src);
		// Array.of copied src: the sort below gives a, b, c, not a, b, x.
		src[0] = "x";
		final Array<String> clone = a.clone();
		Collections.sort(a);
		assertEquals(Arrays.asList("a", "b", "c"), a);
		assertEquals(Arrays.asList("c", "a", "b"), clone);
		final Array<String> target = Array.of("1", "2", "3", "4");
		target.set(clone);
		assertEquals(clone, target);
		// set shrinks target from 4 to 3 and clears the dropped slot. Clearing clone afterwards
		// leaves target at 3 elements, so set copied the contents.
		assertNull(target.fastAccess()[3]);
		clone.clear();
		assertEquals(3, target.size());
	}
}
