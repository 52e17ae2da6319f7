package au.net.ralvenia.util;

import java.util.Collection;

public class Predicate {

	/**
	 * Empties target, then adds the items of source that predicate accepts, in source order.
	 * Callers refilter the same target list, so it never keeps items from an earlier call.
	 */
	public static <T> void filterPromotions(Collection<T> source, Collection<T> target, boolean isConsumable, IPredicate<T> predicate) {
		target.clear();
		for (T item : source) {
			if (predicate.apply(item, isConsumable)) {
				target.add(item);
			}
		}
	}
}
