#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/ (classes into target/classes, test AARs into
# target/test-classes) and runs Debian's aapt to make R for the app and every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar
unpack() { # $1 aar dir, $2 classes dir, $3 unpack dir
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    [ "$3" = $T/test-aar ] && [ -e $T/aars/$(basename "$a") ] && continue
    d=$3/$(basename "$a" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; unzip -qo "$a" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
      done
    fi
  done
}
unpack $T/aars $T/classes $T/aar
unpack $T/test-aars $T/test-classes $T/test-aar
RES=(-S src/main/res); PKGS=()
for m in $T/aar/*/AndroidManifest.xml; do
  d=$(dirname "$m")
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  "${RES[@]}" -A src/main/assets --extra-packages "$EXTRA"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=player.wikitroop.wikiseda
P
