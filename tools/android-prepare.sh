#!/usr/bin/env bash
# Turns the AARs Maven downloaded into something javac/Robolectric can use, and compiles resources with Debian aapt (v1).
# args: basedir builddir capacitorAndroidDir frameworkResApk
set -euo pipefail
BASE=$1; T=$2; CAP=$3; FW=$4
APP_PKG=$(grep -o 'package="[^"]*"' "$BASE/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
rm -rf "$T/aars" "$T/merged-assets" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/merged-assets" "$T/generated-sources/r"

RES_ARGS=(-S "$BASE/src/main/res" -S "$CAP/src/main/res")
PKGS="com.getcapacitor.android"
unpack() {  # aar -> dir; classes (+ libs/*.jar) -> classes dir
  local aar=$1 out=$2 n; n=$(basename "$aar" .aar)
  mkdir -p "$T/aars/$n"; (cd "$T/aars/$n" && unzip -qq -o "$aar")
  (cd "$out" && unzip -qq -o "$T/aars/$n/classes.jar" -x 'META-INF/*')
  for j in "$T/aars/$n"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && unzip -qq -o "$j" -x 'META-INF/*'); done
  return 0
}
for aar in "$T"/aar-files/main/*.aar; do
  n=$(basename "$aar" .aar); unpack "$aar" "$T/classes"
  d="$T/aars/$n"
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx.viewpager's R is checked in (src/main/java) and is not generated again
  [ "$pkg" = androidx.viewpager ] || PKGS="$PKGS:$pkg"
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the aapt2 shorthand <id name=".."/>
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
done
# framework-res.apk here is API 29: attributes newer than that (android:lStar, android:windowSplashScreen*, ...)
# are unknown to aapt. In a <declare-styleable> they become a same-named local attr (android_X), so the
# R.styleable.*_android_X field that the AAR's classes read still exists; style <item>s setting them are dropped.
aapt dump resources "$FW" 2>/dev/null | grep -oE 'android:attr/[A-Za-z_]+' | sed 's#android:attr/##' | sort -u > "$T/fw-attrs.txt"
for d in "$T"/aars/*/res; do
  { grep -rhoE 'name="android:[A-Za-z_]+"' "$d" || true; } | sed 's/name="android://; s/"//' | sort -u | comm -23 - "$T/fw-attrs.txt" | while read -r a; do
    echo "android-prepare: $(basename "$(dirname "$d")"): android:$a unknown to framework-res, patched"
    find "$d" -name '*.xml' -path '*/values*' -exec perl -0pi -e "s#<attr name=\"android:$a\"\s*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g; s#<item name=\"android:$a\">.*?</item>\s*##gs" {} +
  done
done
for aar in "$T"/aar-files/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/test-classes"; done

cp -r "$CAP/src/main/assets/." "$T/merged-assets/"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/merged-assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -A "$T/merged-assets" \
  --extra-packages "$PKGS" -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/r"
# the app's R is checked in (src/main/java), its ids pinned by res/values/public.xml
rm -f "$T/generated-sources/r/${APP_PKG//.//}/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
# the tests' https server: a certificate for the live, shell and release hosts, which the test JVM
# also trusts (surefire's argLine names the file; the hosts resolve to 127.0.0.1 through src/test/hosts)
rm -f "$T/test-tls.p12"
keytool -genkeypair -keystore "$T/test-tls.p12" -storetype PKCS12 -storepass realmshard -alias live \
  -keyalg EC -dname CN=game-host.example -validity 3650 \
  -ext SAN=dns:game-host.example,dns:legacy-host.example,dns:downloads.example,dns:github.com 2>/dev/null
echo "android-prepare: $(ls "$T"/aar-files/main/*.aar | wc -l) AARs, $(find "$T/generated-sources/r" -name R.java | wc -l) R.java, apk $(stat -c %s "$T/resources.ap_") bytes"
