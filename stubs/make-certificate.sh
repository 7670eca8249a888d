#!/usr/bin/env bash
# Makes the stand-in certificate of the HTTPS stub servers (stubs/servers/StubServers) with keytool:
# a PKCS12 key store at $1 (password $2) holding the key, and the same certificate as a trusted
# entry, so that the JVM can use it as its trust store too. Its names are those of stubs/hosts.
# Made again only when stubs/hosts is newer. No key file is kept in the sources.
set -e
P=$1
PASS=$2
[ "$P" -nt "$(dirname "$0")/hosts" ] && exit 0
mkdir -p "$(dirname "$P")"
rm -f "$P.tmp" "$P.crt"
SAN=$(grep -v '^#' "$(dirname "$0")/hosts" | cut -d' ' -f2- | tr ' ' '\n' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -keystore "$P.tmp" -storetype PKCS12 -storepass "$PASS" -alias stubs -keyalg RSA -keysize 2048 \
	-validity 3650 -dname CN=stub-servers -ext "SAN=$SAN" >/dev/null 2>&1
keytool -exportcert -keystore "$P.tmp" -storepass "$PASS" -alias stubs -file "$P.crt" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$P.tmp" -storetype PKCS12 -storepass "$PASS" -alias stubs-trusted -file "$P.crt" >/dev/null 2>&1
rm -f "$P.crt"
mv "$P.tmp" "$P"
