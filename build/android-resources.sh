#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): unpacks the AARs that copy-dependencies left in
# target/aar, puts their classes on the class paths and compiles src/main/res with Debian's aapt
# into the R classes and the resource apk that Robolectric reads.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2

unpack() { # folder of AARs, class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=$aar.x
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
    done
  done
  rm -rf "$2/META-INF"
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

support=$target/aar/main/com.android.support
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res -S "$support.appcompat-v7-28.0.0.aar.x/res" \
  -S "$support.coordinatorlayout-28.0.0.aar.x/res" -S "$support.support-compat-28.0.0.aar.x/res" \
  -J "$target/generated-sources/r" --custom-package com.seldarex.kkdrj \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -F "$target/resources.ap_"
