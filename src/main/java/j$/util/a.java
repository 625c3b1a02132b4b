package j$.util;

import java.util.ConcurrentModificationException;
import java.util.function.Consumer;

final class a implements g0 {
    // backing list
    private final java.util.List a;
    // current index
    private int b;
    // end index, -1 until first resolved from the list size
    private int c;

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
        this.a = list;
        this.b = 0;
        this.c = -1;
    }

    private a(a spliterator, int i, int i2) {
        this.a = spliterator.a;
        this.b = i;
        this.c = i2;
    }

    /**
     * The end index is read from the list size on first use, not at construction, so elements
     * added before traversal starts are included.
     */
    private int a() {
        int i = this.c;
        if (i >= 0) {
            return i;
        }
        int size = this.a.size();
        this.c = size;
        return size;
    }

    @Override
    public final g0 trySplit() {
        // Splits off the lower half. For example, b=0 and end=10 give mid=5: the new spliterator
        // covers 0..4 and this one keeps 5..9. The unsigned shift keeps the sum from going
        // negative on overflow.
        int mid = (a() + this.b) >>> 1;
        if (this.b >= mid) {
            return null;
        }
        int i = this.b;
        this.b = mid;
        return new a(this, i, mid);
    }

    @Override
    public final boolean tryAdvance(Consumer consumer) {
        Objects.requireNonNull(consumer);
        int fence = a();
        if (this.b >= fence) {
            return false;
        }
        int i = this.b;
        this.b = i + 1;
        Object element;
        try {
            element = this.a.get(i);
        } catch (IndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
        consumer.accept(element);
        return true;
    }

    @Override
    public final void forEachRemaining(Consumer consumer) {
        Objects.requireNonNull(consumer);
        int fence = a();
        int i = this.b;
        // The index jumps to the end before the loop, so if the consumer throws, the remaining
        // elements are not visited again.
        this.b = fence;
        while (i < fence) {
            Object element;
            try {
                element = this.a.get(i);
            } catch (IndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
            consumer.accept(element);
            i++;
        }
    }

    @Override
    public final long estimateSize() {
        return (long) (a() - this.b);
    }

    @Override
    public final boolean hasCharacteristics(int i) {
        return e.e(this, i);
    }
}
