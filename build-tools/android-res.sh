#!/usr/bin/env bash
# Build step run by Maven (pom.xml): puts the support libraries' AARs, which Maven leaves off the
# class paths, to work. Their classes are unpacked into target/classes (test AARs into
# target/test-classes), and one aapt run makes the app's R, each library's R and the resource APK
# that Robolectric loads.
# Arguments: the target folder and the framework-res.apk to link against.
set -euo pipefail
target=$1
framework=$2

# unpack <folder of AARs> <where their classes go> <where each AAR is unpacked>
unpack() {
    mkdir -p "$2" "$3"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$3/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$2" && jar xf "$dir/classes.jar")
        fi
    done
}
unpack "$target/aars" "$target/classes" "$target/aar"
unpack "$target/test-aars" "$target/test-classes" "$target/test-aar"
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

args=(-S src/main/res)
packages=()
for dir in "$target"/aar/*; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
r_dir=$target/generated-sources/r
rm -rf "$r_dir"
mkdir -p "$r_dir"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J "$r_dir" -F "$target/resources.ap_"
