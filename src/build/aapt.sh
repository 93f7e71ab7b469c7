#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into target/classes or target/test-classes), builds R
# for the app and every library package with Debian's aapt, packs the resources and assets, and
# writes Robolectric's test_config.properties. $1 is Maven's target folder.
set -euo pipefail
t=$1
for kind in main test; do
  for a in "$t/aar-$kind"/*.aar; do
    [ -e "$a" ] || continue
    d="$t/aar/$kind/$(basename "$a" .aar)"
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
  done
done
unjar() { # $1 destination, then the AAR folders in order
  local dest=$1; shift; mkdir -p "$dest"
  for d in "$@"; do
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && { unzip -qo "$j" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
  done; return 0
}
# androidx first, support after, so the support copies of the shared classes win
unjar "$t/classes" $(ls -d "$t"/aar/main/androidx.* 2>/dev/null) $(ls -d "$t"/aar/main/* | grep -v '/androidx\.')
unjar "$t/test-classes" $(ls -d "$t"/aar/test/* 2>/dev/null)
pkgs=$(for m in "$t"/aar/main/*/AndroidManifest.xml; do
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1; done | sort -u | paste -sd: -)
res=()
for r in $(ls -d "$t"/aar/main/*/res | sort); do
  case "$r" in */androidx.core.core-*|*/androidx.coordinatorlayout.*) continue ;; esac
  res+=(-S "$r")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$pkgs" -S src/main/res "${res[@]}" -A src/main/assets -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.mivevex.trackfast
EOT
