#!/usr/bin/env bash
# Android part of the build: the AARs' classes onto the class paths, the app's and the libraries'
# resources through Debian's aapt into a resource package for Robolectric, and the engine
# stand-in library through gcc. Maven runs it (pom.xml, generate-sources).
set -euo pipefail
build=$1
java_home=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
app_package=com.sellevan.defense.android.prod

mkdir -p "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/aapt" "$build/native"

res_args=()
# R classes that the app's own files import besides the app's.
packages=(games.my.mrgs.gdpr)
for file in "$build"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar="$build/aar/$name"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    case "$name" in
        # Test-only AARs that Robolectric brings.
        monitor|espresso-idling-resource) dest="$build/test-classes" ;;
        *) dest="$build/classes" ;;
    esac
    if [ -f "$aar/classes.jar" ]; then
        unzip -qqo "$aar/classes.jar" -d "$dest"
    fi
    if [ "$dest" = "$build/classes" ] && [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$build/generated-sources/aapt" \
    -F "$build/resources.ap_"
# The app's own R.java is committed with its pinned ids (res/values/public.xml).
rm -f "$build/generated-sources/aapt/${app_package//.//}/R.java"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$app_package
PROPS

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$build/native/libengine.so" "$root/stubs/native/engine.c"
