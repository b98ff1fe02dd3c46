#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes; their
# resources are compiled with src/main/res by Debian's aapt into the R classes and the resource apk
# that Robolectric reads.
set -e
t=$PWD/target
mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
dirs=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    # aapt 1 rejects two aapt 2 forms: <id name=.../> items and a format on a framework attribute.
    [ -d "$d/res/values" ] && sed -i -E 's#<attr format="[a-z|]+" name="android:#<attr name="android:#g; s#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
  fi
  # META-INF is kept: Kotlin finds top-level functions (asLiveData) through its *.kotlin_module.
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $t/classes; done
  if [ -d "$d/res" ]; then
    dirs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
packages+=(com.melvinia.beacon.ui)  # the R that the library code imports
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${dirs[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=pm.ora.mobile
PROPS
