#!/usr/bin/env bash
# Resource step of the build (called by pom.xml): unpacks each AAR that Maven copied to target/aar,
# puts its classes beside the app's, compiles src/main/res with Capacitor's and every AAR's res/
# into the apk that Robolectric reads, generates the libraries' R classes, and merges Capacitor's
# assets with the app's. The app's own R is src/main/java/kr/obvedor/projectk/R.java, so aapt's
# copy of it is dropped.
set -euo pipefail
target=$1 capacitor=$2
for aar in "$target"/aar/*.aar; do
    rm -rf "${aar%.aar}" && unzip -q "$aar" -d "${aar%.aar}"
    unzip -qqo "${aar%.aar}/classes.jar" -x 'META-INF/*' -d "$target/classes"
done
for jar in "$target"/aar/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$target/classes"
done
# Debian's aapt reads no <id name=.../> tag, and android:lStar (API 31) is unknown to the API 29
# framework-res that it compiles against.
sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' \
    "$target"/aar/*/res/values/values.xml
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*/; do
    [ -d "$aar/res" ] || continue
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
done
rm -rf "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/assets" "$target/generated-sources/r"
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm "$target/generated-sources/r/kr/obvedor/projectk/R.java"
