#!/usr/bin/env bash
# Builds what the stand-ins need at test time, into target/: the TonePrintJNI library, and a
# self-signed certificate for the local S3 and Cognito stand-in with a trust store that holds it.
# $1 is the home of the JDK that runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" stubs/jni/TonePrintJNI.c -o target/libTonePrintJNI.so -lm
if [ ! -f target/truststore.p12 ]; then
  rm -f target/standin.p12 target/standin.cer
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=s3.amazonaws.com" \
    -ext "SAN=dns:cognito-identity.us-east-1.amazonaws.com,dns:s3.amazonaws.com,dns:performvapp.s3.amazonaws.com" \
    -keystore target/standin.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias standin -keystore target/standin.p12 -storetype PKCS12 -storepass changeit -file target/standin.cer
  keytool -importcert -noprompt -alias standin -file target/standin.cer -keystore target/truststore.p12 -storetype PKCS12 -storepass changeit
fi
