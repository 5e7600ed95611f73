#!/usr/bin/env bash
# Puts the copied AARs' classes on the class paths (main AARs in target/classes, test-only ones in
# target/test-classes) and links the resources with Debian's aapt: R for the SDK and for every AAR
# whose code needs its own R, and for the tests a resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
main_res=(); test_res=(); main_pkgs=(); test_pkgs=()
for kind in main test; do
  out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aars/$kind/*.aar; do
    dir=$T/aar-res/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$dir" || [ $? -eq 11 ]
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' \
          'module-info.class' 'META-INF/versions/*' || [ $? -eq 11 ]
      done
      if [ -d "$dir/res" ]; then
        # aapt v1 knows the API-29 framework only: drop newer qualifiers, rewrite what it cannot read.
        for d in "$dir"/res/*; do
          [[ "$(basename "$d")" =~ -v([0-9]+)$ ]] && [ "${BASH_REMATCH[1]}" -gt 29 ] && rm -rf "$d"
        done
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
          -e 's/<id name=/<item type="id" name=/g' \
          -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
      fi
      touch "$dir/.done"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ]; then
      if [ "$kind" = main ]; then main_res+=(-S "$dir/res"); else test_res+=(-S "$dir/res"); fi
    fi
    if [ -s "$dir/R.txt" ]; then
      if [ "$kind" = main ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
    fi
  done
done
join() { local IFS=:; echo "$*"; }
mkdir -p $T/generated-sources/aapt $T/generated-test-sources/aapt $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M src/main/AndroidManifest.xml \
  -I $FW -S src/main/res "${main_res[@]}" --extra-packages "$(join "${main_pkgs[@]}")" -J $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/test/AndroidManifest.xml \
  -I $FW -S src/main/res "${main_res[@]}" "${test_res[@]}" \
  --extra-packages "$(join io.elrorio.sdk.android "${main_pkgs[@]}" "${test_pkgs[@]}")" \
  -J $T/generated-test-sources/aapt -F $T/resources-test.ap_
echo "android_resource_apk=$PWD/$T/resources-test.ap_" > $T/test-classes/com/android/tools/test_config.properties
