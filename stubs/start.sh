#!/usr/bin/env bash
# Builds the plug-in and the stand-ins, starts the licence-server stand-in on LICENSE_PORT (8443)
# and the Bukkit host stand-in in run/ with the plug-in in run/plugins/. Type "stop" to end.
set -eu
cd "$(dirname "$0")/.."
mvn -q -B -f stubs/pom.xml install dependency:build-classpath -Dmdep.outputFile=target/classpath
mvn -q -B package
mkdir -p run/plugins
cp target/LtLoader.jar run/plugins/
classpath="$PWD/stubs/target/classes:$(cat stubs/target/classpath)"
java -cp "$classpath" stubs.LicenseServer "${LICENSE_PORT:-8443}" run/licence.p12 &
trap 'kill $!' EXIT
sleep 2
cd run
java -Djavax.net.ssl.trustStore=licence.p12 -Djavax.net.ssl.trustStorePassword=changeit -cp "$classpath" stubs.Server plugins
