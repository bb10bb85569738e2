#!/usr/bin/env bash
# Packs the app's and the libraries' resources with aapt and writes the R classes
# (cyvodor.webschool.R, cyvodor.erp.R and each library's R, all with the same ids).
# Called by the pom in generate-sources, after the .aar files are copied to target/aar.
# $1: the framework's resource apk (Debian's android-framework-res).
set -euo pipefail
cd "$(dirname "$0")"
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes"
libres=()
packages=cyvodor.erp
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$t/classes" 2>/dev/null || true
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 can't read these forms: rewrite them in the library resources only
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#"@id/#"@+id/#g'
    libres+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" -A src/main/assets \
  -I "$framework" -J "$t/generated-sources/r" \
  --custom-package cyvodor.webschool --extra-packages "$packages" \
  -F "$t/webschool.ap_"
