#!/usr/bin/env bash
# Build step run by Maven (pom.xml): puts the AARs' classes on the class paths and links every
# resource with Debian's aapt into the resource apk that Robolectric reads.
# Arguments: the Maven target folder, Capacitor's src/main folder.
set -euo pipefail
target=$1
capacitor=$2
project=$(cd "$(dirname "$0")/.." && pwd)
sources=(-S "$project/src/main/res" -S "$capacitor/res")
packages=""

# Unpacks each AAR of $1 and puts its classes into the folder $2.
unpack() {
    local aar dir
    for aar in "$target/aar/$1"/*.aar; do
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
        [ "$1" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 knows no <id name=...> tag.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' -e 's|</id>|</item>|g' {} +
            sources+=(-S "$dir/res")
        fi
        # Each library that names resources gets its own R class.
        if [ -s "$dir/R.txt" ]; then
            packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
}

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/android" "$target/generated-sources/r"
unpack main "$target/classes"
unpack test "$target/test-classes"

# The app's own R.java stays as committed: aapt writes only the libraries' R classes.
aapt package -f --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${sources[@]}" -A "$capacitor/assets" \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
    -F "$target/android/resources.apk" -m -J "$target/generated-sources/r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/android/resources.apk
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_merged_assets=$capacitor/assets
android_custom_package=com.wellarex.game
EOF
