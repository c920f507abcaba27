/*
 * Checks that ResettableIteratorOnIterator replays from the start after reset. The elements
 * already drawn from the wrapped iterator come back first, in order, and further reads continue
 * into the part not yet read.
 */
package ch.lambdaj.util.iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResettableIteratorOnIteratorTest {

	/**
	 * Calls next exactly count times, with no hasNext check.
	 */
	private static List<String> take(ResettableIterator<String> iterator, int count) {
		List<String> taken = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			taken.add(iterator.next());
		return taken;
	}

	@Test
	public void afterResetTheElementsReadSoFarComeAgainInOrderThenTheUnreadOnes() {
		ResettableIterator<String> iterator = new ResettableIteratorOnIterator<String>(
				Arrays.asList("a", "b", "c", "d").iterator());
		assertEquals(Arrays.asList("a", "b"), take(iterator, 2));
		iterator.reset();
		// Two were read before the reset, so a and b are replayed and c is drawn fresh from the
		// wrapped iterator.
		assertEquals(Arrays.asList("a", "b", "c"), take(iterator, 3));
		iterator.reset();
		assertEquals(Arrays.asList("a"), take(iterator, 1));
		iterator.reset();
		// All four have now been read, so nothing is left.
		assertEquals(Arrays.asList("a", "b", "c", "d"), take(iterator, 4));
		assertFalse(iterator.hasNext());
	}
}
