#!/usr/bin/env bash
# Run by Maven before compiling. Maven can neither resolve the Android libraries of android-libs.txt
# (their poms name AARs without a type) nor put an AAR on a classpath, so this fetches each library
# alone, unpacks its classes into target/classes (target/test-classes for test ones) and builds the R
# classes and the resource package (target/app.ap_) with aapt2, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
[ "$t/app.ap_" -nt android-libs.txt ] && [ "$t/app.ap_" -nt src/main/AndroidManifest.xml ] && exit 0
rm -rf "$t/libs" && mkdir -p "$t/libs" "$t/classes" "$t/test-classes/com/android/tools"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v type scope; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android-libs.txt
  echo '</dependencies></project>'
} > "$t/libs/pom.xml"
mvn -B -q -f "$t/libs/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory="$t/libs"
res=() packages=()
for f in "$t"/libs/*/*.?ar; do
  out=$t/classes; [[ $f == */test/* ]] && out=$t/test-classes
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$out"; continue; fi
  x=${f%.aar}; unzip -qo "$f" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ -d "$x/res" ] || continue
  # aapt2 knows the framework of API 29 only, which has no android:lStar (API 31).
  sed -i '/android:lStar/d' "$x"/res/values/values.xml 2>/dev/null || true
  aapt2 compile --dir "$x/res" -o "$x-res.zip"
  res+=(-R "$x-res.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
done
rm -rf "$t"/{classes,test-classes}/{module-info.class,META-INF/versions}
mkdir -p "$t/gen"
aapt2 link --manifest src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  --auto-add-overlay "${res[@]}" -o "$t/app.ap_" --java "$t/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.nt.fncalc\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
