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
    public static void prepare() {
        CollectionsKt.throwIndexOverflow();
    }

    public static List listOf(Object... objectArr) {
        return CollectionsKt.listOf(objectArr);
    }

    public static int lastIndex(List list) {
        return CollectionsKt.getLastIndex(list);
    }

    public static int findIndex(Iterable iterable, int i) {
        return CollectionsKt.collectionSizeOrDefault(iterable, i);
    }

    public static List requireNoNulls(List list) {
        return CollectionsKt.requireNoNulls(list);
    }

    public static List plus(Iterable iterable, Iterable iterable2) {
        return CollectionsKt.plus(iterable, iterable2);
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
