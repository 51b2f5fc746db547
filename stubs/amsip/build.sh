#!/usr/bin/env bash
# Stand-in for the amsip engine's native library (see native/amsip_stub.c): builds it with gcc
# into <outdir> under the name AmsipTask loads for what CheckCpu reports on this machine:
#   x86_64  -> libvbyantisip-x64.so        aarch64 -> libvbyantisip-v8a-neon.so
#   i?86    -> libvbyantisip-x86.so        arm*    -> libvbyantisip-v7a-neon.so, -v7a.so, -v5.so
# plus libvbyantisip.so, the name AmsipTask falls back to for an unknown CPU family. All are the
# same library. Run by build/android.sh as `bash stubs/amsip/build.sh target/native`; the tests
# find it through -Djava.library.path=target/native.
set -euo pipefail
out=${1:?usage: build.sh <outdir>}
here=$(cd "$(dirname "$0")" && pwd)

# a JDK with include/jni.h: $JAVA_HOME if it has one, else the one javac belongs to
jdk=${JAVA_HOME:-}
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$jdk/include/jni.h" ] || { echo "stubs/amsip/build.sh: no jni.h under $jdk" >&2; exit 1; }

case "$(uname -m)" in
  x86_64|amd64)  names=(vbyantisip-x64) ;;
  aarch64|arm64) names=(vbyantisip-v8a-neon) ;;
  i?86|x86)      names=(vbyantisip-x86) ;;
  arm*)          names=(vbyantisip-v7a-neon vbyantisip-v7a vbyantisip-v5) ;;
  *)             names=() ;;
esac

mkdir -p "$out"
# -z nodelete: the JVM unloads a class loader's libraries when it collects it, while the
# engine's event thread may still wait inside this one
gcc -shared -fPIC -O2 -Wall -Wextra -Wno-unused-parameter -Wl,-z,nodelete \
  -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/libvbyantisip.so" "$here/native/amsip_stub.c" -lpthread
for n in "${names[@]}"; do
  cp -f "$out/libvbyantisip.so" "$out/lib$n.so"
done
echo "stubs/amsip: built $out/libvbyantisip.so ${names[*]/#/+ lib}"
