#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources) with: basedir target framework-res.apk
# Maven puts no .aar on a class path, and a plain Maven build has no Android resource step:
#  1. expands each AAR's classes.jar into target/classes (main) or target/test-classes (test);
#  2. packages the manifest, src/main/res, the assets (with pdfbox-android's) and the resources of
#     the libraries that read their own R (work-runtime, startup-runtime) into target/resources.ap_,
#     which Robolectric loads, and writes those libraries' R classes to target/generated-r
#     (the app's R.java stays as written; res/values/public.xml keeps its ids);
#  3. writes the vendor stand-in's hosts file and certificate (stubs/standin/VendorStandIn.java).
set -euo pipefail
base=$1 target=$2 framework=$3

expand() { # aar-folder class-folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        unzip -p "$aar" classes.jar > "$2/.aar.jar"
        unzip -qo "$2/.aar.jar" -d "$2"
    done
    rm -f "$2/.aar.jar"
}
expand "$target/aars" "$target/classes"
expand "$target/test-aars" "$target/test-classes"

rm -rf "$target/assets" "$target/aar-res" "$target/generated-r"
mkdir -p "$target/assets" "$target/aar-res" "$target/generated-r"
cp -r "$base/src/main/assets/." "$target/assets/"
unzip -qo "$target"/aars/pdfbox-android-*.aar 'assets/*' -d "$target"
for lib in work-runtime startup-runtime; do
    unzip -qo "$target"/aars/$lib-*.aar 'res/*' -d "$target/aar-res/$lib"
done
aapt package -f -m -J "$target/generated-r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$target/aar-res/work-runtime/res" -S "$target/aar-res/startup-runtime/res" \
    --auto-add-overlay --extra-packages androidx.work:androidx.startup \
    -A "$target/assets" -I "$framework" -F "$target/resources.ap_"
rm -r "$target/generated-r/com"

echo "127.0.0.1 localhost $(hostname) vendor.example www.vendor.example" > "$target/hosts"
if [ ! -f "$target/vendor-standin.p12" ]; then
    keytool -genkeypair -keystore "$target/vendor-standin.p12" -storetype PKCS12 -storepass changeit \
        -keypass changeit -alias vendor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=vendor.example \
        -ext SAN=dns:vendor.example,dns:www.vendor.example
fi
