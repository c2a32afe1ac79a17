#!/usr/bin/env bash
# Makes R (for the app and every AAR package) and the resource apk with Debian's aapt,
# and writes Robolectric's test_config.properties. Called by the pom at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
packages="com.vellevio.account:com.vellevio.android.utilslibrary:com.vellevio.commons:com.vellevio.printing:com.radaee.viewlib"
res=(-S src/main/res)
# Unpack each AAR once: its classes join target/classes, its res/ goes to aapt.
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" "$T/classes" && unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  fi
done
for aar in "$T"/aar/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  if [ -d "$aar/res" ]; then
    # This aapt knows no <id name="x"/> tag in values.
    find "$aar/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$aar/res")
  fi
done
mkdir -p "$T/joined-src" "$T/assets" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$T/joined-src" -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" "${res[@]}" --extra-packages "$packages" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.vellevio.workplace.core
PROPS
