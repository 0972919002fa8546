-- ixrenex-agent 所用的表；可重复执行

-- 表定义
create table if not exists ac_table (
    id varchar(32) primary key,
    table_name varchar(64) not null,
    order_column varchar(255),
    select_column varchar(1000)
);
create table if not exists ac_table_fields (
    table_id varchar(32) not null,
    name varchar(64) not null,
    type varchar(32),
    primary_key char(1),
    primary key (table_id, name)
);
create table if not exists ac_table_ref (
    table_id varchar(32) not null,
    pk_field varchar(64) not null,
    fk_table varchar(64) not null,
    fk_field varchar(64) not null,
    primary key (table_id, fk_table, pk_field)
);
-- 31 默认值 32 模糊查询 41 结果列转换
create table if not exists ac_table_rules (
    table_id varchar(32) not null,
    rule_type int not null,
    field_name varchar(64),
    ref_column varchar(1000),
    default_value varchar(255),
    result_type varchar(32)
);
create table if not exists sys_dict_item (
    dict_code varchar(64) not null,
    code varchar(64) not null,
    label varchar(255),
    enable char(1),
    sort_no int
);

-- 仓储
create table if not exists wms_inbound_order (
    id varchar(32) primary key,
    org_code varchar(64),
    warehouse_id varchar(32)
);
create table if not exists wms_inbound_order_goods (
    id varchar(32) primary key,
    rk_id varchar(32),
    item_code varchar(64),
    batch_no varchar(64),
    location_code varchar(64),
    rk_num decimal(18,4),
    amount decimal(18,2),
    sort_no int
);
create table if not exists wms_outbound (
    id varchar(32) primary key,
    org_code varchar(64),
    warehouse_id varchar(32)
);
create table if not exists wms_outbound_goods (
    id varchar(32) primary key,
    ck_id varchar(32),
    item_code varchar(64),
    batch_no varchar(64),
    location_code varchar(64),
    rk_num decimal(18,4),
    amount decimal(18,2),
    sort_no int
);
create table if not exists wms_goods (
    id varchar(32) primary key,
    org_code varchar(64),
    warehouse_id varchar(32),
    location_code varchar(64),
    item_code varchar(64),
    batch_no varchar(64),
    stock_num decimal(18,4),
    price decimal(18,6),
    amount decimal(18,2),
    reuse char(1),
    rk_time datetime,
    create_time datetime,
    update_time datetime
);
create table if not exists wms_goods_count (
    id varchar(32) primary key,
    org_code varchar(64),
    item_code varchar(64),
    stock_num decimal(18,4),
    available_num decimal(18,4),
    locked_num decimal(18,4),
    safety_num decimal(18,4),
    reuse_num decimal(18,4)
);
create table if not exists wms_jh (
    id varchar(32) primary key,
    org_code varchar(64),
    sources varchar(64)
);
create table if not exists wms_jh_goods (
    id varchar(32) primary key,
    jh_id varchar(32),
    item_code varchar(64),
    req_num decimal(18,4),
    ck_num decimal(18,4),
    qg_num decimal(18,4),
    sort_no int
);

-- 仓储表的定义
insert ignore into ac_table (id, table_name) values
('wms_inbound_order', 'wms_inbound_order'),
('wms_inbound_order_goods', 'wms_inbound_order_goods'),
('wms_outbound', 'wms_outbound'),
('wms_outbound_goods', 'wms_outbound_goods'),
('wms_goods', 'wms_goods'),
('wms_goods_count', 'wms_goods_count'),
('wms_jh', 'wms_jh'),
('wms_jh_goods', 'wms_jh_goods');

