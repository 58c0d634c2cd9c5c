#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AARs that
# maven-dependency-plugin copied (classes onto the class path, res/ to aapt),
# compiles .aidl files with Debian's aidl, makes R and target/resources.ap_ with
# Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-x $T/generated-sources/r $T/generated-sources/aidl

unpack() { # aar, classes dir; prints "package res-dir" when it has resources
    local aar=$1 out=$2 d=$T/aar-x/$(basename "$1" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) $d/res"
    fi
}

RES=()
PKGS=com.lanberel.filepicker
for aar in $T/aar/*.aar; do
    read -r pkg res < <(unpack "$aar" $T/classes; echo) || true
    if [ -n "${pkg:-}" ]; then
        RES+=(-S "$res")
        PKGS="$PKGS:$pkg"
    fi
done
for aar in $T/aar-test/*.aar; do
    unpack "$aar" $T/test-classes > /dev/null
done

if [ -d src/main/aidl ]; then
    find src/main/aidl -name '*.aidl' | while read -r f; do
        aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
    done
fi

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    "${ASSETS[@]}" -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.torronor.torronor
PROPS
