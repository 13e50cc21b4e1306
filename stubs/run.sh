#!/usr/bin/env bash
# Starts the app under the Unity engine's stand-in host (stubs/host/com/unity3d/player/UnityHost.java),
# or the stand-in IM server (stubs/host/imserver/ImServer.java). Builds first.
#   bash stubs/run.sh app [-Dim.server=http://127.0.0.1:7001] [-Dcloud.storage.dir=DIR]
#   bash stubs/run.sh imserver [PORT]
# BUILD_DIR (an absolute path, default target/) names another build folder.
set -e
cd "$(dirname "$0")/.."
dir=${BUILD_DIR:-$PWD/target}
mvn -q test-compile dependency:build-classpath -Dbuild.dir="$dir" -Dmdep.outputFile="$dir/cp.txt" -Dmdep.includeScope=test </dev/null >&2
cp="$dir/classes:$dir/test-classes:$(cat "$dir/cp.txt"):$dir/aar/classes.jar"
what=$1
shift || true
case "$what" in
    app) exec java -Drobolectric.usePreinstrumentedJars=false "$@" -cp "$cp" com.unity3d.player.UnityHost ;;
    imserver) exec java -cp "$cp" imserver.ImServer "$@" ;;
    *) echo "usage: bash stubs/run.sh app [JVM options] | imserver [PORT]" >&2; exit 2 ;;
esac
