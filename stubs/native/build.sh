#!/usr/bin/env bash
# Stand-in for the native engine, used to run the app on a desktop JVM: builds the C JNI stubs
# into <outdir>/libwelvilin.so and <outdir>/libopenvpn3_core.so with gcc (x86_64 or aarch64), and
# the host stand-ins' descriptor helper (stubs/host/descriptors.c) into libhost_descriptors.so.
# Usage: bash stubs/native/build.sh <outdir>
set -euo pipefail

out=${1:?usage: bash stubs/native/build.sh <outdir>}
src=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)

if [ -z "${JAVA_HOME:-}" ]; then
    javac=$(command -v javac) || { echo "build.sh: set JAVA_HOME or put javac on PATH" >&2; exit 1; }
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$javac")")")
fi
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    echo "build.sh: no jni.h under $JAVA_HOME/include (need a JDK, not a JRE)" >&2
    exit 1
fi

mkdir -p "$out"
flags=(-shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")
${CC:-gcc} "${flags[@]}" -o "$out/libwelvilin.so" "$src/welvilin.c" -lm -lpthread
${CC:-gcc} "${flags[@]}" -o "$out/libopenvpn3_core.so" "$src/openvpn3_core.c"
${CC:-gcc} "${flags[@]}" -o "$out/libhost_descriptors.so" "$src/../host/descriptors.c"
echo "built $out/libwelvilin.so $out/libopenvpn3_core.so $out/libhost_descriptors.so"
