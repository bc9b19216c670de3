#!/bin/sh
# Makes, once, the key pair and certificate that the HTTPS stand-in (stubs/java/com/meldebex/stubs/
# Accounts.java) shows for auth.openai.com, api.openai.com, github.com and api.github.com, in
# DIR/server.p12, and a trust store holding that certificate, DIR/trust.p12 (password changeit).
# With "start" it then runs the stand-in on 127.0.0.1:443 (after mvn package).
# Usage: sh stubs/https-setup.sh DIR [start]
set -e
dir=${1:?usage: https-setup.sh DIR [start]}
if [ ! -f "$dir/trust.p12" ]; then
  mkdir -p "$dir" && rm -f "$dir/server.p12" "$dir/server.crt" "$dir/trust.part"
  keytool -genkeypair -keystore "$dir/server.p12" -storepass changeit -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=auth.openai.com -ext SAN=dns:auth.openai.com,dns:api.openai.com,dns:github.com,dns:api.github.com
  keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias server -file "$dir/server.crt"
  keytool -importcert -noprompt -keystore "$dir/trust.part" -storepass changeit -alias server -file "$dir/server.crt"
  mv "$dir/trust.part" "$dir/trust.p12"
fi
root=$(dirname "$0")/..
[ "$2" != start ] || exec java -cp "$root/target/test-classes:$root/target/lib/*" com.meldebex.stubs.Accounts "$dir/server.p12"
