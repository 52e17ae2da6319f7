/*
 * Abstract base for ORMLite rows. It holds a database-generated id, a server id, create, modify
 * and delete times as long columns, and a hidden flag, and fills the server-side fields from a
 * JSON object.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicItem {

    /**
     * Assigned by the database on insert; it is separate from serverId, which comes from the
     * payload's id key.
     */
    @DatabaseField(generatedId = true)
    protected long id;

    @DatabaseField(columnName = "createDate", dataType = DataType.LONG)
    protected long createDate;

    @DatabaseField(columnName = "modifyDate", dataType = DataType.LONG)
    protected long modifyDate;

    @DatabaseField(columnName = "deleteDate", dataType = DataType.LONG)
    protected long deleteDate;

    @DatabaseField
    protected boolean hidden = false;

    @DatabaseField
    protected Long serverId;

    public Long getId() {
        return id;
    }

    /**
     * The argument is unboxed, so passing null throws NullPointerException.
     */
    public void setId(final Long id) {
        this.id = id;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(final long createDate) {
        this.createDate = createDate;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(final long modifyDate) {
        this.modifyDate = modifyDate;
    }

    public long getDeleteDate() {
        return deleteDate;
    }

    public void setDeleteDate(final long deleteDate) {
        this.deleteDate = deleteDate;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public long getServerId() {
        // 0 for a locally created record whose server id was never set.
        return serverId == null ? 0 : serverId;
    }

    public void setServerId(final long serverId) {
        this.serverId = serverId;
    }

    protected void loadFromJSON(final JSONObject jsonObj) throws JSONException {
        // getLong and getBoolean throw JSONException when a key is missing, so id, createDate,
        // modifyDate and hidden are required.
        this.serverId = jsonObj.getLong("id");
        this.createDate = jsonObj.getLong("createDate");
        this.modifyDate = jsonObj.getLong("modifyDate");
        this.hidden = jsonObj.getBoolean("hidden");
        // deleteDate is optional. When it is absent or JSON null the previous value stays, so a
        // record keeps an earlier delete time after a load that omits it.
        if (jsonObj.has("deleteDate") && !jsonObj.isNull("deleteDate")) {
            deleteDate = jsonObj.getLong("deleteDate");
        }
    }

}
