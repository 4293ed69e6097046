#!/bin/sh
# Unpacks the support library AARs into the build and runs aapt once: it makes R for the app and
# the libraries, and the resource package that Robolectric reads (see README.md).
set -e
gen="$1"
target=target
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=""
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$target/classes"
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
        done
    fi
    [ -d "$dir/res" ] && res_args="$res_args -S $dir/res"
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
apk="$(pwd)/$target/app954999.ap_"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res_args $assets \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$apk
android_custom_package=net.mivorio.dev546104.app954999
PROPS
