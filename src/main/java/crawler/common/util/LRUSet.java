package crawler.common.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A set bounded to maxSize elements that drops the least recently used one.
 */
public class LRUSet<E> extends AbstractSet<E> {
  private final Map<E, Boolean> map;

  public LRUSet(int maxSize) {
    this.map = new LRUCache<>(maxSize);
  }

  @Override
  public boolean add(E e) {
    return null == this.map.put(e, Boolean.TRUE);
  }

  @Override
  public boolean contains(Object o) {
    return null != this.map.get(o);
  }

  @Override
  public Iterator<E> iterator() {
    return this.map.keySet().iterator();
  }

  @Override
  public int size() {
    return this.map.size();
  }
}
