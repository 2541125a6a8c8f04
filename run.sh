#!/usr/bin/env bash
# Builds the classes and opens the player in MicroEmulator's Swing window (needs an X display).
# The emulated phone's home is target/home: memory card file:///c/ = target/home/.microemulator/filesystem/c/
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
home="$PWD/target/home"
mkdir -p "$home/.microemulator/filesystem/c" "$home/.microemulator/filesystem/e"
exec java -Duser.home="$home" -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --appclassloader system --rms file --impl org.microemu.cldc.file.FileSystem app.ui.KDPlayer "$@"
