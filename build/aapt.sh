#!/usr/bin/env bash
# Packages the app's resources with the AARs' resources (Debian's aapt), writes R.java for the app,
# the BLE module and each AAR package, and the resource package Robolectric loads.
# $1 = the build directory (target).
set -eu
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars="$target/aars/main"
bash "$base/build/unzip-aars.sh" "$aars" "$target/classes"

res=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && res+=(-A "$base/src/main/assets")
pkgs=(com.jalroto.amsu_lib_ble2)
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
