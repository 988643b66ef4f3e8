#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven: unpacks the AARs that maven-dependency-plugin
# copied to target/aars (classes.jar into target/classes, test AARs into target/test-classes),
# packages the manifest, res and assets with Debian's aapt into target/resources.apk, compiles the
# AARs' R classes and writes the test_config.properties through which Robolectric reads the apk.
# Usage: android-res.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
rm -rf "$out/aar" "$out/r"
mkdir -p "$out/aar" "$out/r" "$out/classes" "$out/test-classes/com/android/tools"
res=()
pkgs=()
for scope in main test; do
    dest=$out/classes
    [ "$scope" = test ] && dest=$out/test-classes
    for aar in "$out/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        x=$out/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$x"
        [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$dest"
        [ -s "$x/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
        if [ -d "$x/res" ]; then
            # Debian's aapt takes <item type="id" .../> where newer AARs write <id .../>.
            find "$x/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$x/res")
        fi
    done
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.apk" \
    -J "$out/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The app's own R is src/main/java/cn/ixsadex/pad/R.java, whose ids res/values/public.xml pins.
rm "$out/r/cn/ixsadex/pad/R.java"
javac -nowarn -d "$out/classes" $(find "$out/r" -name R.java)

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cn.ixsadex.pad
EOF
