/*
 * Saves, reloads and updates SwrlRule rows through the SwrlRuleRepository bean of a fully started
 * Spring Boot context. Every test instance writes under its own random project id, so rows left by
 * other tests or earlier runs don't affect the counts. The repository is expected to scope every
 * lookup to the project and to leave migrated rules out of the project listing.
 */
package self.research.ontology.swrl.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.swrl.model.SwrlRule;

@SpringBootTest
class JdbcSwrlRuleRepositoryTest {

    @Autowired
    private SwrlRuleRepository rules;

    /**
     * Each test instance gets a new random project id, which keeps its rows apart from all others.
     */
    private final String project = "project-" + UUID.randomUUID();

    private SwrlRule rule(String name) {
        SwrlRule rule = new SwrlRule();
        rule.setProjectId(project);
        rule.setRuleName(name);
        rule.setRuleText("Person(?p) -> Adult(?p)");
        rule.setEnabled(true);
        // The creation time has millisecond precision, and the recursive comparison below requires
        // it to come back unchanged.
        rule.setCreatedAt(Instant.parse("2024-05-01T10:15:30.123Z"));
        rule.setExecutionCount(3);
        return rule;
    }

    @Test
    void savesReadsBackAndUpdatesWithinItsProject() {
        SwrlRule saved = rules.save(rule("adults"));
        // The generated id is 24 lowercase hex characters.
        assertThat(saved.getId()).matches("[0-9a-f]{24}");

        SwrlRule read = rules.findByIdAndProjectId(saved.getId(), project).orElseThrow();
        assertThat(read).usingRecursiveComparison().isEqualTo(saved);
        assertThat(read.getLastExecutionTime()).isNull();
        assertThat(read.getLastExecutedAt()).isNull();
        // The right id under a different project finds nothing.
        assertThat(rules.findByIdAndProjectId(saved.getId(), "other-" + project)).isEmpty();

        // The time is truncated to microseconds so that the value read back can equal it exactly.
        Instant ran = Instant.now().truncatedTo(ChronoUnit.MICROS);
        saved.setRuleText("Person(?p) -> Human(?p)");
        saved.setLastExecutionTime(42L);
        saved.setLastExecutedAt(ran);
        // Saving an entity that already has an id updates that row, so the project still lists
        // exactly one rule afterwards.
        rules.save(saved);
        read = rules.findByIdAndProjectId(saved.getId(), project).orElseThrow();
        assertThat(read.getRuleText()).isEqualTo("Person(?p) -> Human(?p)");
        assertThat(read.getLastExecutionTime()).isEqualTo(42L);
        assertThat(read.getLastExecutedAt()).isEqualTo(ran);
        assertThat(rules.findByProjectIdAndMigratedAtIsNull(project)).hasSize(1);
    }

    @Test
    void projectListingLeavesOutMigratedRulesAndOtherProjects() {
        SwrlRule kept = rules.save(rule("kept"));
        SwrlRule migrated = rule("migrated");
        migrated.setMigratedAt(Instant.now());
        rules.save(migrated);
        SwrlRule elsewhere = rule("elsewhere");
        elsewhere.setProjectId("other-" + project);
        rules.save(elsewhere);

        // Only the unmigrated rule of this project is listed. The migrated rule and the one in
        // another project are both left out.
        assertThat(rules.findByProjectIdAndMigratedAtIsNull(project))
                .extracting(SwrlRule::getId).containsExactly(kept.getId());
    }
}
