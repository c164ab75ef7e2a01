#!/usr/bin/env bash
# Makes R and the resources apk with Debian's aapt, from src/main/res and the res of the AndroidX
# and Material AARs that Maven copied to target/aars, and puts the AARs' classes on the class paths.
# Maven runs it in generate-sources; it writes only under target/.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
bash build/install-tools.sh
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

res=(-S src/main/res)
packages=()
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# Test-only AARs (androidx.test): their classes go on the test class path alone.
for aar in "$t"/test-aars/*.aar; do
    unzip -p "$aar" classes.jar > "$t/aar/test-classes.jar"
    unzip -qo "$t/aar/test-classes.jar" -d "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$t/generated-sources/r" -F "$t/resources.apk"

# Robolectric's binary resource mode reads this from the test class path.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_merged_assets=$PWD/$t/assets
android_custom_package=tuner.metronome.afinador.guitar.bass.violin.ukelele
PROPS
