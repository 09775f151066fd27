#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (called by the pom in generate-sources):
# unpacks each AAR, puts its classes on the class path, and makes R.java and the resources apk
# with Debian's aapt. Usage: android-build.sh TARGET_DIR GEN_DIR AAR...
set -euo pipefail
target=$1 gen=$2
shift 2
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$gen"

res_args=() packages=() seen=""
for aar in "$@"; do
    version_dir=$(dirname "$aar")
    group=$(basename "$(dirname "$(dirname "$version_dir")")")
    name="$group-$(basename "$aar" .aar)"
    dir="$target/aars/$name"
    classes="$target/classes"
    case "$aar" in */androidx/test/*) classes="$target/test-classes" ;; esac
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
        done
        touch "$dir/.done"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # AndroidX 1.0.0 and the support library 28 ship byte-identical trees: pass each once
        sum=$(cd "$dir/res" && find . -type f | sort | xargs md5sum | md5sum | cut -c1-32)
        case "$seen" in *"$sum"*) continue ;; esac
        seen="$seen $sum"
        res_args+=(-S "$dir/res")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.calderel.securedvault | paste -sd: -)
aapt package -f -m -J "$gen" -F "$target/resources.ap_" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" \
    -I "$framework"

# Robolectric reads the binary resources through this file on the test class path
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calderel.securedvault
EOF
