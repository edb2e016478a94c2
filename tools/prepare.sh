#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their classes
# where javac and surefire see them, makes R and the resource package with aapt, writes Robolectric's
# test_config.properties, and builds the project's native libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
rm -rf $t/generated-sources/r
mkdir -p $t/aar-x $t/classes/com/android/tools $t/generated-sources/r $t/native
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
  dir=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
# The checked-in com/multiplatform/stage/Manifest.java stays the only one.
rm -f $t/generated-sources/r/com/multiplatform/stage/Manifest.java
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.multiplatform.stage
PROPS
bash tools/native.sh
