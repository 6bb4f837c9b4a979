#!/usr/bin/env bash
# Starts or stops Prosody with the project's own config (scripts/prosody.cfg.lua) on 127.0.0.1:5222.
# Usage: prosody.sh start|stop [folder]   (folder for data, pid file and log; default target/prosody)
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
dir=${2:-$base/target/prosody}
mkdir -p "$dir/data"
export SOLVORA_PROSODY_DIR=$(cd "$dir" && pwd)
pidfile="$SOLVORA_PROSODY_DIR/prosody.pid"
case "${1:-}" in
start)
    # Debian's package starts its own Prosody service on the same port: stop it first.
    service prosody stop > /dev/null 2>&1 || true
    prosody --config "$base/scripts/prosody.cfg.lua" > "$SOLVORA_PROSODY_DIR/prosody.out" 2>&1 &
    pid=$!
    echo $pid > "$pidfile.launcher"
    for _ in $(seq 1 100); do
        (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
        kill -0 $pid 2>/dev/null || break
        sleep 0.2
    done
    echo "prosody did not start" >&2
    cat "$SOLVORA_PROSODY_DIR/prosody.out" "$SOLVORA_PROSODY_DIR/prosody.log" >&2 2>/dev/null || true
    exit 1
    ;;
stop)
    pid=$(cat "$pidfile.launcher" 2>/dev/null || cat "$pidfile" 2>/dev/null || true)
    if [ -n "$pid" ] && kill "$pid" 2>/dev/null; then
        for _ in $(seq 1 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
    fi
    rm -f "$pidfile.launcher"
    ;;
*)
    echo "usage: $0 start|stop [folder]" >&2; exit 2
    ;;
esac
