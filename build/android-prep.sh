#!/bin/bash
# Prepares the Android parts of the build (run by Maven in generate-sources):
#  1. unpacks each AAR copied by maven-dependency-plugin (target/aar-files/{main,test})
#     into target/aar/{main,test}/NAME/ and puts its classes.jar (and libs/*.jar) into
#     target/classes (main) or target/test-classes (test-only AARs);
#  2. runs Debian's aapt over src/main/res and every main AAR's res/: writes R.java for the
#     app and for each AAR package (--extra-packages) to target/generated-sources/r, and the
#     compiled resource APK target/resources.ap_ that Robolectric loads.
# usage: android-prep.sh BASEDIR BUILDDIR
set -euo pipefail
base=$(cd "$1" && pwd); target=$(mkdir -p "$2" && cd "$2" && pwd)
fw=/usr/share/android-framework-res/framework-res.apk

for scope in main test; do
  if [ $scope = main ]; then out=$target/classes; else out=$target/test-classes; fi
  mkdir -p "$out"
  rm -rf "$target/aar/$scope"; mkdir -p "$target/aar/$scope"
  for f in "$target"/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=$target/aar/$scope/$(basename "$f" .aar)
    mkdir -p "$d"; (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && (cd "$out" && jar xf "$j")
    done
  done
done
rm -rf "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"

gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
args=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aar/main/*/; do
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ] || continue
  # aapt (v1) rejects the <id name="x"/> form found in newer AARs: rewrite to <item type="id">
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  args+=(-S "$d/res")
  pkg=$(grep -oE '(^|[[:space:]])package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] || { echo "no package in $d/AndroidManifest.xml" >&2; exit 1; }
  pkgs+=("$pkg")
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
# the engine's font assets are not in the tree: the engine stand-in's (stubs/engine/assets)
[ -d "$base/stubs/engine/assets" ] && args+=(-A "$base/stubs/engine/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: ${#pkgs[@]} AAR packages with resources: $extra"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" -I "$fw" \
  -J "$gen" -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}
