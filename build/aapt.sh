#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each unpacked AAR's classes on the class path
# (target/classes, or target/test-classes for test-only AARs), runs aapt over the app's and the
# AARs' resources to make every R class and the resource apk, and writes Robolectric's test config.
set -euo pipefail
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" src/main/assets
TEST_ONLY=" androidx.test.monitor "
res_args=()
packages="nl.jalnedex.core:nl.sybelix.common:com.sybelix.trainingplans:com.google.android.gms:com.desmond.squarecamera"
for file in "$T"/aars/*.aar; do
  aar="${file%.aar}"
  name=$(basename "$aar")
  if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then rm -rf "$aar"; unzip -qo "$file" -d "$aar"; fi
  dest="$T/classes"
  [[ "$TEST_ONLY" == *" ${name%-*} "* ]] && dest="$T/test-classes"
  if [ -f "$aar/classes.jar" ] && [ "$aar/classes.jar" -nt "$aar/.unpacked" -o ! -f "$aar/.unpacked" ]; then
    unzip -qo "$aar/classes.jar" -d "$dest"
    touch "$aar/.unpacked"
  fi
  [ "$dest" = "$T/test-classes" ] && continue
  # androidx (brought by play-services) repeats the support library's resources: its R comes from theirs
  if [[ "$name" != androidx.* ]] && [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "$aar/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
rm -f "$T/resources.ap_"
status=0
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$packages" > "$T/aapt.log" 2>&1 || status=$?
grep -v -e 'nothing matches overlay' -e '^\s*$' "$T/aapt.log" >&2 || true
[ "$status" = 0 ] || { echo "aapt failed ($status)" >&2; exit 1; }
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=nl.jalnedex.projectx.events
CFG
