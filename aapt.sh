#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that Maven copied to
# target/aar and target/aar-test, puts their classes.jar on the class path (target/classes and
# target/test-classes), and has Debian's aapt (v1) write R.java for the app and every library
# together with the resource apk that Robolectric loads.
set -euo pipefail
t=$1
top=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

unpack() { # aar, where its classes go
  local n x
  n=$(basename "$1" .aar); x="$t/aar-x/$n"
  mkdir -p "$x"; unzip -qqo "$1" -d "$x"
  if [ -f "$x/classes.jar" ]; then unzip -qqo "$x/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null; fi
}
for a in "$t"/aar-test/*.aar; do unpack "$a" "$t/test-classes"; done

res=(); packages=()
for a in "$t"/aar/*.aar; do
  unpack "$a" "$t/classes"
  x="$t/aar-x/$(basename "$a" .aar)"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  [ -d "$x/res" ] || continue
  # aapt v1 rejects aapt2-only syntax: rewrite it
  find "$x/res" -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="(android:[^"]*)"\s*/>|<attr name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
  find "$x/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  res+=(-S "$x/res")
done

aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" -I "$framework" \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/res.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/res.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=ua.zt.peha84.rtomaker
EOF
