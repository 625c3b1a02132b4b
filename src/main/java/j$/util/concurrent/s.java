/*
 * Values Collection view backed by the map in field a; add and addAll throw
 * UnsupportedOperationException. Iteration and spliterators read the map's table array at call
 * time and treat a null table as empty. removeIf walks the table directly and removes by key,
 * while remove and removeAll go through the iterator's remove. Membership delegates to
 * containsValue.
 */
package j$.util.concurrent;

import j$.util.f0;
import j$.util.g0;
import j$.util.stream.Stream;
import j$.util.stream.b3;

import java.util.Collection;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;

// Collection view over the values of the map
final class s extends b implements j$.util.b {
    private static final long serialVersionUID = 2249069246763182397L;

    @Override
    public final Object[] toArray(IntFunction intFunction) {
        return toArray((Object[]) intFunction.apply(0));
    }

    protected s() {
        super((ConcurrentHashMap) null);
    }

    @Override
    public final boolean removeIf(Predicate predicate) {
        ConcurrentHashMap concurrentHashMap = this.a;
        // getClass() fails fast with NullPointerException for a null predicate, even when the
        // table is null.
        predicate.getClass();
        boolean removed = false;
        l[] table = concurrentHashMap.a;
        if (table != null) {
            p traverser = new p(table, table.length, 0, table.length);
            while (true) {
                l node = traverser.a();
                if (node == null) {
                    break;
                }
                // Key and value are read together from the node so that the removal call can name
                // both.
                Object key = node.b;
                Object value = node.c;
                // g is called with the value that passed the test, and only a non-null result
                // counts as removed; for example, two entries with matching values produce two g
                // calls and a result of true.
                if (predicate.test(value) && concurrentHashMap.g(key, (Object) null, value) != null) {
                    removed = true;
                }
            }
        }
        return removed;
    }

    @Override
    public final Iterator iterator() {
        ConcurrentHashMap concurrentHashMap = this.a;
        int length = 0;
        l[] table = concurrentHashMap.a;
        if (table != null) {
            length = table.length;
        }
        // mode 1 iterates values
        return new h(table, length, length, concurrentHashMap, 1);
    }

    @Override
    public final boolean contains(Object obj) {
        return this.a.containsValue(obj);
    }

    @Override
    public final boolean remove(Object obj) {
        // A null argument returns false without iterating.
        if (obj != null) {
            Iterator it = iterator();
            while (true) {
                a baseIterator = (a) it;
                if (!baseIterator.hasNext()) {
                    break;
                } else if (obj.equals(((h) it).next())) {
                    baseIterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean add(Object v) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeAll(Collection collection) {
        // A null collection throws NullPointerException up front; every value that
        // collection.contains accepts is removed, not just the first.
        collection.getClass();
        Iterator it = iterator();
        boolean removed = false;
        while (true) {
            a baseIterator = (a) it;
            if (!baseIterator.hasNext()) {
                return removed;
            }
            if (collection.contains(((h) it).next())) {
                baseIterator.remove();
                removed = true;
            }
        }
    }

    @Override
    public final g0 spliterator_2() {
        int length;
        ConcurrentHashMap concurrentHashMap = this.a;
        // A negative count is clamped to 0 for the spliterator's size; the final 1 matches the
        // mode given to the iterator.
        long count = concurrentHashMap.j();
        l[] table = concurrentHashMap.a;
        if (table == null) {
            length = 0;
        } else {
            length = table.length;
        }
        return new j(table, length, 0, length, count < 0L ? 0L : count, 1);
    }

    @Override
    public final Spliterator spliterator() {
        return f0.a(spliterator_2());
    }

    @Override
    public final void forEach(Consumer consumer) {
        // The consumer is checked before the table, so a null consumer throws even when the table
        // is null.
        consumer.getClass();
        l[] table = this.a.a;
        if (table != null) {
            p traverser = new p(table, table.length, 0, table.length);
            while (true) {
                l node = traverser.a();
                if (node != null) {
                    consumer.accept(node.c);
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public final Stream parallelStream_2() {
        return j$.util.e.f(this);
    }

    @Override
    public final java.util.stream.Stream parallelStream() {
        // The unsuffixed stream methods wrap the j$ stream with b3.j to return
        // java.util.stream.Stream.
        return b3.j(j$.util.e.f(this));
    }

    @Override
    public final Stream stream_2() {
        return j$.util.e.g(this);
    }

    @Override
    public final java.util.stream.Stream stream() {
        return b3.j(j$.util.e.g(this));
    }
}
