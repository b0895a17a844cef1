/*
 * Null-tolerant helpers over collections, arrays, JSON arrays and Android sparse arrays: emptiness
 * checks, first and last element, predicate search and counting, de-duplication, sorting,
 * reversing and joining. Most methods accept a null container and return null, false, -1 or 0
 * instead of throwing. The exceptions are sum, indexOf and reversed, which iterate or copy their
 * argument directly. De-duplication, filtering and sorting hand the work to ListsEx, passing
 * predicates or defensive copies.
 */
package com.pelnoro.shared.objects;

import android.util.SparseArray;
import android.util.SparseLongArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class CollectionsEx {
    /**
     * items must be non-null, and a null element throws NullPointerException when it is unboxed;
     * overflow wraps silently as with any long addition.
     */
    public static long sum(Collection<Long> items) {
        long sum = 0;
        for (Long i : items) {
            sum += i;
        }
        return sum;
    }

    public static long sum(SparseLongArray items) {
        long sum = 0;
        for (int i = 0, size = items.size(); i < size; i++) {
            sum += items.valueAt(i);
        }
        return sum;
    }

    public static boolean isEmpty(JSONArray arr) {
        return arr == null || arr.length() == 0;
    }

    public static <S, T> boolean isEmpty(Map<S, T> map) {
        return map == null || map.isEmpty();
    }

    public static <T> boolean isEmpty(Collection<T> c) {
        return c == null || c.isEmpty();
    }

    public static <T> T getFirst(Collection<T> c) {
        if (!isEmpty(c)) {
            // Returns the first element in the collection's own iteration order, which for a
            // HashSet is not insertion order.
            for (T a : c) return a;
        }
        return null;
    }

    public static <T> T getLast(T[] arr) {
        return (arr == null || arr.length == 0) ? null : arr[arr.length - 1];
    }

    public static <T> T getFirst(T[] arr) {
        return (arr == null || arr.length == 0) ? null : arr[0];
    }

    /**
     * Walks the whole collection to reach the end, so the cost is linear even for lists.
     */
    public static <T> T getLast(Collection<T> c) {
        T last = null;
        if (!isEmpty(c)) {
            for (T a : c) {
                last = a;
            }
        }
        return last;
    }

    /**
     * Unlike search, this needs a non-null list and indexes by position, returning -1 when nothing
     * matches.
     */
    public static <T> int indexOf(List<T> list, Predicate<T> predicate) {
        for (int i = 0; i < list.size(); i++) {
            if (predicate.apply(list.get(i))) {
                return i;
            }
        }

        return -1;
    }

    public static <T> Collection<T> uniques(Collection<T> objects, final Function<T, String> uniqueHash) {
        final HashSet<String> knowns = new HashSet<>();
        // The predicate records every hash it accepts and rejects a repeat; with hashes a, b, a
        // the third element is dropped. Which duplicate survives depends on the order filter
        // visits the elements.
        return ListsEx.filter(objects, new Predicate<T>() {
            @Override
            public boolean apply(T object) {
                String hash = uniqueHash.apply(object);
                if (knowns.contains(hash)) return false;
                knowns.add(hash);
                return true;
            }
        });
    }

    public static <T> Collection<T> uniques(Collection<T> objects) {
        // Same scheme as above, but duplicates are decided by the elements' own equals and
        // hashCode.
        final HashSet<T> knowns = new HashSet<>();
        return ListsEx.filter(objects, new Predicate<T>() {
            @Override
            public boolean apply(T object) {
                if (knowns.contains(object)) return false;
                knowns.add(object);
                return true;
            }
        });
    }

    public static <T> Collection<T> filter(Collection<T> c) {
        // A null input yields null rather than an empty collection.
        if (c == null) return null;
        return ListsEx.filter(c, o -> o != null);
    }

    public static <T> List<T> reversed(final List<T> list) {
        // Copies first, so the caller's list is left unchanged; a null list throws from the
        // ArrayList constructor.
        List<T> newList = new ArrayList<>(list);
        Collections.reverse(newList);
        return newList;
    }

    public static <T> List<T> sorted(Collection<T> list, Comparator<T> comparator) {
        // The copy means ListsEx.sorted never receives the caller's collection.
        return ListsEx.sorted(new ArrayList<>(list), comparator);
    }

    public static <T extends Comparable> List<T> sorted(Collection<T> list) {
        return ListsEx.sorted(new ArrayList<>(list));
    }

    public static ArrayList<Long> newLongArray(long[] longData) {
        ArrayList<Long> list = new ArrayList<>();
        // When ListsEx.isEmpty reports the array empty, the result is an empty list, never null.
        if (!ListsEx.isEmpty(longData)) {
            for (long item : longData) {
                list.add(item);
            }
        }
        return list;
    }

    public static ArrayList<String> newStringArray(String str) {
        // Wraps the single string in a one-element array and reuses the array overload.
        return newStringArray(new String[]{str});
    }

    public static ArrayList<String> newStringArray(String[] stringData) {
        ArrayList<String> list = new ArrayList<>();
        if (!ListsEx.isEmpty(stringData)) {
            for (String item : stringData) {
                list.add(item);
            }
        }
        return list;
    }

    public static <T> int getFilterCount(Collection<T> list, Predicate<T> pred) {
        int count = 0;
        if (list != null) {
            for (T object : list) {
                if (pred.apply(object)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Values come out in ascending key order and the keys are dropped; a null sparse array yields
     * null.
     */
    public static <C> List<C> asList(SparseArray<C> sparseArray) {
        if (sparseArray == null) return null;
        List<C> arrayList = new ArrayList<C>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++)
            arrayList.add(sparseArray.valueAt(i));
        return arrayList;
    }

    public static <T> T search(Collection<T> c, Predicate<T> p) {
        if (c != null) {
            for (T entity : c) {
                if (p.apply(entity)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public static <T> T search(List<T> c, Predicate<T> p) {
        if (c != null) {
            for (T entity : c) {
                if (p.apply(entity)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Scans from the end, so for [a, b, a] matching a it returns 2, not 0.
     */
    public static <T> int findIndexBackwards(List<T> c, Predicate<T> p) {
        if (c != null) {
            for (int i = c.size() - 1; i >= 0; i--) {
                if (p.apply(c.get(i))) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static <T> T searchBackwards(List<T> c, Predicate<T> p) {
        if (c != null) {
            // Iterates a reversed view or copy, so the last matching element is returned.
            for (T entity : ListsEx.reversed(c)) {
                if (p.apply(entity)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public static <T> boolean contains(Collection<T> c, Predicate<T> p) {
        if (c != null) {
            for (T entity : c) {
                if (p.apply(entity)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> int count(Set<T> c) {
        return c != null ? c.size() : 0;
    }

    public static <T> int count(Collection<T> c, Predicate<T> p) {
        int count = 0;
        if (c != null) {
            for (T entity : c) {
                if (p.apply(entity)) {
                    count++;
                }
            }
        }
        return count;
    }

    public static <T> T search(Collection<T> list, T pattern, Comparator<T> comparator) {
        if (list != null) {
            for (T t : list) {
                // Matches on compare == 0, so the comparator alone decides equality and pattern
                // may be only partly filled in.
                if (comparator.compare(t, pattern) == 0) {
                    return t;
                }
            }
        }
        return null;
    }

    public static <T> T search(Collection<T> list, T pattern, EqualComparator<T> comparator) {
        if (list != null) {
            for (T t : list) {
                if (comparator.equals(t, pattern)) {
                    return t;
                }
            }
        }
        return null;
    }

    public static <T> String join(Collection<T> list, String delimiter) {
        StringBuilder sb = new StringBuilder();
        if (!CollectionsEx.isEmpty(list)) {
            for (T item : list) {
                // The delimiter goes in only when the builder already holds text, so ["", "b"]
                // joins to "b", and [1, 2, 3] with "," gives "1,2,3"; null items print as "null".
                if (sb.length() > 0) sb.append(delimiter);
                sb.append(item);
            }
        }

        return sb.toString();
    }
}
