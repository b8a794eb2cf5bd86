#!/usr/bin/env bash
# Made once, and committed: the stand-ins' self-signed key and certificate. The same PKCS12 file is
# the HTTPS and gRPC stand-ins' key store, the test JVM's trust store (javax.net.ssl.trustStore)
# and, under the name google-api-client loads from the classpath, the bundle that
# GoogleNetHttpTransport.newTrustedTransport trusts. Its password must be notasecret.
set -euo pipefail
cd "$(dirname "$0")/resources/com/google/api/client/googleapis"
rm -f google.p12
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 36500 \
    -dname "CN=stand-in" -storetype PKCS12 -keystore google.p12 -storepass notasecret \
    -ext "SAN=dns:oauth2.googleapis.com,dns:gmail.googleapis.com,dns:login.microsoftonline.com,dns:graph.microsoft.com,dns:secretmanager.googleapis.com"
