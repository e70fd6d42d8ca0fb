#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages if it is missing, starts it and creates the
# service's database iot_log (user postgres, password postgres, as application.properties says).
set -euo pipefail
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start
su postgres -c "psql -q -c \"alter user postgres password 'postgres'\""
su postgres -c "psql -tAc \"select 1 from pg_database where datname = 'iot_log'\"" | grep -q 1 \
    || su postgres -c "createdb iot_log"
