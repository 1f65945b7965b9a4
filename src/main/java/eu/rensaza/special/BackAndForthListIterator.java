package eu.rensaza.special;

import java.util.List;
import java.util.ListIterator;

/**
 * A list iterator that stands on a current element, so stepping back after a step forward gives
 * the element before the one shown, not the one shown again. It starts before the first element.
 */
public class BackAndForthListIterator<T> implements ListIterator<T> {

    private final List<T> list;
    private int current = -1;

    public BackAndForthListIterator(List<T> list) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return current + 1 < list.size();
    }

    @Override
    public T next() {
        return list.get(++current);
    }

    @Override
    public boolean hasPrevious() {
        return current > 0;
    }

    @Override
    public T previous() {
        return list.get(--current);
    }

    @Override
    public int nextIndex() {
        return current + 1;
    }

    @Override
    public int previousIndex() {
        return current - 1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(T e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(T e) {
        throw new UnsupportedOperationException();
    }
}
