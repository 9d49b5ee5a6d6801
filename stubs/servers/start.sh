#!/bin/bash
# Local stand-ins for the app's servers, on 127.0.0.1 only: Prosody (XMPP, config prosody.cfg.lua),
# s3rver (media, S3 API; media.js) and the REST API (stubs/java/stubs/rest/RestServer.java, run from the
# build's target/classes). Needs: apt-get install -y prosody lua-sec openssl npm
# (+ a JDK), `npm ci` in this folder, and the Maven build.
#   start.sh [RUN_DIR]        start all three (default RUN_DIR: <project>/target/servers)
#   start.sh stop [RUN_DIR]   stop them by their saved pids
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
if [ "$1" = stop ]; then STOP=1; shift; fi
RUN=${1:-$HERE/../../target/servers}
mkdir -p "$RUN"; RUN=$(cd "$RUN" && pwd)
BUCKET=pqchat-media; S3_PORT=15569; REST_PORT=15443

if [ -n "$STOP" ]; then
  for name in prosody s3rver rest; do
    pid=$(cat "$RUN/$name.pid" 2>/dev/null || true)
    if [ -n "$pid" ] && kill "$pid" 2>/dev/null; then
      i=0; while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.2; i=$((i+1)); done
      echo "stopped $name ($pid)"
    fi
    rm -f "$RUN/$name.pid"
  done
  exit 0
fi

wait_port() { # name port pid
  i=0
  until (echo > "/dev/tcp/127.0.0.1/$2") 2>/dev/null; do
    kill -0 "$3" 2>/dev/null || { echo "$1 exited; see $RUN/$1.*" >&2; exit 1; }
    i=$((i+1)); [ $i -lt 100 ] || { echo "$1 not listening on $2; see $RUN/$1.*" >&2; exit 1; }
    sleep 0.2
  done
}

for name in prosody s3rver rest; do
  if kill -0 "$(cat "$RUN/$name.pid" 2>/dev/null)" 2>/dev/null; then echo "$name already runs; $0 stop $RUN" >&2; exit 1; fi
done
mkdir -p "$RUN/certs" "$RUN/data" "$RUN/s3"
if [ ! -f "$RUN/certs/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost,DNS:conference.localhost,IP:127.0.0.1 \
    -keyout "$RUN/certs/localhost.key" -out "$RUN/certs/localhost.crt" 2>/dev/null
  keytool -importcert -noprompt -alias localhost -file "$RUN/certs/localhost.crt" \
    -keystore "$RUN/certs/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1 \
    || { echo "keytool failed" >&2; exit 1; }
fi
sed -e "s|@RUN@|$RUN|g" -e "s|@HERE@|$HERE|g" "$HERE/prosody.cfg.lua" > "$RUN/prosody.cfg.lua"

prosody -F --config "$RUN/prosody.cfg.lua" > "$RUN/prosody.out" 2>&1 &
echo $! > "$RUN/prosody.pid"
wait_port prosody 15223 $!; wait_port prosody 15222 $!; wait_port prosody 15280 $!
node "$HERE/media.js" "$RUN/s3" $S3_PORT $BUCKET > "$RUN/s3rver.log" 2>&1 &
echo $! > "$RUN/s3rver.pid"
wait_port s3rver $S3_PORT $!
java -cp "$HERE/../../target/classes" stubs.rest.RestServer "$RUN" > "$RUN/rest.log" 2>&1 &
echo $! > "$RUN/rest.pid"
wait_port rest $REST_PORT $!

cat <<INFO
prosody (pid $(cat "$RUN/prosody.pid")): xmpp domain localhost, muc conference.localhost,
  127.0.0.1:15223 direct TLS, 127.0.0.1:15222 STARTTLS, http://127.0.0.1:15280/srd_push (srd stanzas)
  accounts: prosodyctl --config $RUN/prosody.cfg.lua register USER localhost PASSWORD
s3rver (pid $(cat "$RUN/s3rver.pid")): http://127.0.0.1:$S3_PORT bucket $BUCKET, keys S3RVER/S3RVER
rest (pid $(cat "$RUN/rest.pid")): https://localhost:$REST_PORT/api/v3/, state in $RUN/rest,
  activation codes (SMS from +15555550100) in $RUN/rest/sms.log
truststore: $RUN/certs/truststore.p12 (PKCS12, password changeit)
INFO
