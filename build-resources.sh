#!/usr/bin/env bash
# Android build step that Maven lacks: puts each AAR's classes on the class path (main AARs into
# target/classes, test AARs into target/test-classes), runs Debian's aapt once over the app's and
# the AARs' resources (R classes for every package, the resource APK with the assets), and writes
# the test_config.properties that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S "$base/src/main/res")
packages=games.h365.sdk

for scope in main test; do
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  mkdir -p "$out"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -d "$dir/res" ] && [ "$scope" = main ] && res_args+=(-S "$dir/res")
    [ -n "$package" ] && [ "$scope" = main ] && packages="$packages:$package"
  done
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" \
  --extra-packages "$packages"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=wh.bing.lin
EOF
