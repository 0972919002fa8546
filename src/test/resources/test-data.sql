-- 测试用表：树形、规则、排序
create table if not exists agent_test_item (
    id varchar(32) primary key,
    parent_id varchar(32),
    name varchar(64),
    code varchar(64),
    state char(1),
    tags varchar(255),
    nums varchar(255),
    items varchar(1000),
    attrs varchar(1000),
    created datetime
);
insert ignore into ac_table (id, table_name, order_column) values ('agent_test_item', 'agent_test_item', 'name desc');
insert ignore into ac_table_fields (table_id, name, type, primary_key) values
('agent_test_item', 'id', 'VARCHAR', 'Y'),
('agent_test_item', 'parent_id', 'VARCHAR', 'N'),
('agent_test_item', 'name', 'VARCHAR', 'N'),
('agent_test_item', 'code', 'VARCHAR', 'N'),
('agent_test_item', 'state', 'CHAR', 'N'),
('agent_test_item', 'tags', 'VARCHAR', 'N'),
('agent_test_item', 'nums', 'VARCHAR', 'N'),
('agent_test_item', 'items', 'VARCHAR', 'N'),
('agent_test_item', 'attrs', 'VARCHAR', 'N'),
('agent_test_item', 'created', 'DATETIME', 'N');
