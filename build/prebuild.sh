#!/usr/bin/env bash
# Unpacks the AARs onto the class path, relocates the android-extensions compiler plugin and runs aapt (R + resource apk).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = aar folder, $2 = classes folder
    for aar in "$1"/*.aar; do
        local dir="$T/aar/x/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
        fi
        if [ -f "$dir/classes.jar" ]; then unzip -qqo "$dir/classes.jar" -d "$2" -x 'META-INF/*'; fi
        for jar in "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}

if [ ! -f "$T/aar/.stamp" ]; then
    mkdir -p "$T/classes" "$T/test-classes"
    unpack "$T/aar/main" "$T/classes"
    if ls "$T"/aar/test/*.aar >/dev/null 2>&1; then unpack "$T/aar/test" "$T/test-classes"; fi
    touch "$T/aar/.stamp"
fi

P="$T/kotlin-plugins"
if [ ! -f "$P/kotlin-android-extensions-relocated.jar" ]; then
    java -cp "$(ls "$P"/asm-*.jar | tr '\n' ':')" build/Relocate.java \
        "$(ls "$P"/kotlin-android-extensions-[0-9]*.jar)" "$P/kotlin-android-extensions-relocated.jar"
fi

RES=(-S src/main/res)
ASSETS=(-A src/main/assets)
PACKAGES=()
for dir in "$T"/aar/x/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$dir/assets" ]; then ASSETS+=(-A "$dir/assets"); fi
done
TARGET_SDK=$(sed -n 's/.*android:targetSdkVersion="\([0-9]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    --min-sdk-version 21 --target-sdk-version "${TARGET_SDK:-34}" "${RES[@]}" "${ASSETS[@]}" \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -J "$T/generated-sources/r" -F "$T/app-resources.apk"
