#!/usr/bin/env bash
# Stand-in for the native library archy_fips_core, which cannot be had (see stubs/native/README.md).
# Builds libarchy_fips_core.so for the machine it runs on into $1 (Maven passes target/native).
# Needs gcc, a JDK, and: apt-get install -y libsecp256k1-dev libssl-dev libcjson-dev
set -euo pipefail
OUT=${1:?usage: build.sh OUTPUT_DIR}
SRC=$(cd "$(dirname "$0")" && pwd)
LIB="$OUT/libarchy_fips_core.so"
mkdir -p "$OUT"

# rebuild only when a source (or this script) is newer than the library
if [ -f "$LIB" ] && [ -z "$(find "$SRC" \( -name '*.c' -o -name '*.h' -o -name build.sh \) -newer "$LIB" | head -n 1)" ]; then
  exit 0
fi

JDK=${JAVA_HOME:-}
if [ -z "$JDK" ] || [ ! -f "$JDK/include/jni.h" ]; then
  JAVAC=$(command -v javac) || { echo "build.sh: no JDK found (set JAVA_HOME or put javac on PATH)" >&2; exit 1; }
  JDK=$(dirname "$(dirname "$(readlink -f "$JAVAC")")")
fi
[ -f "$JDK/include/jni.h" ] || { echo "build.sh: $JDK/include/jni.h missing" >&2; exit 1; }
for h in secp256k1_schnorrsig.h openssl/evp.h cjson/cJSON.h; do
  [ -f "/usr/include/$h" ] || {
    echo "build.sh: /usr/include/$h missing: apt-get install -y libsecp256k1-dev libssl-dev libcjson-dev" >&2; exit 1; }
done

gcc -O2 -fPIC -shared -Wall -Wextra -Wno-unused-parameter -Wl,--no-undefined \
  -I"$JDK/include" -I"$JDK/include/linux" \
  "$SRC"/*.c -o "$LIB.tmp" -lsecp256k1 -lcrypto -lcjson -lm
mv "$LIB.tmp" "$LIB"
echo "build.sh: built $LIB ($(uname -m))"
