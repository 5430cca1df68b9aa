#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project root, after
# maven-dependency-plugin has copied the AARs to target/aars (the app's) and target/test-aars
# (Robolectric's). Maven puts no AAR on a class path, so this script:
#  1. unzips each AAR into its own folder and its classes.jar into target/classes
#     (test AARs: into target/test-classes);
#  2. runs aapt over the app's and the AARs' resources: R.java (all packages) into
#     target/generated-sources/r, the resource apk Robolectric reads into target/resources.ap_.
# Needs Debian's aapt, android-framework-res and unzip.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # unpack AAR into its folder, its classes into $2
  local aar=$1 dir=${1%.aar}
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" '*.class' -d "$2"; fi
}

res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  unpack "$aar" "$T/classes"
  dir=${aar%.aar}
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for aar in "$T"/test-aars/*.aar; do
  unpack "$aar" "$T/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
args=()
if [ -d src/main/res ]; then args+=(-S src/main/res); fi
args+=("${res[@]}")
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${args[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
