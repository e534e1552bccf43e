#!/usr/bin/env bash
# Run by Maven at generate-sources, from the project root, with framework-res.apk as $1. Unpacks the
# AARs that Maven copied to target/aars: their classes go to target/classes (androidx.test's
# to target/test-classes), their resources are rewritten where Debian's aapt 1 rejects them, and one
# aapt call makes R for the app and each library, and target/resources.ap_ for Robolectric.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar) && d=$t/aar/$n
  unzip -qo "$a" -d "$d"
  out=$t/classes && case $n in monitor-*|espresso-*) out=$t/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d $out -x 'META-INF/*' || [ $? = 11 ]; }
  done
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"( */)?>(</id>)?#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#' \
    -e 's#(<attr name="android:[^"]*")( format="[^"]*")#\1#g; s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${res[@]}" \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
