#!/usr/bin/env bash
# Does the browser's part for one request: frames the JSON given as the first argument as a native
# message (its length in 4 bytes, little-endian, then the UTF-8 text), pipes it to the host and
# prints the reply without its length. Usage: examples/request.sh '{"fct":"listCom"}'
len=$(printf '%s' "$1" | wc -c)
byte() { printf '\\x%02x' $(( (len >> $1) & 255 )); }
{ printf "$(byte 0)$(byte 8)$(byte 16)$(byte 24)"; printf '%s' "$1"; } | java -jar "$(dirname "$0")/../target/nativenfcreader.jar" | tail -c +5
echo
