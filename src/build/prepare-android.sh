#!/bin/sh
# Unpacks the support library AARs onto the class path and makes the R classes and the resource package with aapt.
# Called by pom.xml in generate-sources; $1 is the project folder.
set -e
cd "$1"
rm -rf target/aar-unpacked target/generated-sources/r target/res
mkdir -p target/aar-unpacked target/classes target/generated-sources/r target/res target/test-classes/com/android/tools
res=""
packages="com.sydabex.common:com.sydabex.vision:com.sydabex.anywhere"
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar-unpacked/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res="$res -S $dir/res"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
assets=src/main/assets
mkdir -p $assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A $assets \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/res/resources.ap_
top=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/target/res/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$assets
android_custom_package=com.sydabex
PROPS
