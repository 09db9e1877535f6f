#!/usr/bin/env bash
# Stand-in for the IDE host: the launcher of the stand-in host, `bin/remote-dev-server.sh COMMAND [ARGS]`.
# Runs com.intellij.idea.Main on <repo>/target/classes and <repo>/target/classpath.txt (both written by `mvn package`).
# run -> remoteDevHost, status -> remoteDevStatus, invalidate-caches -> invalidateCaches, help X -> remoteDevShowHelp X;
# any other word is passed through as a starter id. Config/system/log dirs default to <repo>/target/idea/{config,system,log};
# the environment variables REMOTE_DEV_CONFIG_DIR, REMOTE_DEV_SYSTEM_DIR and REMOTE_DEV_LOG_DIR override them.
# java gets the lines of <config dir>/remote-dev-server64.vmoptions when there is one, else of bin/remote-dev-server64.vmoptions.
home=$(cd "$(dirname "$0")/.." && pwd)
repo=$(dirname "$home")
idea=$repo/target/idea
config=${REMOTE_DEV_CONFIG_DIR:-$idea/config}
vmoptions=$config/remote-dev-server64.vmoptions
[ -f "$vmoptions" ] || vmoptions=$home/bin/remote-dev-server64.vmoptions
mapfile -t options < <(grep -v -e '^[[:space:]]*#' -e '^[[:space:]]*$' "$vmoptions")
map() { case "$1" in run) echo remoteDevHost ;; status) echo remoteDevStatus ;; invalidate-caches) echo invalidateCaches ;; help) echo remoteDevShowHelp ;; *) echo "$1" ;; esac; }
[ $# -gt 0 ] || { echo "Usage: $0 run|status|invalidate-caches|help|STARTER_ID [ARGS]" >&2; exit 1; }
cmd=$(map "$1"); shift
[ "$cmd" = remoteDevShowHelp ] && [ $# -gt 0 ] && set -- "$(map "$1")" "${@:2}"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" "${options[@]}" -Djava.awt.headless=true -Didea.home.path="$home" \
  -Didea.config.path="$config" -Didea.system.path="${REMOTE_DEV_SYSTEM_DIR:-$idea/system}" \
  -Didea.log.path="${REMOTE_DEV_LOG_DIR:-$idea/log}" -Didea.remote.dev.host=true \
  -cp "$repo/target/classes:$(cat "$repo/target/classpath.txt")" com.intellij.idea.Main "$cmd" "$@"
