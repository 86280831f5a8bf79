create table if not exists swrl_rule (
    id varchar(255) primary key,
    project_id varchar(255) not null,
    rule_name varchar(255),
    rule_text text,
    comment text,
    category varchar(255),
    enabled boolean,
    created_at timestamp,
    updated_at timestamp,
    created_by varchar(255),
    updated_by varchar(255),
    execution_count integer,
    last_execution_time bigint,
    last_executed_at timestamp,
    validated boolean,
    validation_error text,
    migrated_at timestamp
);
