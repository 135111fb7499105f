#!/usr/bin/env bash
# Unpacks each AAR (its classes onto the class path) and builds R and the resource APK with aapt.
# Arguments: AAR folder, R source folder, classes folder, test classes folder, resource APK.
set -euo pipefail
aars=$1 rdir=$2 classes=$3 testclasses=$4 apk=$5
mkdir -p "$rdir" "$classes" "$testclasses"
res=() pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    out=$classes
    case $aar in *androidx.test*) out=$testclasses ;; esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$rdir" -F "$apk"
