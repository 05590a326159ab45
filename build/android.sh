#!/usr/bin/env bash
# Unpacks the AAR dependencies and links the app's resources with Debian's aapt2 (generate-sources phase).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/res && mkdir -p $t/aar $t/res $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
libs=() pkgs=()
for scope in compile runtime test; do
  [ -d $t/aars/$scope ] || continue
  out=$t/classes; if [ $scope = test ]; then out=$t/test-classes; fi
  for a in $t/aars/$scope/*.aar; do
    n=$(basename "$a" .aar); d=$t/aar/$n
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qqo "$j" -d $out -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o $t/res/$n.zip
      libs+=(-R $t/res/$n.zip)
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o $t/resources.ap_ -I $fw --manifest src/main/AndroidManifest.xml --java $t/generated-sources/r \
  --auto-add-overlay ${extra:+--extra-packages $extra} "${libs[@]}" -R $t/res/app.zip
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.torvedor.rootuninstaller
PROPS
