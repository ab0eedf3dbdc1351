#!/bin/bash
# Run by the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (target/classes), and has Debian's aapt build R
# (for the app and every library package) and the binary resource file that Robolectric reads.
set -e
target=$1
aars=$target/aars
mkdir -p "$target/classes" "$target/generated-sources/r"
res=()
pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # unzip answers 11 for a jar that holds nothing but META-INF
        [ -f "$jar" ] && { unzip -qqo "$jar" -d "$target/classes" || [ $? = 11 ]; }
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
