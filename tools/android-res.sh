#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar: their classes go into target/classes, their
# resources beside the app's; then Debian's aapt makes R and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools $T/test-aar/classes
pkgs=(); resargs=()
for aar in $T/aar/*.aar; do
  dir=$T/aar-res/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d $T/classes
    # aapt (v1) reads neither the -v31 qualifier nor aapt2's short <id name="x"/> form.
    rm -rf "$dir"/res/*-v31
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
for aar in $T/test-aar/*.aar; do
  [ -f $T/test-aar/classes/.done ] || { unzip -q -o "$aar" classes.jar -d $T/test-aar && unzip -q -o $T/test-aar/classes.jar -d $T/test-aar/classes && touch $T/test-aar/classes/.done; }
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=uk.valledor.nomify
PROPS
