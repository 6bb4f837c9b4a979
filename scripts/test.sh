#!/usr/bin/env bash
# Builds the app, starts Prosody and the backend replacement, runs the tests, stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile
bash scripts/servers.sh start
trap 'bash scripts/servers.sh stop' EXIT
mvn -B test "$@"
