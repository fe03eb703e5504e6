#!/usr/bin/env bash
# Android build step for Maven (run from pom.xml with the target folder): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class paths, and has
# Debian's aapt make every R class and one resource apk (assets included) for Robolectric.
set -euo pipefail
target=$1
stamp=$target/android-res.stamp
if [ -f "$stamp" ] && [ -z "$(find pom.xml build src/main/AndroidManifest.xml src/main/res src/main/assets "$target/aar" -newer "$stamp" | head -n 1)" ]; then
  exit 0 # nothing changed: keep R.java, so the sources are not all compiled again
fi
res=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  classes=$target/classes
  case $name in androidx.test*) classes=$target/test-aar-classes ;; esac # Robolectric's own, tests only
  mkdir -p "$classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ "$classes" = "$target/classes" ]; then
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
mkdir -p "$target/test-config/com/android/tools"
cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.SelsaVio.Offline
EOF
touch "$stamp"
