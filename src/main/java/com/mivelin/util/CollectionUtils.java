/*
 * Offers small static helpers over collections and maps that test elements with a one-method
 * Predicate. The filter, filterValue and filterKey methods each copy the matching elements into a
 * new ArrayList in iteration order; when nothing matches, the result is empty, not null. find
 * stops at the first match and returns null when none is found.
 */
package com.mivelin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class CollectionUtils {
    private CollectionUtils() {}

    public interface Predicate<T> { boolean apply(T type); }

    public static <T> Collection<T> filter(Collection<T> target, Predicate<T> predicate) {
        // Always a fresh list, so changing it never touches the source collection.
        Collection<T> result = new ArrayList<T>();
        for (T element: target) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    public static <K, V> Collection<V> filterValue(Map<K, V> target, Predicate<V> predicate) {
        Collection<V> result = new ArrayList<V>();
        // Visits values only, so the same value stored under two keys is added twice.
        for (V element : target.values()) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    public static <K, V> Collection<K> filterKey(Map<K, V> target, Predicate<K> predicate) {
        Collection<K> result = new ArrayList<K>();
        for (K element : target.keySet()) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    public static <T> T find(Collection<T> target, Predicate<T> predicate) {
        // A null result is ambiguous when the collection itself holds a null element that matches.
        T result = null;
        for (T element: target) {
            if (predicate.apply(element)) {
                result = element;
                break;
            }
        }
        return result;
    }
}
