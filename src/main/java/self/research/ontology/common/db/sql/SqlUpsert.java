/*
 * Builds the text of a PostgreSQL insert that, when the key already exists, overwrites every other
 * listed column from the new row. The Builder collects table, key and columns, and build assembles
 * the one string that SqlUpsert then holds.
 */
package self.research.ontology.common.db.sql;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** A PostgreSQL insert that updates the row with the same key instead. */
public final class SqlUpsert {

    private final String sql;

    private SqlUpsert(String sql) {
        this.sql = sql;
    }

    public static Builder into(String table) {
        return new Builder(table);
    }

    /** The statement, with one parameter per column in the order given. */
    public String sql() {
        return sql;
    }

    public static final class Builder {

        private final String table;
        private String key;
        private List<String> columns = List.of();

        private Builder(String table) {
            this.table = table;
        }

        public Builder key(String column) {
            this.key = column;
            return this;
        }

        public Builder columns(String... names) {
            // Each call replaces the whole list rather than adding to it, and the order given here
            // is the order of the parameters.
            this.columns = List.of(names);
            return this;
        }

        public SqlUpsert build() {
            // The key column is left out of the update list because it is the conflict target and
            // already equals the stored value; excluded is the row the insert tried to write.
            String updates = columns.stream().filter(c -> !c.equals(key))
                    .map(c -> c + " = excluded." + c).collect(Collectors.joining(", "));
            // For into("t").key("id").columns("id", "a") this gives: insert into t (id, a) values
            // (?, ?) on conflict (id) do update set a = excluded.a.
            return new SqlUpsert("insert into " + table + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ") on conflict (" + key
                    + ") do update set " + updates);
        }
    }
}
