#!/usr/bin/env bash
# The start command (the host's part, not the app's): builds the app, starts the server replacement
# (stubs/server/AppServer.java) on a free loopback port and launches the app's launcher screen under Robolectric
# through the launcher class RunApp (src/test/java/com/valvitra/guard/RunApp.java). It prints the screen's visible
# texts and writes target/screen.png; the server stops with the launcher's JVM.
# Usage: stubs/run-app.sh [tab]   tab: 0..5, 车友圈/违章查询/驾照查分/商城/资讯/我的 or feed/violation/score/mall/articles/me
set -e
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.useFile=false \
	-Dsurefire.redirectTestOutputToFile=false -Dtab="${1:-}"
echo "Screenshot: $(pwd)/target/screen.png"
