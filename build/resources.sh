#!/bin/bash
# Builds R (com.brabevel.core.R and each AAR's R with the same ids) and the resources APK that
# Robolectric loads, with Debian's aapt against Debian's framework-res.apk.
# Some AAR values are newer than that aapt reads; they are mended in a copy, never in the AAR.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-res
rm -rf "$out" target/aars target/generated-sources/r
mkdir -p "$out" target/aars target/classes target/test-classes/com/android/tools target/generated-sources/r

# Each AAR's classes go straight into the class folders (androidx.test's into the test ones).
for f in target/aar-files/*.aar; do
    name=$(basename "$f" .aar)
    unzip -q -o "$f" -d "target/aars/$name"
    dest=target/classes
    case "$name" in monitor-*|espresso-*) dest=target/test-classes ;; esac
    for jar in "target/aars/$name/classes.jar" target/aars/"$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x "META-INF/*" 2>/dev/null || true
    done
done

res_args=()
packages=()
for aar in target/aars/*/; do
    name=$(basename "$aar")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    [ -d "$aar/res" ] || continue
    mkdir -p "$out/$name"
    cp -r "$aar/res" "$out/$name/"
    # <id name=.../> -> <item type="id" .../>; drop <macro>; drop android:lStar (API 31); drop a
    # second declaration of the same attribute inside one declare-styleable.
    python3 build/mend_values.py "$out/$name/res"
    res_args+=(-S "$out/$name/res")
done

own=()
[ -d src/main/res ] && own=(-S src/main/res)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${own[@]}" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    ${extra:+--extra-packages "$extra"}

root=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.brabevel.core
EOF
