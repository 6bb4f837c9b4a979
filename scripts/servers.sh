#!/usr/bin/env bash
# Starts or stops what the app talks to on this machine: Prosody with the project's own config,
# and the backend replacement from stubs/ (built into target/classes by Maven).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
pidfile="$base/target/backend.pid"
case "${1:-}" in
start)
    bash "$base/scripts/prosody.sh" start
    java -cp "$base/target/classes" -Dbackend.data="$base/stubs/backend" backend.SolvoraBackend \
        > "$base/target/backend.log" 2>&1 &
    echo $! > "$pidfile"
    for _ in $(seq 1 50); do
        (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && exit 0
        sleep 0.2
    done
    echo "backend did not start" >&2; cat "$base/target/backend.log" >&2; exit 1
    ;;
stop)
    [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null || true
    rm -f "$pidfile"
    bash "$base/scripts/prosody.sh" stop
    ;;
*)
    echo "usage: $0 start|stop" >&2; exit 2
    ;;
esac
