package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.Map;

import org.msgpack.type.Value;

/**
 * Class for Cancellation Policy.
 */
@DatabaseTable(tableName = "cancellation_policies")
public class CancellationPolicy extends SyncableEntity {

    /**
     * Fixed serialization version for this Serializable entity.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The column name comes from NAME, so renaming that constant renames the indexed database
     * column.
     */
    @DatabaseField(columnName = NAME, index = true)
    private String name;

    @DatabaseField
    private String title;

    /**
     * The whole array is Java-serialized into a single column, so changing the field type makes
     * existing rows unreadable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] paragraphs;

    /** Default constructor. */
    public CancellationPolicy() {
    }

    /**
     * Constructor which uses the {@link Map}.
     *
     * @param map
     *            > The {@link Map}.
     */
    @SuppressWarnings("unchecked")
    public CancellationPolicy(Map<String, Object> map) {
        super(map);
        name = (String) map.get("name");
        title = (String) map.get("title");
        // Unchecked cast. The entries must be Strings for toArray into a String[] to work. A
        // missing key leaves paragraphs null rather than empty.
        List<String> list = (List<String>) map.get("paragraphs");
        if (list != null) {
            paragraphs = list.toArray(new String[list.size()]);
        }
    }

    /**
     * Constructor which uses the {@link Map} and {@link Boolean}.
     *
     * @param map
     *            > The {@link Map}.
     * @param fromServer
     *            > A boolean flag which indicates if the data is from server.
     */
    public CancellationPolicy(Map<String, Value> map, boolean fromServer) {
        super(map, fromServer);
        name = AppUtils.toText(map.get("name"));
        title = AppUtils.toText(map.get("title"));
        paragraphs = AppUtils.toStringArray(map.get("paragraphs"));
    }

    public static final String NAME = "name";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String[] getParagraphs() {
        return paragraphs;
    }

    public void setParagraphs(String[] paragraphs) {
        this.paragraphs = paragraphs;
    }
}
