/*
 * ORMLite row for one news source: its name and an int status. A source gets STATUS_DEFAULT unless
 * a status is given. isBlocked is true only for STATUS_BLOCKED; any other value, 0 or not, counts
 * as not blocked.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A news source the user has acted on; only blocked sources are stored.
 */
@DatabaseTable(tableName = "source")
public class Source {

    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_BLOCKED = 1;

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private int status;

    // Required by ORMLite.
    Source() {
    }

    public Source(String name) {
        // A source made from a name alone has status 0 (STATUS_DEFAULT).
        this(name, STATUS_DEFAULT);
    }

    public Source(String name, int status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isBlocked() {
        return status == STATUS_BLOCKED;
    }
}
