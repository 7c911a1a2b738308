#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied to
# target/aar/{main,test}, puts their classes on the class path, makes R with Debian's aapt and
# writes the config that tells Robolectric where the manifest and resources are.
set -eu
cd "$(dirname "$0")"
res=() packages=com.example.chatfam
for aar in target/aar/*/*.aar; do
  dir=${aar%.aar}
  unzip -oq "$aar" -d "$dir"
  case $aar in target/aar/main/*) out=target/classes ;; *) out=target/test-classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -oq "$dir/classes.jar" -d "$out"; fi
  if [ -d "$dir/res" ]; then
    # Android 10's aapt reads neither the <id name=".."/> shorthand nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"); fi
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -J target/generated-sources/r \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ --extra-packages "$packages"
# core reads ColorStateListItem_android_lStar on API 31 and up: point it at the lStar attribute.
find target/generated-sources/r -name R.java -exec sed -i \
  's/\(public static final int ColorStateListItem\)_lStar=\([0-9]*\);/&\n\1_android_lStar=\2;/' {} +
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.example.chatfam
EOF
