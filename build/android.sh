#!/bin/bash
# Android build steps that Maven has no plugin for, called by pom.xml (generate-sources):
# unpacks the AARs and the apklib that dependency:copy-dependencies put in target/deps,
# puts each classes.jar on the class path (target/classes, or target/test-classes for test
# libraries), runs Debian's aapt over src/main/res and the libraries' res to write every R class
# and the resource APK, and points Robolectric at that APK.
set -e
T=$1; BASE=$2; FRAMEWORK=$3
DEPS=$T/deps; X=$T/aar; GEN=$T/generated-sources/r
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
SARGS="-S $BASE/src/main/res"; PKGS="com.ixsaza.chat:com.duanqu.qupai.recorder"
for f in "$DEPS"/*.aar "$DEPS"/*.apklib; do
    n=$(basename "$f"); n=${n%.*}
    rm -rf "$X/$n"; mkdir -p "$X/$n"; unzip -q -o "$f" -d "$X/$n"
    case $n in androidx.test.*) OUT=$T/test-classes ;; *) OUT=$T/classes ;; esac
    [ -f "$X/$n/classes.jar" ] && unzip -q -o "$X/$n/classes.jar" -d "$OUT"
    case $n in androidx.test.*) continue ;; esac
    if [ -d "$X/$n/res" ] && [ -n "$(find "$X/$n/res" -type f | head -1)" ]; then
        SARGS="$SARGS -S $X/$n/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$n/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M "$BASE/src/main/AndroidManifest.xml" \
    $SARGS --extra-packages "$PKGS" -J "$GEN" -F "$T/resources.ap_"
# the app's Manifest class (its own permissions) is in the source tree
rm -f "$GEN/com/ixsaza/qingwanke/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.ixsaza.qingwanke
PROPS
