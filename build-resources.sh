#!/usr/bin/env bash
# Run by Maven at generate-sources. Turns the AARs that it copied into target/aars into what the
# build and Robolectric use: their classes go into target/classes, Debian's aapt makes R (for the
# app and every AAR package) and a resource apk, and test_config.properties points Robolectric at
# them. It also makes the stream stand-in's certificate and the trust store the JVM reads.
set -euo pipefail
t=target
mkdir -p $t/classes/com/android/tools $t/r $t/aar
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # This aapt (Android 10) knows neither the <id/> tag nor android:lStar (API 31).
  find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' \
    -e 's# *android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.pi.cfcr
PROPS
if [ ! -f $t/trust.p12 ]; then
  keytool -genkeypair -keystore $t/stream.p12 -storepass changeit -alias stream -keyalg RSA -validity 3650 \
    -dname CN=stream.station.example -ext SAN=dns:stream.station.example
  keytool -exportcert -keystore $t/stream.p12 -storepass changeit -alias stream -file $t/stream.crt
  keytool -importcert -noprompt -keystore $t/trust.p12 -storetype PKCS12 -storepass changeit -alias stream -file $t/stream.crt
fi
