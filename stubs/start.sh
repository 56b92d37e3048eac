#!/usr/bin/env bash
# Starts posApps as the POS would: the POS database (MariaDB), the posApps cloud and PaymentSense terminal
# stand-ins, and the example host, with posApps settings in a scratch home folder (target/try-home).
set -e
cd "$(dirname "$0")/.."
bash stubs/pos-db.sh
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/classes:$(cat target/classpath.txt)"
CLOUD_PORT=${CLOUD_PORT:-8091}
TERMINAL_PORT=${TERMINAL_PORT:-8092}
mkdir -p target/try-home/.posapps target/outbox
SETTINGS=target/try-home/.posapps/PosApps.properties
[ -f "$SETTINGS" ] || printf 'customer-api=true\ncustomer-api-endpoint=http://localhost:%s/api/customer\n' "$CLOUD_PORT" > "$SETTINGS"
java -cp "$CP" stubs.PosAppsCloud "$CLOUD_PORT" stubs/cloud-users.properties target/outbox > target/cloud.log 2>&1 &
java -cp "$CP" stubs.PaymentSenseTerminalStandIn "$TERMINAL_PORT" TERMINAL-1 test-api-key > target/terminal.log 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -Duser.home="$PWD/target/try-home" -cp "$CP" stubs.ExampleHost
