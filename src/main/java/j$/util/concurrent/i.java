/*
 * Key Set view backed by the map in field a; add and addAll throw UnsupportedOperationException.
 * Lookups and removal go to the map, while iteration, forEach and spliterators read the map's
 * table array at call time and treat a null table as empty. equals and hashCode follow the
 * java.util.Set contract of mutual containment and summed element hashes.
 */
package j$.util.concurrent;

import j$.util.Objects;
import j$.util.f0;
import j$.util.g0;
import j$.util.stream.Stream;
import j$.util.stream.b3;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;

// Set view over the keys of the map
public final class i extends b implements Set, j$.util.b {
    private static final long serialVersionUID = 7249069246763182397L;

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int hashCode() {
        // Sums element hashes with int wraparound; for example keys "a" and "b" give 97 + 98 =
        // 195, and an empty set gives 0.
        int hash = 0;
        Iterator it = iterator();
        while (true) {
            a baseIterator = (a) it;
            if (!baseIterator.hasNext()) {
                return hash;
            }
            hash += ((h) it).next().hashCode();
        }
    }

    @Override
    public final Object[] toArray(IntFunction intFunction) {
        // Asks the generator for a zero-length array and lets toArray(Object[]) size the result
        // from it.
        return toArray((Object[]) intFunction.apply(0));
    }

    protected i() {
        super((ConcurrentHashMap) null);
    }

    @Override
    public final boolean add(Object k) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean equals(Object obj) {
        // Any non-Set, such as a List holding the same keys, is unequal; otherwise containment
        // must hold both ways, so this set equals another set {2,1} when it holds {1,2}.
        if (obj instanceof Set) {
            Set set = (Set) obj;
            if (set == this || (containsAll(set) && set.containsAll(this))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final g0 spliterator_2() {
        int length;
        ConcurrentHashMap concurrentHashMap = this.a;
        // A negative count from j() is clamped to 0 so the spliterator is not given a negative
        // size.
        long count = concurrentHashMap.j();
        l[] table = concurrentHashMap.a;
        if (table == null) {
            length = 0;
        } else {
            length = table.length;
        }
        return new j(table, length, 0, length, count < 0L ? 0L : count, 0);
    }

    @Override
    public final Spliterator spliterator() {
        return f0.a(spliterator_2());
    }

    @Override
    public final void forEach(Consumer consumer) {
        // getClass() throws NullPointerException for a null consumer before the table is read,
        // even when the table is null.
        consumer.getClass();
        l[] table = this.a.a;
        if (table != null) {
            p traverser = new p(table, table.length, 0, table.length);
            while (true) {
                l node = traverser.a();
                if (node != null) {
                    consumer.accept(node.b);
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
        // The unsuffixed stream methods pass the j$ stream through b3.j to return the
        // java.util.stream type that the interface requires.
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

    @Override
    public final boolean removeIf(Predicate predicate) {
        Objects.requireNonNull(predicate);
        // Each matching key is removed through the iterator's remove right after next returned it;
        // the result is true if any test passed.
        Iterator it = iterator();
        boolean removed = false;
        while (true) {
            a baseIterator = (a) it;
            if (!baseIterator.hasNext()) {
                return removed;
            }
            if (predicate.test(((h) it).next())) {
                baseIterator.remove();
                removed = true;
            }
        }
    }

    @Override
    public final boolean remove(Object obj) {
        return this.a.g(obj, (Object) null, (Object) null) != null;
    }

    @Override
    public final Iterator iterator() {
        ConcurrentHashMap concurrentHashMap = this.a;
        int length = 0;
        l[] table = concurrentHashMap.a;
        if (table != null) {
            length = table.length;
        }
        // mode 0 iterates keys
        return new h(table, length, length, concurrentHashMap, 0);
    }

    @Override
    public final boolean contains(Object obj) {
        return this.a.containsKey(obj);
    }
}
