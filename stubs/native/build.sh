#!/bin/sh
# Builds the emulator core stand-in (emu.c) into libemu_<core>.so and libemu_<core>_neon.so for
# the ten cores. Usage: build.sh <output dir>
set -e
OUT="$1"
[ -n "$OUT" ] || { echo "usage: $0 <output dir>" >&2; exit 1; }
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
SRC=$(dirname "$0")/emu.c
mkdir -p "$OUT"
for core in PSX N64 NDS GBA SNES GBC NES PCE MD WSC; do
    lower=$(echo "$core" | tr 'A-Z' 'a-z')
    gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -DCORE_NAME=Emu$core "$SRC" -o "$OUT/libemu_$lower.so" -lpthread
    gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -DCORE_NAME=Emu$core "$SRC" -o "$OUT/libemu_${lower}_neon.so" -lpthread
done
