#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for.
#   main: unpacks each AAR that Maven copied into <target>/aars (classes onto the class path),
#         then one aapt call makes R for the app and every AAR package, and the resource apk.
#   test: unpacks the test-scope AARs into test-classes and writes the config Robolectric reads.
set -e
cd "$(dirname "$0")/.."
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
unpack() { # aar, classes dir
    local dir=$target/aar/$(basename "$1" .aar)
    rm -rf "$dir"; mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}
if [ "$2" = main ]; then
    res=(); packages=()
    for aar in "$target"/aars/*.aar; do
        unpack "$aar" "$target/classes"
        dir=$target/aar/$(basename "$aar" .aar)
        # The old support library's res clashes with appcompat's attrs: its classes alone are kept.
        case "$aar" in *appcompat-v7*|*support-*) continue;; esac
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
    mkdir -p "$target/generated-sources/r"
    aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
        -S src/main/res "${res[@]}" -A src/main/assets \
        --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
        -J "$target/generated-sources/r" -F "$target/resources.ap_"
else
    for aar in "$target"/test-aars/*.aar; do
        [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
    done
    mkdir -p "$target/test-classes/com/android/tools"
    cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.zenrario.digisyn
PROPS
fi
