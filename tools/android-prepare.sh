#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) as:
#   bash tools/android-prepare.sh <basedir> <target>
# 1. unpacks every AAR listed in <target>/aars.txt (written by dependency:build-classpath)
#    - classes.jar and libs/*.jar  -> <target>/classes   (so javac and surefire see them)
#    - res/, R.txt, AndroidManifest.xml -> <target>/aar/<name>/
# 2. runs aapt (v1, Debian) on src/main/res + every AAR's res/ against API 29 framework-res.apk:
#    - <target>/generated-sources/r/**/R.java for the app package and every library package
#    - <target>/resources.ap_ (binary resources + manifest) for Robolectric
# 3. writes <target>/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then   # CI and a fresh machine run as root
    echo "android-prepare: installing aapt android-framework-res unzip" >&2
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
  else
    echo "android-prepare: need Debian's aapt, android-framework-res and unzip: sudo apt-get install -y aapt android-framework-res unzip" >&2; exit 1
  fi
fi

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(); libs_with_r=()
IFS=":" read -r -a aars < "$target/aars.txt" || true   # no trailing newline: read returns 1
for aar in "${aars[@]}"; do
  [[ $aar == *.aar ]] || continue
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know two aapt2-isms found in AAR values: <id name=".."/> and a format on an android: attr
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
      -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' {} +
    # aapt v1 rejects a reference to an id that is declared (@+id) further down a file: make every reference declare it
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    res_args+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && libs_with_r+=("$dir")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" --output-text-symbols "$target" \
  -F "$target/resources.ap_"

# R classes of the libraries: only their own symbols (from each AAR's R.txt), with the app's ids
for dir in "${libs_with_r[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  out=$target/generated-sources/r/${pkg//.//}/R.java
  [ -f "$out" ] && continue   # same package in two AARs (or the app's own)
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -f "$base/tools/r-class.awk" "$target/R.txt" "$dir/R.txt" > "$out"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