insert ignore into ac_table_fields (table_id, name, type, primary_key) values
('wms_inbound_order', 'id', 'VARCHAR', 'Y'),
('wms_inbound_order', 'org_code', 'VARCHAR', 'N'),
('wms_inbound_order', 'warehouse_id', 'VARCHAR', 'N'),
('wms_inbound_order_goods', 'id', 'VARCHAR', 'Y'),
('wms_inbound_order_goods', 'rk_id', 'VARCHAR', 'N'),
('wms_inbound_order_goods', 'item_code', 'VARCHAR', 'N'),
('wms_inbound_order_goods', 'batch_no', 'VARCHAR', 'N'),
('wms_inbound_order_goods', 'location_code', 'VARCHAR', 'N'),
('wms_inbound_order_goods', 'rk_num', 'DECIMAL', 'N'),
('wms_inbound_order_goods', 'amount', 'DECIMAL', 'N'),
('wms_inbound_order_goods', 'sort_no', 'INT', 'N'),
('wms_outbound', 'id', 'VARCHAR', 'Y'),
('wms_outbound', 'org_code', 'VARCHAR', 'N'),
('wms_outbound', 'warehouse_id', 'VARCHAR', 'N'),
('wms_outbound_goods', 'id', 'VARCHAR', 'Y'),
('wms_outbound_goods', 'ck_id', 'VARCHAR', 'N'),
('wms_outbound_goods', 'item_code', 'VARCHAR', 'N'),
('wms_outbound_goods', 'batch_no', 'VARCHAR', 'N'),
('wms_outbound_goods', 'location_code', 'VARCHAR', 'N'),
('wms_outbound_goods', 'rk_num', 'DECIMAL', 'N'),
('wms_outbound_goods', 'amount', 'DECIMAL', 'N'),
('wms_outbound_goods', 'sort_no', 'INT', 'N'),
('wms_goods', 'id', 'VARCHAR', 'Y'),
('wms_goods', 'org_code', 'VARCHAR', 'N'),
('wms_goods', 'warehouse_id', 'VARCHAR', 'N'),
('wms_goods', 'location_code', 'VARCHAR', 'N'),
('wms_goods', 'item_code', 'VARCHAR', 'N'),
('wms_goods', 'batch_no', 'VARCHAR', 'N'),
('wms_goods', 'stock_num', 'DECIMAL', 'N'),
('wms_goods', 'price', 'DECIMAL', 'N'),
('wms_goods', 'amount', 'DECIMAL', 'N'),
('wms_goods', 'reuse', 'CHAR', 'N'),
('wms_goods', 'rk_time', 'DATETIME', 'N'),
('wms_goods', 'create_time', 'DATETIME', 'N'),
('wms_goods', 'update_time', 'DATETIME', 'N'),
('wms_goods_count', 'id', 'VARCHAR', 'Y'),
('wms_goods_count', 'org_code', 'VARCHAR', 'N'),
('wms_goods_count', 'item_code', 'VARCHAR', 'N'),
('wms_goods_count', 'stock_num', 'DECIMAL', 'N'),
('wms_goods_count', 'available_num', 'DECIMAL', 'N'),
('wms_goods_count', 'locked_num', 'DECIMAL', 'N'),
('wms_goods_count', 'safety_num', 'DECIMAL', 'N'),
('wms_goods_count', 'reuse_num', 'DECIMAL', 'N'),
('wms_jh', 'id', 'VARCHAR', 'Y'),
('wms_jh', 'org_code', 'VARCHAR', 'N'),
('wms_jh', 'sources', 'VARCHAR', 'N'),
('wms_jh_goods', 'id', 'VARCHAR', 'Y'),
('wms_jh_goods', 'jh_id', 'VARCHAR', 'N'),
('wms_jh_goods', 'item_code', 'VARCHAR', 'N'),
('wms_jh_goods', 'req_num', 'DECIMAL', 'N'),
('wms_jh_goods', 'ck_num', 'DECIMAL', 'N'),
('wms_jh_goods', 'qg_num', 'DECIMAL', 'N'),
('wms_jh_goods', 'sort_no', 'INT', 'N');

insert ignore into ac_table_ref (table_id, pk_field, fk_table, fk_field) values
('wms_jh', 'id', 'wms_jh_goods', 'jh_id'),
('wms_inbound_order', 'id', 'wms_inbound_order_goods', 'rk_id'),
('wms_outbound', 'id', 'wms_outbound_goods', 'ck_id');
