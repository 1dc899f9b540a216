#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar (classes onto the class
# path, res/ for aapt), runs Debian's aapt over the app's resources, writes the R copies that the
# code names (tv.tok.AppResources, tv.tok.videoplatform.highlights.R2) and tells Robolectric where
# the packed resources are. Run by Maven in generate-sources.
set -euo pipefail
target=target
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/aar/res"

res_args=(-S src/main/res)
for aar in "$target"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/res/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
done
for aar in "$target"/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  dir=$target/aar/res/test-$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" classes.jar -d "$dir" || continue
  unzip -qo "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" \
  --extra-packages tv.tok:tv.tok.videoplatform.highlights:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:com.bumptech.glide \
  -F "$target/resources.ap_"

sed -E 's/\bclass R\b/class AppResources/' "$gen/tv/tok/R.java" > "$gen/tv/tok/AppResources.java"
sed -E 's/\bclass R\b/class R2/' "$gen/tv/tok/videoplatform/highlights/R.java" \
  > "$gen/tv/tok/videoplatform/highlights/R2.java"

base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$target/resources.ap_
android_custom_package=tv.tok.juventuschina
PROPS
