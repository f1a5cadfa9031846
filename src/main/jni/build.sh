#!/bin/sh
# Builds each JNI source in this folder into OUT/lib<Name>.so for this machine (x86 or Arm), linked
# with the Debian libraries that its "// pkg-config:" line names. Usage: build.sh OUT JDK_HOME
set -e
src=$(dirname "$0"); out=$1; jdk=$2
mkdir -p "$out"
for c in "$src"/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c)
  # a source may include another: build again when any source is newer
  [ -e "$out/lib$name.so" ] && [ -z "$(find "$src" -name '*.c' -newer "$out/lib$name.so")" ] && continue
  pkgs=$(sed -n 's#^// pkg-config: ##p' "$c")
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$c" \
    $(pkg-config --cflags --libs $pkgs)
done
# the video code loads FFmpeg by the names of the versions it was built with
ln -sf "$(pkg-config --variable=libdir libavutil)/libavutil.so" "$out/libavutil-55.so"
ln -sf "$(pkg-config --variable=libdir libavcodec)/libavcodec.so" "$out/libavcodec-57.so"
