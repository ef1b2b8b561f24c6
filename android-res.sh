#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar and target/aar-test.
# Maven puts no AAR on a class path, so their classes.jar is unpacked into target/classes (and,
# for the test AARs, target/test-classes). Debian's aapt then links the app's resources with the
# AARs' res/ in one pass: it writes R for the app and for the libraries whose classes read their
# own R, and the resource package and test_config.properties that Robolectric reads.
set -euo pipefail
top="$(cd "$(dirname "$0")" && pwd)"
target="$top/target"
unpack() { # $1: folder of .aar files, $2: where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        mkdir -p "${aar%.aar}"
        (cd "${aar%.aar}" && jar xf "$aar")
        (cd "$2" && jar xf "${aar%.aar}/classes.jar")
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res=(-S "$top/src/main/res")
for dir in "$target"/aar/*/res; do res+=(-S "$dir"); done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat:com.airbnb.lottie \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.dornelor.compass.free
PROPS
