#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, their
# classes into target/classes (test-only ones into target/test-classes), then has Debian's aapt
# write R for the app and for each library package that has resources, and target/resources.ap_
# for Robolectric.
set -e
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=()

unpack() {
    for aar in target/$1/*.aar; do
        dir=target/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "target/$2"; fi
        done
        if [ "$1" = aars ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
}

unpack aars classes
unpack test-aars test-classes

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --custom-package com.bradabex.iamhope --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F target/resources.ap_
