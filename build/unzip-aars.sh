#!/usr/bin/env bash
# Unzips each AAR in $1 and puts its classes.jar and libs/*.jar classes into $2.
# Prints the unpacked AAR folders, one a line.
set -eu
src=$1; out=$2
mkdir -p "$out"
for aar in "$src"/*.aar; do
  [ -e "$aar" ] || continue
  dir="${aar%.aar}"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] || continue
    unzip -qq -o "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? -eq 11 ]
  done
done
