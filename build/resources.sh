#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, and makes R.java and the
# resource APK with Debian's aapt from res/ and each AAR's resources.
set -euo pipefail
base=$1; out=$2; framework=$3
aars=$out/aar; mkdir -p "$aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/assets"
args=(); packages=()
for f in "$out"/aar-files/*.aar; do
  name=$(basename "$f" .aar); dir=$aars/$name
  if [ ! -d "$dir" ] || [ "$f" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -q -o "$f")
    # aapt v1 rejects a format on android: attrs and <id name=".."/> in newer AARs' values.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"/>#<attr name="\1"/>#g' \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  # META-INF/*.kotlin_module stays: Kotlin finds a library's top-level functions through it.
  [ -f "$dir/classes.jar" ] && (cd "$out/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/MANIFEST.MF')
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$out/classes" && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF'); done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$out/assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ -d "$base/assets" ] && cp -r "$base/assets/." "$out/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/AndroidManifest.xml" -S "$base/res" "${args[@]}" \
  -A "$out/assets" -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$extra" >/dev/null
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/AndroidManifest.xml
android_custom_package=com.gardafen.members.sdk
PROPS
