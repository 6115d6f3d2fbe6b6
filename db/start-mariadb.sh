#!/usr/bin/env bash
# Installs (if missing) and starts MariaDB on localhost:3306 with db/mariadb.cnf, then creates the
# user canteen/canteen and loads a fresh schema into the databases:
#   canteen, canteen_test          <- db/schema.sql
# Usage: bash db/start-mariadb.sh            (run as root)
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
cp db/mariadb.cnf /etc/mysql/mariadb.conf.d/90-canteen.cnf
if ! mysqladmin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -e "CREATE USER IF NOT EXISTS 'canteen'@'localhost' IDENTIFIED BY 'canteen';
          CREATE USER IF NOT EXISTS 'canteen'@'127.0.0.1' IDENTIFIED BY 'canteen';"
load() {
    mysql -e "DROP DATABASE IF EXISTS $1; CREATE DATABASE $1 CHARACTER SET utf8mb4;
              GRANT ALL ON $1.* TO 'canteen'@'localhost'; GRANT ALL ON $1.* TO 'canteen'@'127.0.0.1';"
    mysql "$1" < "$2"
}
for db in canteen canteen_test; do load "$db" db/schema.sql; done
echo "MariaDB is up: databases $(mysql -N -e 'SHOW DATABASES' | tr '\n' ' ')"
