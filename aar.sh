#!/usr/bin/env bash
# Opens the AARs that Maven copied into target/aar: their classes go into target/classes, and
# their resources with the app's are compiled by aapt into the .ap_ and the R classes in target/gen.
# Usage (from target/, as the pom runs it): aar.sh <project dir> <framework-res.apk> <name>.ap_
set -euo pipefail
base=$1
rm -rf aar-x gen; mkdir -p aar-x gen classes
for a in aar/*.aar; do unzip -qo "$a" -d "aar-x/$(basename "$a" .aar)"; done
for j in aar-x/*/classes.jar aar-x/*/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d classes; done
# aapt 1 takes no <id name=.../> in values.
sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' aar-x/*/res/values*/*.xml
pkgs=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' aar-x/*/AndroidManifest.xml | sort -u | paste -sd:)
res=(); for r in aar-x/*/res; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -I "$2" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -J gen --extra-packages "$pkgs" -F "$3"
# The app's own R.java, with its pinned ids, is in src/main/java.
rm gen/com/syviria/erp/R.java
