#!/usr/bin/env bash
# Maven's generate-sources step: brings Capacitor from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aars, and compiles the app's, Capacitor's and the
# AARs' resources with Debian's aapt into target/resources.apk and the R classes of the libraries.
# They link against android-all 14: Debian's framework-res.apk (API 29) lacks attributes that
# androidx core and core-splashscreen use (android:lStar, android:windowSplashScreen*).
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for kind in main test; do
  [ "$kind" = main ] && classes=$t/classes || classes=$t/test-classes
  mkdir -p "$classes"
  for aar in "$t"/aars/$kind/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$kind" = main ] || continue
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ]; then
      # aapt 1 does not know aapt 2's short form of an id.
      find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
      res+=(-S "$dir/res")
    fi
  done
done
mkdir -p "$t/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
  -I "$t"/android-all/*.jar --custom-package com.getcapacitor.android \
  --extra-packages "$packages" -J "$t/generated-sources/aapt" -F "$t/resources.apk"
