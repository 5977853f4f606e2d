#!/bin/bash
# Called by maven-antrun-plugin in generate-sources with one argument: the ':'-separated paths of all resolved AARs.
# 1) classes.jar (+ libs/*.jar) of each AAR -> target/classes (androidx.test ones, which only Robolectric uses -> target/test-classes)
# 2) aapt v1: R.java for the app and every library package -> target/generated-sources/r, compiled resources -> target/resources.ap_
# 3) com/android/tools/test_config.properties so Robolectric (binary resources mode) finds that .ap_
set -euo pipefail
T=$PWD/target
pkg() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
rm -rf "$T/aars"; mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
S=(); P=(); i=0
IFS=: read -ra AARS <<< "$1"
for a in "${AARS[@]}"; do
  d=$T/aars/$((i++)); unzip -qo "$a" -d "$d"
  dest=$T/classes; [[ $a == */androidx/test/* ]] && dest=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
  if [[ $dest == "$T/classes" && -d $d/res ]]; then S+=(-S "$d/res"); P+=("$(pkg "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${P[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
