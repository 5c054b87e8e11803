#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class path (target/classes), links the app's resources with
# theirs through Debian's aapt into R classes and target/resources.ap_ (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
gen=target/generated-sources/r
rm -rf target/aar/x "$gen"
mkdir -p target/aar/x target/classes "$gen"

res=(-S src/main/res)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
packages=com.renvodor.common
for aar in target/aar/*.aar; do
    dir=target/aar/x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*' 2>/dev/null || true
    done
    [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    --custom-package com.renvodor.pharmacy --extra-packages "$packages" -I "$framework" -J "$gen" -F target/resources.ap_ 2>&1 \
    | grep -v 'nothing matches overlay file' || true
[ -f target/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }

