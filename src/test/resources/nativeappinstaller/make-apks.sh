#!/usr/bin/env bash
# Documentation only: makes the committed test data of NativeAppInstallerTest (CI does not run it).
# Needs Debian's aapt, android-framework-res, zipalign, apksigner and a JDK's keytool.
#   a.der, b.der     the certificates of two EC keys, A and B
#   a2.apk           com.galsaria.app, versionCode 2, signed with A
#   b3.apk           com.galsaria.app, versionCode 3, signed with B
#   other2.apk       com.galsaria.other, versionCode 2, signed with A
#   rotated3.apk     com.galsaria.app, versionCode 3, signed with B, whose lineage rotates from A
# Each APK holds a manifest only, signed with APK Signature Scheme v2 (rotated3.apk with v3).
set -euo pipefail
cd "$(dirname "$0")"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
for key in a b; do
  keytool -genkeypair -keystore "$work/$key.jks" -storepass password -keypass password -alias "$key" \
    -keyalg EC -groupname secp256r1 -validity 36500 -dname "CN=Test key ${key^^}" >/dev/null 2>&1
  keytool -exportcert -keystore "$work/$key.jks" -storepass password -alias "$key" -file "$key.der" >/dev/null 2>&1
done
apk() { # name package versionCode key [apksigner options]
  mkdir -p "$work/$1"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s"><uses-sdk android:minSdkVersion="24"/><application/></manifest>\n' "$2" "$3" >"$work/$1/AndroidManifest.xml"
  aapt package -f -M "$work/$1/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$work/$1.unaligned"
  zipalign -f 4 "$work/$1.unaligned" "$work/$1.aligned"
  apksigner sign --ks "$work/$4.jks" --ks-pass pass:password --v1-signing-enabled false --v2-signing-enabled true \
    --v3-signing-enabled false "${@:5}" --out "$1.apk" "$work/$1.aligned"
  rm -f "$1.apk.idsig"
}
apk a2 com.galsaria.app 2 a
apk b3 com.galsaria.app 3 b
apk other2 com.galsaria.other 2 a
apksigner rotate --out "$work/lineage" --old-signer --ks "$work/a.jks" --ks-pass pass:password \
  --new-signer --ks "$work/b.jks" --ks-pass pass:password
apk rotated3 com.galsaria.app 3 a --v3-signing-enabled true --next-signer --ks "$work/b.jks" --ks-pass pass:password \
  --lineage "$work/lineage"
