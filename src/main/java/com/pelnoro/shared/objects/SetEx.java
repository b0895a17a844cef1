/*
 * Null-tolerant helpers for sets: building sets from arrays or lists, removing and adding in bulk,
 * filtering, and mapping. Results are new HashSets, so duplicate items collapse and there is no
 * iteration order. Several helpers return null rather than an empty set.
 */
package com.pelnoro.shared.objects;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SetEx {

	public static Set<String> of(String items[]) {
        return new HashSet<>(Arrays.asList(items));
	}

	public static <T> Set<T> of(List<T> list) {
        return new HashSet<>(list);
	}

	/**
	 * The list is first turned into a set, so its duplicates do not matter.
	 */
	public static <T> void remove(Set<T> set, List<T> list) {
		remove(set, of(list));
	}

	public static <T> void remove(Set<T> set, Set<T> subset) {
		set.removeAll(subset);
	}

	public static <T> void clear(Set<T> set) {
		set.removeAll(set);
	}

	public static <T> void addAll(Set<T> target, Set<T> source) {
		// A null target or a null or empty source leaves the target untouched.
		if (target != null && !isEmpty(source))
		    target.addAll(source);
	}

	public static <T> void addAll(Set<T> target, Collection<T> source) {
		if (target != null && !CollectionsEx.isEmpty(source))
			target.addAll(source);
	}

	/**
	 * Returns null, not an empty set, when the set has no non-null items. This comes from filter.
	 */
	public static <T> Set<T> trimNulls(Set<T> set) {
        return SetEx.filter(set, new Predicate<T>() {
            @Override
            public boolean apply(T object) {
                return object != null;
            }
        });
    }

	public static <T> boolean contains(Set<T> set, T value) {
        return set != null && set.contains(value);
    }

	public static <T> boolean isEmpty(Set<T> set) {
		return set == null || set.size() == 0;
	}

	public static <T> int size(Set<T> set) {
		return set != null ? set.size() : 0;
	}

	/**
	 * Returns whichever element the iterator yields first, which for a HashSet is arbitrary.
	 * Returns null for a null or empty set.
	 */
	public static <T> T getAny(Set<T> set) {
		if(!isEmpty(set)) {
			Iterator<T> iterator = set.iterator();
			if (iterator.hasNext())
				return iterator.next();
		}

		return null;
	}

	public static <T> Set<T> filter(Set<T> set) {
		return SetEx.filter(set, new Predicate<T>() {
			@Override
			public boolean apply(T object) {
				return object != null;
			}
		});
	}

	/**
	 * Filtering goes through ListsEx. An empty result becomes null instead of an empty set.
	 */
	public static <T> Set<T> filter(Set<T> set, Predicate<T> predicate) {
		List<T> items = ListsEx.filter(set, predicate);
		if (!ListsEx.isEmpty(items))
			return new HashSet<>(items);

		return null;
	}

	/**
	 * A null input gives null. Items that map to equal values merge, so {1,2} mapped to a constant
	 * gives one element.
	 */
	public static <S,T> Set<T> transform(Set<S> items, Function<S, T> function) {
		if (items == null)
			return null;
		Set<T> result = new HashSet<>();
		for (S item : items) {
			T transItem = function.apply(item);
			result.add(transItem);
		}

		return result;
	}
}
