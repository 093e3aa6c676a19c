#!/bin/sh
# Starts the app in its host: MainActivity under Robolectric against the backend stand-in
# (stubs/test/.../StartOnDevice.kt). Native graphics, for the screenshot, only where Robolectric
# has them (x86_64).
set -e
cd "$(dirname "$0")/.."
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
exec mvn -B -q test -Dtest=StartOnDevice -Drobolectric.graphicsMode=$mode "$@"
