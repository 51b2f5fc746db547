#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unzips the AARs that
# dependency:copy-dependencies copied, puts their classes on the class path, and
# has Debian's aapt write the R classes and the resource package Robolectric loads.
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aars x=$target/aar-unzipped
mkdir -p "$x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # $1 main|test, $2 classes dir
  for aar in "$aars/$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    d=$x/$1/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# aapt v1 refuses format= on attrs of the android: namespace (constraintlayout's values.xml)
find "$x" -path '*/res/values*/*.xml' -print0 | xargs -0 -r perl -pi -e \
  's/<attr format="[^"]*" name="android:/<attr name="android:/g; s/(<attr name="android:[^"]*") format="[^"]*"/$1/g'

res=(-S "$base/src/main/res") pkgs=com.galvevik.vera.softphone
for d in "$x"/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # libraries whose classes read their own R; the first commit ships androidx.cardview's R itself
  if [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && [ -f "$d/classes.jar" ] \
     && unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\$" >/dev/null; then
    pkgs+=:$pkg
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" "${assets[@]}" -J "$target/generated-sources/r" --extra-packages "$pkgs" \
  -F "$target/resources.ap_"

# the softphone engine's stand-in library (stubs/amsip), built with gcc into target/native
if [ -f "$base/stubs/amsip/build.sh" ]; then bash "$base/stubs/amsip/build.sh" "$target/native"; fi
