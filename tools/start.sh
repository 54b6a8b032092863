#!/usr/bin/env bash
# Starts the app under Robolectric, its host here (stubs/test/pl/britezo/aitrainer/StartApp.kt):
# prints the texts on the main screen and writes a screenshot of it to target/start-screen.png.
# Installs what a clean machine lacks first, as tools/test.sh does.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
