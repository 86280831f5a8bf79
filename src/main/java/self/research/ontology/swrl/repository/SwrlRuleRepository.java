/*
 * Storage contract for SWRL rules, each looked up within a project; JdbcSwrlRuleRepository
 * implements it over JDBC.
 */
package self.research.ontology.swrl.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.swrl.model.SwrlRule;

public interface SwrlRuleRepository {

    List<SwrlRule> findByProjectIdAndMigratedAtIsNull(String projectId);

    Optional<SwrlRule> findByIdAndProjectId(String id, String projectId);

    SwrlRule save(SwrlRule rule);
}
