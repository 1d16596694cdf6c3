#!/usr/bin/env bash
# Installs Debian's MariaDB server when it is missing and starts it, creates the repository database
# metridoc, the data farm stand-in datafarm and their user metridoc, and loads the schema files.
# Running it twice is harmless.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb <<'SQL'
create database if not exists metridoc;
create database if not exists datafarm;
create user if not exists 'metridoc'@'localhost' identified by 'metridoc';
grant all on metridoc.* to 'metridoc'@'localhost';
grant all on datafarm.* to 'metridoc'@'localhost';
SQL
mariadb metridoc < src/main/resources/liquibase/ezproxy.changelog-master.sql
mariadb metridoc < src/main/resources/schema.sql
mariadb datafarm < stubs/datafarm.sql
