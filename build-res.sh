#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar (main ones into target/classes, test ones into target/test-classes), compiles the
# app's and the AARs' resources with Debian's aapt into R.java and target/res.apk, and tells
# Robolectric where they are.
set -e
cd target
rm -rf aar/x && mkdir -p aar/x classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for aar in aar/main/*.aar aar/test/*.aar; do
    x=aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    [[ $aar == aar/main/* ]] && classes=classes || classes=test-classes
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $classes
    if [ -d "$x/res" ]; then
        grep -rl '<id name=' "$x/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$x/res")
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml"))
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J generated-sources/r -F res.apk -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(cd ..; pwd)/src/main/AndroidManifest.xml
android_resource_apk=$PWD/res.apk
android_custom_package=com.obnotor.faceposeapp
PROPS
