#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path: this unpacks the classes of
# the AARs that maven-dependency-plugin copied to target/aar (main ones into target/classes, the
# test-only ones into target/test-classes), then Debian's aapt compiles src/main/res with the
# AARs' res into target/resources.ap_ (read by Robolectric) and writes the libraries' R classes.
# The app's own R is src/main/java/.../R.java; src/main/res/values/public.xml keeps its numbers.
set -eu
t=target
rm -rf $t/aar/x
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aar/test/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar/x/$n
  unzip -qo "$a" -d "$d"
  out=$t/test-classes
  [ -e $t/aar/main/$n.aar ] && out=$t/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -e "$j" ] && unzip -qo "$j" -d $out
  done
  if [ $out = $t/classes ] && [ -d "$d/res" ]; then
    # aapt1 rejects <id name="..."/> in values; it reads the older <item type="id" .../>.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx androidx.appcompat | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $t/generated-sources/r --custom-package androidx.appcompat --extra-packages "$extra" \
  -F $t/resources.ap_
