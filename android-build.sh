#!/bin/sh
# Called by the build (pom.xml, generate-sources): unpacks every AAR that Maven copied to target/aars,
# puts its classes in target/classes where javac and surefire see them, makes R with aapt for the app
# and for each library package, packs the resources for Robolectric, and builds the native library.
# Usage: android-build.sh <aapt> <framework-res.apk>
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/native
pk=''
rs=''
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "../../../$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd $t/classes && jar xf "../../$j"); fi
  done
  if [ -d "$d/res" ]; then rs="$rs -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$p" ]; then pk="$pk:$p"; fi
done
rm -rf $t/classes/META-INF
"$1" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $rs -A src/main/assets \
  -I "$2" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "${pk#:}"
gcc -shared -fPIC -o $t/native/libnative-lib.so src/main/cpp/native-lib.c
