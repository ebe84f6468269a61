#!/bin/sh
# Run by the Maven build (generate-sources): unpacks the AAR dependencies that
# dependency:copy-dependencies put in target/aars, puts their classes in target/classes,
# and compiles the app's resources with those of the libraries through aapt into R classes
# (target/generated-sources/r) and the resource table Robolectric loads (target/resources.ap_).
# $1: framework-res.apk of Debian's android-framework-res package.
set -e
out=target
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/aar $out/classes $out/generated-sources/r
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $out/classes -x 'META-INF/*'
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res \
    -S $out/aar/appcompat-1.*/res \
    -S $out/aar/appcompat-resources-*/res \
    -S $out/aar/core-1.*/res \
    -S $out/aar/signature-pad-*/res \
    -I "$1" \
    -J $out/generated-sources/r \
    -F $out/resources.ap_ \
    --extra-packages com.obsessive.zbar:com.callavel.playerlibrary:androidx.appcompat:androidx.appcompat.resources:androidx.core:com.github.gcacace.signaturepad
