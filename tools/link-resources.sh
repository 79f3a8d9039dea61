#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): puts each unpacked AAR's classes.jar into
# target/classes, links the app's resources with every AAR's res/ by Debian's aapt (R classes for the
# app and each library), and writes Robolectric's test_config.properties pointing at the result.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || (mkdir -p "$aar" && cd "$aar" && unzip -qo "$file")
    [ -f "$aar/classes.jar" ] && (cd "$target/classes" && { unzip -qo "$aar/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ]; })
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.apk"
# the app's own Manifest class (its permission names) is in src/main/java
rm -f "$target/generated-sources/r/com/talvelio/easyeat/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.talvelio.easyeat
PROPS
