#!/usr/bin/env bash
# Run by maven-antrun-plugin (process-sources) from ${basedir}, after dependency:copy-dependencies
# has put the AARs in target/aar/<scope>/, with the project's version as $1.
#  1. each AAR's classes.jar (+ libs/*.jar) -> target/classes (compile/runtime) or target/test-classes (test)
#  2. aapt: app res + every AAR's res -> target/resources.ap_, plus R.java for the app and each library package
#  3. javac R.java -> target/classes; Robolectric's com/android/tools/test_config.properties -> target/test-classes
set -euo pipefail
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
pkgs=(); res=()
for scope in compile runtime test; do
  [ -d $T/aar/$scope ] || continue
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    x=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$x" 2>/dev/null || true
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ -d "$x/res" ] && res+=(-S "$x/res")
    [ -s "$x/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  done
done
# aapt (Android 10) knows neither aapt2's <id name=".."/> nor API 31's android:lStar
find $T/aar/x -path '*/res/*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>##g' -e 's#\s+android:lStar="[^"]*"##g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
# androidx.core reads R.styleable.ColorStateListItem_android_lStar on API 31+: alias it to app:lStar
sed -i -E 's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
  $T/generated-sources/r/androidx/core/R.java
# BuildConfig of the app, with the version that pom.xml gives
mkdir -p $T/generated-sources/r/com/evdevik/player/tv
printf 'package com.evdevik.player.tv;\npublic final class BuildConfig {\n  public static final String VERSION_NAME = "%s";\n}\n' "$1" \
  > $T/generated-sources/r/com/evdevik/player/tv/BuildConfig.java
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn --release 17 -encoding UTF-8 -d $T/classes $(find $T/generated-sources/r -name '*.java')
mkdir -p $T/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
