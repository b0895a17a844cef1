/*
 * Static helpers for lists, sets, arrays, SparseArrays and JSONArrays: building, copying,
 * filtering, mapping, searching, sorting, sizing and summing. Many overloads accept null input and
 * answer with null, 0, false or an empty list instead of throwing, but each overload has its own
 * rule. Most list results are fresh ArrayLists; the methods that change an argument in place are
 * trimNull, removeIf, addAll, union and the array overload of sorted. Several methods delegate to
 * CollectionsEx, and filter is reused by without, trim and uniques.
 */
package com.pelnoro.shared.objects;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListsEx {

    /**
     * Walks backwards so each removal only shifts indices already visited; returns the same, now
     * modified list.
     */
    public static <T> List<T> trimNull(List<T> list) {
        for (int i = list.size() - 1; i >= 0; --i) {
            if (list.get(i) == null) list.remove(i);
        }
        return list;
    }

    public static <T> List<T> clone(SparseArray<T> list) {
        // Empty input gives null, not an empty list.
        return !isEmpty(list) ? clone(CollectionsEx.asList(list)) : null;
    }

    public static List<String> without(List<String> list, String remove) {
        // Drops every case-insensitive match of remove into a new list, e.g. ["A", "b", "a"]
        // without "a" gives ["b"]; a null list gives null.
        return filter(list, string -> !StringUtils.equalsIgnoreCase(remove, string));
    }

    public static <T> void addAll(List<T> list, List<T> extras) {
        // No-op when the target is null or extras are empty.
        if (!isEmpty(extras) && list != null) list.addAll(extras);
    }

    public static <T> void addAll(Set<T> set, Set<T> extras) {
        if (!isEmpty(extras) && set != null) set.addAll(extras);
    }

    public static <T> List<T> clone(List<T> list) {
        // A shallow copy, but empty input yields null rather than an empty list, so callers must
        // null-check.
        return !isEmpty(list) ? new ArrayList<T>(list) : null;
    }

    public static List<String> trim(List<String> list) {
        // Removes null and empty strings only; whitespace such as " " is kept because
        // StringUtils.isEmpty does not trim.
        return filter(list, string -> !StringUtils.isEmpty(string));
    }

    public static int sum(List<Integer> list) {
        int sum = 0;
        // A null element throws NullPointerException when unboxed.
        if (!isEmpty(list)) for (int i : list) {
            sum += i;
        }
        return sum;
    }

    public static int sum(Long initialValue, List<Long> list) {
        // A null initialValue starts the total at 0; otherwise it is narrowed with intValue before
        // the list is added.
        int sum = initialValue != null ? initialValue.intValue() : 0;

        if (!isEmpty(list)) for (Long i : list) {
            sum += i;
        }
        return sum;
    }

    public static long sumLongs(List<Long> list) {
        // Long-typed total, unlike the sum overloads, which return int.
        long sum = 0;

        if (!isEmpty(list)) for (long i : list) {
            sum += i;
        }
        return sum;
    }

    public static <T> List<T> flatten(List<List<T>> list) {
        List<T> listReturn = new ArrayList<>();

        if (!isEmpty(list)) for (List<T> list1 : list) {
            addAll(listReturn, list1);
        }

        return listReturn;
    }

    public static <T> List<T> reversed(List<T> list) {
        return CollectionsEx.reversed(list);
    }

    /**
     * Every overload of of builds a new, mutable ArrayList, so callers may add to or remove from
     * the result.
     */
    public static List<String> of(String a) {
        List<String> list = new ArrayList<>();
        list.add(a);
        return list;
    }

    public static List<String> of(String a, String b) {
        List<String> list = new ArrayList<>();
        list.add(a);
        list.add(b);
        return list;
    }
 
    public static <T> List<T> of(T a, T b) {
        List<T> list = new ArrayList<>();
        list.add(a);
        list.add(b);
        return list;
    }

    public static <T> List<T> of(T a, T b, T c) {
        List<T> list = new ArrayList<>();
        list.add(a);
        list.add(b);
        list.add(c);
        return list;
    }

    public static <T> List<T> of(T a, T b, T c, T d) {
        List<T> list = new ArrayList<>();
        list.add(a);
        list.add(b);
        list.add(c);
        list.add(d);
        return list;
    }

    public static <T> List<T> of(T a, T b, T c, T d, T e) {
        List<T> list = new ArrayList<>();
        list.add(a);
        list.add(b);
        list.add(c);
        list.add(d);
        list.add(e);
        return list;
    }

    public static List<String> of(String a, String b, String c, String d) {
        List<String> list = new ArrayList<>();
        list.add(a);
        list.add(b);
        list.add(c);
        list.add(d);
        return list;
    }

    public static <T> List<T> of(SparseArray<T> sparseArray) {
        List<T> list = new ArrayList<>();

        for (int i = 0; i < sparseArray.size(); ++i) {
            // Values come out in the SparseArray's ascending key order; the keys themselves are
            // dropped.
            list.add(sparseArray.get(sparseArray.keyAt(i)));
        }

        return list;
    }

    public static <T> List<T> of(T object) {
        List<T> list = new ArrayList<>();
        list.add(object);
        return list;
    }

    public static List<JSONObject> of(JSONArray jsonArray) {
        List<JSONObject> list = new ArrayList<>();

        // Entries that are not JSON objects make getJSONObject throw; they are printed and
        // skipped, so the result can be shorter than the array.
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                list.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public static List<String> of(Iterator<String> iterator) {
        List<String> list = new ArrayList<>();
        while (iterator.hasNext()) list.add(iterator.next());
        return list;
    }

    public static <T> List<T> of(Collection<T> collection) {
        return new ArrayList<>(collection);
    }

    public static <T> List<T> of(T[] array) {
        List<T> list = new ArrayList<>();
        // A null array gives an empty list.
        if (!isEmpty(array)) for (T t : array) {
            list.add(t);
        }
        return list;
    }

    public static Date min(List<Date> list) {
        Date dateMin = null;

        if (!isEmpty(list)) for (Date date : list) {
            // Keeps the earliest date, the first one on ties; empty input gives null.
            if (dateMin == null || date.getTime() < dateMin.getTime()) dateMin = date;
        }

        return dateMin;
    }

    public static <T> List<T> union(List<T> list, List<T> added, List<T> dest) {
        // Appends list then added into dest and returns dest itself; with a null dest nothing is
        // added and null is returned.
        addAll(dest, list);
        addAll(dest, added);
        return dest;
    }

    /**
     * Every size overload counts null as 0.
     */
    public static <T> int size(Queue<T> list) {
        return list != null ? list.size() : 0;
    }

    public static <T> int size(Collection<T> list) {
        return list != null ? list.size() : 0;
    }

    public static <T> int size(List<T> list) {
        return list != null ? list.size() : 0;
    }

    public static <T> int size(Set<T> list) {
        return list != null ? list.size() : 0;
    }

    public static <T> int size(T[] list) {
        return list != null ? list.length : 0;
    }

    public static <T> List<T> subList(List<T> list, int start) {
        return subList(list, start, list.size());
    }

    public static <T> List<T> subList(List<T> list, int start, int end) {

        // A start past the last index becomes size and an end past size becomes size; then a start
        // above end returns the whole list instead of throwing. With size 5, start 7 and end 9
        // give an empty view at 5..5, while start 3 and end 1 give the full list. The result is a
        // view backed by list, not a copy.
        if (start > list.size() - 1) start = list.size();
        if (end > list.size()) end = list.size();

        return end >= start ? list.subList(start, end) : list;
    }

    /**
     * Each of these array, Set and SparseArray overloads treats null as empty.
     */
    public static <T> boolean isEmpty(SparseArray<T> list) {
        return list == null || list.size() == 0;
    }

    public static <T> boolean isEmpty(byte[] list) {
        return list == null || list.length == 0;
    }

    public static <T> boolean isEmpty(float[] list) {
        return list == null || list.length == 0;
    }

    public static <T> boolean isEmpty(Set<T> list) {
        return list == null || list.size() == 0;
    }

    public static <T> boolean isEmpty(long[] list) {
        return list == null || list.length == 0;
    }

    public static <T> boolean isEmpty(T[] list) {
        return list == null || list.length == 0;
    }

    public static <T> boolean isEmpty(List<T> list) {
        return CollectionsEx.isEmpty(list);
    }

    public static <T extends Comparable> List<T> sorted(List<T> list) {
        if (list == null) return null;

        // Sorts a copy, so the caller's list keeps its order; null gives null.
        list = new ArrayList<>(list);
        Collections.sort(list);
        return list;
    }

    public static <T> List<T> sorted(ArrayList<T> list, T[] array, Comparator<T> comparator) {
        if (array == null) return null;

        if (!isEmpty(array)) {
           // Appends the array into the caller's list, changing it, then returns a sorted copy; a
           // null array returns null even when list has items.
           list.addAll(Arrays.asList(array));
        }

        return sorted(list, comparator);
    }

    public static <T> List<T> sorted(Set<T> list, Comparator<T> comparator) {
        return sorted(new ArrayList<T>(list), comparator);
    }

    public static <T> List<T> sorted(List<T> list, Comparator<T> comparator) {
        if (list == null) return null;

        list = new ArrayList<>(list);
        Collections.sort(list, comparator);
        return list;
    }

    public static <T> JSONArray toJSON(List<T> list, Function<T, JSONObject> function) {
        JSONArray jsonArray = new JSONArray();

        if (list != null) for (T object : list) {
            // A null list gives an empty JSONArray; each element is mapped by function and put in
            // list order.
            jsonArray.put(function.apply(object));
        }
        return jsonArray;
    }

    public static <S, T> boolean equalsIgnoreOrder(Collection<S> a, Collection<S> b) {
        // Compares as HashSets, so order and duplicates are ignored: [a, a, b] equals [b, a].
        return equals(new HashSet(a), new HashSet(b));
    }

    public static <S, T> boolean equalsIgnoreOrder(Collection<S> a, Collection<S> b, Function<S, T> function) {
        return equals(new HashSet(transform(a, function)), new HashSet(transform(b, function)));
    }

    public static <S, T> boolean equals(Set<S> a, Set<S> b) {
        // Two nulls, or the same instance, are equal; exactly one null is not.
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    public static <S, T> boolean equals(List<S> a, List<S> b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    public static <T> boolean contains(List<T> list, Object object) {
        return list != null && list.contains(object);
    }

    public static <T> boolean contains(T[] list, T object) {
        // Goes through of(T[]), so a null array yields false rather than throwing.
        return contains(of(list), object);
    }

    public static boolean contains(List<String> list, String object) {
        // Matches case-sensitively with StringUtils.equals.
        return contains(list, value -> StringUtils.equals(object, value));
    }

    public static <T> boolean contains(T[] list, Predicate<T> predicate) {
        for (T t : list) {
            // A null predicate matches the first element, so any non-empty array returns true; an
            // empty one returns false.
            if (predicate == null || predicate.apply(t)) return true;
        }
        return false;
    }

    public static boolean contains(int[] list, int object) {
        for (int i : list) {
            if (i == object) return true;
        }
        return false;
    }

    public static <T> boolean contains(Set<T> list, T object) {
        return list != null && list.contains(object);
    }

    public static <T> boolean contains(Set<T> set, Predicate<T> predicate) {
        return CollectionsEx.search(set, predicate) != null;
    }

    public static <T> boolean contains(List<T> list, Predicate<T> predicate) {
        return CollectionsEx.search(list, predicate) != null;
    }

    public static <T> T search(List<T> list, Predicate<T> predicate) {
        return CollectionsEx.search(list, predicate);
    }

    public static <T> int findIndexBackwards(List<T> list, Predicate<T> predicate) {
        return CollectionsEx.findIndexBackwards(list, predicate);
    }

    public static <T> T searchBackwards(List<T> list, Predicate<T> predicate) {
        return CollectionsEx.searchBackwards(list, predicate);
    }

    public static <T> List<T> filter(T[] list, Predicate<T> predicate) {
        // Arrays.asList wraps the array without copying, then the List overload filters it.
        return filter(Arrays.asList(list), predicate);
    }

    public static <T> List<T> filter(T[] list) {
        return filter(Arrays.asList(list), null);
    }

    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        if (list == null) return null;

        List<T> listFiltered = new ArrayList<>();
        for (T object : list) {
            // With no predicate this overload drops nulls; with one, the predicate alone decides,
            // nulls included. The Set, Collection and queue overloads instead keep every element,
            // nulls too, when the predicate is null.
            if ((predicate == null && object != null) || (predicate != null && predicate.apply(object))) listFiltered.add(object);
        }
        return listFiltered;
    }

    public static <T> List<T> filter(List<T> list) {
        return filter(list, null);
    }

    public static <T> List<T> uniques(List<T> list, Function<T, String> function) {
        if (list == null) return null;

        final HashSet<String> existings = new HashSet<>();
        // Keeps the first element seen for each key and drops later ones, in list order; e.g. keys
        // a, b, a keep the first two elements.
        return filter(list, (object) -> {
            String key = function.apply(object);
            if (existings.contains(key)) return false;
            existings.add(key);
            return true;
        });
    }

    public static <T> List<T> uniques(List<T> list) {
        if (list == null) return null;

        // Works like the keyed version but compares the elements themselves by equals and
        // hashCode; the first null, if any, is kept.
        final HashSet<T> existings = new HashSet<>();
        return filter(list, new Predicate<T>() {
            public boolean apply(T object) {
                if (existings.contains(object)) return false;
                existings.add(object);
                return true;
            }
        });
    }

    public static <T> List<T> filter(Set<T> list, Predicate<T> predicate) {
        if (list == null) return null;

        List<T> listFiltered = new ArrayList<>();
        for (T object : list) {
            if (predicate == null || predicate.apply(object)) listFiltered.add(object);
        }
        return listFiltered;
    }

    public static <T> List<T> filter(Collection<T> list, Predicate<T> predicate) {
        if (list == null) return null;

        List<T> listFiltered = new ArrayList<>();
        for (T object : list) {
            if (predicate == null || predicate.apply(object)) listFiltered.add(object);
        }
        return listFiltered;
    }

    public static <T> List<T> filter(ConcurrentLinkedQueue<T> list, Predicate<T> predicate) {
        if (list == null) return null;

        List<T> listFiltered = new ArrayList<>();
        for (T object : list) {
            if (predicate == null || predicate.apply(object)) listFiltered.add(object);
        }
        return listFiltered;
    }

    public static <S, T> List<T> transform(S[] list, Function<S, T> function) {
        // A null input gives null; every element, null included, is mapped, so the result has the
        // input's size.
        if (list == null) return null;

        List<T> listTransformed = new ArrayList<>();
        for (S object : list) {
            listTransformed.add(function.apply(object));
        }
        return listTransformed;
    }

    public static <S, T> List<T> transform(List<S> list, Function<S, T> function) {
        if (list == null) return null;

        List<T> listTransformed = new ArrayList<>();
        for (S object : list) {
            listTransformed.add(function.apply(object));
        }
        return listTransformed;
    }

    public static <S, T> List<T> transform(Collection<S> list, Function<S, T> function) {
        if (list == null) return null;

        List<T> listTransformed = new ArrayList<>();
        for (S object : list) {
            listTransformed.add(function.apply(object));
        }
        return listTransformed;
    }

    public static <S, T> List<T> transform(Set<S> list, Function<S, T> function) {
        if (list == null) return null;
        // Copies the set to a list, so the result follows the set's iteration order.
        return transform(new ArrayList<S>(list), function);
    }

    public static <T> T getFirst(List<T> list) {
        // Empty input gives null instead of throwing.
        return !isEmpty(list) ? list.get(0) : null;
    }

    public static <T> T get(List<T> list, int index) {
        // Returns null past the end or for a null list, since size counts null as 0: size 3 and
        // index 3 give null; a negative index still throws.
        return size(list) > index ? list.get(index) : null;
    }

    public static <T> T getFirst(T[] list) {
        return !isEmpty(list) ? list[0] : null;
    }

    public static <T> T getLast(List<T> list) {
        return !isEmpty(list) ? list.get(list.size() - 1) : null;
    }

    public static <T> T getLast(T[] list) {
        return !isEmpty(list) ? list[list.length - 1] : null;
    }

    public static <T> List<T> getBitAnd(List<T> list1, List<T> list2) {
        // Intersection in list1's order, keeping list1's duplicates: [a, b, a] with [a] gives [a,
        // a].
        Set<T> set2 = new HashSet<>(list2);

        List<T> list = new ArrayList<>();
        for (T object1 : list1) {
            if (set2.contains(object1)) list.add(object1);
        }
        return list;
    }

    public static <T> List<T> getBitOr(List<T> list1, List<T> list2) {
        Set<T> set2 = new HashSet<>(list2);

        // Union that puts all of list2 first, then the list1 elements missing from list2,
        // duplicates kept: list1 [a, c, c] and list2 [b, a] give [b, a, c, c].
        List<T> list = new ArrayList<>(list2);
        for (T object1 : list1) {
            if (!set2.contains(object1)) list.add(object1);
        }
        return list;
    }

    public static <T> List<T> splice(List<T> list, int start, int length) {
        List<T> result = new ArrayList<>();
        // Builds a new list without the indices the range from start to start + length - 1
        // contains; the input is left unchanged.
        IntegerRange range = new IntegerRange(start, start + length - 1);
        for (int i = 0; i < size(list); ++i) {
            if (!range.contains(i)) result.add(list.get(i));
        }
        return result;
    }

    public static <T> List<T> removeIf(List<T> list, Predicate<T> predicate) {
        List<T> removed = new ArrayList<>();

        // Walks backwards so removals leave unvisited indices intact, which puts the returned
        // removed items in reverse order: removing evens from [1, 2, 3, 4] leaves [1, 3] and
        // returns [4, 2].
        if (list != null) for (int i = list.size() - 1; i >= 0; --i) {
            T object = list.get(i);
            if (predicate.apply(object)) {
                list.remove(i);
                removed.add(object);
            }
        }

        return removed;
    }

    public static int maxInt(List<Integer> list) {
        // Starts from 0, so empty input or a list of only negatives gives 0: [-5, -2] gives 0.
        int value = 0;
        if (!isEmpty(list)) for (Integer num : list) {
            if (num > value) value = num;
        }
        return value;
    }

    public static float maxFloat(float[] floats) {
        // Same floor of 0 as maxInt.
        float value = 0;
        if (!isEmpty(floats)) for (float f : floats) {
            if (f > value) value = f;
        }
        return value;
    }

    public static <T> List<T> trimToArray(List<T> value, List<T> defValue) {
        // Falls back to defValue only for null; an empty list is returned as is.
        return value != null ? value : defValue;
    }
}
