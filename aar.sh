#!/bin/sh
# Called by pom.xml at generate-sources with the paths of the AARs that Maven resolved: unpacks
# their classes into target/classes and makes the R classes with Debian's aapt.
set -e
pkgs=""
res=""
mkdir -p target/classes target/r
for aar in "$@"; do
  d=target/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" || true
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # Debian's aapt takes ids in values only as <item type="id" .../>.
    grep -rl '<id ' "$d/res" | xargs -r sed -i 's/<id \(name="[^"]*"\)[^>]*>/<item type="id" \1\/>/g'
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m -J target/r -M src/main/AndroidManifest.xml -S src/main/res $res --auto-add-overlay \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
