#!/usr/bin/env bash
# Stops the chat server that start.sh started in DIR:  stubs/prosody/stop.sh DIR
dir=$1
if [ -f "$dir/prosody.pid" ]; then
  kill -TERM "$(cat "$dir/prosody.pid")" 2>/dev/null || true
  rm -f "$dir/prosody.pid"
fi
