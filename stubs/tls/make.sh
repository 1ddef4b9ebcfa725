#!/bin/sh
# Stand-in use only: makes the one self-signed certificate (stand-in.cert.pem, stand-in.key.pem) that the
# stand-ins under stubs/ present for the fixed outside hosts the app's code names, and the trust store
# (truststore.p12, password changeit) that a run's JVM trusts it by. Needs openssl and the JDK's keytool.
set -e
cd "$(dirname "$0")"
HOSTS="www.zotero.org api.zotero.org services.myendnoteweb.com www.refworks.com analytics.vendor.example staging-analytics.vendor.example reports.example updates.example assets.covers.example assets.publisher.example"
openssl req -x509 -newkey rsa:2048 -nodes -days 36500 -subj "/CN=Stand-in servers" \
  -addext "subjectAltName=$(echo $HOSTS | sed 's/\([^ ]*\)/DNS:\1/g; s/ /,/g')" -keyout stand-in.key.pem -out stand-in.cert.pem
rm -f truststore.p12
keytool -importcert -noprompt -alias stand-ins -file stand-in.cert.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit
