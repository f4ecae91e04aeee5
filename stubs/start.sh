#!/usr/bin/env bash
# Starts the stand-in for the regional prescription node (NCD: FacadeAGF, FacadeACGF, FacadeACGS,
# ConsultaActualizacionSW) in the background on 127.0.0.1, after making the stand-in card and test
# PKI if they are missing (stubs/setup.sh).
#
# Usage: stubs/start.sh [PORT...]     default port 8090 (config.xml: http://127.0.0.1:8090/FacadeAGF.asmx ...)
#        stubs/start.sh --stop
# Needs the Maven build (mvn -q -B -o package -DskipTests): target/classes and target/lib/*;
# NCD_CP overrides that classpath. Log: stubs/run/ncd.log, pid: stubs/run/ncd.pid.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
RUN="$ROOT/stubs/run"
PIDFILE="$RUN/ncd.pid"
mkdir -p "$RUN"

running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

if [ "${1:-}" = "--stop" ]; then
  if running; then kill "$(cat "$PIDFILE")"; echo "ncd stand-in stopped"; else echo "ncd stand-in not running"; fi
  rm -f "$PIDFILE"
  exit 0
fi

PORTS=("$@")
[ ${#PORTS[@]} -eq 0 ] && PORTS=(8090)

if running; then
  echo "ncd stand-in already running (pid $(cat "$PIDFILE")); stubs/start.sh --stop first to restart"
  exit 0
fi

bash "$ROOT/stubs/setup.sh" >/dev/null

CP="${NCD_CP:-$ROOT/target/classes:$ROOT/target/lib/*}"
if [ -z "${NCD_CP:-}" ] && [ ! -f "$ROOT/target/classes/stubs/ncd/NodoNcd.class" ]; then
  echo "start: build first: (cd $ROOT && mvn -q -B -o package -DskipTests)" >&2
  exit 1
fi

ARGS=(--p12 "$RUN/pki/sergas.p12" --pass sergas)
for p in "${PORTS[@]}"; do ARGS+=(--port "$p"); done
nohup java -cp "$CP" stubs.ncd.NodoNcd "${ARGS[@]}" >>"$RUN/ncd.log" 2>&1 </dev/null &
echo $! >"$PIDFILE"

for _ in $(seq 1 50); do   # wait until every port answers
  ok=1
  for p in "${PORTS[@]}"; do (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null || ok=0; done
  [ $ok = 1 ] && { echo "ncd stand-in listening on 127.0.0.1:${PORTS[*]} (pid $(cat "$PIDFILE"), log $RUN/ncd.log)"; exit 0; }
  running || break
  sleep 0.2
done
echo "start: ncd stand-in did not come up; see $RUN/ncd.log" >&2
tail -5 "$RUN/ncd.log" >&2 || true
exit 1
