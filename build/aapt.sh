#!/usr/bin/env bash
# Compiles src/main/res with the unpacked AARs' res into the resource table Robolectric reads.
# Usage: aapt.sh AAR_DIR R_DIR RESOURCE_APK
set -euo pipefail
aar_dir=$1 r_dir=$2 apk=$3
root=$(cd "$(dirname "$0")/.." && pwd)
args=() packages=()
for aar in "$aar_dir"/*/; do
  [ -d "$aar/res" ] || continue
  args+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
rm -rf "$r_dir" && mkdir -p "$r_dir"
pinned=$(dirname "$apk")/public-res
rm -rf "$pinned" && python3 "$root/build/public_xml.py" "$root/src/main/res" "$pinned/values" \
  "$root/src/main/java/com/dorvotro/R.java" "$root/src/main/java/com/evmetor/sdk/R.java"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" -S "$pinned" "${args[@]}" --extra-packages "$extra" -J "$r_dir" -F "$apk"
# the app's own R is src/main/java/com/dorvotro/R.java, with the ids public.xml pins
rm -rf "$r_dir/com/dorvotro"
