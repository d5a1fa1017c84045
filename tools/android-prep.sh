#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR into target/aars/ (main) and target/test-aars/ (test only).
#  1. puts each AAR's classes.jar (and libs/*.jar) into target/classes (test AARs: target/test-classes)
#  2. runs Debian's aapt once over app res + Capacitor res + every AAR's res:
#     R.java for the app package and for every AAR package, and a binary resource apk
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
target=${1:?target dir}
capdir=${2:?capacitor src/main dir}
base=$(cd "$(dirname "$0")/.." && pwd)
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# 0. maven-dependency-plugin copied the .aar files (it cannot unpack type aar); unzip each once
for a in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
done
# aapt2-only syntax that Debian's aapt (aapt1) rejects: <id name="x"/> -> <item type="id" name="x"/>
# android:lStar (API 31) is not in Debian's framework-res (API 29): declare a local attr android_lStar
# instead, so R.styleable.ColorStateListItem_android_lStar, which core's classes use, still exists
{ grep -rl '<attr name="android:lStar"/>' "$target"/aars/*/res 2>/dev/null || true; } | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#'
{ grep -rlE '<id name=' "$target"/aars/*/res 2>/dev/null || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# 1. classes
unjar() { # dest aar-dir
  local dest=$1 d=$2
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  return 0
}
for d in "$target"/aars/*/; do unjar "$target/classes" "$d"; done
for d in "$target"/test-aars/*/; do [ -d "$d" ] && unjar "$target/test-classes" "$d"; done

# 2. resources: app first (highest priority), then Capacitor, then the AARs
res_args=(-S "$base/src/main/res" -S "$capdir/res")
# tax_consent's id holders use an unqualified R: that package gets its own R too
pkgs=(com.getcapacitor.android dk.solnetra.relationsbank.tax_consent)
for d in "$target"/aars/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

# assets: app's own plus Capacitor's native-bridge.js, merged into one folder
rm -rf "$target/merged-assets" && mkdir -p "$target/merged-assets"
cp -r "$capdir/assets/." "$target/merged-assets/"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/merged-assets/"

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  -A "$target/merged-assets" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"

# 3. Robolectric: where the manifest, the resource apk and the assets are
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/merged-assets
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
EOF
echo "android-prep: $(ls -d "$target"/aars/*/ | wc -l) AARs, R for ${#pkgs[@]} packages, $(du -k "$target/resources.ap_" | cut -f1) KB resource apk"
