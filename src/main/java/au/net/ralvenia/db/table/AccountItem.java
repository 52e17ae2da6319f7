package au.net.ralvenia.db.table;

/**
 * Base of the rows that belong to the club's account (the club itself, its members, locations and
 * what they offer). It has no table and no columns of its own.
 */
public abstract class AccountItem extends BasicItem {

}
