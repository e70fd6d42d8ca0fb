create table if not exists rb_cha_spec_val (CHA_SPEC_VAL_ID bigint primary key, CHA_SPEC_ID bigint, VALUE varchar(64), DISPLAY_VALUE varchar(128), SEQ int);
create table if not exists res_terminal (RES_STATE bigint, SPEC_ID bigint, CREATE_DATE timestamp, DATA_STATUS varchar(2));
create table if not exists cb_spec (SPEC_ID bigint primary key, SPEC_NAME varchar(128), DATA_STATUS varchar(2), DONE_DATE timestamp, CREATE_DATE timestamp);
create table if not exists res_resource_spec (SPEC_ID bigint, PRODUCT_STATUS varchar(2), IS_TEMPLATE int, PHYSICAL_PROTOCOL bigint, DATA_EXCHANGE_PROTOCAL bigint, ENCRYPTION bigint);
create table if not exists RES_TERMINAL_COMMAND (RESOURCE_SPEC_ID bigint, RESOURCE_NAME varchar(128), COMMAND_STATUS int);
create table if not exists cb_warn (LEVEL varchar(64));
create table if not exists operation_logs (ID bigserial primary key, TIME timestamp, STATE varchar(32), OPERATOR varchar(64), OPERATE varchar(128), MSG_JSON text);
create table if not exists application_logs (ID bigserial primary key, TIME timestamp, SERVER varchar(128), LEVEL varchar(16), MESSAGE text);
create or replace function nvl(anycompatible, anycompatible) returns anycompatible as 'select coalesce($1, $2)' language sql;
