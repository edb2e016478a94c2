#!/usr/bin/env bash
# Builds the app's JNI libraries from src/main/c into target/native (libshine.so, libSuperpoweredExample.so); run by
# tools/prepare.sh. Rebuilds a library only when one of its sources (or this script) is newer. Needs gcc and Debian's
# libshine-dev, libmpg123-dev and libsndfile1-dev.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/native
mkdir -p $out
jdk=${JAVA_HOME:-}
[ -n "$jdk" ] && [ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
[ -f "$jdk/include/jni.h" ] || { echo "native.sh: no jni.h under $jdk/include" >&2; exit 1; }
cflags=(-O2 -Wall -fPIC -shared -Wl,-z,defs -I"$jdk/include" -I"$jdk/include/linux")

# build LIB DIR LIBS...: compiles DIR/*.c into $out/libLIB.so when stale.
build() {
  local so=$out/lib$1.so dir=$2 f stale=0
  shift 2
  for f in "$dir"/*.c tools/native.sh; do [ "$f" -nt "$so" ] && stale=1; done
  [ -f "$so" ] && [ $stale = 0 ] && return 0
  gcc "${cflags[@]}" -o "$so.tmp" "$dir"/*.c "$@"
  mv -f "$so.tmp" "$so"
}
# Debian's encoder is linked by its full soname, so that the loader never takes this libshine.so for it.
build shine src/main/c/shine -l:libshine.so.3
build SuperpoweredExample src/main/c/vocal_remover -lmpg123 -lsndfile -lm
