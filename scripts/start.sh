#!/usr/bin/env bash
# Starts the app as Android would, under Robolectric: Prosody and the backend replacement first,
# then the launcher (src/test/java/com/solvora/Launcher.java) prints each screen and its text.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile
bash scripts/servers.sh start
trap 'bash scripts/servers.sh stop' EXIT
mvn -B -q surefire:test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
