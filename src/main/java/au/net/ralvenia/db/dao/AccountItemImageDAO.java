/*
 * Keeps image rows that belong to other saved entities, each linked through a foreign-key column
 * for its owner type. Every lookup is find-or-create: a query takes the first matching row, and if
 * none matches, a new row is created with its owner already set. The owner column and setter are
 * derived from the owner's class name by reflection, so one DAO serves clubs, club locations,
 * members, events and promotions. Those DAOs call loadImagesArray at the end of their own
 * loadServerResponse, once their entity has a database id to query on.
 */
package au.net.ralvenia.db.dao;

import android.util.Log;

import au.net.ralvenia.db.table.AccountItemImage;
import au.net.ralvenia.db.table.BasicItem;
import au.net.ralvenia.db.table.Club;

import com.j256.ormlite.support.ConnectionSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountItemImageDAO extends BasicDAO<AccountItemImage, Long> {

	public AccountItemImageDAO(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, AccountItemImage.class);

	}

	/**
	 * Returns the first image matching this club and name. When none matches, it creates and saves
	 * a row carrying the given name and club.
	 */
	public AccountItemImage getImageByNameAndClub(String imageName,
			Club club)throws SQLException {
		
		AccountItemImage accountItemImage;
		// The club must already have a database id, because getId().longValue() feeds the query.
		// When several rows match, only the first is returned.
		List<AccountItemImage> result = queryBuilder().where().eq("club_id", club.getId().longValue()).and().eq("clubImageName", imageName).query();
		if (result != null && result.size() > 0)
			accountItemImage = result.get(0);
		else
		{
			accountItemImage = new AccountItemImage();
			accountItemImage.setClubImageName(imageName);
			accountItemImage.setClub(club);
			// create stores the new row, so the caller gets a persisted image. A repeat call with
			// the same name and club then finds this row instead of adding another.
			create(accountItemImage);
		}

		return accountItemImage;
	}
	
	/**
	 * Returns the first image whose owner column points at the given entity, or creates one linked
	 * to it. The object must be a BasicItem with an id. AccountItemImage must declare a public
	 * setter named "set" plus the object's simple class name, taking exactly that class, because
	 * getMethod matches parameter types exactly. Otherwise NoSuchMethodException propagates to the
	 * caller.
	 */
	public AccountItemImage getByEntity(Object object) throws SQLException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		AccountItemImage accountItemImage;
		// foreign key column is named after the entity class, e.g. "clubLocation_id"
		String className = object.getClass().getSimpleName();
		String columnName = Character.toLowerCase(className.charAt(0)) + className.substring(1)+"_id";
		
		List<AccountItemImage> result = queryBuilder().where().eq(columnName, ((BasicItem)object).getId().longValue()).query();
		if (result != null && result.size() > 0)
			accountItemImage = result.get(0);
		else
		{
			accountItemImage = new AccountItemImage();
			// For a ClubMember argument this finds setClubMember(ClubMember) and invokes it,
			// following the same naming rule that produced the "clubMember_id" column above.
			Method method = accountItemImage.getClass().getMethod("set"+object.getClass().getSimpleName(), object.getClass());
			method.invoke(accountItemImage, object);
			create(accountItemImage);
		}

		return accountItemImage;
	}
	
	

	/**
	 * A server id not seen before gets an empty row from getByServerID. That row is then filled
	 * from the JSON and written a second time.
	 */
	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException{
		AccountItemImage accountItemImage = getByServerID(jsonObject.getLong("id"));
		accountItemImage.loadFromJSON(jsonObject);
		update(accountItemImage);
	}
	
	
	/**
	 * Upserts each element of the "images" array for the owner object. A missing "images" key does
	 * nothing. Any exception is caught and logged and ends the loop, including a missing setter or
	 * a bad element; elements already processed stay saved.
	 */
	public void loadImagesArray(JSONObject jsonObject, Object object) throws SQLException {
		if (jsonObject.has("images")) {
			try {
				String className = object.getClass().getSimpleName();
				String columnName = Character.toLowerCase(className.charAt(0)) + className.substring(1)+"_id";
				
				JSONArray jsonImageArray = jsonObject.getJSONArray("images");
				for (int i = 0; i < jsonImageArray.length(); i++) {
					JSONObject jsonObj = jsonImageArray.getJSONObject(i);
					
					AccountItemImage accountItemImage;
					// Matching on server id and owner column together means the same image server
					// id under a different owner gets a row of its own.
					List<AccountItemImage> result = queryBuilder().where().eq("serverId", jsonObj.getLong("id"))
							.and().eq(columnName, ((BasicItem)object).getId().longValue()).query();
					if (result != null && result.size() > 0)
						accountItemImage = result.get(0);
					else
					{
						accountItemImage = new AccountItemImage();
						Method method = accountItemImage.getClass().getMethod("set"+object.getClass().getSimpleName(), object.getClass());
						method.invoke(accountItemImage, object);
						// The row is created first so the update below always has a stored row to
						// write. loadFromJSON then copies the element's fields over it.
						create(accountItemImage);
					}
			
					accountItemImage.loadFromJSON(jsonObj);
					update(accountItemImage);
				}
				
			} catch (Exception e) {
				Log.e(getClass().getName(), "Unable to load accountImage ");
				e.printStackTrace();
			}
		}
	}
	
}
