package app.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Static entry points that forward each call unchanged to ListUtils, IterableUtils,
 * IterableSupport or CollectionMutations. Results and behaviour on null or empty input are
 * whatever those helpers give.
 */
public final class CollectionUtilsKt extends IterableSupport {
    public static void prepare() {
        ListUtils.prepare();
    }

    public static List listOf(Object... objectArr) {
        return ListUtils.listOf(objectArr);
    }

    public static int lastIndex(List list) {
        return ListUtils.lastIndex(list);
    }

    public static int findIndex(Iterable iterable, int i) {
        return IterableUtils.findIndex(iterable, i);
    }

    public static List requireNoNulls(List list) {
        return ListUtils.requireNoNulls(list);
    }

    public static List plus(Iterable iterable, Iterable iterable2) {
        return IterableSupport.plus(iterable, iterable2);
    }

    public static List toMutableList(Iterable iterable) {
        return IterableSupport.toMutableList(iterable);
    }

    public static Set toSet(Iterable iterable) {
        return IterableSupport.toSet(iterable);
    }

    public static boolean addAll(Collection collection, Iterable iterable) {
        return CollectionMutations.addAll(collection, iterable);
    }
}
