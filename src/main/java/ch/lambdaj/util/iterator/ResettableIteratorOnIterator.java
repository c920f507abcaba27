/*
 * Makes a one-pass source iterator replayable. Each element pulled from the source is recorded in
 * cache, and reset appends those to innerIterable and starts a fresh replay iterator over it. next
 * serves replayed elements first and only then pulls new ones from the source, so after a reset
 * everything seen so far repeats in order before new elements follow.
 */
package ch.lambdaj.util.iterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class ResettableIteratorOnIterator <T> extends ResettableIterator<T> {
  private final Iterator<T> iterator;
  private final List<T> innerIterable = new LinkedList<T>();
  private final List<T> cache = new LinkedList<T>();
  private Iterator<T> innerIterator;

  public ResettableIteratorOnIterator(Iterator<T> iterator) {
    this.iterator = iterator;
    innerIterator = innerIterable.iterator();
  }

  @Override
  public void reset() {
    innerIterable.addAll(cache);
    cache.clear();
    // The new iterator is created after addAll, because the LinkedList iterator from before the
    // change would fail on its next use.
    this.innerIterator = innerIterable.iterator();
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext() || innerIterator.hasNext();
  }

  @Override
  public T next() {
    T next;
    if (innerIterator.hasNext()) {
      next = innerIterator.next();
    } else if (iterator.hasNext()) {
      next = iterator.next();
      cache.add(next);
    } else {
      throw new NoSuchElementException();
    }
    return next;
  }
}
