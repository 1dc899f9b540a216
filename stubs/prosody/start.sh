#!/usr/bin/env bash
# Starts the chat server stand-in (Debian's Prosody) in the foreground of a background job:
#   stubs/prosody/start.sh DIR [C2S_PORT] [HTTP_PORT]
# DIR holds its config, data, log and pid; it answers on 127.0.0.1 once this returns.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mkdir -p "$1" && cd "$1" && pwd)
c2s=${2:-5222}
http=${3:-5280}
mkdir -p "$dir/data" "$dir/certs"
sed -e "s|@DIR@|$dir|g" -e "s|@C2S_PORT@|$c2s|g" -e "s|@HTTP_PORT@|$http|g" -e "s|@MODULES@|$here|g" \
  "$here/prosody.cfg.lua.in" > "$dir/prosody.cfg.lua"
nohup prosody -F --config "$dir/prosody.cfg.lua" > "$dir/console.log" 2>&1 &
echo $! > "$dir/prosody.pid"
for _ in $(seq 100); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$c2s") 2>/dev/null; then exit 0; fi
  sleep 0.1
done
echo "prosody did not start; see $dir/console.log" >&2
exit 1
