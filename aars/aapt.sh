#!/usr/bin/env bash
# Makes R (for the module's package and every AAR package) and the resource apk with Debian's aapt 1, and
# writes Robolectric's test_config.properties so that tests read those resources.
# Usage: aapt.sh <module dir> <package> [extra res dir ...]
set -euo pipefail
module=$(cd "$1" && pwd); package=$2; shift 2
aars=$(cd "$(dirname "$0")/target" && pwd)
target="$module/target"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=(-S "$module/src/main/res")
for res in "$@"; do args+=(-S "$res"); done
for res in "$aars"/aar/*/res; do [ -n "$(ls -A "$res")" ] && args+=(-S "$res"); done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$module/src/main/AndroidManifest.xml" \
  "${args[@]}" --extra-packages "$(cat "$aars/aar-packages.txt")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$module/src/main/AndroidManifest.xml
android_custom_package=$package
PROPS
