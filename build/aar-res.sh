#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. explodes each AAR that Maven copied to target/aar (app) and target/aar-test (test only),
#     and unpacks its classes into target/classes or target/test-classes;
#  2. runs Debian's aapt over src/main/res and the AARs' res, writing R.java for the app and
#     each AAR package, and packing the resources into target/resources.ap_;
#  3. writes the test config through which Robolectric finds the manifest and the resources.
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")/.."

explode() { # aar-dir classes-dir
  local name
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -d "$1/$name" ] || unzip -q -o "$aar" -d "$1/$name"
    for jar in "$1/$name"/classes.jar "$1/$name"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
explode "$target/aar" "$target/classes"
# Test-only AARs (Robolectric's own) that the app does not use.
for aar in "$target"/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  if [ -e "$target/aar/$(basename "$aar")" ]; then rm "$aar"; fi
done
explode "$target/aar-test" "$target/test-classes"

res_args=()
packages=()
for dir in "$target"/aar/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -I "$framework" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=personal.jhjeong.app.batterylite
EOF
