#!/bin/bash
# Runs in generate-sources (exec-maven-plugin). Inputs: AAR files copied by
# maven-dependency-plugin into target/aars/{main,test}/; each is unzipped into
# target/aar/{main,test}/<artifactId>-<version>/.
#  1. puts every AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it
#     into target/classes (main AARs) or target/test-classes (test-only AARs);
#  2. runs aapt over src/main/res + every main AAR's res/, writing R.java for the app
#     and for each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/r

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

unjar() { # unjar DIR DEST
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    # exit 11 = nothing left after -x (support-v4's classes.jar holds only META-INF)
    [ -f "$j" ] && { unzip -qqo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  return 0
}

mkdir -p "$OUT/classes" "$OUT/test-classes" "$GEN"
for kind in main test; do
  rm -rf "$OUT/aar/$kind" && mkdir -p "$OUT/aar/$kind"
  for a in "$OUT/aars/$kind"/*.aar; do
    [ -f "$a" ] && unzip -qo "$a" -d "$OUT/aar/$kind/$(basename "$a" .aar)"
  done
done
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$OUT"/aar/main/*/; do
  unjar "$d" "$OUT/classes"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "${d}res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
for d in "$OUT"/aar/test/*/; do
  [ -d "$d" ] && unjar "$d" "$OUT/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
rm -rf "$GEN" && mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
