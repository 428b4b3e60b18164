#!/usr/bin/env bash
# Unpacks the AARs that Maven lists (classes into target/classes, resources beside them)
# and has aapt write R for the app, its appcore library and every AAR with resources.
set -euo pipefail
out=target/aar
rm -rf "$out"; mkdir -p "$out" target/classes target/generated-sources/r
res=(-S src/main/res); pkgs=(net.melronex.appcore)
for aar in $(tr ':' ' ' < target/aars.txt); do
  d="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/app.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
