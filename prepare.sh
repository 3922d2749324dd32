#!/usr/bin/env bash
# Run by Maven before compiling: installs Capacitor from npm, puts the classes of the AARs that
# Maven copied to target/aars on the class path, and links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into R classes and target/resources.ap_ (read by Robolectric).
set -e
npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d target/classes; done
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  [ -d $dir/res ] || continue
  # aapt 10 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
  find $dir/res -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
  res+=(-S $dir/res)
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r --extra-packages $packages -F target/resources.ap_
# Color state lists read android:lStar through this index; it falls back to the app attribute lStar.
core=target/generated-sources/r/androidx/core/R.java
index=$(sed -n 's/.*int ColorStateListItem_lStar = \([0-9]*\);/\1/p' $core)
sed -i "s/\(public static final int ColorStateListItem_lStar = \)/public static final int ColorStateListItem_android_lStar = $index;\n\1/" $core
