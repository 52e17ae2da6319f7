package au.net.ralvenia.util;

/**
 * Decides whether an item is shown in the promotions (isConsumable false) or the wallet
 * (isConsumable true).
 */
public interface IPredicate<T> {
	boolean apply(T item, boolean isConsumable);
}
