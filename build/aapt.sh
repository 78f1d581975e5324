#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): puts each unpacked AAR's classes.jar (and libs/*.jar) on the
# class path by unpacking it into target/classes, links src/main/res with every AAR's res/ through Debian's aapt,
# writes R for the app and for each library package, and writes the resource package and
# com/android/tools/test_config.properties that Robolectric reads.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/res/com/android/tools"
res=(-S src/main/res)
pkgs=()
for f in "$t"/aar-files/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done
for a in "$t"/aar/*/; do
  for j in "$a"classes.jar "$a"libs/*.jar; do
    [ -f "$j" ] && { (cd "$t/classes" && unzip -qo "$j" -x 'META-INF/*') || [ $? = 11 ]; }  # 11: only META-INF
  done
  if [ -d "${a}res" ] && [ -n "$(ls -A "${a}res")" ]; then
    res+=(-S "${a}res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${a}AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$t/generated-sources/r"/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/res/resources.ap_"
# Hand-kept in src/main/java: aapt must not write these.
rm -f "$t/generated-sources/r/com/gallerex/touch/Manifest.java" "$t/generated-sources/r/com/yanzhenjie/wheel/R.java"
cat > "$t/res/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/res/resources.ap_
android_custom_package=com.gallerex.touch
PROPS
