#!/bin/bash
# Part of the wallhaven.cc stand-in: makes its certificate for wallhaven.cc (only when absent, so a
# running stand-in and a later build agree), the trust store the app's JVM reads, and the hosts
# file that sends wallhaven.cc to this machine.
set -euo pipefail
dir=$1
mkdir -p "$dir"
echo "$2 wallhaven.cc" > "$dir/hosts"
[ -f "$dir/truststore.p12" ] && exit 0
rm -f "$dir/wallhaven.p12" "$dir/wallhaven.crt"
keytool -genkeypair -alias wallhaven -keyalg RSA -keysize 2048 -validity 3650 -dname CN=wallhaven.cc \
    -ext SAN=dns:wallhaven.cc -storetype PKCS12 -keystore "$dir/wallhaven.p12" -storepass changeit
keytool -exportcert -alias wallhaven -keystore "$dir/wallhaven.p12" -storepass changeit -file "$dir/wallhaven.crt"
keytool -importcert -noprompt -alias wallhaven -file "$dir/wallhaven.crt" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit
