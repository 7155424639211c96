#!/usr/bin/env bash
# Unpacks the aar libraries Maven fetched (target/aar, target/aar-test), puts their classes on the class path
# and runs aapt once for the app and every library: R for each package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
unpack() { # aar folder, classes folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d="${aar%.aar}"
        rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        if [ -d "$d/res" ]; then
            RES+=(-S "$d/res")
            PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
}
RES=(); PKGS=()
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes
EXTRA=(-S src/main/res)
[ -d stubs/res ] && EXTRA+=(-S stubs/res)
[ -d src/main/assets ] && EXTRA+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${EXTRA[@]}" "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
# The app keeps its own Manifest class in src/main/java.
rm -f $T/generated-sources/r/com/weltanor/app/ninjaworkers/Manifest.java
