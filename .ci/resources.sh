#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar (and target/aar-test), puts their classes on the class path,
# and links the app's resources with theirs through aapt: R sources and target/resources.ap_ for Robolectric.
set -e
target="$1"; framework="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/unpacked"
res_args=(); packages=com.zenlavik.map
for dir in aar aar-test; do
  [ -d "$target/$dir" ] || continue
  out=classes; [ "$dir" = aar-test ] && out=test-classes
  for aar in "$target/$dir"/*.aar; do
    name="$(basename "$aar" .aar)"; into="$target/unpacked/$name"
    [ -d "$into" ] && [ "$dir" = aar-test ] && continue
    rm -rf "$into"; mkdir -p "$into"; unzip -q -o "$aar" -d "$into"
    [ -f "$into/classes.jar" ] && unzip -q -o "$into/classes.jar" -d "$target/$out" -x 'META-INF/*'
    if [ "$dir" = aar ] && [ -d "$into/res" ] && [ -n "$(ls -A "$into/res")" ]; then
      res_args+=(-S "$into/res")
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$into/AndroidManifest.xml" | head -1)"
    fi
  done
done
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$packages" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenlavik.fnmulticam
PROPS
