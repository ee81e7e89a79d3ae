#!/usr/bin/env bash
# Android resources for a plain-Maven build, with Debian's aapt (v1).
#   in : target/aar-files/main/*.aar, target/aar-files/test/*.aar  (maven-dependency-plugin copy-dependencies)
#        src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
#   out: target/aar/NAME/, target/aar-test/NAME/   each AAR unpacked (the pom then unzips their classes.jar)
#        target/generated-sources/r/**/R.java       R of the app and of every AAR that has resources
#        target/resources.ap_                       the resource APK that Robolectric loads
# Usage: android-resources.sh BASEDIR BUILD_DIR
set -euo pipefail
basedir=$1
build=$2
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v "$aapt" >/dev/null 2>&1 ||
  { echo "android-resources.sh: '$aapt' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] ||
  { echo "android-resources.sh: $framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

# unzip if the machine has it (fast), else the JDK's jar tool
extract() { # ARCHIVE DEST
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then
    unzip -q -o "$1" -d "$2"
  else
    (cd "$2" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" xf "$1")
  fi
}

for scope in main test; do
  out=$build/aar; [ "$scope" = test ] && out=$build/aar-test
  rm -rf "$out"
  for f in "$build/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    extract "$(cd "$(dirname "$f")" && pwd)/$(basename "$f")" "$out/$name"
  done
done

# aapt v1 rejects a format on a framework attribute inside <declare-styleable>, which aapt2
# accepts (constraintlayout 2.0.x: <attr format="float" name="android:alpha"/> ->
# 'Attribute "android:alpha" has already been defined'): drop the format, only in the copy.
for f in "$build"/aar/*/res/values*/*.xml; do
  [ -e "$f" ] || continue
  if grep -qE '<attr format="[^"]*" name="android:|<attr name="android:[^"]*" format="' "$f"; then
    sed -i -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
           -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' "$f"
  fi
done

manifest=$basedir/src/main/AndroidManifest.xml
gen=$build/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"

# The app's res first: aapt gives the first -S that defines a resource precedence.
res_args=(-S "$basedir/src/main/res")
packages=()
for dir in "$build"/aar/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # an AAR whose R.txt is not empty has code that reads its own R class: generate that R
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -s -d: -)

asset_args=()
[ -d "$basedir/src/main/assets" ] && asset_args=(-A "$basedir/src/main/assets")

"$aapt" package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$manifest" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$framework" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$build/resources.ap_"

echo "android-resources.sh: $((${#res_args[@]} / 2)) res folders; R for the app and ${#packages[@]} library packages; $build/resources.ap_"
