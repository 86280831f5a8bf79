/*
 * Stores and reads SWRL rules in the swrl_rule table through Spring's JdbcTemplate, and is the
 * bean used when ontocode.db.impl is jdbc or unset. Both reads turn rows into SwrlRule objects
 * with the one shared row mapper. save gives a rule without an id a new one, then writes all
 * columns through a single upsert keyed on id, so the same call both inserts and updates.
 */
package self.research.ontology.swrl.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.swrl.model.SwrlRule;

@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcSwrlRuleRepository implements SwrlRuleRepository {

    /**
     * Built once; the arguments in save bind by position, so they must follow this column list
     * exactly.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("swrl_rule").key("id").columns(
            "id", "project_id", "rule_name", "rule_text", "comment", "category", "enabled",
            "created_at", "updated_at", "created_by", "updated_by", "execution_count",
            "last_execution_time", "last_executed_at", "validated", "validation_error", "migrated_at").build();
    private static final RowMapper<SwrlRule> MAPPER = JdbcSwrlRuleRepository::map;

    private final JdbcTemplate jdbc;

    public JdbcSwrlRuleRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public List<SwrlRule> findByProjectIdAndMigratedAtIsNull(String projectId) {
        // Rules with a migrated_at value are left out; only the project's unmigrated rules come
        // back.
        return jdbc.query("select * from swrl_rule where project_id = ? and migrated_at is null", MAPPER, projectId);
    }

    @Override
    public Optional<SwrlRule> findByIdAndProjectId(String id, String projectId) {
        // Matching on the project as well keeps a rule of another project from being found by its
        // id alone.
        List<SwrlRule> rows = jdbc.query("select * from swrl_rule where id = ? and project_id = ?", MAPPER, id, projectId);
        // If several rows match, only the first is returned.
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
    }

    @Override
    public SwrlRule save(SwrlRule rule) {
        // The id is set before the write, so the returned rule, the same object passed in, carries
        // the key its row was stored under.
        if (rule.getId() == null) {
            rule.setId(Ids.newObjectId());
        }
        // Timestamps go through Instants.toDb; the other values bind as they are, in UPSERT column
        // order.
        jdbc.update(UPSERT.sql(),
                rule.getId(), rule.getProjectId(), rule.getRuleName(), rule.getRuleText(),
                rule.getComment(), rule.getCategory(), rule.isEnabled(),
                Instants.toDb(rule.getCreatedAt()), Instants.toDb(rule.getUpdatedAt()),
                rule.getCreatedBy(), rule.getUpdatedBy(), rule.getExecutionCount(),
                rule.getLastExecutionTime(), Instants.toDb(rule.getLastExecutedAt()),
                rule.isValidated(), rule.getValidationError(), Instants.toDb(rule.getMigratedAt()));
        return rule;
    }

    private static SwrlRule map(ResultSet rs, int row) throws SQLException {
        SwrlRule rule = new SwrlRule();
        rule.setId(rs.getString("id"));
        rule.setProjectId(rs.getString("project_id"));
        rule.setRuleName(rs.getString("rule_name"));
        rule.setRuleText(rs.getString("rule_text"));
        rule.setComment(rs.getString("comment"));
        rule.setCategory(rs.getString("category"));
        rule.setEnabled(rs.getBoolean("enabled"));
        rule.setCreatedAt(Instants.readLocal(rs, "created_at"));
        rule.setUpdatedAt(Instants.readLocal(rs, "updated_at"));
        rule.setCreatedBy(rs.getString("created_by"));
        rule.setUpdatedBy(rs.getString("updated_by"));
        rule.setExecutionCount(rs.getInt("execution_count"));
        // getLong reads SQL NULL as 0, so wasNull tells a missing time apart from a real zero and
        // yields null for it.
        long lastTime = rs.getLong("last_execution_time");
        rule.setLastExecutionTime(rs.wasNull() ? null : lastTime);
        rule.setLastExecutedAt(Instants.readLocal(rs, "last_executed_at"));
        rule.setValidated(rs.getBoolean("validated"));
        rule.setValidationError(rs.getString("validation_error"));
        rule.setMigratedAt(Instants.readLocal(rs, "migrated_at"));
        return rule;
    }
}
