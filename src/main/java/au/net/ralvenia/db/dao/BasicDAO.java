/*
 * Base for every table DAO here, adding to ORMLite's DAO lookups by local id and by the server's
 * "serverId", plus an abstract loadServerResponse. Each subclass implements that method to turn
 * one server JSON object into saved rows. getByServerID creates a placeholder row when the id is
 * unknown, so subclasses can resolve references to records the server has not sent yet; those rows
 * are filled in when the records arrive. getAll skips rows flagged hidden.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.table.BasicItem;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicDAO<T, ID> extends BaseDaoImpl<T, ID> {

	private static HashMap<String, Object> daos = new HashMap<String, Object>();
	private Class<T> dataClass;

	protected BasicDAO(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		// dataClass is kept so getByServerID can instantiate T reflectively. T therefore needs an
		// accessible no-arg constructor and must extend BasicItem for the cast to succeed.
		this.dataClass = dataClass;
		if (!daos.containsKey(dataClass.getName()))
			daos.put(dataClass.getName(), null);
	}

	public T getById(long id) throws SQLException {
		// An argument of its own for each call, so concurrent calls do not overwrite each other's.
		SelectArg selectArg = new SelectArg(id);

		List<T> result = queryBuilder().limit(1L).where().eq("id", selectArg).query();
		if (result != null && result.size() > 0)
			return result.get(0);
		else
			return null;
	}

	/**
	 * Never returns null: an unknown id yields a new stored row that holds only that server id,
	 * and later calls with the same id find it.
	 */
	public T getByServerID(long id) throws SQLException, InstantiationException, IllegalAccessException {
		List<T> result = queryBuilder().limit(1L).where().eq("serverId", id).query();
		T item;
		if (result != null && result.size() > 0)
			item = result.get(0);
		else {
			item = dataClass.newInstance();
			((BasicItem) item).setServerId(id);
			create(item);
		}

		return item;
	}

	/**
	 * Same lookup as above, but with createIfNotFound false an unknown id gives null and nothing
	 * is written.
	 */
	public T getByServerID(long id, boolean createIfNotFound) throws SQLException, InstantiationException, IllegalAccessException {
		List<T> result = queryBuilder().limit(1L).where().eq("serverId", id).query();
		T item = null;
		if (result != null && result.size() > 0)
			item = result.get(0);
		else if (createIfNotFound) {
			item = dataClass.newInstance();
			((BasicItem) item).setServerId(id);
			create(item);
		}

		return item;
	}

	/**
	 * With ID as Long, a primitive long argument picks getById(long) above. A boxed Long picks
	 * this overload, which delegates to ORMLite's queryForId.
	 */
	public T getById(ID id) throws SQLException {
		return queryForId(id);
	}

	public abstract void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException;

	/**
	 * Deletes through deleteIds with a one-element list and returns the count that deleteIds
	 * reports.
	 */
	@Override
	public int deleteById(ID oid) throws SQLException {
		List<ID> ids = new ArrayList<ID>();
		ids.add(oid);
		return deleteIds(ids);
	}

	/**
	 * Returns only rows whose hidden column is false, in no particular order.
	 */
	public List<T> getAll() throws SQLException {
		return queryBuilder().where().eq("hidden", false).query();
	}

}
