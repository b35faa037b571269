#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/ (classes onto the class paths) and has
# Debian's aapt compile src/main/res with the libraries' res/ into R and the resources apk
# that Robolectric reads.
set -euo pipefail
T=target
for pair in aars:classes test-aars:test-classes; do
    from=${pair%%:*}
    to=${pair##*:}
    mkdir -p "$T/$to"
    for aar in "$T/$from"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$T/exploded/$from/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -o -q "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -o -q "$dir/classes.jar" -d "$T/$to" -x 'META-INF/*'
        fi
    done
done

res=()
packages=()
for dir in "$T"/exploded/aars/*; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.belmeza.catcconnect
PROPS
