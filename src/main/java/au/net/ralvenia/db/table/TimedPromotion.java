package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A promotion shown only between startDate and endDate, both inclusive. A null date leaves that
 * end open.
 */
@DatabaseTable(tableName = "timedPromotion")
public class TimedPromotion extends Promotion
{
	@DatabaseField(columnName = "startDate")
	protected Date startDate;

	@DatabaseField(columnName = "endDate")
	protected Date endDate;

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * "startDate" and "endDate" are epoch ms; a missing key or JSON null leaves that end open.
	 */
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException
	{
		super.loadFromJSON(jsonObj);
		this.startDate = jsonObj.isNull("startDate") ? null : new Date(jsonObj.getLong("startDate"));
		this.endDate = jsonObj.isNull("endDate") ? null : new Date(jsonObj.getLong("endDate"));
	}
}
