#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, makes the AIDL
# interfaces with Debian's aidl, links the resources and R with Debian's aapt2, and tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/flat
mkdir -p $t/aar-x $t/flat $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
libs=()
packages=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  out=$t/classes
  [[ $aar == $t/aar-test/* ]] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [[ $out == $t/classes && -d $dir/res ]] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $t/flat/$name.zip
    libs+=(-R $t/flat/$name.zip)
  fi
  if [[ $out == $t/classes && -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aidl --lang=java -Isrc/main/aidl -o $t/generated-sources/aidl $(find src/main/aidl -name '*.aidl')

aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${libs[@]}" -R $t/flat/app.zip \
  --java $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -o $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zennerix.android.papyruslicense
END
