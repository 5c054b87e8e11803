#!/usr/bin/env bash
# Run by Maven before the tests (and the start): compiles the server stand-in (stubs/server) and runs
# it on the given port until Maven ends. The app's JVM reaches it through http.proxyHost/proxyPort.
set -euo pipefail
cd "$(dirname "$0")/.."
port=$1
ls stubs/server/*.java >/dev/null 2>&1 || exit 0
mkdir -p target/server/classes
javac -d target/server/classes -cp target/server/json.jar stubs/server/*.java
exec java -cp target/server/classes:target/server/json.jar Server "$port" stubs/server
