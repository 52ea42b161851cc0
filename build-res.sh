#!/usr/bin/env bash
# Makes R.java from src/main/res, the resource apk that Robolectric loads, and copies each compiled
# layout into the apk as assets/layout/<name>.xml, where the code opens it with openXmlResourceParser.
# Usage: bash build-res.sh <build dir>
set -e
out=${1:-target}
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
rm -rf "$out/asset-layouts" && mkdir -p "$out/asset-layouts"
(cd "$out/asset-layouts" && jar xf ../resources.ap_ res/layout && mkdir -p assets && mv res/layout assets/layout \
  && aapt add ../resources.ap_ assets/layout/*.xml > /dev/null)
printf 'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\n' \
  "$(cd "$out" && pwd)" "$PWD" > "$out/test-classes/com/android/tools/test_config.properties"
