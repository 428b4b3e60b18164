/*
 * Gives Java callers plain static methods for a few Kotlin collection helpers: building lists,
 * concatenating iterables, copying to mutable lists or sets, and checking for nulls.
 */
package app.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * Static entry points that forward each call unchanged to kotlin-stdlib's
 * kotlin.collections.CollectionsKt. Results and behaviour on null or empty input are
 * whatever those helpers give.
 */
public final class CollectionUtilsKt {
    public static void throwIndexOverflow() {
        CollectionsKt.throwIndexOverflow();
    }

    public static List listOf(Object... elements) {
        return CollectionsKt.listOf(elements);
    }

    /**
     * Gives size minus one, so an empty list gives -1.
     */
    public static int lastIndex(List list) {
        return CollectionsKt.getLastIndex(list);
    }

    /**
     * Gives the size when iterable is a Collection and defaultSize otherwise, e.g. a three-element
     * list gives 3 whatever the default.
     */
    public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
    }

    /**
     * Throws IllegalArgumentException if any element is null; otherwise returns the same list.
     */
    public static List requireNoNulls(List list) {
        return CollectionsKt.requireNoNulls(list);
    }

    public static List plus(Iterable iterable, Iterable elements) {
        return CollectionsKt.plus(iterable, elements);
    }

    public static List toMutableList(Iterable iterable) {
        return CollectionsKt.toMutableList(iterable);
    }

    public static Set toSet(Iterable iterable) {
        return CollectionsKt.toSet(iterable);
    }

    public static boolean addAll(Collection collection, Iterable iterable) {
        return CollectionsKt.addAll(collection, iterable);
    }
}
