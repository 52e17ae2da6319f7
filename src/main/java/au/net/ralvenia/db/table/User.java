package au.net.ralvenia.db.table;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Listed in DatabaseConfigUtil.tableClasses, so its table (BasicItem's columns) is created with
 * the others. Nothing reads or writes it.
 */
@DatabaseTable(tableName = "user")
public class User extends BasicItem {

}
