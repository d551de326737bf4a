#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks each AAR that copy-dependencies left in AAR_DIR, puts
# the libraries' classes beside the app's (as an APK would; the test libraries' beside the tests'),
# and has Debian's aapt link src/main/res with the libraries' res into R.java and the resource
# package that Robolectric loads.
# Usage: link-resources.sh AAR_DIR CLASSES TEST_CLASSES R_DIR RESOURCE_APK
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 r_dir=$4 apk=$5
base=$(cd "$(dirname "$0")" && pwd)
res=() pkgs=()
mkdir -p "$classes" "$test_classes" "$r_dir"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && unzip -q -o "$aar" -d "$dir"
  case $(basename "$dir") in
    monitor|espresso-idling-resource) out=$test_classes ;;
    *) out=$classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
  done
  if [ "$out" = "$classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r_dir" -F "$apk"
