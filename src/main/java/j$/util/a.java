/*
 * Spliterator over a java.util.List that walks indices from index up to an end taken from
 * list.size() when first needed, and splits by handing off the lower half of the remaining range.
 * Split children share the list and receive an already fixed end. Both traversal methods read with
 * list.get and turn an IndexOutOfBoundsException into ConcurrentModificationException, because
 * that means the list shrank below the cached end.
 */
package j$.util;

import java.util.ConcurrentModificationException;
import java.util.function.Consumer;

final class a implements g0 {
    // backing list
    private final java.util.List list;
    // current index
    private int index;
    // end index, -1 until first resolved from the list size
    private int fence;

    @Override
    public final int characteristics() {
        return 16464;
    }

    @Override
    public final long getExactSizeIfKnown() {
        return e.d(this);
    }

    @Override
    public final java.util.Comparator getComparator() {
        throw new IllegalStateException();
    }

    a(java.util.List list) {
        this.list = list;
        this.index = 0;
        this.fence = -1;
    }

    private a(a spliterator, int origin, int fence) {
        this.list = spliterator.list;
        this.index = origin;
        this.fence = fence;
    }

    /**
     * Resolves the end once: after the first call the cached size is used even if the list later
     * grows or shrinks, so elements added afterwards are not visited.
     */
    private int getFence() {
        int i = this.fence;
        if (i >= 0) {
            return i;
        }
        int size = this.list.size();
        this.fence = size;
        return size;
    }

    @Override
    public final g0 trySplit() {
        // Splits off the lower half. For example, index=0 and end=10 give mid=5: the new spliterator
        // covers 0..4 and this one keeps 5..9. The unsigned shift keeps the sum from going
        // negative on overflow.
        int mid = (getFence() + this.index) >>> 1;
        if (this.index >= mid) {
            return null;
        }
        int i = this.index;
        this.index = mid;
        return new a(this, i, mid);
    }

    @Override
    public final boolean tryAdvance(Consumer consumer) {
        Objects.requireNonNull(consumer);
        int fence = getFence();
        if (this.index >= fence) {
            return false;
        }
        int i = this.index;
        // The position is consumed before the read, so a failed get does not leave index pointing
        // at the same element.
        this.index = i + 1;
        Object element;
        try {
            element = this.list.get(i);
        } catch (IndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
        consumer.accept(element);
        return true;
    }

    @Override
    public final void forEachRemaining(Consumer consumer) {
        Objects.requireNonNull(consumer);
        int fence = getFence();
        int i = this.index;
        // Moving index to the end before looping leaves this spliterator exhausted even if the
        // consumer throws partway through.
        this.index = fence;
        while (i < fence) {
            Object element;
            try {
                element = this.list.get(i);
            } catch (IndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
            consumer.accept(element);
            i++;
        }
    }

    @Override
    public final long estimateSize() {
        // Example: for a list of 10, after three tryAdvance calls this gives 10 - 3 = 7.
        return getFence() - this.index;
    }

    @Override
    public final boolean hasCharacteristics(int i) {
        return e.e(this, i);
    }
}
