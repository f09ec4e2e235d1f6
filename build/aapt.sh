#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, makes R with aapt from the app's resources and theirs,
# and writes the file Robolectric reads to find the linked resources.
# Arguments: target directory, framework-res.apk, app package.
set -euo pipefail
target=$1; framework=$2; package=$3
base=$(cd "$(dirname "$0")/.." && pwd)
manifest=$base/src/main/AndroidManifest.xml
rm -rf "$target/aar-unpacked" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/aapt" "$target/tmp" \
    "$target/generated-test-resources/robolectric/com/android/tools"
res_args=(-S "$base/src/main/res")
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar-unpacked/$scope/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            unzip -qqo "$jar" -x 'META-INF/MANIFEST.MF' -d "$classes" || [ $? -eq 11 ]
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            cp -r "$dir/res" "$dir/res-copy"
            find "$dir/res-copy" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res-copy")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/aapt" --extra-packages "$extra" -F "$target/aapt/resources.ap_"
cat > "$target/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/aapt/resources.ap_
android_custom_package=$package
PROPS
