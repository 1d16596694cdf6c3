-- Stand-in for the data farm server, which can't be had here: the tables and columns that the data
-- farm jobs read, in the database datafarm on the local MariaDB server, with no rows. The setup
-- script loads it.
create table if not exists ered_rank (rank varchar(32), rank_name varchar(255));
create table if not exists ered_person (pennkey varchar(32), org_code varchar(32), rank varchar(32), pennkey_active_code char(1));
create table if not exists resources (resid int, title varchar(1000), datecreated datetime, datemodified datetime);
create table if not exists ursmap_archive_2011 (resid int, sessionid varchar(64), timestamp datetime, domain varchar(255));
