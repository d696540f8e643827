#!/usr/bin/env bash
# Puts the unpacked AARs' classes into this module's output and makes their res/ folders readable for
# Debian's aapt 1 (the four mechanical edits in the build notes). Writes the AARs' packages to
# target/aar-packages.txt, colon-separated, for aapt's --extra-packages.
set -euo pipefail
target=$1
mkdir -p "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$target/aar/$name"; mkdir -p "$target/aar/$name"; unzip -qo "$aar" -d "$target/aar/$name"
done
packages=()
for dir in "$target"/aar/*/; do
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'; fi
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$target/classes" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    if [[ "$dir" == */constraintlayout/ ]]; then
      sed -i -E 's#(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g; s#(<attr) format="[^"]*"([^>]*name="android:)#\1\2#g' "$dir/res/values/values.xml"
    fi
    if [[ "$dir" == */core/ ]]; then
      sed -i 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' "$dir/res/values/values.xml"
    fi
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then packages+=("$pkg"); fi
done
(IFS=:; echo "${packages[*]}") > "$target/aar-packages.txt"
