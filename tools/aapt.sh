#!/bin/bash
# Links src/main/res with the resources of the unzipped AARs: writes R.java (app and library
# packages) to <target>/generated-sources/r and the resource table to <target>/resources.ap_.
set -e
target="$1"
cd "$(dirname "$0")/.."
mkdir -p "$target/generated-sources/r"
args=()
packages=()
for aar in "$target"/aars/*/; do
    [ "$aar" = "$target/aars/test-monitor/" ] && continue
    [ -d "$aar/res" ] && args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
