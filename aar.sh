#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar onto the class path, then runs
# Debian's aapt once over the app's resources and the libraries' to make R and resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aarx && mkdir -p $t/aarx $t/classes $t/test-classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aar/all/*.aar; do
  n=$(basename "$a" .aar); d=$t/aarx/$n; out=$t/test-classes
  unzip -qo "$a" -d "$d"
  if [ -f $t/aar/main/$n.aar ]; then
    out=$t/classes
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d $out -x 'META-INF/*'; fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
