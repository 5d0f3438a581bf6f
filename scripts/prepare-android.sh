#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin would: merges the AARs' classes into
# target/android-libs.jar, and compiles src/main/res with Debian's aapt into R.java and
# target/resources.ap_ (with the AARs' assets) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aars-x

if [ ! -f $T/android-libs.jar ] || [ -n "$(find $T/aars -newer $T/android-libs.jar)" ]; then
  rm -rf $X $T/jar-x && mkdir -p $X $T/jar-x
  for a in $T/aars/*.aar; do
    n=$(basename "$a" .aar)
    unzip -qo "$a" -d $X/$n
    for j in $X/$n/classes.jar $X/$n/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $T/jar-x -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
    done
  done
  rm -f $T/android-libs.jar && (cd $T/jar-x && jar cf ../android-libs.jar .)
fi

res=() pkgs=()
rm -rf $T/assets && mkdir -p $T/assets
for d in $X/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
