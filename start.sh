#!/usr/bin/env bash
# The start: the API stand-in (stubs/ApiStandIn.java) on https://localhost:18443, then the app in
# its host (com.ixratra.app.AppStart under Robolectric); the stand-in stops after.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci
mvn -q test-compile
java stubs/ApiStandIn.java 18443 stubs/ga.json target/stand-in &
stand_in=$!
trap 'kill $stand_in' EXIT
for _ in $(seq 50); do [ -f target/stand-in/trust.p12 ] && sleep 1 && break; sleep 0.2; done
mvn -q exec:exec
