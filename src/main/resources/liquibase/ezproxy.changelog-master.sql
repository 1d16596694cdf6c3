--liquibase formatted sql

-- The loaders' staging table and error table. The setup script loads this file as plain SQL too.

--changeset metridoc:1
create table if not exists ezproxy_log (
    ez_key int auto_increment primary key,
    patron_ip varchar(32),
    city varchar(32),
    state varchar(2),
    country varchar(32),
    patron_id varchar(32),
    proxy_time varchar(32),
    http_method varchar(12),
    url varchar(2000),
    response_code int,
    response_size int,
    ref_url varchar(2000),
    agent varchar(1024),
    ezproxy_id varchar(32),
    cookies text,
    source_file varchar(32),
    line_num int
);

--changeset metridoc:2
create table if not exists ez_loading_errors (
    error_id int auto_increment primary key,
    error_message text,
    exchange text,
    source_file varchar(32),
    line_num int,
    stack_trace text
);
