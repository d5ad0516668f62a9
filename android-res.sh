#!/bin/sh
# Run by Maven in generate-sources. Unpacks the aars Maven copied to target/aars (their classes into
# target/classes, or target/test-classes for test ones), then makes R.java for the app and each
# library with res/, and the resource apk, in one run of Debian's aapt; writes Robolectric's
# test_config.properties and the key of the tests' loopback HTTPS portal.
set -e
T=target
R=$T/generated-sources/r
res=""
pkgs=""
mkdir -p $T/aar $T/classes $T/test-classes
for aar in $(ls $T/aars/main/*-26.1.0.aar) $(ls $T/aars/main/*.aar | grep -v -- -26.1.0.aar) $T/aars/test/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    case $aar in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    if [ $out = $T/classes ] && [ -d "$d/res" ]; then
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
# androidx.core repeats support-compat's enum attrs, which aapt refuses: its copies become references.
perl -0pi -e 's|<attr( format="\w+")? name="(fontProviderFetchStrategy\|fontProviderFetchTimeout\|fontStyle)">.*?</attr>|<attr name="$2"/>|gs' \
    $T/aar/core-1.0.0/res/values/values.xml
rm -rf $R
mkdir -p $R $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
    --extra-packages "${pkgs#:}" -J $R -F $T/resources.ap_
# The app keeps its own Manifest.java.
find $R -name Manifest.java -delete
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
rm -f $T/test-classes/portal.p12
keytool -genkeypair -keystore $T/test-classes/portal.p12 -storepass portal -alias portal -keyalg EC \
    -dname CN=apps.portal-host.example -ext SAN=dns:apps.portal-host.example -validity 30 2>/dev/null
