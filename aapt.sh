#!/bin/bash
# Compiles src/main/res with the support library's resources into R classes (Debian's aapt)
# and unpacks the AARs' classes; called by Maven in generate-sources with the build folder.
set -e
cd "$(dirname "$0")"
T=$(realpath -m "${1:-target}")
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/test-aar-classes
S=""; P=""
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; mkdir -p $d && (cd $d && unzip -q -o ../$(basename $a))
done
for d in $T/aar/*/; do d=${d%/}
  if [ -f $d/classes.jar ]; then unzip -q -o $d/classes.jar -x 'META-INF/*' -d $T/classes || [ $? = 11 ]; fi
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
for d in $T/aar-test/*/; do d=${d%/}
  if [ -f $d/classes.jar ] && [ ! -d $T/aar/$(basename $d) ]; then
    unzip -q -o $d/classes.jar -x 'META-INF/*' -d $T/test-aar-classes || [ $? = 11 ]
  fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $S $A -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ --extra-packages ${P#:}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
