#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): puts the unpacked AARs' classes into
# target/classes, merges the assets, runs Debian's aapt over the app's and the AARs' resources
# (R.java for the app and every library package) and writes the config Robolectric reads.
set -euo pipefail
target=$1; framework=$2
cd "$(dirname "$0")/.."
aars=$target/aars; gen=$target/generated-sources/r; assets=$target/merged-assets
mkdir -p "$target/classes" "$gen" "$assets"
for kind in aar test-aar; do
    for file in "$target/$kind-files"/*.aar; do
        [ -f "$file" ] || continue
        dir=$target/${kind}s/$(basename "$file" .aar)
        [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$file" -d "$dir"; }
    done
done
res=(-S src/main/res); packages=()
for aar in "$aars"/*/; do
    [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar")
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar"); done
    [ -d "$aar/assets" ] && cp -r "$aar/assets/." "$assets/"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A "$assets" --extra-packages "$extra" -I "$framework" -F "$target/app.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/merged-assets
android_custom_package=com.jallemex.constructioncostmanager
CONF
