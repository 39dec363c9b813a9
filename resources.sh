#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the classes of the AARs that copy-dependencies left in
# target/aar, and links every AAR's resources with Capacitor's and the test app's in one aapt run,
# which writes all R classes to target/r and the resource APK that Robolectric loads.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S "$cap/res") packages=com.getcapacitor.android
mkdir -p classes test-classes r unpacked
for aar in aar/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  case $dir in */monitor-*|*/espresso-*) out=test-classes ;; *) out=classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -d "$dir/res" ] || continue
  # Two forms that Debian's aapt cannot read: core's android:lStar attribute and aapt2's short ids.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i '/android:lStar/d; s#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M ../src/test/AndroidManifest.xml "${res[@]}" -A ../src/test/assets -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "$packages" -F app.apk
