#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:list wrote target/aar-deps.txt.
# 1. unpacks every AAR; puts its classes.jar (and libs/*.jar) into target/classes (compile/runtime
#    scope) or target/test-classes (test scope), since Maven puts no AAR on a class path;
# 2. links src/main/res plus every AAR's res/ with Debian's aapt against framework-res.apk into
#    target/resources.ap_, and writes R.java for the app package and for every library package;
# 3. writes com/android/tools/test_config.properties so Robolectric uses that apk (binary resources).
# $1: the build folder (default target).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "need Debian packages: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aars" "$T/generated-sources/aapt"
mkdir -p "$T/aapt" "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res_args=(); pkgs=()
# lines look like:   androidx.core:core:aar:1.19.1:compile:/root/.m2/.../core-1.19.1.aar -- module ...
while read -r coord; do
  IFS=: read -r g a type v scope file <<<"$coord"
  [ "$type" = aar ] || continue
  d="$T/aars/$g-$a-$v"
  unzip -q -o "$file" -d "$d"
  case "$scope" in test) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < <(sed -n 's/^ *\([^ ]*:aar:[^ ]*\).*/\1/p' "$T/aar-deps.txt")
rm -rf "$T"/classes/META-INF/MANIFEST.MF "$T"/classes/module-info.class "$T"/test-classes/META-INF/MANIFEST.MF

# Debian's aapt (v1, Android 10) does not know the <id name=".."/> shorthand that newer AARs use.
find "$T/aars" -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
# Nor framework attributes newer than its framework-res.apk (API 29), e.g. android:lStar (API 31)
# in androidx.core: drop those uses from the copies (the R field for them is then missing, which
# only matters for code paths that run below API 31).
known="$T/framework-attrs.txt"
[ -s "$known" ] || aapt dump resources "$FRAMEWORK" |
  sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$known"
for a in $(grep -rhoE '<(attr|item) name="android:[A-Za-z0-9_]+' "$T"/aars/*/res/values* |
           sed 's/.*android://' | sort -u | comm -23 - "$known"); do
  echo "android-prep: dropping unknown framework attribute android:$a from library resources"
  grep -rlE "name=\"android:$a\"" "$T"/aars/*/res/values* | xargs sed -i -E \
    -e "/<attr name=\"android:$a\"[^>]*\/>/d" -e "/<item name=\"android:$a\">.*<\/item>/d"
done
extra=$(IFS=:; echo "${pkgs[*]}")
# the app's assets, and those of the stand-ins in stubs/ (see README)
rm -rf "$T/assets"; mkdir -p "$T/assets"
for a in src/main/assets stubs/assets; do [ -d "$a" ] && cp -r "$a/." "$T/assets/"; done
# the same aapt knows no android:dataExtractionRules (API 31): it links a copy without it
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -A "$T/assets" -0 task \
  -I "$FRAMEWORK" -J "$T/generated-sources/aapt" -F "$T/resources.ap_" \
  --extra-packages "$extra"
# the app's own R is the checked-in src/main/java/.../R.java (its ids pinned by res/values/public.xml)
rm -f "$T/generated-sources/aapt/${APP_PKG//.//}/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
android_merged_assets=$PWD/$T/assets
EOF
echo "android-prep: ${#pkgs[@]} library resource packages, R for $APP_PKG and $extra" | cut -c1-300
