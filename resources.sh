#!/usr/bin/env bash
# Builds the Android resources for Maven (generate-sources): unpacks the AARs that Maven resolved
# (their classes into target/classes, or target/test-classes for test-only ones), compiles their
# res and the app's with aapt2, and links them into target/resources.ap_ with R.java beside it.
# Usage: resources.sh BASEDIR TARGET FRAMEWORK_RES_APK
set -euo pipefail
base=$1 target=$2 framework=$3
rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
links=()
for aar in $(tr ':' ' ' < "$target/test-aars.txt"); do
  dir=$target/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$target/classes
  grep -qF "$aar" "$target/aars.txt" || out=$target/test-classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    links+=(-R "$dir/res.zip")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$target/app-res.zip"
# An R class for each library package whose R the library classes use.
packages=$(grep -rhoa --include='*.class' -E '(androidx|com/qtalk)/[a-z0-9_/]+/R\$' "$target/classes" |
  sed 's|/R\$$||; s|/|.|g' | sort -u | paste -sd: -)
aapt2 link --auto-add-overlay -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  "${links[@]}" -R "$target/app-res.zip" -A "$base/src/main/assets" \
  --extra-packages "$packages" --java "$target/generated-sources/r" -o "$target/resources.ap_"
