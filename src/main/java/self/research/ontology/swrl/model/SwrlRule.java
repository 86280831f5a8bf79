/*
 * Holds one stored SWRL rule as a mutable bean with a getter and setter per field and no logic of
 * its own. Its fields cover the rule's project, name and text, descriptive metadata, who created
 * and changed it and when, execution statistics and validation state.
 */
package self.research.ontology.swrl.model;

import java.time.Instant;

/** A SWRL rule as stored for a project. */
public class SwrlRule {

    private String id;
    private String projectId;
    private String ruleName;
    private String ruleText;
    private String comment;
    private String category;
    /**
     * Made with the default constructor, enabled and validated start false and executionCount
     * starts at 0. All reference fields start null.
     */
    private boolean enabled;
    /**
     * Instant carries no zone, so these timestamps are absolute points in time whatever zone reads
     * them.
     */
    private Instant createdAt;
    private Instant updatedAt;
    private String createdBy;
    private String updatedBy;
    /**
     * A plain int, so it cannot be null and could wrap past Integer.MAX_VALUE if only ever
     * incremented.
     */
    private int executionCount;
    /**
     * Boxed, unlike executionCount, so it can be null; the class does not fix its unit.
     */
    private Long lastExecutionTime;
    private Instant lastExecutedAt;
    /**
     * validated and validationError are separate fields; nothing in this class keeps one in step
     * with the other.
     */
    private boolean validated;
    private String validationError;
    private Instant migratedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Instant updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public int getExecutionCount() {
        return executionCount;
    }

    public void setExecutionCount(int executionCount) {
        this.executionCount = executionCount;
    }

    public Long getLastExecutionTime() {
        return lastExecutionTime;
    }

    public void setLastExecutionTime(Long lastExecutionTime) {
        this.lastExecutionTime = lastExecutionTime;
    }

    public Instant getLastExecutedAt() {
        return lastExecutedAt;
    }

    public void setLastExecutedAt(Instant lastExecutedAt) {
        this.lastExecutedAt = lastExecutedAt;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public String getValidationError() {
        return validationError;
    }

    public void setValidationError(String validationError) {
        this.validationError = validationError;
    }

    public Instant getMigratedAt() {
        return migratedAt;
    }

    public void setMigratedAt(Instant migratedAt) {
        this.migratedAt = migratedAt;
    }
}
