# Build step run by pom.xml: unpacks the AARs that copy-dependencies put in target/aar, adds their
# classes to target/classes, and links the app's and their resources with Debian's aapt into
# target/resources.ap_, which Robolectric loads through test_config.properties.
set -e
cd target
S=() P=
for d in aar/*/; do
  unzip -qo "$d"*.aar -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -x 'META-INF/*' -d classes; done
  [ -d "$d"res ] || continue
  find "$d"res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  S+=(-S "$d"res) P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml)
done
rm -rf gen && mkdir gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_
rm gen/br/com/evvadex/etiquetas/R.java
javac -d classes $(find gen -name R.java)
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(realpath ../src/main/AndroidManifest.xml)" \
  "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
