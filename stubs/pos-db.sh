#!/usr/bin/env bash
# Stand-in for the POS database: starts MariaDB on this machine (if it is not running) and loads stubs/pos.sql.
# The POS database is then jdbc:mariadb://localhost:3306/pos, user pos, password pos.
set -e
cd "$(dirname "$0")"
if ! mysqladmin ping --silent > /dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mysqld_safe > /dev/null 2>&1 &)
    for i in $(seq 60); do
        mysqladmin ping --silent > /dev/null 2>&1 && break
        sleep 1
    done
fi
mysql -uroot < pos.sql
