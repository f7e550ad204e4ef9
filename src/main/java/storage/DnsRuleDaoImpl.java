package storage;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the DnsRule table.
 */
public final class DnsRuleDaoImpl implements DnsRuleDao {
    public final RoomDatabase __db;

    public DnsRuleDaoImpl(RoomDatabase __db) {
        this.__db = __db;
    }

    /**
     * No type converters are needed because this DAO has no queries.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
